/*
 * Runnable that delivers a loaded splash ad: when a listener is set, it builds a SplashAd from the
 * activity, the creative with its cached image, the manager's event logger, the shared LogEvent
 * and the configured display mode, and passes it to onAdLoaded. SplashLoadTask posts it to the
 * main handler, so the SplashAd is created on that handler's thread.
 */
package com.welnolor.sdk.adx.internal;

import android.app.Activity;

import com.welnolor.sdk.adx.SplashAd;
import com.welnolor.sdk.adx.SplashAdListener;
import com.welnolor.sdk.adx.internal.log.LogEvent;
import com.welnolor.sdk.adx.internal.model.SplashCreative;

public final class SplashLoadedNotifier implements Runnable {
    public final AdManager manager;
    public final SplashAdListener listener;
    public final Activity activity;
    public final SplashCreative creative;
    public final LogEvent logEvent;

    public SplashLoadedNotifier(Activity activity, SplashAdListener listener, AdManager manager,
                         LogEvent logEvent, SplashCreative creative) {
        this.manager = manager;
        this.listener = listener;
        this.activity = activity;
        this.creative = creative;
        this.logEvent = logEvent;
    }

    @Override
    public final void run() {
        if (listener != null) {
            listener.onAdLoaded(new SplashAd(activity, creative, listener, manager.eventLogger, logEvent,
                    manager.config.getSplashDisplayMode()));
        }
    }
}
