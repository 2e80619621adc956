/*
 * Handles taps on the skip button. The first tap marks the view dismissed, stops the countdown,
 * reports onAdClose and runs the dismiss callback; later taps do nothing.
 */
package com.welnolor.sdk.adx.internal.view;

import android.view.View;

public final class SkipClickListener implements View.OnClickListener {
    public final SplashAdView view;

    public SkipClickListener(SplashAdView splashAdView) {
        this.view = splashAdView;
    }

    public final void onClick(View v) {
        if (!this.view.dismissed) {
            this.view.dismissed = true;
            this.view.handler.removeCallbacks(this.view.countdownTask);
            if (this.view.listener != null) {
                this.view.listener.onAdClose();
            }
            if (this.view.onDismiss != null) {
                this.view.onDismiss.run();
            }
        }
    }
}
