/*
 * Builds and updates the player's foreground notification for MainService. Custom small and,
 * optionally, big layouts get prev, play/pause and next buttons from setListeners, each a
 * PendingIntent that starts MainService with a DO command. A wearable extender adds its own
 * actions and uses the cover as its background. UpdateInfo rewrites text, cover and icons on the
 * views of the built Notification and posts it again through startForeground.
 */
package com.md.mdmusic.appfree;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The constructor builds and posts the notification under ID 222 as the service's foreground
 * notification, and Cancel removes that same ID.
 */
public class MyNotification extends NotificationCompat {

    private NotificationManagerCompat notificationManager;
    private Context context;
    private MainService service;
    private boolean isCover;
    Notification notification;

    public MyNotification(MainService service, String title, String artist, Bitmap cover, Boolean isCover, boolean isBigSize) {

        this.context = service;
        this.service = service;
        this.isCover = isCover;
        PendingIntent intentOpen
                = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);

        Intent play_pause = new Intent(context, MainService.class);
        play_pause.putExtra("DO", "notif_play_pause");
        // Each PendingIntent has its own request code because intent extras are ignored when
        // PendingIntents are matched, so a shared code would reuse the first one's DO command.
        PendingIntent pi = PendingIntent.getService(context, Consts.REQUEST_CODE_NTF_PLAY_PAUSE, play_pause, 0);

        Intent intentNext = new Intent(context, MainService.class);
        intentNext.putExtra("DO", "widget_next");
        PendingIntent pi_next = PendingIntent.getService(context, Consts.REQUEST_CODE_WDG_NEXT, intentNext, 0);

        Intent intentPrev = new Intent(context, MainService.class);
        intentPrev.putExtra("DO", "widget_prev");
        PendingIntent pi_prev = PendingIntent.getService(context, Consts.REQUEST_CODE_WDG_PREV, intentPrev, 0);

        // Wearable actions; the play/pause action has no title.
        NotificationCompat.Action action_prev = new NotificationCompat.Action.Builder(R.drawable.btn_prev_hr,
                "Previous", pi_prev).build();
        NotificationCompat.Action action_next = new NotificationCompat.Action.Builder(R.drawable.btn_next_hr,
                "Next", pi_next).build();
        NotificationCompat.Action action_play_pause = new NotificationCompat.Action.Builder(R.drawable.btn_pause_light_48dp,
                null, pi).build();

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        // The small layout gets the same button intents as the big one at
        // setListeners(bigContentView).
        setListeners(contentView);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.btn_play_48dp)
                .setContentTitle(title)
                .setContentText(artist)
                .setContentIntent(intentOpen)
                .setContent(contentView)
                .extend(new NotificationCompat.WearableExtender()
                        .setContentAction(0)
                        .setBackground(cover)
                        .addAction(action_play_pause)
                        .addAction(action_next)
                        .addAction(action_prev)
                );

        notificationManager = NotificationManagerCompat.from(context);

        // The big layout is the expanded view; the small one stays the collapsed view.
        if (isBigSize) {
            RemoteViews bigContentView = new RemoteViews(context.getPackageName(), R.layout.notification_big);
            setListeners(bigContentView);
            notificationBuilder.setCustomBigContentView(bigContentView);
        }

        // Built before UpdateInfo, which changes the views held by this Notification rather than
        // the builder.
        notification = notificationBuilder.build();
        // The constructor is only called while playing.
        UpdateInfo(title, artist, Consts.PLAYER_PLAYED, cover);
    }

    /**
     * playerState 1 shows the pause button and the play status icon, and any other value shows the
     * reverse. The stored Notification is then posted again as the foreground notification.
     */
    public void UpdateInfo(String title, String artist, int playerState, Bitmap cover) {
        // Both views get the same text and cover; bigContentView is null when isBigSize was false
        // and is skipped.
        for (RemoteViews view : new RemoteViews[]{notification.contentView, notification.bigContentView}) {
            if (view == null) continue;
            view.setTextViewText(R.id.tv_notif_title, title);
            view.setTextViewText(R.id.tv_notif_artist, artist);
            // Only a null artist hides the line; an empty string stays visible.
            view.setViewVisibility(R.id.tv_notif_artist, artist != null ? View.VISIBLE : View.GONE);
            // The cover shows only when covers are enabled and a bitmap was given; otherwise its
            // view is hidden.
            if (isCover && cover != null) {
                view.setImageViewBitmap(R.id.iv_notif_cover, cover);
                view.setViewVisibility(R.id.iv_notif_cover, View.VISIBLE);
            } else view.setViewVisibility(R.id.iv_notif_cover, View.GONE);
        }
        // The big view may be missing, so its play/pause image is set apart from the small view's,
        // which is always present because setContent was used.
        if (notification.bigContentView != null)
            notification.bigContentView.setImageViewResource(R.id.ib_notif_play_pause, playerState == Consts.PLAYER_PLAYED ? R.drawable.btn_pause_24dp : R.drawable.btn_play_24dp);
        if (playerState == Consts.PLAYER_PLAYED) {
            notification.contentView.setImageViewResource(R.id.ib_notif_play_pause, R.drawable.btn_pause_24dp);
            // The status bar icon follows the same state as the button.
            notification.icon = R.drawable.ic_notif_play;
        } else {
            notification.icon = R.drawable.ic_notif_pause;
            notification.contentView.setImageViewResource(R.id.ib_notif_play_pause, R.drawable.btn_play_24dp);
        }
        // Calling startForeground again with the same ID replaces the notification already shown.
        service.startForeground(222, notification);
    }

    public void Cancel() {
        notificationManager.cancel(222);
    }

    /**
     * Uses notif_ commands with their own request codes; the play/pause PendingIntent has the same
     * code and intent as the one built in the constructor, so both resolve to the same
     * PendingIntent.
     */
    public void setListeners(RemoteViews view) {
        Intent prev = new Intent(context, MainService.class);
        prev.putExtra("DO", "notif_prev");
        PendingIntent pi_prev = PendingIntent.getService(context, Consts.REQUEST_CODE_NTF_PREV, prev, 0);
        view.setOnClickPendingIntent(R.id.ib_notif_prev, pi_prev);

        Intent play_pause = new Intent(context, MainService.class);
        play_pause.putExtra("DO", "notif_play_pause");
        PendingIntent pi = PendingIntent.getService(context, Consts.REQUEST_CODE_NTF_PLAY_PAUSE, play_pause, 0);
        view.setOnClickPendingIntent(R.id.ib_notif_play_pause, pi);

        Intent next = new Intent(context, MainService.class);
        next.putExtra("DO", "notif_next");
        PendingIntent pi_next = PendingIntent.getService(context, Consts.REQUEST_CODE_NTF_NEXT, next, 0);
        view.setOnClickPendingIntent(R.id.ib_notif_next, pi_next);

    }

}
