package com.md.mdmusic.appfree;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.md.mdmusic.appfree.Util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.md.mdmusic.appfree.Pump.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J11-J12: the playback service's own reactions and its notification. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    @Before
    public void setUp() throws Exception {
        start(30);
    }

    static void send(String command) {
        app().startService(new Intent(app(), MainService.class).putExtra("DO", command));
        Pump.wait(1000);
    }

    static String current() {
        return com.md.mdmusic.appfree.Model.SongRepository.GetCurrentSong(app()).GetTitle();
    }

    /** The system hands a media key to the receiver the service registered (Robolectric does not run manifest receivers). */
    static void button(int key) {
        new MediaButtonReceiver().onReceive(app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
    }

    @Test
    public void j11_headsetFocusBatteryScrobblerAndMediaButtons() {
        Utils.SavePreferenceBoolean(app(), R.string.pref_key_start_when_plug, true);
        Utils.SavePreferenceBoolean(app(), R.string.pref_key_scrobble_sls, true);
        Utils.SavePreferenceBoolean(app(), R.string.pref_key_battery_warn, true);
        Utils.SavePreferenceString(app(), R.string.pref_key_battery_action, "4");
        send("activity_play_pause");
        assertTrue(playing());
        Intent sls = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("com.adam.aslfms.notify.playstatechanged", sls.getAction());
        assertEquals("Title 1", sls.getStringExtra("track"));

        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Pump.wait(500);
        assertFalse(playing());
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Pump.wait(500);
        assertTrue(playing());

        svc().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Pump.wait(500);
        assertFalse(playing());

        send("activity_play_pause");
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100));
        Pump.wait(500);
        assertFalse(playing());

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

    @Test
    public void j12_notificationButtons() {
        send("activity_play_pause");
        Notification n = shadowOf(svc()).getLastForegroundNotification();
        View v = n.contentView.apply(app(), new FrameLayout(app()));
        assertEquals("Title 1", text(v, R.id.tv_notif_title));
        assertEquals("Artist 1", text(v, R.id.tv_notif_artist));
        v.findViewById(R.id.ib_notif_next).performClick();
        Pump.wait(1000);
        assertEquals("Title 2", current());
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
}
