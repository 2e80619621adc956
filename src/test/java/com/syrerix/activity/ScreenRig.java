package com.syrerix.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrerix.base.BaseView;
import com.syrerix.base.DynamicBaseUrlInterceptor;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.WebSocketUtil;
import com.syrerix.media.NaxPlayer;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import backend.BackendStandIn;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.CameraStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The backend and camera stand-ins on loopback, a user that the backend registered and whose token
 * the app holds (as SplashActivity leaves it), the app's websocket (as MainActivity opens it) and a
 * camera that bound itself to that user with its port.
 */
public final class ScreenRig {
    final BackendStandIn backend;
    public final CameraStandIn camera;
    final String devicesCode;
    final String token;
    private final WebSocketUtil socket = new WebSocketUtil();
    private DeviceListBean.DeviceDataBean device;

    /** remark: the state sent with the bind ("" for none, as a camera binds itself); cameraState: name, value pairs the camera holds. */
    public ScreenRig(String devicesCode, String remark, Object... cameraState) throws Exception {
        this.devicesCode = devicesCode;
        backend = BackendStandIn.start(0);
        System.setProperty(DynamicBaseUrlInterceptor.SERVER_PROPERTY, backend.url());
        camera = new CameraStandIn(devicesCode);
        for (int i = 0; i < cameraState.length; i += 2) {
            camera.settings.put((String) cameraState[i], cameraState[i + 1]);
        }
        int port = camera.start(0);
        post("app/api/ApiAppUser/register?phone=1301&pwd=123456&app=v720");
        token = (String) backend.users.get("1301").get("token");
        String userId = (String) backend.users.get("1301").get("userId");
        Application app = RuntimeEnvironment.getApplication();
        // each test has its own Application; the app keeps the first one it was given
        java.lang.reflect.Field context = SharedPreUtil.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, null);
        StandIns.noClickYet();
        SharedPreUtil.init(app);
        SharedPreUtil.saveString(app, Config.TOCKET, token);
        SharedPreUtil.saveString(app, Config.USERID, userId);
        socket.initSocket("wss://api.example/app/api/webSocket?token=" + token);
        await(() -> socket.status == 1 ? true : null);
        post("dev/bind?devicesCode=" + devicesCode + "&devicesType=monitor2&devicesName=Door&userId=" + userId
                + "&port=" + port + "&remark=" + URLEncoder.encode(remark, StandardCharsets.UTF_8));
    }

    void post(String path) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url(backend.url() + "/" + path)
                .post(RequestBody.create(new byte[0])).build()).execute().close();
    }

    /** The device as the home screen has it: the first of the user's device list. */
    DeviceListBean.DeviceDataBean device() throws InterruptedException {
        if (device == null) {
            DeviceListBean[] list = new DeviceListBean[1];
            new DevicePresenter(new BaseView() {
                @Override
                public void onHttpSuccess(int reqType, Message message) {
                    list[0] = (DeviceListBean) message.obj;
                }

                @Override
                public void onHttpError(int reqType, String msg, Object code) {
                }
            }).getDevicesListByType("api.vendor.example", token, "");
            device = await(() -> list[0] == null ? null : list[0].getData().get(0));
        }
        return device;
    }

    /** The device card's settings button, as the home screen starts it, once the device's remark is in. */
    /** Marks a purchase for the device paid, as only a test may: the order the backend then keeps. */
    java.util.Map<String, Object> paidOrder(String devicesCode) {
        java.util.Map<String, Object> paid = new java.util.HashMap<>();
        paid.put("id", "1");
        paid.put("userId", backend.users.get("1301").get("userId"));
        paid.put("devicesCode", devicesCode);
        paid.put("state", "2");
        backend.orders.add(paid);
        return paid;
    }

    SettingsActivity openSettings() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        intent.putExtra("deviceBean", device());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        await(() -> backend.requests.stream().anyMatch(r -> r.contains("getDeviceByCode")) ? true : null);
        Thread.sleep(300);
        await(() -> true);
        return settings;
    }

    /** Taps the device's card on the home screen and opens the live view it starts, once the picture shows. */
    ActivityController<UdpDeviceActivity> openLive() throws Exception {
        // the player is one for the process: the picture of a test before is none of this one
        NaxPlayer.getInstance().resetVideoTrackState();
        ActivityController<UdpDeviceActivity> live = openFromCard(UdpDeviceActivity.class);
        await(() -> NaxPlayer.getInstance().getVideoFrame(0).width > 0 ? true : null);
        return live;
    }

    /** Taps the device's card on the home screen and opens the live screen it starts for the camera. */
    public <T extends Activity> ActivityController<T> openFromCard(Class<T> screen) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        View card = await(() -> {
            View found = home.findViewById(R.id.deviceListitemCenter);
            return found != null && found.isShown() ? found : null;
        });
        card.performClick();
        Intent intent = await(() -> StandIns.started(home, screen));
        return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
    }

    /** Opens the screen that a tap on the given screen started, as Android would: its window gains focus. */
    public <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // a permission prompt the screen asked for is no screen start
        while (next != null && next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError(expected.getSimpleName() + " was not started: " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().windowFocusChanged(true).get();
    }

    /** Taps a view once the click debounce of the screens (2 s of the wall clock) has passed. */
    void tap(Activity activity, int id) throws InterruptedException {
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the value is there (30 s at most: a loaded machine answers late). */
    <T> T await(Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no answer");
    }

    /** Whether a view under root shows that text. */
    static boolean shows(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) {
            return root.isShown();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void stop() throws Exception {
        socket.Cancel();
        camera.stop();
        backend.stop();
        System.clearProperty(DynamicBaseUrlInterceptor.SERVER_PROPERTY);
    }
}
