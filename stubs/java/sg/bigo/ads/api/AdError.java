// Stand-in for the Bigo Ads SDK (not served). No ad network here: initialising works and every load
// answers "no fill" through the listener the caller gives.
package sg.bigo.ads.api;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
