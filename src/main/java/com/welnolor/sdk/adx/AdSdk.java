/*
 * Static entry point for host apps: it checks the arguments for init and splash loading, then
 * hands the work to the AdManager singleton. Rejected arguments are reported by posting a failure
 * task to a main-thread Handler. The listener therefore hears about the failure later on the main
 * thread, after the call has returned, even when the call was made on the main thread.
 * getCachedLogs and isInitialized read AdManager state directly instead of using callbacks.
 */
package com.welnolor.sdk.adx;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welnolor.sdk.adx.internal.AdManager;
import com.welnolor.sdk.adx.internal.log.LogEvent;
import com.welnolor.sdk.adx.internal.log.SlsLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK 公开入口。
 *
 * <p>用法：</p>
 * <pre>
 * // Application.onCreate 中初始化
 * AdSdk.init(this, new AdSdkConfig.Builder()
 *         .setAppId("com.example.demo")
 *         .setAppKey("YOUR_APP_KEY")
 *         .setDebug(BuildConfig.DEBUG)
 *         .build(),
 *         new AdSdkInitListener() { ... });
 *
 * // 展示开屏广告
 * AdSdk.loadSplashAd(activity, "splash_placement_001", new SplashAdListener() { ... });
 * </pre>
 */
public final class AdSdk {

    /**
     * 参数校验失败时的回调统一派发到主线程。
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 返回当前已缓存的请求日志快照。 */
    public static List<AdLog> getCachedLogs() {
        // When AdManager has no event logger, an empty list is returned rather than null.
        SlsLogger logger = AdManager.INSTANCE.eventLogger;
        ArrayList<AdLog> list;
        if (logger == null) {
            list = new ArrayList<>();
        } else {
            ArrayList<LogEvent> snapshot;
            // The copy is taken while holding the recentLogs monitor. The conversion loop below
            // then works on a stable snapshot outside the lock.
            synchronized (logger.recentLogs) {
                snapshot = new ArrayList<>(logger.recentLogs);
            }
            list = new ArrayList<>();
            // Each LogEvent becomes a new AdLog, so callers can change the returned objects
            // without changing the logger's records.
            for (LogEvent event : snapshot) {
                AdLog log = new AdLog();
                log.requestId = event.requestId;
                log.appId = event.appId;
                // Field names change in the copy: channelId becomes clientId, countryCode becomes
                // country, osName becomes os, and the count fields lose their Count suffix.
                log.clientId = event.channelId;
                log.placementId = event.placementId;
                log.placementType = event.placementType;
                log.advertiserId = event.advertiserId;
                log.campaignId = event.campaignId;
                log.creativeId = event.creativeId;
                log.materialId = event.materialId;
                log.country = event.countryCode;
                log.os = event.osName;
                log.osVersion = event.osVersion;
                log.sdkVersion = event.sdkVersion;
                log.eventType = event.eventType;
                log.errorCode = event.errorCode;
                log.errorMessage = event.errorMessage;
                log.requests = event.requestCount;
                log.fills = event.fillCount;
                log.impressions = event.impressionCount;
                log.clicks = event.clickCount;
                log.timestamp = event.timestamp;
                list.add(log);
            }
        }
        return list;
    }

    /**
     * 是否已初始化成功——用于客户端在发起开屏请求前快速判断。
     */
    public static boolean isInitialized() {
        return AdManager.INSTANCE.initialized;
    }

    /**
     * 初始化入口。
     *
     * <p>校验顺序：</p>
     * <ol>
     *   <li>入参判空 —— 回调 {@link AdError#INIT_FAILED}；</li>
     *   <li>appId 判空 —— {@link AdError#APP_ID_EMPTY}；</li>
     *   <li>appKey 判空 —— {@link AdError#APP_KEY_EMPTY}。</li>
     * </ol>
     *
     * <p>以上三类错误均在主线程回调。</p>
     */
    public static void init(Context context, AdSdkConfig config, AdSdkInitListener listener) {
        // Checks run in order and stop at the first failure, so a config with both appId and
        // appKey empty reports only APP_ID_EMPTY. With a null listener a failure simply returns
        // without any callback.
        if (context == null || config == null) {
            if (listener != null) mainHandler.post(new InitFailureTask(listener, AdError.INIT_FAILED));
            return;
        }
        // TextUtils.isEmpty treats null and "" the same, so both give APP_ID_EMPTY, while a string
        // of spaces passes this check.
        if (TextUtils.isEmpty(config.getAppId())) {
            if (listener != null) mainHandler.post(new InitFailureTask(listener, AdError.APP_ID_EMPTY));
            return;
        }
        if (TextUtils.isEmpty(config.getAppKey())) {
            if (listener != null) mainHandler.post(new InitFailureTask(listener, AdError.APP_KEY_EMPTY));
            return;
        }
        // AdManager receives the application context, not the Context passed in, so an Activity
        // given to init is not passed on.
        AdManager.INSTANCE.init(context.getApplicationContext(), config, listener);
    }

    /**
     * 加载开屏广告。activity 为空时在主线程回调 {@link SplashAdListener#onAdFailed(int, String)}。
     */
    public static void loadSplashAd(Activity activity, String placementId,
                                    long fetchTimeoutMs, SplashAdListener listener) {
        // Only activity is checked here; placementId and fetchTimeoutMs go to AdManager unchecked.
        // A null activity is reported as INIT_FAILED through SplashFailureTask.
        if (activity == null) {
            if (listener != null) mainHandler.post(new SplashFailureTask(listener));
            return;
        }
        AdManager.INSTANCE.loadSplashAd(activity, placementId, fetchTimeoutMs, listener);
    }

    /**
     * Uses a default fetch timeout of 3500 ms.
     */
    public static void loadSplashAd(Activity activity, String placementId, SplashAdListener listener) {
        loadSplashAd(activity, placementId, 3500L, listener);
    }

    /**
     * 空实现，仅保留 API。
     */
    public static void setDebugLogEnabled(boolean enabled) {
    }
}
