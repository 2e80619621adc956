package com.syrerix.common.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.quaranor.sdk.vendor.fcm.QuaraNorFirebaseService;
import com.quaranor.server.PushServer;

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
import java.util.function.BooleanSupplier;

/** The rules of handing a client id on for upload, against the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuaraNorBridgeTest {
    private PushServer server;
    private Application app;
    private final List<QuaraNorBridge.ClientIdUploadEvent> uploads = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onPushClientId(QuaraNorBridge.ClientIdUploadEvent event) {
        uploads.add(event);
    }

    @Before
    public void setUp() throws Exception {
        server = new PushServer(0);
        app = RuntimeEnvironment.getApplication();
        QuaraNorBridge.serverUrl = server.url();
        EventBus.getDefault().register(this);
        QuaraNorBridge.initialize(app);
    }

    @After
    public void tearDown() {
        // ends an upload that a test left waiting, as MainActivity's error path does
        QuaraNorBridge.markClientIdUploadFailed(null);
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void fcmTokenRegistersAndClientIdIsHandedOnForUploadUntilItSucceeds() throws Exception {
        QuaraNorFirebaseService service = Robolectric.buildService(QuaraNorFirebaseService.class).create().get();
        // a token that arrives while the start's own registration runs is dropped, as FCM's would be
        await(() -> {
            service.onNewToken("fcm-token-1");
            return server.clients.containsKey("fcm-token-1") && !uploads.isEmpty();
        });
        String cid = server.clients.get("fcm-token-1");
        assertNotNull(cid);
        assertEquals(cid, uploads.get(0).getCid());

        // while the upload waits for its answer nothing more is posted; a failure lets it go again
        QuaraNorBridge.dispatchPendingClientId(app);
        assertEquals(1, uploads.size());
        QuaraNorBridge.markClientIdUploadFailed(uploads.get(0).getBinding());
        QuaraNorBridge.dispatchPendingClientId(app);
        assertEquals(2, uploads.size());

        // once uploaded, the same id is not posted again
        QuaraNorBridge.markClientIdUploadSucceeded(app, uploads.get(1).getBinding());
        QuaraNorBridge.dispatchPendingClientId(app);
        assertEquals(2, uploads.size());
    }
}
