/*
 * Holds a code, a method number, a message and a device id, each with a setter, so it can be built
 * field by field; devId can be set but not read back here.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class MessageBackBean implements Serializable {
    private int code;
    private int method;
    private String msg;
    private String devId;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }
}
