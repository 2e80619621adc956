/*
 * Checks every 300 ms from attachment until at least 75% of the splash view is visible, then calls
 * show; it stops once the view is shown or has no window.
 */
package com.welnolor.sdk.adx.internal.view;

public final class VisibilityCheckTask implements Runnable {
    public final SplashAdView view;

    public VisibilityCheckTask(SplashAdView splashAdView) {
        this.view = splashAdView;
    }

    public final void run() {
        if (this.view.shown) {
            return;
        }
        if (SplashAdView.visibleRatioOf(this.view) >= 0.75f) {
            this.view.show();
        } else if (this.view.getWindowToken() != null) {
            this.view.handler.postDelayed(this, 300);
        }
    }
}
