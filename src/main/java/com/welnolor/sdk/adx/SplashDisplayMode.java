/*
 * Chooses whether SplashAd.show(Activity) launches SplashAdActivity; show(ViewGroup) ignores it.
 */
package com.welnolor.sdk.adx;

/**
 * 开屏广告的展示方式。
 */
public enum SplashDisplayMode {
    SDK_ACTIVITY,
    CUSTOM_VIEW
}
