// Stand-in for the Pangle ads SDK (not served). No ad network here: initialising works and every load
// answers "no fill" through the listener the caller gives.
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public abstract class PAGInterstitialAd {
    public static void loadAd(String slotId, PAGInterstitialRequest request, PAGInterstitialAdLoadListener listener) {
        PAGSdk.noFill(listener);
    }

    public abstract void setAdInteractionListener(PAGInterstitialAdInteractionListener listener);

    public abstract void show(Activity activity);
}
