package com.syrerix.common.sdk;

import android.app.Activity;
import android.content.Context;

/**
 * Gathers the user's consent before Google Mobile Ads are requested. Stand-in: Google's User
 * Messaging Platform, which would ask for it, is not served, and with no consent service consent is
 * never required: gathering ends at once with no form and no error, and ads may be requested, as
 * where no consent is needed.
 */
public final class GoogleMobileAdsConsentManager {
    private static GoogleMobileAdsConsentManager instance;

    public interface OnConsentGatheringCompleteListener {
        /** error is null when consent was gathered or not needed */
        void consentGatheringComplete(String error);
    }

    private GoogleMobileAdsConsentManager() {
    }

    public static synchronized GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleMobileAdsConsentManager();
        }
        return instance;
    }

    public void gatherConsent(Activity activity, OnConsentGatheringCompleteListener listener) {
        listener.consentGatheringComplete(null);
    }

    public boolean canRequestAds() {
        return true;
    }
}
