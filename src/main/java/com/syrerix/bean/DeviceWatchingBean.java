/*
 * Carries a status code, a message and data typed Object, so callers must check its runtime type
 * before casting.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class DeviceWatchingBean implements Serializable {
    private int code;
    private String message;
    private Object data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
