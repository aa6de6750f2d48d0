/*
 * Tests the file chooser, its song preview and its playlists tab end to end, always reaching the
 * chooser through the main screen's open button. setUp writes a small music tree to disk, stores
 * folder A as the queue and points the chooser at the music root. Each test then acts through list
 * taps, long presses, action-mode items, preview buttons and dialogs. It checks the queue titles,
 * playlist members, bookmarks, files on disk and the command names commands() returns. Async tasks
 * run inline, so their work is done before the next check.
 */
package com.md.mdmusic.appfree;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.md.mdmusic.appfree.Model.FmItem;
import com.md.mdmusic.appfree.Model.PlItem;
import com.md.mdmusic.appfree.Model.PlRepository;
import com.md.mdmusic.appfree.Model.SongItem;
import com.md.mdmusic.appfree.Model.SongRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.md.mdmusic.appfree.Pump.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15–J17: the chooser (ActivityChoose from the main screen's ib_open), its preview and its playlists tab. */
@RunWith(RobolectricTestRunner.class)
public class ChooserTest {
    Application app = RuntimeEnvironment.getApplication();
    File music, dirA;
    ActivityChoose ch;
    MainActivity main;
    /**
     * Kept so a test can recreate, pause, stop or destroy the same chooser it opened; openChooser
     * sets it each time.
     */
    ActivityController<ActivityChoose> chc;

    /** Music/A holds a1..a3 (3 s), Music/C a 6 s album.wav with a two-track cue sheet; the queue holds folder A. */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // AsyncTasks run on the calling thread, so the work they start finishes before the next
        // statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        music = Host.musicDir();
        dirA = new File(music, "A");
        // Three 3-second songs titled A1 to A3; the queue assertions compare these titles.
        for (int i = 1; i <= 3; i++) Host.makeSong(new File(dirA, "a" + i + ".wav"), "A" + i, "Artist", 3);
        // An empty folder, used to show that queuing a folder with nothing playable leaves
        // browsing going.
        new File(music, "E").mkdirs();
        File c = new File(music, "C");
        Host.makeSong(new File(c, "album.wav"), "Album", "Artist", 6);
        try (FileWriter w = new FileWriter(new File(c, "album.cue"))) {
            // INDEX values are mm:ss:ff, so track 1 starts at 0 s and track 2 at 3 s. Part Two
            // therefore runs the last 3 s of the 6 s file, the 3000 ms that j15 checks.
            w.write("PERFORMER \"Cue Artist\"\nTITLE \"Cue Album\"\nFILE \"album.wav\" WAVE\n"
                    + "  TRACK 01 AUDIO\n    TITLE \"Part One\"\n    INDEX 01 00:00:00\n"
                    + "  TRACK 02 AUDIO\n    TITLE \"Part Two\"\n    INDEX 01 00:03:00\n");
        }
        // Folder A becomes the starting queue, which j16 and j17 extend or replace.
        SongRepository.WriteQueueToDB(app, SongRepository.PopulateFromDir(dirA.getPath(), false), false, false);
        pref(R.string.pref_key_choose_path, music.getPath());
    }

    /**
     * commit() writes at once, so the value is stored before any activity started afterwards reads
     * it.
     */
    void pref(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(key), value).commit();
    }

    /** The main screen from the launcher, then its ib_open, then the chooser that intent reaches. */
    ActivityChoose openChooser() {
        main = Host.startFromLauncher().get();
        main.findViewById(R.id.ib_open).performClick();
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        // The main screen must start the chooser for a result with request code 4. Resolving the
        // intent checks that the manifest routes it to ActivityChoose.
        assertEquals(4, req.requestCode);
        assertEquals(ActivityChoose.class.getName(),
                app.getPackageManager().resolveActivity(req.intent, 0).activityInfo.name);
        // Empties the recorded commands, so the later checks see only what the chooser caused.
        commands();
        // Built from the intent the main screen sent, so the chooser gets exactly its extras.
        chc = Robolectric.buildActivity(ActivityChoose.class, req.intent).setup();
        ch = chc.get();
        idle();
        return ch;
    }

    static void longPress(ListView lv, String name) {
        // Calls the long-click listener directly with the named item's row, passing no view.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, row(lv, name), 0);
    }

    void fileAction(int id) {
        // Calls the file action mode's item handler directly, as a toolbar click would.
        ch.actionModeCallback_file.onActionItemClicked(ch.actionMode, new RoboMenuItem(id));
        idle();
    }

    void plAction(int id) {
        ch.actionModeCallback_pl.onActionItemClicked(ch.actionMode, new RoboMenuItem(id));
        idle();
    }

    String modeTitle() {
        // Null when no action mode is open; otherwise its title, which these tests read as the
        // selection count.
        return ch.actionMode == null ? null : ch.actionMode.getTitle().toString();
    }

    /** Picks a playlist by name in AddToPlaylistHelper's dialog (row 0 is "new playlist"). */
    static void pickPlaylist(String name) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 is the new-playlist entry, so the playlist's index is shifted by one. If the name
        // is missing, indexOf gives -1 and row 0 is clicked.
        d.getListView().performItemClick(null, 1 + PlRepository.GetPlaylists(d.getContext()).stream()
                .map(PlItem::GetName).collect(java.util.stream.Collectors.toList()).indexOf(name), 0);
        idle();
    }

    List<String> members(String playlist) {
        for (PlItem p : PlRepository.GetPlaylists(app))
            if (p.GetName().equals(playlist)) return Pump.members(p.GetID());
        return null;
    }

    /** Two file names in dir whose paths a HashMap keeps out of name order, so only sorting puts them right. */
    static String[] outOfHashOrder(File dir) {
        // Tries o0a and o0b, then o1a and o1b, and so on, until the HashMap yields the b file
        // first. The array keeps that order, so element 0 ends in b.wav and element 1 in a.wav.
        for (int i = 0; ; i++) {
            java.util.HashMap<String, String> m = new java.util.HashMap<>();
            for (String n : new String[]{"o" + i + "a.wav", "o" + i + "b.wav"}) m.put(new File(dir, n).getPath(), n);
            if (m.values().iterator().next().endsWith("b.wav")) return m.values().toArray(new String[0]);
        }
    }

    long addPlaylist(String name, String... files) {
        long id = PlRepository.AddPlaylist(app, name);
        // Adds each named file from folder A by the audio ID looked up for its path; with no files
        // the playlist stays empty.
        for (String f : files)
            PlRepository.AddToPlaylist(app, id, SongRepository.GetSongFromContentResolver(app, new File(dirA, f).getPath()).GetAudioID());
        return id;
    }

    @Test
    public void j15_filesTab_browseSelectPlayQueueCueAndPlaylist() throws Exception {
        // With song tap "2" a tap on a song selects it, as the count of 2 after one tap and one
        // long press below shows.
        pref(R.string.pref_key_song_tap, "2");
        addPlaylist("Fav");
        String[] ba = outOfHashOrder(new File(music, "O"));
        // The title is the letter before .wav in upper case, so the two songs are titled A and B.
        for (String n : ba) Host.makeSong(new File(music, "O/" + n), n.substring(n.length() - 5, n.length() - 4).toUpperCase(), "Artist", 3);
        openChooser();
        ch = chc.recreate().get(); // a rotation keeps the screen and the main screen open
        idle();
        assertFalse(main.isFinishing());
        ListView lv = ch.findViewById(R.id.lv_files);
        assertTrue(((FmItem) lv.getAdapter().getItem(0)).IsParent());
        // Row 0, the parent entry, has no check box; ordinary rows do.
        assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.ll_fm_line_chk).getVisibility());
        assertEquals(View.VISIBLE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.ll_fm_line_chk).getVisibility());
        // After the parent row the folders come in name order.
        assertEquals(Arrays.asList("A", "C", "E"), names(lv).subList(1, 4));
        longPress(lv, "E"); // nothing playable: the overlay goes and browsing goes on
        fileAction(R.id.ch_file_add_to_queue);
        assertEquals(View.GONE, ch.findViewById(R.id.ll_progress).getVisibility());
        fileAction(R.id.ch_file_deselect_all);
        assertNull(ch.actionMode);

        tap(lv, "A");
        assertEquals(Arrays.asList("a1.wav", "a2.wav", "a3.wav"), names(lv).subList(1, 4));
        longPress(lv, "a1.wav");
        assertEquals("1", modeTitle());
        shadowOf(ch).clickMenuItem(R.id.ch_file_select_all);
        assertEquals("3", modeTitle()); // the parent row stays out
        // Reversing a full selection leaves nothing selected, and with it the action mode closes.
        fileAction(R.id.ch_file_reverse_select);
        assertNull(ch.actionMode);
        tap(lv, "a2.wav");
        longPress(lv, "a3.wav");
        assertEquals("2", modeTitle());
        // The fab replaces the queue with the selection, starts playback and closes the chooser;
        // the recreate in between shows the write survives a rotation.
        ch.findViewById(R.id.fab).performClick();
        ch = chc.recreate().get();                    // turned while the queue is written
        idle();
        assertEquals(Arrays.asList("A2", "A3"), queue());
        assertTrue(commands().contains("activity_play_pause"));
        assertTrue(ch.isFinishing());

        openChooser(); // reopens in A, the folder last browsed
        lv = ch.findViewById(R.id.lv_files);
        // Row 0 is the parent entry, so this tap climbs back to the music root.
        tap(lv, names(lv).get(0));
        longPress(lv, "C");
        fileAction(R.id.ch_file_add_to_queue);
        // Folder C adds its two cue tracks, not album.wav itself; item 3 is Part Two.
        assertEquals(Arrays.asList("A2", "A3", "Part One", "Part Two"), queue());
        List<SongItem> q = SongRepository.ReadQueueFromDB(app);
        assertTrue(q.get(3).IsCue());
        assertEquals(3000, q.get(3).GetDuration());
        assertTrue(commands().contains("activity_update_curr_song"));
        // Adding to the queue ends the action mode but, unlike the fab, keeps the chooser open.
        assertNull(ch.actionMode);
        assertFalse(ch.isFinishing());

        longPress(lv, "A");
        fileAction(R.id.ch_file_add_to_playlist);
        pickPlaylist("Fav");
        // A whole folder adds its songs in file order.
        assertEquals(Arrays.asList("A1", "A2", "A3"), members("Fav"));
        tap(lv, "O");
        // The a file is selected first, but a HashMap of the two paths would yield b first.
        // Getting A then B shows that the files are added in name order.
        longPress(lv, ba[1]);
        tap(lv, ba[0]);
        fileAction(R.id.ch_file_add_to_playlist);
        pickPlaylist("Fav");
        assertEquals(Arrays.asList("A1", "A2", "A3", "A", "B"), members("Fav"));   // in name order
        assertNull(ch.actionMode);

        longPress(lv, ba[0]);
        fileAction(R.id.ch_file_bookmark);          // kept with the old loader's bookmarks
        assertEquals(app.getString(R.string.add_bookmark_ok), ShadowToast.getTextOfLatestToast());
        // The bookmark holds the file's full path.
        assertEquals(new File(music, "O/" + ba[0]).getPath(), com.md.mdmusic.appfree.Util.Utils.ReadBokkmarksFromDB(app).get(0).GetPath());
        assertNull(ch.actionMode);

        longPress(lv, ba[0]);                       // left with back while a folder is read and the song queued
        // Row 0 is the parent, so this tap leaves folder O just before the add starts.
        lv.performItemClick(null, 0, 0);
        ch.actionModeCallback_file.onActionItemClicked(ch.actionMode, new RoboMenuItem(R.id.ch_file_add_to_queue));
        // Destroyed before idling; the queue and the command check below show the add still
        // completes.
        chc.pause().stop().destroy();
        idle();
        assertEquals("B", queue().get(queue().size() - 1));
        assertTrue(commands().contains("activity_update_curr_song"));
    }

    ActivityController<ActivityPreview> pvc;

    /** Taps a song (song tap = preview) and starts the preview that the tap asked for. */
    ActivityPreview preview(ListView lv, String file) {
        tap(lv, file);
        ShadowActivity.IntentForResult req = shadowOf(ch).getNextStartedActivityForResult();
        assertEquals(ActivityPreview.class.getName(), req.intent.getComponent().getClassName());
        pvc = Robolectric.buildActivity(ActivityPreview.class, req.intent).setup();
        return pvc.get();
    }

    /** Presses a preview button and hands its result back to the chooser. */
    void press(ActivityPreview pv, int button) {
        pv.findViewById(button).performClick();
        assertTrue(pv.isFinishing());
        Intent req = pv.getIntent();
        shadowOf(ch).receiveResult(req, shadowOf(pv).getResultCode(), null);
        idle();
    }

    @Test
    public void j16_preview_resultsAndExternalView() {
        addPlaylist("Fav");
        // Starts inside folder A, so the preview taps reach its songs directly.
        pref(R.string.pref_key_choose_path, dirA.getPath());
        openChooser();
        ListView lv = ch.findViewById(R.id.lv_files);

        // With the song tap preference unset, a tap opens the preview.
        ActivityPreview pv = preview(lv, "a1.wav");
        assertTrue(pv.mp.isPlaying());
        assertEquals(3000, pv.sb.getMax());
        press(pv, R.id.btn_check);
        // The check result selects the song in the chooser and opens the action mode with count 1.
        assertEquals("1", modeTitle());
        pvc.destroy();                                // closed: the audio focus is given back
        assertSame(pv.afListener, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());

        press(preview(lv, "a2.wav"), R.id.btn_delete);
        assertFalse(names(lv).contains("a2.wav"));
        // Half a second lets the undo snackbar appear after the row is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ch.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertTrue(names(lv).contains("a2.wav"));
        press(preview(lv, "a2.wav"), R.id.btn_delete);
        // Left without undo for six seconds, the delete reaches the disk.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(new File(dirA, "a2.wav").exists());

        press(preview(lv, "a3.wav"), R.id.btn_open_file);
        // Open file appends the song. Open folder then appends A1 and A3 only, because a2 is gone,
        // though the queue still lists A2.
        assertEquals(Arrays.asList("A1", "A2", "A3", "A3"), queue());
        press(preview(lv, "a3.wav"), R.id.btn_open_folder);
        assertEquals(Arrays.asList("A1", "A2", "A3", "A3", "A1", "A3"), queue());
        assertTrue(commands().contains("activity_update_curr_song"));

        press(preview(lv, "a1.wav"), R.id.btn_to_playlist);
        pickPlaylist("Fav");
        assertEquals(1, members("Fav").size());
        press(preview(lv, "a1.wav"), R.id.btn_folder_to_playlist);
        pickPlaylist("Fav");
        // One song, then the folder's two remaining songs, make 3 members, so a1 is added a second
        // time.
        assertEquals(3, members("Fav").size());

        pv = preview(lv, "a3.wav");
        pv.findViewById(R.id.btn_ringtone).performClick();
        assertEquals(app.getString(R.string.successfully), ShadowToast.getTextOfLatestToast());
        // The ringtone is stored in the system settings as a media store content URI.
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE).startsWith("content://media/"));

        // Another app opens a song: play its folder in place of the queue.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dirA, "a3.wav")), "audio/*");
        assertEquals(ActivityPreview.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // Made explicit so Robolectric builds the preview from this view intent.
        view.setClassName(app, ActivityPreview.class.getName());
        commands();
        pv = Robolectric.buildActivity(ActivityPreview.class, view).setup().get();
        assertEquals(View.VISIBLE, pv.findViewById(R.id.btn_open_file).getVisibility());
        // Opened from another app, open file replaces the whole queue with this one song and sends
        // a single play command.
        pv.findViewById(R.id.btn_open_file).performClick();     // play just the song
        assertEquals(Arrays.asList("A3"), queue());
        assertEquals(Arrays.asList("activity_play_pause"), commands());
        pv = Robolectric.buildActivity(ActivityPreview.class, view).setup().get();
        pv.findViewById(R.id.btn_open_folder).performClick();
        // Open folder replaces the queue with folder A's remaining songs and then starts the main
        // screen.
        assertEquals(Arrays.asList("A1", "A3"), queue());
        assertEquals(Arrays.asList("activity_play_pause"), commands());
        assertEquals(MainActivity.class.getName(), shadowOf(pv).getNextStartedActivity().getComponent().getClassName());

        // A file deleted after the list was read makes the preview close at once with the failure
        // toast.
        assertTrue(new File(dirA, "a1.wav").delete());   // a file that can no longer be read
        pv = preview(lv, "a1.wav");
        assertTrue(pv.isFinishing());
        assertEquals(app.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j17_playlistsTab_newRenameDeleteSelectPlayQueue() {
        // P1 holds a1 and a2; P2 holds a3.
        addPlaylist("P1", "a1.wav", "a2.wav");
        addPlaylist("P2", "a3.wav");
        openChooser();
        ((Spinner) ch.findViewById(R.id.spinner_nav)).setSelection(1);
        // Position 1 of the navigation spinner is the playlists tab.
        idle();
        ListView lv = ch.findViewById(R.id.lv_playlists);
        assertEquals(Arrays.asList("P1", "P2"), names(lv));

        // A new playlist takes its name from a dialog and appears at the end of the list.
        shadowOf(ch).clickMenuItem(R.id.ch_pl_new_playlist);
        answer("P3");
        assertEquals(Arrays.asList("P1", "P2", "P3"), names(lv));
        // In this tab a plain tap selects the playlist and opens the action mode.
        tap(lv, "P3");
        assertEquals("1", modeTitle());
        plAction(R.id.ch_pl_rename);
        answer("Party");
        // Renaming keeps the playlist's place in the list and closes the action mode.
        assertEquals(Arrays.asList("P1", "P2", "Party"), names(lv));
        assertNull(ch.actionMode);
        tap(lv, "Party");
        plAction(R.id.ch_pl_delete);
        answer(null);
        assertEquals(Arrays.asList("P1", "P2"), names(lv));

        shadowOf(ch).clickMenuItem(R.id.ch_pl_select_all);
        assertEquals("2", modeTitle());
        plAction(R.id.ch_pl_reverse_select);
        assertNull(ch.actionMode);

        tap(lv, "P2");
        plAction(R.id.ch_pl_add_to_queue);
        // P2 appends its one song to the queue from setUp, giving A1 to A3 and then A3.
        assertEquals(Arrays.asList("A1", "A2", "A3", "A3"), queue());
        assertTrue(commands().contains("activity_update_curr_song"));
        assertNull(ch.actionMode);

        tap(lv, "P1");
        ch.findViewById(R.id.fab).performClick();
        ch = chc.recreate().get();                    // turned while the queue is written
        idle();
        // The fab replaces the queue with P1's songs and sends only a play command.
        assertEquals(Arrays.asList("A1", "A2"), queue());
        assertEquals(Arrays.asList("activity_play_pause"), commands());
        assertTrue(ch.isFinishing());

        openChooser();                                // left with back while a playlist is queued
        ((Spinner) ch.findViewById(R.id.spinner_nav)).setSelection(1);
        idle();
        // Read again, because recreating made a new chooser with new views.
        tap(lv = ch.findViewById(R.id.lv_playlists), "P2");
        ch.actionModeCallback_pl.onActionItemClicked(ch.actionMode, new RoboMenuItem(R.id.ch_pl_add_to_queue));
        chc.pause().stop().destroy();
        idle();
        // Destroyed before idling, yet P2's song still reaches the queue after A1 and A2.
        assertEquals(Arrays.asList("A1", "A2", "A3"), queue());
    }
}
