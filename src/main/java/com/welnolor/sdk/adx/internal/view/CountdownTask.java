/*
 * Drives the skip button's once-a-second countdown on the view's main-thread handler, reposting
 * itself until the counter reaches zero and then closing the ad. It returns silently when the view
 * is dismissed or the countdown is halted, so a pause is done by removing it from the handler and
 * setting countdownHalted.
 */
package com.welnolor.sdk.adx.internal.view;

import com.welnolor.sdk.adx.R;

public final class CountdownTask implements Runnable {
    public final SplashAdView view;

    public CountdownTask(SplashAdView splashAdView) {
        this.view = splashAdView;
    }

    public final void run() {
        if (this.view.dismissed) {
            return;
        }
        if (this.view.countdownHalted) {
            return;
        }
        if (this.view.skipView != null) {
            // The label shows the value before the decrement, so starting from 5 the runs show 5,
            // 4, 3, 2, 1 and then 0, and that last run closes the ad about five seconds after the
            // first.
            this.view.skipView.setText(this.view.getResources().getString(R.string.adp_adx_skip_countdown, new Object[]{Integer.valueOf(Math.max(this.view.countdownSeconds, 0))}));
        }
        if (this.view.countdownSeconds <= 0) {
            // The timeout reports onAdCountdownClose instead of the onAdClose that the skip button
            // sends, and removing the task keeps any stray pending copy from running.
            if (!this.view.dismissed) {
                this.view.dismissed = true;
                this.view.handler.removeCallbacks(this.view.countdownTask);
                if (this.view.listener != null) {
                    this.view.listener.onAdCountdownClose();
                }
                if (this.view.onDismiss != null) {
                    this.view.onDismiss.run();
                }
            }
            return;
        }
        SplashAdView adView = this.view;
        adView.countdownSeconds = adView.countdownSeconds - 1;
        this.view.handler.postDelayed(this, 1000);
    }
}
