/*
 * Checks two behaviours that screens get from BaseActivity, using FindNewDeviceManageActivity as
 * the screen. The test object registers on the default EventBus for each test and records the
 * msg_id of every "event_loading_timeout" event, so a timeout shows up as an entry in a list. The
 * splash check works through the saved preferences adpState, adMode and adModeUpdate, and through
 * the screen's pause, stop, restart and resume.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.syrerix.bean.AnyEventType;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.v720.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What every screen gets from BaseActivity: the progress dialog's timeout and the splash after a while away. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * The msg_id of each timeout, in arrival order; the assertions show it equals the wait in
     * milliseconds.
     */
    private final List<Integer> timeouts = new ArrayList<>();

    @Subscribe
    public void onEvent(AnyEventType event) {
        // Events with any other cmd are ignored.
        if ("event_loading_timeout".equals(event.getCmd())) timeouts.add(event.getMsg_id());
    }

    @Before
    public void setUp() {
        // The count is static, so screens left started by earlier tests in the process would
        // otherwise change how a return to the app is judged.
        BaseActivity.activityCount = 0;
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void progressDialogTimesOutAfterTheWaitItsMessageAllows() {
        FindNewDeviceManageActivity screen = Robolectric.buildActivity(FindNewDeviceManageActivity.class).setup().get();
        screen.showProgressDialog(screen.getString(R.string.view_video_ap_45));
        // At 29 s the dialog and the event list are both still untouched; the next second brings
        // the dismissal and one event of 30000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(timeouts.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(progress.isShowing());
        assertEquals(List.of(30000), timeouts);

        // any other text waits 5 s; a dismiss before then ends the wait
        screen.showProgressDialog("Loading…");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of(30000, 5000), timeouts);
        screen.showProgressDialog("Loading…");
        // The dismiss cancels the pending 5 s timeout, so 10 s later no third entry has arrived.
        screen.dismissProgressDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of(30000, 5000), timeouts);
    }

    @Test
    public void comingBackAfterHalfAMinuteShowsTheSplashOnlyWhenAdsAreOn() {
        Application app = RuntimeEnvironment.getApplication();
        // adpState "1" with adMode 0 is the setting under which the return splash is expected.
        SharedPreUtil.saveString(app, "adpState", "1");
        SharedPreUtil.saveInt(app, "adMode", 0);
        ActivityController<FindNewDeviceManageActivity> screen = Robolectric.buildActivity(FindNewDeviceManageActivity.class).setup();
        // A first start does not show the splash.
        assertNull(StandIns.started(screen.get(), SplashActivity.class));

        screen.pause().stop();
        // Marks the last ad time as 31 s ago, just past the half minute.
        SharedPreUtil.saveLong(app, "adModeUpdate", System.currentTimeMillis() - 31_000);
        screen.restart().resume();
        Intent splash = StandIns.started(screen.get(), SplashActivity.class);
        // The splash is told, through this extra, that it was opened over a running screen.
        assertEquals("1", splash.getStringExtra("isFristActivity"));

        // back within half a minute: no splash
        screen.pause().stop();
        // 29 s is under the half minute, so no splash.
        SharedPreUtil.saveLong(app, "adModeUpdate", System.currentTimeMillis() - 29_000);
        screen.restart().resume();
        assertNull(StandIns.started(screen.get(), SplashActivity.class));

        // ads switched off: no splash however long the app was away
        screen.pause().stop();
        SharedPreUtil.saveString(app, "adpState", "0");
        // Even 120 s away gives no splash once adpState is "0".
        SharedPreUtil.saveLong(app, "adModeUpdate", System.currentTimeMillis() - 120_000);
        screen.restart().resume();
        assertNull(StandIns.started(screen.get(), SplashActivity.class));
    }
}
