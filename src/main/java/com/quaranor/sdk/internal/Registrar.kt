/*
 * Coordinates push registration: it picks a vendor adapter, fetches its push token, posts device
 * details to the server to get a cid, then saves the result and hands a new cid to the business
 * layer. registerAsync starts the full path (startRegister → adapter.fetchToken → register on the
 * io thread). onNewToken skips the token fetch and goes straight to register. Each round takes a
 * number from generation, and every stage checks it so older rounds stop. inFlightGeneration and
 * inFlightSince act as a marker that onNewToken respects. Success, final failure and "nothing to
 * do" exits clear that marker through finishRegistration.
 */
package com.quaranor.sdk.internal

import android.content.Context
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import com.quaranor.sdk.PushManager
import com.quaranor.sdk.vendor.RomDetector
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * SDK 内部注册协调器。
 *
 * 流程：
 * 1. vendor SDK 取推送 token（异步回调）
 * 2. 收集通知权限 + device 信息
 * 3. POST /api/v1/sdk/register 拿 cid（带指数退避重试）
 * 4. 持久化 + 回调业务层
 */
internal object Registrar {

    /** 第 N 次重试等待 ms：5s / 10s / 20s / 40s（共 5 次尝试）。 */
    private const val FIRST_RETRY_DELAY_MS = 5_000L
    /**
     * This count includes the first try, so there are at most four backoff delays.
     */
    private const val MAX_ATTEMPTS = 5
    private const val CHANNEL_FCM = "FCM"

    /**
     * 取 token 失败后的重试间隔：10s → 60s。
     * 与 cid 注册退避（5/10/20/40s）是两套**独立**的最大尝试次数，互不共享/消耗对方额度。
     * 总计最多 3 次 token 尝试（首次 + 两次重试），用尽仍失败才认为注册彻底失败。
     */
    private val TOKEN_RETRY_DELAYS_MS = longArrayOf(10_000L, 60_000L)

    /** 注册在途的兜底超时：超过此时长仍未完成（疑似卡死）则放行新注册。 */
    private const val IN_FLIGHT_STALE_MS = 10 * 60 * 1000L

    /**
     * 注册代际，每次 [onNewToken] / [registerAsync] 自增。
     * 旧一轮注册在各个检查点发现代际已变就放弃，不会用过期结果回调业务层。
     */
    private val generation = AtomicInteger(0)

    /** 当前在途注册的代际（0 = 无在途）。 */
    private val inFlightGeneration = AtomicInteger(0)

    /** 在途开始时刻（elapsedRealtime，配合 [IN_FLIGHT_STALE_MS] 兜底放过卡死）。 */
    @Volatile private var inFlightSince: Long = 0L

    /** 登记一轮注册为在途；在途期间 [onNewToken] 会忽略换 token。 */
    private fun beginRegistration(gen: Int) {
        // The start time is written before the generation, so a reader that sees the new nonzero
        // generation does not compare against an older timestamp.
        inFlightSince = SystemClock.elapsedRealtime()
        inFlightGeneration.set(gen)
    }

    /** 本轮（=[gen]）注册结束：仅当仍是自己持有在途才清零。 */
    private fun finishRegistration(gen: Int) {
        // compareAndSet lets a superseded round that ends late leave the marker owned by a newer
        // round untouched.
        inFlightGeneration.compareAndSet(gen, 0)
    }

    /**
     * 发起注册并协调重试。
     * [attempt] 从 0 起；fail 时 schedule 下一次 io 任务（NOT 同线程递归，避免 5+10+20+40=75s 的栈和耗）。
     * [gen] 是发起本轮注册时的代际；任何点发现已被新一轮（新 token/新注册）取代就立即放弃。
     */
    private fun register(context: Context, channelType: String, token: String, attempt: Int, gen: Int) {
        // This is the first checkpoint. A delayed retry from an older round exits here without
        // calling finishRegistration, because the marker now belongs to the newer round.
        if (gen != generation.get()) {
            Logger.d("register superseded by newer generation, abort (gen=$gen)")
            return
        }
        val prefs = Prefs.get(context)
        val serverUrl = prefs.serverUrl
        val sdkKey = prefs.sdkKey
        // Missing configuration ends the round and releases the marker, so a later trigger can
        // register.
        if (serverUrl == null || sdkKey == null) {
            Logger.d("sdk not configured yet, skip register")
            finishRegistration(gen)
            return
        }

        val notifGranted = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val locale = Locale.getDefault()

        val body = JSONObject().apply {
            put("package_name", context.packageName)
            put("platform", "android")
            put("channel_type", channelType)
            put("push_token", token)
            val existingCid = prefs.cid
            // The cid is sent only when one is already stored, so a first registration leaves the
            // field out.
            if (existingCid != null) put("cid", existingCid)
            put("device_model", DeviceInfo.model)
            put("os_version", DeviceInfo.osVersion)
            put("sdk_version", "1.0.0")
            DeviceInfo.languageTag(locale).takeIf { it.isNotBlank() }
                ?.let { put("language", it) }
            locale.country.takeIf { it.isNotBlank() }?.let { put("country", it) }
            put("notif_permission", notifGranted)
        }

        val resp = NaxHttp.postJson(context, "/api/v1/sdk/register", body)
        // optString returns an empty string for a missing key, so a null response, a missing cid
        // and a blank cid all count as failure.
        val newCid = resp?.optString("cid")?.takeIf { it.isNotBlank() }

        if (newCid == null) {
            if (attempt + 1 < MAX_ATTEMPTS) {
                // The delay doubles from 5000 ms: attempt 0 → 5000, 1 → 10000, 2 → 20000, 3 →
                // 40000. At attempt 4, 4+1 < 5 is false, so the else branch gives up.
                val delay = FIRST_RETRY_DELAY_MS shl attempt   // 5s, 10s, 20s, 40s
                Logger.w("register failed, retry #${attempt + 1} in ${delay}ms")
                SdkExecutors.ioDelayed(delay) { register(context, channelType, token, attempt + 1, gen) }
            } else {
                Logger.w("register failed after $MAX_ATTEMPTS attempts, will retry on next foreground")
                // Final failure clears the permission snapshot, the same way the token-failure
                // path does.
                prefs.notifPermissionSnapshot = null
                finishRegistration(gen)
            }
            return
        }

        // This is the second checkpoint, after the HTTP call. A newer round may have begun during
        // the request, and the stale cid is dropped without being saved.
        if (gen != generation.get()) {
            Logger.d("register result superseded, discard (gen=$gen)")
            return
        }

        // The comparison must happen before the overwrite below, or it would always be false.
        val cidChanged = prefs.cid != newCid
        prefs.cid = newCid
        prefs.lastToken = token
        prefs.lastChannel = channelType  // 锁定实际注册上的渠道，供 onNewToken 判定
        prefs.notifPermissionSnapshot = notifGranted
        finishRegistration(gen)
        Logger.i("registered ok, cid=$newCid channel=$channelType (changed=$cidChanged)")
        EventReporter.flushPendingOpen(context)
        // 只在 cid 首次到手或真的换号时才通知业务（避免 token 刷新导致重复回调）。
        if (cidChanged) {
            PushManager.getInstance().dispatchClientId(newCid)
        }
    }

    /** vendor SDK 返回 null 的统一处理：按 TOKEN_RETRY_DELAYS_MS 重新尝试取 token，用尽后尝试 FCM 兜底。 */
    private fun scheduleTokenRetry(
        appContext: Context,
        adapter: com.quaranor.sdk.vendor.VendorAdapter,
        gen: Int,
        tokenAttempt: Int,
        isFallback: Boolean,
    ) {
        // isFallback 表示当前 adapter 是 fallback 触发的 FCM——再 fallback 一次会死循环。
        // 0 起步索引——tokenAttempt=0 是首次尝试，重试间隔取 TOKEN_RETRY_DELAYS_MS[tokenAttempt]。
        val channelType = adapter.channelType
        // tokenAttempt 0 waits 10000 ms, 1 waits 60000 ms, and 2 runs out, so one adapter gets
        // three fetches in total.
        if (tokenAttempt < TOKEN_RETRY_DELAYS_MS.size) {
            val delay = TOKEN_RETRY_DELAYS_MS[tokenAttempt]
            Logger.w("fetch push token failed, channel=$channelType, retry #${tokenAttempt + 1} in ${delay}ms")
            // Retries stay on the forced FCM adapter only during fallback. Otherwise null makes
            // startRegister ask RomDetector to choose again.
            val forced: com.quaranor.sdk.vendor.VendorAdapter? =
                if (isFallback) adapter else null
            SdkExecutors.ioDelayed(delay) { startRegister(appContext, gen, tokenAttempt + 1, forced) }
        } else {
            // 重试用尽，日志给排查指引。
            Logger.w(
                "fetch push token failed after ${TOKEN_RETRY_DELAYS_MS.size + 1} attempts, channel=$channelType. " +
                    "排查顺序：①厂商 SDK 日志（小米看 XMPush、华为看 HMSSDK）是否报注册失败；" +
                    "②manifest 里该厂商的凭证 meta-data 是否配了、数字型 appId 有没有加 \\ 前缀；" +
                    "③若声明了厂商回调组件，检查它有没有被加上 android:permission 或写错 exported——" +
                    "那会让厂商系统进程投递不进来（见 docs/vendor-setup.md §7）"
            )
            // 兜底：FCM fallback（如可用）。
            if (!isFallback && channelType != CHANNEL_FCM) {
                val fcm = RomDetector.fcmAdapterIfAvailable(appContext)
                if (fcm != null) {
                    Logger.w("falling back to FCM after $channelType token failure")
                    startRegister(appContext, gen, 0, fcm)
                    return
                } else {
                    Logger.w("FCM unavailable (no GMS), will retry on next launch")
                }
            }
            // 注册彻底失败：清空快照。
            Prefs.get(appContext).notifPermissionSnapshot = null
            // This is reached when retries are used up and no fallback was started.
            finishRegistration(gen)
        }
    }

    /** 选渠道 → 取 token → 拿 cid 的入口。失败按 TOKEN_RETRY_DELAYS_MS 二次重试。 */
    private fun startRegister(
        appContext: Context,
        gen: Int,
        tokenAttempt: Int,
        forcedAdapter: com.quaranor.sdk.vendor.VendorAdapter? = null,
    ) {
        if (gen != generation.get()) {
            Logger.d("token fetch superseded by newer generation, abort (gen=$gen)")
            return
        }
        // A null forcedAdapter means normal selection. A non-null one comes only from the FCM
        // fallback path.
        val adapter = forcedAdapter ?: RomDetector.selectAdapter(appContext)
        if (adapter == null) {
            Logger.w("no available push channel (rom=${RomDetector.detectRom()}), register skipped")
            finishRegistration(gen)
            return
        }
        val onToken: (String?) -> Unit = { token ->
            if (token.isNullOrBlank()) {
                // forcedAdapter != null marks this call as part of the fallback, which stops a
                // second fallback.
                scheduleTokenRetry(appContext, adapter, gen, tokenAttempt, forcedAdapter != null)
            } else {
                // The callback may run on any thread the adapter chooses. register does a blocking
                // HTTP call, so it is moved onto the io thread.
                SdkExecutors.io { register(appContext, adapter.channelType, token, 0, gen) }
            }
        }
        // 主线程要求由 adapter 自报。
        val fetch: () -> Unit = {
            try {
                adapter.fetchToken(appContext, onToken)
            } catch (t: Throwable) {
                Logger.w("fetchToken(${adapter.channelType}) threw, treat as failure", t)
                // A throwing fetch goes down the same retry/fallback path as a null token.
                onToken(null)
            }
        }
        // SdkExecutors.main runs fetch inline when already on the main thread, and otherwise posts
        // it.
        if (adapter.requiresMainThreadInit) SdkExecutors.main(fetch) else fetch()
    }

    /**
     * 当前是否有在途注册。[onNewToken] 据此忽略换 token，避免并发打两次 cid 注册 HTTP。
     *
     * 带兜底：在途但已超过 [IN_FLIGHT_STALE_MS] 视作卡死，返回 false 放行新注册，
     * 防止一次未闭合的调用永久屏蔽注册。
     */
    fun isRegistrationInFlight(): Boolean {
        if (inFlightGeneration.get() == 0) return false
        // elapsedRealtime ignores wall-clock changes. After 10 minutes a marker that was never
        // cleared stops blocking new registrations.
        if (SystemClock.elapsedRealtime() - inFlightSince > IN_FLIGHT_STALE_MS) {
            Logger.w("in-flight registration looks stale, allow a new one")
            return false
        }
        return true
    }

    /**
     * vendor SDK 后台换 token 触发。
     *
     * 若已有绑定渠道（[Prefs.lastChannel]，上一次成功注册的真实渠道，含 fallback 后的），
     * 新 token 的渠道必须与之一致，否则忽略；已有在途注册时也忽略。
     * 通过判定后自增代际，用新 token 重新注册。
     */
    fun onNewToken(context: Context, channelType: String, token: String) {
        val appContext = context.applicationContext
        // The channel is put in upper case before it is compared with the bound channel, and that
        // form is what register sends and stores.
        val newChannel = channelType.uppercase()
        val prefs = Prefs.get(appContext)
        val boundChannel = prefs.lastChannel
        // A device with no stored lastChannel, never registered, accepts a token from any channel.
        if (boundChannel != null && boundChannel != newChannel) {
            Logger.i("ignore $newChannel token refresh, device is registered on $boundChannel")
            return
        }
        // 若此刻已有别的在途注册，让给它，避免并发。
        if (isRegistrationInFlight()) {
            Logger.i("ignore $newChannel token refresh, a registration is already in flight")
            return
        }
        val gen = generation.incrementAndGet()
        beginRegistration(gen)
        // The new token is used directly at attempt 0. There is no adapter fetch, so a failure
        // here retries only the cid backoff.
        SdkExecutors.io { register(appContext, newChannel, token, 0, gen) }
    }

    /** 在 initialize 后异步发起注册；自增代际，使旧一轮注册作废。 */
    fun registerAsync(context: Context) {
        val appContext = context.applicationContext
        // Unlike onNewToken, this path does not check for a registration in flight. Taking a new
        // generation supersedes whatever round is running.
        val gen = generation.incrementAndGet()
        beginRegistration(gen)
        SdkExecutors.io { startRegister(appContext, gen, 0) }
    }
}
