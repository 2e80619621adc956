/*
 * Splash callbacks; AdSdk reports a null Activity through onAdFailed with INIT_FAILED.
 */
package com.welnolor.sdk.adx;

public interface SplashAdListener {
    void onAdLoaded(SplashAd ad);

    void onAdFailed(int errorCode, String errorMessage);

    void onAdShow();

    void onAdClick();

    void onAdClose();

    /**
     * 开屏广告倒计时结束后的回调。
     */
    void onAdCountdownClose();
}
