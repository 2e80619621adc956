/*
 * Runs the second half of one hint pulse. It restores the hint view to full scale, position and
 * opacity over 320 ms, then hands off to a delayed task that starts the next pulse, carrying the
 * same cycle index.
 */
package com.welnolor.sdk.adx.internal.view;

import android.view.View;

public final class BounceAnimationTask implements Runnable {
    public final int index;
    public final SplashAdView owner;
    public final View view;

    public BounceAnimationTask(SplashAdView owner, View view, int index) {
        this.owner = owner;
        this.view = view;
        this.index = index;
    }

    public final void run() {
        this.view.animate().scaleX(1.0f).scaleY(1.0f).translationY(0.0f).alpha(1.0f).setDuration(320).withEndAction(new DelayedAnimationTask(this)).start();
    }
}
