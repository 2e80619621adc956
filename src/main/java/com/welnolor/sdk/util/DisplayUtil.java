/*
 * Converts dp to pixels by the screen density, adding 0.5 to round to nearest: 10 dp at density
 * 2.75 gives 27.5 + 0.5, cast to 28.
 */
package com.welnolor.sdk.util;

import android.content.Context;

/**
 * dp to pixels.
 */
public class DisplayUtil {
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
