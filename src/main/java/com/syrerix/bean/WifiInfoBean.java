/*
 * Serializable record of one Wi-Fi entry (id, name, type and password). It can be created empty
 * and filled through the setters, or built in one step with the four-argument constructor.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class WifiInfoBean implements Serializable {
    private String wifiId;
    private String wifiName;
    private String wifiPassword;
    private int wifiType;

    /**
     * Needed because declaring the four-argument constructor removes Java's implicit no-argument
     * one; code that creates the bean empty and then calls setters relies on it.
     */
    public WifiInfoBean() {
    }

    public String getWifiId() {
        return this.wifiId;
    }

    public String getWifiName() {
        return this.wifiName;
    }

    public String getWifiPassword() {
        return this.wifiPassword;
    }

    public int getWifiType() {
        return this.wifiType;
    }

    public void setWifiId(String wifiId) {
        this.wifiId = wifiId;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public void setWifiType(int wifiType) {
        this.wifiType = wifiType;
    }

    public String toString() {
        return "WifiInfoBean{wifiId='" + this.wifiId + "', wifiName='" + this.wifiName + "', wifiType=" + this.wifiType + ", wifiPassword='" + this.wifiPassword + "'}";
    }

    /**
     * Parameters come in the order id, name, type, password; id and name are adjacent Strings, so
     * swapping them by mistake still compiles.
     */
    public WifiInfoBean(String wifiId, String wifiName, int wifiType, String wifiPassword) {
        this.wifiId = wifiId;
        this.wifiName = wifiName;
        this.wifiType = wifiType;
        this.wifiPassword = wifiPassword;
    }
}
