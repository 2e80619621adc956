/*
 * Tests DownloadUtil.get().download against a loopback HttpServer that serves a 50,000-byte body
 * at /app.apk. The download helper turns the listener's success or failure into one
 * CompletableFuture, so each test can wait with a timeout. Progress percentages are collected in a
 * thread-safe list. The cases cover a full download into folder/apk/ipadApp.apk and a failure once
 * the server is stopped.
 */
package com.syrerix.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The update package download of VersionActivity, from a file host on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private final byte[] apk = new byte[50_000];

    @Before
    public void setUp() throws Exception {
        // Cleared so that no v720.server property left by another test applies.
        System.clearProperty("v720.server");
        // Fills the body with i mod 256, so a missing or shifted byte fails the array comparison.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        // Port 0 lets the system choose a free port, which the tests read back through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The exact length is sent as the response size, so the client has a known total.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private CompletableFuture<Object> download(String url, List<Integer> progress) {
        // Completed with the File on success or with the Exception on failure, so one future
        // covers both outcomes.
        CompletableFuture<Object> result = new CompletableFuture<>();
        DownloadUtil.get().download(url, folder.getRoot() + "/apk", "ipadApp.apk", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                result.complete(file);
            }

            @Override
            public void onDownloading(int percent) {
                progress.add(percent);
            }

            @Override
            public void onDownloadFailed(Exception e) {
                result.complete(e);
            }
        });
        return result;
    }

    @Test
    public void downloadsIntoTheFolderWithProgress() throws Exception {
        List<Integer> progress = new CopyOnWriteArrayList<>();
        Object file = download("http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk", progress).get(20, TimeUnit.SECONDS);
        assertEquals(new File(folder.getRoot(), "apk/ipadApp.apk"), file);
        assertArrayEquals(apk, Files.readAllBytes(((File) file).toPath()));
        // The final progress report must be 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void unreachableHostReportsFailure() throws Exception {
        int port = server.getAddress().getPort();
        // Stopping the server frees the port, so a connection to the same URL now fails.
        server.stop(0);
        Object result = download("http://127.0.0.1:" + port + "/app.apk", new CopyOnWriteArrayList<>()).get(20, TimeUnit.SECONDS);
        // The result's text is used as the assertion message, showing what came back if it was not
        // an exception.
        assertTrue(String.valueOf(result), result instanceof Exception);
    }
}
