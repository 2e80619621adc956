/*
 * Posted onto the tap hint view after the layout is built, it starts the hint pulse chain at cycle
 * zero, and animateHint then repeats it up to cycle five.
 */
package com.welnolor.sdk.adx.internal.view;

import android.view.View;
import android.widget.TextView;

public final class HintAnimationStarter implements Runnable {
    public final SplashAdView owner;
    public final View view;

    public HintAnimationStarter(SplashAdView owner, TextView view) {
        this.owner = owner;
        this.view = view;
    }

    public final void run() {
        SplashAdView.animateHint(this.owner, this.view, 0);
    }
}
