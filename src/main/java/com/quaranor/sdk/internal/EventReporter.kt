/*
 * Decides when a return to the foreground counts as an app open and posts it as a one-event batch.
 * ForegroundWatcher drives onBackground and onForeground, and markPushOpen records a notification
 * click so the next foreground within 10 s is tagged as push. Opens that happen before a cid
 * exists wait in pendingOpen until flushPendingOpen sends them with their original ts.
 */
package com.quaranor.sdk.internal

import android.content.Context
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

/**
 * 打开事件上报。
 *
 * 两类打开都计 open：点推送通知（带 msg_id）、直接打开应用（无 msg_id）。
 */
internal object EventReporter {

    private const val SOURCE_PUSH = "push"
    private const val SOURCE_DIRECT = "direct"

    /** 点击通知后多少毫秒内回前台的那次 open 归到推送。 */
    private const val CLICK_ATTRIBUTION_MS = 10_000L

    /** 回前台距上次退后台超过此阈值算一次新的直接打开。 */
    private const val OPEN_GAP_MS = 30_000L

    /** 应用无已知 cid 时暂存的打开事件（已带打开瞬间 ts）。 */
    internal class PendingOpen(val ts: Long, val pushMsgId: String?)

    /** 暂存的打开事件仅存于内存，进程重启即丢失。 */
    @Volatile
    internal var pendingOpen: PendingOpen? = null

    /** 上报一条 open 事件。 */
    internal fun postOpen(appContext: Context, cid: String, ts: Long, pushMsgId: String?) {
        // The source comes only from pushMsgId. A non-null value gives push plus a msg_id field,
        // and null gives direct.
        val event = JSONObject()
            .put("type", "open")
            .put("ts", ts)
            .put("source", if (pushMsgId != null) SOURCE_PUSH else SOURCE_DIRECT)
        if (pushMsgId != null) {
            event.put("msg_id", pushMsgId)
        }
        val body = JSONObject()
            .put("cid", cid)
            .put("events", JSONArray().put(event))
        NaxHttp.postJson(appContext, "/api/v1/sdk/event", body)
    }

    /** 记录一次 open；无已知 cid 时暂存，待拿到 cid 后由 flushPendingOpen 补报。 */
    private fun reportOpen(appContext: Context, pushMsgId: String?) {
        // The timestamp is taken before the hop to the io executor, so a buffered or delayed event
        // keeps the moment of opening.
        val ts = System.currentTimeMillis()
        SdkExecutors.io {
            val cid = Prefs.get(appContext).cid
            if (cid == null) {
                // 只暂存最早的一次
                if (pendingOpen == null) {
                    pendingOpen = PendingOpen(ts, pushMsgId)
                    Logger.d("no cid yet, buffer open event until register succeeds")
                }
                return@io
            }
            postOpen(appContext, cid, ts, pushMsgId)
        }
    }

    /** 拿到 cid 后补报暂存的打开；沿用暂存时的 ts。 */
    fun flushPendingOpen(context: Context) {
        val appContext = context.applicationContext
        SdkExecutors.io {
            val pending = pendingOpen ?: return@io
            val cid = Prefs.get(appContext).cid ?: return@io
            // The buffer is cleared only once a cid exists. Without a cid, the pending open stays
            // for a later flush.
            pendingOpen = null
            Logger.d("flush buffered open event")
            postOpen(appContext, cid, pending.ts, pending.pushMsgId)
        }
    }

    /** 暂存点击通知，供随后回前台时做归因。 */
    @Volatile
    private var pendingClickMsgId: String? = null

    @Volatile
    private var pendingClickAt: Long = 0L

    /** 退到后台的时刻（elapsedRealtime），区分退后台秒开与隔一段再开。 */
    @Volatile
    private var backgroundAt: Long = 0L

    /** 记录点击通知。 */
    fun markPushOpen(msgId: String) {
        if (msgId.isBlank()) return
        pendingClickMsgId = msgId
        pendingClickAt = SystemClock.elapsedRealtime()
    }

    /** 切到后台时记录时刻。 */
    fun onBackground() {
        backgroundAt = SystemClock.elapsedRealtime()
    }

    /** 回前台结算。 */
    fun onForeground(context: Context) {
        val now = SystemClock.elapsedRealtime()
        // 点击归因：必须在 CLICK_ATTRIBUTION_MS 内点过通知
        val recentClick = pendingClickMsgId?.takeIf {
            // Example: a click at 5,000 ms and a foreground at 14,000 ms differ by 9,000, which is
            // at most 10,000, so the open is tagged with that msgId. At 16,000 ms it is not.
            now - pendingClickAt <= CLICK_ATTRIBUTION_MS
        }
        // 有点击归因，或从未退过后台（backgroundAt==0），或离上次退后台超过 OPEN_GAP_MS 才计 open
        val shouldReport = recentClick != null || backgroundAt == 0L ||
            now - backgroundAt > OPEN_GAP_MS
        if (!shouldReport) return
        // The click is consumed only when an open is reported. A suppressed foreground leaves it
        // for a later return that is still inside the window.
        pendingClickMsgId = null
        val appContext = context.applicationContext
        reportOpen(appContext, recentClick)
    }
}
