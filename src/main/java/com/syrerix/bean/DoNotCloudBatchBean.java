/*
 * Carries a status code, a message and a list of strings as data; the getter returns the stored
 * list itself.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class DoNotCloudBatchBean implements Serializable {
    private int code;
    private String message;
    private List<String> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getData() {
        return data;
    }
}
