/*
 * Runnable that reports a splash load failure with the given error code and the message AdError
 * maps it to; the listener must be non-null when it runs.
 */
package com.welnolor.sdk.adx.internal;

import com.welnolor.sdk.adx.AdError;
import com.welnolor.sdk.adx.SplashAdListener;

public final class SplashFailedNotifier implements Runnable {
    public final SplashAdListener listener;
    public final int errorCode;

    public SplashFailedNotifier(SplashAdListener listener, int errorCode) {
        this.listener = listener;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        listener.onAdFailed(errorCode, AdError.messageOf(errorCode));
    }
}
