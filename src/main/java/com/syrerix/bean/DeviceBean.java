/*
 * Describes one device by id, name, status, background image and battery level, filled in one
 * field at a time through setters; the id is the only value with a getter here.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class DeviceBean implements Serializable {
    private String deviceId;
    private String deviceName;
    private String status;
    private String backgroundImage;
    private int batteryLevel;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
