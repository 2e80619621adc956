// Stand-in for the Mintegral ads SDK (not served). No ad network here: initialising works and every load
// answers "no fill" through the listener the caller gives.
package com.mbridge.msdk.out;

import android.content.Context;

public class MBRewardVideoHandler {
    private final String unitId;
    private RewardVideoListener listener;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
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
        MBridgeIds.noFill(() -> {
            if (listener != null) {
                listener.onVideoLoadFail(new MBridgeIds(unitId), "No fill");
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }
}
