/*
 * Draws a horizontally scrollable 24-hour time ruler with a fixed center indicator, a grey
 * background band, colored time-part bars, tick marks and time labels. The offset mCurrentDistance
 * is the pixel distance from second 0 to the second under the indicator. computeTime clamps that
 * offset and derives currentTime from it. Every draw step places second s at indicatorX -
 * mCurrentDistance + s * mUnitGap / mUnitSecond. Dragging edits the offset directly, a fast
 * release hands it to a Scroller that computeScroll replays frame by frame, and pinching steps
 * mScale through three levels, while listeners hear each time change and the time where a drag or
 * fling settles.
 */
package com.syrerix.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import androidx.annotation.Nullable;

import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class TimeRuleHorizontaiView extends View {

    /**
     * ==========================================日志打印区start======================================
     */
    private static final boolean LOG_ENABLE = false;

    /**
     * ==========================================日志打印区end======================================
     */
    private static final int BASE_MINUTE_TICK_COLOR = Color.parseColor("#FFFFFF");
    /**
     * Grey of the band, reused by drawTimeParts to paint the gaps between part bars.
     */
    private static final int TIMELINE_BG_COLOR = Color.parseColor("#C8C8C8");

    /**
     * 全屏最大时间（秒）
     */
    private int MAX_TIME_VALUE = 24 * 60 * 60;
    /**
     * Seconds per unit for each scale index; all three levels use 60, so one unit is one minute
     * and mUnitGap is the pixel width of a minute.
     */
    private static int[] mUnitSeconds = {60, 60, 60};
    /**
     * Seconds between labels per scale index: 1200 (every 20 minutes) at index 0, 1800 (30
     * minutes) at index 1 and 3600 (hourly) at index 2, so the most zoomed-out level shows the
     * fewest labels.
     */
    private static int[] mPerTextCounts = {20 * 60, 30 * 3 * 20, 60 * 3 * 20};
    /**
     * Allowed mScale values, most zoomed in first; findScaleIndex maps a scale to the index whose
     * band [thresholds[i], thresholds[i-1]) holds it, and zoomIn/zoomOut take their limits from
     * the first and last entries.
     */
    private float[] mPerCountScaleThresholds = {0.5F, 0.25F, 0.125f};
    /**
     * Starting scale 0.25 matches starting index 1 and the starting mUnitGap: 0.25 * mOneSecondGap
     * * 60 equals mOneSecondGap * 15.
     */
    private float mScale = 0.25F;

    private float hourLen;//长刻度
    private int bgColor;//背景颜色
    private int gradationColor;//刻度颜色
    private float gradationWidth;//宽度
    private float gradationTextSize;//刻度数字字体大小
    private int gradationTextColor;//刻度字体颜色
    private float gradationTextGap;//刻度与字体之间的间隔
    private int currentTime;
    private float indicatorTriangleSideLen;//当前指示器三角边长
    private float indicatorWidth;//当前指示器宽度
    private int indicatorColor;//当前指示器颜色
    /**
     * Height of the grey band, also returned by getTimelineBgHeight and so used for tick lengths,
     * label placement and bar thickness.
     */
    private float partHeight;
    private int partColor;
    private Paint mPaint;
    private TextPaint mTextPaint;
    private int mWidth;//控件宽度
    private int mHeight;
    /**
     * Kept within [0, MAX_TIME_VALUE / mUnitSecond * mUnitGap] by computeTime.
     */
    private float mCurrentDistance;//当前时间对应的滑动距离
    /**
     * Field initializers run after the View constructor, so getResources in dp2px is available
     * here; a minute spans 18dp at scale 1.
     */
    private final float mOneSecondGap = dp2px(18) / 60.0F;//1秒刻度距离
    private float mUnitGap = mOneSecondGap * 15;
    private int mPerTextCountIndex = 1;//当前缩放级别下标
    private int mUnitSecond = mUnitSeconds[mPerTextCountIndex];//每个刻度单位对应的秒数
    /**
     * Change in finger spread, 18dp, needed before one pinch zoom step fires.
     */
    private final float mPinchScaleThreshold = dp2px(18);

    /**
     * 是否正在滑动（在移动事件中和 在scroller松手移动中有区分）
     */
    private boolean isMoving;
    /**
     * 松手后是否正在scroller中移动
     */
    private boolean mReleasePending;
    /**
     * 按下时的x坐标
     */
    private int mInitialX;
    /**
     * Coordinates of the previous touch event, refreshed at the end of every onTouchEvent and used
     * for the per-move delta.
     */
    private int mLastX;
    private int mLastY;
    //移动事记录的速度工具
    private VelocityTracker mVelocityTracker;
    /**
     * Animates the offset during a fling; its x value is the offset itself.
     */
    private Scroller mScroller;
    private Set<String> mMovePartSet;//要移动的时间段
    private List<TimePart> mTimePartList;//时间段数据
    private OnTimeChangedListener mListener;
    private OnScaleLimitListener mScaleLimitListener;
    private final int SCROLL_SLOP;
    private final int MIN_VELOCITY;
    private final int MAX_VELOCITY;
    /**
     * True from a second finger down until fewer than two fingers remain or the gesture ends;
     * while set, moves zoom and never scroll.
     */
    private boolean isScaling;
    /**
     * Finger spread at pinch start or at the last zoom step; 0 means no baseline yet.
     */
    private float mLastPinchDistance;

    public TimeRuleHorizontaiView(Context context) {
        this(context, null);
    }

    public TimeRuleHorizontaiView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeRuleHorizontaiView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        init(context);

        // 读取触摸配置
        ViewConfiguration configuration = ViewConfiguration.get(context);
        SCROLL_SLOP = configuration.getScaledTouchSlop(); // 滑动阈值
        MIN_VELOCITY = configuration.getScaledMinimumFlingVelocity(); // 最小滑动速度
        MAX_VELOCITY = configuration.getScaledMaximumFlingVelocity(); // 最大滑动速度
        // Runs last so the currentTime attribute read by initAttrs positions the ruler at the
        // default scale before the first draw.
        calculateValues();
    }

    private void calculateValues() {
        // Seconds to pixels, e.g. 3600 s at 4.5px per minute gives 3600 / 60 * 4.5 = 270px; no
        // clamp is applied here.
        mCurrentDistance = currentTime / (float) mUnitSecond * mUnitGap;
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TimeRuleView);
        bgColor = typedArray.getColor(R.styleable.TimeRuleView_zjun_bgColor, Color.parseColor("#FFFFFF"));
        gradationColor = typedArray.getColor(R.styleable.TimeRuleView_zjun_gradationColor, Color.GRAY);
        partHeight = typedArray.getDimension(R.styleable.TimeRuleView_trv_partHeight, dp2px(20));
        partColor = typedArray.getColor(R.styleable.TimeRuleView_trv_partColor, Color.parseColor("#F58D24"));
        gradationWidth = typedArray.getDimension(R.styleable.TimeRuleView_trv_gradationWidth, 1);
        hourLen = typedArray.getDimension(R.styleable.TimeRuleView_trv_hourLen, dp2px(10));
        gradationTextColor = typedArray.getColor(R.styleable.TimeRuleView_trv_gradationTextColor, Color.GRAY);
        gradationTextSize = typedArray.getDimension(R.styleable.TimeRuleView_trv_gradationTextSize, sp2px(12));
        gradationTextGap = typedArray.getDimension(R.styleable.TimeRuleView_trv_gradationTextGap, dp2px(2));
        currentTime = typedArray.getInt(R.styleable.TimeRuleView_trv_currentTime, 0);
        indicatorTriangleSideLen = typedArray.getDimension(R.styleable.TimeRuleView_trv_indicatorTriangleSideLen, dp2px(15));
        indicatorWidth = typedArray.getDimension(R.styleable.TimeRuleView_zjun_indicatorLineWidth, dp2px(1));
        indicatorColor = typedArray.getColor(R.styleable.TimeRuleView_zjun_indicatorLineColor, Color.RED);
        typedArray.recycle();
    }

    private void init(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(gradationTextSize);
        mTextPaint.setColor(gradationTextColor);
        mScroller = new Scroller(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers go back to front: fill, grey band, part bars over the band, ticks and labels over
        // the bars, and the indicator last so it stays on top.
        canvas.drawColor(bgColor);
        drawTimelineBackground(canvas);
        drawTimeParts(canvas);
        drawRule(canvas);
        drawTimeIndicator(canvas);
    }

    private void drawTimelineBackground(Canvas canvas) {
        float centerY = getRuleY();
        float top = centerY - getTimelineBgHeight() / 2;
        float bottom = centerY + getTimelineBgHeight() / 2;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(TIMELINE_BG_COLOR);
        canvas.drawRect(0, top, mWidth, bottom, mPaint);
    }

    /**
     * Binary search over the descending thresholds. 0.25 returns 1 at once since 0.25 >= 0.25 and
     * < 0.5; 0.5 sets max to 1, index becomes 0 and the loop ends returning 0; 0.125 sets min to
     * 2, the loop stops with min == max and returns 2.
     */
    private int findScaleIndex(float scale) {
        int min = 0;
        int max = mPerCountScaleThresholds.length - 1;
        int index = (max + min) >> 1;
        while (min < max && index != 0) {
            if (scale >= mPerCountScaleThresholds[index] && scale < mPerCountScaleThresholds[index - 1]) {
                return index;
            } else if (scale >= mPerCountScaleThresholds[index - 1]) {
                max = index;
            } else {
                min = (index += 1);
            }
            index = (max + min) >> 1;
        }
        return index;
    }

    private void drawRule(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(gradationWidth);
        // Set again every frame because drawTimeIndicator leaves the text paint white at 13sp.
        // Labels use gradationTextColor, while ticks use the fixed white.
        mTextPaint.setColor(gradationTextColor);
        mTextPaint.setTextSize(gradationTextSize);
        //最左边的刻度对应的x坐标
        float firstGradationX = getIndicatorX() - mCurrentDistance;
        float centerY = getRuleY();
        float timelineBgHeight = getTimelineBgHeight();

        // Hour ticks span half the band height, other ticks 40% of it, both centered on the band's
        // middle line.
        float secondHalfBaseTickLen = timelineBgHeight * 0.4f;
        float secondHalfLongTickLen = timelineBgHeight * 0.5f;
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // Places label descenders 3dp above the band's bottom edge, so labels sit inside the band.
        float baseTextY = timelineBgHeight / 2 + centerY - dp2px(3) - fontMetrics.descent;

        int unitTextCount = mPerTextCounts[mPerTextCountIndex];

        float nowX = 0;
        // Walks every unit from 0 to MAX_TIME_VALUE inclusive, off-screen ones too, so second
        // 86400 gets a tick and the label "24:00". Ticks fall every 300 s and labels every
        // unitTextCount seconds; at index 1 the tick at 1800 s also gets "00:30".
        for (int second = 0; second <= MAX_TIME_VALUE; second += mUnitSecond) {
            boolean isHour = (second % 3600 == 0);
            boolean hasText = (second % unitTextCount == 0);
            boolean hasTick = (second % 300 == 0);
            if (hasTick) {
                float height = isHour ? secondHalfLongTickLen : secondHalfBaseTickLen;
                nowX = firstGradationX + mUnitGap * second / mUnitSecond;
                mPaint.setColor(BASE_MINUTE_TICK_COLOR);
                canvas.drawLine(nowX, centerY - height / 2, nowX, centerY + height / 2, mPaint);
            }
            if (hasText) {
                String timeText = formatTimeHHmm(second);
                // Subtracting half the text width centers each label on its tick position.
                float textX = firstGradationX + mUnitGap * second / mUnitSecond - mTextPaint.measureText(timeText) / 2;
                canvas.drawText(timeText, textX, baseTextY, mTextPaint);
            }
        }
    }

    private void logD(String format, Object... args) {
    }

    private void drawTimeIndicator(Canvas canvas) {
        mPaint.setColor(indicatorColor);
        mPaint.setStrokeWidth(indicatorWidth + dp2px(2));
        mPaint.setStyle(Paint.Style.STROKE);
        float indicatorX = this.getIndicatorX();//居中指示器的x
        float centerY = getRuleY();
        // Layout is built up from the band: the rule top is 40dp above the band center, the box
        // bottom 28dp above that, and the 25dp box above; with the band center at 104dp the box
        // top is 104 - 40 - 28 - 25 = 11dp.
        float ruleTop = centerY - getRuleOffsetY();
        float roundBoxHeight = dp2px(25);
        float lineTop = ruleTop - dp2px(8) - dp2px(20);
        float roundBoxTop = lineTop - roundBoxHeight;
        // 时间框不超出顶部 4dp，超出时连同指示线一起下移
        if (roundBoxTop < dp2px(4)) {
            roundBoxTop = dp2px(4);
            lineTop = roundBoxTop + roundBoxHeight;
        }
        float lineBottom = centerY + getTimelineBgHeight() / 2;
        // The line starts 5dp below the box and runs to the band's bottom edge, 2dp wider than
        // indicatorWidth.
        canvas.drawLine(indicatorX, dp2px(5) + lineTop, indicatorX, lineBottom, mPaint);
        float roundBoxWidth = dp2px(50);
        float roundRadius = dp2px(15);
        float roundBoxLeft = indicatorX - roundBoxWidth / 2;
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(roundBoxLeft, roundBoxTop, roundBoxLeft + roundBoxWidth, roundBoxTop + roundBoxHeight, roundRadius, roundRadius, mPaint);
        String timeText = formatTimeHHmm(currentTime);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(sp2px(13));
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        float textX = roundBoxLeft + (roundBoxWidth - mTextPaint.measureText(timeText)) / 2;
        // Centers the text block in the box; ascent is negative, so subtracting it moves the
        // baseline down from the block top by the ascent height.
        float textY = roundBoxTop + (roundBoxHeight - textHeight) / 2 - fontMetrics.ascent;
        canvas.drawText(timeText, textX, textY, mTextPaint);
        mPaint.setStyle(Paint.Style.STROKE);
    }


    /**
     * Paints bars at 60% of band height in start order and fills uncovered spans grey. Parts
     * [3600, 7200] and [1800, 2400] sort to 1800 first: grey 0-1800, bar 1800-2400, grey
     * 2400-3600, bar 3600-7200, then grey 7200-86400.
     */
    private void drawTimeParts(Canvas canvas) {
        if (this.mTimePartList == null) return;
        this.mPaint.setStyle(Paint.Style.STROKE);
        this.mPaint.setStrokeWidth(this.getTimelineBgHeight() * 0.6f);
        float secondGap = this.mUnitGap / this.mUnitSecond;
        float indicatorX = this.getIndicatorX();
        float y = this.getRuleY();
        // Sorting a copy leaves the caller's list order untouched; a reversed part sorts by its
        // smaller end.
        ArrayList<TimePart> arrayList = new ArrayList<>(this.mTimePartList);
        Collections.sort(arrayList, (a, b) -> Integer.compare(Math.min(a.startTime, a.endTime), Math.min(b.startTime, b.endTime)));
        int lastEnd = 0;
        for (TimePart it : arrayList) {
            // Clamping to [0, MAX_TIME_VALUE] and then swapping lets reversed or out-of-range
            // parts still draw as a forward span inside the day.
            int start = Math.max(0, Math.min(MAX_TIME_VALUE, it.startTime));
            int end = Math.max(0, Math.min(MAX_TIME_VALUE, it.endTime));
            if (end < start) {
                int tmp = end;
                end = start;
                start = tmp;
            }
            // lastEnd holds the largest end drawn so far, so grey fills only a real gap and never
            // covers an earlier overlapping bar.
            if (start > lastEnd) {
                float distance = this.mCurrentDistance;
                this.mPaint.setColor(TIMELINE_BG_COLOR);
                canvas.drawLine(indicatorX - distance + (float) lastEnd * secondGap, y, indicatorX - distance + (float) start * secondGap, y, this.mPaint);
            }
            float distance = this.mCurrentDistance;
            float startX = indicatorX - distance + (float) start * secondGap;
            float endX = indicatorX - distance + (float) end * secondGap;
            // The key uses the raw start and end, before clamping or swapping, so it must match
            // the "startTime_endTime" strings given to setMovePartList exactly.
            String key = it.startTime + "_" + it.endTime;
            if (this.mMovePartSet != null && !this.mMovePartSet.isEmpty() && this.mMovePartSet.contains(key)) {
                this.mPaint.setColor(Color.parseColor("#FF5400"));
            } else {
                this.mPaint.setColor(this.partColor);
            }
            canvas.drawLine(startX, y, endX, y, this.mPaint);
            lastEnd = Math.max(lastEnd, end);
        }
        int maxTime = MAX_TIME_VALUE;
        // No trailing grey when some part reaches the end of the day.
        if (lastEnd >= maxTime) return;
        float distance = this.mCurrentDistance;
        this.mPaint.setColor(TIMELINE_BG_COLOR);
        canvas.drawLine(indicatorX - distance + (float) lastEnd * secondGap, y, indicatorX - distance + (float) maxTime * secondGap, y, this.mPaint);
    }

    private float getTimelineBgHeight() {
        return this.partHeight;
    }

    /**
     * 时间轴中心距底部的距离，限制在 70dp 与 控件高度-20dp 之间
     */
    private float getRuleCenterY() {
        // With a 200dp tall view, 0.68 * 200 = 136dp lies within [70dp, 180dp] and is kept; below
        // 90dp of height the upper bound mHeight - 20dp wins.
        return Math.min(this.mHeight - this.dp2px(20), Math.max(this.dp2px(70), (float) this.mHeight * 0.68f));
    }

    private float getRuleOffsetY() {
        return this.dp2px(40);
    }

    private float getRuleY() {
        // Turns the bottom-based distance into a top-based y and moves it 40dp down; the 200dp
        // example gives 200 - 136 + 40 = 104dp from the top.
        return this.flipY(this.getRuleCenterY()) + this.getRuleOffsetY();
    }

    private float flipY(float f) {
        return (float) this.mHeight - f;
    }

    /**
     * 获取指示器所在x
     *
     * @return indicatorX
     */
    private float getIndicatorX() {
        // The indicator stays at the horizontal center; scrolling moves the ruler under it.
        return mWidth * 0.5f;
    }

    public String formatTimeHHmm(int second) {
        // Negative seconds show as 00:00. Hours are not wrapped, so 86400 gives "24:00", and
        // leftover seconds are dropped: 3661 gives "01:01".
        if (second < 0) {
            second = 0;
        }
        int hour = second / 3600;
        int minute = second % 3600 / 60;
        StringBuilder sb = new StringBuilder();
        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour);
        sb.append(':');
        if (minute < 10) {
            sb.append('0');
        }
        sb.append(minute);
        return sb.toString();
    }

    /**
     * Unlike formatTimeHHmm, no clamp is applied; 3661 gives "01:01:01".
     */
    public static String formatTimeHHmmss(int second) {
        int hour = second / 3600;
        int minute = second % 3600 / 60;
        int secondOfMinute = second % 3600 % 60;
        StringBuilder sb = new StringBuilder();
        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour);
        sb.append(':');
        if (minute < 10) {
            sb.append('0');
        }
        sb.append(minute);
        sb.append(':');
        if (secondOfMinute < 10) {
            sb.append('0');
        }
        sb.append(secondOfMinute);
        return sb.toString();
    }

    private int dp2px(float dpValue) {
        // The result is truncated to whole pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }

    private int sp2px(float spValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes come straight from the parent's specs, except that an AT_MOST width becomes 60dp;
        // mWidth and mHeight saved here feed every drawing position.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        mWidth = widthSize;
        mHeight = heightSize;
        int defaultSize = dp2px(60);
        if (widthMode == MeasureSpec.AT_MOST) {
            mWidth = defaultSize;
        }
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    public void computeScroll() {
        // Called while drawing; each animated step sets the offset and computeTime invalidates,
        // which brings the next step. Once the fling ends, clearing mReleasePending before
        // notifying makes onTimeReleased fire only once per fling.
        if (mScroller.computeScrollOffset()) {
            mCurrentDistance = mScroller.getCurrX();
            computeTime();
        } else if (mReleasePending) {
            mReleasePending = false;
            computeTime();
            notifyTimeReleased();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        int action = event.getActionMasked();
        int curX = (int) event.getX();
        int curY = (int) event.getY();
        // One tracker lives across the gesture and is recycled on UP or CANCEL; every event is fed
        // to it.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isMoving = false;
                resetPinchState();
                // Stopping a running fling and clearing the pending flag means an interrupted
                // fling never reports a release.
                mReleasePending = false;
                mInitialX = curX;
                if (!mScroller.isFinished()) {
                    mScroller.forceFinished(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger switches the gesture to pinch zoom and records the starting
                // spread.
                if (event.getPointerCount() >= 2) {
                    isScaling = true;
                    isMoving = false;
                    mLastPinchDistance = getPinchDistance(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isScaling) {
                    handlePinchScale(event);
                    break;
                }
                // dx is the step since the previous event, so moving the finger right lowers the
                // offset and shows earlier times.
                int dx = curX - mLastX;
                if (!isMoving) {
                    int dy = curY - mLastY;
                    // Dragging starts only after total horizontal travel from the down point
                    // passes the touch slop and the current step is more horizontal than vertical;
                    // that first qualifying step is applied too.
                    if (Math.abs(curX - mInitialX) > SCROLL_SLOP && Math.abs(dx) > Math.abs(dy)) {
                        isMoving = true;
                        mCurrentDistance = mCurrentDistance - dx;
                        computeTime();
                    }
                } else {
                    mCurrentDistance = mCurrentDistance - dx;
                    computeTime();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // getPointerCount still counts the finger being lifted, so count - 1 is how many
                // remain. With two fingers, the other one (index 1 if index 0 lifted, else 0)
                // becomes the new reference point for the drag slop.
                if (event.getPointerCount() - 1 < 2) {
                    resetPinchState();
                    int remainIndex = (index == 0 ? 1 : 0);
                    if (remainIndex < event.getPointerCount()) {
                        mInitialX = (int) event.getX(remainIndex);
                    }
                } else {
                    // With two or more fingers still down, the baseline spread is retaken from
                    // pointers 0 and 1.
                    mLastPinchDistance = getPinchDistance(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!isScaling && isMoving) {
                    // Velocity in pixels per second, capped at MAX_VELOCITY.
                    mVelocityTracker.computeCurrentVelocity(1000, MAX_VELOCITY);
                    int velocityX = (int) mVelocityTracker.getXVelocity();
                    // A slow release reports the current time at once; a fast one starts a fling.
                    if (Math.abs(velocityX) < MIN_VELOCITY) {
                        notifyTimeReleased();
                    } else {
                        // Pixel offset of second MAX_TIME_VALUE, the fling's upper bound, matching
                        // the clamp in computeTime.
                        int maxScroll = (int) ((float) MAX_TIME_VALUE / mUnitSecond * mUnitGap);
                        // The velocity is negated because the offset moves opposite to the finger,
                        // as in ACTION_MOVE.
                        mScroller.fling((int) mCurrentDistance,
                                0,
                                -velocityX,
                                0,
                                0, maxScroll, 0, 0);
                        mReleasePending = true;
                        // Starts the draw cycle that makes computeScroll run the fling.
                        invalidate();
                    }
                    resetPinchState();
                    recycleVelocityTracker();
                } else {
                    resetPinchState();
                    recycleVelocityTracker();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel stops any fling without reporting a release.
                resetPinchState();
                isMoving = false;
                mReleasePending = false;
                if (!mScroller.isFinished()) {
                    mScroller.forceFinished(true);
                }
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        mLastX = curX;
        mLastY = curY;
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    /**
     * Turns the offset into a time: clamps the offset, truncates the derived seconds, reports
     * onTimeChanged and redraws. At 4.5px per minute an offset of 450px gives 450 / 4.5 * 60 =
     * 6000 s, shown as "01:40".
     */
    private void computeTime() {
        float maxDistance = MAX_TIME_VALUE / (float) mUnitSecond * mUnitGap;
        mCurrentDistance = Math.min(maxDistance, Math.max(0, mCurrentDistance));
        currentTime = (int) (mCurrentDistance / mUnitGap * mUnitSecond);
        if (mListener != null) {
            String timeText = formatTimeHHmm(currentTime);
            mListener.onTimeChanged(timeText);
        }
        invalidate();
    }

    /**
     * A step needs the spread to change by at least mPinchScaleThreshold since the last step and
     * then resets the baseline, so a long spread steps once per 18dp; spreading zooms in, pinching
     * zooms out.
     */
    private void handlePinchScale(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return;
        }
        float currentDistance = getPinchDistance(event);
        if (currentDistance <= 0) {
            return;
        }
        // The first valid sample only sets the baseline.
        if (mLastPinchDistance <= 0) {
            mLastPinchDistance = currentDistance;
            return;
        }
        float diff = currentDistance - mLastPinchDistance;
        if (Math.abs(diff) < mPinchScaleThreshold) {
            return;
        }
        if (diff > 0) {
            zoomIn();
        } else {
            zoomOut();
        }
        mLastPinchDistance = currentDistance;
    }

    private float getPinchDistance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.hypot(dx, dy);
    }

    private void resetPinchState() {
        isScaling = false;
        mLastPinchDistance = 0;
    }

    private void notifyTimeReleased() {
        if (mListener != null) {
            String timeText = formatTimeHHmm(currentTime);
            mListener.onTimeReleased(timeText);
        }
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * 设置要移动的时间段
     *
     * @param movePartSet 时间区间格式：开始时间_结束时间
     */
    public void setMovePartList(Set<String> movePartSet) {
        // Parts whose "startTime_endTime" key is in the set draw in the highlight color;
        // postInvalidate allows calling from a non-UI thread.
        this.mMovePartSet = movePartSet;
        postInvalidate();
    }

    /**
     * 设置时间段数据
     *
     * @param timePartList 时间区间列表
     */
    public void setTimePartList(List<TimePart> timePartList) {
        // Kept by reference and drawn through a sorted copy each frame; null draws no bars over
        // the band.
        this.mTimePartList = timePartList;
        postInvalidate();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.mListener = listener;
    }

    public void setOnScaleLimitListener(OnScaleLimitListener listener) {
        this.mScaleLimitListener = listener;
    }

    public void setCurrentTime(int currentTime) {
        // Not clamped and no listener is told; calculateValues derives the offset from it, and the
        // next computeTime clamps both.
        this.currentTime = currentTime;
        calculateValues();
        this.postInvalidate();
    }

    public void zoomIn() {
        Log.e("maxScale  zoomIn", "===" + mScale);
        float maxScale = mPerCountScaleThresholds[0];
        if (mScale < maxScale) {
            Log.e("maxScale  zoomIn", maxScale + "===" + mScale);
            // Exact float comparisons hold because mScale only takes the exact binary fractions
            // 0.5, 0.25 and 0.125. Each call moves up one level, 0.125 to 0.25 to 0.5; at 0.5 the
            // limit listener is told instead.
            if (mScale == 0.25F) {
                mScale = 0.5F;
            } else if (mScale == 0.125F) {
                mScale = 0.25F;
            }
            mScale = Math.min(maxScale, mScale);
            updateScale();
        } else if (mScaleLimitListener != null) {
            mScaleLimitListener.onReachMaxScale();
        }
    }

    public void zoomOut() {
        Log.e("maxScale zoomOut", "===" + mScale);
        float minScale = mPerCountScaleThresholds[mPerCountScaleThresholds.length - 1];
        Log.e("maxScale zoomOut", minScale + "===" + mScale);
        if (mScale > minScale) {
            // One level down per call, 0.5 to 0.25 to 0.125; at 0.125 onReachMinScale fires
            // instead.
            if (mScale == 0.5F) {
                mScale = 0.25F;
            } else if (mScale == 0.25F) {
                mScale = 0.125F;
            }
            mScale = Math.max(minScale, mScale);
            updateScale();
        } else if (mScaleLimitListener != null) {
            mScaleLimitListener.onReachMinScale();
        }
    }

    private void updateScale() {
        float distancePerSecondBase = mOneSecondGap;
        // Rebuilds the minute width from the new scale, e.g. 0.5 gives 0.5 * mOneSecondGap * 60,
        // 9dp per minute. The offset is then recomputed from currentTime so the same time stays
        // under the indicator while the ruler stretches around it.
        int index = findScaleIndex(mScale);
        mPerTextCountIndex = index;
        mUnitSecond = mUnitSeconds[index];
        mUnitGap = mScale * distancePerSecondBase * mUnitSecond;
        mCurrentDistance = (float) currentTime / mUnitSecond * mUnitGap;
        // computeTime also fires onTimeChanged and redraws.
        computeTime();
    }

    /**
     * Start and end in seconds of the day; either order draws, and the raw pair also forms the
     * highlight key.
     */
    public static class TimePart {
        public int startTime;
        public int endTime;
    }

    /**
     * onTimeChanged fires on every offset update (drag step, fling frame, zoom); onTimeReleased
     * fires once when a drag or fling settles.
     */
    public interface OnTimeChangedListener {

        void onTimeChanged(String timeText);

        void onTimeReleased(String timeText);
    }

    /**
     * Fired when a zoom is asked for past the largest or smallest scale.
     */
    public interface OnScaleLimitListener {

        void onReachMaxScale();

        void onReachMinScale();
    }

}
