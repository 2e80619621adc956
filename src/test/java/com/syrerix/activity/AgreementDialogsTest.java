/*
 * Launches the splash through the package's launch intent, waits until the "tocket" preference
 * holds a value, then moves the main looper's clock forward so the first agreement dialog shows.
 * Each decline is a click on tv_cancel followed by a short idle. After the second decline, the
 * splash must be finishing and "isFirst" must not be stored as true.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.dialog.AgreementDialog;
import com.syrerix.dialog.AgreementDialog2;
import com.syrerix.v720.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The first run's agreement declined: the splash asks once more, and a second no closes the app. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AgreementDialogsTest {
    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void aDeclinedAgreementIsAskedAgainAndASecondNoClosesTheSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        StandIns.await(() -> !SharedPreUtil.getString(app, "tocket", "").isEmpty());
        // Runs the paused main looper's tasks due within the next second, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(first), first instanceof AgreementDialog);
        // the terms and the privacy policy are linked from the text
        Spanned text = (Spanned) ((TextView) first.findViewById(R.id.tvMessage)).getText();
        // Exactly two clickable spans must sit in the message text.
        assertEquals(2, text.getSpans(0, text.length(), ClickableSpan.class).length);
        first.findViewById(R.id.tv_cancel).performClick();
        // Gives the first dialog's cancel 200 ms of looper time to bring up the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(again), again instanceof AgreementDialog2 && again.isShowing());
        assertFalse(splash.isFinishing());
        again.findViewById(R.id.tv_cancel).performClick();
        // Checked without idling, so the second decline must finish the splash during the click
        // itself.
        assertTrue(splash.isFinishing());
        assertFalse(SharedPreUtil.getBoolean(app, "isFirst", false));
    }
}
