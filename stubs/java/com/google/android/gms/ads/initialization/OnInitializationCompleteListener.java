// Stand-in for Google Mobile Ads (not served). No ad network here: initialising works, every load answers
// "no fill" through the callback the caller gives, and nothing is ever cached.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
