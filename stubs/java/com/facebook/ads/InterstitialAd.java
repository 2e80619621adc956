// Stand-in for the Facebook Audience Network SDK (not served): the code only keeps and destroys these ads.
package com.facebook.ads;

public class InterstitialAd {
    public void destroy() {
    }
}
