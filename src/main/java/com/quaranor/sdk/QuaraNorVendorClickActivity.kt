/*
 * Handles a tap on a vendor-channel notification: it checks the plain message id, decodes the
 * base64 page and params extras, reports the click, brings the host app forward if it is in the
 * background, and hands the click to PushManager. If no listener is bound yet, the click is stored
 * in Prefs to be replayed on initialize. onCreate calls finish() in every case, even when handling
 * throws.
 */
package com.quaranor.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import com.quaranor.sdk.internal.EventReporter
import com.quaranor.sdk.internal.ForegroundWatcher
import com.quaranor.sdk.internal.Logger
import com.quaranor.sdk.internal.Prefs
import com.quaranor.sdk.internal.ReceiptReporter

/**
 * 厂商通道点击分发的独立 Activity, 与 [QuaraNorClickActivity] 解耦.
 *
 * extras: [EXTRA_MSG_ID] 为明文消息 id, [EXTRA_PAGE_B64] / [EXTRA_PARAMS_B64] 为 base64 编码.
 * msg_id 缺失或格式不符时只调起 host app, 不上报也不投递.
 */
internal class QuaraNorVendorClickActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            handleVendorClick()
        } catch (e: Exception) {
            Logger.w("vendor click handling failed", e)
        } finally {
            finish()
        }
    }

    private fun handleVendorClick() {
        val msgId = intent?.getStringExtra(EXTRA_MSG_ID)
        // A null, blank or non-matching id, such as "m_ABC" with upper-case letters, only launches
        // the host app. Nothing is reported or dispatched.
        if (msgId.isNullOrBlank() || !(MSG_ID_PATTERN.matches(msgId))) {
            Logger.w("vendor click without valid msg_id, launching app only")
            launchHost()
            return
        }
        // base64 extras 显式 utf-8 解码; 解码失败得到空字串.
        val page = decodeB64(intent?.getStringExtra(EXTRA_PAGE_B64))
        var paramsJson = decodeB64(intent?.getStringExtra(EXTRA_PARAMS_B64))
        // A missing or undecodable params extra becomes "{}", so both dispatch and replay parse it
        // to an empty map.
        if (paramsJson.isBlank()) paramsJson = "{}"

        ReceiptReporter.report(applicationContext, msgId, "clicked")
        EventReporter.markPushOpen(msgId)

        // 应用在后台时调起 LAUNCHER.
        if (!ForegroundWatcher.isAppForeground) {
            launchHost()
        }
        // Returns false when initialize has not bound a listener yet. The click is then persisted
        // so it is not lost on a cold start.
        val dispatched = PushManager.getInstance().dispatchClick(page, paramsJson)
        if (!dispatched) {
            // listener 未就绪 (冷启动点击), 缓存到 Prefs 等 initialize 后补投.
            Prefs.get(applicationContext).putPendingClick(page, paramsJson)
        }
    }

    private fun launchHost() {
        try {
            val launchIntent: Intent? = packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                startActivity(launchIntent)
            }
        } catch (e: Throwable) {
            Logger.w("launch host app failed", e)
        }
    }

    companion object {
        const val EXTRA_MSG_ID = "nax_msg_id"
        const val EXTRA_PAGE_B64 = "nax_page_b64"
        const val EXTRA_PARAMS_B64 = "nax_params_b64"

        /**
         * URL_SAFE makes decoding expect '-' and '_' in place of '+' and '/'.
         */
        private const val B64_FLAGS = Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE

        // m_ 前缀加 1..40 位小写字母或数字.
        private val MSG_ID_PATTERN = Regex("^m_[0-9a-z]{1,40}$")

        // 显式 utf-8 解码. 解码失败返回空字串, 不抛异常.
        internal fun decodeB64(value: String?): String {
            if (value.isNullOrBlank()) return ""
            return try {
                String(Base64.decode(value, B64_FLAGS), Charsets.UTF_8)
            } catch (e: Exception) {
                Logger.w("decode base64 failed: $value")
                ""
            }
        }
    }
}
