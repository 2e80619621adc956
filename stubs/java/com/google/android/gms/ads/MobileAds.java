// Stand-in for Google Mobile Ads (not served). No ad network here: initialising works, every load answers
// "no fill" through the callback the caller gives, and nothing is ever cached.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.preload.PreloadCallback;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import java.util.List;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        LoadAdError.post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public static void setAppMuted(boolean muted) {
    }

    /** nothing can be preloaded: each configuration is reported exhausted */
    public static void startPreload(Context context, List<PreloadConfiguration> configurations, PreloadCallback callback) {
        for (PreloadConfiguration configuration : configurations) {
            LoadAdError.post(() -> callback.onAdsExhausted(configuration));
        }
    }
}
