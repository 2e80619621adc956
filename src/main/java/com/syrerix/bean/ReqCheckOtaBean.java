/*
 * Mutable request holder for an OTA check, carrying a device's batch, chip, current version,
 * model, devicesCode, otaProtocol and subset. Values go in through the setters and come back out
 * through the getters, with no validation, defaults or logic. Only the implicit no-argument
 * constructor exists, so an instance starts empty and is built up field by field.
 */
package com.syrerix.bean;

public class ReqCheckOtaBean {
    private String batch;
    private String chip;
    private String currentVersion;
    private String deviceModel;
    private String devicesCode;
    /**
     * Primitive, so it reads 0 until set, while every String field in this class stays null until
     * its setter runs.
     */
    private int otaProtocol;
    private String subset;

    public String getBatch() {
        return this.batch;
    }

    public String getChip() {
        return this.chip;
    }

    public String getCurrentVersion() {
        return this.currentVersion;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public String getDevicesCode() {
        return this.devicesCode;
    }

    public int getOtaProtocol() {
        return this.otaProtocol;
    }

    public String getSubset() {
        return this.subset;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public void setChip(String chip) {
        this.chip = chip;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDevicesCode(String devicesCode) {
        this.devicesCode = devicesCode;
    }

    public void setOtaProtocol(int otaProtocol) {
        this.otaProtocol = otaProtocol;
    }

    public void setSubset(String subset) {
        this.subset = subset;
    }
}
