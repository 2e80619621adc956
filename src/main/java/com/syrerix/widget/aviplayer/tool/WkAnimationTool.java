/*
 * Static helpers that slide or scale a view in or out with the nineoldandroids animator classes.
 * Each call builds and starts its own AnimatorSet lasting time_ milliseconds, with offsets taken
 * from the view's width or height at that moment. Only translation or scale changes, never
 * visibility. Each animation starts from a fixed value, so the view jumps to that start before
 * moving.
 */
package com.syrerix.widget.aviplayer.tool;

import android.view.View;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class WkAnimationTool {
    //向左移动一个移动条的位置到 向左消失
    public static void moveToLeft(View mView, int time_) {
        AnimatorSet set = new AnimatorSet();
        set.cancel();
        // Example: a 200 px wide view goes from translationX 0 to -200, so its right edge ends
        // where its left edge began. A view not yet laid out has width 0 and does not move.
        ObjectAnimator translation = ObjectAnimator.ofFloat(mView, "translationX", new float[]{0.0F, -mView.getWidth()});
        set.playTogether(translation);
        set.setDuration(time_).start();
    }

    //向右移动一个移动条的位置到 向右消失
    public static void moveToRight(View mView, int time_) {
        AnimatorSet set = new AnimatorSet();
        set.cancel();
        // Mirror of moveToLeft; moveFromRight reverses it.
        ObjectAnimator translation = ObjectAnimator.ofFloat(mView, "translationX", new float[]{0.0F, mView.getWidth()});
        set.playTogether(translation);
        set.setDuration(time_).start();
    }

    //向上移动一个移动条的位置到 向上消失 true(显示变隐藏) false(隐藏变显示)
    public static void switchViewStateAtTopDirection(View mView, int time_, boolean isHide_TForShow_F_) {
        AnimatorSet set = new AnimatorSet();
        set.cancel();
        // true slides from 0 up to minus the height, and false slides from there back down to 0.
        if (isHide_TForShow_F_) {
            ObjectAnimator translation = ObjectAnimator.ofFloat(mView, "translationY", new float[]{0.0F, -mView.getHeight()});
            set.playTogether(translation);
        } else {
            ObjectAnimator translation = ObjectAnimator.ofFloat(mView, "translationY", new float[]{-mView.getHeight(), 0.0F});
            set.playTogether(translation);
        }



        set.setDuration(time_).start();
    }

    //向下移动一个移动条的位置到 向下消失 true(显示变隐藏) false(隐藏变显示)
    public static void switchViewStateAtBottomDirection(View mView, int time_, boolean isHide_TForShow_F_) {
        AnimatorSet set = new AnimatorSet();
        set.cancel();
        // true slides down by the height, and false slides from that offset back up to 0.
        if (isHide_TForShow_F_) {
            ObjectAnimator translation = ObjectAnimator.ofFloat(mView, "translationY", new float[]{0.0F, mView.getHeight()});
            set.playTogether(translation);
        } else {
            ObjectAnimator translation = ObjectAnimator.ofFloat(mView, "translationY", new float[]{mView.getHeight(), 0.0F});
            set.playTogether(translation);
        }
        set.setDuration(time_).start();
    }

    //向左下角缩小消失
    public static void moveToLeftBottom(View mView, int time_) {
        // 设置中心点
        mView.setPivotX(0.0f);
        // The pivot sits at the bottom-left corner, so the view shrinks toward it. The pivot stays
        // set after the animation and affects later scaling.
        mView.setPivotY((float) mView.getHeight());
        AnimatorSet set = new AnimatorSet();
        set.cancel();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mView, "scaleX", new float[]{1.0F, 0.0F});
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mView, "scaleY", new float[]{1.0F, 0.0F});
        set.playTogether(scaleX, scaleY);
        set.setDuration(time_).start();
    }

    //以左下角为中心放大出现
    public static void moveToRightTop(View mView, int time_) {
        // 设置中心点
        mView.setPivotX(0.0f);
        mView.setPivotY((float) mView.getHeight());
        AnimatorSet set = new AnimatorSet();
        set.cancel();
        // Grows from 0 to 1 about the bottom-left pivot, the same motion as moveFromLeftBottom.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mView, "scaleX", new float[]{0.0F, 1.0F});
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mView, "scaleY", new float[]{0.0F, 1.0F});
        set.playTogether(scaleX, scaleY);
        set.setDuration(time_).start();
    }

    // 从左侧移动出现
    public static void moveFromLeft(View mView, int time_) {
        AnimatorSet set = new AnimatorSet();
        set.cancel();
        // Starts one width to the left and slides to its laid-out position, undoing moveToLeft.
        ObjectAnimator translation = ObjectAnimator.ofFloat(mView, "translationX", new float[]{-mView.getWidth(), 0.0F});
        set.playTogether(translation);
        set.setDuration(time_).start();
    }

    // 从右侧移动出现
    public static void moveFromRight(View mView, int time_) {
        AnimatorSet set = new AnimatorSet();
        set.cancel();
        ObjectAnimator translation = ObjectAnimator.ofFloat(mView, "translationX", new float[]{mView.getWidth(), 0.0F});
        set.playTogether(translation);
        set.setDuration(time_).start();
    }

    //从左下角放大出现
    public static void moveFromLeftBottom(View mView, int time_) {
        // 设置中心点
        mView.setPivotX(0.0f);
        mView.setPivotY((float) mView.getHeight());
        AnimatorSet set = new AnimatorSet();
        set.cancel();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mView, "scaleX", new float[]{0.0F, 1.0F});
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mView, "scaleY", new float[]{0.0F, 1.0F});
        set.playTogether(scaleX, scaleY);
        set.setDuration(time_).start();
    }
}
