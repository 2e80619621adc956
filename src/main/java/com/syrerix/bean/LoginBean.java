/*
 * Carries a status code and message around user data: an id, a token, a phone number, a user name,
 * a portrait, a wxName and two string flags. No setters exist, so a loaded object is read-only to
 * callers.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class LoginBean implements Serializable {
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
        private String userId;
        private String token;
        private String phone;
        private String userName;
        private String userPortrait;
        private String wxName;
        /**
         * A string, not a boolean, so callers compare its text rather than test it as true or
         * false.
         */
        private String isBindWx;
        private String flag;

        public String getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }

        public String getPhone() {
            return phone;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserPortrait() {
            return userPortrait;
        }

        public String getWxName() {
            return wxName;
        }

        public String getIsBindWx() {
            return isBindWx;
        }

        public String getFlag() {
            return flag;
        }
    }
}
