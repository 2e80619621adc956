/*
 * Serializable holder for one Wi-Fi scan entry with BSSID, capabilities, dev_id, frequency, level
 * and ssid, exposed through plain getters and setters with no checks.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class WifiScanBean implements Serializable {
    /**
     * Under the JavaBeans rule a name whose first two letters are capitals keeps its case, so
     * getBSSID gives the property BSSID while getSsid gives ssid.
     */
    private String BSSID;
    private String capabilities;
    private String dev_id;
    /**
     * Public as well as having getFrequency and setFrequency, so it can be read or changed without
     * the accessors.
     */
    public int frequency;
    private int level;
    private String ssid;

    public String getBSSID() {
        return this.BSSID;
    }

    public String getCapabilities() {
        return this.capabilities;
    }

    public String getDev_id() {
        return this.dev_id;
    }

    public int getFrequency() {
        return this.frequency;
    }

    public int getLevel() {
        return this.level;
    }

    public String getSsid() {
        return this.ssid;
    }

    public void setBSSID(String bssid) {
        this.BSSID = bssid;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public void setDev_id(String devId) {
        this.dev_id = devId;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
