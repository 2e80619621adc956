/*
 * Serializable fastjson bean for control messages, holding device and client identifiers, tokens,
 * address and port pairs, date and time fields and a nested content object. Boxed Integer and Long
 * fields stay null when their key is absent, so a missing value can be told apart from zero.
 */
package com.syrerix.bean;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class SyrerixControlBean implements Serializable {

    private static final long serialVersionUID = 0X01;
    @JSONField(name = "devId")
    public String devId;
    @JSONField(name = "speedGrade")
    public Integer speedGrade;
    @JSONField(name = "devPower")
    public Integer devPower;
    @JSONField(name = "status")
    public Integer status;
    @JSONField(name = "uid")
    public String uid;
    @JSONField(name = "fileName")
    public String fileName;
    @JSONField(name = "dateNum")
    public Integer dateNum;
    @JSONField(name = "date")
    public Integer date;
    @JSONField(name = "hours")
    public Integer hours;
    @JSONField(name = "minute")
    public Integer minute;
    /**
     * Long rather than Integer, so the value may exceed the 32-bit range.
     */
    @JSONField(name = "unixTimer")
    public Long unixTimer;
    @JSONField(name = "timerStamp")
    public String timerStamp;
    @JSONField(name = "cliIp")
    public String cliIp;
    @JSONField(name = "cliPort")
    public Integer cliPort;
    @JSONField(name = "cliNatIp")
    public String cliNatIp;
    @JSONField(name = "cliNatPort")
    public Integer cliNatPort;
    @JSONField(name = "devIp")
    public String devIp;
    @JSONField(name = "devPort")
    public Integer devPort;
    @JSONField(name = "devNatIp")
    public String devNatIp;
    @JSONField(name = "devNatPort")
    public Integer devNatPort;
    @JSONField(name = "cliId")
    public String cliId;
    @JSONField(name = "cliToken")
    public String cliToken;
    @JSONField(name = "devToken")
    public String devToken;
    @JSONField(name = "cliTarget")
    public String cliTarget;
    @JSONField(name = "devTarget")
    public String devTarget;
    @JSONField(name = "tarToken")
    public String tarToken;
    /**
     * Taken as-is from the dates array, as plain strings.
     */
    @JSONField(name = "dates")
    public List<String> dates;
    /**
     * Held as a raw JSONObject, so its nested keys are not bound to fields and stay untyped until
     * read by key.
     */
    @JSONField(name = "content")
    public JSONObject content;
    @JSONField(name = "code")
    public Integer code;
    @JSONField(name = "token")
    public String token;
    @JSONField(name = "ip")
    public String ip;
    @JSONField(name = "sk")
    public String sk;
    @JSONField(name = "port")
    public Integer port;
    @JSONField(name = "target")
    public String target;
    @JSONField(name = "forwardId")
    public String forwardId;
    @JSONField(name = "fileSize")
    public Integer fileSize;
}
