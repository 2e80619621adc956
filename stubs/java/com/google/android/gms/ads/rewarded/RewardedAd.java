// Stand-in for Google Mobile Ads (not served). No ad network here: initialising works, every load answers
// "no fill" through the callback the caller gives, and nothing is ever cached; only a rewarded ad fills
// when this is the first network the app asks for one (standin.PlaceholderAd): shown, it reports the
// reward and puts a placeholder on the screen, whose closing dismisses it.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import standin.PlaceholderAd;

public abstract class RewardedAd {
    public static boolean isAdAvailable(Context context, String adUnitId) {
        return false;
    }

    public static RewardedAd pollAd(Context context, String adUnitId) {
        return null;
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        if (!PlaceholderAd.fills("google")) {
            LoadAdError.post(() -> callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.")));
            return;
        }
        LoadAdError.post(() -> callback.onAdLoaded(new RewardedAd() {
            private FullScreenContentCallback content = new FullScreenContentCallback() {
            };

            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
                content = callback;
            }

            @Override
            public void show(Activity activity, OnUserEarnedRewardListener listener) {
                content.onAdShowedFullScreenContent();
                content.onAdImpression();
                listener.onUserEarnedReward(new RewardItem() {
                    @Override
                    public int getAmount() {
                        return 1;
                    }

                    @Override
                    public String getType() {
                        return "";
                    }
                });
                PlaceholderAd.show(activity, content::onAdDismissedFullScreenContent);
            }
        }));
    }

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
