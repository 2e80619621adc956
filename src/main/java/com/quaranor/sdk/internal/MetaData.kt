/*
 * Reads one manifest meta-data value and returns it as a trimmed, non-empty string, or null. A
 * failed lookup is logged and becomes null.
 */
package com.quaranor.sdk.internal

import android.content.Context
import android.content.pm.PackageManager

/** 通用 manifest meta-data 读取。支持字符串、字符串资源 id（解析失败时取数字本身）及其他值的 toString。 */
internal object MetaData {

    /** 去掉首尾空白及前导反斜杠，空串视为 null。 */
    private fun normalize(raw: String?): String? =
        raw?.trim()?.removePrefix("\\")?.trim()?.takeIf { it.isNotEmpty() }

    private fun resolveStringResource(context: Context, resId: Int): String? =
        runCatching { context.getString(resId) }.getOrNull()?.takeIf { it.isNotBlank() }

    fun read(context: Context, key: String): String? {
        val applicationInfo = try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        } catch (e: Exception) {
            Logger.w("read meta-data $key failed", e)
            return null
        }
        val meta = applicationInfo.metaData ?: return null
        if (!meta.containsKey(key)) return null
        val raw: String? = when (val value = meta.get(key)) {
            is String -> value
            is Int -> resolveStringResource(context, value) ?: value.toString()
            else -> value?.toString()
        }
        return normalize(raw)
    }
}
