/*
 * Starts the next hint pulse after the 180 ms pause by calling animateHint with the previous cycle
 * plus one, so the chain ends after six pulses.
 */
package com.welnolor.sdk.adx.internal.view;

public final class NextAnimationTask implements Runnable {
    public final DelayedAnimationTask task;

    public NextAnimationTask(DelayedAnimationTask delayedAnimationTask) {
        this.task = delayedAnimationTask;
    }

    public final void run() {
        SplashAdView.animateHint(this.task.task.owner, this.task.task.view, this.task.task.index + 1);
    }
}
