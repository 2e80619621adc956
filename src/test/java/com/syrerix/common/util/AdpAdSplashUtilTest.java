package com.syrerix.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welnolor.sdk.adx.internal.view.SplashAdActivity;
import com.welnolor.server.AdServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The ADX splash ad as SplashActivity asks for it, from the config bucket stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdpAdSplashUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AdServer server;

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private void write(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            // the SDK's wait for its start polls by delayed posts: the looper's clock moves with ours
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void splashAdShowsFullScreenThenLetsTheAppGoOnOnce() throws Exception {
        server = new AdServer(0, folder.getRoot());
        // no way out of this machine: outside hosts (the SDK's country lookup) fail at once
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        write("adx/app/ADX_APP_ID/ADX_SPLASH_PLACEMENT_ID/config.json",
                "{\"i\":\"ADX_SPLASH_PLACEMENT_ID\",\"y\":\"Splash\",\"s\":\"0\",\"cs\":[{\"i\":\"c1\",\"u\":\"adv1\",\"s\":\"running\",\"r\":10,\"pr\":10}]}");
        write("adx/campaign/c1.json", "{\"i\":\"c1\",\"u\":\"adv1\",\"s\":\"running\",\"r\":10,\"cr\":[{\"i\":\"cr1\",\"y\":\"Splash\","
                + "\"lk\":\"https://example.com/\",\"ms\":[{\"i\":\"m1\",\"y\":\"image\",\"u\":\"" + server.url() + "/img/ad.png\"}]}]}");
        write("img/ad.png", "image bytes");
        // the bucket is the first label of the host, so the address stays as it is
        AdpAdInitUtil.adxEndpoint = server.url();
        AdpAdInitUtil.adxBucket = "127";
        AdpAdInitUtil.adxPrefix = "adx";
        AdpAdInitUtil.Build().initNativeAD(RuntimeEnvironment.getApplication());

        Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> results = new CopyOnWriteArrayList<>();
        AdpAdSplashUtil.Build().initNativeAD(splash, null, results::add);
        await(() -> shadowOf(splash).peekNextStartedActivity() != null || results.contains(4));
        Intent shown = shadowOf(splash).getNextStartedActivity();
        assertNotNull("no splash ad: " + results, shown);
        assertEquals(SplashAdActivity.class.getName(), shown.getComponent().getClassName());

        Robolectric.buildActivity(SplashAdActivity.class, shown).setup();
        assertEquals(List.of(3), results);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of(3, 4), results);
    }
}
