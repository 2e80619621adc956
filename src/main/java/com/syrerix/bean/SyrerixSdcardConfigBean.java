/*
 * Builds an in-memory catalog of SD card recordings as dates holding hours holding minutes, and
 * flattens one date into date-hour-minute strings. parseDate must run before parseTime for a date,
 * because parseTime finds the date by its position in insertion order. Each flattening call reuses
 * one shared result list.
 */
package com.syrerix.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrerix.SyrerixLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SyrerixSdcardConfigBean implements Serializable{

    private static final long serialVersionUID = 0X01;
    private final static String TAG = "Syrerix";
    private final List<DateCatalog> dateList = new ArrayList<>();
    private final List<String> dateStrList = new ArrayList<>();
    public void parseDate(String dateText, String hoursList) {
        DateCatalog dateCatalog = new DateCatalog();
        dateCatalog.date = Integer.valueOf(dateText);
        // The count only sets the list's initial capacity, so the list starts empty until
        // parseTime fills it; a non-numeric or negative count throws.
        dateCatalog.hours = new ArrayList<>(Integer.parseInt(hoursList));
        dateList.add(dateCatalog);
    }

    public void parseTime(int date, String hourText, String minsList) {
        // date is a position in dateList, not a date value, and an out-of-range index throws
        // before the null check.
        DateCatalog dateCatalog = dateList.get(date);
        if (null == dateCatalog) {
            SyrerixLog.e(TAG, "DateCataLog null");
            return;
        }
        List<HourCatalog> hourCatalogList = dateCatalog.hours;
        if (null == hourCatalogList) {
            SyrerixLog.e(TAG, "List<HourCatalog> null");
            return;
        }
        HourCatalog hourElem = new HourCatalog();
        hourElem.hour = Integer.valueOf(hourText);
        // minsList is read as a decimal long bitmask, so 5 (binary 101) yields minutes 0 and 2.
        hourElem.mins = convertToMins(Long.valueOf(minsList));
        hourCatalogList.add(hourElem);
    }

    public int getDate(int index) {
        if (this.dateList.size() == 0) {
            return 0;
        }
        DateCatalog dateCatalog = this.dateList.get(index);
        return dateCatalog.date;
    }

    public List<String> getDateTimeStringList(int index) {
        if (this.dateList.size() == 0) {
            return null;
        }

        // The same list object is returned every time, so this call overwrites any earlier result.
        this.dateStrList.clear();

        DateCatalog dateCatalog = this.dateList.get(index);
        String dateNumString = dateCatalog.date.toString();

        for (int i = 0; i < dateCatalog.hours.size(); i++) {
            HourCatalog hourCatalog = dateCatalog.hours.get(i);
            String hourText = String.format(Locale.getDefault(), "%02d", hourCatalog.hour);
            List<Integer> mins = hourCatalog.mins;

            for (int j = 0; j < mins.size(); j++) {
                Integer min = mins.get(j);
                String minText = String.format(Locale.getDefault(), "%02d", min);
                // The date is not padded while hour and minute get two digits, so date 7, hour 9
                // and minute 5 give 70905.
                String strV = dateNumString + hourText + minText;
                this.dateStrList.add(strV);
            }
        }

        return this.dateStrList;
    }

    public List<String> getDateTimeStringList(String dateText) {
        for (int i = 0; i < this.dateList.size(); i++) {
            DateCatalog dateCatalog = this.dateList.get(i);
            // Compares decimal text, so a dateText with a leading zero never matches.
            if (dateCatalog.date.toString().equals(dateText)) {
                return getDateTimeStringList(i);
            }
        }

        return null;
    }

    // 将分钟位图转换为分钟列表，第i位为1表示第i分钟
    private List<Integer> convertToMins(Long minsBin) {
        List<Integer> rlt = new ArrayList<>();

        // Scans the mask's bits in ascending order, so the minutes come out sorted.
        for (int i = 0; i < 64; i++) {
            long t = minsBin;
            t = t & (1L << i);
            t = t >> i;
            int status = (int)t;
            if (1 == status) {
                rlt.add(i);
            }
        }

        return rlt;
    }

    private class DateCatalog implements Serializable {
        @JSONField(name = "date")
        private Integer date;
        @JSONField(name = "hours")
        private List<HourCatalog> hours;
    }

    private class HourCatalog implements Serializable {
        @JSONField(name = "hour")
        private Integer hour;
        @JSONField(name = "mins")
        private List<Integer> mins;
    }

}
