package com.md.mdmusic.appfree;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

/**
 * The constructor builds and posts the notification under ID 222, and Cancel removes that same ID.
 */
public class MyNotificationWear extends NotificationCompat {

    private NotificationManagerCompat notificationManager;
    private Context context;
    Notification notification;

    public MyNotificationWear(Context context, String title, String artist, Bitmap cover) {

        this.context = context;
        // Request codes differ per action: extras are ignored when PendingIntents are matched, so
        // intents to the same service with equal codes would collapse into one.
        PendingIntent intentOpen
                = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);

        Intent play_pause = new Intent(context, MainService.class);
        play_pause.putExtra("DO", "notif_play_pause");
        PendingIntent pi = PendingIntent.getService(context, 101, play_pause, 0);

        Intent intentNext = new Intent(context, MainService.class);
        intentNext.putExtra("DO", "widget_next");
        PendingIntent pi_next = PendingIntent.getService(context, 106, intentNext, 0);

        Intent intentPrev = new Intent(context, MainService.class);
        intentPrev.putExtra("DO", "widget_prev");
        PendingIntent pi_prev = PendingIntent.getService(context, 104, intentPrev, 0);

        NotificationCompat.Action action_prev = new NotificationCompat.Action.Builder(R.drawable.btn_prev_hr,
                "Previous", pi_prev).build();
        NotificationCompat.Action action_next = new NotificationCompat.Action.Builder(R.drawable.btn_next_hr,
                "Next", pi_next).build();
        NotificationCompat.Action action_play_pause = new NotificationCompat.Action.Builder(R.drawable.btn_pause_light_48dp,
                null, pi).build();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.btn_play_48dp)
                .setContentTitle(title)
                .setContentText(artist)
                .extend(new NotificationCompat.WearableExtender()
                        .setContentAction(0)
                        .setBackground(cover)
                        .addAction(action_play_pause)
                        .addAction(action_next)
                        .addAction(action_prev)
                );

        notificationManager = NotificationManagerCompat.from(context);

        notification = notificationBuilder.build();
        // Build the notification and issue it with the notification manager.
        notificationManager.notify(222, notification);
    }

    /**
     * playerState 1 shows the pause button and the play status icon, and any other value shows the
     * reverse. This only changes the stored Notification object; nothing here posts it again.
     */
    public void UpdateInfo(String title, String artist, int playerState) {
        if (playerState == 1) {
            notification.contentView.setImageViewResource(R.id.ib_notif_play_pause, R.drawable.btn_pause_24dp);
            notification.icon = R.drawable.ic_notif_play;
        } else {
            notification.icon = R.drawable.ic_notif_pause;
            notification.contentView.setImageViewResource(R.id.ib_notif_play_pause, R.drawable.btn_play_24dp);
        }
    }

    public void Cancel() {
        notificationManager.cancel(222);
    }

    /**
     * Wires the prev, play/pause and next buttons of the given RemoteViews to the service. Code
     * 101 with "notif_play_pause" matches the constructor's intent, so both refer to the same
     * PendingIntent.
     */
    public void setListeners(RemoteViews view) {
        Intent prev = new Intent(context, MainService.class);
        prev.putExtra("DO", "notif_prev");
        PendingIntent pi_prev = PendingIntent.getService(context, 100, prev, 0);
        view.setOnClickPendingIntent(R.id.ib_notif_prev, pi_prev);

        Intent play_pause = new Intent(context, MainService.class);
        play_pause.putExtra("DO", "notif_play_pause");
        PendingIntent pi = PendingIntent.getService(context, 101, play_pause, 0);
        view.setOnClickPendingIntent(R.id.ib_notif_play_pause, pi);

        Intent next = new Intent(context, MainService.class);
        next.putExtra("DO", "notif_next");
        PendingIntent pi_next = PendingIntent.getService(context, 102, next, 0);
        view.setOnClickPendingIntent(R.id.ib_notif_next, pi_next);

    }

}
