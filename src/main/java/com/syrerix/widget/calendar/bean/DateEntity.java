/*
 * Plain data holder for one calendar cell: its timestamp, week name and index, dash-separated
 * date, today flag, the day text shown in the grid, and a lunar label that defaults to 无.
 */
package com.syrerix.widget.calendar.bean;

/**
 * 包含 公历 周 阴历
 */
public class DateEntity {
    public long million;//时间戳
    public String weekName;//周名称
    public int weekNum;//周索引
    public String date;//2016-7-13
    public boolean isToday;//是否为今天
    public String day;//16
    public String luna = "无";

    @Override
    public String toString() {
        return "DateEntity{" +
                "million=" + million +
                ", weekName='" + weekName + '\'' +
                ", weekNum=" + weekNum +
                ", date='" + date + '\'' +
                ", isToday=" + isToday +
                ", day='" + day + '\'' +
                ", luna='" + luna + '\'' +
                '}';
    }
}
