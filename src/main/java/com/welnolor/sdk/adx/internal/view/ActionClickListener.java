/*
 * Routes a tap on the bottom action button to the splash view's shared click handling, which logs,
 * notifies and opens the landing page.
 */
package com.welnolor.sdk.adx.internal.view;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final SplashAdView view;

    public ActionClickListener(SplashAdView splashAdView) {
        this.view = splashAdView;
    }

    public final void onClick(View v) {
        SplashAdView.handleClick(this.view);
    }
}
