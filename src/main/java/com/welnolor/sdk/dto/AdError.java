package com.welnolor.sdk.dto;

/**
 * An ad error of the ADP SDK: a code ("B001"…"B007", "-1" or a network's own code) and its text.
 */
public class AdError {
    private final String code;
    private final String message;

    public AdError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
