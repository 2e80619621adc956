/*
 * Gets an OPPO push token by reflection. ensureInit runs HeytapPushManager.init before
 * isSupportPush and before register. register receives a dynamic proxy of the callback interface,
 * whose onRegister or onError handler turns the result into a token string or null. Every result
 * goes through a OnceCallback that wraps the caller's callback.
 */
package com.quaranor.sdk.vendor.oppo

import android.content.Context
import com.quaranor.sdk.internal.Logger
import com.quaranor.sdk.vendor.OnceCallback
import com.quaranor.sdk.vendor.Reflect
import com.quaranor.sdk.vendor.VendorAdapter
import com.quaranor.sdk.vendor.VendorCredentials
import java.util.concurrent.atomic.AtomicBoolean

/**
 * OPPO 真实适配器：反射 com.heytap.msp.push.HeytapPushManager。
 * init 全进程只做一次（可由 preInitOnMain 在主线程先行触发）。
 */
internal class OppoVendorAdapter : VendorAdapter {
    override val channelType: String = "OPPO"
    override val requiresMainThreadInit = true

    companion object {
        private const val MANAGER = "com.heytap.msp.push.HeytapPushManager"
        private const val CALLBACK = "com.heytap.msp.push.callback.ICallBackResultService"

        /**
         * The flag lives in the companion, so every adapter instance in the process shares it;
         * once it is set, later ensureInit calls skip init.
         */
        private val initialized = AtomicBoolean(false)
    }

    private fun ensureInit(context: Context) {
        if (initialized.get()) return
        // The second parameter type is the primitive boolean class, so the reflective lookup
        // targets init(Context, boolean).
        Reflect.callStatic(MANAGER, "init", arrayOf(Context::class.java, Boolean::class.javaPrimitiveType!!), arrayOf(context, false))
        initialized.set(true)
    }

    override fun isAvailable(context: Context): Boolean {
        if (!Reflect.exists(MANAGER)) return false
        if (VendorCredentials.readPair(context, "com.quaranor.sdk.OPPO_APP_KEY", "com.quaranor.sdk.OPPO_APP_SECRET") == null) return false
        ensureInit(context)
        // A null or non-Boolean result counts as unsupported.
        return Reflect.callStatic(MANAGER, "isSupportPush", arrayOf(Context::class.java), arrayOf(context)) as? Boolean ?: false
    }

    override fun preInitOnMain(context: Context) {
        ensureInit(context)
    }

    override fun fetchToken(context: Context, callback: (String?) -> Unit) {
        val (appKey, appSecret) = VendorCredentials.readPair(context, "com.quaranor.sdk.OPPO_APP_KEY", "com.quaranor.sdk.OPPO_APP_SECRET")
            ?: run { callback(null); return }
        ensureInit(context)

        val once = OnceCallback(callback = callback)
        val proxy = Reflect.proxy(CALLBACK) { method, args ->
            when (method) {
                "onRegister" -> {
                    val code = args.getOrNull(0) as? Int
                    val token = args.getOrNull(1) as? String
                    // Only result code 0 with a non-blank token counts as success; for example,
                    // code 0 with an empty token still completes with null.
                    if (code == 0 && !token.isNullOrBlank()) {
                        once.complete(token)
                    } else {
                        Logger.w("oppo onRegister failed, code=$code")
                        once.complete(null)
                    }
                }
                "onError" -> {
                    Logger.w("oppo push error: ${args.joinToString()}")
                    once.complete(null)
                }
                else -> {}
            }
            null
        }
        val cbClass = Reflect.classOrNull(CALLBACK)
        // If the callback interface class or its proxy cannot be obtained, register is never
        // called and the caller gets null at once.
        if (proxy == null || cbClass == null) {
            once.complete(null)
            return
        }
        Reflect.callStatic(MANAGER, "register", arrayOf(Context::class.java, String::class.java, String::class.java, cbClass), arrayOf(context, appKey, appSecret, proxy))
    }
}
