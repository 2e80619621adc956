/*
 * Pairs a date string with the media for that date; the constructor sets both, while timestamp
 * stays 0 until setTimestamp is called.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class DateGridItemBean implements Serializable {
    private String date;
    private long timestamp;
    private List<DeviceMediaBean> deviceMedia;

    public DateGridItemBean(String date, List<DeviceMediaBean> deviceMedia) {
        this.date = date;
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.deviceMedia = deviceMedia;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<DeviceMediaBean> getDeviceMedia() {
        return deviceMedia;
    }
}
