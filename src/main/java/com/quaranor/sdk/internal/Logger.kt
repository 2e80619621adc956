/*
 * Writes to logcat under one tag. Only debug messages depend on debuggable, and info and warning
 * messages are always emitted.
 */
package com.quaranor.sdk.internal

import android.util.Log

/** SDK 内部日志：debug 级别受 debuggable 开关控制，默认静默。 */
internal object Logger {

    private const val TAG = "QuaraNor"

    @Volatile
    var debuggable: Boolean = false

    fun d(message: String) {
        if (debuggable) Log.d(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun w(message: String, tr: Throwable? = null) {
        Log.w(TAG, message, tr)
    }
}
