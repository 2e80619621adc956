package com.welnolor.sdk;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A loaded feed ad; render() puts it on screen once the view is in the layout.
 */
public class ADPFeedAdView extends FrameLayout {
    private final ADPBannerView bannerView;

    ADPFeedAdView(Context context, ADPBannerView bannerView) {
        super(context);
        this.bannerView = bannerView;
    }

    public void render() {
        if (bannerView.getParent() == null) {
            addView(bannerView);
        }
        bannerView.resume();
    }
}
