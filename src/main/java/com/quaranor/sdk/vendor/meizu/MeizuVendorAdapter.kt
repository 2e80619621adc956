/*
 * Gets a Meizu push id by reflection. fetchToken reads the app id/key pair, calls
 * PushManager.register, then hands off to pollPushId on the IO executor. pollPushId calls
 * getPushId again and again until it returns a non-blank id or the poll limit is reached. The
 * caller learns the outcome through one callback invocation, where null means no id.
 */
package com.quaranor.sdk.vendor.meizu

import android.content.Context
import com.quaranor.sdk.internal.Logger
import com.quaranor.sdk.internal.SdkExecutors
import com.quaranor.sdk.vendor.Reflect
import com.quaranor.sdk.vendor.VendorAdapter
import com.quaranor.sdk.vendor.VendorCredentials

/**
 * Meizu 真实适配器：反射 com.meizu.cloud.pushsdk.PushManager。
 * register 之后 pushId 并非同步返回，所以这里以固定间隔轮询 getPushId(ctx) 的形式拿 token。
 */
internal class MeizuVendorAdapter : VendorAdapter {
    override val channelType: String = "MEIZU"
    override val requiresMainThreadInit = true

    companion object {
        private const val MANAGER = "com.meizu.cloud.pushsdk.PushManager"
        private const val POLL_INTERVAL_MS = 500L
        private const val MAX_POLLS = 20  // 500 * 20 = 10s 上限
    }

    override fun isAvailable(context: Context): Boolean =
        Reflect.exists(MANAGER) && VendorCredentials.readPair(context, "com.quaranor.sdk.MEIZU_APP_ID", "com.quaranor.sdk.MEIZU_APP_KEY") != null

    override fun fetchToken(context: Context, callback: (String?) -> Unit) {
        // Missing credentials end the call here with null, and register is never invoked.
        val (appId, appKey) = VendorCredentials.readPair(context, "com.quaranor.sdk.MEIZU_APP_ID", "com.quaranor.sdk.MEIZU_APP_KEY")
            ?: run { callback(null); return }
        Reflect.callStatic(MANAGER, "register", arrayOf(Context::class.java, String::class.java, String::class.java), arrayOf(context, appId, appKey))
        // 在 IO 线程轮询 getPushId(ctx)，直到拿到或超出次数上限。
        SdkExecutors.io { pollPushId(context, 0, callback) }
    }

    private fun pollPushId(context: Context, attempt: Int, callback: (String?) -> Unit) {
        val id = Reflect.callStatic(MANAGER, "getPushId", arrayOf(Context::class.java), arrayOf(context)) as? String
        if (!id.isNullOrBlank()) {
            callback(id)
            return
        }
        // attempt starts at 0, so attempt 19 is the twentieth getPushId call; since 19 + 1 >= 20,
        // it gives up there, after 19 waits of POLL_INTERVAL_MS between calls.
        if (attempt + 1 >= MAX_POLLS) {
            Logger.w("meizu pushId not ready after ${MAX_POLLS} polls (10s)，交由 Registrar 退避重试")
            callback(null)
            return
        }
        SdkExecutors.ioDelayed(POLL_INTERVAL_MS) { pollPushId(context, attempt + 1, callback) }
    }
}
