package com.syrerix.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrerix.base.BaseView;
import com.syrerix.base.DynamicBaseUrlInterceptor;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.LoginBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.presenter.LoginPresenter;
import com.syrerix.v720.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.CameraStandIn;

/** A WebRTC camera's motor setting, chosen on its settings screen, reaches the camera through the backend. */
@RunWith(RobolectricTestRunner.class)
public class MotorWebRtcActivityTest {
    private final CameraStandIn camera = new CameraStandIn("5b0009");
    private BackendStandIn server;

    @Before
    public void start() throws Exception {
        server = BackendStandIn.start(0);
        System.setProperty(DynamicBaseUrlInterceptor.SERVER_PROPERTY, server.url());
    }

    @After
    public void stop() throws Exception {
        System.clearProperty(DynamicBaseUrlInterceptor.SERVER_PROPERTY);
        camera.stop();
        server.stop();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void cruiseChosenOnTheScreenReachesTheCamera() throws Exception {
        BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        new LoginPresenter(new BaseView() {
            public void onHttpSuccess(int reqType, Message message) { replies.add(message.obj); }
            public void onHttpError(int reqType, String msg, Object code) { replies.add(msg); }
        }).register("1309", "123456", "v720");
        await(() -> !replies.isEmpty());
        String token = ((LoginBean) replies.poll()).getData().getToken();
        SharedPreUtil.saveString(RuntimeEnvironment.getApplication(), Config.TOCKET, token);
        String userId = (String) server.users.get("1309").get("userId");
        new OkHttpClient().newCall(new Request.Builder()
                .url(server.url() + "/dev/bind?devicesCode=5b0009&userId=" + userId + "&port=" + camera.start(0))
                .post(RequestBody.create(new byte[0])).build()).execute().close();

        DeviceRemarkBean remark = new DeviceRemarkBean();
        remark.setMotorCruis("0");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MotorWebRtcActivity.class)
                .putExtra("device", remark).putExtra("devicesCode", "5b0009");
        MotorWebRtcActivity screen = Robolectric.buildActivity(MotorWebRtcActivity.class, intent).setup().get();
        screen.findViewById(R.id.rl_motor_switch).performClick();
        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.option_container);
        String cruise = screen.getString(R.string.NAX_text_507);
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            if (option instanceof TextView && cruise.contentEquals(((TextView) option).getText())) option.performClick();
        }
        await(() -> Integer.valueOf(1).equals(camera.settings.get("motorCruis")));
        assertEquals(252, camera.requests.stream().filter(r -> r.has("motorCruis")).findFirst().get().optInt("code"));
    }
}
