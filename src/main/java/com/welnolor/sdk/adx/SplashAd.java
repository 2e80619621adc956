/*
 * Wraps a loaded splash creative and shows it in one of two ways. show(Activity) stores a
 * SplashSession in SessionRegistry under a random UUID and starts SplashAdActivity with that ID as
 * an intent extra. show(ViewGroup) and getAdView instead build a SplashAdView from the same
 * creative, listener, logger and log record. cachedView is shared, so a view created by getAdView
 * is reused by show(ViewGroup). Once any show call sets shown, every later show call of either
 * kind returns at once; getAdView and reportShown ignore the flag.
 */
package com.welnolor.sdk.adx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welnolor.sdk.adx.internal.log.LogEvent;
import com.welnolor.sdk.adx.internal.log.LogSink;
import com.welnolor.sdk.adx.internal.model.SplashCreative;
import com.welnolor.sdk.adx.internal.view.SessionRegistry;
import com.welnolor.sdk.adx.internal.view.SplashAdActivity;
import com.welnolor.sdk.adx.internal.view.SplashAdView;
import com.welnolor.sdk.adx.internal.view.SplashSession;

import java.util.UUID;

/**
 * 开屏广告对象。
 *
 * <p>Activity 模式：{@code splash.show(activity)} 启动 {@link SplashAdActivity} 承载全屏开屏画面。</p>
 *
 * <p>View 模式（接入方自行把 View 放入容器中）：</p>
 * <pre>
 * View v = splash.getAdView(); // 获取广告 View
 * containerView.addView(v, params); // 放入你的 View
 * splash.reportShown(); // 或者 splash.show(containerView)
 * </pre>
 */
public final class SplashAd {


    public final Context context;
    public final SplashCreative creative;
    public final SplashAdListener listener;
    public final SplashDisplayMode displayMode;
    public final LogSink eventLogger;
    public final LogEvent logRecord;

    public SplashAdView cachedView;
    public boolean shown;

    public SplashAd(Context context, SplashCreative creative, SplashAdListener listener,
                    LogSink eventLogger, LogEvent logRecord) {
        this(context, creative, listener, eventLogger, logRecord, SplashDisplayMode.SDK_ACTIVITY);
    }

    public SplashAd(Context context, SplashCreative creative, SplashAdListener listener,
                    LogSink eventLogger, LogEvent logRecord, SplashDisplayMode displayMode) {
        this.context = context;
        this.creative = creative;
        this.listener = listener;
        this.eventLogger = eventLogger;
        // Without a given record, one is built with LogEvent.create from the creative's placement
        // ID, or from a null ID when creative is null.
        this.logRecord = logRecord != null ? logRecord
                : LogEvent.create(creative == null ? null : creative.getPlacementId(), creative);
        // A null mode falls back to SDK_ACTIVITY, the same mode the five-argument form's caller
        // would get by default.
        this.displayMode = displayMode == null ? SplashDisplayMode.SDK_ACTIVITY : displayMode;
    }

    /**
     * 独立 Activity 模式展示：启动 {@link SplashAdActivity} 承载画面。
     */
    public void show(Activity activity) {
        // Returns with no effect on a repeated call, a null Activity or a finishing one, and shown
        // is left unchanged in each case.
        if (shown || activity == null || activity.isFinishing()) return;
        // In CUSTOM_VIEW mode this overload does nothing and leaves shown false, so
        // show(ViewGroup) can still be used afterwards.
        if (displayMode != SplashDisplayMode.SDK_ACTIVITY) return;

        shown = true;
        String ssid = UUID.randomUUID().toString();
        // The session is stored before the Activity starts, and the intent extra carries its ID so
        // SplashAdActivity can find the creative, listener and logger.
        SessionRegistry.sessions.put(ssid, new SplashSession(creative, listener, eventLogger, logRecord));

        Intent intent = new Intent(activity, SplashAdActivity.class);
        intent.putExtra("com.welnolor.sdk.adx.extra.SPLASH_SESSION_ID", ssid);
        activity.startActivity(intent);
    }

    /**
     * View 模式展示：将广告 View 放入接入方提供的 parentView 中。
     */
    public void show(ViewGroup parentView) {
        // Unlike show(Activity), this overload ignores displayMode, so it works in either mode.
        if (shown || parentView == null) return;
        shown = true;

        // A detacher is made on every call but reaches SplashAdView only when this method creates
        // the view; a view built earlier by getAdView keeps a null detacher.
        SplashViewDetacher detacher = new SplashViewDetacher(this);
        if (cachedView == null) {
            cachedView = new SplashAdView(context, creative, listener, eventLogger, logRecord, detacher);
        }
        View v = cachedView;
        // 从原父容器移除
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        // MATCH_PARENT in both directions makes the ad fill parentView.
        parentView.addView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        SplashAdView splash = cachedView;
        // The view is told to show only after it has been attached to parentView.
        if (splash != null) splash.show();
    }

    /**
     * Creates the view lazily with no detacher and does not set shown, so a later show(ViewGroup)
     * reuses this view.
     */
    public View getAdView() {
        if (cachedView == null) {
            cachedView = new SplashAdView(context, creative, listener, eventLogger, logRecord, null);
        }
        return cachedView;
    }

    /**
     * Works only when the SplashAd was built with an Activity context; with any other context
     * nothing happens.
     */
    public void show() {
        if (context instanceof Activity) show((Activity) context);
    }

    /**
     * Returns "" when creative is null; otherwise the creative's value is passed through
     * unchanged.
     */
    public String getCampaignId() { return creative == null ? "" : creative.getCampaignId(); }

    public String getCreativeId() { return creative == null ? "" : creative.getCreativeId(); }

    public SplashDisplayMode getDisplayMode() { return displayMode; }

    /**
     * Returns a new MATCH_PARENT params object on each call; nothing in this class applies it.
     */
    public FrameLayout.LayoutParams createFullSizeLayoutParams() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
    }



    /** {@link #show(ViewGroup)} 的别名。 */
    public void showIn(ViewGroup parentView) { show(parentView); }

    /**
     * 通知 SDK 广告画面已显示。
     */
    public void reportShown() {
        // Creates the view if it does not exist yet, then calls SplashAdView.show without checking
        // or setting shown, so every call reaches show.
        View v = getAdView();
        if (v instanceof SplashAdView) {
            ((SplashAdView) v).show();
        }
    }
}
