package com.syrerix.common.listener;

/**
 * Day strip and calendar selection callbacks; days as yyyyMMdd.
 */
public interface NaxDataSelectedListener {
    void onDateSelected(int yyyymmdd);

    /**
     * The month label was tapped. Optional.
     */
    default void onMonthClick(int month) {
    }

    /**
     * The week shown changed; its first and last day. Optional.
     */
    default void onWeekChanged(int startYyyymmdd, int endYyyymmdd) {
    }
}
