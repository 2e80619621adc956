/*
 * Keeps ScrollView's size-change handling from crashing on IllegalArgumentException. The error is
 * logged, focus is cleared from the focused descendant and from the view itself, and the
 * superclass handler runs once more. If that retry throws again, a layout request is posted
 * instead.
 */
package com.syrerix.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.syrerix.common.util.LogUtil;

/**
 * ScrollView 代理：捕获 onSizeChanged 中抛出的 IllegalArgumentException，
 * 清除焦点后重试，仍失败则延后重新布局，避免崩溃。
 */
public class SafeScrollView extends ScrollView {
    private static final String TAG = "SafeScrollView";

    public SafeScrollView(Context context) {
        super(context);
    }

    public SafeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void clearStaleFocus() {
        View focused = findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        clearFocus();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            super.onSizeChanged(w, h, oldw, oldh);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "onSizeChanged IllegalArgument: " + e.getMessage());
            clearStaleFocus();
            try {
                super.onSizeChanged(w, h, oldw, oldh);
            } catch (IllegalArgumentException ignored) {
                // post queues the requestLayout call to run after this size-change callback
                // returns, rather than starting layout again from inside it.
                post(this::requestLayout);
            }
        }
    }
}
