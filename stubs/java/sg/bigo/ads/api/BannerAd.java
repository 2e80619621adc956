// Stand-in for the Bigo Ads SDK (not served). No ad network here: initialising works and every load
// answers "no fill" through the listener the caller gives.
package sg.bigo.ads.api;

import android.view.View;

public interface BannerAd extends Ad {
    View adView();

    void setAdInteractionListener(AdInteractionListener listener);
}
