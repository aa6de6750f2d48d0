/*
 * Robolectric tests of ActivityLoad, opened the way a user would open it, through the open button
 * of the 4x2 widget. setUp writes three tagged songs into Music/A and Music/B and stores Music as
 * the choose path, so the list opens there. The helpers find rows, breadcrumbs, bookmarks and
 * dialog entries and click them. After each action the tests call idle and the other helpers
 * statically imported from Pump. The two tests cover browsing, bookmarks, file and playlist
 * operations and queue writing, and they also leave or recreate the screen while work is still
 * under way.
 */
package com.md.mdmusic.appfree;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.md.mdmusic.appfree.Model.PlRepository;
import com.md.mdmusic.appfree.Util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.md.mdmusic.appfree.Pump.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J20: the old loader (ActivityLoad) that the 4x2 widget's open button starts. */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    Application app = RuntimeEnvironment.getApplication();
    File music;
    ActivityLoad act;
    ActivityController<ActivityLoad> ac;

    /** Music/A holds a1, a2; Music/B holds b1 (2 s WAVs); the folder list starts in Music. */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // AsyncTasks run at once on the calling thread, so a folder read or a queue write finishes
        // within the action that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        music = Host.musicDir();
        for (String s : new String[]{"A/a1", "A/a2", "B/b1"})
            Host.makeSong(new File(music, s + ".wav"), s.substring(2).toUpperCase(), "Artist", 2);
        // commit writes the preference synchronously, so the screen reads Music as soon as it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_choose_path), music.getPath()).commit();
    }

    /** Clicks the open button of the widget's views and starts the screen its PendingIntent names. */
    void openFromWidget() {
        RemoteViews rv = new RemoteViews(app.getPackageName(), R.layout.widget42);
        // setListeners attaches the widget's PendingIntents, so the click below starts an activity
        // as a real widget would.
        MyWidget42.setListeners(app, rv);
        View w = rv.apply(app, new FrameLayout(app));
        w.findViewById(R.id.ib_wdg42_open).performClick();
        // Robolectric records the started activity instead of running it, so the test builds the
        // screen itself from that intent.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLoad.class.getName(), i.getComponent().getClassName());
        ac = Robolectric.buildActivity(ActivityLoad.class, i).setup();
        act = ac.get();
        idle();
    }

    ListView list() {
        return (ListView) act.findViewById(android.R.id.list);
    }

    /** The row's view as the list shows it. */
    View rowView(String name) {
        ListView lv = list();
        // Without a measure and layout the ListView has no child views, and getChildAt would
        // return null.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 2000);
        // row gives an adapter position; subtracting the first visible position turns it into a
        // child index.
        return lv.getChildAt(row(lv, name) - lv.getFirstVisiblePosition());
    }

    /** Long-presses a row, then picks the context menu entry with the given title. */
    void longPress(String name, int title) {
        rowView(name).performLongClick();
        pick(title);
    }

    /** The go / menu buttons of the bottom bar. */
    void press(int id) {
        act.findViewById(id).performClick();
        idle();
    }

    static void pick(int title) {
        // The long press or the menu button has just opened this dialog, and its items are
        // MenuItems matched by their title text.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        String t = RuntimeEnvironment.getApplication().getString(title);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((MenuItem) lv.getAdapter().getItem(i)).getTitle().toString().equals(t)) {
                lv.performItemClick(null, i, 0);
                idle();
                return;
            }
        fail("no menu entry " + t);
    }

    List<String> crumbs() {
        LinearLayout ll = (LinearLayout) act.findViewById(R.id.ll_path_container);
        List<String> r = new ArrayList<>();
        // Only the LinearLayout children are crumbs, and each one keeps its label in its first
        // child.
        for (int i = 0; i < ll.getChildCount(); i++)
            if (ll.getChildAt(i) instanceof LinearLayout)
                r.add(((TextView) ((LinearLayout) ll.getChildAt(i)).getChildAt(0)).getText().toString());
        return r;
    }

    void crumb(String name) {
        LinearLayout ll = (LinearLayout) act.findViewById(R.id.ll_path_container);
        // Crumb k sits at child 2k, with other children between the crumbs. lastIndexOf picks the
        // deepest crumb with that name.
        ll.getChildAt(2 * crumbs().lastIndexOf(name)).performClick();
        idle();
    }

    LinearLayout bookmarks() {
        return (LinearLayout) act.findViewById(R.id.ll_drawer_container);
    }

    @Test
    public void folders() {
        openFromWidget();
        // The list opens in Music with the parent row first, and breadcrumbs end with Music.
        assertEquals(Arrays.asList(". .", "A", "B"), names(list()));
        assertEquals("Music", crumbs().get(crumbs().size() - 1));
        // the parent row has no checkbox, the others have one
        assertEquals(View.GONE, rowView(". .").findViewById(R.id.ll_fm_line_chk).getVisibility());
        assertEquals(View.VISIBLE, rowView("A").findViewById(R.id.ll_fm_line_chk).getVisibility());

        // folders and breadcrumb
        tap(list(), "A");
        assertEquals(Arrays.asList(". .", "a1.wav", "a2.wav"), names(list()));
        assertEquals("A", crumbs().get(crumbs().size() - 1));
        crumb("Music");
        assertEquals(Arrays.asList(". .", "A", "B"), names(list()));

        // bookmarks: header, storage, SD card, then the new one; it opens its folder, and is deleted
        assertEquals(3, bookmarks().getChildCount());
        // Bookmarking B shows a confirmation toast and adds a drawer row after the three fixed
        // ones.
        longPress("B", R.string.bookmark);
        assertEquals(app.getString(R.string.add_bookmark_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(4, bookmarks().getChildCount());
        View bm = bookmarks().getChildAt(3);
        assertEquals("B", ((TextView) bm.findViewById(R.id.tv_fm_drawer_bookmark_name)).getText().toString());
        bm.performClick();
        idle();
        assertEquals(Arrays.asList(". .", "b1.wav"), names(list()));
        bm.findViewById(R.id.iv_fm_drawer_bookmark_del).performClick();
        assertEquals(3, bookmarks().getChildCount());
        // Deleting from the drawer also removes the bookmark from the database.
        assertTrue(Utils.ReadBokkmarksFromDB(app).isEmpty());

        // menu: new folder (nothing selected), rename, add to queue, delete
        press(R.id.ib_cmenu);
        // The bookmark left the list in B, so the new folder is made there. The list then shows
        // the new, empty folder, and ". ." leads back to B.
        pick(R.string.new_folder);
        answer("New");
        assertTrue(new File(music, "B/New").isDirectory());
        assertEquals(Arrays.asList(". ."), names(list()));
        tap(list(), ". .");
        longPress("b1.wav", R.string.rename);
        answer("c1.wav");
        // Folders are listed before files even after a rename.
        assertEquals(Arrays.asList(". .", "New", "c1.wav"), names(list()));
        longPress("c1.wav", R.string.add_to_queue);
        // The queued title is still B1, read from the tag and not from the renamed file name.
        assertEquals(Arrays.asList("B1"), queue());
        assertTrue(commands().contains("activity_update_curr_song"));
        // go on an empty folder: nothing is queued, the go button comes back, the drawer is free
        rowView("New").findViewById(R.id.cb_checked).performClick();
        press(R.id.ib_go);
        assertEquals(Arrays.asList("B1"), queue());
        assertEquals(View.VISIBLE, act.findViewById(R.id.ib_go).getVisibility());
        assertFalse(act.beingProcessed);
        longPress("New", R.string.delete);
        answer(null);
        assertFalse(new File(music, "B/New").exists());
        assertEquals(Arrays.asList(". .", "c1.wav"), names(list()));
        tap(list(), ". .");

        // go, turned while the queue is written: the selection replaces the queue, playback starts and the screen closes
        rowView("A").findViewById(R.id.cb_checked).performClick();
        act.findViewById(R.id.ib_go).performClick();
        act = ac.recreate().get();
        idle();
        // The queue holds A's songs in listing order, replacing B1.
        assertEquals(Arrays.asList("A1", "A2"), queue());
        assertTrue(commands().contains("activity_play_pause"));
        assertTrue(act.isFinishing());

        openFromWidget();                             // left with back while a folder is read
        // Opening B starts a read that the back press and destroy below interrupt, and idle must
        // then complete without error.
        list().performItemClick(null, row(list(), "B"), 0);
        act.onBackPressed();
        ac.pause().stop().destroy();
        idle();
    }

    @Test
    public void playlists() {
        openFromWidget();
        tap(list(), "A");
        // add to a new playlist from the folder list
        longPress("a2.wav", R.string.add_to_playlist);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        answer("Fav");
        // The confirmation appears as a view inside the content frame.
        assertTrue(find(act.findViewById(R.id.content_frame), app.getString(R.string.added_successfully)) != null);

        // the drawer's playlist entry
        ((ListView) act.findViewById(R.id.lv_drawer)).performItemClick(null, 0, 0);
        idle();
        assertEquals(Arrays.asList("Fav"), names(list()));
        assertEquals(0, bookmarks().getChildCount());

        tap(list(), "Fav");
        press(R.id.ib_cmenu); // with a selection
        pick(R.string.new_playlist);
        answer("Mix");
        // The new playlist is listed after Fav.
        assertEquals(Arrays.asList("Fav", "Mix"), names(list()));
        longPress("Mix", R.string.rename);
        answer("Rock");
        assertEquals(Arrays.asList("Fav", "Rock"), names(list()));
        longPress("Rock", R.string.delete);
        answer(null);
        assertEquals(Arrays.asList("Fav"), names(list()));
        // After the delete the repository holds only Fav.
        assertEquals(1, PlRepository.GetPlaylists(app).size());

        longPress("Fav", R.string.add_to_queue);
        // Queueing the playlist puts its single song, A2, in the queue.
        assertEquals(Arrays.asList("A2"), queue());
        tap(list(), "Fav");
        act.findViewById(R.id.ib_go).performClick();
        act.onBackPressed();                          // left before the queue is written
        ac.pause().stop().destroy();
        idle();
        // Although the screen was destroyed first, the queue still holds A2 and playback is still
        // sent.
        assertEquals(Arrays.asList("A2"), queue());
        assertTrue(commands().contains("activity_play_pause"));
        assertTrue(act.isFinishing());
    }
}
