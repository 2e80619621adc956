/*
 * Wraps one PopupWindow that the nested builder configures step by step, with create installing
 * the dismiss handler last. showAtLocation first lowers the host activity's window alpha when
 * dimming is on. The handler from create puts it back to 1 however the popup closes. A builder
 * that skips create returns no window, and without that handler the alpha is never restored and
 * the caller's dismiss listener never runs.
 */
package com.syrerix.common.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A PopupWindow set up through PopupWindowBuilder; it can dim the activity behind it while shown.
 */
public class CustomPopWindow {
    private final Context context;
    private final PopupWindow popupWindow;
    private boolean backgroundDark;
    /**
     * Used only when backgroundDark is on; 0.7 leaves the activity at 70% opacity behind the
     * popup.
     */
    private float bgDarkAlpha = 0.7f;
    /**
     * Held here rather than given to the PopupWindow, so the handler set in create can reset the
     * alpha before calling it.
     */
    private PopupWindow.OnDismissListener onDismissListener;

    private CustomPopWindow(Context context) {
        this.context = context;
        this.popupWindow = new PopupWindow(context);
    }

    public CustomPopWindow showAtLocation(View parent, int gravity, int x, int y) {
        // Alpha is written before the popup appears; with dimming off this writes 1, which clears
        // any dimming left from an earlier showing.
        setWindowAlpha(backgroundDark ? bgDarkAlpha : 1f);
        popupWindow.showAtLocation(parent, gravity, x, y);
        return this;
    }

    public void dissmiss() {
        popupWindow.dismiss();
    }

    private void setWindowAlpha(float alpha) {
        // Only an Activity has a window to dim; with any other context the popup still shows, just
        // without dimming.
        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = alpha;
            window.setAttributes(params);
        }
    }

    public static class PopupWindowBuilder {
        private final CustomPopWindow window;

        public PopupWindowBuilder(Context context) {
            window = new CustomPopWindow(context);
        }

        public PopupWindowBuilder setView(View view) {
            window.popupWindow.setContentView(view);
            return this;
        }

        public PopupWindowBuilder setFocusable(boolean focusable) {
            window.popupWindow.setFocusable(focusable);
            return this;
        }

        public PopupWindowBuilder setOutsideTouchable(boolean touchable) {
            window.popupWindow.setOutsideTouchable(touchable);
            return this;
        }

        public PopupWindowBuilder enableBackgroundDark(boolean dark) {
            window.backgroundDark = dark;
            return this;
        }

        public PopupWindowBuilder setBgDarkAlpha(float alpha) {
            window.bgDarkAlpha = alpha;
            return this;
        }

        /**
         * Width and height as fractions of the screen.
         */
        public PopupWindowBuilder size(float widthRatio, float heightRatio) {
            DisplayMetrics metrics = window.context.getResources().getDisplayMetrics();
            // For example, on a 1080 by 2340 pixel screen, size(0.8f, 0.5f) gives 864 by 1170
            // pixels; the casts drop any fraction.
            window.popupWindow.setWidth((int) (metrics.widthPixels * widthRatio));
            window.popupWindow.setHeight((int) (metrics.heightPixels * heightRatio));
            return this;
        }

        public PopupWindowBuilder setAnimationStyle(int style) {
            window.popupWindow.setAnimationStyle(style);
            return this;
        }

        public PopupWindowBuilder setOnDissmissListener(PopupWindow.OnDismissListener listener) {
            window.onDismissListener = listener;
            return this;
        }

        /**
         * Dismissing restores the activity's brightness before the listener runs.
         */
        public CustomPopWindow create() {
            window.popupWindow.setOnDismissListener(() -> {
                window.setWindowAlpha(1f);
                if (window.onDismissListener != null) {
                    window.onDismissListener.onDismiss();
                }
            });
            return window;
        }
    }
}
