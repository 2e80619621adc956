package com.syrerix.common.util;

import android.content.res.Resources;

/**
 * Screen sizes without a Context.
 */
public class ScreeUtils {
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
