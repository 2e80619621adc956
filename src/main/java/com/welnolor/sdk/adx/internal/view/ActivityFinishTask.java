/*
 * Serves as the splash view's dismiss callback: it marks the close as already reported, so
 * onDestroy sends no second onAdClose, then finishes the hosting activity.
 */
package com.welnolor.sdk.adx.internal.view;

public final class ActivityFinishTask implements Runnable {
    public final SplashAdActivity activity;

    public ActivityFinishTask(SplashAdActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        activity.closeNotified = true;
        this.activity.finish();
    }
}
