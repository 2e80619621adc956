/*
 * Runs one splash ad at a time through the singleton. initNativeAD stores the listener and clears
 * the finished flag, then the ADX callbacks show the ad once it loads. Failure, close and
 * countdown close all go to finish, which sends 4 only on its first call for a load. So a close
 * followed by a countdown close still reports once. Destroy drops the listener, after which
 * neither the show nor the end is reported.
 */
package com.syrerix.common.util;

import android.app.Activity;
import android.view.ViewGroup;

import com.syrerix.common.listener.NaxSplashAdListener;
import com.welnolor.sdk.adx.AdSdk;
import com.welnolor.sdk.adx.SplashAd;
import com.welnolor.sdk.adx.SplashAdListener;

/**
 * Loads the ADX splash ad and shows it in the given container, or full screen when there is none.
 * The listener hears 3 when it shows and 4, once, when it is over or failed.
 */
public class AdpAdSplashUtil {
    public static final String ADX_SPLASH_PLACEMENT_ID = "ADX_SPLASH_PLACEMENT_ID";
    private static AdpAdSplashUtil instance;
    /**
     * The callbacks read this field, not the parameter of their load, so a later initNativeAD or
     * Destroy redirects or silences callbacks still pending from an earlier load.
     */
    private NaxSplashAdListener listener;
    private boolean finished;

    public static synchronized AdpAdSplashUtil Build() {
        if (instance == null) {
            instance = new AdpAdSplashUtil();
        }
        return instance;
    }

    public void initNativeAD(final Activity activity, final ViewGroup container, NaxSplashAdListener listener) {
        this.listener = listener;
        finished = false;
        AdSdk.loadSplashAd(activity, ADX_SPLASH_PLACEMENT_ID, new SplashAdListener() {
            @Override
            public void onAdLoaded(SplashAd ad) {
                if (container == null) {
                    ad.show(activity);
                } else {
                    ad.show(container);
                }
            }

            @Override
            public void onAdFailed(int errorCode, String errorMessage) {
                finish();
            }

            @Override
            public void onAdShow() {
                if (AdpAdSplashUtil.this.listener != null) {
                    AdpAdSplashUtil.this.listener.onSplashAdResult(3);
                }
            }

            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdClose() {
                finish();
            }

            @Override
            public void onAdCountdownClose() {
                finish();
            }
        });
    }

    /**
     * finished is set only when a listener is present, so a finish with no listener leaves the
     * flag clear and a listener stored later can still hear 4.
     */
    private void finish() {
        if (!finished && listener != null) {
            finished = true;
            listener.onSplashAdResult(4);
        }
    }

    public void Destroy() {
        listener = null;
    }
}
