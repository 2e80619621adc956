/*
 * Runs one incoming push payload through parsing, the duplicate check, display and the receipt,
 * and stops at the first step that rejects it.
 */
package com.quaranor.sdk.internal

import android.content.Context

/** 统一消息处理入口。 */
internal object MessageHandler {

    fun handle(context: Context, data: Map<String, String>) {
        val app = context.applicationContext
        val message = PushMessageData.from(data)
        if (message == null) {
            Logger.w("message without msg_id, dropped: $data")
            return
        }
        // The id is recorded before display, so a message that fails to show is still treated as
        // seen next time.
        if (DedupStore.seenOrRecord(app, message.msgId)) {
            Logger.d("duplicate message dropped: ${message.msgId}")
            return
        }
        // 只有真正展示出去才上报 displayed
        val shown = NotificationHelper.show(app, message)
        if (shown) {
            ReceiptReporter.report(app, message.msgId, "displayed")
        }
    }
}
