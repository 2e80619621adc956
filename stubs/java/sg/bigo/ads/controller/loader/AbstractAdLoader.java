// Stand-in for the Bigo Ads SDK (not served). No ad network here: initialising works and every load
// answers "no fill" through the listener the caller gives.
package sg.bigo.ads.controller.loader;

import android.os.Handler;
import android.os.Looper;

import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdLoadListener;

public abstract class AbstractAdLoader<R> {
    private final AdLoadListener listener;

    protected AbstractAdLoader(AdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(R request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onError(new AdError(1001, "No fill"));
            }
        });
    }
}
