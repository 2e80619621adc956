/*
 * Keeps one shared SDK state and drives setup and splash-ad requests. init clears the status flags
 * under lock, reuses or creates a persisted client id, picks a config provider and an optional
 * event logger, then queues SdkInitTask on a single-thread executor. loadSplashAd posts a
 * SplashWaitTask to the main thread while setup is pending; otherwise it runs quick checks on the
 * caller's thread and queues a SplashLoadTask. The static helpers take the manager explicitly, and
 * listener callbacks go through mainHandler.
 */
package com.welnolor.sdk.adx.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welnolor.sdk.adx.AdError;
import com.welnolor.sdk.adx.AdSdkConfig;
import com.welnolor.sdk.adx.AdSdkInitListener;
import com.welnolor.sdk.adx.SplashAdListener;
import com.welnolor.sdk.adx.internal.config.ConfigProvider;
import com.welnolor.sdk.adx.internal.config.RemoteConfigProvider;
import com.welnolor.sdk.adx.internal.log.LogEvent;
import com.welnolor.sdk.adx.internal.log.SlsLogger;
import com.welnolor.sdk.adx.internal.model.AdCampaign;
import com.welnolor.sdk.adx.internal.model.CampaignDetail;
import com.welnolor.sdk.adx.internal.model.SplashCreative;
import com.welnolor.sdk.adx.internal.util.ProcessUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class AdManager {
    public static final AdManager INSTANCE = new AdManager();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs queued init and load tasks one at a time in submission order, so a
     * load queued after init starts only after the init task returns.
     */
    public final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
    public final okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder()
            .connectTimeout(2, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(2, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(2, java.util.concurrent.TimeUnit.SECONDS)
            .build();
    public final java.util.Random random = new java.util.Random();
    /**
     * Monitor guarding the flag reset in init; notifyWaiters calls notifyAll on it.
     */
    public final Object lock = new Object();
    public final Object throttleLock = new Object();
    /**
     * Maps a placement id to the time in milliseconds of its last accepted request; read and
     * written only while throttleLock is held.
     */
    public final java.util.HashMap<String, Long> lastRequestTimes = new java.util.HashMap<>();
    public volatile boolean initialized;
    public volatile int errorCode;
    public volatile String errorMessage;
    public volatile boolean initFailed;

    public Context appContext;
    public AdSdkConfig config;
    public ConfigProvider configProvider;
    public String clientId;
    public SlsLogger eventLogger;

    public AdManager() {
    }

    public void init(final Context context, final AdSdkConfig config, final AdSdkInitListener listener) {
        synchronized (lock) {
            // Clearing the flags first means loadSplashAd takes the waiting path after a repeated
            // init until setup finishes again.
            initialized = false;
            initFailed = false;
            errorCode = 0;
            errorMessage = null;
        }

        appContext = context.getApplicationContext();
        this.config = config;
        // A client id is generated only when the stored value is missing or empty, then persisted,
        // so it stays the same across launches and is handed to the logger.
        SharedPreferences preferences = appContext.getSharedPreferences("adp_adx_sdk", Context.MODE_PRIVATE);
        String storedClientId = preferences.getString("client_id", null);
        if (TextUtils.isEmpty(storedClientId)) {
            storedClientId = randomClientId();
            preferences.edit().putString("client_id", storedClientId).apply();
        }
        clientId = storedClientId;

        // An explicit provider wins; a RemoteConfigProvider is built only when both endpoint and
        // bucket are non-empty. A null provider makes every later loadSplashAd fail with
        // PLACEMENT_CONFIG_DOWNLOAD_FAILED.
        configProvider = config.getConfigProvider() != null ? config.getConfigProvider()
                : (!TextUtils.isEmpty(config.getOssEndpoint()) && !TextUtils.isEmpty(config.getOssBucketName())
                ? new RemoteConfigProvider(appContext, config.getOssEndpoint(), config.getOssBucketName(), config.getOssConfigPrefix())
                : null);
        SlsLogger logger = null;
        // A RuntimeException from the logger constructor is swallowed; a null eventLogger turns
        // logEvent into a no-op and does not fail init.
        try {
            logger = new SlsLogger(
                    appContext,
                    config.getSlsEndpoint(),
                    config.getSlsProject(),
                    config.getSlsLogStore(),
                    config.getSlsAccessKeyId(),
                    config.getSlsAccessKeySecret(),
                    config.getSlsSecurityToken(),
                    config.getAppId(),
                    clientId);
        } catch (RuntimeException ignored) {
            logger = null;
        }
        eventLogger = logger;

        executor.execute(new SdkInitTask(this, listener));
    }

    public void loadSplashAd(final Activity activity, final String placementId,
                             long timeoutMillis, final SplashAdListener listener) {
        if (!initialized) {
            // Not initialized yet: wait on the main thread for at least 3.5 seconds.
            final long safeTimeoutMillis = timeoutMillis < 3500L ? 3500L : timeoutMillis;
            // Example: a timeoutMillis of 1000 becomes 3500, while 5000 stays 5000; the start time
            // goes with it into SplashWaitTask.
            final long waitStartedAt = System.currentTimeMillis();
            mainHandler.post(new SplashWaitTask(this, activity, placementId, safeTimeoutMillis, listener, waitStartedAt));
            return;
        }
        // The checks run in this order. Each failure reports its code through notifyError and
        // returns before anything is queued.
        if (!ProcessUtils.isMainProcess(activity)) {
            notifyError(listener, AdError.NOT_MAIN_PROCESS);
            return;
        }
        if (TextUtils.isEmpty(placementId)) {
            notifyError(listener, AdError.PLACEMENT_ID_EMPTY);
            return;
        }
        if (configProvider == null) {
            notifyError(listener, AdError.PLACEMENT_CONFIG_DOWNLOAD_FAILED);
            return;
        }
        long now = System.currentTimeMillis();
        String throttleKey = TextUtils.isEmpty(placementId) ? "" : placementId;
        long wait = 0L;
        // Requests for the same placement within 2 seconds are rejected.
        synchronized (throttleLock) {
            Long lastRequestAt = lastRequestTimes.get(throttleKey);
            // Example: last accepted at 10000 and now 11200 gives a gap of 1200, so wait is 800
            // and the call is rejected. A rejection leaves the stored time alone, so at 12000 the
            // gap is exactly 2000 and the request is accepted and recorded.
            if (lastRequestAt != null && now - lastRequestAt < 2000L) {
                wait = 2000L - (now - lastRequestAt);
            } else {
                lastRequestTimes.put(throttleKey, now);
            }
        }
        if (wait > 0L) {
            notifyError(listener, AdError.REQUEST_TOO_FREQUENT);
            return;
        }

        LogEvent event = new LogEvent();
        event.requestId = UUID.randomUUID().toString();
        event.placementId = placementId;
        event.placementType = "Splash";
        event.osName = "Android";
        event.osVersion = Build.VERSION.RELEASE;
        event.timestamp = System.currentTimeMillis();

        executor.execute(new SplashLoadTask(this, event, placementId, listener, activity));
    }

    /**
     * A null listener is ignored. The callback is always posted to the main thread, even when
     * called from it, so it arrives after the current call returns.
     */
    public void notifyError(final SplashAdListener listener, final int code) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new SplashFailedNotifier(listener, code));
    }

    /**
     * The checks run in order and the first failure wins with its code and reason; if all pass,
     * the result has code 0 and no message. Example: status "Running", empty audit status, start
     * and end 0, remaining 5 and daily max 0 passes.
     */
    public static CampaignSelection validateCampaign(AdManager manager, CampaignDetail detail) {
        if (TextUtils.isEmpty(detail.getCampaignId())) {
            return new CampaignSelection(null, AdError.CAMPAIGN_DETAIL_DOWNLOAD_FAILED, "campaign detail invalid");
        }
        // An empty status counts as enabled; the words match ignoring case, while "0" must match
        // exactly.
        if (!TextUtils.isEmpty(detail.getStatus())
                && !"running".equalsIgnoreCase(detail.getStatus())
                && !"0".equals(detail.getStatus())
                && !"enabled".equalsIgnoreCase(detail.getStatus())
                && !"normal".equalsIgnoreCase(detail.getStatus())) {
            return new CampaignSelection(null, AdError.NO_AD, "campaign not enabled");
        }
        if (!TextUtils.isEmpty(detail.getAuditStatus())
                && !"approved".equalsIgnoreCase(detail.getAuditStatus())
                && !"pass".equalsIgnoreCase(detail.getAuditStatus())) {
            return new CampaignSelection(null, AdError.NO_AD, "campaign not approved");
        }
        long now = System.currentTimeMillis();
        // A start or end of 0 or less means no bound on that side; both are compared in
        // milliseconds after normalizeTimestamp.
        if (detail.getStartTime() > 0 && now < normalizeTimestamp(detail.getStartTime())) {
            return new CampaignSelection(null, AdError.NO_AD, "campaign not started");
        }
        if (detail.getEndTime() > 0 && now > normalizeTimestamp(detail.getEndTime())) {
            return new CampaignSelection(null, AdError.NO_AD, "campaign ended");
        }
        if (detail.getRemainingImpressions() <= 0) {
            return new CampaignSelection(null, AdError.CAMPAIGN_REMAINING_NOT_ENOUGH, "campaign remaining count not enough");
        }
        // The daily cap applies only when the daily maximum is positive. Example: max 10 with 10
        // shown today fails even if daily remaining is still positive.
        if (detail.getDailyMaxImpressions() > 0
                && (detail.getDailyRemainingImpressions() <= 0
                || detail.getTodayImpressions() >= detail.getDailyMaxImpressions())) {
            return new CampaignSelection(null, AdError.DAILY_LIMIT_REACHED, "campaign daily limit reached");
        }
        return new CampaignSelection(null, 0, null);
    }

    /**
     * Returns null when there are no creatives or none qualifies: a creative must be non-null,
     * have an empty or splash type in any case, and have an image material. Every qualifying
     * creative gets prepareForDisplay, not only the one returned, which is chosen uniformly among
     * them.
     */
    public static SplashCreative pickSplashCreative(AdManager manager, CampaignDetail campaign, AdCampaign state, String placementId) {
        if (campaign.getSplashCreatives() == null || campaign.getSplashCreatives().isEmpty()) {
            return null;
        }
        List<SplashCreative> eligible = new ArrayList<>();
        for (SplashCreative creative : campaign.getSplashCreatives()) {
            if (creative == null) {
                continue;
            }
            if (!TextUtils.isEmpty(creative.getCreativeType())
                    && !"Splash".equalsIgnoreCase(creative.getCreativeType())
                    && !"splash".equalsIgnoreCase(creative.getCreativeType())) {
                continue;
            }
            List<SplashCreative.Material> allMaterials = filterSplashImages(creative.getMaterials());
            if (allMaterials.isEmpty()) {
                continue;
            }
            // filterSplashImages returns a new list, so shuffling it and taking the first entry
            // picks a uniform random material without reordering the creative's own list.
            Collections.shuffle(allMaterials, manager.random);
            creative.prepareForDisplay(
                    campaign.getCampaignId(),
                    placementId,
                    TextUtils.isEmpty(campaign.getUserId()) ? state.getUserId() : campaign.getUserId(),
                    allMaterials.get(0));
            eligible.add(creative);
        }
        if (eligible.isEmpty()) {
            return null;
        }
        return eligible.get(manager.random.nextInt(eligible.size()));
    }

    /**
     * Keeps non-null materials with a non-empty url and an empty or image type in any case; the
     * result is always a new mutable list, empty for null or empty input.
     */
    private static List<SplashCreative.Material> filterSplashImages(List<SplashCreative.Material> materials) {
        List<SplashCreative.Material> result = new ArrayList<>();
        if (materials == null || materials.isEmpty()) {
            return result;
        }
        for (SplashCreative.Material material : materials) {
            if (material == null || TextUtils.isEmpty(material.url)) {
                continue;
            }
            if (TextUtils.isEmpty(material.type) || "image".equalsIgnoreCase(material.type)) {
                result.add(material);
            }
        }
        return result;
    }

    /**
     * Does nothing without a logger or a base event. The base is copied so the caller's event
     * stays unchanged; the copy gets event type 2, the error, and all four counters set to zero.
     */
    public static void logEvent(AdManager manager, LogEvent base, int code, String message) {
        if (manager.eventLogger == null || base == null) {
            return;
        }
        LogEvent event = base.copy();
        event.eventType = "2";
        event.errorCode = code;
        event.errorMessage = message;
        event.requestCount = 0;
        event.fillCount = 0;
        event.impressionCount = 0;
        event.clickCount = 0;
        manager.eventLogger.log(event);
    }

    // Values below 1e11 are taken as seconds and converted to milliseconds.
    private static long normalizeTimestamp(long value) {
        // Example: 1500 becomes 1500000, while 200000000000 is at or above the threshold and is
        // returned unchanged.
        return value < 100000000000L ? value * 1000L : value;
    }

    /**
     * notifyAll must be called while holding the monitor, hence the synchronized block; it wakes
     * every thread waiting on lock.
     */
    public static void notifyWaiters(AdManager manager) {
        synchronized (manager.lock) {
            manager.lock.notifyAll();
        }
    }

    /**
     * Draws 24 characters from a 62-character alphabet and then lower-cases them, so the id holds
     * only digits and lowercase letters, with each letter twice as likely as each digit.
     */
    private String randomClientId() {
        SecureRandom secureRandom = new SecureRandom();
        String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder builder = new StringBuilder(24);
        for (int i = 0; i < 24; i++) {
            builder.append(chars.charAt(secureRandom.nextInt(chars.length())));
        }
        return builder.toString().toLowerCase(Locale.US);
    }
}
