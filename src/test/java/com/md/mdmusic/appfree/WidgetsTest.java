/*
 * Drives both home-screen widget providers through Robolectric's widget manager. The WidgetHost
 * shadow passes provider-wide updates on to each widget id, so the inflated views follow the
 * service. The test creates one 4x1 and one 4x2 widget and clicks their buttons. It then checks
 * the text and drawables each widget shows, the shuffle, repeat and crossfade preferences, and the
 * activity each launch button starts. Steps run in order, each building on the song and playback
 * state the previous click left.
 */
package com.md.mdmusic.appfree;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.md.mdmusic.appfree.Model.SongRepository;
import com.md.mdmusic.appfree.Util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.md.mdmusic.appfree.Pump.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J13: the 4x1 and 4x2 home widgets show the song and state and drive the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.WidgetHost.class)
public class WidgetsTest {
    /** The home screen's widget service: an update for a provider reaches each of its widgets (Robolectric drops it). */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds returns only the ids created for this provider class, so an update
            // from MyWidget41 redraws w41 and never w42.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Set at the start of the test; view and click read it, so they fail if called before that
     * assignment.
     */
    ShadowAppWidgetManager widgets;

    View view(int id) {
        return widgets.getViewFor(id);
    }

    static int image(View root, int id) {
        // The cast needs the id to name an ImageView, which holds for the image buttons. The
        // shadow gives the resource id the drawable was made from, so it can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    void click(int widget, int button) {
        view(widget).findViewById(button).performClick();
        Pump.wait(1000);
    }

    String started() {
        // Each call takes the next started-activity intent off the shadow application, so the
        // launch clicks and their checks must pair up one to one and in the same order.
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void j13_widgetsShowStateAndDriveTheService() throws Exception {
        start(30);
        widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int w41 = widgets.createWidget(MyWidget41.class, R.layout.widget41);
        int w42 = widgets.createWidget(MyWidget42.class, R.layout.widget42);
        Pump.wait(500);
        assertEquals("Title 1", text(view(w41), R.id.tv_wdg41_title));
        assertEquals("Title 1", text(view(w42), R.id.tv_wdg42_title));
        assertEquals("1/3", text(view(w42), R.id.tv_wdg42_num_curr_max));

        click(w41, R.id.ib_wdg41_play_pause);
        assertTrue(playing());
        assertEquals(R.drawable.ic_pause_24dp, image(view(w41), R.id.ib_wdg41_play_pause));
        assertEquals(R.drawable.btn_pause_48dp, image(view(w42), R.id.ib_wdg42_play_pause));
        click(w42, R.id.ib_wdg42_next);
        assertEquals("Title 2", text(view(w42), R.id.tv_wdg42_title));
        // The next click came from the 4x2 widget, yet the 4x1 shows the new artist, so one action
        // updates both providers.
        assertEquals("Artist 2", text(view(w41), R.id.tv_wdg41_artist));
        click(w41, R.id.ib_wdg41_prev);
        // The previous click on the 4x1 returns to position 1, and that is read from the 4x2, the
        // only widget showing position over total.
        assertEquals("1/3", text(view(w42), R.id.tv_wdg42_num_curr_max));

        click(w42, R.id.ib_wdg42_shuffle);
        assertTrue(Utils.ReadPreferenceBoolean(app(), R.string.pref_key_shuffle, false));
        assertEquals(R.drawable.ic_action_shuffle_dark, image(view(w42), R.id.ib_wdg42_shuffle));
        assertEquals(1, SongRepository.GetCurrentSong(app()).GetNumShf());    // reshuffled around the current song
        click(w42, R.id.ib_wdg42_repeat);
        click(w42, R.id.ib_wdg42_repeat);
        // From the unset value 0, two clicks step the preference 0 to 1 to 2, and value 2 is drawn
        // as the repeat-once icon.
        assertEquals(2, Utils.ReadPreferenceInt(app(), R.string.pref_key_repeat, 0));
        assertEquals(R.drawable.ic_action_repeat_once_dark, image(view(w42), R.id.ib_wdg42_repeat));
        click(w42, R.id.ib_wdg42_crossfade);
        assertTrue(Utils.ReadPreferenceBoolean(app(), R.string.pref_key_crossfade_enable, false));
        assertEquals(R.drawable.ic_action_crossfade_dark, image(view(w42), R.id.ib_wdg42_crossfade));

        click(w42, R.id.ib_wdg42_play_pause);
        assertFalse(playing());
        // Pausing from the 4x2 widget also redraws the 4x1's button back to the play drawable.
        assertEquals(R.drawable.ic_play_24dp, image(view(w41), R.id.ib_wdg41_play_pause));

        click(w41, R.id.ib_wdg41_open);
        assertEquals(ActivityChoose.class.getName(), started());
        click(w41, R.id.ib_wdg41_eq);
        assertEquals(ActivityEQ.class.getName(), started());
        click(w41, R.id.ll_wdg41);
        assertEquals(MainActivity.class.getName(), started());
        click(w42, R.id.ib_wdg42_open);
        assertEquals(ActivityLoad.class.getName(), started());
    }
}
