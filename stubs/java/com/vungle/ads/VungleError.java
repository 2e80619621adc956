// Stand-in for the Liftoff (Vungle) ads SDK (not served). No ad network here: initialising works and
// every load answers "no fill" through the listener the caller gives.
package com.vungle.ads;

public class VungleError extends Exception {
    private final int code;

    public VungleError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
