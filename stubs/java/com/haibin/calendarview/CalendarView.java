/*
 * Stand-in for haibin calendarview's CalendarView (com.haibin:calendarview, not served): draws one
 * month as a 7 x 6 day grid, or only the selected day's week (CalendarLayout's week mode), with the
 * marked days coloured, pages between months and reports taps on a day through the listeners (an
 * intercepted day is not selected).
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a single grid in place of the library's paged month and week views, and has no date range,
 * so onCalendarOutOfRange is never called here, while the library calls it for a tapped day
 * outside its set range.
 */
public class CalendarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Map<String, Calendar> schemes = new HashMap<>();
    private int year;
    private int month;
    private Calendar selected;
    /** the weeks shown: the month's six, or one, the selected day's (today's until one is) */
    private int weeks = 6;
    private OnCalendarSelectListener selectListener;
    private OnYearChangeListener yearListener;
    private OnMonthChangeListener monthListener;
    private OnCalendarInterceptListener interceptListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        java.util.Calendar today = java.util.Calendar.getInstance();
        year = today.get(java.util.Calendar.YEAR);
        month = today.get(java.util.Calendar.MONTH) + 1;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnYearChangeListener {
        void onYearChange(int year);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnCalendarInterceptListener {
        boolean onCalendarIntercept(Calendar calendar);

        void onCalendarInterceptClick(Calendar calendar, boolean isClick);
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        yearListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthListener = listener;
    }

    public void setOnCalendarInterceptListener(OnCalendarInterceptListener listener) {
        interceptListener = listener;
    }

    public void setSchemeDate(Map<String, Calendar> schemes) {
        this.schemes = schemes;
        invalidate();
    }

    /**
     * Gives the shown month's year, where the library gives today's year; getCurMonth likewise
     * gives the shown month, not today's month.
     */
    public int getCurYear() {
        return year;
    }

    public int getCurMonth() {
        return month;
    }

    public int getCurDay() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
    }

    public Calendar getSelectedCalendar() {
        return selected;
    }

    public void setSelectStartCalendar(Calendar calendar) {
        if (calendar != null) {
            selected = calendar;
            invalidate();
        }
    }

    /**
     * smoothScroll is ignored and the month switches at once, where the library animates the page
     * change when it is true.
     */
    public void scrollToCurrent(boolean smoothScroll) {
        java.util.Calendar today = java.util.Calendar.getInstance();
        scrollToCalendar(today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH) + 1, getCurDay());
    }

    public void scrollToPre() {
        showMonth(month == 1 ? year - 1 : year, month == 1 ? 12 : month - 1);
    }

    public void scrollToNext() {
        showMonth(month == 12 ? year + 1 : year, month == 12 ? 1 : month + 1);
    }

    public void scrollToCalendar(int year, int month, int day) {
        showMonth(year, month);
        pick(year, month, day, false);
    }

    private void showMonth(int newYear, int newMonth) {
        boolean yearChanged = newYear != year;
        year = newYear;
        month = newMonth;
        if (monthListener != null) {
            monthListener.onMonthChange(year, month);
        }
        if (yearChanged && yearListener != null) {
            yearListener.onYearChange(year);
        }
        invalidate();
    }

    private java.util.Calendar first() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c;
    }

    void showWeeks(int weeks) {
        this.weeks = weeks;
        requestLayout();
        invalidate();
    }

    /** The day in grid cell n, or null where the month's grid shows none (the days of the months around it). */
    private java.util.Calendar cell(int n) {
        java.util.Calendar c = first();
        if (weeks == 1) {
            c = java.util.Calendar.getInstance();
            if (selected != null) c.set(selected.getYear(), selected.getMonth() - 1, selected.getDay());
        }
        c.add(java.util.Calendar.DAY_OF_MONTH, n + 1 - c.get(java.util.Calendar.DAY_OF_WEEK));
        return weeks == 1 || c.get(java.util.Calendar.MONTH) + 1 == month ? c : null;
    }

    private static String key(int year, int month, int day) {
        return year + (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day;
    }

    private void pick(int year, int month, int day, boolean isClick) {
        Calendar calendar = schemes.get(key(year, month, day));
        if (calendar == null) {
            calendar = new Calendar();
            calendar.setYear(year);
            calendar.setMonth(month);
            calendar.setDay(day);
        }
        if (interceptListener != null && interceptListener.onCalendarIntercept(calendar)) {
            interceptListener.onCalendarInterceptClick(calendar, isClick);
            return;
        }
        selected = calendar;
        if (selectListener != null) {
            selectListener.onCalendarSelect(calendar, isClick);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize((int) (paint.getTextSize() * 3 * weeks), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = getWidth() / 7f, cellH = getHeight() / (float) weeks;
        for (int cell = 0; cell < weeks * 7; cell++) {
            java.util.Calendar c = cell(cell);
            if (c == null) continue;
            int day = c.get(java.util.Calendar.DAY_OF_MONTH);
            float x = (cell % 7 + 0.5f) * cellW, y = (cell / 7 + 0.5f) * cellH;
            String key = key(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, day);
            Calendar mark = schemes.get(key);
            boolean isSelected = selected != null && selected.toString().equals(key);
            if (mark != null || isSelected) {
                paint.setColor(isSelected ? Color.BLUE : mark.getSchemeColor());
                canvas.drawCircle(x, y, Math.min(cellW, cellH) * 0.4f, paint);
            }
            paint.setColor(isSelected ? Color.WHITE : Color.BLACK);
            canvas.drawText(String.valueOf(day), x, y + paint.getTextSize() / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            java.util.Calendar c = cell((int) (event.getY() / (getHeight() / (float) weeks)) * 7 + (int) (event.getX() / (getWidth() / 7f)));
            if (c != null) {
                pick(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH), true);
            }
        }
        return true;
    }
}
