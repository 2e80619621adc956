/*
 * Holds a list of ad-source records with a status code and message; each DeviceDataBean stores an
 * ad name, open flags kept as Strings, a creation time and a sort number. The data field is
 * public, so the list can be read or replaced without going through its accessors. Values are only
 * stored and returned; nothing here sorts, filters or checks them.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class DeviceAdSourceBean implements Serializable {

    private int code;
    private String message;
    /**
     * Public and also reachable through getData and setData; null until assigned either way.
     */
    public List<DeviceDataBean> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<DeviceDataBean> getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(List<DeviceDataBean> data) {
        this.data = data;
    }

    /**
     * A nested class of the same simple name exists in DeviceListBean, so code using both must
     * qualify which one it means.
     */
    public static class DeviceDataBean implements Serializable {

        private String adName;
        /**
         * androidOpen and isOpen are Strings, so code that reads them must compare text, not
         * booleans.
         */
        private String androidOpen;
        private String appStroes;
        private String createTime;
        private String id;
        private String isOpen;
        /**
         * Stored only; nothing here orders the data list by this number.
         */
        private int sortNum;

        public String getAdName() {
            return adName;
        }

        public String getAndroidOpen() {
            return androidOpen;
        }

        public String getAppStroes() {
            return appStroes;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getId() {
            return id;
        }

        public String getIsOpen() {
            return isOpen;
        }

        public int getSortNum() {
            return sortNum;
        }

        public void setAdName(String adName) {
            this.adName = adName;
        }

        public void setAndroidOpen(String androidOpen) {
            this.androidOpen = androidOpen;
        }

        public void setAppStroes(String appStroes) {
            this.appStroes = appStroes;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setIsOpen(String isOpen) {
            this.isOpen = isOpen;
        }

        public void setSortNum(int sortNum) {
            this.sortNum = sortNum;
        }
    }
}
