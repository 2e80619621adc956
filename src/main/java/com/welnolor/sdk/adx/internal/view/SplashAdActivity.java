/*
 * Full-screen activity that hosts one splash ad. It takes its SplashSession out of SessionRegistry
 * using the id in the launch intent, wraps it in a SplashAdView and shows it. The view finishes
 * the activity through ActivityFinishTask, and onDestroy sends onAdClose only when no close has
 * been reported yet.
 */
package com.welnolor.sdk.adx.internal.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public final class SplashAdActivity extends Activity {
    public static final String EXTRA_SESSION_ID = "com.welnolor.sdk.adx.extra.SPLASH_SESSION_ID";
    private SplashSession session;
    /**
     * Set by ActivityFinishTask or notifyCloseIfNeeded, so the activity itself delivers at most
     * one onAdClose.
     */
    boolean closeNotified;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String sessionId = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_SESSION_ID);
        session = sessionId == null
                ? null
                : (SplashSession) SessionRegistry.sessions.remove(sessionId);
        // When the session exists but lacks a creative or log event, finishing here still lets
        // onDestroy report onAdClose to its listener.
        if (session == null || session.creative == null || session.pageLogger == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        SplashAdView view = new SplashAdView(this, session.creative, session.listener,
                session.impressionLogger, session.pageLogger, new ActivityFinishTask(this));
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Calls show directly, so the countdown and impression check start right away;
        // VisibilityCheckTask then finds shown set and stops.
        view.show();
    }

    /**
     * Reports a close that the view did not report, for example a destroy before any skip or
     * countdown end.
     */
    private void notifyCloseIfNeeded() {
        if (closeNotified || session == null || session.listener == null) {
            return;
        }
        closeNotified = true;
        session.listener.onAdClose();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Consumes the Back key, so Back does not close the ad.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        notifyCloseIfNeeded();
        super.onDestroy();
    }
}
