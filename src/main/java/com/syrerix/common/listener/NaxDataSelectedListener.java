package com.syrerix.common.listener;

/**
 * Day strip and calendar selection callbacks.
 */
public interface NaxDataSelectedListener {
    void onDateSelected(int position);

    void onMonthClick(int position);

    /**
     * The week shown changed; its first and last day as yyyyMMdd. Optional.
     */
    default void onWeekChanged(int startYyyymmdd, int endYyyymmdd) {
    }
}
