/*
 * Builds a full-screen splash ad and runs its lifecycle: creative image, action button, ad badge
 * and skip button, followed by impression logging, a five-second skip countdown and click-through.
 * Timed work runs on one main-looper handler. visibilityCheck calls show once 75% of the view is
 * on screen, and show starts impressionTask and countdownTask. Focus loss, detach or a click sets
 * countdownHalted to pause the countdown. The dismissed flag, set by a skip or by the countdown's
 * end, ends the countdown and the hint pulses, and onDismiss lets the host react. In the CN locale
 * the view adds a pulsing tap hint and makes the whole view clickable.
 */
package com.welnolor.sdk.adx.internal.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnolor.sdk.adx.R;
import com.welnolor.sdk.adx.SplashAdListener;
import com.welnolor.sdk.adx.internal.log.LogEvent;
import com.welnolor.sdk.adx.internal.log.LogSink;
import com.welnolor.sdk.adx.internal.log.SlsLogger;
import com.welnolor.sdk.adx.internal.model.SplashCreative;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.UUID;

public final class SplashAdView extends FrameLayout {
    public final SplashCreative creative;
    /**
     * Template for logged events: impression and click entries come from logEntry.copy() with
     * their own counters set.
     */
    public final LogEvent logEntry;
    public final LogSink logger;
    /**
     * Main-looper handler on which every posted task of this view runs, including the hint
     * animation delays.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True when the log entry's country code equals CN in any letter case; it selects texts and
     * enables the tap hint and the whole-view click.
     */
    public final boolean cnLocale;
    public final SplashAdListener listener;
    /**
     * Runs once when the ad closes by skip or countdown end, after the listener is told; the
     * activity passes a task that finishes itself.
     */
    public final Runnable onDismiss;
    /**
     * Seconds still to display. CountdownTask shows the value, then decrements it, and closes once
     * it has shown zero.
     */
    public int countdownSeconds = 5;
    public TextView skipView;
    public TextView tapHintView;
    /**
     * shown means show has run; clicked means the first click was logged; dismissed means closed
     * by skip or countdown; impressionSent means the impression was logged; countdownHalted means
     * the countdown is paused and off the handler.
     */
    public boolean shown;
    public boolean clicked;
    public boolean dismissed;
    public boolean impressionSent;
    public boolean countdownHalted;
    public final VisibilityCheckTask visibilityCheck = new VisibilityCheckTask(this);
    public final ImpressionTask impressionTask = new ImpressionTask(this);
    public final CountdownTask countdownTask = new CountdownTask(this);

    public SplashAdView(Context context, SplashCreative splashCreative, SplashAdListener splashAdListener, LogSink slsLogger, LogEvent logEvent, Runnable runnable) {
        super(context);
        String country;
        // With no log event, placement and country are empty strings, a new entry is built below,
        // and cnLocale ends up false.
        String placement =
                logEvent == null ? "" : logEvent.placementId;
        if (logEvent == null) {
            country = "";
        } else {
            country = logEvent.countryCode;
        }
        this.creative = splashCreative;
        this.listener = splashAdListener;
        this.logger = slsLogger;
        this.onDismiss = runnable;
        this.logEntry = logEvent == null ? createLogEntry(placement, country, splashCreative) : logEvent;
        this.cnLocale = "CN".equalsIgnoreCase(country);
        // Must come after the field assignments, because buildLayout reads creative and cnLocale.
        buildLayout();
    }

    /**
     * Builds a base entry with a random request id, the Splash placement type, OS name and version
     * and the current time, copying creative ids only when a creative is given. Per-event counters
     * are set later on copies by the impression and click paths.
     */
    public static LogEvent createLogEntry(String placementId, String countryCode, SplashCreative splashCreative) {
        LogEvent entry = new LogEvent();
        entry.requestId = UUID.randomUUID().toString();
        entry.placementId = placementId;
        entry.placementType = "Splash";
        entry.osName = "Android";
        entry.osVersion = Build.VERSION.RELEASE;
        entry.timestamp = System.currentTimeMillis();
        if (splashCreative != null) {
            entry.advertiserId = splashCreative.getAdvertiserId();
            entry.campaignId = splashCreative.getCampaignId();
            entry.creativeId = splashCreative.getCreativeId();
            entry.materialId = splashCreative.getMaterialId();
        }
        entry.countryCode = countryCode;
        return entry;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the visibility polling that leads to show; the task reposts itself only while the
        // view has a window.
        this.handler.post(this.visibilityCheck);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Removes the three reusable tasks so none of them runs on a detached view.
        this.handler.removeCallbacks(this.visibilityCheck);
        this.handler.removeCallbacks(this.impressionTask);
        this.handler.removeCallbacks(this.countdownTask);
        if (this.tapHintView != null) {
            // Cancelling stops the pulse chain, because end actions run only when an animation
            // completes normally; the hint is then reset to its resting scale, offset and alpha.
            this.tapHintView.animate().cancel();
            this.tapHintView.setScaleX(1.0f);
            this.tapHintView.setScaleY(1.0f);
            this.tapHintView.setTranslationY(0.0f);
            this.tapHintView.setAlpha(1.0f);
        }
        // Marked halted so that resumeCountdown can restart the countdown if the view later
        // regains focus.
        this.countdownHalted = true;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus gain resumes a halted countdown. Focus loss pauses it and relabels with the
        // current value, which is the next one due: after showing 3 the counter holds 2, so the
        // label reads 2.
        if (hasWindowFocus) {
            resumeCountdown();
        } else if (!this.dismissed && !this.countdownHalted) {
            this.countdownHalted = true;
            this.handler.removeCallbacks(this.countdownTask);
            if (this.skipView != null) {
                this.skipView.setText(getResources().getString(R.string.adp_adx_skip_countdown, new Object[]{Integer.valueOf(Math.max(this.countdownSeconds, 0))}));
            }
        }
    }

    /**
     * Static access to the visible share, used by ImpressionTask and VisibilityCheckTask.
     */
    public static float visibleRatioOf(SplashAdView splashAdView) {
        return splashAdView.getVisibleRatio();
    }

    /** Share of this view's area that is currently visible on screen. */
    private float getVisibleRatio() {
        Rect rect = new Rect();
        boolean visible = getGlobalVisibleRect(rect);
        int width = getWidth();
        int height = getHeight();
        // Returns 0 when the view is unmeasured or off screen. Example: a 1080x1920 view with
        // 1080x1440 visible gives 1555200 / 2073600 = 0.75, just enough for show and the
        // impression.
        if (visible && width * height > 0) {
            return (((float) rect.width()) * ((float) rect.height())) / ((float) (width * height));
        }
        return 0.0f;
    }

    public final void show() {
        // Runs only once; later calls, such as from the visibility check, do nothing.
        if (!this.shown) {
            this.shown = true;
            if (this.listener != null) {
                this.listener.onAdShow();
            }
            this.handler.removeCallbacks(this.impressionTask);
            // The impression check first runs one second after show, then polls on its own
            // visibility threshold.
            this.handler.postDelayed(this.impressionTask, 1000);
            // The countdown's first run comes immediately and shows the full 5, so the ad closes
            // about five seconds later unless it is paused.
            if (!this.dismissed) {
                this.countdownHalted = false;
                this.handler.removeCallbacks(this.countdownTask);
                this.handler.post(this.countdownTask);
            }
        }
    }

    public final void resumeCountdown() {
        // Restarts only a countdown that has been shown, is not dismissed and is paused; removing
        // first keeps a single pending instance.
        if (!this.dismissed && this.shown && this.countdownHalted) {
            this.countdownHalted = false;
            this.handler.removeCallbacks(this.countdownTask);
            this.handler.post(this.countdownTask);
        }
    }

    public final void buildLayout() {
        ImageView imageView;
        File file;
        setBackgroundColor(Color.BLACK);
        setClickable(true);
        // Without a creative no child views are added; the countdown still runs and closes the ad,
        // only without a label.
        if (this.creative != null) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(false);
            imageView.setOnClickListener(new ImageClickListener(this));
            addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            String imageUrl = this.creative.getImageUrl();
            if (TextUtils.isEmpty(imageUrl)) {
                file = null;
            } else {
                file = new File(imageUrl);
            }
            // Prefer a cached local file when the image path points to one
            (file != null && file.exists() && file.length() > 0 ? Glide.with(getContext()).load(file) : Glide.with(getContext()).load(imageUrl)).into(imageView);
            // The CN layout adds a centered hint made of a large emoji and learn-more text; the
            // emoji is kept in tapHintView so it can pulse and be reset on detach.
            if (this.cnLocale) {
                LinearLayout hintView = new LinearLayout(getContext());
                hintView.setOrientation(LinearLayout.VERTICAL);
                hintView.setGravity(Gravity.CENTER);
                // Not clickable, so taps fall through to the views beneath.
                hintView.setClickable(false);
                TextView tap = new TextView(getContext());
                tap.setText("👆");
                tap.setTextColor(Color.WHITE);
                tap.setTextSize(56.0f);
                tap.setGravity(Gravity.CENTER);
                tap.setShadowLayer((float) dp(6), 0.0f, (float) dp(2), -1442840576);
                this.tapHintView = tap;
                hintView.addView(tap, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                TextView more = new TextView(getContext());
                // The creative's own learn-more text wins; a null or empty value falls back to the
                // string resource.
                more.setText(TextUtils.isEmpty(this.creative.getLearnMoreText()) ? getResources().getString(R.string.adp_adx_splash_tap_learn_more) : this.creative.getLearnMoreText());
                more.setTextColor(Color.WHITE);
                more.setTextSize(20.0f);
                more.setGravity(Gravity.CENTER);
                more.setShadowLayer((float) dp(5), 0.0f, (float) dp(2), -872415232);
                LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                moreParams.topMargin = dp(4);
                hintView.addView(more, moreParams);
                FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                hintParams.leftMargin = dp(20);
                hintParams.rightMargin = dp(20);
                addView(hintView, hintParams);
                // Posted onto the hint view so the first pulse runs from its message queue;
                // animateHint does nothing while the splash view has no window token.
                tap.post(new HintAnimationStarter(this, tap));
            }
            TextView action = new TextView(getContext());
            // The creative's action text wins; a null or empty value falls back to the CN or
            // overseas string.
            action.setText(TextUtils.isEmpty(this.creative.getActionText()) ? getResources().getString(this.cnLocale ? R.string.adp_adx_splash_action_cn : R.string.adp_adx_splash_action_overseas) : this.creative.getActionText());
            action.setTextColor(Color.WHITE);
            action.setTextSize(17.0f);
            action.setGravity(Gravity.CENTER);
            action.setPadding(dp(22), 0, dp(22), 0);
            GradientDrawable actionBackground = new GradientDrawable();
            actionBackground.setColor(1426063360);
            actionBackground.setCornerRadius((float) dp(28));
            actionBackground.setStroke(dp(1), -1711276033);
            action.setBackground(actionBackground);
            action.setOnClickListener(new ActionClickListener(this));
            FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(56), Gravity.BOTTOM);
            actionParams.leftMargin = dp(38);
            actionParams.rightMargin = dp(38);
            actionParams.bottomMargin = dp(42);
            addView(action, actionParams);
            TextView badge = new TextView(getContext());
            badge.setText(this.cnLocale ? "AD" : "Ad");
            badge.setTextColor(-285212673);
            badge.setTextSize(12.0f);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(dp(7), dp(3), dp(7), dp(3));
            GradientDrawable badgeBackground = new GradientDrawable();
            badgeBackground.setColor(1426063360);
            badgeBackground.setCornerRadius((float) dp(9));
            badge.setBackground(badgeBackground);
            badge.setClickable(true);
            // Because the badge is clickable with an empty listener, taps on it stop here.
            badge.setOnClickListener(new NoOpClickListener());
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM);
            badgeParams.leftMargin = dp(10);
            badgeParams.bottomMargin = dp(8);
            addView(badge, badgeParams);
            this.skipView = new TextView(getContext());
            this.skipView.setTextColor(Color.WHITE);
            this.skipView.setTextSize(16.0f);
            this.skipView.setGravity(Gravity.CENTER);
            this.skipView.setMinWidth(dp(96));
            this.skipView.setPadding(dp(15), 0, dp(15), 0);
            GradientDrawable skipBackground = new GradientDrawable();
            skipBackground.setColor(-1440404939);
            skipBackground.setCornerRadius((float) dp(20));
            this.skipView.setBackground(skipBackground);
            this.skipView.setOnClickListener(new SkipClickListener(this));
            if (this.skipView != null) {
                // Shows the starting value, 5, before the countdown's first run rewrites the
                // label.
                this.skipView.setText(getResources().getString(R.string.adp_adx_skip_countdown, new Object[]{Integer.valueOf(Math.max(this.countdownSeconds, 0))}));
            }
            FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(40), Gravity.TOP | Gravity.END);
            skipParams.topMargin = dp(30);
            skipParams.rightMargin = dp(16);
            addView(this.skipView, skipParams);
            // In the CN locale the container also gets the click handler; other locales rely on
            // the image and action button listeners.
            if (this.cnLocale) {
                setOnClickListener(new ViewClickListener(this));
            }
        }
    }

    /**
     * Shrinks, lowers and fades the hint over 260 ms. BounceAnimationTask then restores it,
     * DelayedAnimationTask waits 180 ms, and NextAnimationTask calls back here with cycle plus
     * one. The chain stops when the view loses its window or is dismissed, or after cycles 0
     * through 5, six pulses in all.
     */
    public static void animateHint(SplashAdView splashAd, View view, int cycle) {
        if (view != null && splashAd.getWindowToken() != null && !splashAd.dismissed && cycle < 6) {
            view.animate().scaleX(0.86f).scaleY(0.86f).translationY((float) splashAd.dp(8)).alpha(0.82f).setDuration(260).withEndAction(new BounceAnimationTask(splashAd, view, cycle)).start();
        }
    }

    /**
     * Logs a click only for the first tap but calls onAdClick on every tap. It pauses the
     * countdown while the landing page opens, and if opening it throws, the countdown resumes.
     */
    public static void handleClick(SplashAdView splashAdView) {
        Intent intent;
        boolean wasClicked = splashAdView.clicked;
        splashAdView.clicked = true;
        if (!wasClicked && splashAdView.logger != null) {
            LogEvent entry = splashAdView.logEntry.copy();
            entry.requestCount = 0;
            entry.fillCount = 0;
            entry.impressionCount = 0;
            entry.clickCount = 1;
            ((SlsLogger) splashAdView.logger).log(entry);
        }
        if (splashAdView.listener != null) {
            splashAdView.listener.onAdClick();
        }
        try {
            // The pause works like focus loss: the pending task is removed and the label is
            // refreshed with the current value.
            if (!splashAdView.dismissed) {
                if (!splashAdView.countdownHalted) {
                    splashAdView.countdownHalted = true;
                    splashAdView.handler.removeCallbacks(splashAdView.countdownTask);
                    if (splashAdView.skipView != null) {
                        splashAdView.skipView.setText(splashAdView.getResources().getString(R.string.adp_adx_skip_countdown, new Object[]{Integer.valueOf(Math.max(splashAdView.countdownSeconds, 0))}));
                    }
                }
            }
            // Any exception from parsing the URL or starting the activity, such as no app able to
            // handle it, goes to the catch below.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(splashAdView.creative.getLandingUrl()));
            // NEW_TASK lets the start work even when the view's context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            splashAdView.getContext().startActivity(intent);
        } catch (Exception e) {
            splashAdView.resumeCountdown();
        } catch (Throwable th) {
            // Other throwables also resume the countdown, then propagate to the caller.
            splashAdView.resumeCountdown();
            throw th;
        }
    }

    /**
     * Converts dips to pixels, rounding to the nearest integer: dp(6) at density 2.75 is 16.5, and
     * adding 0.5 truncates to 17.
     */
    public final int dp(int dips) {
        return (int) ((((float) dips) * getResources().getDisplayMetrics().density) + 0.5f);
    }
}
