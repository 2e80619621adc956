package com.welnolor.sdk;

import android.app.Activity;

import com.welnolor.sdk.dto.AdError;

/**
 * A feed ad for a list: the ADP banner unit of the given id, handed over as an ADPFeedAdView once
 * one of its networks fills it.
 */
public class ADPFeedAd {
    private final Activity activity;
    private final String adUnitId;
    private final AdViewListener listener;

    public ADPFeedAd(Activity activity, String adUnitId, AdViewListener listener) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /** May be called from any thread: the ad's view is made and loaded on the activity's main thread. */
    public void loadAd() {
        activity.runOnUiThread(this::load);
    }

    private void load() {
        ADPBannerView bannerView = new ADPBannerView(activity);
        final ADPFeedAdView feedView = new ADPFeedAdView(activity, bannerView);
        bannerView.setAdUnitId(adUnitId);
        bannerView.setAdViewListener(new ADPBannerView.AdViewListener() {
            @Override
            public void onAdLoaded(ADPBannerView adView) {
                listener.onAdLoaded(feedView);
            }

            @Override
            public void onAdFailed(ADPBannerView adView, AdError adError) {
                listener.onAdFailed(adError);
            }

            @Override
            public void onAdClicked(ADPBannerView adView) {
                listener.onAdClicked(feedView);
            }

            @Override
            public void onAdOpen(ADPBannerView adView) {
                listener.onAdOpen(feedView);
            }

            @Override
            public void onAdClose(ADPBannerView adView) {
                listener.onAdClose(feedView);
            }
        });
        bannerView.loadAd();
    }

    public interface AdViewListener {
        void onAdLoaded(ADPFeedAdView adView);

        void onAdClicked(ADPFeedAdView adView);

        void onAdOpen(ADPFeedAdView adView);

        void onAdClose(ADPFeedAdView adView);

        void onAdFailed(AdError error);
    }
}
