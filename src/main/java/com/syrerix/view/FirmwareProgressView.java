/*
 * Draws a circular progress ring: a light full-circle track, with a darker arc over it whose sweep
 * is proportional to a 0–100 value. setProgress clamps the value and requests a redraw. startSpin
 * shows the view, fixes the arc at a quarter and rotates the whole view without end, using one
 * animator that is created lazily and reused. stopSpin cancels the animator, resets the rotation
 * and hides the view. Detaching from the window calls stopSpin so the infinite animation stops
 * with the view.
 */
package com.syrerix.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

public class FirmwareProgressView extends View {

    /**
     * One full 0–360° turn of the view takes this long, and the animator repeats it without end.
     */
    private static final long SPIN_DURATION_MS = 1400L;
    /**
     * Arc length while spinning, in percent: 25 gives a 25 * 360 / 100 = 90° sweep in onDraw.
     */
    private static final float SPIN_PERCENT = 25f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    /**
     * Value in percent, kept within 0–100 by setProgress; the starting 8 draws a 28.8° arc before
     * any call.
     */
    private float progress = 8f;
    private ValueAnimator spinAnimator;

    public FirmwareProgressView(Context context) {
        super(context);
        init();
    }

    public FirmwareProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FirmwareProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Converts density-independent units to pixels for this screen, e.g. 8 at density 2.0 gives
     * 16.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void init() {
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(dp(8f));
        trackPaint.setColor(0xFFEAF0FF);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(dp(8f));
        progressPaint.setColor(0xFF3D5AFE);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this the infinitely repeating animator would keep running after the view leaves
        // the window; stopSpin also hides it and clears the rotation.
        stopSpin();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The 8dp stroke is centred on the oval, so half of it lies outside the rect; a 12dp inset
        // keeps that outer half inside the view.
        float inset = dp(12f);
        arcRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // -90° is the top of the circle. The track is drawn first so the progress arc paints over
        // it, e.g. progress 50 sweeps clockwise to the bottom (180°).
        canvas.drawArc(arcRect, -90f, 360f, false, trackPaint);
        canvas.drawArc(arcRect, -90f, progress * 360f / 100f, false, progressPaint);
    }

    public void setProgress(float progress) {
        // Out-of-range input is clamped, e.g. -5 becomes 0 and 130 becomes 100.
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    public void startSpin() {
        setVisibility(VISIBLE);
        setProgress(SPIN_PERCENT);
        // Built once and kept, so later start/stop cycles reuse the same animator and listener.
        if (spinAnimator == null) {
            spinAnimator = ValueAnimator.ofFloat(0f, 360f);
            spinAnimator.setDuration(SPIN_DURATION_MS);
            spinAnimator.setInterpolator(new LinearInterpolator());
            spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
            // Rotates the whole view, so the fixed quarter arc appears to circle around the ring.
            spinAnimator.addUpdateListener(animation -> setRotation((Float) animation.getAnimatedValue()));
        }
        // Guards repeated calls so a running spin is not restarted from 0°.
        if (!spinAnimator.isRunning()) {
            setRotation(0f);
            spinAnimator.start();
        }
    }

    public void stopSpin() {
        if (spinAnimator != null && spinAnimator.isRunning()) {
            spinAnimator.cancel();
        }
        // Clears any leftover angle so a later static setProgress arc starts at the top again.
        setRotation(0f);
        setVisibility(GONE);
    }
}
