/*
 * Exercises playlist storage in PlRepository against the media store that Host prepares, and the
 * save-queue dialog flow of AddToPlaylistHelper. setUp makes three songs and keeps their
 * SongItems, so tests name songs by index 0..2 and get their audio IDs through id(). playlists()
 * and Pump.members read the stored state back by name and title. The dialog test runs the helper
 * twice, first cancelling and then confirming. It idles the main looper between clicks so that
 * each dialog has been shown before it is fetched.
 */
package com.md.mdmusic.appfree;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.md.mdmusic.appfree.Model.PlItem;
import com.md.mdmusic.appfree.Model.PlRepository;
import com.md.mdmusic.appfree.Model.SongItem;
import com.md.mdmusic.appfree.Model.SongRepository;
import com.md.mdmusic.appfree.Util.AddToPlaylistHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.md.mdmusic.appfree.Pump.members;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** PlRepository's playlists and members, and AddToPlaylistHelper's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Robolectric's application context, passed to every repository call in this class.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in setUp in file order, so index 0 is A1, index 1 is A2 and index 2 is A3.
     */
    List<SongItem> songs = new ArrayList<>();

    /** Music/A holds a1..a3, known to the media store in that order. */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        for (int i = 1; i <= 3; i++) {
            File f = Host.makeSong(new File(Host.musicDir(), "A/a" + i + ".wav"), "A" + i, "Artist", 1);
            // Read back through the content resolver after each file is made, so every SongItem
            // carries the audio ID the media store gave it.
            songs.add(SongRepository.GetSongFromContentResolver(app, f.getPath()));
        }
    }

    /**
     * Playlist names in the order PlRepository.GetPlaylists returns them.
     */
    List<String> playlists() {
        List<String> r = new ArrayList<>();
        for (PlItem p : PlRepository.GetPlaylists(app)) r.add(p.GetName());
        return r;
    }

    long id(int song) {
        return songs.get(song).GetAudioID();
    }

    @Test
    public void membersAddRemoveRenameDelete() {
        long p = PlRepository.AddPlaylist(app, "P"), q = PlRepository.AddPlaylist(app, "Q");
        // Adds A3, A1, A2 and A1 to P; the repeated A1 checks that a duplicate is kept as a second
        // member rather than merged.
        for (int s : new int[]{2, 0, 1, 0}) PlRepository.AddToPlaylist(app, p, id(s));
        PlRepository.AddToPlaylist(app, q, id(0));
        assertEquals(Arrays.asList("A3", "A1", "A2", "A1"), members(p));   // each one goes last
        // a song is removed from one playlist wherever it stands there, and from no other
        assertEquals(2, PlRepository.RemoveFromPlaylist(app, p, id(0)));
        assertEquals(Arrays.asList("A3", "A2"), members(p));
        assertEquals(Arrays.asList("A1"), members(q));
        // A second removal of the same song finds no rows and returns 0.
        assertEquals(0, PlRepository.RemoveFromPlaylist(app, p, id(0)));

        PlRepository.RenamePlaylist(app, q, "Q2");
        assertEquals(Arrays.asList("P", "Q2"), playlists());
        PlRepository.DeletePlaylist(app, p);
        assertEquals(Arrays.asList("Q2"), playlists());
        // Deleting P leaves the member rows of Q as they were.
        assertEquals(Arrays.asList("A1"), members(q));
    }

    /**
     * Idles the main looper so that any posted show() runs, then returns the newest dialog
     * Robolectric has recorded.
     */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void saveQueue_cancelMakesNothing_okSavesTheSongsAsOpened() {
        PlRepository.AddPlaylist(app, "Old");
        ContextThemeWrapper ctx = new ContextThemeWrapper(app, R.style.AppTheme_MD);
        CoordinatorLayout cl = new CoordinatorLayout(ctx);
        AddToPlaylistHelper helper = new AddToPlaylistHelper(ctx, cl, R.style.AppTheme_Dialog_MD);
        // The first pass (name null) presses Cancel and the second presses OK, and the name is
        // typed in both, so only the OK press may create "Saved".
        for (String name : new String[]{null, "Saved"}) {
            ArrayList<SongItem> queue = new ArrayList<>(songs);
            helper.AddToPlaylist(null, queue);
            queue.clear(); // the caller's list changes while the dialog is open
            AlertDialog d = dialog();
            assertEquals(2, d.getListView().getAdapter().getCount()); // new playlist, Old
            // Row 0 is the new-playlist entry, which opens the name dialog.
            d.getListView().performItemClick(null, 0, 0);
            d = dialog();
            ((EditText) d.findViewById(R.id.edit_text_dialog)).setText("Saved");
            d.getButton(name == null ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_POSITIVE).performClick();
            // Idles again so the save and its message are posted before the next pass or the
            // assertions run.
            dialog();
        }
        assertEquals(Arrays.asList("Old", "Saved"), playlists());
        // The queue was cleared at the top of each pass, so getting A1..A3 here requires the
        // helper to keep the songs it was given when AddToPlaylist was called.
        assertEquals(Arrays.asList("A1", "A2", "A3"), members(PlRepository.GetPlaylists(app).get(1).GetID()));
        // The success text has to appear somewhere under the CoordinatorLayout handed to the
        // helper.
        assertNotNull(Pump.find(cl, app.getString(R.string.added_successfully)));
    }
}
