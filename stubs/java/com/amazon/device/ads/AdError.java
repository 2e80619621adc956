// Stand-in for Amazon Publisher Services (not served). No bidding service here: every ad request
// answers "no fill" through the callback the caller gives.
package com.amazon.device.ads;

public class AdError {
    public enum ErrorCode { NO_FILL }

    private final ErrorCode code;
    private final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
