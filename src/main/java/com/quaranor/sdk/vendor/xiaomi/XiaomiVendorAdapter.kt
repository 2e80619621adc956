/*
 * Registers with the vendor push client through reflection and delivers its registration id to a
 * callback. isAvailable and fetchToken read the same pair of manifest credentials, and isAvailable
 * also checks that the client class can be found. fetchToken calls registerPush, then passes the
 * wait for the id to the IO executor so the calling thread does not block. pollRegId reschedules
 * itself with a growing attempt count until it gets a usable id or reaches the limit, and it calls
 * the callback once when it stops.
 */
package com.quaranor.sdk.vendor.xiaomi

import android.content.Context
import com.quaranor.sdk.internal.Logger
import com.quaranor.sdk.internal.SdkExecutors
import com.quaranor.sdk.vendor.Reflect
import com.quaranor.sdk.vendor.VendorAdapter
import com.quaranor.sdk.vendor.VendorCredentials

/**
 * 小米推送（MiPush）— 反射驱动。
 *
 * 凭据来源：
 * - <meta-data android:name="com.quaranor.sdk.XIAOMI_APP_ID"  android:value="…"/>
 * - <meta-data android:name="com.quaranor.sdk.XIAOMI_APP_KEY" android:value="…"/>
 *
 * ## regId 异步就绪
 *
 * `registerPush(...)` 之后 regId 不一定立即可用，`MiPushClient.getRegId()` 可能返回空。
 *
 * 本 adapter 在拿到非空值前**轮询** regId（每 500ms 一次，最多 20 次 = 10s）。
 * 超时后回调 null，交由 Registrar 的退避重试兜底。
 */
class XiaomiVendorAdapter : VendorAdapter {
    override val channelType: String = "XIAOMI"

    override val requiresMainThreadInit: Boolean = true

    override fun isAvailable(context: Context): Boolean =
        Reflect.exists(CLIENT) &&
            VendorCredentials.readPair(context, META_APP_ID, META_APP_KEY) != null

    override fun fetchToken(context: Context, callback: (String?) -> Unit) {
        val creds = VendorCredentials.readPair(context, META_APP_ID, META_APP_KEY)
        // If either credential is missing, the callback gets null at once and registerPush is
        // never called.
        if (creds == null) {
            callback(null)
            return
        }
        Reflect.callStatic(
            CLIENT, "registerPush",
            arrayOf(Context::class.java, String::class.java, String::class.java),
            arrayOf(context, creds.first, creds.second)
        )
        // The return value of registerPush is ignored, so the id is only read back by polling,
        // starting at attempt 0.
        SdkExecutors.io { pollRegId(context, 0, callback) }
    }

    private fun pollRegId(context: Context, attempt: Int, callback: (String?) -> Unit) {
        val regId = Reflect.callStatic(
            CLIENT, "getRegId",
            arrayOf(Context::class.java), arrayOf(context)
        ) as? String
        // Null, empty and whitespace-only ids are all treated as not ready yet.
        if (!regId.isNullOrBlank()) {
            callback(regId)
            return
        }
        // Attempts 0 to 19 give 20 reads. At attempt 19 the check is 20 >= 20, so polling stops
        // without a further delay, about 9.5 s after the first read.
        if (attempt + 1 >= MAX_POLLS) {
            Logger.w(
                "xiaomi regId not ready after $MAX_POLLS polls (${MAX_POLLS * POLL_INTERVAL_MS / 1000}s)，" +
                    "交由 Registrar 退避重试。若重试也拿不到，看 XMPush 日志：" +
                    "出现 register invalid 且 rid=false 说明注册结果广播没回到 App"
            )
            callback(null)
            return
        }
        SdkExecutors.ioDelayed(POLL_INTERVAL_MS) {
            pollRegId(context, attempt + 1, callback)
        }
    }

    companion object {
        private const val META_APP_ID = "com.quaranor.sdk.XIAOMI_APP_ID"
        private const val META_APP_KEY = "com.quaranor.sdk.XIAOMI_APP_KEY"
        private const val CLIENT = "com.xiaomi.mipush.sdk.MiPushClient"
        private const val MAX_POLLS = 20          // 10 秒总等待
        private const val POLL_INTERVAL_MS = 500L
    }
}
