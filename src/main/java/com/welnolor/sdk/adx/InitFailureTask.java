/*
 * Carries a listener and an AdError code to the main thread; run passes the code and its messageOf
 * text to onFailed. AdSdk posts this task only when the listener is non-null.
 */
package com.welnolor.sdk.adx;

/**
 * 在主线程回调 {@link AdSdk#init} 的校验失败。
 */
public final class InitFailureTask implements Runnable {
    public final AdSdkInitListener listener;
    public final int errorCode;

    public InitFailureTask(AdSdkInitListener listener, int errorCode) {
        this.listener = listener;
        this.errorCode = errorCode;
    }

    @Override public final void run() {
        listener.onFailed(errorCode, AdError.messageOf(errorCode));
    }
}
