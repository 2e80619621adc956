package com.syrerix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import backend.BackendStandIn;
import com.quaranor.sdk.PushManager;
import com.quaranor.server.PushServer;
import com.syrerix.base.DynamicBaseUrlInterceptor;
import com.syrerix.common.push.QuaraNorBridge;
import com.syrerix.common.util.AdpAdInitUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.welnolor.sdk.ADP;
import com.welnolor.sdk.AdConfigHolder;
import com.welnolor.server.AdServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.PlayStoreStandIn;

/**
 * The servers the app's start reaches (backend, push, ads) on loopback, with the settings that point
 * the app at them, as the start command sets them. A test class using it loads the application
 * lazily, so that MyApp starts once these are set.
 */
public class StandIns extends ExternalResource {
    public BackendStandIn backend;
    public PushServer push;
    public AdServer ads;
    /** the ad server's files: the ADX config bucket */
    public File adRoot;

    @Override
    protected void before() throws Throwable {
        newProcess();
        backend = BackendStandIn.start(0);
        System.setProperty(DynamicBaseUrlInterceptor.SERVER_PROPERTY, backend.url());
        push = new PushServer(0);
        QuaraNorBridge.serverUrl = push.url();
        adRoot = Files.createTempDirectory("adserver").toFile();
        ads = new AdServer(0, adRoot);
        AdConfigHolder.serverUrl = ads.url();
        AdpAdInitUtil.adxEndpoint = ads.url();
        AdpAdInitUtil.adxBucket = "127";
        AdpAdInitUtil.adxPrefix = "adx";
        // no way out of this machine: outside https hosts fail at once
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
    }

    /** Clears what the app keeps in static fields for one process, as a new process starts without it. */
    public static void newProcess() throws ReflectiveOperationException {
        // each test is a new process: the first MyApp of this JVM would otherwise stay SharedPreUtil's context
        java.lang.reflect.Field appContext = SharedPreUtil.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, null);
        // nor has ADP started in it
        for (String flag : new String[] {"GOOGLE_INIT_BOOLEAN", "ISINITSUCCESS", "isCallBack", "isinitSdk"}) {
            java.lang.reflect.Field started = ADP.class.getDeclaredField(flag);
            started.setAccessible(true);
            started.setBoolean(null, false);
        }
        // nor has its splash started
        java.lang.reflect.Field splashTime = com.syrerix.common.config.Config.class.getDeclaredField("mSplashTime");
        splashTime.setAccessible(true);
        splashTime.setLong(null, 0);
        // nor has its home screen offered the claim popup of this run
        com.syrerix.common.config.Config.isFirstRunApp = true;
        com.syrerix.common.config.Config.runAppClickActiveCount = 0;
        noClickYet();
        noAdAsked();
        // nor push, whose watcher then counts this application's screens
        java.lang.reflect.Field pushStarted = PushManager.class.getDeclaredField("initialized");
        pushStarted.setAccessible(true);
        pushStarted.setBoolean(PushManager.getInstance(), false);
        java.lang.reflect.Field watching = com.quaranor.sdk.internal.ForegroundWatcher.class.getDeclaredField("installed");
        watching.setAccessible(true);
        watching.setBoolean(null, false);
        java.lang.reflect.Field screens = com.quaranor.sdk.internal.ForegroundWatcher.class.getDeclaredField("startedCount");
        screens.setAccessible(true);
        screens.setInt(null, 0);
    }

    @Override
    protected void after() {
        backend.stop();
        push.stop();
        ads.stop();
        System.clearProperty(DynamicBaseUrlInterceptor.SERVER_PROPERTY);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** An account made on the backend and stored as SplashActivity stores it. */
    public void signIn(Context context) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url()
                + "/app/api/ApiAppUser/register?phone=13000000001&pwd=123456&app=v720").openConnection();
        c.setRequestMethod("POST");
        JSONObject data = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        SharedPreUtil.saveString(context, "userid", data.getString("userId"));
        SharedPreUtil.saveString(context, "tocket", data.getString("token"));
        SharedPreUtil.saveString(context, "phone", data.getString("phone"));
        SharedPreUtil.saveBoolean(context, "isFirst", true);
    }

    /**
     * No screen has taken a click yet, as in a new process: each click debounce lets the first one through. The
     * last click of a test before would otherwise drop the next test's first (Robolectric's clock, which one of them
     * reads, even starts again with each test).
     */
    public static void noClickYet() throws ReflectiveOperationException {
        com.syrerix.common.config.Config.clear();
        java.lang.reflect.Field adapterClick = com.syrerix.common.util.AdapterClickSafeHelper.class.getDeclaredField("lastClickMs");
        adapterClick.setAccessible(true);
        adapterClick.setLong(null, 0);
    }

    /** No ad network has been asked for a rewarded ad yet, as in a new process: the next one asked fills. */
    public static void noAdAsked() throws ReflectiveOperationException {
        java.lang.reflect.Field asked = standin.PlaceholderAd.class.getDeclaredField("firstAsked");
        asked.setAccessible(true);
        asked.set(null, null);
    }

    /** The phone's Play Store with that billing service, which the served billing library finds and binds. */
    public static void installPlayStore(PlayStoreStandIn playStore) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        ComponentName billing = new ComponentName(PlayStoreStandIn.PACKAGE, PlayStoreStandIn.PACKAGE + ".billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(billing);
        shadowOf(app.getPackageManager()).addIntentFilterForService(billing, new IntentFilter(PlayStoreStandIn.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayStoreStandIn.ACTION).setPackage(PlayStoreStandIn.PACKAGE).setComponent(billing), billing, playStore);
    }

    /** The last intent the activity started for that screen, if any; the others (permission requests) are passed over. */
    public static Intent started(Activity from, Class<?> screen) {
        Intent found = null;
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found = next;
        }
        return found;
    }

    /** The ad network stand-in's placeholder ad, once a rewarded ad shows it. */
    public static android.app.Dialog shownAd() throws InterruptedException {
        await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.content) instanceof android.view.ViewGroup content
                && content.getChildAt(0) instanceof android.widget.TextView ad && "Ad".contentEquals(ad.getText()));
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the main looper, its clock 10 ms on for each 10 ms slept, until the condition holds, or 15 s of that clock
     * and 30 s of the wall clock have passed (a loaded machine answers late).
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        for (int i = 0; (i < 1500 || System.currentTimeMillis() < end) && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
