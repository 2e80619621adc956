/*
 * Gets a vivo regId by reflection in two asynchronous steps. fetchToken obtains the PushClient
 * instance through getInstance, initializes it, then calls turnOnPush with a proxied action
 * listener. When onStateChanged reports success, queryRegId asks for the regId through a proxied
 * query listener, or calls getRegId synchronously if that listener cannot be built. Every failure
 * point completes the shared OnceCallback with null.
 */
package com.quaranor.sdk.vendor.vivo

import android.content.Context
import com.quaranor.sdk.internal.Logger
import com.quaranor.sdk.vendor.OnceCallback
import com.quaranor.sdk.vendor.Reflect
import com.quaranor.sdk.vendor.VendorAdapter

/**
 * VIVO 真实适配器：反射 com.vivo.push.PushClient。
 * 1) getInstance(ctx).initialize()
 * 2) turnOnPush(IPushActionListener) → 成功后 getRegId(IPushQueryActionListener)
 */
internal class VivoVendorAdapter : VendorAdapter {
    override val channelType: String = "VIVO"
    override val requiresMainThreadInit = true

    companion object {
        private const val CLIENT = "com.vivo.push.PushClient"
        private const val CONFIG_BUILDER = "com.vivo.push.PushConfig\$Builder"
        private const val ACTION_LISTENER = "com.vivo.push.IPushActionListener"
        private const val QUERY_LISTENER = "com.vivo.push.listener.IPushQueryActionListener"
    }

    private fun client(context: Context): Any? = Reflect.callStatic(CLIENT, "getInstance", arrayOf(Context::class.java), arrayOf(context))

    override fun isAvailable(context: Context): Boolean {
        if (!Reflect.exists(CLIENT)) return false
        val c = client(context) ?: return false
        // A missing client or a non-Boolean isSupport result makes the channel unavailable.
        return Reflect.call(c, "isSupport") as? Boolean ?: false
    }

    private fun initialize(client: Any): Boolean {
        // 先试 initialize(PushConfig)，失败再退回无参 initialize()。
        val configAttempt = runCatching {
            val builderClass = Reflect.classOrNull(CONFIG_BUILDER)
            if (builderClass != null) {
                val builder = builderClass.getDeclaredConstructor().newInstance()
                val b2 = Reflect.call(builder, "agreePrivacyStatement", arrayOf(Boolean::class.javaPrimitiveType!!), arrayOf(true))
                if (b2 != null) Reflect.call(b2, "build") else null
            } else null
        }.getOrNull()
        if (configAttempt != null) {
            val pushConfig = Reflect.classOrNull("com.vivo.push.PushConfig")
            if (pushConfig != null) {
                // onSuccess returns true from initialize itself; if this invocation throws,
                // control falls through to the no-argument initialize below.
                runCatching { client.javaClass.getMethod("initialize", pushConfig).invoke(client, configAttempt) }.onSuccess { return true }
            }
        }
        val ok = runCatching { client.javaClass.getMethod("initialize").invoke(client) }
        ok.onFailure { Logger.w("vivo initialize failed", it) }
        // This is true only when the no-argument initialize was found and invoked without
        // throwing.
        return ok.isSuccess
    }

    private fun queryRegId(context: Context, client: Any, once: OnceCallback) {
        val plc = Reflect.classOrNull(QUERY_LISTENER)
        // onSuccess passes the first argument on only if it is a String, so a null or non-String
        // argument completes with null.
        val proxy = Reflect.proxy(QUERY_LISTENER) { method, args ->
            when (method) {
                "onSuccess" -> once.complete(args.getOrNull(0) as? String)
                "onFail" -> { Logger.w("vivo getRegId failed: ${args.joinToString()}"); once.complete(null) }
            }
            null
        }
        if (plc == null || proxy == null) {
            // 无查询监听接口时，直接同步调用 getRegId() 取 regId。
            val regId = Reflect.call(client, "getRegId") as? String
            once.complete(regId)
            return
        }
        // The result arrives later through the proxy, so nothing is completed here.
        Reflect.call(client, "getRegId", arrayOf(plc), arrayOf(proxy))
    }

    override fun fetchToken(context: Context, callback: (String?) -> Unit) {
        val c = client(context) ?: run { callback(null); return }
        // If initialization fails, the fetch ends with null before turnOnPush is called.
        if (!initialize(c)) { callback(null); return }

        val once = OnceCallback(callback = callback)
        val actionListener = Reflect.classOrNull(ACTION_LISTENER)
        val proxy = Reflect.proxy(ACTION_LISTENER) { method, args ->
            when (method) {
                "onStateChanged" -> {
                    // A non-Int first argument makes state null, which takes the failure branch
                    // just like an unexpected value such as 2.
                    val state = args.getOrNull(0) as? Int
                    // 0/1 视为成功；否则回调 null。
                    if (state == 0 || state == 1) queryRegId(context, c, once)
                    else {
                        Logger.w("vivo turnOnPush failed, state=$state")
                        once.complete(null)
                    }
                }
            }
            null
        }
        // Without the listener interface or its proxy, turnOnPush is not attempted.
        if (actionListener == null || proxy == null) {
            once.complete(null)
            return
        }
        Reflect.call(c, "turnOnPush", arrayOf(actionListener), arrayOf(proxy))
    }
}
