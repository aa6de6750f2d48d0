package com.md.mdmusic.appfree;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J14: the watch's messages reach the playback service. */
@RunWith(RobolectricTestRunner.class)
public class WearServiceTest {

    @Test
    public void watchMessagesStartMainServiceCommands() {
        WearService wear = Robolectric.buildService(WearService.class).create().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        String[][] sent = {{"play_pause", "wear_play_pause"}, {"next", "activity_next"}, {"prev", "activity_prev"}};
        for (final String[] s : sent) {
            wear.onMessageReceived(new MessageEvent() {
                public String getPath() { return s[0]; }
            });
            Intent i = app.getNextStartedService();
            assertEquals(MainService.class.getName(), i.getComponent().getClassName());
            assertEquals(s[1], i.getStringExtra("DO"));
        }

        wear.onMessageReceived(new MessageEvent() {
            public String getPath() { return "unknown"; }
        });
        assertNull(app.getNextStartedService());
    }
}
