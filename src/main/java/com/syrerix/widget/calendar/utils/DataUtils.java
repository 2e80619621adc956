package com.syrerix.widget.calendar.utils;

import com.syrerix.widget.calendar.bean.DateEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date helpers of the month popup: dates are yyyy-MM-dd strings.
 */
public class DataUtils {
    private static final String DAY = "yyyy-MM-dd";
    /** Position of the last date given to getMonth in the list it returned. */
    private static int selectPosition = -1;

    public static String getCurrDate(String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date());
    }

    public static String formatDate(String date, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(parse(date).getTime());
    }

    /**
     * The month of date, one entry a day, after blank entries (empty date) for the weekdays
     * before the first.
     */
    public static ArrayList<DateEntity> getMonth(String date) {
        Calendar c = parse(date);
        int selectedDay = c.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, 1);
        ArrayList<DateEntity> list = new ArrayList<>();
        for (int i = 1; i < c.get(Calendar.DAY_OF_WEEK); i++) {
            DateEntity blank = new DateEntity();
            blank.date = "";
            blank.day = "";
            list.add(blank);
        }
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++, c.add(Calendar.DAY_OF_MONTH, 1)) {
            if (day == selectedDay) {
                selectPosition = list.size();
            }
            list.add(entity(c));
        }
        return list;
    }

    public static int getSelectPosition() {
        return selectPosition;
    }

    /** date moved by the given number of months. */
    public static String getSomeMonthDay(String date, int months) {
        Calendar c = parse(date);
        c.add(Calendar.MONTH, months);
        return new SimpleDateFormat(DAY, Locale.getDefault()).format(c.getTime());
    }

    /** The seven days, Sunday first, of the week that holds date. */
    public static List<DateEntity> getWeek(String date) {
        Calendar c = parse(date);
        c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        List<DateEntity> list = new ArrayList<>();
        for (int i = 0; i < 7; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
            list.add(entity(c));
        }
        return list;
    }

    private static DateEntity entity(Calendar c) {
        DateEntity entity = new DateEntity();
        entity.million = c.getTimeInMillis();
        entity.date = new SimpleDateFormat(DAY, Locale.getDefault()).format(c.getTime());
        entity.day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        entity.weekNum = c.get(Calendar.DAY_OF_WEEK) - 1;
        entity.weekName = new SimpleDateFormat("EEE", Locale.getDefault()).format(c.getTime());
        entity.isToday = entity.date.equals(getCurrDate(DAY));
        return entity;
    }

    private static Calendar parse(String date) {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new SimpleDateFormat(DAY, Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
        return c;
    }
}
