/*
 * Draws a two-state pill switch, and the checked flag picks both the track colour and the side the
 * thumb sits on. setChecked and toggle change that flag and ask for a redraw. The constructor
 * makes the view clickable so that a click listener can call them.
 */
package com.syrerix.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/**
 * On/off switch drawn as a track and a thumb. A tap does not flip it: the screen's click handler
 * calls toggle or setChecked.
 */
public class MySwitch extends View implements Checkable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        // Redraws only when the value actually changes, so setting the same state twice costs no
        // frame.
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 48 by 28 dp unless the parent fixes the size; at density 2 that is 96 by 56 px.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // r is half the height, so the rounded rectangle gets fully round ends and the thumb
        // centre sits r from the active end.
        float h = getHeight(), w = getWidth(), r = h / 2f;
        paint.setColor(checked ? Color.parseColor("#236EFF") : Color.LTGRAY);
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);
        paint.setColor(Color.WHITE);
        // A thumb radius of 0.8r leaves a 0.2r margin to the track edge; h = 56 gives r = 28 and a
        // thumb radius of 22.4.
        canvas.drawCircle(checked ? w - r : r, r, r * 0.8f, paint);
    }
}
