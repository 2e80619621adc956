/*
 * Drives the SyrerixDeviceManager singleton and SyrerixDiscoveryModule against a CameraStandIn on
 * 127.0.0.1. Device state is observed through SyrerixDeviceEvent codes posted on EventBus. Each
 * test registers this instance on EventBus in setUp and unregisters it in tearDown, where the
 * device is also removed from the singleton so the next test starts without it. The AP test
 * connects, streams, records locally and checks the file on disk; the other registers with the
 * flag false, connects and streams.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.syrerix.SyrerixDeviceManager;
import com.syrerix.event.SyrerixDeviceEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CameraStandIn;

/** The legacy device stack behind the plug-in (SyrerixAppProxy, SyrerixDeviceManager) against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyrerixDeviceManagerTest {
    private static final String DEV = "5b01";
    private final CameraStandIn camera = new CameraStandIn(DEV);
    /**
     * EventBus may deliver on the posting thread, so the list must tolerate writes from other
     * threads while await reads it.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private Activity activity;
    private UniHost host;
    private int port;

    @Before
    public void setUp() throws Exception {
        port = camera.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new UniHost(activity, null);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistered first so events from the shutdown below no longer reach this instance.
        EventBus.getDefault().unregister(this);
        // The manager is a singleton that survives between tests, so the device is removed from it
        // explicitly.
        SyrerixDeviceManager.instance().unregisterDevice(DEV);
        host.destroy();
        camera.stop();
    }

    @Subscribe
    public void onDeviceEvent(SyrerixDeviceEvent event) {
        // Only the event's code is kept; the tests look for CODE_ONLINE.
        events.add(event.code);
    }

    @Test
    public void discoveryModuleReportsTheCamera() throws Exception {
        // Creating the UniHost must already have run SyrerixAppProxy's onCreate hook.
        assertTrue(host.lines.contains("hook com.syrerix.uniplugin.SyrerixAppProxy onCreate"));
        host.call("SyrerixDiscoveryModule.startDiscovery {\"devId\":\"" + DEV + "\",\"ip\":\"127.0.0.1\",\"port\":" + port + "}");
        // The discovery result comes as a keepAlive line for callback 0, which must name the
        // device.
        String line = host.waitFor("callback SyrerixDiscoveryModule.startDiscovery#0 keepAlive", 30000);
        assertNotNull(line);
        assertTrue(line.contains("\"devId\":\"" + DEV + "\""));
        host.call("SyrerixDiscoveryModule.stopDiscovery");
    }

    @Test
    public void apSessionComesOnlineStreamsAndRecordsLocally() throws Exception {
        SyrerixDeviceManager manager = SyrerixDeviceManager.instance();
        // The album path ends with "/", and the recording is later looked for in a "video" folder
        // under the files dir.
        manager.setAlbumPath(activity, activity.getFilesDir() + "/");
        // The last argument is true here, false in the P2P test below.
        manager.registerDevice(activity, "uid1", "token1", DEV, "devtoken", true);
        manager.openConnection(DEV);
        manager.connectDevice("127.0.0.1", port, DEV);
        await(() -> events.contains(SyrerixDeviceEvent.CODE_ONLINE));
        // A null surface is bound; the frame checked below is read through getDeviceLastJpgFrame.
        manager.bindSurface(activity, null, DEV);
        manager.startDeviceLiveStream(DEV);
        await(() -> manager.getDeviceLastJpgFrame(DEV) != null);
        manager.startLocalRecord(activity.getFilesDir() + "/", DEV);
        await(() -> manager.isLocalRecording(DEV));
        // Lets the recording run for 300 ms so it has content before it is stopped.
        Thread.sleep(300);
        manager.stopLocalRecord(DEV);
        await(() -> !manager.isLocalRecording(DEV));
        manager.disconnectDevice(DEV);
        // Exactly one non-empty file is expected in the "video" folder, not in the path passed to
        // startLocalRecord.
        java.io.File[] videos = new java.io.File(activity.getFilesDir(), "video").listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 0);
    }

    @Test
    public void p2pSessionRunsOnTheRtcEngine() throws Exception {
        SyrerixDeviceManager manager = SyrerixDeviceManager.instance();
        manager.registerDevice(activity, "uid1", "token1", DEV, "devtoken", false);
        // Here the surface is bound before connecting, and no openConnection call is made.
        manager.bindSurface(activity, null, DEV);
        manager.connectDevice("127.0.0.1", port, DEV);
        await(() -> events.contains(SyrerixDeviceEvent.CODE_ONLINE));
        manager.startDeviceLiveStream(DEV);
        await(() -> manager.getDeviceLastJpgFrame(DEV) != null);
        manager.disconnectDevice(DEV);
        manager.closeConnection(DEV);
    }

    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // A 30 s deadline polled in 20 ms steps, after which the condition is checked once more
        // for the assertion.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.waitFor(null, 20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
