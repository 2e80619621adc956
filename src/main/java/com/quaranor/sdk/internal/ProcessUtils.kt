/*
 * Finds the current process name by trying three sources in turn, and treats the process named
 * after the package as the main one. Each source is wrapped in runCatching, so an exception or a
 * blank result just moves on to the next source.
 */
package com.quaranor.sdk.internal

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File

/**
 * 本进程判定。
 *
 * 依次尝试：运行在 API 28+ 时用 [Application.getProcessName]；然后读取
 * /proc/self/cmdline；最后回退到 [android.app.ActivityManager.getRunningAppProcesses]。
 */
internal object ProcessUtils {

    fun currentProcessName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Application.getProcessName is static and needs no context, but it exists only from
            // API 28.
            runCatching { Application.getProcessName() }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        }

        runCatching {
            // The trim drops the NUL terminator, and any whitespace, from both ends of cmdline.
            File("/proc/self/cmdline").readText().trim { it <= ' ' }
        }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }

        return runCatching {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val pid = android.os.Process.myPid()
            // Looks for this pid in the running-process list; the result is null if the list is
            // unavailable or has no match.
            am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
        }.getOrNull()
    }

    /**
     * 进程名取不到或等于包名时视为主进程，其他一律视为非主进程。
     */
    fun isMainProcess(context: Context): Boolean {
        val name = currentProcessName(context)
        // Null counts as main, so callers still do their main-process work when no name is found;
        // for example, a name of package plus ":push" counts as non-main.
        return name == null || name == context.packageName
    }
}
