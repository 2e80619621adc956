/*
 * Fastjson bean for a request carrying client and device identity, passwords, server address and
 * mode flags; several Java names differ from their JSON keys, such as cliId bound to uid and devId
 * to devicesCode.
 */
package com.syrerix.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class SyrerixRequestBean implements Serializable {
    private static final long serialVersionUID = 0X01;

    @JSONField(name = "uid")
    public String cliId;
    @JSONField(name = "devicesCode")
    public String devId;
    // 客户端密码
    @JSONField(name = "pwd")
    public String cliToken;
    // 设备端密码
    @JSONField(name = "tarPwd")
    public String devToken;
    @JSONField(name = "token")
    public String token;
    @JSONField(name = "host")
    public String serverIp;
    /**
     * The primitive int and boolean fields read as 0 and false when their key is absent, unlike
     * the boxed fields, which stay null.
     */
    @JSONField(name = "tcpPort")
    public int serverPort;
    @JSONField(name = "devicesName")
    public String deviceName;
    @JSONField(name = "domain")
    public String domain;
    @JSONField(name = "avMode")
    public Integer mode;
    @JSONField(name = "path")
    public String path;
    @JSONField(name = "isApMode")
    public boolean isApMode;
    @JSONField(name = "devicesType")
    public String deviceType;
    @JSONField(name = "isBindUser")
    public Integer isBindUser;
    @JSONField(name = "isUpdate")
    public Boolean isUpdate;
}
