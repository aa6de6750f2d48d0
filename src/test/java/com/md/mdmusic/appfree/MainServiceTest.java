/*
 * Robolectric tests of the playback service on its own, with no activity. Commands reach it as
 * startService intents with a "DO" extra, and the tests also send headset and battery broadcasts,
 * media key events through MediaButtonReceiver, and direct audio focus calls. The tests then check
 * playing(), the repository's current song, notification views and system shadows. Each test
 * advances time with Pump.wait or idles the main looper. The waits in the timed tests, such as the
 * crossfade and sleep tests, are counted from the state that start(30) leaves.
 */
package com.md.mdmusic.appfree;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.md.mdmusic.appfree.Util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static com.md.mdmusic.appfree.Pump.*;
import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** J11-J12: the playback service's own reactions and its notification. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    @Before
    public void setUp() throws Exception {
        start(30);
    }

    static void send(String command) {
        // The command goes in the "DO" extra. The one-second wait lets the service act before the
        // caller asserts.
        app().startService(new Intent(app(), MainService.class).putExtra("DO", command));
        Pump.wait(1000);
    }

    static String current() {
        // Reads the current song from the repository, not from any view.
        return com.md.mdmusic.appfree.Model.SongRepository.GetCurrentSong(app()).GetTitle();
    }

    /** The system hands a media key to the receiver the service registered (Robolectric does not run manifest receivers). */
    static void button(int key) {
        // Only an ACTION_DOWN event is sent.
        new MediaButtonReceiver().onReceive(app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
    }

    @Test
    public void j11_headsetFocusBatteryScrobblerAndMediaButtons() {
        // Turns on starting when plugged, the scrobbler broadcast and the battery warning before
        // playback starts.
        Utils.SavePreferenceBoolean(app(), R.string.pref_key_start_when_plug, true);
        Utils.SavePreferenceBoolean(app(), R.string.pref_key_scrobble_sls, true);
        Utils.SavePreferenceBoolean(app(), R.string.pref_key_battery_warn, true);
        Utils.SavePreferenceString(app(), R.string.pref_key_battery_action, "4");
        send("activity_play_pause");
        assertTrue(playing());
        // The last broadcast is the scrobbler's play-state notice for the first song.
        Intent sls = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("com.adam.aslfms.notify.playstatechanged", sls.getAction());
        assertEquals("Title 1", sls.getStringExtra("track"));

        // Unplugging (state 0) pauses playback. Plugging in again (state 1) resumes it because
        // start-when-plug is on.
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Pump.wait(500);
        assertFalse(playing());
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Pump.wait(500);
        assertTrue(playing());

        // A permanent loss of audio focus pauses playback.
        svc().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Pump.wait(500);
        assertFalse(playing());

        send("activity_play_pause");
        // 10 out of 100 is 10 %. With the battery action set above, this pauses playback.
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100));
        Pump.wait(500);
        assertFalse(playing());

        // Play/pause resumes playback, then next moves to song 2.
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT}) {
            button(key);
            Pump.wait(1000);
        }
        assertTrue(playing());
        assertEquals("Title 2", current());
        button(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        Pump.wait(1000);
        assertEquals("Title 1", current());
        button(KeyEvent.KEYCODE_MEDIA_PAUSE);
        Pump.wait(1000);
        assertFalse(playing());
    }

    /** A device whose equalizer cannot attach to a player. */
    @Implements(Equalizer.class)
    public static class NoEqualizer {
        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            // Throwing from the shadowed constructor makes every new Equalizer fail, as on a
            // device without one.
            throw new UnsupportedOperationException("no equalizer");
        }
    }

    @Test
    @Config(shadows = NoEqualizer.class)
    public void stoppedWithoutAnEqualizerReleasesPlayersAndWakeLock() {
        send("activity_play_pause");
        assertTrue(playing());
        // Even without an equalizer, destroying the service releases the first player to null and
        // lets go of the wake lock.
        svc().onDestroy();
        assertNull(ReflectionHelpers.getField(svc(), "mp1"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void j12_notificationButtons() {
        send("activity_play_pause");
        Notification n = shadowOf(svc()).getLastForegroundNotification();
        // Inflates the notification's RemoteViews into real views, so the button clicks fire their
        // intents to the service.
        View v = n.contentView.apply(app(), new FrameLayout(app()));
        assertEquals("Title 1", text(v, R.id.tv_notif_title));
        assertEquals("Artist 1", text(v, R.id.tv_notif_artist));
        v.findViewById(R.id.ib_notif_next).performClick();
        Pump.wait(1000);
        assertEquals("Title 2", current());
        // The notification is applied again after the change, because the earlier views still show
        // the old title.
        v = shadowOf(svc()).getLastForegroundNotification().contentView.apply(app(), new FrameLayout(app()));
        assertEquals("Title 2", text(v, R.id.tv_notif_title));
        v.findViewById(R.id.ib_notif_prev).performClick();
        Pump.wait(1000);
        assertEquals("Title 1", current());
        v.findViewById(R.id.ib_notif_play_pause).performClick();
        Pump.wait(1000);
        assertFalse(playing());
        assertFalse(shadowOf(svc()).isForegroundStopped());   // kept 20 s after a pause from the notification
        Pump.wait(20000);
        assertTrue(shadowOf(svc()).isForegroundStopped());
    }

    /** What DialogSleep sends: a timer of this many minutes, or off. */
    static void sleep(boolean on, int minute, boolean finishCurrent) {
        // The hour is always 0 here, so the minute alone sets the delay.
        app().startService(new Intent(app(), MainService.class).putExtra("DO", "activity_set_sleep").putExtra("isSleepTimer", on)
                .putExtra("hour", 0).putExtra("minute", minute).putExtra("finish_current", finishCurrent));
        Pump.wait(500);
    }

    static void idle(int seconds) {
        // Runs the looper's timers for this many seconds, then waits one second more for the
        // service to respond.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Pump.wait(1000);
    }

    @Test
    public void sleepTimerAfterTheCurrentSongOffAndWhilePaused() {
        // A 0-minute timer fires at once. While nothing plays, it starts nothing.
        sleep(true, 0, false);                        // fires while paused: starts nothing
        assertFalse(playing());
        send("activity_play_pause");
        sleep(true, 0, true);
        sleep(false, 0, false);                       // turned off before the song ends: the next one plays
        // With the timer off, the first song ends and song 2 plays.
        idle(30);
        assertTrue(playing());
        assertEquals("Title 2", current());
        // A timer that finishes the current song lets song 2 end, then holds song 3 without
        // playing it.
        sleep(true, 0, true);
        assertTrue(playing());                        // the song plays to its end, then the next one waits
        idle(30);
        assertFalse(playing());
        assertEquals("Title 3", current());
        // The timer clears itself once it has fired.
        assertFalse(svc().isSleepTimerStarted);
    }

    static int players() {
        int n = 0;
        // Counts how many of the service's two players are sounding, either 0, 1 or 2.
        for (String mp : new String[]{"mp1", "mp2"}) if (ReflectionHelpers.<MediaPlayer>getField(svc(), mp).isPlaying()) n++;
        return n;
    }

    @Test
    public void crossfadeStartsItsTimingBeforeTheEndButNotOnSkips() {
        Utils.SavePreferenceBoolean(app(), R.string.pref_key_crossfade_enable, true);
        // Sets the crossfade timing to 3, checked below as under 3.1 s before the end.
        Utils.SavePreferenceInt(app(), R.string.pref_key_crossfade_timing, 3);
        send("activity_play_pause");
        // A skip changes the song without fading, so only one player sounds.
        send("activity_next");
        assertEquals("Title 2", current());
        assertEquals(1, players());
        idle(22);                                     // about 7 s left
        assertEquals("Title 2", current());
        assertEquals(1, players());
        Pump.wait(5000);                              // under 3.1 s left: the next song fades in
        assertEquals("Title 3", current());
        assertEquals(2, players());
        // After the fade, the old player stops and the new song plays alone.
        Pump.wait(3000);
        assertEquals(1, players());
        assertTrue(playing());
    }

    static void battery(int level, int plugged) {
        // The scale is 200, so the level is halved: 42 gives 21 %. Idling the looper delivers the
        // broadcast to the service's receiver.
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 200).putExtra("plugged", plugged));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void batteryWarnsOncePerPercentAtItsLevelOffTheCharger() {
        Utils.SavePreferenceBoolean(app(), R.string.pref_key_battery_warn, true);
        // Warns at 20 % with battery action "1".
        Utils.SavePreferenceInt(app(), R.string.pref_key_battery_level, 20);
        Utils.SavePreferenceString(app(), R.string.pref_key_battery_action, "1");
        org.robolectric.shadows.ShadowVibrator v = shadowOf((Vibrator) app().getSystemService(android.content.Context.VIBRATOR_SERVICE));
        send("activity_play_pause");
        battery(42, 0);                               // 21 %
        assertFalse(v.isVibrating());
        // At the level but on the charger, no warning is given.
        battery(40, 1);                               // 20 % on the charger
        assertFalse(v.isVibrating());
        battery(40, 0);
        assertTrue(v.isVibrating());
        // The vibration ends within two seconds.
        Pump.wait(2000);
        assertFalse(v.isVibrating());
        battery(40, 0);                               // the same percent warns once
        assertFalse(v.isVibrating());
        assertTrue(playing());                        // vibration alone keeps playing
    }

    static void plug(int state) {
        // The wait lets the service react to the plug state before the caller asserts.
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        Pump.wait(500);
    }

    static void focus(int change) {
        svc().onAudioFocusChange(change);
        Pump.wait(500);
    }

    @Test
    public void headsetAndFocusStartOnlyWhatTheyMay() {
        // Obtains the service before the broadcasts below are sent.
        svc();
        plug(1);                                      // starting when plugged is off by default
        focus(AudioManager.AUDIOFOCUS_LOSS);          // nothing playing: nothing to toggle
        assertFalse(playing());
        Utils.SavePreferenceBoolean(app(), R.string.pref_key_start_when_plug, true);
        Utils.SavePreferenceBoolean(app(), R.string.pref_key_pause_when_unplug, false);
        // The service rereads the two changed preferences.
        send("activity_read_preferences");
        send("activity_play_pause");
        // With pause-when-unplug off, unplugging leaves playback running.
        plug(0);
        assertTrue(playing());
        plug(1);                                      // already playing: no toggle
        assertTrue(playing());
        // A transient focus loss pauses playback. A plug event does not restart it while focus is
        // lost.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        plug(1);                                      // focus lost: the plug holds back
        assertFalse(playing());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        Pump.wait(1000);
        assertFalse(playing());                       // no call asked to resume

        send("activity_play_pause");
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf((TelephonyManager) app().getSystemService(android.content.Context.TELEPHONY_SERVICE));
        // A call that rings and ends during the focus loss lets the service resume when focus
        // comes back.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        // The resume is delayed by one second after focus returns.
        assertFalse(playing());                       // resumes after 1 s
        Pump.wait(1000);
        assertTrue(playing());
    }
}
