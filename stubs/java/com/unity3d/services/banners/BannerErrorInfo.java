// Stand-in for Unity Ads and LevelPlay (not served). No ad network here: initialising works, every load
// answers "no fill" and every show "not ready" through the listener the caller gives.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public final String errorMessage;

    public BannerErrorInfo(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
