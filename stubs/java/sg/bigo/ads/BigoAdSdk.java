// Stand-in for the Bigo Ads SDK (not served). No ad network here: initialising works and every load
// answers "no fill" through the listener the caller gives.
package sg.bigo.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import sg.bigo.ads.api.AdConfig;

public class BigoAdSdk {
    public interface InitListener {
        void onInitialized();
    }

    public static void setUserConsent(Context context, ConsentOptions option, boolean consent) {
    }

    public static void initialize(Context context, AdConfig config, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitialized);
    }
}
