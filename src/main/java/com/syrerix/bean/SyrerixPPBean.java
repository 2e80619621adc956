/*
 * Serializable fastjson bean combining connection credentials, audio and video stream parameters,
 * device status fields and a list of IPv4 connection strings. Java names often differ from the
 * wire keys, so the JSONField annotation, not the field name, decides which key is read or
 * written.
 */
package com.syrerix.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class SyrerixPPBean implements Serializable {
    private static final long serialVersionUID = 1L;
    @JSONField(name = "connectId")
    public String connectId;
    @JSONField(name = "user")
    public String user;
    @JSONField(name = "token")
    public String token;
    @JSONField(name = "target")
    public String target;
    @JSONField(name = "sk")
    public String sk;
    /**
     * Stream parameters use JSON keys with an av_ prefix and short forms such as vFps and aRate,
     * mapped to spelled-out Java names.
     */
    @JSONField(name = "av_vFps")
    public Integer avVideoFps;
    @JSONField(name = "av_aBits")
    public Integer avAudioBits;
    @JSONField(name = "av_aFraSize")
    public Integer avAudioFrameSize;
    @JSONField(name = "av_aChannels")
    public Integer avAudioChannels;
    @JSONField(name = "av_aRate")
    public Integer avAudioSampleRate;
    @JSONField(name = "av_timeS")
    public Integer avTimeS;
    @JSONField(name = "av_vWidth")
    public Integer avVideoWidth;
    /**
     * Read from the ipv4ConnectionList key; the Java name is just list.
     */
    @JSONField(name = "ipv4ConnectionList")
    public List<String> list;
    @JSONField(name = "playTime")
    public Integer playTime;
    @JSONField(name = "error")
    public Integer error;
    @JSONField(name = "av_vHeight")
    public Integer avVideoHeight;
    @JSONField(name = "av_type")
    public Integer avType;
    @JSONField(name = "instLed")
    public Integer instLed;
    @JSONField(name = "fileName")
    public String fileName;
    @JSONField(name = "motorState")
    public Integer motorState;
    @JSONField(name = "version")
    public String version;
    @JSONField(name = "av_status")
    public Integer avStatus;
    /**
     * The key is IrLed with a capital I, the same key the content bean uses.
     */
    @JSONField(name = "IrLed")
    public Integer irLed;
    @JSONField(name = "sdMoveMode")
    public Integer sdMoveMode;
    @JSONField(name = "moveAlert")
    public Integer moveAlert;
    @JSONField(name = "moveGrade")
    public Integer moveGrade;
    @JSONField(name = "sdDevStatus")
    public Integer sdDevStatus;
    @JSONField(name = "devPower")
    public Integer devPower;
    /**
     * Long holds values beyond the 32-bit int range.
     */
    @JSONField(name = "unixTimer")
    public Long unixTimer;
    /**
     * Bound to the verification key, not verifyCode.
     */
    @JSONField(name = "verification")
    public String verifyCode;
    @JSONField(name = "avSwitch")
    public Integer avSwitch;
    @JSONField(name = "code")
    public Integer code;
    @JSONField(name = "wifiName")
    public String wifiName;
    @JSONField(name = "speedGrade")
    public Integer speedGrade;
    @JSONField(name = "aCode")
    public Integer aCode;
    @JSONField(name = "mirrorFlip")
    public Integer mirrorFlip;
}
