/*
 * Supplies the device model, OS version, SDK version and a shortened locale tag, and turns null
 * platform strings into empty ones.
 */
package com.quaranor.sdk.internal

import android.os.Build
import java.util.Locale

internal object DeviceInfo {

    /** SDK 版本号 */
    const val SDK_VERSION = "1.0.0"

    /** 紧凑型语言标签长度上限 */
    private const val MAX_LANGUAGE_LEN = 16

    val model: String
        get() = Build.MODEL ?: ""

    val osVersion: String
        get() = Build.VERSION.RELEASE ?: ""

    /**
     * 紧凑型语言标签：按 "-" 分段依次保留，遇到单字符扩展段即止，总长不超过 16。
     */
    fun languageTag(locale: Locale = Locale.getDefault()): String {
        // Example: "zh-Hans-CN-u-ca-chinese" splits into zh, Hans, CN, u and so on. The "u" ends
        // the loop, which gives "zh-Hans-CN" (10 chars).
        val tag = locale.toLanguageTag().split('-')
        val builder = StringBuilder()
        for ((index, part) in tag.withIndex()) {
            // 首段之后遇到单字符扩展标记（如 -u-、-x-）即停止，丢弃其后的扩展段
            if (index > 0 && part.length == 1) break
            val add = if (builder.isEmpty()) part.length else 1 + part.length
            // The add count includes the joining hyphen. The first part that would go past 16
            // chars ends the tag, and later parts are never tried.
            if (builder.length + add > MAX_LANGUAGE_LEN) break
            if (builder.isNotEmpty()) builder.append('-')
            builder.append(part)
        }
        return builder.toString()
    }
}
