package com.syrerix.common.listener;

/**
 * Splash ad results for the splash screen: 3 the ad shows (its skip label may show), 4 the ad is
 * over or there is none (go on).
 */
public interface NaxSplashAdListener {
    void onSplashAdResult(Object data);
}
