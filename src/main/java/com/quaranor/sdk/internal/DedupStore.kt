/*
 * Remembers recently handled message ids in Prefs as a JSON array, and one lock makes each read,
 * scan, append and write-back cycle run as a unit.
 */
package com.quaranor.sdk.internal

import android.content.Context
import org.json.JSONArray

/** 维护 msg_id 去重队列（最近 200 条）。 */
internal object DedupStore {

    private const val MAX_SIZE = 200

    private val lock = Any()

    /**
     * 判断 msgId 是否已处理过；未处理过则记录并返回 false。
     * @return true 表示重复消息，应丢弃
     */
    fun seenOrRecord(context: Context, msgId: String): Boolean = synchronized(lock) {
        val prefs = Prefs.get(context)
        // If the stored JSON is missing or cannot be parsed, the code starts from an empty array,
        // so every id looks new.
        val arr = prefs.getDedupJson()?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
        for (i in 0 until arr.length()) {
            if (arr.optString(i) == msgId) return true
        }
        arr.put(msgId)
        while (arr.length() > MAX_SIZE) {
            arr.remove(0)
        }
        prefs.setDedupJson(arr.toString())
        false
    }
}
