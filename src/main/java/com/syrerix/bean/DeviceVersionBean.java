/*
 * Holds a result made of an integer code, a message and a nested DeviceDataBean carrying an update
 * flag and several string values, through getters and setters only. Both levels are Serializable.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class DeviceVersionBean implements Serializable {

    private int code;
    private String message;
    /**
     * Public as well as wrapped by getData/setData, and null until set.
     */
    public DeviceDataBean data;

    public int getCode() {
        return code;
    }

    public DeviceDataBean getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(DeviceDataBean data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Not the same type as DeviceLiveBean.DeviceDataBean; the two share only a simple name.
     */
    public static class DeviceDataBean implements Serializable {
        private boolean update;
        private String isOpen;
        private String isOpenGoogle;
        private String isOpenGoogle_v;
        private String versionId;
        /**
         * The field is named refreshDateAndroid, but its accessors are getRefreshDate and
         * setRefreshDate. Accessor-based access therefore sees a property called refreshDate,
         * while code that reads fields by name sees refreshDateAndroid.
         */
        private String refreshDateAndroid;

        public String getIsOpen() {
            return isOpen;
        }

        public String getIsOpenGoogle() {
            return isOpenGoogle;
        }

        public String getIsOpenGoogle_v() {
            return isOpenGoogle_v;
        }

        public String getRefreshDate() {
            return refreshDateAndroid;
        }

        public String getVersionId() {
            return versionId;
        }

        public boolean isUpdate() {
            return update;
        }

        public void setIsOpen(String isOpen) {
            this.isOpen = isOpen;
        }

        public void setIsOpenGoogle(String isOpenGoogle) {
            this.isOpenGoogle = isOpenGoogle;
        }

        public void setIsOpenGoogle_v(String isOpenGoogle_v) {
            this.isOpenGoogle_v = isOpenGoogle_v;
        }

        public void setRefreshDate(String refreshDateAndroid) {
            this.refreshDateAndroid = refreshDateAndroid;
        }

        public void setUpdate(boolean update) {
            this.update = update;
        }

        public void setVersionId(String versionId) {
            this.versionId = versionId;
        }
    }
}
