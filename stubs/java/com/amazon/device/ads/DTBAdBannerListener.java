// Stand-in for Amazon Publisher Services (not served). No bidding service here: every ad request
// answers "no fill" through the callback the caller gives.
package com.amazon.device.ads;

import android.view.View;

public interface DTBAdBannerListener {
    void onAdLoaded(View view);

    void onAdFailed(View view);

    void onAdOpen(View view);

    void onAdClosed(View view);

    void onAdClicked(View view);

    void onAdLeftApplication(View view);

    void onImpressionFired(View view);
}
