/*
 * Draws a horizontal three-stop selector: a thin rounded track between the outer stops, a large
 * filled circle with three white grip bars at the selected stop, small outlined circles at the
 * others, and optional labels centred beneath each stop. onSizeChanged caches the stop x
 * positions, the vertical centre and the label baseline from the padded size. onDraw and the touch
 * handler both read those cached values. Touches snap the progress to the nearest stop and notify
 * the listener only when the index changes; setProgress changes the selection without notifying.
 */
package com.syrerix.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.syrerix.v720.R;

/**
 * 3-stop sensitivity slider:
 * stops at left, center and right.
 */
public class SensitivitySliderView extends View {
    /**
     * Receives the new stop index, 0 to 2, only after a touch moves the selection to a different
     * stop.
     */
    public interface OnSensitivityChangedListener {
        void onSensitivityChanged(int progress);
    }

    private static final int STOP_COUNT = 3;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF trackRect = new RectF();
    /**
     * Horizontal centres of the stops, filled by onSizeChanged; all zero until the first size
     * change.
     */
    private final float[] stopX = new float[STOP_COUNT];
    private final String[] labels = new String[STOP_COUNT];

    private float centerY;
    private float trackHeight;
    private float selectedRadius;
    private float unselectedRadius;
    private float dotStroke;
    private float labelGap;
    private float labelBaseline;
    private float gripBarWidth;
    private float gripBarHeight;
    private float gripBarGap;

    /**
     * Index of the selected stop, 0 for the left stop through 2 for the right, starting at 0.
     */
    private int progress;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; move events outside that window are
     * ignored.
     */
    private boolean touching;

    private OnSensitivityChangedListener listener;

    public SensitivitySliderView(@NonNull Context context) {
        this(context, null);
    }

    public SensitivitySliderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SensitivitySliderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Dimensions are given in dp and converted to pixels once here, e.g. at density 2 the
        // selected radius is 22 px.
        float density = getResources().getDisplayMetrics().density;
        trackHeight = 1f * density;
        selectedRadius = 11f * density;
        unselectedRadius = 5.5f * density;
        dotStroke = 1f * density;
        labelGap = 12f * density;
        gripBarWidth = 1.4f * density;
        gripBarHeight = 8.5f * density;
        gripBarGap = 2.4f * density;

        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.light));

        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(ContextCompat.getColor(context, R.color.SkyBlue));

        unselectedFillPaint.setStyle(Paint.Style.FILL);
        unselectedFillPaint.setColor(Color.WHITE);

        unselectedStrokePaint.setStyle(Paint.Style.STROKE);
        unselectedStrokePaint.setColor(ContextCompat.getColor(context, R.color.dark_gray));
        unselectedStrokePaint.setStrokeWidth(dotStroke);

        gripPaint.setStyle(Paint.Style.FILL);
        gripPaint.setColor(Color.WHITE);

        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(ContextCompat.getColor(context, R.color.CharcoalGray));
        labelPaint.setTextSize(14f * getResources().getDisplayMetrics().scaledDensity);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLabels(String lowLabel, String mediumLabel, String highLabel) {
        labels[0] = lowLabel;
        labels[1] = mediumLabel;
        labels[2] = highLabel;
        invalidate();
    }

    public void setOnSensitivityChangedListener(OnSensitivityChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, so 5 becomes 2 and -1 becomes 0; the listener is not
        // called from here.
        int clamped = Math.max(0, Math.min(STOP_COUNT - 1, progress));
        if (this.progress == clamped) {
            return;
        }
        this.progress = clamped;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width has no content-based minimum beyond the suggested minimum, so it normally comes
        // from the parent's spec.
        int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            h = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            Paint.FontMetrics fm = labelPaint.getFontMetrics();
            float textHeight = fm.descent - fm.ascent;
            // Height wraps one selected-circle diameter, the label gap and one line of text, plus
            // vertical padding; resolveSize caps it at an AT_MOST limit.
            float contentHeight = selectedRadius * 2f + labelGap + textHeight + getPaddingTop() + getPaddingBottom();
            h = resolveSize(Math.round(contentHeight), heightMeasureSpec);
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Each end is inset by the selected radius so the big circle stays inside the padding;
        // e.g. width 300, no padding and radius 22 give stops at 22, 150 and 278.
        float left = getPaddingStart() + selectedRadius;
        float right = w - getPaddingEnd() - selectedRadius;
        float span = right - left;
        float step = span / (STOP_COUNT - 1);

        for (int i = 0; i < STOP_COUNT; i++) {
            stopX[i] = left + step * i;
        }

        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;

        float contentHeight = selectedRadius * 2f + labelGap + textHeight;
        float freeSpace = h - getPaddingTop() - getPaddingBottom();
        // Centres the circle-plus-label block in the padded height; when the view is shorter than
        // the block, max pins it to the top padding.
        float offsetY = getPaddingTop() + Math.max(0f, (freeSpace - contentHeight) / 2f);

        centerY = offsetY + selectedRadius;
        // Ascent is negative, so subtracting it puts the top of the text labelGap below the
        // circle's bottom edge.
        labelBaseline = centerY + selectedRadius + labelGap - fm.ascent;
    }

    private boolean isLaidOutShapeValid() {
        // Fails before the first size change, while every stopX is zero, and when padding leaves
        // no positive span between the end stops, so nothing is drawn then.
        return getWidth() > 0 && stopX[STOP_COUNT - 1] > stopX[0];
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (!isLaidOutShapeValid()) {
            return;
        }

        trackRect.set(
                stopX[0],
                centerY - trackHeight / 2f,
                stopX[STOP_COUNT - 1],
                centerY + trackHeight / 2f
        );
        canvas.drawRoundRect(
                trackRect,
                trackHeight / 2f,
                trackHeight / 2f,
                trackPaint
        );

        for (int i = 0; i < STOP_COUNT; i++) {
            // Only the selected stop gets the large circle and grip; the others get a white fill
            // and then a stroke ring of the same radius.
            if (i == progress) {
                canvas.drawCircle(stopX[i], centerY, selectedRadius, selectedPaint);
                drawGrip(canvas, stopX[i]);
            } else {
                canvas.drawCircle(stopX[i], centerY, unselectedRadius, unselectedFillPaint);
                canvas.drawCircle(stopX[i], centerY, unselectedRadius, unselectedStrokePaint);
            }
        }

        for (int i = 0; i < STOP_COUNT; i++) {
            String label = labels[i];
            if (label == null) {
                continue;
            }
            canvas.drawText(label, stopX[i], labelBaseline, labelPaint);
        }
    }

    private void drawGrip(Canvas canvas, float centerX) {
        // Three bars and two gaps centred on the stop; at density 2 that is 3 × 2.8 + 2 × 4.8 = 18
        // px, so the bars start 9 px left of the centre.
        float totalWidth = gripBarWidth * 3 + gripBarGap * 2;
        float startX = centerX - totalWidth / 2f;
        float top = centerY - gripBarHeight / 2f;
        float bottom = centerY + gripBarHeight / 2f;

        for (int i = 0; i < 3; i++) {
            float left = startX + i * (gripBarWidth + gripBarGap);
            RectF rect = new RectF(left, top, left + gripBarWidth, bottom);
            float radius = gripBarWidth / 2f;
            canvas.drawRoundRect(rect, radius, radius, gripPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // Keeps a scrolling parent from taking over the drag once the slider is pressed;
                // the request is released again on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                updateProgressByTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    updateProgressByTouch(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void updateProgressByTouch(float x) {
        int nearestIndex = 0;
        // Linear scan for the closest stop; the strict comparison sends exact ties to the lower
        // index, e.g. x 86 with stops at 22 and 150 stays at 0, while x 90 picks 1.
        float minDistance = Math.abs(x - stopX[0]);
        for (int i = 1; i < STOP_COUNT; i++) {
            float distance = Math.abs(x - stopX[i]);
            if (distance < minDistance) {
                minDistance = distance;
                nearestIndex = i;
            }
        }

        // Repeated events over the same stop cause no redraw and no callback.
        if (nearestIndex == progress) {
            return;
        }

        progress = nearestIndex;
        invalidate();
        if (listener != null) {
            listener.onSensitivityChanged(progress);
        }
    }
}
