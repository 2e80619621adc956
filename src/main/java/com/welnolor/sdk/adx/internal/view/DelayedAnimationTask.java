/*
 * Runs when a hint pulse's restore animation ends and waits 180 ms on the view's handler before
 * starting the next pulse.
 */
package com.welnolor.sdk.adx.internal.view;

public final class DelayedAnimationTask implements Runnable {
    public final BounceAnimationTask task;

    public DelayedAnimationTask(BounceAnimationTask bounceAnimationTask) {
        this.task = bounceAnimationTask;
    }

    public final void run() {
        this.task.owner.handler.postDelayed(new NextAnimationTask(this), 180);
    }
}
