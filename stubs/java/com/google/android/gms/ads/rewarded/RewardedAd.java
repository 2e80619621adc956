// Stand-in for Google Mobile Ads (not served). No ad network here: initialising works, every load answers
// "no fill" through the callback the caller gives, and nothing is ever cached.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {
    public static boolean isAdAvailable(Context context, String adUnitId) {
        return false;
    }

    public static RewardedAd pollAd(Context context, String adUnitId) {
        return null;
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        LoadAdError.post(() -> callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.")));
    }

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
