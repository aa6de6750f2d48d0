/*
 * Home-screen widget provider that shows the current track and routes button taps into the app. On
 * a system update it only starts MainService with "widget_init". notifyChange, given a title,
 * artist and play state, rebuilds the whole RemoteViews, reattaches every click intent through
 * setListeners and pushes the result to all instances of this provider. The previous, play/pause
 * and next buttons start MainService with a "DO" command, while the body, open and equalizer
 * buttons open activities.
 */
package com.md.mdmusic.appfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

public class MyWidget41 extends AppWidgetProvider {
    static final String LOG_TAG = "myLog";

    private static MyWidget41 sInstance;

    /**
     * Lazily creates one shared instance under the class lock so code outside the broadcast
     * callbacks can call notifyChange on the same object.
     */
    static synchronized MyWidget41 getInstance() {
        if (sInstance == null) {
            sInstance = new MyWidget41();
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
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("DO", "widget_init");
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

    /**
     * Нажимают на кнопки в виджете. Действие просто посылает инфу сервису
     * А вот когда пришел результат в сервисе, то он жмахает update у виджета
     */

    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A null id array updates every widget of this provider class through its ComponentName,
        // and notifyChange always passes null.
        if (appWidgetIds != null) {
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        } else {
            appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), views);
        }
    }

    /**
     * Lets notifyChange skip building views entirely when no widget of this class is placed.
     */
    private boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] mAppWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
        return (mAppWidgetIds.length > 0);
    }

    void notifyChange(MainService context, String title, String artist, int playState) {
        boolean hasInstances = hasInstances(context);

        if (hasInstances) {
            // A fresh RemoteViews replaces the widget's whole state, so every text, icon and click
            // intent has to be set again each time; that is why setListeners is called below.
            RemoteViews wdg41_views = new RemoteViews(context.getPackageName(), R.layout.widget41);

            // A null title falls back to a fixed app-name text, whereas a null artist hides the
            // artist line instead of leaving it blank.
            if (title != null) {
                wdg41_views.setTextViewText(R.id.tv_wdg41_title, title);
            } else {
                wdg41_views.setTextViewText(R.id.tv_wdg41_title, "MD Music");
            }

            if (artist != null) {
                wdg41_views.setViewVisibility(R.id.tv_wdg41_artist, View.VISIBLE);
                wdg41_views.setTextViewText(R.id.tv_wdg41_artist, artist);
            } else {
                wdg41_views.setViewVisibility(R.id.tv_wdg41_artist, View.GONE);
            }


            // Paused, which a stop also sends, shows the play icon; playing shows pause.
            if (playState == Consts.PLAYER_PAUSED) {
                wdg41_views.setImageViewResource(R.id.ib_wdg41_play_pause, R.drawable.ic_play_24dp);
            } else {
                wdg41_views.setImageViewResource(R.id.ib_wdg41_play_pause, R.drawable.ic_pause_24dp);

            }
            setListeners(context, wdg41_views);

            pushUpdate(context, null, wdg41_views);
        }
    }

    /**
     * Each PendingIntent gets its own request code because intents that differ only in extras
     * count as equal, so the three service commands would otherwise share one PendingIntent. With
     * flags 0, an existing PendingIntent under the same code keeps its original extras.
     */
    public static void setListeners(Context context, RemoteViews wdg41_views) {
        Intent intent_main = new Intent(context, MainActivity.class);
        // Tapping the widget body opens MainActivity, the open button goes to ActivityChoose and
        // the equalizer button to ActivityEQ.
        PendingIntent pi_main = PendingIntent.getActivity(context, Consts.REQUEST_CODE_WDG_ACTIVITY, intent_main, 0);
        wdg41_views.setOnClickPendingIntent(R.id.ll_wdg41, pi_main);

        Intent intent_open = new Intent(context, ActivityChoose.class);
        PendingIntent pi_open = PendingIntent.getActivity(context, Consts.REQUEST_CODE_WDG_OPEN, intent_open, 0);
        wdg41_views.setOnClickPendingIntent(R.id.ib_wdg41_open, pi_open);

        Intent intent_prev = new Intent(context, MainService.class);
        intent_prev.putExtra("DO", "widget_prev");
        PendingIntent pi_prev = PendingIntent.getService(context, Consts.REQUEST_CODE_WDG_PREV, intent_prev, 0);
        wdg41_views.setOnClickPendingIntent(R.id.ib_wdg41_prev, pi_prev);

        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("DO", "widget_play_pause"); //определяет, что делать в сервисе после получения интента
        //requestcode 105 круто влияет на работу setOnClickPendingIntent
        PendingIntent pi = PendingIntent.getService(context, Consts.REQUEST_CODE_WDG_PLAY_PAUSE, intent, 0);
        wdg41_views.setOnClickPendingIntent(R.id.ib_wdg41_play_pause, pi);

        Intent intent_next = new Intent(context, MainService.class);
        intent_next.putExtra("DO", "widget_next");
        PendingIntent pi_next = PendingIntent.getService(context, Consts.REQUEST_CODE_WDG_NEXT, intent_next, 0);
        wdg41_views.setOnClickPendingIntent(R.id.ib_wdg41_next, pi_next);

        Intent intent_eq = new Intent(context, ActivityEQ.class);
        PendingIntent pi_eq = PendingIntent.getActivity(context, Consts.REQUEST_CODE_WDG_EQ, intent_eq, 0);
        wdg41_views.setOnClickPendingIntent(R.id.ib_wdg41_eq, pi_eq);
    }

}
