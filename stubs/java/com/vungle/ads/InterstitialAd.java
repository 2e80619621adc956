// Stand-in for the Liftoff (Vungle) ads SDK (not served). No ad network here: initialising works and
// every load answers "no fill" through the listener the caller gives.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements BaseAd {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId, AdConfig config) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdFailedToLoad(this, new VungleError(10001, "No fill"));
            }
        });
    }

    public boolean canPlayAd() {
        return false;
    }

    public void play(Context context) {
    }
}
