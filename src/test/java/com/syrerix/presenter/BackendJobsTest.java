/*
 * Tests presenters, WebSocketUtil, WxPayUtil and OkHttp3Manager against a BackendStandIn started
 * per test, which DynamicBaseUrlInterceptor's system property selects. Presenters report to a
 * BaseView whose callbacks append {reqType, bean or message, code} to replies, and EventBus events
 * go into a synchronized list. The await helper idles the main looper while polling, so callbacks
 * posted to the main thread run during every wait. Camera actions are bare POSTs to /dev/
 * endpoints, and a CameraStandIn receives relayed settings.
 */
package com.syrerix.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.Message;

import com.syrerix.base.BaseView;
import com.syrerix.base.DynamicBaseUrlInterceptor;
import com.syrerix.base.OkHttp3Manager;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CloudOrderBean;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.GooglePlayBean;
import com.syrerix.bean.LoginBean;
import com.syrerix.bean.MessageRecordBean;
import com.syrerix.bean.ReqOrderBean;
import com.syrerix.bean.ReqOrderConditionBean;
import com.syrerix.bean.SubProblemReqBean;
import com.syrerix.bean.VideoFileSearchBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.bean.WxPayResBean;
import com.syrerix.common.util.WebSocketUtil;
import com.syrerix.v720.wxapi.WxPayUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import backend.BackendStandIn;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.CameraStandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The jobs of the common base, run through the app's presenters, protocol and clients against the
 * backend stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackendJobsTest {
    private BackendStandIn server;
    /**
     * Each entry is removed when reply finds it, so a reply is consumed only once.
     */
    private final List<Object[]> replies = new ArrayList<>();
    /**
     * Guarded by its own lock because events and lookups may happen on different threads.
     */
    private final List<AnyEventType> events = new ArrayList<>();
    private final BaseView view = new BaseView() {
        @Override
        public void onHttpSuccess(int reqType, Message message) {
            // A success stores the bean from message.obj, with no code.
            replies.add(new Object[]{reqType, message.obj, null});
        }

        @Override
        public void onHttpError(int reqType, String msg, Object code) {
            // An error stores the server's text and code.
            replies.add(new Object[]{reqType, msg, code});
        }
    };

    @Subscribe
    public void onEvent(AnyEventType event) {
        synchronized (events) {
            events.add(event);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = BackendStandIn.start(0);
        // The property points every request made during the test at this server's url.
        System.setProperty(DynamicBaseUrlInterceptor.SERVER_PROPERTY, server.url());
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer() {
        // Unregisters and clears the property before stopping the server, undoing setUp in
        // reverse.
        EventBus.getDefault().unregister(this);
        System.clearProperty(DynamicBaseUrlInterceptor.SERVER_PROPERTY);
        server.stop();
    }

    /**
     * Polls up to 3000 times with 10 ms sleeps, about 30 s, idling the main looper before each
     * look; throws AssertionError if no non-null value turns up.
     */
    private <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    /** The next reply to reqType: {reqType, bean or error text, error code}. */
    private Object[] reply(int reqType) throws InterruptedException {
        // Returns the first stored reply for reqType and removes it, so a second call waits for
        // the next one.
        return await(() -> {
            for (Object[] r : replies) {
                if ((int) r[0] == reqType) {
                    replies.remove(r);
                    return r;
                }
            }
            return null;
        });
    }

    /**
     * Unlike reply, leaves the event in the list, so later calls find the same cmd again.
     */
    private AnyEventType event(String cmd) throws InterruptedException {
        return await(() -> {
            synchronized (events) {
                for (AnyEventType e : events) {
                    if (e.getCmd().equals(cmd)) {
                        return e;
                    }
                }
            }
            return null;
        });
    }

    private String register() throws InterruptedException {
        new LoginPresenter(view).register("1301", "123456", "v720");
        // The register reply comes as reqType 0; its token authorizes the later calls.
        return ((LoginBean) reply(0)[1]).getData().getToken();
    }

    /** What a camera does: it binds itself, reports its state and sends alerts to the backend. */
    private void camera(String call, String query) throws Exception {
        // A POST with an empty body; the response is closed so the connection is released.
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/dev/" + call + "?" + query)
                .post(RequestBody.create(new byte[0])).build()).execute().close();
    }

    private String userId() {
        // Reads the user id straight from the server's record for phone 1301.
        return (String) server.users.get("1301").get("userId");
    }

    @Test
    public void registersAnonymouslyThenLogsIn() throws Exception {
        LoginPresenter presenter = new LoginPresenter(view);
        presenter.register("1301", "123456", "v720");
        LoginBean registered = (LoginBean) reply(0)[1];
        assertEquals(200, registered.getCode());
        assertEquals("1301", registered.getData().getPhone());

        presenter.login("1301", "123456", "v720");
        // The login reply comes as reqType 1; the matching userId shows login found the registered
        // account.
        LoginBean login = (LoginBean) reply(1)[1];
        assertEquals(registered.getData().getUserId(), login.getData().getUserId());
        assertFalse(login.getData().getToken().isEmpty());
    }

    @Test
    public void reportsRefusalsWithTheServersMessageAndCode() throws Exception {
        String token = register();
        LoginPresenter presenter = new LoginPresenter(view);
        presenter.register("1301", "123456", "v720");
        // SplashActivity logs in again when the phone is taken or the login has expired
        assertTrue(((String) reply(0)[1]).startsWith("手机号已注册"));
        presenter.login("1301", "654321", "v720");
        // A wrong password comes back with code 500.
        assertEquals(500, reply(1)[2]);

        new DevicePresenter(view).getDevicesListByType("api.vendor.example", token + "x", "");
        // A token with one extra character is refused with code 1200 on the device list reply,
        // reqType 101.
        assertEquals(1200, reply(101)[2]);
    }

    @Test
    public void listsBoundDevicesAndRenamesThem() throws Exception {
        String token = register();
        // The camera binds itself to the user, which puts it on the user's device list.
        camera("bind", "devicesCode=5b0001&devicesName=Door&userId=" + userId());
        DevicePresenter presenter = new DevicePresenter(view);
        presenter.getDevicesListByType("api.vendor.example", token, "");
        DeviceListBean list = (DeviceListBean) reply(101)[1];
        assertEquals("5b0001", list.getData().get(0).getDevicesCode());

        presenter.reNameDevice(token, "5b0001", "Hall");
        // Waits for the rename reply, reqType 103, before listing again, so the list reflects the
        // new name.
        reply(103);
        presenter.getDevicesListByType("api.vendor.example", token, "");
        assertEquals("Hall", ((DeviceListBean) reply(101)[1]).getData().get(0).getDevicesName());
    }

    @Test
    public void relaysSettingsToTheCameraAndItsAnswerBack() throws Exception {
        String token = register();
        WebSocketUtil socket = new WebSocketUtil();
        socket.initSocket("wss://api.example/app/api/webSocket?token=" + token);
        // Waits until socket.status reads 1 before the camera binds.
        await(() -> socket.status == 1 ? true : null);
        CameraStandIn camera = new CameraStandIn("5b0002");
        // The camera's port is sent with the bind, so the server knows where to relay settings.
        camera("bind", "devicesCode=5b0002&userId=" + userId() + "&port=" + camera.start(0));
        DevicePresenter presenter = new DevicePresenter(view);
        presenter.apiMqttSendSetting(token, "5b0002", "{\"code\":210,\"instLed\":1}");
        assertEquals(200, ((CommonBean) reply(114)[1]).getCode());
        // The camera received instLed as the number 1, and the socket answer carries it as the
        // string "1".
        assertEquals(1, camera.settings.get("instLed"));
        WebSocketBean answer = (WebSocketBean) event("event_mqttUpdateDevInfo").getObj();
        assertEquals("1", answer.getInstLed());
        assertEquals("5b0002", answer.getDevicesCode());

        // a camera that is gone leaves the setting unsent, and the app is told
        camera.stop();
        presenter.apiMqttSendSetting(token, "5b0002", "{\"code\":210,\"instLed\":0}");
        // With the camera stopped the relay fails, and reqType 114 carries code 500.
        assertEquals(500, reply(114)[2]);
        // Closes the socket so it does not outlive the test.
        socket.Cancel();
    }

    @Test
    public void turnsWebSocketMessagesIntoEvents() throws Exception {
        String token = register();
        WebSocketUtil socket = new WebSocketUtil();
        socket.initSocket("wss://api.example/app/api/webSocket?token=" + token);
        await(() -> socket.status == 1 ? true : null);
        camera("bind", "devicesCode=5b0001&userId=" + userId());
        // A bind made while the socket is open arrives as a wsDevicesBind event.
        assertEquals("5b0001", ((WebSocketBean) event("wsDevicesBind").getObj()).getDevicesCode());

        new DevicePresenter(view).apiMqttSendSetting(token, "5b0001", "{\"code\":221,\"cloudStorage\":\"1\"}");
        // A cloudStorage setting comes back over the socket as an update event.
        assertEquals("1", ((WebSocketBean) event("event_mqttUpdateDevInfo").getObj()).getCloudStorage());
        camera("status", "devicesCode=5b0001&status=0");
        // A status report from the camera arrives as a status event.
        assertEquals(0, ((WebSocketBean) event("event_mqttUpdateDevStatus").getObj()).getStatus());
        camera("alert", "devicesCode=5b0001&alertType=1&img=abc");
        // One alert yields both a doorbell alert event and a doorbell image event; only their
        // arrival is checked.
        event("event_DoorBellAlert");
        event("event_DoorBellImg");
        new DevicePresenter(view).mdfDevVersion(token, "5b0001", "2.0");
        // A version change through the presenter arrives as an update-success event.
        assertEquals("2.0", ((WebSocketBean) event("event_wsDevUpdateSuccess").getObj()).getVersion());
        socket.Cancel();
    }

    @Test
    public void searchesMessagesAndMarksThemRead() throws Exception {
        String token = register();
        camera("bind", "devicesCode=5b0001&userId=" + userId());
        camera("alert", "devicesCode=5b0001&title=first");
        camera("alert", "devicesCode=5b0001&title=second");
        SettingPresenter presenter = new SettingPresenter(view);
        VideoFileSearchBean search = new VideoFileSearchBean();
        search.setPageNum(1);
        search.setPageSize(10);
        presenter.alertRecordSearch(token, search);
        List<MessageRecordBean.RecordBean.RecordItemBean> list = ((MessageRecordBean) reply(220)[1]).getData().getList();
        // Newest first: the second alert leads the list and is unread, shown as "0".
        assertEquals("second", list.get(0).getTitle());
        assertEquals("0", list.get(0).getIsRead());

        presenter.readRecord(token, list.get(0).getId());
        reply(225);
        presenter.getAllUnReadNum(token);
        // Reading one of two alerts leaves 1 unread, and the count is decoded as the Double 1.0.
        assertEquals(1.0, ((CommonBean) reply(223)[1]).getData());
    }

    @Test
    public void createsOrdersThatStayUnpaidWithoutPlayVerification() throws Exception {
        String token = register();
        PayPresenter presenter = new PayPresenter(view);
        presenter.getWxPayInfo(token, "p1", "5b0001");
        WxPayResBean wx = (WxPayResBean) reply(303)[1];
        // no WeChat app on this phone: the pay-failed event comes at once
        WxPayUtil.pay(Robolectric.buildActivity(Activity.class).setup().get(), wx.getData());
        assertEquals(WxPayUtil.PAY_FAIL, event("wx_pay").getCode());

        GooglePlayBean purchase = new GooglePlayBean();
        purchase.setPurchaseToken("t");
        presenter.googlePalyNotify(token, purchase);
        // A purchase token the server cannot verify is refused with 500.
        assertEquals(500, reply(306)[2]);

        ReqOrderBean query = new ReqOrderBean();
        query.setPageNum(1);
        query.setPageSize(10);
        query.setCondition(new ReqOrderConditionBean());
        presenter.sysOrderSearch(token, query);
        CloudOrderBean.DataBean orders = ((CloudOrderBean) reply(311)[1]).getData();
        assertEquals(1, orders.getTotal());
        // The order made by getWxPayInfo is the only one, and it stays in state "0" because
        // nothing paid it.
        assertEquals("0", orders.getList().get(0).getState());
        assertEquals("5b0001", orders.getList().get(0).getDevicesCode());
    }

    @Test
    public void uploadsFeedbackWithItsPicture() throws Exception {
        String token = register();
        File picture = File.createTempFile("feedback", ".jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        List<String> uploaded = new ArrayList<>();
        // Uploads the picture with request type 0x161 as given; the callback stores either the
        // returned url or an error line.
        OkHttp3Manager.getInstance().uploadMedia(RuntimeEnvironment.getApplication(), 0x161, token, picture,
                new OkHttp3Manager.OnHttpCallback<String>() {
                    public void onError(int code, String msg) {
                        uploaded.add("error " + msg);
                    }

                    public void onSuccess(int code, String url) {
                        uploaded.add(url);
                    }

                    public void onProgress(int progress) {
                    }
                });
        // Waits for the first callback, whether it reports success or error.
        String url = await(() -> uploaded.isEmpty() ? null : uploaded.get(0));
        // The server answers with a relative path under files/.
        assertTrue(url, url.startsWith("files/"));

        SubProblemReqBean feedback = new SubProblemReqBean();
        feedback.setContent("no picture at night");
        feedback.setImgs(url);
        new SettingPresenter(view).sendFeedback(token, feedback);
        assertNotNull(reply(172)[1]);
        // The server stored the feedback with the uploaded path as its imgs value.
        assertEquals(url, server.feedback.get(0).get("imgs"));
    }

    @Test
    public void dropsRepliesOnceTheScreenDetaches() throws Exception {
        String token = register();
        DevicePresenter presenter = new DevicePresenter(view);
        presenter.getShareList(token);
        // Replies to calls made both before and after detachView must be dropped.
        presenter.detachView();
        presenter.getShareList(token);
        // Waits until the server has logged both requests, then lets late callbacks arrive with a
        // sleep and a looper idle before checking that none were delivered.
        await(() -> server.requests.stream().filter(r -> r.endsWith("getShareList")).count() == 2 ? true : null);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(replies.isEmpty());
    }
}
