// Stand-in for the Mintegral ads SDK (not served). No ad network here: initialising works and every load
// answers "no fill" through the listener the caller gives; only when this is the first network the app
// asks for a rewarded ad (standin.PlaceholderAd) does the video fill: shown, it reports the view
// completed and closes once its placeholder does.
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import standin.PlaceholderAd;

public class MBRewardVideoHandler {
    private final Context context;
    private final String unitId;
    private RewardVideoListener listener;
    private boolean ready;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        this.context = context;
        this.unitId = unitId;
    }

    public void playVideoMute(int mute) {
    }

    public void setRewardPlus(boolean plus) {
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        ready = PlaceholderAd.fills("mintegral");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null && ready) {
                listener.onVideoLoadSuccess(new MBridgeIds(unitId));
            } else if (listener != null) {
                listener.onVideoLoadFail(new MBridgeIds(unitId), "No fill");
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        ready = false;
        MBridgeIds ids = new MBridgeIds(unitId);
        listener.onAdShow(ids);
        listener.onVideoComplete(ids);
        PlaceholderAd.show(context, () -> listener.onAdClose(ids, new RewardInfo()));
    }
}
