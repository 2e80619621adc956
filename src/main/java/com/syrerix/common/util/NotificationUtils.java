/*
 * Each instance is bound to one channel. The constructor registers channel_ plus the number, at
 * high importance and named with the app's label. sendNotificationCompat builds on that channel
 * through NotificationBuilderHelper. The content intent set beforehand is reused by every later
 * send from this instance.
 */
package com.syrerix.common.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Posts the app's notifications on channel "channel_N", created on first use.
 */
public class NotificationUtils {
    private final Context context;
    private final String channelId;
    private PendingIntent contentIntent;

    public NotificationUtils(Context context, int channel) {
        this.context = context;
        this.channelId = "channel_" + channel;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Registering an id that already exists keeps the existing channel, so building this
        // object for each send does not reset the user's channel settings.
        manager.createNotificationChannel(new NotificationChannel(channelId, context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_HIGH));
    }

    public NotificationUtils setContentIntent(PendingIntent intent) {
        this.contentIntent = intent;
        return this;
    }

    /**
     * number is the count shown on the app's badge.
     */
    public void sendNotificationCompat(int id, String title, String text, int icon, int number) {
        // Auto-cancel removes the notification when tapped, and a repeated id replaces the earlier
        // notification rather than adding one.
        Notification notification = NotificationBuilderHelper.createNotificationBuilder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon)
                .setNumber(number)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        context.getSystemService(NotificationManager.class).notify(id, notification);
    }
}
