// Stand-in for Google Mobile Ads (not served). No ad network here: initialising works, every load answers
// "no fill" through the callback the caller gives, and nothing is ever cached.
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdFormat;

public class PreloadConfiguration {
    private final String adUnitId;
    private final AdFormat adFormat;

    PreloadConfiguration(String adUnitId, AdFormat adFormat) {
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdFormat getAdFormat() {
        return adFormat;
    }

    public static class Builder {
        private final String adUnitId;
        private final AdFormat adFormat;

        public Builder(String adUnitId, AdFormat adFormat) {
            this.adUnitId = adUnitId;
            this.adFormat = adFormat;
        }

        public PreloadConfiguration build() {
            return new PreloadConfiguration(adUnitId, adFormat);
        }
    }
}
