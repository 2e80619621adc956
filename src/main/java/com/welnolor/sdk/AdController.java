/*
 * Runs one interstitial ad slot and one rewarded ad slot: it builds the ad objects, loads them,
 * shows them, and passes their lifecycle events to an AdCallback. initialize creates both ad
 * objects from the application context. Each show method records the target activity and callback,
 * then either shows a loaded ad at once or starts a load, and the listener's onAdLoaded finishes
 * the show. Listener events clear the recorded activity and callback and reload after a close.
 * After a failed load they post at most one retry on a main-looper Handler 30 seconds later.
 * Closing an interstitial starts a 30-second cooldown that blocks the interstitial show methods.
 */
package com.welnolor.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welnolor.sdk.dto.AdError;

/**
 * Each slot keeps its state in parallel fields: ready, loading, disabled, show-when-loaded, the
 * pending callback and activity, and the retry task and count.
 */
final class AdController {
    /**
     * Each call site checks isActive before any other method is called, so a callback that reports
     * inactive gets no events and never has to unregister.
     */
    interface AdCallback {
        boolean isActive();

        void onInterstitialOpened();

        void onInterstitialClosed();

        void onInterstitialFailed(String errorMessage);

        void onInterstitialNotConfigured(String errorMessage);

        void onInterstitialShown();

        void onInterstitialNotReady();

        void onInterstitialCooldown();

        void onRewardedOpened();

        /**
         * rewarded is true only if onUserEarnedReward fired between the show and this close.
         */
        void onRewardClosed(boolean rewarded);

        void onRewardedFailed(String errorMessage);

        void onRewardedNotConfigured(String errorMessage);

        void onRewardEarned();
    }

    /**
     * The rewarded retry schedule uses this same delay.
     */
    private static final long INTERSTITIAL_RETRY_DELAY_MS = 30_000L;
    /**
     * A value of 1 allows one retry per run of failures; the count returns to 0 on a successful
     * load, on a close, or when a load is requested with resetRetries, so a later failure can
     * retry again.
     */
    private static final int MAX_INTERSTITIAL_RETRIES = 1;
    private static final int MAX_REWARDED_RETRIES = 1;

    /**
     * Holds the application context taken from the one passed to initialize, and is used to build
     * both ad objects.
     */
    private Context context;

    private ADPInterstitial interstitial;
    private ADPRewarded rewarded;

    /**
     * Retry tasks are posted here, so they run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The empty string means no ad unit; createInterstitialAd compares against this field to skip
     * rebuilding an unchanged slot.
     */
    private String interstitialAdUnitId = "";
    private String rewardedAdUnitId = "";

    /**
     * The show paths also check isLoaded on the ad object, so a ready flag alone is never enough
     * to call show.
     */
    private boolean interstitialReady;
    private boolean rewardedReady;
    /**
     * While a loading flag is set, loadInterstitial or loadRewarded returns at once, so only one
     * loadAd is in flight per slot.
     */
    private boolean interstitialLoading;
    private boolean rewardedLoading;
    /**
     * These are volatile, so a value written on another thread is seen by the load, retry and
     * listener code.
     */
    private volatile boolean interstitialDisabled;
    private volatile boolean rewardedDisabled;
    /**
     * When set, onAdLoaded shows the ad right away in the recorded activity.
     */
    private boolean showInterstitialWhenLoaded;
    private boolean showRewardedWhenLoaded;
    private boolean rewardEarned;

    private AdCallback interstitialCallback;
    private AdCallback rewardedCallback;

    /**
     * The activity and callback of the pending or current show; they are cleared when that ad
     * fails or closes.
     */
    private Activity interstitialActivity;
    private Activity rewardedActivity;

    /**
     * A non-null task means a retry is posted, and scheduling then adds no second one.
     */
    private Runnable interstitialRetryTask;
    private Runnable rewardedRetryTask;
    private int interstitialRetryCount;
    private int rewardedRetryCount;

    /**
     * A value of 0 means no cooldown; releaseCallback sets it back to 0.
     */
    private long lastInterstitialCloseTime;

    /**
     * A null appContext leaves context unchanged, so on a first call the ad unit ids are stored
     * but no ad objects are built; a later call with a context and the same ids builds them,
     * because the ad objects are still null.
     */
    void initialize(Context appContext, String appInterstitialAdUnitId, String appRewardedAdUnitId) {
        if (appContext != null) {
            this.context = appContext.getApplicationContext();
        }
        createInterstitialAd(appInterstitialAdUnitId);
        createRewardedAd(appRewardedAdUnitId);
    }

    void setInterstitialDisabled(boolean disabled) {
        interstitialDisabled = disabled;
    }

    void setRewardedDisabled(boolean disabled) {
        rewardedDisabled = disabled;
    }

    boolean isInterstitialDisabled() {
        return interstitialDisabled;
    }

    boolean isRewardedDisabled() {
        return rewardedDisabled;
    }

    void requestInterstitialLoad() {
        loadInterstitial(false);
    }

    void requestRewardedLoad() {
        loadRewarded(false);
    }

    /**
     * The checks run in order: not configured, then cooldown, then show or defer. Each refusal is
     * reported to the callback.
     */
    void showInterstitial(Activity activity, AdCallback callback) {
        if (interstitial == null) {
            if (callback != null && callback.isActive()) {
                callback.onInterstitialNotConfigured("Interstitial is not configured");
            }
            return;
        }

        if (isInterstitialInCooldown()) {
            if (callback != null && callback.isActive()) {
                callback.onInterstitialCooldown();
            }
            return;
        }

        if (interstitialReady && interstitial.isLoaded()) {
            setInterstitialPending(activity, callback, false);
            interstitial.show(activity);
            return;
        }

        // Not ready yet: show as soon as the load completes.
        setInterstitialPending(activity, callback, true);
        loadInterstitial(true);
    }

    /**
     * This variant never notifies the callback itself; it returns silently when the slot is
     * disabled, unconfigured or in cooldown.
     */
    void showInterstitialIfAvailable(Activity activity, AdCallback callback) {
        if (interstitialDisabled || interstitial == null || isInterstitialInCooldown()) {
            return;
        }

        if (interstitialReady && interstitial.isLoaded()) {
            setInterstitialPending(activity, callback, false);
            interstitial.show(activity);
            return;
        }

        setInterstitialPending(activity, callback, true);
        loadInterstitial(true);
    }

    /**
     * Unlike showInterstitial, this one does not defer the show: the callback hears
     * onInterstitialNotReady, and the load starts without recording this activity or callback.
     */
    void showInterstitialWithFallback(Activity activity, AdCallback callback) {
        if (interstitial == null) {
            if (callback != null && callback.isActive()) {
                callback.onInterstitialNotConfigured("Interstitial is not configured");
            }
            return;
        }

        if (isInterstitialInCooldown()) {
            if (callback != null && callback.isActive()) {
                callback.onInterstitialCooldown();
            }
            return;
        }

        if (interstitialReady && interstitial.isLoaded()) {
            setInterstitialPending(activity, callback, false);
            interstitial.show(activity);
            return;
        }

        if (callback != null && callback.isActive()) {
            callback.onInterstitialNotReady();
        }
        loadInterstitial(true);
    }

    /**
     * Rewarded ads have no cooldown.
     */
    void showRewarded(Activity activity, AdCallback callback) {
        if (rewarded == null) {
            if (callback != null && callback.isActive()) {
                callback.onRewardedNotConfigured("Rewarded ad is not configured");
            }
            return;
        }

        if (rewardedReady && rewarded.isLoaded()) {
            setRewardedPending(activity, callback, false);
            rewardEarned = false;
            rewarded.show(activity);
            return;
        }

        setRewardedPending(activity, callback, true);
        loadRewarded(true);
    }

    /**
     * Matches by identity and clears only the slot or slots whose current callback is this one. A
     * load in flight still completes, but it will not show the ad, because the show-when-loaded
     * flag is now false.
     */
    void removeCallback(AdCallback callback) {
        if (interstitialCallback == callback) {
            clearInterstitialState();
        }
        if (rewardedCallback == callback) {
            clearRewardedState();
        }
    }

    /**
     * Also ends any interstitial cooldown, so the next show is not blocked.
     */
    void releaseCallback(AdCallback callback) {
        removeCallback(callback);
        lastInterstitialCloseTime = 0;
    }

    /**
     * Both slots become unconfigured, but the ad unit ids are kept; because the objects are now
     * null, a later initialize with the same ids rebuilds them.
     */
    void destroy() {
        cancelInterstitialRetry();
        cancelRewardedRetry();
        removeCallback(interstitialCallback);
        removeCallback(rewardedCallback);

        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
        if (rewarded != null) {
            rewarded.destroy();
            rewarded = null;
        }

        interstitialReady = false;
        rewardedReady = false;
        interstitialLoading = false;
        rewardedLoading = false;
    }

    /**
     * A null id is treated as empty. If the id is the same and an object exists, the loaded ad and
     * its state are kept. Otherwise the old object is destroyed and the slot state is reset. No
     * load starts here; the first load waits for a request.
     */
    private void createInterstitialAd(String appAdUnitId) {
        String adUnitId = appAdUnitId != null ? appAdUnitId : "";
        if (adUnitId.equals(interstitialAdUnitId) && interstitial != null) {
            return;
        }

        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }

        cancelInterstitialRetry();
        interstitialAdUnitId = adUnitId;
        interstitialReady = false;
        interstitialLoading = false;
        showInterstitialWhenLoaded = false;
        interstitialRetryCount = 0;

        // An empty id or a missing context leaves interstitial null, so showInterstitial reports
        // the slot as not configured.
        if (TextUtils.isEmpty(interstitialAdUnitId) || context == null) {
            return;
        }

        interstitial = new ADPInterstitial(context);
        interstitial.setAdUnitId(interstitialAdUnitId);
        interstitial.setAdViewListener(new ADPInterstitial.AdViewListener() {
            @Override
            public void onAdLoaded() {
                interstitialLoading = false;
                interstitialRetryCount = 0;
                cancelInterstitialRetry();
                interstitialReady = true;

                if (interstitialDisabled) {
                    return;
                }

                if (showInterstitialWhenLoaded && isActive(interstitialCallback)
                        && interstitialActivity != null && interstitial != null && interstitial.isLoaded()) {
                    // The flag is cleared before show, so a second load event cannot show the ad
                    // again.
                    showInterstitialWhenLoaded = false;
                    interstitial.show(interstitialActivity);
                }
            }

            @Override
            public void onAdFailed(AdError errorCode) {
                interstitialLoading = false;
                interstitialReady = false;
                showInterstitialWhenLoaded = false;
                // The callback is kept in a local before clearing, so it can still be told of the
                // failure after the pending show is dropped.
                AdCallback callback = interstitialCallback;
                clearInterstitialState();
                if (isActive(callback)) {
                    callback.onInterstitialFailed(errorCode != null ? errorCode.getMessage() : "interstitial_error");
                }
                // Example: the first failure raises the count from 0 to 1 and posts a retry 30
                // seconds later; if that retry also fails, the count is already 1, so nothing more
                // is posted.
                scheduleInterstitialRetry();
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClose() {
                interstitialLoading = false;
                interstitialRetryCount = 0;
                cancelInterstitialRetry();
                // Recording the close time starts the 30-second cooldown checked by
                // isInterstitialInCooldown.
                lastInterstitialCloseTime = System.currentTimeMillis();
                interstitialReady = false;
                AdCallback callback = interstitialCallback;
                clearInterstitialState();
                if (isActive(callback)) {
                    callback.onInterstitialClosed();
                }
                // Starts loading the next ad right away, so a later show can be served at once.
                requestInterstitialLoad();
            }

            @Override
            public void onAdOpen() {
                AdCallback callback = interstitialCallback;
                if (!isActive(callback)) {
                    return;
                }
                // Both events fire, opened first, for every open that reaches an active callback.
                callback.onInterstitialOpened();
                callback.onInterstitialShown();
            }
        });
    }

    private void createRewardedAd(String appAdUnitId) {
        String adUnitId = appAdUnitId != null ? appAdUnitId : "";
        if (adUnitId.equals(rewardedAdUnitId) && rewarded != null) {
            return;
        }

        if (rewarded != null) {
            rewarded.destroy();
            rewarded = null;
        }

        cancelRewardedRetry();
        rewardedAdUnitId = adUnitId;
        rewardedReady = false;
        rewardedLoading = false;
        showRewardedWhenLoaded = false;
        rewardedRetryCount = 0;

        if (TextUtils.isEmpty(rewardedAdUnitId) || context == null) {
            return;
        }

        rewarded = new ADPRewarded(context);
        rewarded.setAdUnitId(rewardedAdUnitId);
        rewarded.setAdViewListener(new ADPRewarded.AdViewListener() {
            @Override
            public void onAdLoaded() {
                rewardedLoading = false;
                rewardedRetryCount = 0;
                cancelRewardedRetry();
                rewardedReady = true;

                if (rewardedDisabled) {
                    return;
                }

                if (showRewardedWhenLoaded && isActive(rewardedCallback)
                        && rewardedActivity != null && rewarded != null && rewarded.isLoaded()) {
                    showRewardedWhenLoaded = false;
                    // The flag is reset just before show, so only a reward from this showing
                    // counts.
                    rewardEarned = false;
                    rewarded.show(rewardedActivity);
                }
            }

            @Override
            public void onAdFailed(AdError errorCode) {
                rewardedLoading = false;
                rewardedReady = false;
                showRewardedWhenLoaded = false;
                AdCallback callback = rewardedCallback;
                clearRewardedState();
                if (isActive(callback)) {
                    callback.onRewardedFailed(errorCode != null ? errorCode.getMessage() : "reward_error");
                }
                scheduleRewardedRetry();
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdOpen() {
                // Resetting here too means a reward recorded before this open is not carried into
                // its close.
                rewardEarned = false;
                AdCallback callback = rewardedCallback;
                if (isActive(callback)) {
                    callback.onRewardedOpened();
                }
            }

            @Override
            public void onAdClose() {
                rewardedLoading = false;
                rewardedRetryCount = 0;
                cancelRewardedRetry();
                rewardedReady = false;
                AdCallback callback = rewardedCallback;
                // The flag is read before clearRewardedState; the local shadows the rewarded
                // field. Example: earned, then closed, gives onRewardClosed(true); closed early
                // gives false.
                boolean rewarded = rewardEarned;
                clearRewardedState();
                if (isActive(callback)) {
                    callback.onRewardClosed(rewarded);
                }
                requestRewardedLoad();
            }

            @Override
            public void onUserEarnedReward() {
                // The flag is set before the callback runs, so onAdClose reports it even if no
                // callback is active now.
                rewardEarned = true;
                AdCallback callback = rewardedCallback;
                if (isActive(callback)) {
                    callback.onRewardEarned();
                }
            }
        });
    }

    /**
     * Returns without loading when the slot is disabled, unconfigured, already loading, or still
     * holding a loaded ad.
     */
    private void loadInterstitial(boolean resetRetries) {
        if (interstitialDisabled || interstitial == null || interstitialLoading) {
            return;
        }
        if (interstitialReady && interstitial.isLoaded()) {
            return;
        }

        // User-driven loads pass true: this clears the failure count and drops a posted retry that
        // the new load replaces.
        if (resetRetries) {
            interstitialRetryCount = 0;
            cancelInterstitialRetry();
        }

        // The flag is set before loadAd, so a listener event fired during loadAd can still clear
        // it.
        interstitialLoading = true;
        interstitial.loadAd();
    }

    private void loadRewarded(boolean resetRetries) {
        if (rewardedDisabled || rewarded == null || rewardedLoading) {
            return;
        }
        if (rewardedReady && rewarded.isLoaded()) {
            return;
        }

        if (resetRetries) {
            rewardedRetryCount = 0;
            cancelRewardedRetry();
        }

        rewardedLoading = true;
        rewarded.loadAd();
    }

    /**
     * Replaces any earlier pending activity and callback, and the earlier callback gets no further
     * events from this slot.
     */
    private void setInterstitialPending(Activity activity, AdCallback callback, boolean showWhenLoaded) {
        interstitialActivity = activity;
        interstitialCallback = callback;
        showInterstitialWhenLoaded = showWhenLoaded;
    }

    /**
     * Also clears rewardEarned, so a new request starts with no reward.
     */
    private void setRewardedPending(Activity activity, AdCallback callback, boolean showWhenLoaded) {
        rewardedActivity = activity;
        rewardedCallback = callback;
        showRewardedWhenLoaded = showWhenLoaded;
        rewardEarned = false;
    }

    private boolean isActive(AdCallback callback) {
        return callback != null && callback.isActive();
    }

    private void clearInterstitialState() {
        interstitialCallback = null;
        interstitialActivity = null;
        showInterstitialWhenLoaded = false;
    }

    // An interstitial is not shown again within 30 seconds after the last one was closed.
    private boolean isInterstitialInCooldown() {
        // Example: after a close at time t, a call at t+10000 gives 10000 < 30000, so the ad is in
        // cooldown; at t+30000 it is not.
        return lastInterstitialCloseTime > 0 && System.currentTimeMillis() - lastInterstitialCloseTime < 30_000L;
    }

    private void clearRewardedState() {
        rewardedCallback = null;
        rewardedActivity = null;
        showRewardedWhenLoaded = false;
    }

    private void scheduleInterstitialRetry() {
        if (interstitialDisabled) {
            return;
        }
        // Retries stop when the slot is gone, when the count has reached the limit, or when a
        // retry is already posted.
        if (interstitial == null || interstitialRetryCount >= MAX_INTERSTITIAL_RETRIES || interstitialRetryTask != null) {
            return;
        }
        interstitialRetryCount++;
        interstitialRetryTask = () -> retryInterstitialLoad();
        handler.postDelayed(interstitialRetryTask, INTERSTITIAL_RETRY_DELAY_MS);
    }

    private void scheduleRewardedRetry() {
        if (rewardedDisabled) {
            return;
        }
        if (rewarded == null || rewardedRetryCount >= MAX_REWARDED_RETRIES || rewardedRetryTask != null) {
            return;
        }
        rewardedRetryCount++;
        rewardedRetryTask = () -> retryRewardedLoad();
        // Uses the same 30-second delay as the interstitial slot.
        handler.postDelayed(rewardedRetryTask, INTERSTITIAL_RETRY_DELAY_MS);
    }

    private void retryInterstitialLoad() {
        // The task reference is cleared first, so this load's own failure sees no posted task.
        // Passing false keeps the count, so the retry limit still holds.
        interstitialRetryTask = null;
        loadInterstitial(false);
    }

    private void retryRewardedLoad() {
        rewardedRetryTask = null;
        loadRewarded(false);
    }

    private void cancelInterstitialRetry() {
        if (interstitialRetryTask == null) {
            return;
        }
        // Removes the posted instance, so the retry never runs.
        handler.removeCallbacks(interstitialRetryTask);
        interstitialRetryTask = null;
    }

    private void cancelRewardedRetry() {
        if (rewardedRetryTask == null) {
            return;
        }
        handler.removeCallbacks(rewardedRetryTask);
        rewardedRetryTask = null;
    }
}
