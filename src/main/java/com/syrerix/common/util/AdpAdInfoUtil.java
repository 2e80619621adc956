package com.syrerix.common.util;

import android.app.Activity;
import android.view.ViewGroup;

import com.syrerix.common.listener.NaxIncentiveAdListener;
import com.welnolor.sdk.ADPFeedAd;
import com.welnolor.sdk.ADPFeedAdView;
import com.welnolor.sdk.dto.AdError;

/**
 * Loads the ADP native ad of a placement (the device type) into a screen's ad container and reports
 * each step to the listener by the codes of NaxIncentiveAdListener, with 6 once the ad shows there.
 */
public class AdpAdInfoUtil {
    private static AdpAdInfoUtil instance;
    private ViewGroup container;

    public static synchronized AdpAdInfoUtil Build() {
        if (instance == null) {
            instance = new AdpAdInfoUtil();
        }
        return instance;
    }

    /**
     * @param type 0 for the live view, 1 for the message list; both take the same ad
     */
    public void initNativeExpressAD(Activity activity, String placementId, final ViewGroup container, int type, final NaxIncentiveAdListener listener) {
        this.container = container;
        new ADPFeedAd(activity, placementId, new ADPFeedAd.AdViewListener() {
            @Override
            public void onAdLoaded(ADPFeedAdView adView) {
                if (AdpAdInfoUtil.this.container != container) {
                    return;
                }
                container.removeAllViews();
                container.addView(adView);
                adView.render();
                listener.onIncentiveAdResult(6);
            }

            @Override
            public void onAdClicked(ADPFeedAdView adView) {
                listener.onIncentiveAdResult(5);
            }

            @Override
            public void onAdOpen(ADPFeedAdView adView) {
                listener.onIncentiveAdResult(3);
            }

            @Override
            public void onAdClose(ADPFeedAdView adView) {
                listener.onIncentiveAdResult(4);
            }

            @Override
            public void onAdFailed(AdError error) {
                listener.onIncentiveAdResult(2);
            }
        }).loadAd();
    }

    /** Takes the shown ad off the screen. */
    public void closeAd() {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public void Destroy() {
        closeAd();
        container = null;
    }
}
