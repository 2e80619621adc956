// Stand-in for the Pangle ads SDK (not served). No ad network here: initialising works and every load
// answers "no fill" through the listener the caller gives; only when this is the first network the app
// asks for a rewarded ad (standin.PlaceholderAd) does it fill: shown, it reports the reward and puts a
// placeholder on the screen, whose closing dismisses it.
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

import standin.PlaceholderAd;

public abstract class PAGRewardedAd {
    public static void loadAd(String slotId, PAGRewardedRequest request, PAGRewardedAdLoadListener listener) {
        if (!PlaceholderAd.fills("pangle")) {
            PAGSdk.noFill(listener);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(new PAGRewardedAd() {
            private PAGRewardedAdInteractionListener interaction;

            @Override
            public void setAdInteractionListener(PAGRewardedAdInteractionListener listener) {
                interaction = listener;
            }

            @Override
            public void show(Activity activity) {
                interaction.onAdShowed();
                interaction.onUserEarnedReward(() -> 1);
                PlaceholderAd.show(activity, interaction::onAdDismissed);
            }
        }));
    }

    public abstract void setAdInteractionListener(PAGRewardedAdInteractionListener listener);

    public abstract void show(Activity activity);
}
