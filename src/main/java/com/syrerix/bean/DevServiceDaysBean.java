/*
 * Carries a status code and message plus three more top-level values: an int count in data, a pay
 * type, and a nested storage record with its space, end time and open flag. The int and long
 * fields read 0 when not set, and the string and object fields read null.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class DevServiceDaysBean implements Serializable {
    private int code;
    private String message;
    private int data;
    private String payType;
    private CloudStorage cloudStorage;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getData() {
        return data;
    }

    public String getPayType() {
        return payType;
    }

    public CloudStorage getCloudStorage() {
        return cloudStorage;
    }

    public static class CloudStorage implements Serializable {
        private String spaceTotal;
        private long endTime;
        private int isOpen;

        public String getSpaceTotal() {
            return spaceTotal;
        }

        public long getEndTime() {
            return endTime;
        }

        public int getIsOpen() {
            return isOpen;
        }
    }
}
