/*
 * Shows a bottom-anchored, full-width month calendar in which only the days in a given list can be
 * picked, with an optional preset day. The constructor inflates the layout, marks the allowed
 * days, scrolls to the preset day and fills the year/month header. After that, the calendar view
 * reports selection, month and year changes through the listener methods here. Confirm passes the
 * last selected day to OnDateSelectedListener and closes the dialog.
 */
package com.syrerix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;
import com.syrerix.v720.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarDialog extends Dialog implements CalendarView.OnCalendarSelectListener, CalendarView.OnYearChangeListener, CalendarView.OnMonthChangeListener, CalendarView.OnCalendarInterceptListener {

    /**
     * Allowed days as strings whose first eight characters are a four-digit year, a two-digit
     * month and a two-digit day. A null or empty list allows no day.
     */
    private List<String> selectablelist;
    /**
     * Set by onCalendarSelect. While it is null, confirm sends nothing.
     */
    private Calendar calendarSelected;
    private String selectData;
    private TextView cancel;
    private TextView confirm;
    private CalendarLayout calendarLayout;
    private CalendarView mCalendarView;
    private ImageView leftIV;
    private ImageView rightIV;
    private TextView tyearAndmonth;
    private OnDateSelectedListener mListener;

    public CalendarDialog(@NonNull Context context, List<String> selectable, String select) {
        super(context);
        // The layout is set in the constructor rather than in onCreate, so the findViewById calls
        // below already find the views.
        setContentView(R.layout.dialog_calendar);

        calendarLayout = findViewById(R.id.calendarLayout);
        mCalendarView = findViewById(R.id.calendarView);
        cancel = findViewById(R.id.tv_cancel);
        confirm = findViewById(R.id.tv_confirm);
        leftIV = findViewById(R.id.iv_left);
        rightIV = findViewById(R.id.iv_right);
        tyearAndmonth = findViewById(R.id.tv_year_month);
        selectablelist = selectable;
        selectData = select;

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.NullAnimationDialog);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        mCalendarView.setOnCalendarInterceptListener(this);
        mCalendarView.setOnCalendarSelectListener(this);
        mCalendarView.setOnYearChangeListener(this);
        mCalendarView.setOnMonthChangeListener(this);

        if (selectable != null && !selectable.isEmpty()) {
            Map<String, Calendar> values = new HashMap<>();
            // Each string is cut at fixed positions. A string shorter than eight characters throws
            // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException, either
            // of which aborts construction.
            for (String temp : selectable) {
                int year = Integer.parseInt(temp.substring(0, 4));
                int month = Integer.parseInt(temp.substring(4, 6));
                int day = Integer.parseInt(temp.substring(6, 8));

                // The map grows by one entry per string, keyed by the marker's toString, and is
                // passed to setSchemeDate on every pass. The last pass therefore carries every
                // allowed day.
                values.put(getSchemeCalendar(year, month, day, 0xff40db25, " ").toString(),
                        getSchemeCalendar(year, month, day, 0xff40db25, " "));
                mCalendarView.setSchemeDate(values);
            }
        }

        calendarLayout.setModeOnlyMonthView();
        int headerYear = mCalendarView.getCurYear();
        int headerMonth = mCalendarView.getCurMonth();
        // The preset day uses the same fixed-position parsing. When it is given, the view scrolls
        // to it and the header takes its year and month.
        if (select != null && !select.isEmpty()) {
            int year = Integer.parseInt(select.substring(0, 4));
            int month = Integer.parseInt(select.substring(4, 6));
            int day = Integer.parseInt(select.substring(6, 8));

            mCalendarView.scrollToCalendar(year, month, day);
            headerYear = year;
            headerMonth = month;
        }
        // The header starts from the preset year and month when given, else the current ones.
        // Later scrolls refresh it through onMonthChange.
        initYearMonth(headerYear, headerMonth);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback fires only when a listener is set and a day has been selected. An
                // exception from the listener is printed and swallowed, so the dialog is still
                // dismissed.
                try {
                    if (mListener != null && calendarSelected != null) {
                        mListener.onDateSelected(calendarSelected.getYear(),
                                calendarSelected.getMonth(),
                                calendarSelected.getDay());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismiss();
            }
        });

        leftIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarView.scrollToPre();
            }
        });

        rightIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarView.scrollToNext();
            }
        });
    }

    private Calendar getSchemeCalendar(int year, int month, int day, int color, String schemeText) {
        Log.e("getSchemeCalendar", "getSchemeCalendar: " + year + "  " + month + "  " + day);
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        calendar.setScheme(schemeText);
        return calendar;
    }

    @Override
    public boolean onCalendarIntercept(Calendar calendar) {
        if (calendar != null) {
            // Example: month 3 and day 7 become "03" and "07", so the built string matches the
            // eight-digit form in the list. Unpadded, it would be too short to match.
            String tempDay = calendar.getDay() < 10 ? "0" + calendar.getDay() : "" + calendar.getDay();
            String tempMonth = calendar.getMonth() < 10 ? "0" + calendar.getMonth() : "" + calendar.getMonth();
            String dateStr = calendar.getYear() + "" + tempMonth + "" + tempDay;

            // Returning false lets the day be selected. A day missing from the list, a null
            // calendar, and a null or empty list all fall through to true, which intercepts the
            // day.
            if (selectablelist != null && !selectablelist.isEmpty()) {
                for (String temp : selectablelist) {
                    if (dateStr.equals(temp)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {

    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        // isClick is ignored, so a selection reported without a click also counts for confirm.
        calendarSelected = calendar;
    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    @Override
    public void onMonthChange(int year, int month) {
        Log.e("onMonthChange", " -- " + year + "  --  " + month);
        initYearMonth(year, month);
    }

    @Override
    public void onYearChange(int year) {
        Log.e("onYearChange", " \u5e74\u4efd\u53d8\u5316 " + year);
        // The new year is paired with the month from getCurMonth, the same source as the header's
        // default month.
        initYearMonth(year, mCalendarView.getCurMonth());
    }

    /**
     * Example: year Y with month 3 shows "Y / 03", and with month 12 shows "Y / 12". The year is
     * shown as is.
     */
    private void initYearMonth(int year, int month) {
        if (month < 10) {
            tyearAndmonth.setText(year + " / " + "0" + month);
        } else {
            tyearAndmonth.setText(year + " / " + month);
        }
    }

    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mListener = listener;
    }
}
