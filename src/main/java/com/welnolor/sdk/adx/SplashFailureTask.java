/*
 * Always reports INIT_FAILED whatever went wrong. The constructor fixes the code, and run passes
 * it with its message to onAdFailed on the main thread.
 */
package com.welnolor.sdk.adx;

/**
 * 在主线程以 {@link AdError#INIT_FAILED} 回调 {@link AdSdk#loadSplashAd} 的失败。
 */
public final class SplashFailureTask implements Runnable {
    public final SplashAdListener listener;
    public final int errorCode;

    public SplashFailureTask(SplashAdListener listener) {
        this.listener = listener;
        this.errorCode = AdError.INIT_FAILED;
    }

    @Override public final void run() {
        listener.onAdFailed(errorCode, AdError.messageOf(errorCode));
    }
}
