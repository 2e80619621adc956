/*
 * Drives the Honor push client only through reflection on its class names. fetchToken initialises
 * the client, then requests the token through a dynamic proxy of the SDK callback interface,
 * routing success, failure and setup errors into one OnceCallback.
 */
package com.quaranor.sdk.vendor.honor

import android.content.Context
import com.quaranor.sdk.internal.Logger
import com.quaranor.sdk.vendor.OnceCallback
import com.quaranor.sdk.vendor.Reflect
import com.quaranor.sdk.vendor.VendorAdapter

/**
 * 荣耀通道适配：反射调用
 * com.hihonor.push.sdk.HonorPushClient.getInstance().getPushToken(callback)。
 *
 * 荣耀 SDK 必须在主线程初始化。
 */
internal class HonorVendorAdapter : VendorAdapter {

    companion object {
        private const val CLIENT = "com.hihonor.push.sdk.HonorPushClient"
        private const val CALLBACK = "com.hihonor.push.sdk.HonorPushCallback"
    }

    override val channelType: String = "HONOR"
    override val requiresMainThreadInit: Boolean = true

    private fun client(): Any? = Reflect.callStatic(CLIENT, "getInstance")

    override fun isAvailable(context: Context): Boolean {
        if (!Reflect.exists(CLIENT)) return false
        val c = client() ?: return false
        // A null or non-Boolean result from checkSupportHonorPush counts as unavailable.
        return (Reflect.call(c, "checkSupportHonorPush", arrayOf(Context::class.java), arrayOf(context)) as? Boolean)
            ?: false
    }

    override fun fetchToken(context: Context, callback: (String?) -> Unit) {
        val client = client()
        if (client == null) {
            callback(null); return
        }
        // Runs before every token request with true as the Boolean argument, and its result is
        // ignored.
        Reflect.call(client, "init", arrayOf(Context::class.java, Boolean::class.javaPrimitiveType!!), arrayOf(context, true))
        val once = OnceCallback(callback = callback)
        val proxy = Reflect.proxy(CALLBACK) { name, args ->
            when (name) {
                "onSuccess" -> once.complete(args.getOrNull(0) as? String)
                "onFailure" -> {
                    Logger.w("honor getPushToken failed: ${args.joinToString()}")
                    once.complete(null)
                }
            }
            // Every proxied method returns null, and method names other than onSuccess and
            // onFailure are ignored.
            null
        }
        val cbClass = Reflect.classOrNull(CALLBACK)
        // The proxy is built before the interface class is checked, so if either lookup fails the
        // request ends with null and getPushToken is never called.
        if (proxy == null || cbClass == null) {
            once.complete(null); return
        }
        Reflect.call(client, "getPushToken", arrayOf(cbClass), arrayOf(proxy))
    }
}
