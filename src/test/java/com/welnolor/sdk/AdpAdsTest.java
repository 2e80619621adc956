/*
 * Runs ADP ad flows, as IncentiveAdUtil and AdpAdInfoUtil drive them, against a local AdServer
 * that serves ad configs by app id and records the SDK's events. setUp starts the server, sends
 * outside HTTPS traffic to a closed local port, points AdConfigHolder at the server and clears
 * ADP's static start-up flags. A test stores a config, starts ADP and waits until isInitSuccess
 * holds, then asks for an ad and waits for result codes in results. requested() reads back which
 * ad types the SDK asked a network for.
 */
package com.welnolor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import com.syrerix.common.util.AdpAdInfoUtil;
import com.syrerix.common.util.AdpAdInitUtil;
import com.syrerix.common.util.IncentiveAdUtil;
import com.welnolor.server.AdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** ADP's rules as the welfare page and the message list use it, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdpAdsTest {
    /**
     * The %s becomes the reward unit's countrys value. The reward unit lists google and then unity
     * as sources, and the monitor banner unit lists one google source.
     */
    private static final String CONFIG = "{\"status\":\"0\",\"openLogs\":true,\"unity\":\"unity-game\",\"adUnits\":["
            + "{\"adUnitId\":\"ADP_REWARD_UNIT_ID\",\"type\":\"Reward\",\"enable\":true,\"countrys\":\"%s\",\"adSource\":"
            + "[{\"id\":\"g-reward\",\"source\":\"google\"},{\"id\":\"u-reward\",\"source\":\"unity\"}]},"
            + "{\"adUnitId\":\"monitor\",\"type\":\"Banner\",\"enable\":true,\"adSource\":[{\"id\":\"g-info\",\"source\":\"google\"}]}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AdServer server;
    private Activity activity;
    /**
     * A copy-on-write list lets callbacks add results from any thread while await keeps reading
     * it.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new AdServer(0, folder.getRoot());
        // no way out of this machine: outside hosts (the SDK's country lookup) fail at once
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        AdConfigHolder.serverUrl = server.url();
        // a new process: ADP has not started yet
        ADP.setGoogleInit(false);
        ADP.setInitSuccess(false);
        ADP.setCallBack(false);
        ADP.setInitSdk(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Destroys the reward-ad singleton and clears the proxy properties, so later tests start
        // without them.
        IncentiveAdUtil.Build().Destroy();
        server.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Runs up to 3000 rounds of idling the main looper and sleeping 10 ms, about 30 s in all.
     * Idling runs the main-thread tasks the SDK posted, and the final assert fails if the
     * condition is still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void start(String countries) throws InterruptedException {
        // The config is stored under ADP_APP_ID, the key that initNativeAD's request uses.
        server.configs.put(AdpAdInitUtil.ADP_APP_ID, String.format(CONFIG, countries));
        AdpAdInitUtil.Build().initNativeAD(RuntimeEnvironment.getApplication());
        await(ADP::isInitSuccess);
    }

    private Set<String> requested() {
        Set<String> types = new HashSet<>();
        for (JSONObject event : server.events) {
            // Collects the type of every event whose name ends in "request", ignoring case, so a
            // set holds each requested ad type once.
            if (event.optString("event").toLowerCase().endsWith("request")) {
                types.add(event.optString("type"));
            }
        }
        return types;
    }

    @Test
    public void rewardedAdOutsideItsCountriesAsksNoNetwork() throws Exception {
        // Only JP is listed for the reward unit; the test expects result 2 and no request event at
        // all.
        start("JP");
        IncentiveAdUtil.Build().initAD(activity, results::add);
        await(() -> results.contains(2));
        assertTrue(requested().isEmpty());
    }

    @Test
    public void aUnityRewardedAdReportsItsCloseOnceTheUserClosesIt() throws Exception {
        // the rotation's turn is the unit's second source, Unity, and it fills
        new com.welnolor.sdk.util.IPSharedPreferencesUtil(activity).putString("rewarded_index", "1");
        com.syrerix.activity.StandIns.noAdAsked();
        start("");
        IncentiveAdUtil.Build().initAD(activity, results::add);
        // Pressing back on the shown ad stands for the user closing it, and result 4 must follow.
        com.syrerix.activity.StandIns.shownAd().onBackPressed();
        await(() -> results.contains(4));
    }

    @Test
    public void aRewardedAdOfANetworkThatDidNotStartReportsItsFailure() throws Exception {
        // the config names no Pangle app, so Pangle is not started, and it is the unit's only source
        server.configs.put(AdpAdInitUtil.ADP_APP_ID, "{\"status\":\"0\",\"adUnits\":[{\"adUnitId\":\"ADP_REWARD_UNIT_ID\","
                + "\"type\":\"Reward\",\"enable\":true,\"adSource\":[{\"id\":\"p-reward\",\"source\":\"pangle\"}]}]}");
        // Started directly rather than through start, because this config is not the CONFIG
        // template.
        AdpAdInitUtil.Build().initNativeAD(RuntimeEnvironment.getApplication());
        await(ADP::isInitSuccess);
        IncentiveAdUtil.Build().initAD(activity, results::add);
        await(() -> results.contains(2));
    }

    @Test
    public void messageListAdReportsNoFillAndLeavesItsSlotEmpty() throws Exception {
        start("");
        FrameLayout slot = new FrameLayout(activity);
        AdpAdInfoUtil.Build().initNativeExpressAD(activity, "monitor", slot, 1, results::add);
        await(() -> results.contains(2));
        // Exactly one callback may arrive, and it must be 2.
        assertEquals(List.of(2), results);
        // On no fill, nothing is added to the slot.
        assertEquals(0, slot.getChildCount());
    }
}
