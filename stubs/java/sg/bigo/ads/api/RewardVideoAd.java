// Stand-in for the Bigo Ads SDK (not served). No ad network here: initialising works and every load
// answers "no fill" through the listener the caller gives.
package sg.bigo.ads.api;

public interface RewardVideoAd extends Ad {
    void show();

    void setAdInteractionListener(RewardAdInteractionListener listener);
}
