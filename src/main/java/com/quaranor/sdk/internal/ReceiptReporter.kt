/*
 * Reports that a message was displayed or clicked by posting a JSON receipt, with the cid lookup
 * and request handed to SdkExecutors.io.
 */
package com.quaranor.sdk.internal

import android.content.Context
import org.json.JSONObject

/**
 * 回执上报：在后台线程异步调用。cid 缺失则丢弃该回执。
 */
internal object ReceiptReporter {

    const val EVENT_DISPLAYED = "displayed"
    const val EVENT_CLICKED = "clicked"

    fun report(context: Context, msgId: String, event: String) {
        // Only the application context is captured by the task.
        val app = context.applicationContext
        SdkExecutors.io {
            val cid = Prefs.get(app).cid
            // Receipts that arrive before a cid is stored are logged and dropped, not queued.
            if (cid == null) {
                Logger.d("no cid yet, drop receipt $event for $msgId")
                return@io
            }
            // ts records when the task runs, not when report was called.
            val body = JSONObject()
                .put("cid", cid)
                .put("msg_id", msgId)
                .put("event", event)
                .put("ts", System.currentTimeMillis())
            NaxHttp.postJson(app, "/api/v1/sdk/receipt", body)
        }
    }
}
