/* Stand-in for the uni-app runtime (DCloud, with its Weex log), which no registry serves: only the members the plug-in uses. */
package com.taobao.weex.utils;

import android.util.Log;

/** Weex's log, written to Android's log. */
public class WXLogUtils {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
