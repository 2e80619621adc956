// Stand-in for Google Mobile Ads (not served). No ad network here: initialising works, every load answers
// "no fill" through the callback the caller gives, and nothing is ever cached.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public class AdManagerAdRequest extends AdRequest {
    public static class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
