// Stand-in for the Bigo Ads SDK (not served). No ad network here: initialising works and every load
// answers "no fill" through the listener the caller gives.
package sg.bigo.ads.api;

public class AdConfig {
    public static class Builder {
        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public AdConfig build() {
            return new AdConfig();
        }
    }
}
