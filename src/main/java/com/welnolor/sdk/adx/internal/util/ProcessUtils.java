/*
 * Finds the name of the running process and compares it with the package name to decide whether
 * the code runs in the app's main process. Three sources are tried in turn:
 * Application.getProcessName on API 28 and above, the first field of /proc/self/cmdline, and the
 * ActivityManager list of running processes matched by pid.
 */
package com.welnolor.sdk.adx.internal.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

public abstract class ProcessUtils {

    // A trimmed name made only of digits is not taken as a process name.
    private static String getCurrentProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (name != null) {
                String normalized = name.trim();
                if (normalized.length() > 0 && !TextUtils.isDigitsOnly(normalized)) {
                    return normalized;
                }
            }
        }
        String cmdline = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/cmdline"));
            String line = reader.readLine();
            if (line != null) {
                // Arguments in cmdline are separated by NUL characters, which readLine does not
                // split on, so text before the first NUL is the process name, as in
                // "com.example:remote\0...".
                int index = line.indexOf(0);
                cmdline = index >= 0 ? line.substring(0, index) : line.trim();
            }
        } catch (Exception ex) {
            cmdline = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    // Ignored.
                }
            }
        }
        if (cmdline != null && cmdline.length() > 0) {
            String normalized = cmdline.trim();
            if (normalized.length() > 0 && !TextUtils.isDigitsOnly(normalized)) {
                return normalized;
            }
        }
        try {
            int pid = Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // A name from this last source is returned without the blank or digits-only
                // checks; null means no source gave a name.
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo proc : processes) {
                        if (proc.pid == pid) {
                            return proc.processName;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Ignored.
        }
        return null;
    }

    /**
     * True only on an exact match, so a secondary process such as "pkg:remote", or a name that
     * could not be resolved, gives false.
     */
    public static boolean isMainProcess(Context context) {
        String mainProcessName = context.getPackageName();
        String currentProcessName = getCurrentProcessName(context);
        return mainProcessName.equals(currentProcessName);
    }
}
