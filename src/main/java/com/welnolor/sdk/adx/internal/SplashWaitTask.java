/*
 * Defers a splash load until SDK initialization settles by polling the AdManager flags that
 * SdkInitTask sets. It reposts itself on the main handler every 100 ms until one of three things
 * happens: init succeeds and the real load starts, init fails, or the timeout counted from
 * startTimeMillis runs out. The last two report an error to the listener.
 */
package com.welnolor.sdk.adx.internal;

import android.app.Activity;
import android.text.TextUtils;

import com.welnolor.sdk.adx.AdError;
import com.welnolor.sdk.adx.SplashAdListener;

public final class SplashWaitTask implements Runnable {
    public final AdManager manager;
    public final Activity activity;
    public final String placementId;
    public final long timeoutMillis;
    public final SplashAdListener listener;
    public final long startTimeMillis;

    public SplashWaitTask(AdManager manager, Activity activity, String placementId, long timeoutMillis,
                   SplashAdListener listener, long startTimeMillis) {
        this.manager = manager;
        this.activity = activity;
        this.placementId = placementId;
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
        this.startTimeMillis = startTimeMillis;
    }

    @Override
    public final void run() {
        if (manager.initialized) {
            // The original timeoutMillis is passed on, not the time left after waiting.
            manager.loadSplashAd(activity, placementId, timeoutMillis, listener);
        } else if (manager.initFailed) {
            // An error code of 0 is taken as unset and replaced by INIT_FAILED.
            int errorCode = manager.errorCode == 0
                    ? AdError.INIT_FAILED : manager.errorCode;
            String errorMessage = !TextUtils.isEmpty(manager.errorMessage)
                    ? manager.errorMessage : null;
            manager.notifyError(listener, errorCode);
        } else if (System.currentTimeMillis() - startTimeMillis >= timeoutMillis) {
            manager.notifyError(listener, AdError.NOT_INITIALIZED);
        } else {
            // Initialization still running: check again shortly
            manager.mainHandler.postDelayed(this, 100L);
        }
    }
}
