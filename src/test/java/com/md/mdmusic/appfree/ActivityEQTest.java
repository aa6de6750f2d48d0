package com.md.mdmusic.appfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: the equalizer screen's switches, presets and bars reach MainService's effects and the settings. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEQTest {

    /** A finger going down on v's centre, moving to (x, y) and lifting there. */
    private static void drag(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View v) {
        drag(v, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** Hands the commands the screen started to the running MainService. */
    private void deliver() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            assertEquals(MainService.class.getName(), i.getComponent().getClassName());
        Host.runServices();
    }

    private <T> T effect(String name) {
        return ReflectionHelpers.getField(Host.service(MainService.class), name);
    }

    @Test
    public void controlsReachTheServiceAndTheSettings() {
        Host.setUp();
        Host.service(MainService.class);
        // The main screen's equalizer button opens the screen.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.ib_eq).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("com.md.mdmusic.appfree.ActivityEQ", open.getAction());
        ActivityController<ActivityEQ> screen = Robolectric.buildActivity(ActivityEQ.class, open).setup().visible();
        ActivityEQ a = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        short min = ((Equalizer) effect("eq1")).getBandLevelRange()[0];

        // Bands do not move while the equalizer is off.
        SeekBar band0 = a.findViewById(R.id.sb_eq_band0);
        drag(band0, band0.getWidth() / 2f, 0);
        assertEquals(1500, band0.getProgress());

        tap(a.findViewById(R.id.sw_eq));
        tap(a.findViewById(R.id.sw_bb));
        tap(a.findViewById(R.id.sw_vr));
        deliver();
        assertTrue(((Equalizer) effect("eq1")).getEnabled() && ((Equalizer) effect("eq2")).getEnabled());
        assertTrue(((BassBoost) effect("bb1")).getEnabled() && ((Virtualizer) effect("vr2")).getEnabled());
        assertTrue(prefs.getBoolean(a.getString(R.string.pref_key_audio_effects_eq), false));
        assertTrue(prefs.getBoolean(a.getString(R.string.pref_key_audio_effects_bb), false));
        assertTrue(prefs.getBoolean(a.getString(R.string.pref_key_audio_effects_vr), false));

        // The app's preset "Full Bass" (101): the bars and the service's bands follow it.
        Spinner sp = a.findViewById(R.id.sp_eq);
        tap(sp);
        int pos = 0;
        while (!sp.getItemAtPosition(pos).equals("Full Bass")) pos++;
        sp.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
        assertEquals(101, prefs.getInt(a.getString(R.string.pref_key_audio_effects_eq_preset), 100));
        assertEquals(2550, band0.getProgress());
        assertEquals(min + 2550, ((Equalizer) effect("eq1")).getBandLevel((short) 0));
        assertFalse(ReflectionHelpers.<Boolean>getField(a, "flag_needSaveEqPreset"));   // the refused touch above is no tuning

        // Dragging band 4 to the top sets its level to the maximum.
        SeekBar band4 = a.findViewById(R.id.sb_eq_band4);
        drag(band4, band4.getWidth() / 2f, 0);
        deliver();
        assertEquals(3000, band4.getProgress());
        assertEquals(min + 3000, ((Equalizer) effect("eq2")).getBandLevel((short) 4));

        // Bass boost strength: a drag to the left end.
        SeekBar bb = a.findViewById(R.id.sb_bb);
        drag(bb, 0, bb.getHeight() / 2f);
        deliver();
        assertEquals(0, ((BassBoost) effect("bb1")).getRoundedStrength());
        assertEquals(0, prefs.getInt(a.getString(R.string.pref_key_audio_effects_bb_level), 500));

        // Leaving after hand tuning keeps the bands as the custom preset.
        screen.pause().stop().destroy();
        assertEquals(100, prefs.getInt(a.getString(R.string.pref_key_audio_effects_eq_preset), 0));
        assertEquals(3000, prefs.getInt(a.getString(R.string.pref_key_audio_effects_eq_band4), 0));
        assertEquals(2550, prefs.getInt(a.getString(R.string.pref_key_audio_effects_eq_band0), 0));
    }
}
