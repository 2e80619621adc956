/*
 * Builds a rounded-rectangle background that changes color on press: both shapes use the same
 * radius on all four corners, and the pressed color shows only while the view is pressed.
 */
package com.syrerix.widget.dialog.bean;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;

import com.syrerix.widget.aviplayer.tool.BgRoundRectShapeTool;

/**
 * 圆角背景，按下与正常状态使用不同颜色
 */
public class BgDrawable extends StateListDrawable {
    public BgDrawable(int mRadius, int colorNomal, int colorPress) {
        ShapeDrawable pressDrawable = new ShapeDrawable(BgRoundRectShapeTool.getRoundRectShap(mRadius, mRadius, mRadius, mRadius));
        pressDrawable.getPaint().setColor(colorPress);

        ShapeDrawable normalDrawable = new ShapeDrawable(BgRoundRectShapeTool.getRoundRectShap(mRadius, mRadius, mRadius, mRadius));
        normalDrawable.getPaint().setColor(colorNomal);

        // A negative attribute id matches the not-pressed state, so one of the two shapes applies
        // in every state.
        addState(new int[]{android.R.attr.state_pressed}, pressDrawable);
        addState(new int[]{-android.R.attr.state_pressed}, normalDrawable);
    }
}
