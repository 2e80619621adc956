/*
 * Stand-in for haibin calendarview's CalendarLayout (com.haibin:calendarview, not served): the
 * frame around a CalendarView; this one always shows the whole month (week mode is not drawn).
 */
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {
    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setModeOnlyMonthView() {
        requestLayout();
    }

    public void setModeOnlyWeekView() {
        requestLayout();
    }
}
