/*
 * Home-screen widget provider that shows the player's now-playing state and wires the widget's
 * buttons to the app. On a system update it draws nothing itself: it only starts MainService with
 * DO=widget_init. Drawing happens when the service calls notifyChange on the shared getInstance
 * object, which builds a fresh RemoteViews, fills every view from the passed state, attaches click
 * intents through setListeners and pushes the result to all placed instances. Taps come back as
 * PendingIntents that either open an activity or start MainService with a DO extra naming the
 * action.
 */
package com.md.mdmusic.appfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Widget4x2
 */
public class MyWidget42 extends AppWidgetProvider {

	/**
	 * Object shared with callers of getInstance; it is separate from the receiver objects the
	 * system creates for widget broadcasts.
	 */
	private static MyWidget42 sInstance;

	static final String LOG_TAG = "myLogW";

	/**
	 * Synchronized so that two first calls at the same time cannot create two instances.
	 */
	static synchronized MyWidget42 getInstance() {
		if (sInstance == null) {
			sInstance = new MyWidget42();
		}
		return sInstance;
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Instead of building views here, it starts MainService with the widget_init command and
		// leaves the widget untouched.
		final Intent intent = new Intent(context, MainService.class);
		intent.putExtra("DO","widget_init");
		context.startService(intent);

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	private void pushUpdate(Context context, int[] appWidgetIds,
							RemoteViews views) {
		// Update specific list of appWidgetIds if given, otherwise default to all
		final AppWidgetManager gm = AppWidgetManager.getInstance(context);
		// A null array means every instance of this provider class, found by component name;
		// notifyChange always passes null.
		if (appWidgetIds != null) {
			gm.updateAppWidget(appWidgetIds, views);
		} else {
			gm.updateAppWidget(new ComponentName(context, this.getClass()), views);
		}
	}

	/**
	 * Check against {@link android.appwidget.AppWidgetManager} if there are any
	 * instances of this widget.
	 */
	private boolean hasInstances(Context context) {
		AppWidgetManager AWM = AppWidgetManager.getInstance(context);
		ComponentName CN = new ComponentName(context,
				this.getClass());
		int ids[] = AWM.getAppWidgetIds(CN);
		return ids.length > 0;
	}

	/**
	 * Handle a change notification coming over from {@link MainService}
	 * and update all active widget instances by pushing changes
	 */
	void notifyChange(MainService context, String songName, String artist, String numCurrMax, int state, boolean isShuffle, int repeat, boolean isCrossfade, Bitmap cover) {
		// When no widget of this class is placed, all RemoteViews work is skipped.
		if (hasInstances(context)) {
			// A new RemoteViews each time, with every view set below, so each push replaces the
			// whole widget state instead of patching earlier values.
			final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget42);

			// Null fallbacks: the title shows the app name text, the artist line is hidden, and
			// the track counter shows "-/-".
			if (songName != null) {
				views.setTextViewText(R.id.tv_wdg42_title, songName);
			} else {
				views.setTextViewText(R.id.tv_wdg42_title, "MD Music");
			}
			if (artist != null) {
				views.setViewVisibility(R.id.tv_wdg42_artist, View.VISIBLE);
				views.setTextViewText(R.id.tv_wdg42_artist, artist);
			} else {
				views.setViewVisibility(R.id.tv_wdg42_artist, View.GONE);
			}
			if (numCurrMax != null) {
				views.setTextViewText(R.id.tv_wdg42_num_curr_max, numCurrMax);
			} else {
				views.setTextViewText(R.id.tv_wdg42_num_curr_max, "-/-");
			}
			// Only PLAYER_PAUSED shows the play icon; any other state value shows pause.
			if (state == Consts.PLAYER_PAUSED) {
				views.setImageViewResource(R.id.ib_wdg42_play_pause, R.drawable.btn_play_48dp);
			} else {
				views.setImageViewResource(R.id.ib_wdg42_play_pause, R.drawable.btn_pause_48dp);
			}
			if (isShuffle) {
				views.setImageViewResource(R.id.ib_wdg42_shuffle, R.drawable.ic_action_shuffle_dark);
			} else {
				views.setImageViewResource(R.id.ib_wdg42_shuffle, R.drawable.ic_action_shuffle_dark_off);
			}
			// A repeat value other than these three constants sets no icon, so the layout's
			// default drawable stays.
			switch (repeat) {
				case Consts.REPEAT_OFF:
					views.setImageViewResource(R.id.ib_wdg42_repeat, R.drawable.ic_action_repeat_dark_off);
					break;
				case Consts.REPEAT_ON:
					views.setImageViewResource(R.id.ib_wdg42_repeat, R.drawable.ic_action_repeat_dark);
					break;
				case Consts.REPEAT_ONCE:
					views.setImageViewResource(R.id.ib_wdg42_repeat, R.drawable.ic_action_repeat_once_dark);
					break;
			}
			if (isCrossfade) {
				views.setImageViewResource(R.id.ib_wdg42_crossfade, R.drawable.ic_action_crossfade_dark);
			} else {
				views.setImageViewResource(R.id.ib_wdg42_crossfade, R.drawable.ic_action_crossfade_dark_off);
			}
			if (cover != null) {
				views.setImageViewBitmap(R.id.iv_wdg42_cover, cover);
			} else {
				// Without a cover, a transparent drawable replaces any earlier bitmap.
				views.setImageViewResource(R.id.iv_wdg42_cover, R.drawable.transparent);
			}

			// Click handlers are attached again on every push because the RemoteViews is new and
			// replaces the previous one in full.
			setListeners(context, views);
			pushUpdate(context, null, views);
		}
	}

	/**
	 * Each PendingIntent gets its own request code because intents that differ only in extras
	 * count as equal, so intents to MainService sharing a code would share one PendingIntent and
	 * keep the first DO value.
	 */
	public static void setListeners(Context context, RemoteViews rv) {
		// The widget body opens MainActivity, while the open button goes to ActivityLoad.
		Intent iMain = new Intent(context, MainActivity.class);
		PendingIntent piMain = PendingIntent.getActivity(context, Consts.REQUEST_CODE_WDG_ACTIVITY, iMain, 0);
		rv.setOnClickPendingIntent(R.id.ll_wdg42, piMain);

		Intent iOpen = new Intent(context, ActivityLoad.class);
		PendingIntent piOpen = PendingIntent.getActivity(context, Consts.REQUEST_CODE_WDG_OPEN, iOpen, 0);
		rv.setOnClickPendingIntent(R.id.ib_wdg42_open, piOpen);

		// Transport buttons start MainService with a DO command instead of opening an activity.
		final Intent iPrev = new Intent(context, MainService.class);
		iPrev.putExtra("DO","widget_prev");
		PendingIntent piPrev = PendingIntent.getService(context, Consts.REQUEST_CODE_WDG_PREV, iPrev, 0);
		rv.setOnClickPendingIntent(R.id.ib_wdg42_prev, piPrev);
		final Intent iPlayPause = new Intent(context, MainService.class);
		iPlayPause.putExtra("DO", "widget_play_pause");
		PendingIntent piPlayPause = PendingIntent.getService(context, Consts.REQUEST_CODE_WDG_PLAY_PAUSE, iPlayPause, 0);
		rv.setOnClickPendingIntent(R.id.ib_wdg42_play_pause, piPlayPause);
		final Intent iNext = new Intent(context, MainService.class);
		iNext.putExtra("DO","widget_next");
		PendingIntent piNext = PendingIntent.getService(context, Consts.REQUEST_CODE_WDG_NEXT, iNext, 0);
		rv.setOnClickPendingIntent(R.id.ib_wdg42_next, piNext);

		Intent iEq = new Intent(context, ActivityEQ.class);
		PendingIntent piEq = PendingIntent.getActivity(context, Consts.REQUEST_CODE_WDG_EQ, iEq, 0);
		rv.setOnClickPendingIntent(R.id.ib_wdg42_eq, piEq);

		final Intent iRepeat = new Intent(context, MainService.class);
		iRepeat.putExtra("DO","widget_repeat");
		// Literal request codes 110 to 112; each must differ from every other code used here for
		// MainService, or the repeat, shuffle and crossfade taps would merge.
		PendingIntent piRepeat = PendingIntent.getService(context, 110, iRepeat, 0);
		rv.setOnClickPendingIntent(R.id.ib_wdg42_repeat, piRepeat);
		final Intent iShuffle = new Intent(context, MainService.class);
		iShuffle.putExtra("DO","widget_shuffle");
		PendingIntent piShuffle = PendingIntent.getService(context, 111, iShuffle, 0);
		rv.setOnClickPendingIntent(R.id.ib_wdg42_shuffle, piShuffle);
		final Intent iCrossfade = new Intent(context, MainService.class);
		iCrossfade.putExtra("DO","widget_crossfade");
		PendingIntent piCrossfade = PendingIntent.getService(context, 112, iCrossfade, 0);
		rv.setOnClickPendingIntent(R.id.ib_wdg42_crossfade, piCrossfade);
	}
}
