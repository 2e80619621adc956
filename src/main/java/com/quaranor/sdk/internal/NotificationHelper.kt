/*
 * Shows a system notification for a pushed message. It first checks that the app may post
 * notifications, then makes sure the channels exist and takes a fresh id from Prefs. It builds a
 * tap intent to QuaraNorClickActivity that carries the message id, target page and params. The
 * message's pushType picks both the channel and the builder priority. ensureChannels can also be
 * called on its own.
 */
package com.quaranor.sdk.internal

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quaranor.sdk.QuaraNorClickActivity

/**
 * 创建通知渠道 + 显示系统通知 + 点击 PendingIntent 准备。
 *
 * 三个渠道按 pushType 分流：
 * - ALARM    → [CHANNEL_ALARM]    IMPORTANCE_HIGH
 * - MARKETING→ [CHANNEL_MARKETING]IMPORTANCE_LOW
 * - 其他     → [CHANNEL_SERVICE]  IMPORTANCE_DEFAULT
 *
 * 所有 PendingIntent 里都塞入了 [EXTRA_TARGET_PAGE] / [EXTRA_PARAMS_JSON] / [EXTRA_MSG_ID]，
 * 点击时打开 [com.quaranor.sdk.QuaraNorClickActivity]。
 */
internal object NotificationHelper {
    /**
     * Manifest meta-data key an app can set to supply its own small-icon resource.
     */
    private const val META_NOTIFICATION_ICON = "com.quaranor.sdk.NOTIFICATION_ICON"

    /**
     * Uses the meta-data icon when it is present and non-zero. If the entry is missing or the
     * lookup throws, it falls back to the icon in the app's ApplicationInfo.
     */
    private fun resolveSmallIcon(context: Context): Int {
        return try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            appInfo.metaData?.getInt(META_NOTIFICATION_ICON, 0) ?: 0
        } catch (e: Exception) {
            0
        }.let { iconId ->
            if (iconId != 0) iconId else context.applicationInfo.icon
        }
    }

    const val CHANNEL_SERVICE = "quaranor_service"
    const val CHANNEL_ALARM = "quaranor_alarm"
    const val CHANNEL_MARKETING = "quaranor_marketing"

    /**
     * Keys under which show stores the message fields in the tap Intent.
     */
    const val EXTRA_MSG_ID = "quaranor_msg_id"
    const val EXTRA_TARGET_PAGE = "quaranor_target_page"
    const val EXTRA_PARAMS_JSON = "quaranor_params_json"

    /**
     * 确保三个渠道都已创建。Android O+ 必须先注册渠道再 notify；
     * 重复注册幂等，安全可反复调用。
     */
    fun ensureChannels(context: Context) {
        // NotificationChannel exists only from API 26; below that, notifications have no channels,
        // so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val alarm = NotificationChannel(
            CHANNEL_ALARM, "警报通知", NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "设备警报消息"; enableVibration(true) }
        // Creating an id that already exists updates only limited fields of the existing channel.
        // Changing the importance here therefore does not reach devices where the channel was
        // already created.
        nm.createNotificationChannel(alarm)

        val service = NotificationChannel(
            CHANNEL_SERVICE, "服务通知", NotificationManager.IMPORTANCE_DEFAULT
        )
        nm.createNotificationChannel(service)

        val marketing = NotificationChannel(
            CHANNEL_MARKETING, "推荐通知", NotificationManager.IMPORTANCE_LOW
        )
        nm.createNotificationChannel(marketing)
    }

    /**
     * 展示一条通知。通知被关闭时返回 false。
     */
    @SuppressLint("MissingPermission")
    fun show(context: Context, msg: PushMessageData): Boolean {
        val nmc = NotificationManagerCompat.from(context)
        // Checked before anything else, so a blocked app neither creates channels nor consumes a
        // notification id; false tells the caller nothing was shown.
        if (!nmc.areNotificationsEnabled()) {
            Logger.w("notifications disabled, drop display msg=${msg.msgId}")
            return false
        }
        ensureChannels(context)

        // Each message gets a new id, so notifications stack rather than replace each other until
        // the Prefs sequence wraps around its 100-id window.
        val notifId = Prefs.get(context).nextNotificationId()
        val launchIntent = Intent(context, QuaraNorClickActivity::class.java).apply {
            putExtra(EXTRA_MSG_ID, msg.msgId)
            putExtra(EXTRA_TARGET_PAGE, msg.targetPage)
            putExtra(EXTRA_PARAMS_JSON, msg.paramsJson)
            // NEW_TASK is needed because the context may not be an Activity. CLEAR_TOP reuses an
            // existing instance of the click activity in that task and finishes the activities
            // above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Using notifId as the request code keeps each PendingIntent distinct. With one shared
        // code, FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications, and every
        // tap would open the newest target.
        val contentIntent = PendingIntent.getActivity(context, notifId, launchIntent, flags)

        // Matching is exact and case-sensitive: for example, "alarm" or a null pushType goes to
        // the service channel.
        val channelId = when (msg.pushType) {
            "ALARM" -> CHANNEL_ALARM
            "MARKETING" -> CHANNEL_MARKETING
            else -> CHANNEL_SERVICE
        }

        // The priority matters only before Android O, where channels do not exist. Only ALARM is
        // raised there; MARKETING stays at default even though its channel is low importance.
        val notif = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(resolveSmallIcon(context))
            .setContentTitle(msg.title)
            .setContentText(msg.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg.body))
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setPriority(
                if (msg.pushType == "ALARM") NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_DEFAULT
            )
            .build()

        // Reusing an id that is still showing replaces that notification, which happens once the
        // id sequence wraps.
        nmc.notify(notifId, notif)
        return true
    }
}
