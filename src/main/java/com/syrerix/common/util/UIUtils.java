package com.syrerix.common.util;

import android.content.Context;

/**
 * Sizes in the given context's density.
 */
public class UIUtils {
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
