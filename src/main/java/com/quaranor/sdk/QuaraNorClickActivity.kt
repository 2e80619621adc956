package com.quaranor.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.quaranor.sdk.internal.EventReporter
import com.quaranor.sdk.internal.ForegroundWatcher
import com.quaranor.sdk.internal.Logger
import com.quaranor.sdk.internal.Prefs
import com.quaranor.sdk.internal.ReceiptReporter

/**
 * Transparent trampoline activity. Tapping a notification fires this Activity;
 * it reports the click to the server, brings the host app forward when it is
 * in the background, and delivers the click to the host listener (or stores it
 * for replay on initialize) before it finishes.
 */
internal class QuaraNorClickActivity : Activity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            handleClick()
        } catch (e: Exception) {
            Logger.w("click handling failed", e)
        } finally {
            // finish() sits in finally so the transparent trampoline always closes, even when
            // click handling throws.
            finish()
        }
    }

    private fun handleClick() {
        // Without a message id nothing is reported, launched or dispatched; the activity just
        // finishes.
        val msgId = intent.getStringExtra("quaranor_msg_id") ?: return
        val page = intent.getStringExtra("quaranor_target_page") ?: ""
        // 直接走字符串, 由 PushManager 解析.
        val paramsJson = intent.getStringExtra("quaranor_params_json") ?: "{}"

        // The receipt and open mark are recorded before dispatch, so they happen even when the
        // click is only cached.
        ReceiptReporter.report(applicationContext, msgId, "clicked")

        // 标记该条消息的点击.
        EventReporter.markPushOpen(msgId)

        // 应用已在前台: 不强行调起 LAUNCHER, 让 listener 决定如何处理.
        // 应用在后台: 调起 LAUNCHER 让用户感知到应用.
        val appInForeground = ForegroundWatcher.isAppForeground
        // A foreground app is not relaunched, so the listener alone decides where the tap leads.
        if (!appInForeground) {
            try {
                val launchIntent: Intent? = packageManager.getLaunchIntentForPackage(packageName)
                if (launchIntent != null) {
                    startActivity(launchIntent)
                }
            } catch (e: Throwable) {
                Logger.w("launch host app failed", e)
            }
        }

        // listener 已 initialize 过 → 直接投递; 否则(后台冷启动尚未 register)缓存到 Prefs,
        // 等 initialize 时补投, 避免冷启动点击永久丢失.
        val dispatched = PushManager.getInstance().dispatchClick(page, paramsJson)
        // false means no listener is bound in this process yet, so the click is kept for replay on
        // initialize.
        if (!dispatched) {
            Prefs.get(applicationContext).putPendingClick(page, paramsJson)
        }
    }
}
