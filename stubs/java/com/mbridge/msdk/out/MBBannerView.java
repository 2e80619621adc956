// Stand-in for the Mintegral ads SDK (not served). No ad network here: initialising works and every load
// answers "no fill" through the listener the caller gives.
package com.mbridge.msdk.out;

import android.content.Context;
import android.widget.FrameLayout;

public class MBBannerView extends FrameLayout {
    private BannerAdListener listener;
    private String unitId;

    public MBBannerView(Context context) {
        super(context);
    }

    public void init(BannerSize size, String placementId, String unitId) {
        this.unitId = unitId;
    }

    public void setAllowShowCloseBtn(boolean allow) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        MBridgeIds.noFill(() -> {
            if (listener != null) {
                listener.onLoadFailed(new MBridgeIds(unitId), "No fill");
            }
        });
    }

    public void release() {
    }
}
