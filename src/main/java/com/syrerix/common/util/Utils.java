package com.syrerix.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date, file-name, locale and clipboard helpers shared by the screens.
 */
public class Utils {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * A day as yyyy-MM-dd.
     */
    public static String transformTimestampToDate(long timestamp) {
        return transformTimestampToDate(timestamp, 1);
    }

    /**
     * type 0: yyyy-MM-dd HH:mm:ss, 1: yyyy-MM-dd, 2: HH:mm:ss.
     */
    public static String transformTimestampToDate(long timestamp, int type) {
        String pattern = type == 0 ? "yyyy-MM-dd HH:mm:ss" : type == 2 ? "HH:mm:ss" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * The time in a yyyy-MM-dd HH:mm:ss(.SSS) text, else the start of the day in a yy-MM-dd or
     * yyyy-MM-dd text; 0 if the text is no date.
     */
    public static long formatDateToTimestamp(String date) {
        long time = formatDatesToTimestamp(date);
        return time != 0 ? time : parse(date, "yy-MM-dd");
    }

    /**
     * yyyy-MM-dd HH:mm:ss, with or without .SSS; 0 if the text is no date.
     */
    public static long formatDatesToTimestamp(String date) {
        long time = parse(date, "yyyy-MM-dd HH:mm:ss.SSS");
        return time != 0 ? time : parse(date, "yyyy-MM-dd HH:mm:ss");
    }

    private static long parse(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * Today as yyyy-MM-dd, with the time (yyyy-MM-dd HH:mm:ss) when asked.
     */
    public static String getCurrentDate(boolean withTime) {
        return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Whole days from start to end, negative when end is earlier.
     */
    public static int DayDff(long start, long end) {
        return (int) ((end - start) / DAY_MS);
    }

    /**
     * A new local file name from the current time: yyyyMMddHHmmss.
     */
    public static String createFileName() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
    }

    /**
     * A device recording's name: yyyyMMdd then the hour and minute on two digits each.
     */
    public static String getFileName(String date, String hour, String minute) {
        return date + String.format(Locale.US, "%02d%02d", Integer.parseInt(hour.trim()), Integer.parseInt(minute.trim()));
    }

    /**
     * The recordings of one hour: bit n of minuteBits set means minute n has a file.
     */
    public static List<String> getTimeList(long minuteBits, String date, int hour) {
        List<String> list = new ArrayList<>();
        for (int minute = 0; minute < 60; minute++) {
            if ((minuteBits >> minute & 1) == 1) {
                list.add(getFileName(date, String.valueOf(hour), String.valueOf(minute)));
            }
        }
        return list;
    }

    public static String getSysLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getSysCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getSysLanguageScript() {
        return Locale.getDefault().getScript();
    }

    public static void copy(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
