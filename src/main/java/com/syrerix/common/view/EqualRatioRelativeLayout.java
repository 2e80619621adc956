/*
 * A RelativeLayout that measures itself square by passing its width spec as the height spec as
 * well, so its height follows whatever width constraint it gets. Layout itself is left to
 * RelativeLayout unchanged.
 */
package com.syrerix.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class EqualRatioRelativeLayout extends RelativeLayout {
    public EqualRatioRelativeLayout(Context context) {
        super(context);
    }

    public EqualRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EqualRatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EqualRatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * For example, with an exact 300px width spec, the layout and its children are measured
     * against a 300px height too, whatever height the parent offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width spec used for both dimensions to keep the layout square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
