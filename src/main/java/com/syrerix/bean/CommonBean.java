package com.syrerix.bean;

import java.io.Serializable;

/**
 * Plain server reply: code, message and a data value of any JSON shape.
 */
public class CommonBean implements Serializable {
    private int code;
    private String message;
    private Object data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
