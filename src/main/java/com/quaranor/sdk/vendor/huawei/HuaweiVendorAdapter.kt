/*
 * Fetches a Huawei push token through reflection on the HMS instance-id class. Both availability
 * and fetching depend on appId, which is resolved afresh on each call from three sources in order,
 * so a missing app id disables the channel. The token call itself runs on the SDK's IO executor,
 * and the callback is invoked from there.
 */
package com.quaranor.sdk.vendor.huawei

import android.content.Context
import com.quaranor.sdk.internal.Logger
import com.quaranor.sdk.internal.SdkExecutors
import com.quaranor.sdk.vendor.Reflect
import com.quaranor.sdk.vendor.VendorAdapter
import com.quaranor.sdk.vendor.VendorCredentials

/**
 * 华为通道适配：反射调用
 * com.huawei.hms.aaid.HmsInstanceId.getInstance(ctx).getToken(appId, "HCM")。
 *
 * app_id 来源（按优先级）：
 *  1. VendorCredentials 读取的 `com.quaranor.sdk.HUAWEI_APP_ID`；
 *  2. AGConnectServicesConfig 中的 `/client/app_id`；
 *  3. manifest `com.huawei.hms.client.appid` 的 `appid=` 段（兜底）。
 */
internal class HuaweiVendorAdapter : VendorAdapter {

    companion object {
        private const val HMS_INSTANCE_ID = "com.huawei.hms.aaid.HmsInstanceId"
        private const val AGC_CONFIG = "com.huawei.agconnect.config.AGConnectServicesConfig"
        private const val TOKEN_SCOPE = "HCM"
        private const val META_APP_ID = "com.huawei.hms.client.appid"
    }

    override val channelType: String = "HUAWEI"

    /** app_id 解析：meta-data > agc config > client.appid。 */
    private fun appId(context: Context): String? {
        // A blank meta-data value is skipped, so resolution falls through to the AGConnect config.
        VendorCredentials.read(context, "com.quaranor.sdk.HUAWEI_APP_ID")?.takeIf { it.isNotBlank() }?.let { return it }

        // 2. AGConnectServicesConfig（宿主接入 agconnect-services.json 后生效）
        val cfg = runCatching { Reflect.callStatic(AGC_CONFIG, "fromContext", arrayOf(Context::class.java), arrayOf(context)) }
            .getOrNull()
        val agcAppId = if (cfg != null) runCatching {
            Reflect.call(cfg, "getString", arrayOf(String::class.java), arrayOf("/client/app_id")) as? String
        }.getOrNull() else null
        if (!agcAppId.isNullOrBlank()) return agcAppId

        // 3. manifest meta-data 兜底
        return runCatching {
            val ai = context.packageManager.getApplicationInfo(context.packageName, android.content.pm.PackageManager.GET_META_DATA)
            // Keeps only the text after "appid=" and trims it. For example, "appid=12345" gives
            // "12345", a value without that prefix is kept whole, and an empty result means no app
            // id.
            ai.metaData?.getString(META_APP_ID)?.substringAfter("appid=")?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    override fun isAvailable(context: Context): Boolean =
        Reflect.exists(HMS_INSTANCE_ID) && appId(context) != null

    override fun fetchToken(context: Context, callback: (String?) -> Unit) {
        val appId = appId(context)
        if (appId == null) {
            Logger.w("huawei app_id not found: 请配置 meta-data com.quaranor.sdk.HUAWEI_APP_ID，或放置 agconnect-services.json 并引入 agconnect 插件")
            callback(null); return
        }
        // 在 IO 线程上获取 token
        SdkExecutors.io {
            val instance = Reflect.callStatic(
                HMS_INSTANCE_ID, "getInstance", arrayOf(Context::class.java), arrayOf(context)
            )
            // A null HMS instance ends the request with null rather than leaving the callback
            // unanswered.
            if (instance == null) { callback(null); return@io }
            val token = Reflect.call(
                instance, "getToken",
                arrayOf(String::class.java, String::class.java),
                arrayOf(appId, TOKEN_SCOPE)
            ) as? String
            // A null, non-String or blank token is reported as null.
            callback(token?.takeIf { it.isNotBlank() })
        }
    }
}
