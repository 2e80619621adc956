/*
 * Connects taps on the whole splash view, attached only in the CN locale, to the shared click
 * handler.
 */
package com.welnolor.sdk.adx.internal.view;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {
    public final SplashAdView view;

    public ViewClickListener(SplashAdView splashAdView) {
        this.view = splashAdView;
    }

    public final void onClick(View v) {
        SplashAdView.handleClick(this.view);
    }
}
