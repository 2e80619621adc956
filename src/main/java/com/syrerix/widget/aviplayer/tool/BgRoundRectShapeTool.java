/*
 * Builds a solid RoundRectShape, with no inner cutout, from four per-corner radii.
 */
package com.syrerix.widget.aviplayer.tool;

import android.graphics.drawable.shapes.RoundRectShape;

public class BgRoundRectShapeTool {
    public static RoundRectShape getRoundRectShap(int LeftTopNum, int rightTopNum, int rightBottomNum, int rightLeftNum) {
        // Holds x and y radius pairs in the order top-left, top-right, bottom-right, bottom-left.
        // A value of zero or less leaves that corner square, and the fourth argument sets the
        // bottom-left corner.
        float[] outerRadii = new float[8];
        if (LeftTopNum > 0)
            outerRadii[0] = outerRadii[1] = LeftTopNum;
        if (rightTopNum > 0)
            outerRadii[2] = outerRadii[3] = rightTopNum;
        if (rightBottomNum > 0)
            outerRadii[4] = outerRadii[5] = rightBottomNum;
        if (rightLeftNum > 0)
            outerRadii[6] = outerRadii[7] = rightLeftNum;
        return new RoundRectShape(outerRadii, null, null);
    }
}
