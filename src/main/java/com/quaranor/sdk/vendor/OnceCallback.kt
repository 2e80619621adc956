package com.quaranor.sdk.vendor

import com.quaranor.sdk.internal.SdkExecutors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 保证只投递一次的 token 回调包装。
 *
 * 超时任务与 done 标志配合：
 *  - callback 被首次投递就立即置 true，后续任何投递（成功、超时）都被丢弃；
 *  - 超时到期时若 done 已 true，不再触发回调；否则以 null 投递。
 */
class OnceCallback(
    timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val callback: (String?) -> Unit,
) {
    private val done = AtomicBoolean(false)

    init {
        SdkExecutors.ioDelayed(timeoutMs) { complete(null) }
    }

    /** 投递 token，空白 token 视为 null。幂等。 */
    fun complete(token: String?) {
        // Only the first caller flips done to true, so a late token after the timeout, or the
        // timeout after a token, is dropped.
        if (done.compareAndSet(false, true)) {
            callback(token?.takeIf { it.isNotBlank() })
        }
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 10_000L
    }
}
