/*
 * Robolectric tests for the live view's dialogs and panels. Each test opens UdpDeviceActivity
 * through a ScreenRig, which supplies the backend, a camera, taps, waits and activity following.
 * Each test sets the device type in the backend's device record before the screen opens. Tests
 * then check what reaches the camera (its settings map and request codes) or the backend (requests
 * and orders). rig.await is used as a wait that returns its supplier's value once that value is
 * non-null. That is why boolean conditions are written as "? true : null", so a false result keeps
 * the wait going. After each test, the live activity runs through pause, stop and destroy, and
 * then the rig is stopped.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.bean.DeviceListBean;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.view.AiSuperDotAnimationLayout;
import com.syrerix.media.NaxPlayer;
import com.syrerix.v720.R;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dialogs of the live view, each opened from its control and handing its choice back to the screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewDialogsTest {
    /**
     * Created on the first openLive unless a test builds its own rig first, with a camera JSON
     * such as a 640x360 picture.
     */
    private ScreenRig rig;
    /**
     * Kept so that teardown and configurationChange act on the same controller.
     */
    private ActivityController<UdpDeviceActivity> live;

    /** The rig's camera (a plain one unless the test made it), bound as the given type, its live view opened from the home screen's device card. */
    private UdpDeviceActivity openLive(String devicesType) throws Exception {
        if (rig == null) rig = new ScreenRig("5b0007", "{}");
        // The device type is written into the backend's record for "5b0007" before the live view
        // opens.
        rig.backend.devices.get("5b0007").put("devicesType", devicesType);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        live = rig.openLive();
        return live.get();
    }

    @After
    public void stop() throws Exception {
        // Lifecycle calls go in order, pause, then stop, then destroy, and only after the live
        // view opened.
        if (live != null) live.pause().stop().destroy();
        if (rig != null) rig.stop();
    }

    /** Taps a list's row once the list has laid it out. */
    private void pick(RecyclerView rows, int position) throws InterruptedException {
        // findViewHolderForAdapterPosition returns null until the row is laid out, so rig.await
        // keeps polling until the holder exists.
        rig.await(() -> rows.findViewHolderForAdapterPosition(position)).itemView.performClick();
    }

    private static String toastText() {
        // The toast uses a custom view, and its text is read from tv_toast_text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_text)).getText().toString();
    }

    @Test
    public void theApPasswordReachesTheCameraOnceItIs8To16CharactersAndMatches() throws Exception {
        UdpDeviceActivity screen = openLive("KH04");
        rig.tap(screen, R.id.ll_ap_pass);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The two entries are the fields with ids tv_wifi_pwd and tv_wifi_name.
        EditText first = dialog.findViewById(R.id.tv_wifi_pwd);
        EditText second = dialog.findViewById(R.id.tv_wifi_name);
        // "short" has 5 characters, fewer than 8, so the length message NAX_text_214 is shown.
        first.setText("short");
        second.setText("short");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals(screen.getString(R.string.NAX_text_214), toastText());
        // Both entries have 9 characters but differ, so the mismatch message NAX_text_217 is shown
        // and the dialog stays open.
        first.setText("password1");
        second.setText("password2");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals(screen.getString(R.string.NAX_text_217), toastText());
        assertTrue(dialog.isShowing());
        second.setText("password1");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        // Once the entries match, the dialog closes and the camera's setApPwd setting becomes
        // "password1".
        assertEquals("password1", rig.await(() -> rig.camera.settings.get("setApPwd")));
    }

    @Test
    public void anAiResolutionRowWithoutTheServiceOffersItsPurchase() throws Exception {
        // a 640x360 camera whose super-resolution check passed on an earlier visit (the screen keeps that answer)
        rig = new ScreenRig("5b0007", "{\"camPixelX\":640,\"camPixelY\":360}");
        // The key joins aiSuperServerDevMODE with the device code.
        SharedPreUtil.saveBoolean(RuntimeEnvironment.getApplication(), "aiSuperServerDevMODE5b0007", true);
        UdpDeviceActivity screen = openLive("monitor2");
        // Waits until the backend has logged a getDevSer request.
        rig.await(() -> rig.backend.requests.stream().anyMatch(r -> r.contains("getDevSer")) ? true : null);
        rig.tap(screen, R.id.iv_ic_stream_zh);
        RecyclerView rows = screen.findViewById(R.id.rlv_lighting);
        // Row 2 of the rlv_lighting list is the AI resolution row.
        pick(rows, 2);
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.btnLearnMore).performClick();
        PurchaseSuperResolutionActivity purchase = rig.follow(screen, PurchaseSuperResolutionActivity.class);
        // The purchase screen receives the device as a serializable extra with the same code.
        assertEquals("5b0007", ((DeviceListBean.DeviceDataBean) purchase.getIntent().getSerializableExtra("device")).getDevicesCode());
    }

    @Test
    public void anAiResolutionRowWithTheServiceRunsItsAnimationOverTheEnlargedPicture() throws Exception {
        rig = new ScreenRig("5b0007", "{\"camPixelX\":640,\"camPixelY\":360}");
        // a 64-bit Arm phone, where the player's super-resolution check passes
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        // 30L makes the sum long. 30 × 24 × 3600 × 1000 is 2,592,000,000, which is past int's
        // maximum of 2,147,483,647.
        rig.paidOrder("5b0007").put("endTime", System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        UdpDeviceActivity screen = openLive("monitor2");
        // Waits until the service end time is stored under aiSuperServerDevEndTimeSp5b0007.
        rig.await(() -> SharedPreUtil.getString(screen, "aiSuperServerDevEndTimeSp5b0007", "").isEmpty() ? null : true);
        rig.tap(screen, R.id.iv_ic_stream_zh);
        pick(screen.findViewById(R.id.rlv_lighting), 2);
        AiSuperDotAnimationLayout dots = screen.findViewById(R.id.aiSuperDotAnimationLayout);
        // Both the dot animation layout and its magic wand image must be visible.
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(View.VISIBLE, dots.findViewById(R.id.ivMagicWand).getVisibility());
        // the camera's 8x8 picture comes out of super-resolution three times as large
        rig.await(() -> NaxPlayer.getInstance().getVideoFrame(0).width == 24 ? true : null);
    }

    @Test
    public void theOfferedCloudPackageIsTheOneOrdered() throws Exception {
        UdpDeviceActivity screen = openLive("monitor2");
        // The cloud purchase entry shows only after the screen's checks, so the test waits for it
        // to be shown.
        rig.await(() -> screen.findViewById(R.id.rl_play_cloud_pay).isShown() ? true : null);
        rig.tap(screen, R.id.rl_play_cloud_pay);
        // rig.follow yields the PurchaseCloudActivity the screen started, and its product dialog
        // is the latest dialog.
        PurchaseCloudActivity purchase = rig.follow(screen, PurchaseCloudActivity.class);
        Dialog product = ShadowDialog.getLatestDialog();
        assertEquals("5b0007", ((TextView) product.findViewById(R.id.tvDeviceId)).getText().toString());
        product.findViewById(R.id.tvPayment).performClick();
        // the cloud agreement comes first, then the ways to pay
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_google_pay).performClick();
        // Waits for the first order to reach the backend, then checks its product id and device
        // code.
        Map<String, Object> order = rig.await(() -> rig.backend.orders.isEmpty() ? null : rig.backend.orders.get(0));
        assertEquals("google7", order.get("productId"));
        assertEquals("5b0007", order.get("devicesCode"));
        assertFalse(product.isShowing());
    }

    @Test
    public void theApResetAsksFirstThenFormatsTheCamerasCard() throws Exception {
        UdpDeviceActivity screen = openLive("KH04");
        rig.tap(screen, R.id.ll_ap_reset);
        // tv_home_common_right is the confirming choice, and it leads to a code 207 request to the
        // camera.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_home_common_right).performClick();
        rig.await(() -> rig.camera.requests.stream().anyMatch(r -> r.optInt("code") == 207) ? true : null);
    }

    @Test
    public void theLightingPanelSendsThePickedInfraredMode() throws Exception {
        UdpDeviceActivity screen = openLive("monitor2");
        rig.tap(screen, R.id.iv_ir);
        RecyclerView rows = screen.findViewById(R.id.rlv_lighting);
        // the camera reports its infrared off: "open" is the row to pick
        pick(rows, 0);
        // The camera's IrLed setting becomes 1.
        assertEquals(1, rig.await(() -> rig.camera.settings.get("IrLed")));
    }

    @Test
    public void inFullScreenTheQualityChoiceSendsThePickedStream() throws Exception {
        UdpDeviceActivity screen = openLive("monitor2");
        rig.tap(screen, R.id.iv_ic_fullscreen);
        // the phone turns: the screen comes back in landscape
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange recreates the activity under the landscape qualifier. The controls
        // are then tapped on the new instance, turned.
        UdpDeviceActivity turned = live.configurationChange().get();
        rig.tap(turned, R.id.iv_ic_stream_zh_end);
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        RecyclerView rows = choice.findViewById(R.id.recyclerView);
        // Picking row 0 closes the dialog, and the camera's speedGrade becomes 1.
        pick(rows, 0);
        assertFalse(choice.isShowing());
        assertEquals(1, rig.await(() -> rig.camera.settings.get("speedGrade")));
    }

    @Test
    public void holdingAPanButtonTurnsTheCamera() throws Exception {
        UdpDeviceActivity screen = openLive("monitor2");
        // iv_central opens the panel that holds the pan buttons.
        rig.tap(screen, R.id.iv_central);
        View up = screen.findViewById(R.id.btn_central_up);
        // Both events share one down time, so the later up 500 ms on belongs to the same press.
        long t = SystemClock.uptimeMillis();
        up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // While the button is held down, the camera's motorState becomes 3.
        assertEquals(3, rig.await(() -> rig.camera.settings.get("motorState")));
        up.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
