/*
 * Runnable that reports a failed SDK initialization to a listener, always with the INIT_FAILED
 * code and the message AdError gives for that code; SdkInitTask posts it to the main handler.
 */
package com.welnolor.sdk.adx.internal;

import com.welnolor.sdk.adx.AdError;
import com.welnolor.sdk.adx.AdSdkInitListener;

public final class InitFailureNotifier implements Runnable {
    public final AdSdkInitListener listener;
    public final int errorCode;

    public InitFailureNotifier(AdSdkInitListener listener) {
        this.listener = listener;
        this.errorCode = AdError.INIT_FAILED;
    }

    @Override
    public final void run() {
        listener.onFailed(errorCode, AdError.messageOf(errorCode));
    }
}
