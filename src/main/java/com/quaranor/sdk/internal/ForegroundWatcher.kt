/*
 * Counts started Activities through lifecycle callbacks that install registers at most once. The
 * change from 0 to 1 runs the permission-snapshot check and EventReporter.onForeground. A drop to
 * zero runs EventReporter.onBackground. Each resume may make the one-time POST_NOTIFICATIONS
 * request. isAppForeground reads the same counter.
 */
package com.quaranor.sdk.internal

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * 前台判定 + POST_NOTIFICATIONS 权限自动请求。
 *
 * 前台由 registerActivityLifecycleCallbacks 统计已启动的 Activity 数得出。
 *
 * 权限自动请求默认开启；可调 [setAutoRequestNotificationPermission](false) 关闭，
 * 改由宿主自行调原生 API。
 */
internal object ForegroundWatcher {

    private const val PERMISSION_REQUEST_CODE = 20001

    @Volatile
    private var installed = false

    /** 已启动 Activity 计数：0↔1 过渡即进/出前台。 */
    @Volatile
    private var startedCount = 0

    /** 自动请求 POST_NOTIFICATIONS 权限开关。 */
    @Volatile
    private var autoRequestNotificationPermission: Boolean = true

    /**
     * 设置 SDK 是否在 Activity 恢复时自动请求 POST_NOTIFICATIONS 权限（只请求一次）。默认 true。
     */
    fun setAutoRequestNotificationPermission(enabled: Boolean) {
        autoRequestNotificationPermission = enabled
    }

    /**
     * 每次 Activity onResume 都会进入本方法，用 Prefs.permissionRequested 标记"是否已请求过"
     * 避免重复弹框。先落标记后弹框。
     */
    internal fun maybeRequestNotificationPermission(activity: Activity) {
        if (!autoRequestNotificationPermission) return
        // The runtime notification permission exists only from Android 13 (TIRAMISU), so older
        // versions return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val app = activity.applicationContext
        val prefs = Prefs.get(app)
        if (prefs.permissionRequested) return
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The flag is written before the request, so the dialog is requested at most once, even if
        // the user denies or ignores it.
        prefs.permissionRequested = true
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            PERMISSION_REQUEST_CODE,
        )
    }

    /** 回前台时的刷新判定：无权限快照或通知权限翻转 → 重跑 register。 */
    internal fun onForeground(context: Context) {
        // 注册进行中时跳过刷新，避免重复 register
        if (Registrar.isRegistrationInFlight()) {
            Logger.d("registration in flight, skip foreground refresh")
            return
        }
        val prefs = Prefs.get(context)
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val snapshot = prefs.notifPermissionSnapshot
        // A null snapshot (none stored) or any mismatch, e.g. a stored true and a current false,
        // re-runs registration. The snapshot is not written here.
        if (snapshot == null || snapshot != enabled) {
            Logger.i("notification permission changed ($snapshot -> $enabled), re-register")
            Registrar.registerAsync(context)
        }
    }

    fun install(context: Context) {
        if (installed) return
        // A context whose applicationContext is not an Application returns here and leaves
        // installed false, so a later call can still install.
        val app = context.applicationContext as? Application ?: return
        installed = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityResumed(activity: Activity) {
                maybeRequestNotificationPermission(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                // The checks run before the increment, so they fire only for the first Activity
                // started while the counter was zero.
                if (startedCount == 0) {
                    onForeground(activity.applicationContext)
                    EventReporter.onForeground(activity.applicationContext)
                }
                startedCount++
            }

            override fun onActivityStopped(activity: Activity) {
                // Clamping to zero keeps a stop that has no matching start from leaving the
                // counter negative.
                if (--startedCount <= 0) {
                    startedCount = 0
                    EventReporter.onBackground()
                }
            }
        })
    }

    /**
     * True while at least one Activity is between onStart and onStop.
     */
    val isAppForeground: Boolean get() = startedCount > 0
}
