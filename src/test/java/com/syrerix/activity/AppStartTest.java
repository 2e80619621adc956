package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.quaranor.sdk.QuaraNorClickActivity;
import com.quaranor.sdk.vendor.fcm.QuaraNorFirebaseService;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.common.util.AdpAdInitUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.dialog.AgreementDialog;
import com.syrerix.dialog.TipHomePermissionDialog;
import com.syrerix.fragment.AboutFragment;
import com.syrerix.fragment.AlbumFragment;
import com.syrerix.fragment.MainFragment;
import com.syrerix.fragment.WelfareFragment;
import com.syrerix.v720.R;
import com.welnolor.sdk.adx.internal.view.SplashAdActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's start as Android runs it: MyApp, the launcher's splash, the agreement, the home tabs;
 * and the ads and push that the start joins, against the ad and push server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {
    @Rule
    public StandIns standIns = new StandIns();

    /** The ad units the ad server's config gives the app: the welfare page's rewarded ad and the home screen's feed ad. */
    static final String ADP_CONFIG = "{\"status\":\"0\",\"openLogs\":true,\"unity\":\"unity-game\",\"adUnits\":["
            + "{\"adUnitId\":\"ADP_REWARD_UNIT_ID\",\"type\":\"Reward\",\"enable\":true,\"adSource\":[{\"id\":\"g-reward\",\"source\":\"google\"},{\"id\":\"u-reward\",\"source\":\"unity\"}]},"
            + "{\"adUnitId\":\"YOUR_ADP_UNIT_ID\",\"type\":\"Banner\",\"enable\":true,\"openLogs\":true,\"adSource\":[{\"id\":\"g-feed\",\"source\":\"google\"}]}]}";
    private ActivityController<MainActivity> home;

    /** The first run, as a user goes through it: the launcher's splash, the agreement, the home screen. */
    private MainActivity firstRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        standIns.ads.configs.put(AdpAdInitUtil.ADP_APP_ID, ADP_CONFIG);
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
        Intent[] next = new Intent[1];
        StandIns.await(() -> next[0] != null || (next[0] = StandIns.started(splash.get(), MainActivity.class)) != null);
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        home = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return home.get();
    }

    @Test
    public void firstRunAgreesThenSignsInAnonymouslyAndOpensTheHomeTab() throws Exception {
        MainActivity main = firstRun();
        Fragment first = main.getSupportFragmentManager().findFragmentByTag("mainFragment");
        assertTrue(first instanceof MainFragment && first.isVisible());
        StandIns.await(() -> standIns.backend.requests.stream().anyMatch(r -> r.endsWith("getDevicesListByType")));
        // the agreement started ADP from the ad server's config, and the splash ad asked the ADX bucket
        StandIns.await(() -> standIns.ads.events.stream().anyMatch(e -> "init".equals(e.optString("event")) && "0".equals(e.optString("code"))));
        assertTrue(standIns.ads.requests.contains("/adx/app/ADX_APP_ID/ADX_SPLASH_PLACEMENT_ID/config.json"));
    }

    @Test
    public void homeScreenAsksForItsFeedAdAndShowsNoneWhenNoneFills() throws Exception {
        MainActivity main = firstRun();
        // its network (Google's stand-in) has none, and the SDK reports that to the ad server
        StandIns.await(() -> standIns.ads.events.stream().anyMatch(e -> "YOUR_ADP_UNIT_ID".equals(e.optString("adUnitId"))
                && "error".equals(e.optString("event"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.adContent)).getChildCount());
    }

    @Test
    public void theListComingAgainAfterTheFeedAdsNoFillShowsTheNewestBoundCameraFirstWithItsState() throws Exception {
        MainActivity main = firstRun();
        StandIns.await(() -> standIns.ads.events.stream().anyMatch(e -> "YOUR_ADP_UNIT_ID".equals(e.optString("adUnitId"))
                && "error".equals(e.optString("event"))));
        MainFragment cards = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("mainFragment");
        StandIns.await(() -> cards.getDeviceDataList() != null);
        // two cameras bind themselves to the user, one after the other; the home list is asked again
        Object userId = standIns.backend.users.values().iterator().next().get("userId");
        for (String code : new String[]{"5b0021", "5b0022"}) {
            Thread.sleep(10);
            new OkHttpClient().newCall(new Request.Builder().url(standIns.backend.url() + "/dev/bind?devicesType=monitor2&devicesName=Cam&devicesCode="
                    + code + "&userId=" + userId).post(RequestBody.create(new byte[0])).build()).execute().close();
        }
        cards.upData();
        StandIns.await(() -> cards.getDeviceDataList().size() == 2 && "5b0022".equals(cards.getDeviceDataList().get(0).getDevicesCode())
                && "1".equals(cards.getDeviceDataList().get(0).getDevicesStates()));
    }

    @Test
    public void aListAskedWithAnEndedSignInSignsInAgainAndThenShowsTheCameras() throws Exception {
        MainActivity main = firstRun();
        MainFragment cards = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("mainFragment");
        StandIns.await(() -> cards.getDeviceDataList() != null);
        Map<String, Object> user = standIns.backend.users.values().iterator().next();
        new OkHttpClient().newCall(new Request.Builder().url(standIns.backend.url() + "/dev/bind?devicesType=monitor2&devicesName=Cam&devicesCode=5b0021&userId="
                + user.get("userId")).post(RequestBody.create(new byte[0])).build()).execute().close();
        // a sign-in elsewhere (a later start's splash) gave the user a new token, so the one the home screen holds has ended
        user.put("token", "ended");
        cards.upData();
        StandIns.await(() -> cards.getDeviceDataList().size() == 1);
    }

    @Test
    public void welfareSignInShowsTheRewardedAdAndThePageShowsThePointsItEarned() throws Exception {
        MainActivity main = firstRun();
        Thread.sleep(2100); // the click debounce of the screens
        main.findViewById(R.id.ll_item3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView points = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WelfareFragment).findFirst().get().getView().findViewById(R.id.points);
        // the new user's points show on the page's first visit
        StandIns.await(() -> "0.0".contentEquals(points.getText()));
        StandIns.await(() -> standIns.backend.requests.stream().anyMatch(r -> r.endsWith("ApiAppUserPointsGains/search")));
        Thread.sleep(2100); // and again before the page's own button
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_sign_in).performClick();
        // the unit's first network fills, its ad shows and reports the reward, which the backend credits
        StandIns.await(() -> standIns.backend.requests.stream().anyMatch(r -> r.endsWith("ApiAppUserPoints/uniAdNotify")));
        // once the user closes the ad, the page shows the sign-in's points
        StandIns.shownAd().onBackPressed();
        StandIns.await(() -> "10.0".contentEquals(points.getText()));
        // opened again, the page reads the day's sign-ins back: the first day is done
        long searches = standIns.backend.requests.stream().filter(r -> r.endsWith("ApiAppUserPointsGains/search")).count();
        Thread.sleep(2100);
        main.findViewById(R.id.ll_item1).performClick();
        Thread.sleep(2100);
        main.findViewById(R.id.ll_item3).performClick();
        StandIns.await(() -> standIns.backend.requests.stream().filter(r -> r.endsWith("ApiAppUserPointsGains/search")).count() > searches);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup days = points.getRootView().findViewById(R.id.check_in_items);
        TextView firstDay = (TextView) ((ViewGroup) ((ViewGroup) days.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals(main.getColor(R.color.SkyBlue), firstDay.getCurrentTextColor());
    }

    @Test
    public void homeScreenOffersBluetoothAndLocationOnceAndAsksForWhatIsMissing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        standIns.signIn(app);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(sheet), sheet instanceof TipHomePermissionDialog);
        // the Bluetooth row explains, then asks for the permissions to scan and connect
        sheet.findViewById(R.id.tv_home_device_found_1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_home_common_right).performClick();
        assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // the location row, with location off, opens the phone's location settings
        sheet.findViewById(R.id.tv_home_device_found_4).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_home_common_right).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // the next home screen doesn't offer it again
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof TipHomePermissionDialog).count());
    }

    /** FCM hands the app its token, as on a first install; one that comes while the start's own try runs is dropped. */
    private String pushClientId() throws Exception {
        QuaraNorFirebaseService service = Robolectric.buildService(QuaraNorFirebaseService.class).create().get();
        StandIns.await(() -> {
            service.onNewToken("fcm-token");
            return standIns.push.clients.containsKey("fcm-token");
        });
        return standIns.push.clients.get("fcm-token");
    }

    @Test
    public void pushRegistersAndItsClientIdIsUploadedToTheBackend() throws Exception {
        firstRun();
        String cid = pushClientId();
        Map<String, Object> user = standIns.backend.users.values().iterator().next();
        StandIns.await(() -> cid.equals(user.get("setCID")));
    }

    @Test
    public void notificationShowsOnceAndItsClickBringsTheAppBackOnTheCamerasMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        firstRun();
        pushClientId();
        // the user leaves the app; FCM hands the push server's message to the app's service, twice
        home.pause().stop();
        Bundle data = new Bundle();
        data.putString("msg_id", "m_click1");
        data.putString("title", "Motion");
        data.putString("body", "Someone at the door");
        data.putString("params", "{\"devicesCode\":\"CAM01\"}");
        QuaraNorFirebaseService service = Robolectric.buildService(QuaraNorFirebaseService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());

        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(QuaraNorClickActivity.class, shadowOf(shown.get(0).contentIntent).getSavedIntent()).create();
        shadowOf(Looper.getMainLooper()).idle();
        // newest first: the camera's messages over the app's start
        Intent messages = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), messages.getComponent().getClassName());
        assertEquals("CAM01", ((DeviceListBean.DeviceDataBean) messages.getSerializableExtra("device")).getDevicesCode());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        StandIns.await(() -> standIns.push.reports.stream().anyMatch(r -> "clicked".equals(r.optString("event"))));
    }

    @Test
    public void laterStartShowsTheAdxSplashAdThenOpensTheHomeScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        firstRun();
        home.pause().stop().destroy();
        write("adx/app/ADX_APP_ID/ADX_SPLASH_PLACEMENT_ID/config.json",
                "{\"i\":\"ADX_SPLASH_PLACEMENT_ID\",\"y\":\"Splash\",\"s\":\"0\",\"cs\":[{\"i\":\"c1\",\"u\":\"adv1\",\"s\":\"running\",\"r\":10,\"pr\":10}]}");
        write("adx/campaign/c1.json", "{\"i\":\"c1\",\"u\":\"adv1\",\"s\":\"running\",\"r\":10,\"cr\":[{\"i\":\"cr1\",\"y\":\"Splash\","
                + "\"lk\":\"https://example.com/\",\"ms\":[{\"i\":\"m1\",\"y\":\"image\",\"u\":\"" + standIns.ads.url() + "/img/ad.png\"}]}]}");
        write("img/ad.png", "image bytes");
        Thread.sleep(2100); // the SDK asks for one placement at most every 2 s

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // the account made on the first run signs in again
        StandIns.await(() -> standIns.backend.requests.stream().anyMatch(r -> r.endsWith("ApiAppUser/login")));
        Intent[] ad = new Intent[1];
        StandIns.await(() -> ad[0] != null || (ad[0] = StandIns.started(splash, SplashAdActivity.class)) != null);
        Robolectric.buildActivity(SplashAdActivity.class, ad[0]).setup();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_ad_gone).getVisibility());
        // once the ad's countdown ends the app goes on
        Intent[] next = new Intent[1];
        StandIns.await(() -> next[0] != null || (next[0] = StandIns.started(splash, MainActivity.class)) != null);
    }

    @Test
    public void comingBackAfterHalfAMinuteShowsTheSplashThenReturnsToTheScreenLeft() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        firstRun();
        home.pause().stop();
        // the screens of earlier tests in this process stay started; the user's app has this one alone
        BaseActivity.activityCount = 0;
        SharedPreUtil.saveLong(app, "adModeUpdate", System.currentTimeMillis() - 31_000);
        home.restart().resume();
        Intent back = StandIns.started(home.get(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, back).setup().get();
        // no ad fills, and the splash closes onto the home screen rather than opening another
        StandIns.await(splash::isFinishing);
        assertEquals(null, StandIns.started(splash, MainActivity.class));
    }

    private void write(String path, String text) throws Exception {
        File file = new File(standIns.adRoot, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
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

    @Test
    public void theAlbumStartedAfreshWithoutAHomeScreenResumesAndPauses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        standIns.signIn(app);
        // a finished download opens the album when no home screen runs: the home page was never made
        ActivityController<MainActivity> album = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("tab", 1)).setup().pause().resume();
        assertTrue(album.get().getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AlbumFragment && f.isVisible()));
    }
}
