/*
 * Rebuilds a push payload from a string map of data fields. It rejects any map without a usable
 * msg_id and fills defaults for every other missing key.
 */
package com.quaranor.sdk.internal

/**
 * 从推送 data 字段重建的推送载荷。
 */
internal data class PushMessageData(
    val msgId: String,
    val pushType: String,
    val title: String,
    val body: String,
    val targetPage: String,
    val paramsJson: String
) {
    companion object {
        /** msg_id 缺失或为空时视为无效消息，返回 null。 */
        fun from(data: Map<String, String>): PushMessageData? {
            // A whitespace-only msg_id such as " " fails isNotBlank and returns null, just like an
            // absent key.
            val msgId = data["msg_id"]?.takeIf { it.isNotBlank() } ?: return null
            return PushMessageData(
                msgId = msgId,
                pushType = data["push_type"] ?: "SERVICE",
                title = data["title"] ?: "",
                body = data["body"] ?: "",
                targetPage = data["target_page"] ?: "",
                paramsJson = data["params"] ?: "{}"
            )
        }
    }
}
