/*
 * Holds a list of device settings, each with an id, a setting type, its parameter as a string and
 * an alert flag; the reply's code and message sit beside the list.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class DeviceSettingBean implements Serializable {
    private int code;
    private String message;
    private List<DeviceDataBean> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null rather than empty when no list was filled.
     */
    public List<DeviceDataBean> getData() {
        return data;
    }

    public static class DeviceDataBean implements Serializable {
        private String id;
        private String settingType;
        private String settingParam;
        private boolean alert;

        public String getId() {
            return id;
        }

        public String getSettingType() {
            return settingType;
        }

        public String getSettingParam() {
            return settingParam;
        }

        public boolean isAlert() {
            return alert;
        }
    }
}
