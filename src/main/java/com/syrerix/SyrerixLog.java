/*
 * Wraps android.util.Log so that each level method writes only while a single static switch is on.
 * Every message is prefixed with the calling thread's name and id so output from different threads
 * can be told apart. The switch starts false and changes only through enableLog, so nothing is
 * written until a caller turns it on.
 */
package com.syrerix;

import android.util.Log;

public class SyrerixLog {
    public static final String TAG = "Syrerix";
    private static final boolean VERBOSE = isLoggable(Log.VERBOSE);
    private static final boolean DEBUG = isLoggable(Log.DEBUG);
    private static final boolean INFO = isLoggable(Log.INFO);
    private static final boolean WARN = isLoggable(Log.WARN);
    private static final boolean ERROR = isLoggable(Log.ERROR);

    /**
     * Read on every call by all ten level methods; it is not volatile, so a change made on one
     * thread may not be seen at once by the others.
     */
    private static boolean mForceLog;

    public static void enableLog(boolean enable){
        mForceLog = enable;
    }

    private static boolean isLoggable(int level) {
        return mForceLog;
    }

    public static void v(String tag, String msg) {
        if (mForceLog) Log.v(tag, threadInfo() + msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (mForceLog) Log.v(tag, threadInfo() + msg, tr);
    }

    public static void d(String tag, String msg) {
        if (mForceLog) Log.d(tag, threadInfo() + msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (mForceLog) Log.d(tag, threadInfo() + msg, tr);
    }

    public static void i(String tag, String msg) {
        if (mForceLog) Log.i(tag, threadInfo() + msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (mForceLog) Log.i(tag, threadInfo() + msg, tr);
    }

    public static void w(String tag, String msg) {
        if (mForceLog) Log.w(tag, threadInfo() + msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (mForceLog) Log.w(tag, threadInfo() + msg, tr);
    }

    public static void e(String tag, String msg) {
        if (mForceLog) Log.e(tag, threadInfo() + msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (mForceLog) Log.e(tag, threadInfo() + msg, tr);
    }

    /**
     * 获取线程简要信息，用于多线程下调试。
     *
     * @return 线程名称（ID）
     */
    private static String threadInfo() {
        Thread t = Thread.currentThread();
        // A thread named worker with id 12 yields the prefix "worker-12 ", with a trailing space
        // so the message text follows.
        return (t.getName() + "-" + t.getId() + " ");
    }
}
