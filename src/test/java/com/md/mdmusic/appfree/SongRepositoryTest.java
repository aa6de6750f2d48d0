/*
 * Checks SongRepository's queue rules on media the test builds: three 3 s songs in Music/Q, plus
 * an 8 s disc.wav described by a three-track cue sheet in Music/D. Small helpers wrap the
 * repository calls. q() and cueTracks() populate items, write() and read() go through the queue
 * table, and cur() and next() move the current song. show() renders a queue as number, title and a
 * star on the current row, which most assertions compare against. Preferences such as shuffle,
 * once set in a test, stay in force for the later writes of that same test.
 */
package com.md.mdmusic.appfree;

import android.app.Application;

import com.md.mdmusic.appfree.Model.FmItem;
import com.md.mdmusic.appfree.Model.PlItem;
import com.md.mdmusic.appfree.Model.PlRepository;
import com.md.mdmusic.appfree.Model.SongItem;
import com.md.mdmusic.appfree.Model.SongRepository;
import com.md.mdmusic.appfree.Util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;

/** The queue's rules in Model/SongRepository: writing and reading it, moving through it, audiobook positions, populating. */
@RunWith(RobolectricTestRunner.class)
public class SongRepositoryTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp; cue is disc.cue, which sits beside disc.wav.
     */
    File dirQ, wav, cue;

    /** Music/Q: q1..q3 (3 s, titles Q1..Q3); Music/D: an 8 s disc.wav and disc.cue with tracks at 0, 2 and 5 s. */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        dirQ = new File(Host.musicDir(), "Q");
        for (int i = 1; i <= 3; i++) Host.makeSong(new File(dirQ, "q" + i + ".wav"), "Q" + i, "Artist", 3);
        wav = Host.makeSong(new File(Host.musicDir(), "D/disc.wav"), "Disc", "Band", 8);
        cue = new File(wav.getParentFile(), "disc.cue");
        // Track two has an INDEX 00 one second before its INDEX 01, and the tests expect starts to
        // come from INDEX 01 only.
        Files.write(cue.toPath(), ("PERFORMER \"Band\"\nTITLE \"Album\"\nFILE \"disc.wav\" WAVE\n"
                + "  TRACK 01 AUDIO\n    TITLE \"One\"\n    INDEX 01 00:00:00\n"
                + "  TRACK 02 AUDIO\n    TITLE \"Two\"\n    INDEX 00 00:01:00\n    INDEX 01 00:02:00\n"
                + "  TRACK 03 AUDIO\n    TITLE \"Three\"\n    INDEX 01 00:05:00\n").getBytes());
    }

    static FmItem fm(File f, boolean folder) {
        // Builds a chooser entry of the kind Populate takes; the tests pass true for directories
        // and false for files.
        return new FmItem(false, folder, f.getPath(), f.getName(), f.getParentFile().getName(), false);
    }

    ArrayList<SongItem> q() {
        // Populates Q without subfolders, giving Q1..Q3.
        return SongRepository.PopulateFromDir(dirQ.getPath(), false);
    }

    /** The chooser's way to pick the cue sheet and its audio file together. */
    ArrayList<SongItem> cueTracks() {
        // Both the sheet and disc.wav are passed, and the tests expect the tracks to take the
        // place of the wav rather than sit beside it.
        return SongRepository.Populate(new ArrayList<>(Arrays.asList(fm(cue, false), fm(wav, false))));
    }

    void write(boolean add, ArrayList<SongItem> items) {
        // With the last flag false no audiobook positions are applied; WriteQueueToDB must report
        // success.
        assertTrue(SongRepository.WriteQueueToDB(app, items, add, false));
    }

    List<SongItem> read() {
        return SongRepository.ReadQueueFromDB(app);
    }

    SongItem cur() {
        return SongRepository.GetCurrentSong(app);
    }

    boolean next(boolean shuffle, int repeat, boolean fromPlayer) {
        // Moves on from whatever row is current now; the tests use repeat 0 for off, 1 for all and
        // 2 for one.
        return SongRepository.SetNextSong(app, cur(), shuffle, repeat, fromPlayer);
    }

    static String show(List<SongItem> items) {
        StringBuilder s = new StringBuilder();
        // For example "1Q1* 2Q2" is a queue of two rows with the first current.
        for (SongItem i : items) s.append(i.GetNum()).append(i.GetTitle()).append(i.IsCurrent() ? "* " : " ");
        return s.toString().trim();
    }

    @Test
    public void populate_subfoldersFirstSortedAudioOnly_andCueSheetReplacesItsFile() throws Exception {
        File p = new File(Host.musicDir(), "P");
        // Empty files are enough, since populating is decided by file name and not by content.
        for (String n : new String[]{"b.mp3", "notes.txt", "a.FLAC", "S/s.ogg"}) {
            new File(p, n).getParentFile().mkdirs();
            new File(p, n).createNewFile();
        }
        List<String> names = new ArrayList<>();
        for (SongItem s : SongRepository.PopulateFromDir(p.getPath(), true)) names.add(s.GetFolder() + "/" + s.GetFileName());
        // The subfolder's song comes first, then P's files by name; notes.txt is dropped because
        // it is not audio.
        assertEquals(Arrays.asList("S/s.ogg", "P/a.FLAC", "P/b.mp3"), names);
        // Without subfolders only a.FLAC and b.mp3 remain.
        assertEquals(2, SongRepository.PopulateFromDir(p.getPath(), false).size());
        // A missing folder gives an empty list rather than an error.
        assertTrue(SongRepository.PopulateFromDir(new File(p, "none").getPath(), true).isEmpty());

        File q1 = new File(dirQ, "q1.wav");
        // Expected order of the 7 items: P's three songs at indexes 0..2, the cue tracks at 3..5,
        // then q1 at 6.
        List<SongItem> all = SongRepository.Populate(new ArrayList<>(Arrays.asList(fm(p, true), fm(cue, false), fm(wav, false), fm(q1, false))));
        assertEquals(7, all.size());              // disc.wav itself is left out: its tracks stand for it
        assertEquals(q1.getPath(), all.get(6).GetPath());
        // Durations come from the gap to the next track's start: 2 s − 0 gives 2000, and 5 s − 2 s
        // gives 3000.
        String[] titles = {"One", "Two", "Three"}, starts = {"00:00:00", "00:02:00", "00:05:00"};
        int[] durations = {2000, 3000, -11};      // the last one's comes from the media store later
        for (int i = 0; i < 3; i++) {
            SongItem t = all.get(3 + i);
            assertTrue(t.IsCue());
            assertEquals(wav.getPath(), t.GetPath());
            // Each track's title is stored as its file name.
            assertEquals(titles[i], t.GetFileName());
            assertEquals("Band", t.GetArtist());
            assertEquals("Album", t.GetAlbum());
            assertEquals("D", t.GetFolder());
            assertEquals(starts[i], t.GetCueIndex01());
            assertEquals(durations[i], t.GetDuration());
        }
    }

    @Test
    public void cueSheets_firstTrackAfterZeroAndOneFilePerPart() throws Exception {
        // two.wav, 4 s long, becomes the second FILE section of the rewritten sheet.
        File two = Host.makeSong(new File(wav.getParentFile(), "two.wav"), "Two", "Band", 4);
        Files.write(cue.toPath(), ("FILE \"disc.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"A\"\n    INDEX 01 00:01:00\n"
                + "  TRACK 02 AUDIO\n    TITLE \"B\"\n    INDEX 01 00:03:00\nFILE \"two.wav\" WAVE\n"
                + "  TRACK 03 AUDIO\n    TITLE \"C\"\n    INDEX 01 00:00:00\n"
                + "  TRACK 04 AUDIO\n    TITLE \"D\"\n    INDEX 01 00:02:00\n").getBytes());
        // Only the sheet is passed; the tracks still point at their audio through the FILE lines.
        ArrayList<SongItem> tracks = SongRepository.Populate(new ArrayList<>(Arrays.asList(fm(cue, false))));
        String[] paths = {wav.getPath(), wav.getPath(), two.getPath(), two.getPath()};
        int[] durations = {2000, -11, 2000, -11};   // each file's last track: from the media store
        for (int i = 0; i < 4; i++) {
            assertEquals(paths[i], tracks.get(i).GetPath());
            assertEquals(durations[i], tracks.get(i).GetDuration());
        }
        write(false, tracks);
        // After writing, the durations of each file's last track are filled from the file lengths.
        // B gets 8 s − 3 s = 5000 and D gets 4 s − 2 s = 2000, while A runs from 1 s to 3 s,
        // giving 2000 even though it starts after zero.
        int[] lengths = {2000, 5000, 2000, 2000};
        for (int i = 0; i < 4; i++) assertEquals(lengths[i], read().get(i).GetDuration());
    }

    @Test
    public void queue_fileMissingFromTheMediaStoreLeavesNoGap() {
        ArrayList<SongItem> items = q();
        assertTrue(new File(dirQ, "q2.wav").delete());   // gone between listing and queueing
        write(false, items);
        // Q3 takes number 2, so the numbers stay consecutive.
        assertEquals("1Q1* 2Q3", show(read()));
        // Next from Q1 lands directly on Q3.
        assertTrue(next(false, 0, true));
        assertEquals("Q3", cur().GetTitle());
    }

    @Test
    public void queue_replaceAppendNumberingCurrentAndCueTracks() {
        write(false, q());
        // Appending the cue tracks keeps Q1 current and continues the numbering at 4.
        write(true, cueTracks());
        List<SongItem> r = read();
        assertEquals("1Q1* 2Q2 3Q3 4One 5Two 6Three", show(r));
        // In each written batch only the first row keeps its folder name, and later rows read back
        // as "0".
        String[] folders = {"Q", "0", "0", "D", "0", "0"};
        for (int i = 0; i < 6; i++) assertEquals(folders[i], r.get(i).GetFolder());
        assertFalse(r.get(0).IsCue());
        assertEquals(3000, r.get(0).GetDuration());
        assertEquals("Artist", r.get(0).GetArtist());
        // Three's duration is now set as well, 8 s − 5 s = 3000, and every track reports the whole
        // file's 8000 as its cue duration.
        int[] durations = {2000, 3000, 3000}, starts = {0, 2000, 5000};
        for (int i = 0; i < 3; i++) {
            SongItem t = r.get(3 + i);
            assertTrue(t.IsCue());
            assertEquals("Band", t.GetArtist());
            assertEquals(durations[i], t.GetDuration());
            assertEquals(starts[i], t.GetPosition());   // playback starts at the track's offset in the file
            assertEquals(0, t.GetCuePosition());
            assertEquals(8000, t.GetCueDuration());
        }

        // Makes row 5, Two, current before the next append.
        SongRepository.SetCurrentSong(app, 5, false);
        // Appending keeps the current row in place and numbers the new Q1..Q3 as 7..9.
        write(true, q());
        assertEquals("1Q1 2Q2 3Q3 4One 5Two* 6Three 7Q1 8Q2 9Q3", show(read()));
        // Replacing renumbers from 1 and makes the first row current; the count confirms the old
        // rows are gone.
        write(false, q());
        assertEquals("1Q1* 2Q2 3Q3", show(read()));
        assertEquals(3, SongRepository.GetSongsCountFromDB(app));
    }

    @Test
    public void playlistRows_replaceAndAppend() {
        long id = PlRepository.AddPlaylist(app, "Mix");
        for (String n : new String[]{"q3.wav", "q1.wav"})
            PlRepository.AddToPlaylist(app, id, SongRepository.GetSongFromContentResolver(app, new File(dirQ, n).getPath()).GetAudioID());
        long other = PlRepository.AddPlaylist(app, "Other");
        // Only Mix is selected; Other is empty and unselected.
        ArrayList<PlItem> pls = new ArrayList<>(Arrays.asList(new PlItem((int) id, "Mix", true), new PlItem((int) other, "Other", false)));
        Utils.SavePreferenceBoolean(app, R.string.pref_key_shuffle, true);
        assertTrue(SongRepository.WritePLToDB(app, pls, true));   // appended, shuffled, to an empty queue
        // With shuffle on, the current song comes first in the shuffled order.
        assertEquals(1, cur().GetNumShf());
        Utils.SavePreferenceBoolean(app, R.string.pref_key_shuffle, false);
        write(false, q());

        // This append runs with shuffle off, so Mix's members follow Q1..Q3 in playlist order.
        assertTrue(SongRepository.WritePLToDB(app, pls, true));
        List<SongItem> r = read();
        assertEquals("1Q1* 2Q2 3Q3 4Q3 5Q1", show(r));
        assertEquals("Mix", r.get(3).GetFolder());
        assertEquals("0", r.get(4).GetFolder());
        // Playlist rows carry the playlist's name and ID even where their folder reads "0".
        assertEquals("Mix", r.get(4).GetPlName());
        assertEquals(id, r.get(4).GetPlID());
        assertEquals(3000, r.get(4).GetDuration());

        // Replacing with the playlist alone leaves Q3 and Q1, with Q3 current.
        assertTrue(SongRepository.WritePLToDB(app, pls, false));
        assertEquals("1Q3* 2Q1", show(read()));
        pls.get(0).SetSelected(false);
        assertFalse(SongRepository.WritePLToDB(app, pls, false));   // nothing selected: the queue stays
        assertEquals(2, read().size());
    }

    @Test
    public void nextPrev_repeatOffAllOne_andEndOfQueue() {
        write(false, q());
        assertFalse(SongRepository.SetPrevSong(app, cur(), false));   // no wrap before the first
        assertEquals(1, cur().GetNum());
        assertTrue(next(false, 0, true));
        assertEquals(2, cur().GetNum());
        assertTrue(next(false, 2, true));    // repeat one: the finished song again
        assertEquals(2, cur().GetNum());
        assertTrue(next(false, 2, false));   // a skip under repeat one moves on
        assertEquals(3, cur().GetNum());
        assertFalse(next(false, 0, true));   // end of the queue: the last stays current
        assertEquals(3, cur().GetNum());
        assertTrue(next(false, 1, true));    // repeat all wraps to the first
        assertEquals(1, cur().GetNum());
        // Q3 is made current so that Prev can be checked moving to Q2.
        SongRepository.SetCurrentSong(app, 3, false);
        assertTrue(SongRepository.SetPrevSong(app, cur(), false));
        assertEquals(2, cur().GetNum());
    }

    @Test
    public void shuffle_walksEverySongOnce_andAppendKeepsCurrentFirst() {
        Utils.SavePreferenceBoolean(app, R.string.pref_key_shuffle, true);
        write(true, q());   // appended to an empty queue: nothing current to keep first
        Set<Integer> seen = new HashSet<>();
        assertEquals(1, cur().GetNumShf());
        seen.add(cur().GetNum());
        for (int k = 2; k <= 3; k++) {
            // Each step advances the shuffled number by one, 2 and then 3, while the queue number
            // can be anything.
            assertTrue(next(true, 0, true));
            assertEquals(k, cur().GetNumShf());
            seen.add(cur().GetNum());
        }
        assertEquals(3, seen.size());
        // With repeat off there is no next after the last shuffled song.
        assertFalse(next(true, 0, true));
        // Prev under shuffle follows the shuffled order back to 2.
        assertTrue(SongRepository.SetPrevSong(app, cur(), true));
        assertEquals(2, cur().GetNumShf());

        int num = cur().GetNum();
        // Appending under shuffle reshuffles all six rows and puts the current song first, while
        // its queue number stays the same.
        write(true, q());
        assertEquals(num, cur().GetNum());
        assertEquals(1, cur().GetNumShf());
        Set<Integer> order = new HashSet<>();
        for (SongItem s : read()) order.add(s.GetNumShf());
        // The shuffled numbers cover 1..6, each once.
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6)), order);
    }

    @Test
    public void deletedRows_leftOutOfTheQueueAndSkipped() {
        write(false, q());
        // Flags row 2, Q2, as deleted.
        SongRepository.SetDeletedSong(app, 2);
        assertEquals("1Q1* 3Q3", show(read()));
        assertEquals(3, SongRepository.GetSongsCountFromDB(app));   // the row stays, only flagged
        assertTrue(next(false, 0, true));
        assertEquals(3, cur().GetNum());
        // Prev from Q3 skips the flagged row and lands on Q1.
        assertTrue(SongRepository.SetPrevSong(app, cur(), false));
        assertEquals(1, cur().GetNum());
        SongRepository.SetCurrentSong(app, 3, false);
        SongRepository.SetDeletedSong(app, 1);
        assertTrue(next(false, 1, true));    // repeat all wraps past both deleted rows
        assertEquals(3, cur().GetNum());
    }

    @Test
    public void audiobookPositions_savedAndRestored() {
        String q1 = new File(dirQ, "q1.wav").getPath();
        // Non-cue files use an empty string, while for a cue track the INDEX 01 time tells which
        // track of the file the entry belongs to.
        SongRepository.SaveAudiobookPosition(app, q1, 1000, "");
        SongRepository.SaveAudiobookPosition(app, q1, 1500, "");   // updates the same entry
        SongRepository.SaveAudiobookPosition(app, wav.getPath(), 6000, "00:05:00");
        assertEquals(1500, SongRepository.GetAudiobookPosition(app, q1, ""));
        assertEquals(6000, SongRepository.GetAudiobookPosition(app, wav.getPath(), "00:05:00"));
        // Another track of the same file keeps its own entry, so with nothing saved it gives 0.
        assertEquals(0, SongRepository.GetAudiobookPosition(app, wav.getPath(), "00:02:00"));

        ArrayList<SongItem> items = q();
        items.addAll(cueTracks());
        // The last flag true applies saved audiobook positions while writing.
        assertTrue(SongRepository.WriteQueueToDB(app, items, false, true));
        int[] expected = {1500, 0, 0, 0, 2000, 6000};   // cue tracks with nothing saved start at their offset
        List<SongItem> r = read();
        for (int i = 0; i < 6; i++) assertEquals(expected[i], r.get(i).GetPosition());
        // Three is restored at 6000 in the file, which is 6000 − 5000 = 1000 ms into the track.
        assertEquals(1000, r.get(5).GetCuePosition());

        items = q();
        items.addAll(cueTracks());
        write(false, items);
        // Stores 700 for row 2, Q2; the expected list below still has 0 for that row once
        // PopulateQueueByAB has run.
        SongRepository.SaveSongPosition(false, app, 2, 700);
        // Written without the audiobook flag, Three begins at its 5000 offset instead of the saved
        // 6000.
        assertEquals(5000, read().get(5).GetPosition());
        SongRepository.PopulateQueueByAB(app);   // audiobook mode turned on over a queue already written
        r = read();
        for (int i = 0; i < 6; i++) assertEquals(expected[i], r.get(i).GetPosition());
    }
}
