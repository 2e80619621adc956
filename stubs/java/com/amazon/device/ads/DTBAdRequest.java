// Stand-in for Amazon Publisher Services (not served). No bidding service here: every ad request
// answers "no fill" through the callback the caller gives.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {
    }

    public void setRefreshFlag(boolean refresh) {
    }

    public void setSizes(DTBAdSize... sizes) {
    }

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No fill")));
    }
}
