/*
 * Static hooks that accept a dynamic render callback and return at once, never storing or invoking
 * it.
 */
package ui.dynamicrender;

import android.content.Context;

import com.jd.ad.sdk.bl.dynamicrender.DynamicRenderView;

public final class DynamicRenderCallbacks {

    public static void registerCallback(DynamicRenderView.IDynamicRenderCallback callback) {
    }

    /**
     * The context is accepted but never read.
     */
    public static void registerCallbackWithContext(DynamicRenderView.IDynamicRenderCallback callback, Context context) {
    }
}
