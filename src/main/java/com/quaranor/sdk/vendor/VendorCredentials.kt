/*
 * Holds the manifest meta-data keys for vendor push credentials and reads them through
 * MetaData.read; readPair returns both values only when both keys resolve, and otherwise logs a
 * warning and returns null.
 */
package com.quaranor.sdk.vendor

import android.content.Context
import com.quaranor.sdk.internal.Logger
import com.quaranor.sdk.internal.MetaData

/**
 * 厂商推送凭据读取工具（manifest meta-data）。
 *
 * meta-data key 命名约定：`com.quaranor.sdk.<VENDOR>_<FIELD>`
 */
object VendorCredentials {

    const val MEIZU_APP_ID = "com.quaranor.sdk.MEIZU_APP_ID"
    const val MEIZU_APP_KEY = "com.quaranor.sdk.MEIZU_APP_KEY"

    const val OPPO_APP_KEY = "com.quaranor.sdk.OPPO_APP_KEY"
    const val OPPO_APP_SECRET = "com.quaranor.sdk.OPPO_APP_SECRET"

    const val HUAWEI_APP_ID = "com.quaranor.sdk.HUAWEI_APP_ID"

    const val XIAOMI_APP_ID = "com.quaranor.sdk.XIAOMI_APP_ID"
    const val XIAOMI_APP_KEY = "com.quaranor.sdk.XIAOMI_APP_KEY"

    /**
     * 读 meta-data；缺失返回 null（调用方负责降级/上报）。
     */
    fun read(context: Context, key: String): String? = MetaData.read(context, key)

    /**
     * 同时读两个 key，任一缺失即视为配置不全，记录缺失的 key 名并返回 null。
     */
    fun readPair(context: Context, keyA: String, keyB: String): Pair<String, String>? {
        val a = read(context, keyA)
        val b = read(context, keyB)
        // Both reads run before the check, so a missing first key still triggers the second read;
        // the warning names both keys whether one or both are missing.
        if (a == null || b == null) {
            Logger.w("vendor credentials missing in manifest meta-data: $keyA / $keyB")
            return null
        }
        // The first component is keyA's value and the second is keyB's.
        return a to b
    }
}
