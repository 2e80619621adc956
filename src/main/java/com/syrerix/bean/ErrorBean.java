/*
 * Collects six strings about one error: the user id, the error name, the stack trace, the app
 * version, the device info and the language. Each is set through its own setter.
 */
package com.syrerix.bean;

import java.io.Serializable;

/**
 * Error report sent to the log server.
 */
public class ErrorBean implements Serializable {
    private String userId;
    private String errName;
    private String stackTrace;
    private String appVersion;
    private String deviceInfo;
    private String language;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setErrName(String errName) {
        this.errName = errName;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
