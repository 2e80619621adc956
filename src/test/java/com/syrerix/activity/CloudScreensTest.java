/*
 * Robolectric tests that drive the home screen, device settings, cloud purchase, order and cloud
 * storage screens against a ScreenRig, which holds a backend and a camera for one device code.
 * Each test gets a fresh rig in start() and stop() ends it. Screens are built with Robolectric and
 * tapped through the rig. The next screen is then built from the intent the previous one started.
 * Waits repeat a check until the backend's records or the text on screen have changed.
 */
package com.syrerix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.syrerix.common.view.MySwitch;

import com.syrerix.bean.DeviceListBean;
import com.syrerix.v720.R;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CloudScreensTest {
    private ScreenRig rig;

    @Before
    public void start() throws Exception {
        // Device 5b0004 with the settings string shown; every test here uses this rig unless it
        // replaces it.
        rig = new ScreenRig("5b0004", "{\"instLed\":\"0\"}");
    }

    @After
    public void stop() throws Exception {
        // Ends whichever rig the field holds last, so a test that swapped in its own rig has that
        // one ended here.
        rig.stop();
    }

    @Test
    public void theHomeCardShowsTheCameraOnlineAndItsCloudButtonOpensThePurchasePage() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        String online = home.getString(R.string.index_InternetOnline);
        // Both the text "Door" and the online string must be on the decor view; the ternary yields
        // null until then, which keeps the await waiting.
        rig.await(() -> ScreenRig.shows(home.getWindow().getDecorView(), "Door")
                && ScreenRig.shows(home.getWindow().getDecorView(), online) ? true : null);
        // the camera has no cloud service yet, so its cloud button offers one
        rig.tap(home, R.id.index_bottom_tab);
        Intent purchase = rig.await(() -> StandIns.started(home, PurchaseCloudActivity.class));
        // The purchase page gets the card's device as a serialized DeviceListBean.DeviceDataBean
        // under "device", and its code must be the rig's device.
        assertEquals("5b0004", ((DeviceListBean.DeviceDataBean) purchase.getSerializableExtra("device")).getDevicesCode());
    }

    @Test
    public void theHomeCardShowsTheCamerasOfflineReport() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        rig.await(() -> ScreenRig.shows(home.getWindow().getDecorView(), home.getString(R.string.index_InternetOnline)) ? true : null);
        // The backend marks the device offline while the activity stays built, so the card must
        // switch its text from the state that comes in.
        rig.post("dev/status?devicesCode=5b0004&status=0");
        rig.await(() -> ScreenRig.shows(home.getWindow().getDecorView(), home.getString(R.string.index_devOffline)) ? true : null);
    }

    @Test
    public void theHomeCardIsDrawnWithTheBatteryTheCameraReportsAndAPullAsksForTheListAgain() throws Exception {
        // a camera that binds itself reports its state, its battery with it
        rig.stop();
        // The first rig is stopped before this one is built; the field then holds the new rig,
        // which stop() ends.
        rig = new ScreenRig("5b0012", "");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        View screen = home.getWindow().getDecorView();
        // The card must show the percentage the rig's camera holds as its battery, for example
        // "80%" for a battery of 80.
        rig.await(() -> ScreenRig.shows(screen, rig.camera.battery + "%") ? true : null);
        // Idling the main looper 100 ms lets layout run, so the centre view has a measured height
        // to check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(home.findViewById(R.id.deviceListitemCenter).getHeight() > 0);
        // a camera on the network shows no AP panel
        assertFalse(ScreenRig.shows(screen, "AP device"));

        // Counted before the pull, so the later check proves the list was asked for again, not
        // merely once at start.
        long asked = rig.backend.requests.stream().filter(r -> r.contains("getDevicesListByType")).count();
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        // A synthetic drag: down at y 100, ten moves from 120 to 480 in 40-pixel steps 20 ms
        // apart, and up at 500, a 400-pixel pull.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 500; y += 40) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 500, 0));
        // The release alone leaves the spinner showing; the list request only starts once its
        // animation ends.
        assertTrue(refresh.isRefreshing());
        // the spinner's animation ends, which starts the refresh (Robolectric runs the animation but tells the view nothing)
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(refresh, "mCircleView"), "onAnimationEnd");
        // Done only when a new list request has been logged and the spinner has stopped, so the
        // refresh has run all the way through.
        rig.await(() -> rig.backend.requests.stream().filter(r -> r.contains("getDevicesListByType")).count() > asked
                && !refresh.isRefreshing() ? true : null);
    }

    @Test
    public void turnedToTheSecondCardTheHomeScreenAsksItsCamerasStateAndStaysOnIt() throws Exception {
        // a second camera, bound after the first, that has since gone offline: its card comes first
        rig.post("dev/bind?devicesCode=5b0013&devicesType=monitor2&devicesName=Porch&userId=" + rig.backend.users.get("1301").get("userId"));
        rig.post("dev/status?devicesCode=5b0013&status=0");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        View screen = home.getWindow().getDecorView();
        rig.await(() -> ScreenRig.shows(screen, home.getString(R.string.index_devOffline)) ? true : null);
        ViewGroup cards = home.findViewById(R.id.deviceListVP);
        ((ViewPager) cards.getChildAt(0)).setCurrentItem(1);
        rig.await(() -> ScreenRig.shows(screen, home.getString(R.string.index_InternetOnline)) ? true : null);
        // After that state arrives the pager must still be on page 1, not reset to the first card.
        assertEquals(1, ((ViewPager) cards.getChildAt(0)).getCurrentItem());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anOrderPlacedThroughPlayStaysUnpaidAndShowsSoInTheOrders() throws Exception {
        SettingsActivity settings = rig.openSettings();
        rig.tap(settings, R.id.rl_cloud_storage);
        PurchaseCloudActivity purchase = rig.follow(settings, PurchaseCloudActivity.class);
        rig.await(() -> rig.backend.requests.stream().anyMatch(r -> r.contains("ApiProductInfo/search")) ? true : null);
        // The product search being logged does not mean its reply has filled the list, so this
        // wall-clock pause gives it time before the card is read.
        Thread.sleep(300);
        // the package's card shows on the phone's 640-pixel screen
        RecyclerView packages = purchase.findViewById(R.id.rcv_cloud_package);
        View card = rig.await(() -> packages.findViewHolderForAdapterPosition(0)).itemView;
        int[] at = new int[2];
        card.getLocationInWindow(at);
        // at[1] is the card's top in the window; top plus height within 640 means the whole card
        // fits on screen.
        assertTrue(card.getHeight() > 0 && at[1] + card.getHeight() <= 640);
        // it opens on the 7-day tab, chosen, with the agreement unticked; a tap ticks it
        assertEquals(R.drawable.purchase_cloud_bg4_1, shadowOf(purchase.findViewById(R.id.ll_7day).getBackground()).getCreatedFromResId());
        ImageView tick = purchase.findViewById(R.id.iv_checkbox);
        assertEquals(R.mipmap.checkbox_off, shadowOf(tick.getDrawable()).getCreatedFromResId());
        rig.tap(purchase, R.id.iv_checkbox);
        assertEquals(R.mipmap.finish, shadowOf(tick.getDrawable()).getCreatedFromResId());
        rig.tap(purchase, R.id.btn_payment);
        Dialog payment = ShadowDialog.getLatestDialog();
        payment.findViewById(R.id.ll_google_pay).performClick();
        // The await returns the first order as soon as the backend has recorded one.
        Map<String, Object> order = rig.await(() -> rig.backend.orders.isEmpty() ? null : rig.backend.orders.get(0));
        assertEquals("5b0004", order.get("devicesCode"));

        // no Play Store answers here: the order is never verified, and the orders screen says unpaid
        Thread.sleep(500);
        rig.await(() -> true);
        // The state stays "0" because nothing verifies the payment.
        assertEquals("0", order.get("state"));
        rig.tap(purchase, R.id.iv_bar_right);
        CloudOrderActivity orders = rig.follow(purchase, CloudOrderActivity.class);
        String unpaid = orders.getString(R.string.NAX_text_143);
        rig.await(() -> ScreenRig.shows(orders.getWindow().getDecorView(), unpaid) ? true : null);

        // and so does the order's own page
        // with the package's price and name
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        android.view.View row = rig.await(() -> list.findViewHolderForAdapterPosition(0)).itemView;
        // 1.99 and "7 days" are the package of the 7-day tab chosen at opening; the operate button
        // shows for this unpaid order.
        assertEquals("1.99", ((TextView) row.findViewById(R.id.tv_ord_amount)).getText().toString());
        assertEquals("7 days", ((TextView) row.findViewById(R.id.tv_ord_pkg)).getText().toString());
        assertEquals(orders.getString(R.string.selectorder_googlePay), ((TextView) row.findViewById(R.id.tv_ord_type)).getText().toString());
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.btn_ord_operate).getVisibility());
        row.performClick();
        CloudOrderDetailsActivity details = rig.follow(orders, CloudOrderDetailsActivity.class);
        rig.await(() -> ScreenRig.shows(details.getWindow().getDecorView(), unpaid) ? true : null);
    }

    @Test
    public void thePaidCloudServicesRecordingSwitchReachesTheCameraAndComesBackOnScreen() throws Exception {
        // With a paid order on the device, settings report cloud storage as opened, which the
        // status check below waits for.
        rig.paidOrder("5b0004");
        SettingsActivity settings = rig.openSettings();
        TextView status = settings.findViewById(R.id.tv_cloud_storage_status);
        rig.await(() -> settings.getString(R.string.deviceInfo_haveOpened).contentEquals(status.getText()) ? true : null);
        rig.tap(settings, R.id.rl_cloud_storage);
        CloudStorageActivity cloud = rig.follow(settings, CloudStorageActivity.class);
        MySwitch recording = cloud.findViewById(R.id.swt1);
        // The switch starts off; after the tap the await holds until it reads checked, then the
        // camera's settings must hold the integer 1 under cloudStorageReco.
        assertFalse(recording.isChecked());
        rig.tap(cloud, R.id.swt1);
        rig.await(() -> recording.isChecked() ? true : null);
        assertEquals(1, rig.camera.settings.get("cloudStorageReco"));
    }

    @Test
    public void theCloudStatusScreenClosesForNoDevice() {
        // Built with no intent extras and so no device, the screen finishes itself during setup.
        CloudStorageActivity screen = Robolectric.buildActivity(CloudStorageActivity.class).setup().get();
        assertTrue(screen.isFinishing());
    }
}
