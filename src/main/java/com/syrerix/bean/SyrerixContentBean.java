/*
 * Serializable fastjson bean for device content, where each public field binds to the JSON key in
 * its JSONField annotation, so the Java name and wire key can differ, as with irLed read from
 * IrLed.
 */
package com.syrerix.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class SyrerixContentBean implements Serializable {
    /**
     * Changing this value makes instances serialized earlier fail to deserialize through Java
     * serialization.
     */
    private static final long serialVersionUID = 0X01;
    /**
     * The single-letter keys u, s and p carry the uid and the WiFi account and password fields.
     */
    @JSONField(name = "u")
    public String uid;
    @JSONField(name = "s")
    public String wifiAccount;
    @JSONField(name = "p")
    public String wifiPassword;
    @JSONField(name = "bitRate")
    public Integer bitRate;
    @JSONField(name = "wifiName")
    public String wifiName;
    @JSONField(name = "code")
    public Integer code;
    @JSONField(name = "devPower")
    public Integer devPower;
    @JSONField(name = "IrLed")
    public Integer irLed;
    @JSONField(name = "speedGrade")
    public Integer speedGrade;
    @JSONField(name = "instLed")
    public Integer instLed;
    @JSONField(name = "sdMoveMode")
    public Integer sdMoveMode;
    @JSONField(name = "moveAlert")
    public Integer moveAlert;
    @JSONField(name = "moveGrade")
    public Integer moveGrade;
    @JSONField(name = "sdDevStatus")
    public Integer sdDevStatus;
    @JSONField(name = "version")
    public String version;
    @JSONField(name = "sfq")
    public Integer sfq;
    @JSONField(name = "adjust")
    public Integer adjust;
    @JSONField(name = "motorState")
    public Integer motorState;
    @JSONField(name = "devTarget")
    public String devTarget;
    @JSONField(name = "mirrorFlip")
    public Integer mirrorFlip;
    @JSONField(name = "setTimer")
    public Integer setTimer;
}
