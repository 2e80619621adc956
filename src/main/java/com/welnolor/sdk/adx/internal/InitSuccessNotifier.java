/*
 * Runnable that tells an init listener that initialization succeeded; SdkInitTask posts it to
 * manager.mainHandler so the callback runs on that handler's thread.
 */
package com.welnolor.sdk.adx.internal;

import com.welnolor.sdk.adx.AdSdkInitListener;

public final class InitSuccessNotifier implements Runnable {
    public final AdSdkInitListener listener;

    public InitSuccessNotifier(AdSdkInitListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.onSuccess();
    }
}
