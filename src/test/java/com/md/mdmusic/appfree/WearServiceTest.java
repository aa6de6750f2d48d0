/*
 * Delivers watch message paths straight to WearService's onMessageReceived through an anonymous
 * MessageEvent that answers only getPath, then reads the playback state and the current song's
 * title. The single test depends on order: play_pause toggles playing, and next and prev step
 * between Title 1 and Title 2.
 */
package com.md.mdmusic.appfree;

import com.google.android.gms.wearable.MessageEvent;
import com.md.mdmusic.appfree.Model.SongRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J14: the watch's messages reach the playback service, which acts on them. */
@RunWith(RobolectricTestRunner.class)
public class WearServiceTest {

    private static void message(final String path) {
        Host.service(WearService.class).onMessageReceived(new MessageEvent() {
            public String getPath() { return path; }
        });
        Pump.wait(500);
    }

    private static String current() {
        return SongRepository.GetCurrentSong(Pump.app()).GetTitle();
    }

    @Test
    public void watchMessagesDriveMainService() throws Exception {
        Pump.start(30);
        message("play_pause");
        assertTrue(Pump.playing());
        message("next");
        assertEquals("Title 2", current());
        message("prev");
        assertEquals("Title 1", current());
        message("play_pause");
        assertFalse(Pump.playing());

        // This path is sent last, while playback is paused on Title 1, so the two checks show that
        // an unknown path changes neither the song nor the playing state.
        message("unknown");
        assertEquals("Title 1", current());
        assertFalse(Pump.playing());
    }
}
