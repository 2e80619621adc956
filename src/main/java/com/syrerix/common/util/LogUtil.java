/*
 * Gives static log entry points at the d, e, i, v and w levels, each in an untagged form that
 * forwards to the tagged form with the fixed tag. Every tagged call advances one shared static
 * counter through getLogPrefix and does nothing else with the tag or message.
 */
package com.syrerix.common.util;

/**
 * 日志工具，每条日志带有在 1 到 999 之间循环的序号前缀。
 */
public class LogUtil {
    private static final boolean mDebug = false;
    private static final String TAG = "takeout";
    private static int logId = 0;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        getLogPrefix();
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        getLogPrefix();
    }

    /**
     * Counter runs 1 to 999: at 999 the next increment gives 1000, which is reset to 1, so that
     * call returns "(1). ". The very first call returns "(1). " too, since the field starts at 0.
     */
    private static String getLogPrefix() {
        logId++;
        if (logId >= 1000) {
            logId = 1;
        }
        return "(" + logId + "). ";
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        getLogPrefix();
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        getLogPrefix();
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        getLogPrefix();
    }

}
