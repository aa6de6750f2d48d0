package com.md.mdmusic.appfree;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.md.mdmusic.appfree.Model.SongRepository;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Test support: runs the commands the app sends to MainService, and the main looper, the way the device would. */
class Pump {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static File[] start() throws Exception {
        return start(3);
    }

    /** Host set up, three songs of this length in Music/A (a1..a3) queued by the app's own repository. */
    static File[] start(int seconds) throws Exception {
        Host.setUp();
        File dir = new File(Host.musicDir(), "A");
        File[] f = new File[3];
        for (int i = 0; i < 3; i++) f[i] = Host.makeSong(new File(dir, "a" + (i + 1) + ".wav"), "Title " + (i + 1), "Artist " + (i + 1), seconds);
        SongRepository.WriteQueueToDB(app(), SongRepository.PopulateFromDir(dir.getPath(), false), false, false);
        return f;
    }

    /** The main screen, started from the launcher, with the service's first answers shown. */
    static MainActivity launch() {
        Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        settle();
        return c.get();
    }

    static MainService svc() {
        return Host.service(MainService.class);
    }

    /** Delivers the started service intents and runs the main looper, giving worker threads time, until all is quiet. */
    static void settle() {
        for (int round = 0; round < 8; round++) {
            Host.runServices();
            try {
                Thread.sleep(15);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Lets time pass on the device clock (playback, timers), settling on the way. */
    static void wait(int ms) {
        for (int t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            settle();
        }
    }

    static boolean playing() {
        return ReflectionHelpers.<Integer>getField(svc(), "playerState") == 1;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first TextView below root whose text contains s, or null. */
    static TextView find(View root, String s) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }
}
