/*
 * Sends taps on the full-screen creative image to the splash view's shared click handler, which
 * logs, notifies and opens the landing page.
 */
package com.welnolor.sdk.adx.internal.view;

import android.view.View;

public final class ImageClickListener implements View.OnClickListener {
    public final SplashAdView view;

    public ImageClickListener(SplashAdView splashAdView) {
        this.view = splashAdView;
    }

    public final void onClick(View v) {
        SplashAdView.handleClick(this.view);
    }
}
