/*
 * Robolectric tests that build a small tree of real files under a folder "R" on external storage
 * and check what ChooseUtils and FmUtils do with it: listing a folder, walking to the next or
 * previous folder with audio, copying a tree and deleting trees. make gives every file its own
 * relative name as content, so a copy can be checked byte for byte against the name. names turns
 * listed items into strings, with "^" marking the parent row, so that a whole listing is checked
 * in one assert.
 */
package com.md.mdmusic.appfree;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.md.mdmusic.appfree.Model.FmItem;
import com.md.mdmusic.appfree.Util.ChooseUtils;
import com.md.mdmusic.appfree.Util.FmUtils;
import com.md.mdmusic.appfree.Util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ChooseUtils' and FmUtils' rules over real folders. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Every path that the tests build and compare is derived from this folder.
     */
    File root = new File(Environment.getExternalStorageDirectory(), "R");

    /** Makes each file (with its folders) holding its own name; a name ending in "/" is a folder. */
    File make(String... names) throws Exception {
        for (String n : names) {
            File f = new File(root, n);
            // A name such as "B/B2/" creates B and B2 together.
            if (n.endsWith("/")) f.mkdirs();
            else {
                // The parent folders must exist before FileWriter can open the file, for example
                // S/T for "S/T/t.mp3".
                f.getParentFile().mkdirs();
                try (FileWriter w = new FileWriter(f)) {
                    // The content equals the relative path, which deleteAndCopyWholeTrees compares
                    // against the copied bytes.
                    w.write(n);
                }
            }
        }
        return root;
    }

    static List<String> names(List<FmItem> items) {
        List<String> r = new ArrayList<>();
        // The "^" prefix tells the parent row apart from a child that has the same name, such as
        // FmUtils' ". ." row, which becomes "^. .".
        for (FmItem i : items) r.add((i.IsParent() ? "^" : "") + i.GetName());
        return r;
    }

    @Test
    public void listingsFoldersThenAudioWithTheParentRowFirst() throws Exception {
        make("z/", "B/", ".hid/", "a.wav", "b.MP3", "notes.txt", ".h.mp3");
        // Expected order: the parent row named after root's parent, then the folders, then the
        // audio files. The hidden ".hid" and ".h.mp3" and the non-audio notes.txt are left out,
        // and the upper-case "MP3" extension still counts as audio.
        assertEquals(Arrays.asList("^" + root.getParentFile().getName(), "B", "z", "a.wav", "b.MP3"),
                names(ChooseUtils.DirectoryRead(app, root.getPath(), true, false)));
        // Reading a folder also stores its path as the choose path preference.
        assertEquals(root.getPath(), Utils.ReadPreferenceString(app, R.string.pref_key_choose_path, ""));
        // At "/" there is nothing above, so the first row is not a parent row.
        assertFalse(ChooseUtils.DirectoryRead(app, "/", false, false).get(0).IsParent());

        // FmUtils lists the same entries, but its parent row is labelled ". ." instead of a folder
        // name.
        assertEquals(Arrays.asList("^. .", "B", "z", "a.wav", "b.MP3"), names(FmUtils.DirectoryRead(app, root.getPath(), false)));
        String top = Environment.getExternalStorageDirectory().getParent();
        // FmUtils stops one level above external storage and offers no parent row there.
        assertFalse(FmUtils.DirectoryRead(app, top, false).get(0).IsParent());
    }

    @Test
    public void nextAndPreviousFolderWithAudioUnderTheRoot() throws Exception {
        make("A/a.mp3", "B/B1/x.mp3", "B/B2/", "B/t.txt", "C/c.mp3", "C/C1/y.mp3");
        String r = root.getPath(), a = r + "/A", b1 = r + "/B/B1", c = r + "/C", c1 = c + "/C1";
        // pre-order, skipping folders without audio, wrapping at the root; backward is the reverse
        List<String> order = Arrays.asList(a, b1, c, c1, a);
        // Step i checks both directions. For example, i = 3 goes forward from C1 and wraps to A,
        // and goes back from A to C1. B (only t.txt) and B2 (empty) never appear.
        for (int i = 0; i < 4; i++) {
            assertEquals(order.get(i + 1), ChooseUtils.NextDirectory(order.get(i), r, true));
            assertEquals(order.get(i), ChooseUtils.PrevDirectory(order.get(i + 1), r, false));
        }
        // Starting at the root itself, forward gives the first folder with audio, A.
        assertEquals(a, ChooseUtils.NextDirectory(r, r, true));  // no current song: from the root
        // Backward from the root gives the last folder with audio, C1.
        assertEquals(c1, ChooseUtils.PrevDirectory(r, r, false));
        // A folder that no longer exists yields the empty string.
        assertEquals("", ChooseUtils.NextDirectory(r + "/gone", r, true));
        assertEquals("", ChooseUtils.NextDirectory(a, a, true)); // a root without folders: never above it
        // FmUtils walks in the same order as ChooseUtils.
        assertEquals(c1, FmUtils.PrevDirectory(r, r, false));
        assertEquals(a, FmUtils.NextDirectory(c1, r, true));
        // no audio under the root: nothing is found, and the walk neither loops nor leaves the root
        make("B/B2/B3/");
        // Both an empty leaf and a folder that holds only an empty folder serve as start and root
        // here.
        for (String none : new String[]{r + "/B/B2/B3", r + "/B/B2"}) {
            assertEquals("", ChooseUtils.PrevDirectory(none, none, false));
            assertEquals("", FmUtils.PrevDirectory(none, none, false));
            assertEquals("", FmUtils.NextDirectory(none, none, true));
        }
        // a walk from a folder outside the root (a song opened from another app) ends at the top
        assertEquals("", ChooseUtils.PrevDirectory("/", r, false));
        assertEquals("", ChooseUtils.NextDirectory("/", r, false));
        assertEquals("", FmUtils.PrevDirectory("/", r, false));
        assertEquals("", FmUtils.NextDirectory("/", r, false));
    }

    @Test
    public void deleteAndCopyWholeTrees() throws Exception {
        // The tree has files at two depths plus an empty folder U, so a copy must also reproduce
        // empty folders.
        make("S/s.mp3", "S/T/t.mp3", "S/T/U/", "D/");
        // S is copied into D as D/S, not merged into D.
        FmUtils.CopyRecursive(app, new File(root, "S"), new File(root, "D"));
        assertArrayEquals("S/T/t.mp3".getBytes(), Files.readAllBytes(new File(root, "D/S/T/t.mp3").toPath()));
        assertTrue(new File(root, "D/S/T/U").isDirectory());
        List<String> scanned = new ArrayList<>();
        // Collects the paths of the media scanner broadcasts that the copy sent.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) scanned.add(i.getData().getPath());
        // Sorting removes any dependence on the copy's order. "T/t.mp3" sorts before "s.mp3"
        // because 'T' comes before 's'.
        scanned.sort(null);
        // Only the two copied files are announced, not the folders.
        assertEquals(Arrays.asList(root + "/D/S/T/t.mp3", root + "/D/S/s.mp3"), scanned);

        // Each delete reports success, and together they leave root empty.
        assertTrue(FmUtils.DeleteRecursive(new File(root, "D")));
        assertTrue(ChooseUtils.DeleteRecursive(new File(root, "S")));
        assertEquals(Arrays.asList(), Arrays.asList(root.list()));
    }
}
