package com.syrerix.wifi;

/**
 * One network that a scan found.
 */
public class WifiBean {
    private String wifiName;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }
}
