// Stand-in for the Bigo Ads SDK (not served). No ad network here: initialising works and every load
// answers "no fill" through the listener the caller gives; only when this is the first network the app
// asks for a rewarded ad (standin.PlaceholderAd) does the video fill: shown, it reports the reward and
// closes (there is no activity to show it over).
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;

import sg.bigo.ads.controller.loader.AbstractAdLoader;
import standin.PlaceholderAd;

public class RewardVideoAdLoader extends AbstractAdLoader<RewardVideoAdRequest> {
    private final AdLoadListener listener;

    RewardVideoAdLoader(AdLoadListener listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    public void loadAd(RewardVideoAdRequest request) {
        if (listener == null || !PlaceholderAd.fills("bigo")) {
            super.loadAd(request);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(new RewardVideoAd() {
            private RewardAdInteractionListener interaction;
            private boolean shown;

            @Override
            public void show() {
                shown = true;
                interaction.onAdImpression();
                interaction.onAdRewarded();
                PlaceholderAd.show(null, interaction::onAdClosed);
            }

            @Override
            public void setAdInteractionListener(RewardAdInteractionListener listener) {
                interaction = listener;
            }

            @Override
            public void destroy() {
            }

            @Override
            public boolean isExpired() {
                return shown;
            }
        }));
    }

    public static class Builder {
        private AdLoadListener listener;

        public Builder withAdLoadListener(AdLoadListener listener) {
            this.listener = listener;
            return this;
        }

        public RewardVideoAdLoader build() {
            return new RewardVideoAdLoader(listener);
        }
    }
}
