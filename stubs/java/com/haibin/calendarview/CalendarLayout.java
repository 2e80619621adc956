/*
 * Stand-in for haibin calendarview's CalendarLayout (com.haibin:calendarview, not served): the
 * frame around a CalendarView, which shows the whole month or only the selected day's week.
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
        showWeeks(6);
    }

    public void setModeOnlyWeekView() {
        showWeeks(1);
    }

    private void showWeeks(int weeks) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CalendarView) ((CalendarView) getChildAt(i)).showWeeks(weeks);
        }
    }
}
