/*
 * Robolectric tests that drive the main activity with the playback service behind it. Each test
 * launches the activity through Host, acts through views, drawer rows, dialogs or direct calls to
 * the activity's handlers, and lets Pump.wait advance time so that posted work and service replies
 * land. It then checks the shown texts, drawable resources, stored preferences, and private fields
 * that ReflectionHelpers reads from the activity and the service. As j1 asserts, start() leaves a
 * queue of three songs, and the first one is "Title 1" by "Artist 1", three seconds long.
 */
package com.md.mdmusic.appfree;

import android.app.DialogFragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.internal.NavigationMenuItemView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.md.mdmusic.appfree.Model.PlRepository;
import com.md.mdmusic.appfree.Model.SongRepository;
import com.md.mdmusic.appfree.Util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.md.mdmusic.appfree.Host.launch;
import static com.md.mdmusic.appfree.Pump.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J1-J10: the main screen from the launcher, with the playback service behind it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity under test. Each test assigns it, usually from launch(), and every helper below
     * reads it, so the helpers only work after that assignment.
     */
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Runs Pump's start before every test, so each test begins from the queue and the state
        // that this call leaves.
        start();
    }

    ListView list() {
        // Reads the private field lv_songs by reflection, so renaming that field breaks these
        // tests only at run time.
        return ReflectionHelpers.getField(a, "lv_songs");
    }

    String title() {
        return text(a.getWindow().getDecorView(), R.id.tv_main_title);
    }

    void click(int id) {
        // The one-second wait lets the service's round trip finish before the caller asserts.
        // While a song plays, it also moves playback on by about 1000 ms, which seek() adds to its
        // expected position.
        a.findViewById(id).performClick();
        Pump.wait(1000);
    }

    /** Taps the drawer's row for this menu item, as a finger does. */
    void nav(int id) {
        // Asserting on the search result makes a missing menu row fail here, not later in a
        // confusing check.
        assertTrue(tapRow(a.findViewById(R.id.nav_view), id));
        Pump.wait(500);
    }

    static boolean tapRow(View v, int id) {
        // A depth-first search returns the click result of the first drawer item view whose menu
        // item has this id.
        if (v instanceof NavigationMenuItemView && ((NavigationMenuItemView) v).getItemData().getItemId() == id) return v.performClick();
        // For a view that is not a ViewGroup, the instanceof check stops the loop at once, so
        // leaves that don't match return false.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (tapRow(((ViewGroup) v).getChildAt(i), id)) return true;
        return false;
    }

    boolean checked(int id) {
        return ((android.support.design.widget.NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(id).isChecked();
    }

    int res(View v) {
        // Reads back the resource the ImageButton's drawable was created from, so the tests can
        // tell the play icon from the animated pause icon.
        return shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId();
    }

    MediaPlayer player() {
        // The service keeps its players in the fields mp1 and mp2, and currentPlayer names the
        // active one. For example, a currentPlayer of 2 makes this read mp2.
        return ReflectionHelpers.getField(svc(), "mp" + ReflectionHelpers.getField(svc(), "currentPlayer"));
    }

    <T extends android.app.Activity> T next(Class<T> c) {
        // Takes the next started activity intent from the application shadow. This consumes it, so
        // each started activity must be read once.
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        // Builds a fresh activity from that intent and takes it through the full setup lifecycle,
        // so it replaces the finishing one in the test.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    @Test
    public void j1_startShowsQueueCurrentSongCoverAndPlayButton() {
        a = launch();
        assertEquals("Title 1", title());
        assertEquals("Artist 1", text(a.getWindow().getDecorView(), R.id.tv_main_artist));
        assertEquals("00:03", text(a.getWindow().getDecorView(), R.id.tv_main_time_max));
        assertEquals("1", text(a.getWindow().getDecorView(), R.id.tv_main_num_curr));
        assertEquals("3", text(a.getWindow().getDecorView(), R.id.tv_main_num_max));
        // The pager has two pages, and its page indicator is shown.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_main_page_indicator).getVisibility());
        assertEquals(3, list().getAdapter().getCount());
        assertEquals(R.drawable.ic_play_24dp, res(a.findViewById(R.id.ib_play_pause)));
    }

    @Test
    public void j2_playPauseAndLongPressStop() {
        a = launch();
        click(R.id.ib_play_pause);
        assertTrue(playing());
        // While the song plays, the button shows the animated play/pause drawable, not the plain
        // play icon.
        assertEquals(R.drawable.anim_play_pause_24dp, res(a.findViewById(R.id.ib_play_pause)));
        assertNotNull(shadowOf(svc()).getLastForegroundNotification());
        click(R.id.ib_play_pause);
        assertFalse(playing());
        assertFalse(player().isPlaying());
        click(R.id.ib_play_pause);
        assertTrue(player().isPlaying());
        // A long press stops playback: the position goes back to 0, and the service leaves the
        // foreground.
        a.findViewById(R.id.ib_play_pause).performLongClick();
        Pump.wait(1000);
        assertFalse(playing());
        assertEquals(0, player().getCurrentPosition());
        assertTrue(shadowOf(svc()).isForegroundStopped());
    }

    @Test
    public void j1_songChangeBeforeTheServiceAnswersTheStart() {
        // The service starts playing before any activity exists.
        app().startService(new Intent(app(), MainService.class).putExtra("DO", "activity_play_pause"));
        Host.settle();
        a = Host.startFromLauncher().get();           // its request for the queue is not delivered yet
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));   // the song ends meanwhile
        Host.settle();
        // The activity must show the song that the service moved to while the activity's request
        // was still pending.
        assertEquals("Title 2", title());
        assertTrue(list().isItemChecked(1));
    }

    @Test
    public void j3_nextPrevRowTapRepeatAndEndOfQueue() {
        a = launch();
        click(R.id.ib_play_pause);
        click(R.id.ib_next);
        assertEquals("Title 2", title());
        assertEquals("2", text(a.getWindow().getDecorView(), R.id.tv_main_num_curr));
        click(R.id.ib_prev);
        assertEquals("Title 1", title());
        // Taps the third row, at position 2. The null view is enough for the list's click
        // listener.
        list().performItemClick(null, 2, 2);
        Pump.wait(1000);
        assertEquals("Title 3", title());
        assertTrue(list().isItemChecked(2));
        Pump.wait(3000);                              // repeat off: the queue ends, playback stops
        assertFalse(playing());
        assertEquals("Title 3", title());
        nav(R.id.nav_repeat);                         // repeat all: the end wraps to the first song
        // Repeat all is stored as 1 in the repeat preference.
        assertEquals(1, Utils.ReadPreferenceInt(a, R.string.pref_key_repeat, 0));
        click(R.id.ib_play_pause);
        // Waits longer than one 3 s song, so the end of the queue has passed and the queue has
        // wrapped around.
        Pump.wait(3500);
        assertTrue(playing());
        assertEquals("Title 1", title());
    }

    /** Queues an 8 s file with a cue sheet: tracks One (0-4 s) and Two (4-8 s). */
    static void queueCue() throws Exception {
        // One 8 s wav file goes into its own folder C, next to its cue sheet.
        File dir = new File(Host.musicDir(), "C");
        Host.makeSong(new File(dir, "disc.wav"), "Disc", "Band", 8);
        // Cue INDEX times are minutes:seconds:frames, so 00:04:00 starts track Two at 4 s.
        java.nio.file.Files.write(new File(dir, "disc.cue").toPath(), ("PERFORMER \"Band\"\nTITLE \"Album\"\nFILE \"disc.wav\" WAVE\n"
                + "  TRACK 01 AUDIO\n    TITLE \"One\"\n    INDEX 01 00:00:00\n  TRACK 02 AUDIO\n    TITLE \"Two\"\n    INDEX 01 00:04:00\n").getBytes());
        // Scans folder C and writes the result as the queue. The cue test then expects two rows,
        // one for each track.
        SongRepository.WriteQueueToDB(app(), SongRepository.PopulateFromDir(dir.getPath(), false), false, false);
    }

    @Test
    public void j3_cueSheetTracksInsideOneFile() throws Exception {
        queueCue();
        a = launch();
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("One", title());
        // The maximum time is the track's 4 s span, not the file's 8 s length.
        assertEquals("00:04", text(a.getWindow().getDecorView(), R.id.tv_main_time_max));
        click(R.id.ib_play_pause);
        Pump.wait(3500);                              // the play timer moves on inside the file
        assertEquals("Two", title());
        assertTrue(playing());
        // Track Two plays from about 4 s into the same file. The tolerance is one second.
        assertEquals(4000, player().getCurrentPosition(), 1000);
    }

    @Test
    public void j4_seekBarAndRewindButtons() throws Exception {
        // A 100 s file keeps every jump below inside the file.
        Host.makeSong(new File(Host.musicDir(), "L/long.wav"), "Long", "Reader", 100);
        SongRepository.WriteQueueToDB(app(), SongRepository.PopulateFromDir(new File(Host.musicDir(), "L").getPath(), false), false, false);
        Utils.SavePreferenceInt(app(), R.string.pref_key_rewind_step1, 2);   // 20 s; step 2 stays 30 s
        a = launch();
        click(R.id.ib_play_pause);
        // Calls the seek bar listener directly with fromUser true, to go to 50 s. After the
        // one-second wait, the expected position is about 51000 ms.
        a.onProgressChanged(a.<SeekBar>findViewById(R.id.sb_progress), 50000, true);
        Pump.wait(1000);
        assertEquals(51000, player().getCurrentPosition(), 500);
        // Step 1 is the 20 s set above, and step 2 stays 30 s. For example, if the bar shows
        // 51000, forward expects 51000 + 20000 + 1000.
        seek(R.id.ib_f_forward, 20000);
        seek(R.id.ib_ff_rewind, -30000);
        seek(R.id.ib_f_rewind, -20000);
        seek(R.id.ib_ff_forward, 30000);
    }

    @Test
    public void seekBarProgressAddsTheCueStartAndClampsButtonJumps() throws Exception {
        queueCue();
        a = launch();
        // During track One (0 to 4 s), a jump below zero is clamped to 0.
        assertEquals(0, a.seekBarProgress(-2000, true));
        // A jump past the track end is clamped to 500 ms before it: 4000 - 500 = 3500.
        assertEquals(3500, a.seekBarProgress(4000, true));
        list().performItemClick(null, 1, 1);          // track Two starts 4 s into the file
        Pump.wait(500);
        // Without clamping, the cue start is added: 4000 + 1000 = 5000.
        assertEquals(5000, a.seekBarProgress(1000, false));
        // Track Two ends at 8000, so 4000 + 3999 = 7999 stays as it is.
        assertEquals(7999, a.seekBarProgress(3999, true));
        // A negative jump is clamped to track Two's start at 4000.
        assertEquals(4000, a.seekBarProgress(-2000, true));
        // 4000 + 4000 would reach the 8000 end, so it is clamped to 8000 - 500 = 7500.
        assertEquals(7500, a.seekBarProgress(4000, true));
    }

    /** A rewind / forward button moves playback by its step from where the bar shows it. */
    void seek(int button, int step) {
        // Takes the start point from the bar, as the button does.
        int from = a.<SeekBar>findViewById(R.id.sb_progress).getProgress();
        click(button);
        // The extra 1000 ms is the playback that runs during click()'s one-second wait. A
        // tolerance of 600 ms allows for timer steps.
        assertEquals(from + step + 1000, player().getCurrentPosition(), 600);
    }

    @Test
    public void j5_folderPrevNext() throws Exception {
        // A second folder, B, holds one song. Audiobook mode makes the folder buttons move between
        // folders.
        Host.makeSong(new File(Host.musicDir(), "B/b1.wav"), "B one", "Band", 3);
        Utils.SavePreferenceBoolean(app(), R.string.pref_key_audiobook_mode, true);
        a = launch();
        click(R.id.ib_play_pause);
        click(R.id.ib_play_pause);                    // the book's first chapter, paused a second in
        // The paused position in folder A, to compare with after coming back.
        int left = player().getCurrentPosition();
        // Moving to folder B replaces the queue with B's single song and keeps playing.
        click(R.id.ib_folder_next);
        assertEquals("B one", title());
        assertTrue(playing());
        assertEquals(1, list().getAdapter().getCount());
        click(R.id.ib_play_pause);
        click(R.id.ib_folder_prev);
        assertEquals("Title 1", title());
        assertEquals(3, list().getAdapter().getCount());
        assertTrue(player().getCurrentPosition() > left);        // it goes on from where it was left
    }

    @Test
    public void j6_drawerToggles() {
        a = launch();
        nav(R.id.nav_shuffle);
        // The first tap turns shuffle on in the service. The second tap turns it off again, which
        // the check on the next assertion line depends on.
        assertTrue(ReflectionHelpers.<Boolean>getField(svc(), "isShuffle"));
        nav(R.id.nav_shuffle);
        nav(R.id.nav_repeat);
        // Repeat all reaches the service as repeatState 1.
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(svc(), "repeatState"));
        nav(R.id.nav_fullscreen_mode);
        // Fullscreen mode sets the window's fullscreen flag.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(checked(R.id.nav_repeat) && checked(R.id.nav_fullscreen_mode) && !checked(R.id.nav_shuffle));
        nav(R.id.nav_crossfade);                      // 3 s songs lie inside the 7 s crossfade
        click(R.id.ib_play_pause);
        // Within one second of play, the crossfade has already moved on to song 2, and both
        // players sound together.
        assertEquals("Title 2", title());
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(svc(), "mp1").isPlaying());
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(svc(), "mp2").isPlaying());
        nav(R.id.nav_crossfade);
        // Audiobook mode shows the bottom audiobook bar and the speed button, and it tells the
        // service.
        nav(R.id.nav_audiobook_mode);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_bottom_audio_book).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ib_speed).getVisibility());
        assertTrue(ReflectionHelpers.<Boolean>getField(svc(), "isAudiobookMode"));
        click(R.id.ib_speed);                         // the speed popup: 1.50x
        ((ListView) shadowOf(app()).getLatestPopupWindow().getContentView()).performItemClick(null, 3, 3);
        Pump.wait(500);
        // Row 3 of the speed popup is 1.50x. The label, the stored float preference and the
        // player's playback speed must all agree.
        assertEquals("1.50x", ((android.widget.Button) a.findViewById(R.id.ib_speed)).getText().toString());
        assertEquals(1.5f, PreferenceManager.getDefaultSharedPreferences(a).getFloat(getString(R.string.pref_key_mp_speed), 1), 0);
        assertEquals(1.5f, player().getPlaybackParams().getSpeed(), 0);
        nav(R.id.nav_audiobook_mode);
        // Dock mode finishes this activity and starts a new MainActivity.
        nav(R.id.nav_dock_mode);
        assertTrue(a.isFinishing());
        a = next(MainActivity.class);
        // The docked layout uses the large 144dp play icon.
        assertEquals(R.drawable.ic_play_144dp, res(a.findViewById(R.id.ib_play_pause)));
    }

    @Test
    public void j7_sleepTimerPausesAtTheTime() {
        // Repeat all keeps 3 s songs cycling through the one-minute wait. With repeat off, the
        // queue would end and stop playback first.
        Utils.SavePreferenceInt(app(), R.string.pref_key_repeat, 1);
        a = launch();
        click(R.id.ib_play_pause);
        nav(R.id.nav_sleep_timer);
        // The sleep dialog is found by its fragment tag.
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag("dlgSleep");
        ((NumberPicker) d.getView().findViewById(R.id.np_hour)).setValue(0);
        ((NumberPicker) d.getView().findViewById(R.id.np_min)).setValue(1);
        ((android.widget.CheckBox) d.getView().findViewById(R.id.cb_finish_playing)).setChecked(false);
        // Turns on a one-minute timer that does not wait for the song to end.
        d.getView().findViewById(R.id.btn_on).performClick();
        Pump.wait(500);
        // Together with the earlier waits, 58 s stays just under the minute, so playback
        // continues.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(58));
        assertTrue(playing());
        // 2.5 s more crosses the minute, so the timer pauses playback.
        Pump.wait(2500);
        assertFalse(playing());
        click(R.id.ib_play_pause);                    // after the current song: the next one waits, and is shown
        String playingTitle = title();
        View v = sleepDialog().getView();
        ((NumberPicker) v.findViewById(R.id.np_min)).setValue(0);
        ((android.widget.CheckBox) v.findViewById(R.id.cb_finish_playing)).setChecked(true);
        // With 0 minutes and the finish box checked, the timer waits for the current song to end
        // and then holds the next one.
        v.findViewById(R.id.btn_on).performClick();
        Pump.wait(3500);
        assertFalse(playing());
        assertNotEquals(playingTitle, title());
        // The shown title must match the repository's current song, so screen and queue agree.
        assertEquals(SongRepository.GetCurrentSong(app()).GetTitle(), title());
    }

    @Test
    public void j8_themeDialogRestartsInTheNewTheme() {
        a = launch();
        nav(R.id.nav_theme);
        // The theme dialog uses the same fragment tag as the sleep dialog.
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag("dlgSleep");
        ListView lv = (ListView) d.getView().findViewById(R.id.list_view);
        // Row 3 is stored as the string "3". The activity then finishes and restarts in the
        // DeepPurple style.
        lv.performItemClick(null, 3, 3);
        Pump.wait(300);
        assertEquals("3", Utils.ReadPreferenceString(a, R.string.pref_key_theme, "0"));
        assertTrue(a.isFinishing());
        a = next(MainActivity.class);
        assertEquals(R.style.AppTheme_DeepPurple_NoActionBar, (int) ReflectionHelpers.<Integer>callInstanceMethod(a, "getThemeResId"));
    }

    @Test
    public void j9_settingsReachScreenAndService() {
        // Keeps the controller so this test can drive the activity's lifecycle by hand around the
        // settings screen.
        ActivityController<? extends MainActivity> c = Host.startFromLauncher();
        a = c.get();
        Host.settle();
        nav(R.id.nav_prefs);
        // Pauses and stops the main activity, as it would be when the settings screen covers it.
        c.pause().stop();
        PreferenceActivity p = next(ActivityPreferences.class);
        ListView lv = p.getListView();
        // Tapping each boolean row flips its preference.
        pick(lv, getString(R.string.pref_key_hide_artist));
        pick(lv, getString(R.string.pref_key_pause_when_unplug));
        // The rewind step is a dialog preference. pick returns it so the test can reach its list.
        android.preference.DialogPreference step = (android.preference.DialogPreference) pick(lv, getString(R.string.pref_key_rewind_step1));
        ((android.app.AlertDialog) step.getDialog()).getListView().performItemClick(null, 3, 3);   // 60 s
        step.getDialog().dismiss();     // what the list's posted dismiss does; the dialog's decor is never attached here
        Host.settle();
        p.finish();
        // Bringing the activity back makes it reread the preferences.
        c.restart().start().resume();
        Host.settle();
        // Row 3 is stored as 6, and the activity reads it as 60000 ms. This matches the scale in
        // j4, where 2 gives 20 s.
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(a).getInt(getString(R.string.pref_key_rewind_step1), 1));
        assertEquals(60000, (int) ReflectionHelpers.<Integer>getField(a, "stepRewind1"));
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   // dock mode only
        // With hide artist on, the queue row shows only the title.
        assertEquals("Title 1", ((android.widget.TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.tv_text)).getText().toString());
        // The service has taken on the flipped unplug preference.
        assertFalse(ReflectionHelpers.<Boolean>getField(svc(), "isPauseWhenUnPlug"));
    }

    String getString(int id) {
        return app().getString(id);
    }

    /** Taps the settings row of the preference with this key. */
    static Preference pick(ListView lv, String key) {
        // Scans the settings list adapter in order and skips items that are not Preferences. It
        // taps the first row whose key matches.
        for (int n = 0; n < lv.getAdapter().getCount(); n++)
            if (lv.getAdapter().getItem(n) instanceof Preference && key.equals(((Preference) lv.getAdapter().getItem(n)).getKey())) {
                lv.performItemClick(null, n, n);
                // Returns the tapped preference so a caller can work with the dialog it opened.
                return (Preference) lv.getAdapter().getItem(n);
            }
        // An absent key fails the test with the key as the message.
        throw new AssertionError(key);
    }

    @Test
    public void j10_contextMenuOnQueueRow() throws Exception {
        // Rewrites the first song with a blue embedded cover, so cover tests have an image of
        // known width.
        Host.makeSong(new File(Host.musicDir(), "A/a1.wav"), "Title 1", "Artist 1", 3, android.graphics.Color.BLUE);
        a = launch();
        assertEquals(6, ReflectionHelpers.<com.md.mdmusic.appfree.Model.ArtCover>getField(a, "currentCover").Img.getWidth());   // album art from the tag
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // The context menu for row 1 has a delete that removes that song from the queue, leaving 2
        // of 3 rows.
        a.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(null, 1, 1));
        assertTrue(a.onContextItemSelected(menu.findItem(a.CM_DELETE_FROM_QUEUE)));
        assertEquals(2, list().getAdapter().getCount());

        menu = new ContextMenuBuilder(a);
        a.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        a.onContextItemSelected(menu.findItem(a.CM_ADD_TO_PL));           // to a new playlist "Mix"
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 of the playlist chooser leads to the dialog for naming a new playlist.
        d.getListView().performItemClick(null, 0, 0);
        Host.settle();
        android.support.v7.app.AlertDialog n = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) n.findViewById(R.id.edit_text_dialog)).setText("Mix");
        // Confirming creates the playlist "Mix" as the first playlist and shows the success
        // message.
        n.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("Mix", PlRepository.GetPlaylists(a).get(0).GetName());
        assertNotNull(find(a.getWindow().getDecorView(), a.getString(R.string.added_successfully)));

        // Sending text starts a chooser intent.
        a.onContextItemSelected(menu.findItem(a.CM_SEND_TEXT));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        a.onContextItemSelected(menu.findItem(a.CM_SEND_COVER));          // the tag's cover, saved to the media store's images
        // The chooser wraps the share intent in EXTRA_INTENT, whose EXTRA_STREAM is the saved
        // cover's URI.
        android.net.Uri cover = shadowOf(a).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // Decoding the shared image proves the saved file is the 6-pixel-wide cover.
        assertEquals(6, android.graphics.BitmapFactory.decodeStream(app().getContentResolver().openInputStream(cover)).getWidth());
    }

    DialogFragment sleepDialog() {
        // Opens the dialog from the drawer each time, so the dialog reads the current timer state.
        nav(R.id.nav_sleep_timer);
        return (DialogFragment) a.getFragmentManager().findFragmentByTag("dlgSleep");
    }

    /** Shows hour and minute pickers, the finish box and the off button of a sleep dialog, e.g. "0:30 true 8". */
    static String shown(View v) {
        return ((NumberPicker) v.findViewById(R.id.np_hour)).getValue() + ":" + ((NumberPicker) v.findViewById(R.id.np_min)).getValue()
                + " " + ((android.widget.CheckBox) v.findViewById(R.id.cb_finish_playing)).isChecked() + " " + v.findViewById(R.id.btn_off).getVisibility();
    }

    @Test
    public void sleepDialogKeepsItsChoiceOnlyWhenTurnedOn() {
        a = launch();
        View v = sleepDialog().getView();
        // By default the dialog shows 0:30 with the finish box checked, and the off button is
        // hidden.
        assertEquals("0:30 true " + View.GONE, shown(v));
        ((NumberPicker) v.findViewById(R.id.np_hour)).setValue(1);
        ((NumberPicker) v.findViewById(R.id.np_min)).setValue(15);
        ((android.widget.CheckBox) v.findViewById(R.id.cb_finish_playing)).setChecked(false);
        v.findViewById(R.id.btn_on).performClick();
        Pump.wait(500);
        // Turning the timer on passes both choices to the service.
        assertTrue(svc().isSleepTimerStarted);
        assertFalse(svc().isSleepTimerFinishCurrentSong);
        // Cancel leaves the timer running, and off stops it. In both rounds the dialog shows 1:15
        // again, so the 45 edited before cancelling was not kept.
        for (int off : new int[]{R.id.btn_cancel, R.id.btn_off}) {
            v = sleepDialog().getView();
            assertEquals("1:15 false " + View.VISIBLE, shown(v));
            ((NumberPicker) v.findViewById(R.id.np_min)).setValue(45);
            v.findViewById(off).performClick();
            Pump.wait(500);
            assertEquals(off == R.id.btn_cancel, svc().isSleepTimerStarted);
        }
        // After off, the last choice that was turned on still shows, but the off button is hidden.
        assertEquals("1:15 false " + View.GONE, shown(sleepDialog().getView()));
    }

    @Test
    public void themeNumbersMapToTheNamedStylesAndTheDialogMarksTheCurrent() {
        android.content.res.Resources r = app().getResources();
        String[] names = r.getStringArray(R.array.array_theme_entries);
        // The loop runs one past the last entry, so an unknown theme number is also checked.
        for (int i = 0; i <= names.length; i++) {
            Utils.SavePreferenceString(app(), R.string.pref_key_theme, "" + i);
            com.md.mdmusic.appfree.Model.MyTheme t = new com.md.mdmusic.appfree.Model.MyTheme(app());
            String c = i < names.length ? names[i].replace(" ", "") : "MD";     // an unknown number falls back to MD
            assertEquals("AppTheme." + c + ".NoActionBar", r.getResourceEntryName(t.StyleMain()));
            assertEquals("AppTheme.Dialog." + c, r.getResourceEntryName(t.StyleDialog()));
            assertEquals("AppTheme." + c, r.getResourceEntryName(t.StylePreferences()));
            // Only theme 0 is dark.
            assertEquals(i == 0, t.IsDarkTheme());
        }
        // A stored theme of 7 makes the theme dialog mark row 7 as checked.
        Utils.SavePreferenceString(app(), R.string.pref_key_theme, "7");
        a = launch();
        nav(R.id.nav_theme);
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag("dlgSleep");
        assertEquals(7, ((ListView) d.getView().findViewById(R.id.list_view)).getCheckedItemPosition());
    }
}
