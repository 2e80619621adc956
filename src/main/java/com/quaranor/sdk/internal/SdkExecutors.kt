/*
 * Runs SDK background work on one daemon thread, so immediate and delayed io tasks, including
 * registration retries, run one at a time in submission and schedule order. main puts work on the
 * UI thread when needed. The daemon flag means this thread does not keep the JVM alive.
 */
package com.quaranor.sdk.internal

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * SDK 内部统一线程调度：单线程 IO 调度器（守护线程）+ 主线程入口。
 */
internal object SdkExecutors {

    private val io: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "quaranor-io").apply { isDaemon = true }
        }

    private val mainHandler = Handler(Looper.getMainLooper())

    fun io(block: () -> Unit) {
        io.execute {
            try {
                // Errors are caught and logged so a failing task does not propagate out of the
                // runnable.
                block()
            } catch (t: Throwable) {
                Logger.w("io task failed", t)
            }
        }
    }

    /** 延迟调度——用于注册失败后的指数退避重试，避免在同一 io 线程里递归 sleep。 */
    fun ioDelayed(delayMs: Long, block: () -> Unit) {
        io.schedule(
            Runnable {
                try {
                    block()
                } catch (t: Throwable) {
                    Logger.w("delayed io task failed", t)
                }
            },
            delayMs,
            TimeUnit.MILLISECONDS
        )
    }

    fun main(block: () -> Unit) {
        // Running inline on the main thread avoids an extra hop through the message queue.
        if (Looper.myLooper() === Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
