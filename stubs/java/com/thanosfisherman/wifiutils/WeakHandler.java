/* Stand-in for the WifiUtils library's WeakHandler (library not served): a handler whose posts run on the main looper. */
package com.thanosfisherman.wifiutils;

import android.os.Handler;
import android.os.Looper;

public class WeakHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
