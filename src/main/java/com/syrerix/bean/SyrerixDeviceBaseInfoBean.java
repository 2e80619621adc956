/*
 * Mutable holder for a device's base settings. String getters report null as an empty string
 * without touching the field, while Integer getters write 0 into a null field and return it, so
 * reading has a side effect. clone makes a shallow copy sharing the same Integer and String
 * objects, which is harmless because both types are immutable.
 */
package com.syrerix.bean;

import java.io.Serializable;

/**
 * 设备基础信息实体类
 *
 */
public class SyrerixDeviceBaseInfoBean implements Serializable, Cloneable {
    private static final long serialVersionUID = 0X01;
    // 设备ID
    private String devId;
    // 版本号
    private String version;
    // 设备电量
    private Integer devPower;
    // WIFI名称
    private String wifiName;
    // 红外灯
    private Integer irLed;
    // 设备速度等级
    private Integer speedGrade;
    // 设备SD卡功能
    private Integer sdMoveMode;
    // 设备移动报警
    private Integer moveAlert;
    // 设备移动侦测
    private Integer moveGrade;
    // 指示灯
    private Integer instLed;
    // 设备SD卡状态
    private Integer sdDevStatus;
    // 设备是否翻转
    private Integer mirrorFlip;

    /**
     * Only returns null if super.clone throws, which cannot happen while the class implements
     * Cloneable.
     */
    @Override
    public Object clone() {

        // Starts as null so the method still returns after the catch branch prints the stack
        // trace.
        SyrerixDeviceBaseInfoBean deviceInfoBean = null;
        try {
            deviceInfoBean = (SyrerixDeviceBaseInfoBean) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return deviceInfoBean;
    }

    public String getDevId() {
        // Null reads as an empty string but the field stays null, so a later clone still carries
        // null.
        return null == devId ? "" : devId;
    }

    /**
     * Accepts null, which getDevId then reports as an empty string.
     */
    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getVersion() {
        return null == version ? "" : version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getDevPower() {
        // Null is written back as 0, so after this call the field and any later clone read 0
        // instead of null.
        if (null == devPower) {
            devPower = 0;
        }
        return devPower;
    }

    /**
     * Accepts null; the next getDevPower call turns it into 0.
     */
    public void setDevPower(Integer devPower) {
        this.devPower = devPower;
    }

    public String getWifiName() {
        return null == wifiName ? "" : wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public Integer getIrLed() {
        if (null == irLed) {
            irLed = 0;
        }
        return irLed;
    }

    public void setIrLed(Integer irLed) {
        this.irLed = irLed;
    }

    public Integer getSpeedGrade() {
        if (null == speedGrade) {
            speedGrade = 0;
        }
        return speedGrade;
    }

    public void setSpeedGrade(Integer speedGrade) {
        this.speedGrade = speedGrade;
    }

    public Integer getSdMoveMode() {
        if (null == sdMoveMode) {
            sdMoveMode = 0;
        }
        return sdMoveMode;
    }

    public void setSdMoveMode(Integer sdMoveMode) {
        this.sdMoveMode = sdMoveMode;
    }

    public Integer getMoveAlert() {
        if (null == moveAlert) {
            moveAlert = 0;
        }
        return moveAlert;
    }

    public void setMoveAlert(Integer moveAlert) {
        this.moveAlert = moveAlert;
    }

    public Integer getMoveGrade() {
        if (null == moveGrade) {
            moveGrade = 0;
        }
        return moveGrade;
    }

    public void setMoveGrade(Integer moveGrade) {
        this.moveGrade = moveGrade;
    }

    public Integer getInstLed() {
        if (null == instLed) {
            instLed = 0;
        }
        return instLed;
    }

    public void setInstLed(Integer instLed) {
        this.instLed = instLed;
    }

    public Integer getSdDevStatus() {
        if (null == sdDevStatus) {
            sdDevStatus = 0;
        }
        return sdDevStatus;
    }

    public void setSdDevStatus(Integer sdDevStatus) {
        this.sdDevStatus = sdDevStatus;
    }

    public Integer getMirrorFlip() {
        if (null == mirrorFlip) {
            mirrorFlip = 0;
        }
        return mirrorFlip;
    }

    public void setMirrorFlip(Integer mirrorFlip) {
        this.mirrorFlip = mirrorFlip;
    }
}
