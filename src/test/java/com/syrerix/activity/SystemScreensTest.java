/*
 * Drives the app's settings, help, feedback, shortcut, welfare and update screens under
 * Robolectric against the loopback servers of the StandIns rule. JUnit runs the rule's before()
 * ahead of setUp, so the lazily loaded application is first fetched only after the server
 * properties are set, and signIn then stores a backend-made account before any screen reads
 * SharedPreUtil. Most tests reach a screen as the user does: they tap a row, take the intent the
 * tapped activity started and build the next activity from it. Tests then check what the screen
 * stored, showed, started or sent to the backend, and the events the app posted on the default
 * EventBus.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutManager;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.MediaTestData;
import com.syrerix.bean.AnyEventType;
import com.syrerix.common.util.AESCbcUtils;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.view.MySwitch;
import com.syrerix.v720.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The system and help screens, each opened as the user reaches it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SystemScreensTest {
    @Rule
    public StandIns standIns = new StandIns();
    private Application app;
    /**
     * Holds every AnyEventType delivered while this instance is registered; JUnit makes a new
     * instance per test, so counts cover one test only.
     */
    private final List<AnyEventType> events = new ArrayList<>();

    /**
     * EventBus finds this public method by its annotation and, in the default posting mode, calls
     * it on the posting thread.
     */
    @Subscribe
    public void onEvent(AnyEventType event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // The first getApplication loads the application here, so it starts with the rule's
        // servers already set.
        app = RuntimeEnvironment.getApplication();
        standIns.signIn(app);
        EventBus.getDefault().register(this);
    }

    /**
     * The default EventBus lives for the whole JVM; without unregistering, earlier test instances
     * would stay subscribed and keep collecting events.
     */
    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /** The "More" tab of the home screen. */
    private MainActivity more() {
        // setup() runs create, start and resume; the More tab is then selected and posted work
        // idled.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_item4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps a row and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    private <T extends BaseActivity> ActivityController<T> open(android.app.Activity from, int row, Class<T> screen) {
        // Idling runs the work the click posted, so the started intent is recorded before it is
        // looked up.
        from.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every intent the activity started and keeps the last one for this screen,
        // skipping permission requests.
        Intent started = StandIns.started(from, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        // Runs what onCreate and onResume posted, such as list loads, before the test reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void languageScreenTicksTheSavedLanguageAsksBeforeSwitchingThenRestartsInTheChosenOne() {
        LanguageSettingActivity screen = open(more(), R.id.rlSystemLanguage, LanguageSettingActivity.class).get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The language list has 15 rows; row 4 is the one whose confirm dialog names English, row
        // 3 the one that restarts in German.
        assertEquals(15, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        screen.findViewById(R.id.tvBarRight).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The message is passed as the assertion's text, so a failure shows what the dialog
        // actually said.
        assertTrue(String.valueOf(shadowOf(ask).getMessage()), shadowOf(ask).getMessage().toString().contains("English"));
        // nothing is stored before the user confirms
        assertEquals("system", SharedPreUtil.getString(app, "languageCode", "system"));

        // confirmed, the app starts again from its launcher, whose screens take the chosen language
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The second tap opens a new confirm dialog, which getLatestAlertDialog then returns
        // instead of the first.
        screen.findViewById(R.id.tvBarRight).performClick();
        // With this manager, a System.exit reached while the confirm is handled throws in
        // checkExit instead of ending the test JVM; checkPermission is empty so every other
        // permission check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the restart ends the process");
            }
        });
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setSecurityManager(null);
        }
        Intent restart = StandIns.started(screen, SplashActivity.class);
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
        // Only create() is run: the language is already applied to the splash screen's resources
        // by then.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).create().get();
        assertEquals("de", splash.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void newDeviceDiscoverySwitchStoresItsStateAndTellsTheApp() {
        FindNewDeviceManageActivity screen = open(more(), R.id.rlFindNewDevice, FindNewDeviceManageActivity.class).get();
        // Each tap flips the switch and stores its state as "1" (on) or "0" (off).
        screen.findViewById(R.id.mySwitch).performClick();
        assertEquals("1", SharedPreUtil.getString(app, "bluetoothState", ""));
        screen.findViewById(R.id.mySwitch).performClick();
        assertEquals("0", SharedPreUtil.getString(app, "bluetoothState", ""));
        // Two taps give two update events, one per change of state.
        assertEquals(2, events.stream().filter(e -> "event_adp_bluetooth_update".equals(e.getCmd())).count());
    }

    @Test
    public void permissionScreenAsksForAMissingPermissionAndShowsItOnceGranted() {
        SystemPowerActivity screen = open(more(), R.id.rlSystemPower, SystemPowerActivity.class).get();
        TextView photo = screen.findViewById(R.id.tvPhoto);
        // Before the camera is granted, the row shows the text that asks the user to grant it.
        assertEquals(screen.getString(R.string.indexDiscoverBlueGoAuthority), photo.getText().toString());
        screen.findViewById(R.id.rlPhoto).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(13, asked.requestCode);
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(asked.requestedPermissions));
        // The shadow only records the request, so the test grants the permission and delivers the
        // result with the same code 13 itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(13, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(screen.getString(R.string.indexDiscoverBlueAuthority), photo.getText().toString());
    }

    @Test
    public void agreementOpensInTheAppsWebPage() {
        WebViewActivity page = open(more(), R.id.terms_and_conditions, WebViewActivity.class).get();
        assertEquals(page.getString(R.string.userAgreement), ((TextView) page.findViewById(R.id.appname_title)).getText().toString());
        // The page's WebView sits somewhere inside a container from the ad SDK's layout, so it is
        // searched for rather than looked up by id.
        WebView web = find((ViewGroup) page.findViewById(com.welnolor.sdk.R.id.container), WebView.class);
        assertEquals(page.getIntent().getStringExtra(WebViewActivity.URL), shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Depth-first search in child order; a matching group is returned before its children are
     * searched, and null comes back when nothing matches.
     */
    private static <V extends View> V find(ViewGroup group, Class<V> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof ViewGroup) {
                V found = find((ViewGroup) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void helpListOpensAnArticleFromTheBackend() throws Exception {
        Map<String, Object> article = Map.of("routerLink", "a1", "menuName", "Replay a clip");
        // One top-level menu under the app name "v720" used by signIn, with an empty link and one
        // child article whose link "a1" is the key the details screen loads.
        standIns.backend.problemMenus.put("v720", List.of(Map.of("routerLink", "", "menuName", "Cloud storage", "children", List.of(article))));
        standIns.backend.problemCourses.put("a1", Map.of("title", "Replay a clip", "content", "<p>Open the message list.</p>"));
        ActivityController<HelpFeedbackActivity> help = Robolectric.buildActivity(HelpFeedbackActivity.class).setup();
        // The window is given focus as on a shown screen before waiting for the menu's single row.
        help.windowFocusChanged(true);
        RecyclerView menu = help.get().findViewById(R.id.rcv_help);
        StandIns.await(() -> menu.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.help_item).performClick();
        // The section screen lists the menu's children; tapping its first row passes the article
        // link as the "id" extra.
        ActivityController<HelpActivity> section = Robolectric.buildActivity(HelpActivity.class, StandIns.started(help.get(), HelpActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = section.get().findViewById(R.id.rcv_help);
        items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.help_item).performClick();
        Intent opened = StandIns.started(section.get(), HelpDetailsActivity.class);
        assertEquals("a1", opened.getStringExtra("id"));
        ActivityController<HelpDetailsActivity> details = Robolectric.buildActivity(HelpDetailsActivity.class, opened).setup();
        details.windowFocusChanged(true);
        TextView title = details.get().findViewById(R.id.tv_problem_title);
        // The title arrives from the backend asynchronously, so it is awaited rather than read at
        // once.
        StandIns.await(() -> "Replay a clip".contentEquals(title.getText()));
    }

    @Test
    public void aTapOnTheCloudHelpsSecondRowTitleOpensItsArticle() throws Exception {
        // the cloud pages ask for their own help: a list of articles
        standIns.backend.problemMenus.put("云储常见问题", List.of(Map.of("routerLink", "c1", "menuName", "How long are clips kept?"),
                Map.of("routerLink", "c2", "menuName", "Can a plan move to another camera?")));
        ActivityController<HelpFeedbackActivity> help = Robolectric.buildActivity(HelpFeedbackActivity.class,
                new Intent(app, HelpFeedbackActivity.class).putExtra("app", "云储常见问题")).setup();
        help.windowFocusChanged(true);
        RecyclerView menu = help.get().findViewById(R.id.rcv_help);
        StandIns.await(() -> menu.getAdapter().getItemCount() == 2);
        // Advancing the clock 100 ms lets the list finish laying out, so the row's position on
        // screen is settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View title = menu.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_help_title);
        int[] at = new int[2];
        // Window coordinates of the title's top-left corner; the touch lands 5 px inside it.
        title.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // The touch goes through the root view's dispatch, so whichever view handles touches at
        // that point takes it, as with a real tap; the up comes 50 ms after the down.
        title.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        title.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The second row's link, "c2", is the id the details screen is opened with.
        assertEquals("c2", StandIns.started(help.get(), HelpDetailsActivity.class).getStringExtra("id"));
    }

    @Test
    public void feedbackIsSentToTheBackendAndClosesTheForm() throws Exception {
        HelpFeedbackActivity help = Robolectric.buildActivity(HelpFeedbackActivity.class).setup().get();
        SubmitFeedbackActivity form = open(help, R.id.btn_to_submit_feedback, SubmitFeedbackActivity.class).get();
        // an empty form is not sent
        form.findViewById(R.id.btn_submit_feedback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With an empty text field the form shows this toast and sends nothing.
        assertEquals(form.getString(R.string.setTing_pleaseEnterYourFeedback), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_feedback_txt)).setText("The live view stops after a minute");
        form.findViewById(R.id.btn_submit_feedback).performClick();
        // the loading popup covers the form until the backend answers
        PopupWindow loading = shadowOf(app).getLatestPopupWindow();
        assertTrue(loading.isShowing());
        // The form finishes once the backend has answered; by then the loading popup is dismissed.
        StandIns.await(form::isFinishing);
        assertFalse(loading.isShowing());
        assertEquals(1, standIns.backend.feedback.size());
        // The stored request must carry the text typed into the form.
        assertTrue(standIns.backend.feedback.get(0).toString().contains("The live view stops after a minute"));
    }

    @Test
    public void aLargePictureIsShrunkAndUploadedForTheFeedback() throws Exception {
        HelpFeedbackActivity help = Robolectric.buildActivity(HelpFeedbackActivity.class).setup().get();
        SubmitFeedbackActivity form = open(help, R.id.btn_to_submit_feedback, SubmitFeedbackActivity.class).get();
        // a photo of over 1,000,000 bytes, which the form shrinks before it uploads it
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(MediaTestData.jpeg(2000, 1500, Color.RED));
            // A million zero bytes after the JPEG make the file over 1,000,000 bytes, however
            // small the encoded picture is.
            out.write(new byte[1_000_000]);
        }
        RecyclerView pictures = form.findViewById(R.id.recyclerView);
        // The list's single child is the tile for adding a picture, shown once the list is laid
        // out.
        StandIns.await(() -> pictures.getChildCount() == 1);
        pictures.getChildAt(0).findViewById(R.id.ll_choose_picture).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        // The picker's result is delivered directly as a file Uri, as a gallery app would return
        // it.
        shadowOf(form).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // the shrinking and the upload run off the main thread; the backend gets the smaller picture
        for (long end = System.currentTimeMillis() + 30_000; standIns.backend.files.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(1, standIns.backend.files.size());
        // The uploaded copy must be smaller than the million padding bytes alone.
        assertTrue(standIns.backend.files.values().iterator().next().length < 1_000_000);
    }

    /**
     * Like StandIns.started, but matches by ACTION_VIEW; it drains the started intents, so a
     * second call only sees intents started after the first.
     */
    private static Intent browserOpened(android.app.Activity from) {
        Intent found = null;
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) found = next;
        }
        return found;
    }

    @Test
    public void homeScreenShortcutOpensTheFeaturePageInTheBrowserWithTheSignedInUser() throws Exception {
        // A browser-like activity for default https VIEW intents, so a web link resolves to an
        // activity in the shadow package manager.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // the More tab, under the app's version, has the row that pins the shortcut on the launcher, which confirms the pin and starts its intent
        MainActivity main = more();
        // The version label is the localized prefix followed by "1.0".
        assertEquals(app.getString(R.string.version) + "1.0", ((TextView) main.findViewById(R.id.appversion)).getText().toString());
        assertFalse(main.findViewById(R.id.llUserInfo).isShown());
        main.findViewById(R.id.rlShortcut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.NAX_text_475), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The first pinned shortcut's intent is what the launcher would start.
        Intent shortcut = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        // The feature screen only passes through: it finishes after starting the browser.
        FeatureH5Activity trampoline = Robolectric.buildActivity(FeatureH5Activity.class, shortcut).setup().get();
        StandIns.await(trampoline::isFinishing);
        Intent opened = browserOpened(trampoline);
        // The link carries the signed-in user's data encrypted with the same helper the test
        // calls.
        assertEquals(AESCbcUtils.encryptUserInfo(app), opened.getData().getQueryParameter("userInfo"));
    }

    @Test
    public void featurePageWithoutASignedInUserOpensNothing() {
        // An empty token counts as no signed-in user.
        SharedPreUtil.saveString(app, "tocket", "");
        FeatureH5Activity trampoline = Robolectric.buildActivity(FeatureH5Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(trampoline.isFinishing());
        assertEquals(app.getString(R.string.NAX_text_479), ShadowToast.getTextOfLatestToast());
        // No VIEW intent is started, so browserOpened returns null.
        assertEquals(null, browserOpened(trampoline));
    }

    @Test
    public void personalisedRecommendationsAreSwitchedFromTheMoreTab() {
        PersonalizationManageActivity screen = open(more(), R.id.rlSystemSuggest, PersonalizationManageActivity.class).get();
        MySwitch recommend = screen.findViewById(R.id.mySwitch);
        // The switch's starting state is read first, since it depends on what is already stored.
        boolean before = recommend.isChecked();
        screen.findViewById(R.id.mySwitch).performClick();
        assertEquals(!before, recommend.isChecked());
        // Stored as the new state: a switch that was on is turned off and stored "0", and the
        // reverse.
        assertEquals(before ? "0" : "1", SharedPreUtil.getString(app, "PersonalRecommend", ""));
    }

    @Test
    public void theWelfareTabOpensThePrizeDrawAndThePoints() throws Exception {
        // a user who has played the draw once: its page left the draw's id
        SharedPreUtil.saveString(app, "pid", "cloud7");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_item3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView draw = main.findViewById(R.id.btnPrizeDraw);
        // The button's text arrives after the tab's load, so it is awaited.
        StandIns.await(() -> main.getString(R.string.NAX_text_335).contentEquals(draw.getText()));
        ActivityController<ActiveWebViewActivity> game = open(main, R.id.btnPrizeDraw, ActiveWebViewActivity.class);
        // The game page is told to start the draw at once.
        assertTrue(game.get().getIntent().getBooleanExtra("play", false));
        // open drains the intents started so far, so this lookup only sees what the points tap
        // started.
        open(main, R.id.tv_points, MyPointsActivity.class);
    }

    @Test
    public void aMandatoryUpdateTurnedWithThePhoneStillStartsTheUpdate() {
        // A one-element array lets the lambda record the call while the local stays effectively
        // final.
        boolean[] started = {false};
        // The listener is set through a static method, so it does not belong to either activity
        // instance.
        VersionActivity.setOnInsureClickListener(() -> started[0] = true);
        ActivityController<VersionActivity> update = Robolectric.buildActivity(VersionActivity.class,
                new Intent(app, VersionActivity.class).putExtra("mandatory", true)).setup();
        // recreate() runs a configuration change such as turning the phone; the confirm must still
        // reach the listener afterwards.
        update.recreate();
        update.get().findViewById(R.id.tv_insure).performClick();
        assertTrue(started[0]);
    }
}
