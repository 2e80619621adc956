// Stand-in for the Bigo Ads SDK (not served). No ad network here: initialising works and every load
// answers "no fill" through the listener the caller gives.
package sg.bigo.ads.api;

public class RewardVideoAdRequest {
    public static class Builder {
        public Builder withSlotId(String slotId) {
            return this;
        }

        public RewardVideoAdRequest build() {
            return new RewardVideoAdRequest();
        }
    }
}
