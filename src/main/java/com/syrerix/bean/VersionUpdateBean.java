/*
 * Serializable response for a version check: a code and message wrapping a DataBean whose string
 * fields describe an available update. All of it is read through getters and nothing is set here.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class VersionUpdateBean implements Serializable {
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
        private String isUpdate;
        private String pkgUrl;
        private String remark;
        private String platform;
        private String wgtUrl;

        public String getIsUpdate() {
            return isUpdate;
        }

        public String getPkgUrl() {
            return pkgUrl;
        }

        public String getRemark() {
            return remark;
        }

        public String getPlatform() {
            return platform;
        }

        public String getWgtUrl() {
            return wgtUrl;
        }

        /**
         * The flag arrives as a string, and only exactly "1" counts as an update, so null, "0" or
         * "true" all give false.
         */
        public boolean isUpdate() {
            return "1".equals(isUpdate);
        }
    }
}
