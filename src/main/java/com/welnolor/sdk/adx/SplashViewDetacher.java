/*
 * On run, removes the SplashAd's current cachedView from its ViewGroup parent. It does nothing
 * when no view exists or the view is not attached to a ViewGroup.
 */
package com.welnolor.sdk.adx;

import android.view.ViewGroup;

/**
 * 将开屏广告 View 从其父容器中移除。
 */
public final class SplashViewDetacher implements Runnable {
    public final SplashAd splashAd;

    public SplashViewDetacher(SplashAd splashAd) { this.splashAd = splashAd; }

    @Override public final void run() {
        if (splashAd.cachedView != null && splashAd.cachedView.getParent() instanceof ViewGroup) {
            ((ViewGroup) splashAd.cachedView.getParent()).removeView(splashAd.cachedView);
        }
    }
}
