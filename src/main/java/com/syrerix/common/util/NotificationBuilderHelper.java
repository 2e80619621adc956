/*
 * Builds an Android Notification.Builder tied to the given notification channel id.
 */
package com.syrerix.common.util;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderHelper {

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
