/*
 * Keeps at most one rewarded ad. initAD releases the previous ad, then creates and loads a new
 * one. Its callbacks forward each event as a result code, showing the ad right after reporting 1
 * on load. The reward callback sends 8, apart from close (4), so a caller can tell a watched ad
 * from a dismissed one. Once the field is null, Destroy does nothing.
 */
package com.syrerix.common.util;

import android.app.Activity;

import com.syrerix.common.listener.NaxIncentiveAdListener;
import com.welnolor.sdk.ADPRewarded;
import com.welnolor.sdk.dto.AdError;

/**
 * Loads an ADP rewarded ad, shows it as soon as it is there, and reports each step to the listener
 * by the codes of NaxIncentiveAdListener.
 */
public class IncentiveAdUtil {
    public static final String ADP_REWARD_UNIT_ID = "ADP_REWARD_UNIT_ID";
    private static IncentiveAdUtil instance;
    private ADPRewarded rewarded;

    public static synchronized IncentiveAdUtil Build() {
        if (instance == null) {
            instance = new IncentiveAdUtil();
        }
        return instance;
    }

    public void initAD(final Activity activity, final NaxIncentiveAdListener listener) {
        // Releasing first means the field never refers to an older ad once the new one is made.
        Destroy();
        final ADPRewarded ad = new ADPRewarded(activity);
        rewarded = ad;
        ad.setAdUnitId(ADP_REWARD_UNIT_ID);
        ad.setAdViewListener(new ADPRewarded.AdViewListener() {
            @Override
            public void onAdLoaded() {
                listener.onIncentiveAdResult(1);
                // The local ad is shown rather than the field, so this load's ad is shown even
                // after a later initAD has replaced the field.
                ad.show(activity);
            }

            @Override
            public void onAdFailed(AdError error) {
                listener.onIncentiveAdResult(2);
            }

            @Override
            public void onAdOpen() {
                listener.onIncentiveAdResult(3);
            }

            @Override
            public void onAdClose() {
                listener.onIncentiveAdResult(4);
            }

            @Override
            public void onAdClicked() {
                listener.onIncentiveAdResult(5);
            }

            @Override
            public void onUserEarnedReward() {
                listener.onIncentiveAdResult(8);
            }
        });
        ad.loadAd();
    }

    public void Destroy() {
        if (rewarded != null) {
            rewarded.destroy();
            rewarded = null;
        }
    }
}
