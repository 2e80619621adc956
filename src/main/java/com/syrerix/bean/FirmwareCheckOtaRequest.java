/*
 * Builds an OTA check request from a device code and a current version. Field initialisers preset
 * source to "app" and otaProtocol to 2.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class FirmwareCheckOtaRequest implements Serializable {

    private String currentVersion;
    private String source = "app";
    private int otaProtocol=2;
    private String devicesCode;

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getDevicesCode() {
        return devicesCode;
    }

    public int getOtaProtocol() {
        return otaProtocol;
    }

    public String getSource() {
        return source;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setDevicesCode(String devicesCode) {
        this.devicesCode = devicesCode;
    }

    public void setOtaProtocol(int otaProtocol) {
        this.otaProtocol = otaProtocol;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Takes devicesCode first, then currentVersion; both are Strings, so swapped arguments still
     * compile. The field defaults still apply.
     */
    public FirmwareCheckOtaRequest(String devicesCode, String currentVersion) {
        this.devicesCode = devicesCode;
        this.currentVersion = currentVersion;
    }

    /**
     * Needed because declaring the two-argument constructor removes Java's implicit no-argument
     * one; it leaves devicesCode and currentVersion null.
     */
    public FirmwareCheckOtaRequest() {
    }
}
