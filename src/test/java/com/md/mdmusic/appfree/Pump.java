/*
 * Static helpers shared by the Robolectric tests. start() sets up the host and writes a queue of
 * three songs, while wait() and idle() advance the main looper's clock. The remaining helpers
 * either read state back or drive the UI. They read MainService's player state through reflection,
 * the queue table, playlist members from the media store, list rows and started-service intents.
 * The UI helpers click list rows and answer dialogs. The helpers use the same RuntimeEnvironment
 * application the app writes through, so they see what it stored earlier in the same test.
 */
package com.md.mdmusic.appfree;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.md.mdmusic.appfree.Model.FmItem;
import com.md.mdmusic.appfree.Model.PlItem;
import com.md.mdmusic.appfree.Model.SongItem;
import com.md.mdmusic.appfree.Model.SongRepository;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test support: queued songs, device time passing, and the screen, list and dialog helpers several tests share. */
class Pump {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Defaults each song to 3 seconds.
     */
    static File[] start() throws Exception {
        return start(3);
    }

    /** Host set up, three songs of this length in Music/A (a1..a3) queued by the app's own repository. */
    static File[] start(int seconds) throws Exception {
        Host.setUp();
        File dir = new File(Host.musicDir(), "A");
        File[] f = new File[3];
        // Songs a1..a3 get titles "Title 1".."Title 3" and artists "Artist 1".."Artist 3"; the
        // array is fixed at three files.
        for (int i = 0; i < 3; i++) f[i] = Host.makeSong(new File(dir, "a" + (i + 1) + ".wav"), "Title " + (i + 1), "Artist " + (i + 1), seconds);
        // Populates without subfolders and writes the result as a replacement queue, with both
        // flags false.
        SongRepository.WriteQueueToDB(app(), SongRepository.PopulateFromDir(dir.getPath(), false), false, false);
        return f;
    }

    static MainService svc() {
        return Host.service(MainService.class);
    }

    /** Lets time pass on the device clock (playback, timers), settling on the way. */
    static void wait(int ms) {
        // Steps in 250 ms slices, so a request rounds up: wait(600) runs three steps and advances
        // 750 ms, while wait(0) does nothing.
        for (int t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Host.settle runs after every slice, not just once at the end.
            Host.settle();
        }
    }

    static boolean playing() {
        // Reads MainService's private playerState field and is true only when it equals 1.
        return ReflectionHelpers.<Integer>getField(svc(), "playerState") == 1;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first TextView below root whose text contains s, or null. */
    static TextView find(View root, String s) {
        // Searches depth first in child order and matches with contains, so a partial text is
        // enough and the first match in that order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    static void idle() {
        // Advances the main looper's clock by 50 ms, running whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The "DO" commands sent to MainService since the last call. */
    static List<String> commands() {
        List<String> r = new ArrayList<>();
        // Drains the shadow application's list of started-service intents, so each intent is
        // reported only once; an intent without a "DO" extra adds null.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) r.add(i.getStringExtra("DO"));
        return r;
    }

    static List<String> queue() {
        List<String> r = new ArrayList<>();
        // Titles in the order ReadQueueFromDB returns them.
        for (SongItem s : SongRepository.ReadQueueFromDB(app())) r.add(s.GetTitle());
        return r;
    }

    /** The titles of a playlist's members, in the playlist's order. */
    static List<String> members(long plID) {
        List<String> r = new ArrayList<>();
        // Queries the members URI of the playlist on the external volume for the TITLE column
        // only, with the default sort; try-with-resources closes the cursor.
        try (Cursor c = app().getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", plID),
                new String[]{MediaStore.Audio.Playlists.Members.TITLE}, null, null, null)) {
            while (c.moveToNext()) r.add(c.getString(0));
        }
        return r;
    }

    static String name(Object o) {
        // List items must be FmItem or PlItem; anything else fails with a ClassCastException.
        return o instanceof FmItem ? ((FmItem) o).GetName() : ((PlItem) o).GetName();
    }

    static List<String> names(ListView lv) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) r.add(name(lv.getAdapter().getItem(i)));
        return r;
    }

    static int row(ListView lv, String name) {
        int i = names(lv).indexOf(name);
        // When the name is missing, fails with the current rows in the message, so the caller
        // never clicks row -1.
        assertTrue(name + " in " + names(lv), i >= 0);
        return i;
    }

    static void tap(ListView lv, String name) {
        // The view argument is null; the click reaches the list's item-click listener for that
        // position.
        lv.performItemClick(null, row(lv, name), 0);
        idle();
    }

    /** Types into the open dialog's text field (if text given) and presses OK. */
    static void answer(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null) {
            // Tries view id 1 first and falls back to R.id.edit_text_dialog, so dialogs built
            // either way can be answered.
            View input = d.findViewById(1);
            if (input == null) input = d.findViewById(R.id.edit_text_dialog);
            ((EditText) input).setText(text);
        }
        // The latest dialog may be a framework AlertDialog or a support-library one, and the two
        // have no shared getButton, so each type is cast on its own.
        View ok = d instanceof AlertDialog ? ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE);
        ok.performClick();
        idle();
    }
}
