/*
 * Records a single impression for the splash view once at least three quarters of its area is on
 * screen, checking again every 300 ms until then. The impressionSent flag limits it to one log
 * entry even if the task runs again.
 */
package com.welnolor.sdk.adx.internal.view;

import com.welnolor.sdk.adx.internal.log.LogEvent;
import com.welnolor.sdk.adx.internal.log.SlsLogger;

public final class ImpressionTask implements Runnable {
    public final SplashAdView view;

    public ImpressionTask(SplashAdView splashAdView) {
        this.view = splashAdView;
    }

    public final void run() {
        if (this.view.impressionSent) {
            return;
        }
        if (SplashAdView.visibleRatioOf(this.view) >= 0.75f) {
            this.view.impressionSent = true;
            if (this.view.logger != null) {
                // All counters are reset except impressionCount, so this entry counts as exactly
                // one impression and nothing else.
                LogEvent entry = this.view.logEntry.copy();
                entry.requestCount = 0;
                entry.fillCount = 0;
                entry.impressionCount = 1;
                entry.clickCount = 0;
                ((SlsLogger) this.view.logger).log(entry);
            }
        } else {
            this.view.handler.postDelayed(this, 300);
        }
    }
}
