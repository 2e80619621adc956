package com.syrerix.widget.aviplayer.tool;

import android.util.Log;

/**
 * Log lines of the player screens under one tag.
 */
public class WkLog {
    private static final String TAG = "WkLog";

    public static void showLog(String msg) {
        Log.i(TAG, msg);
    }

    public static void showErrorLog(String msg) {
        Log.e(TAG, msg);
    }
}
