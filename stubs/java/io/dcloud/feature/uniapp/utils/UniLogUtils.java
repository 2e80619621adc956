/* Stand-in for the uni-app runtime (DCloud), which no registry serves: only the members the plug-in uses. */
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

/** uni-app's log, written to Android's log. */
public class UniLogUtils {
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
