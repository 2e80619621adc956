/*
 * Carries a status code, a message and a small record of whether something is open and when it
 * ends; isOpen is an int and endTime a long, so both read 0 when not set.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class CloudStorageBean implements Serializable {
    private int code;
    private String message;
    private CloudBean data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public CloudBean getData() {
        return data;
    }

    public static class CloudBean implements Serializable {
        private int isOpen;
        private long endTime;

        public int getIsOpen() {
            return isOpen;
        }

        public long getEndTime() {
            return endTime;
        }
    }
}
