package com.syrerix.common.util;

import android.os.SystemClock;

import com.chad.library.adapter4.BaseQuickAdapter;

/**
 * Lets an item click through only when it names an item of the adapter and does not repeat a click
 * of less than half a second ago.
 */
public class AdapterClickSafeHelper {
    private static final long MIN_INTERVAL_MS = 500;
    private static long lastClickMs;

    public static boolean safeClickWithItem(BaseQuickAdapter<?, ?> adapter, int position) {
        if (adapter == null || position < 0 || position >= adapter.getItems().size() || adapter.getItem(position) == null) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        if (lastClickMs != 0 && now - lastClickMs < MIN_INTERVAL_MS) {
            return false;
        }
        lastClickMs = now;
        return true;
    }
}
