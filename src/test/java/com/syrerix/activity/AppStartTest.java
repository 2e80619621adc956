package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.dialog.AgreementDialog;
import com.syrerix.fragment.AboutFragment;
import com.syrerix.fragment.AlbumFragment;
import com.syrerix.fragment.MainFragment;
import com.syrerix.fragment.WelfareFragment;
import com.syrerix.v720.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app's start as Android runs it: MyApp, the launcher's splash, the agreement, the home tabs. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {
    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void firstRunAgreesThenSignsInAnonymouslyAndOpensTheHomeTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();

        // the anonymous account is made on the backend at once, the agreement shows a second later
        StandIns.await(() -> !SharedPreUtil.getString(app, "tocket", "").isEmpty());
        assertEquals(1, standIns.backend.users.size());
        String phone = standIns.backend.users.keySet().iterator().next();
        assertEquals(phone, SharedPreUtil.getString(app, "phone", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(agreement), agreement instanceof AgreementDialog);
        agreement.findViewById(R.id.tv_insure).performClick();
        assertTrue(SharedPreUtil.getBoolean(app, "isFirst", false));

        // the splash ad finds none, so the app goes on to the home screen
        Intent[] home = new Intent[1];
        StandIns.await(() -> home[0] != null || (home[0] = StandIns.started(splash.get(), MainActivity.class)) != null);
        assertTrue(splash.get().isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment first = main.getSupportFragmentManager().findFragmentByTag("mainFragment");
        assertTrue(first instanceof MainFragment && first.isVisible());
        StandIns.await(() -> standIns.backend.requests.stream().anyMatch(r -> r.endsWith("getDevicesListByType")));
    }

    @Test
    public void eachTabShowsItsPageAndHidesTheOthers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        standIns.signIn(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        int[] tabs = {R.id.ll_item2, R.id.ll_item3, R.id.ll_item4, R.id.ll_item1};
        Class<?>[] pages = {AlbumFragment.class, WelfareFragment.class, AboutFragment.class, MainFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            List<Fragment> visible = new ArrayList<>();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) visible.add(f);
            }
            assertEquals(1, visible.size());
            assertEquals(pages[i], visible.get(0).getClass());
        }
        // the album opened from elsewhere (a finished download) comes to the running home screen
        Intent album = new Intent(app, MainActivity.class).putExtra("tab", 1);
        controller.newIntent(album);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AlbumFragment && f.isVisible()));
        assertFalse(main.isFinishing());
    }
}
