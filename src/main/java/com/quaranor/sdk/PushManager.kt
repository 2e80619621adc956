package com.quaranor.sdk

import android.content.Context
import com.quaranor.sdk.internal.Logger
import com.quaranor.sdk.internal.NotificationHelper
import com.quaranor.sdk.internal.Prefs
import com.quaranor.sdk.internal.ProcessUtils
import com.quaranor.sdk.internal.Registrar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Public entry-point for QuaraNor SDK.
 *
 * Usage:
 * ```
 * PushManager.getInstance().initialize(
 *   context,
 *   serverUrl = "https://push.example",
 *   sdkKey = "<provisioned key>",
 *   listener = object : PushEventListener {
 *     override fun onReceiveClientId(cid: String) { ... }
 *     override fun onNotificationClicked(targetPage: String, params: Map<String, Any?>) { ... }
 *   }
 * )
 * ```
 *
 * The call may be repeated — re-invoking it refreshes the listener and stored
 * config and triggers registration again.
 */
public class PushManager private constructor() {

    /**
     * These fields are read without the lock by the click activities and getClientId. Only
     * initialize is synchronized.
     */
    @Volatile private var initialized: Boolean = false
    @Volatile private var listener: PushEventListener? = null
    @Volatile private var appContext: Context? = null

    /**
     * Enables or disables the automatic notification permission request.
     */
    public fun setAutoRequestNotificationPermission(enabled: Boolean) {
        com.quaranor.sdk.internal.ForegroundWatcher.setAutoRequestNotificationPermission(enabled)
    }

    /**
     * Initialize or re-initialize the SDK, reading the server url from the
     * SERVER_URL meta-data. Throws [IllegalStateException] if that meta-data is missing.
     */
    public fun initialize(
        context: Context,
        sdkKey: String,
        listener: PushEventListener,
    ) {
        // A missing meta-data entry throws before any state or prefs are touched.
        val meta = readServerUrlFromMetaData(context)
            ?: throw IllegalStateException(
                "QuaraNor server url missing: add <meta-data android:name=\"com.quaranor.sdk.SERVER_URL\"> " +
                    "or call initialize(context, serverUrl, sdkKey, listener)"
            )
        initialize(context, meta, sdkKey, listener)
    }

    /**
     * Serialized on the single shared instance, so concurrent initialize calls cannot run the
     * one-time setup twice.
     */
    @Synchronized
    public fun initialize(
        context: Context,
        serverUrl: String,
        sdkKey: String,
        listener: PushEventListener,
    ) {
        // Application 在每个进程都会跑, 只有主进程才进行初始化.
        val appCtx = context.applicationContext
        if (!ProcessUtils.isMainProcess(appCtx)) {
            Logger.d("skip initialize in non-main process: ${ProcessUtils.currentProcessName(appCtx)}")
            // Returning here leaves the listener null in this process, so clicks arriving in it
            // are cached by the click activities.
            return
        }
        appContext = appCtx

        // Listener is bound before the client id re-emit and the pending click
        // replay below, so both land on a non-null listener.
        this.listener = listener

        val p = Prefs.get(appCtx)
        p.serverUrl = serverUrl.trimEnd('/')
        p.sdkKey = sdkKey

        // Channels, the watcher and the vendor pre-init run once per process. Later calls only
        // refresh the listener and config, re-emit, replay and register.
        if (!initialized) {
            initialized = true
            // Creates the notification channels.
            NotificationHelper.ensureChannels(appCtx)
            // Installs the app-level foreground watcher.
            com.quaranor.sdk.internal.ForegroundWatcher.install(appCtx)
            // Pre-initializes the vendor adapter matching this ROM on the main thread.
            com.quaranor.sdk.internal.SdkExecutors.main {
                com.quaranor.sdk.vendor.RomDetector.preInitMatchedAdapterOnMain(appCtx)
            }
        }

        // Re-emit the stored clientId to this listener if one is already registered.
        p.cid?.let { existing ->
            com.quaranor.sdk.internal.SdkExecutors.main { this.listener?.onReceiveClientId(existing) }
        }

        // Replay any clicks that arrived before the listener was bound (background
        // launch on a fresh process). Done after the p.cid re-emit so the host
        // sees a deterministic ordering: clientId → pending clicks.
        deliverPendingClick(appCtx)

        Registrar.registerAsync(appCtx)
        Logger.i("initialized, server=$serverUrl")
    }

    /**
     * Returns the stored clientId, or null if the SDK is not initialized or has
     * none yet.
     */
    public fun getClientId(): String? {
        // Null until initialize has run in the main process.
        val ctx = appContext ?: return null
        return Prefs.get(ctx).cid
    }

    /**
     * Enable or disable verbose SDK logs.
     */
    public fun setDebuggable(debuggable: Boolean) {
        Logger.debuggable = debuggable
    }

    /**
     * Read SERVER_URL from <meta-data android:name="com.quaranor.sdk.SERVER_URL"> in the
     * host AndroidManifest. A null result is treated by the caller as a hard
     * integration error.
     */
    private fun readServerUrlFromMetaData(context: Context): String? =
        com.quaranor.sdk.internal.MetaData.read(context, META_SERVER_URL)

    /**
     * Forward a refreshed vendor push token to the [Registrar]. Blank tokens are
     * ignored; the channel type is upper-cased.
     */
    public fun onVendorTokenRefreshed(context: Context, channelType: String, token: String) {
        if (token.isBlank()) return
        // uppercase() is locale-independent, e.g. "hms" becomes "HMS".
        Registrar.onNewToken(context.applicationContext, channelType.uppercase(), token)
    }

    private fun toMap(obj: JSONObject): Map<String, Any?> {
        val out = HashMap<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            out[k] = unwrap(obj.opt(k))
        }
        return out
    }

    private fun toList(arr: JSONArray): List<Any?> {
        val out = ArrayList<Any?>(arr.length())
        for (i in 0 until arr.length()) out.add(unwrap(arr.opt(i)))
        return out
    }

    /**
     * JSONObject.NULL becomes Kotlin null. Nested objects and arrays are converted recursively
     * into Map and List.
     */
    private fun unwrap(value: Any?): Any? = when (value) {
        null -> null
        JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> toList(value)
        else -> value
    }

    /**
     * Forward a clientId to the currently-bound listener on the main thread.
     */
    internal fun dispatchClientId(cid: String) {
        com.quaranor.sdk.internal.SdkExecutors.main {
            listener?.onReceiveClientId(cid)
        }
    }

    /**
     * Called from the click activities. Returns true when the listener was bound
     * and the click was dispatched to it; false otherwise (the caller should then
     * persist the click via [Prefs.putPendingClick] for later replay).
     */
    internal fun dispatchClick(targetPage: String, paramsJson: String): Boolean {
        // The listener is read once, so a rebind during initialize does not change who receives
        // this click.
        val bound = listener
        if (bound == null) {
            Logger.d("click before initialize, defer: page=$targetPage payload=$paramsJson")
            return false
        }
        // Blank payloads are normalized to "{}" before parsing and before being passed on as the
        // raw JSON.
        val safeJson = paramsJson.ifBlank { "{}" }
        // Invalid JSON yields an empty map, but the click is still dispatched with the raw string.
        val params = parseParams(safeJson)
        Logger.d("dispatch click: page=$targetPage payload=$safeJson")
        com.quaranor.sdk.internal.SdkExecutors.main {
            // 投递 raw JSON 版本; 默认实现转到 Map 版本.
            bound.onNotificationClicked(targetPage, params, safeJson)
        }
        // true means the callback was queued on the main thread, not that it has run.
        return true
    }

    /**
     * Drain one cached click entry (if any) into the now-bound listener.
     */
    private fun deliverPendingClick(context: Context) {
        val bound = listener ?: return
        // The entry is consumed before delivery, so it is not replayed again even if the callback
        // throws.
        val entry = Prefs.get(context).consumePendingClick() ?: return
        val (targetPage, paramsJson) = entry
        val safeJson = paramsJson.ifBlank { "{}" }
        val params = parseParams(safeJson)
        Logger.d("delivering deferred click: page=$targetPage payload=$safeJson")
        com.quaranor.sdk.internal.SdkExecutors.main {
            bound.onNotificationClicked(targetPage, params, safeJson)
        }
    }

    /**
     * 解析点击参数 JSON; 解析失败返回空 Map.
     */
    private fun parseParams(json: String): Map<String, Any?> = try {
        // A top-level array or malformed text fails here and yields an empty map.
        toMap(JSONObject(json))
    } catch (_: Exception) { emptyMap() }

    public companion object {
        private const val META_SERVER_URL = "com.quaranor.sdk.SERVER_URL"

        /**
         * Created eagerly; every caller shares this single instance.
         */
        private val shared = PushManager()

        @JvmStatic
        public fun getInstance(): PushManager = shared
    }
}
