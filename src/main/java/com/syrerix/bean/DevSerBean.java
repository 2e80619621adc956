/*
 * Carries a status code, a message and one end time. endTime is a long, so it reads 0 when not
 * set, while getData itself returns null if no data object was filled.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class DevSerBean implements Serializable {
    private int code;
    private String message;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private long endTime;

        public long getEndTime() {
            return endTime;
        }
    }
}
