/*
 * A SwipeRefreshLayout with a fixed three-color spinner that does not take gestures that start out
 * horizontal, so horizontally scrolling children keep them. It also catches an
 * IllegalArgumentException during layout, logs it and asks for another layout later. Drawing and
 * measuring are left to SwipeRefreshLayout unchanged.
 */
package com.syrerix.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    private float startX;
    private float startY;
    /**
     * Set once per gesture; once true, the remaining moves skip interception until up, cancel or
     * the next down.
     */
    private boolean isDraggingHorizontally = false;

    public MySwipeRefreshLayout(@NonNull Context context) {
        super(context);
        init();
    }


    public MySwipeRefreshLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setColorSchemeColors(0xFF236EFF, 0xFFD81B60, 0xFF008577);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // Down still reaches super below, so SwipeRefreshLayout records its own starting
            // point.
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                isDraggingHorizontally = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (isDraggingHorizontally) {
                    return false;
                }

                // With a touch slop of 24px, a move of dx 30 and dy 10 counts as horizontal, while
                // dx 30 and dy 40 goes to super, which may start a refresh pull.
                float dx = Math.abs(ev.getX() - startX);
                float dy = Math.abs(ev.getY() - startY);

                // Leave horizontal drags to child views
                if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > dy) {
                    isDraggingHorizontally = true;
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDraggingHorizontally = false;
                break;
        }

        // Vertical or still-undecided moves are left to SwipeRefreshLayout's own pull detection.
        return super.onInterceptTouchEvent(ev);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            super.onLayout(changed, l, t, r, b);
        } catch (IllegalArgumentException e) {
            Log.e("X_V720", "Layout error: " + e.getMessage());
            try {
                // Posting puts requestLayout on the message queue, so the new layout runs after
                // the failed pass instead of inside it.
                post(this::requestLayout);
            } catch (Exception e1) {
                e1.printStackTrace();
                Log.e("X_V720", "Layout error1: " + e1.getMessage());
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }
}
