// Stand-in for Amazon Publisher Services (not served). No bidding service here: every ad request
// answers "no fill" through the callback the caller gives.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class DTBAdView extends FrameLayout {
    private final DTBAdBannerListener listener;

    public DTBAdView(Context context, DTBAdBannerListener listener) {
        super(context);
        this.listener = listener;
    }

    /** a bid can never be had here, so whatever is fetched fails */
    public void fetchAd(Bundle renderingBundle) {
        listener.onAdFailed(this);
    }
}
