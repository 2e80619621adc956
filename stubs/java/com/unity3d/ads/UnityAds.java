// Stand-in for Unity Ads and LevelPlay (not served). No ad network here: initialising works, every load
// answers "no fill" and every show "not ready" through the listener the caller gives; only when this is
// the first network the app asks for a rewarded ad (standin.PlaceholderAd) does its load fill, and its
// show puts a placeholder on the screen and reports the view completed once that closes.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import standin.PlaceholderAd;

public class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    public enum UnityAdsLoadError { NO_FILL }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        post(listener::onInitializationComplete);
    }

    private static final Set<String> loaded = new HashSet<>();

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        if (PlaceholderAd.fills("unity")) {
            loaded.add(placementId);
            post(() -> listener.onUnityAdsAdLoaded(placementId));
            return;
        }
        post(() -> listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill"));
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
        if (!loaded.remove(placementId)) {
            post(() -> listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "No ad loaded"));
            return;
        }
        listener.onUnityAdsShowStart(placementId);
        PlaceholderAd.show(activity, () -> listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED));
    }
}
