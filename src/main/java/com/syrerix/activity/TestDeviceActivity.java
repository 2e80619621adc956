/*
 * Drives one device's test session. initData decodes the device passed as JSON in the intent's
 * "data" extra and fires a watching request. Through onHttpSuccess, that request leads to a video
 * config request whose reply fills dataBeanConfig. The register button needs that config to
 * register the device, open the decoder and TCP connection, then post a delayed select event that
 * the EventBus handler turns into a live stream mode change. The send button tears those down
 * again. A handler thread can loop on UDP receives, feeding each packet to the media view on the
 * UI thread, and close() stops that loop and frees the socket.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.google.gson.Gson;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceLiveBean;
import com.syrerix.bean.DeviceWatchingBean;
import com.syrerix.common.config.ConfigDevice;
import com.syrerix.common.sdk.NaxMediaView;
import com.syrerix.common.sdk.SyrerixSdkUtil;
import com.syrerix.common.sdk.RtspVideoView2;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.v720.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TestDeviceActivity extends BaseActivity {


    /**
     * Device fields start empty and are filled in initData from the decoded intent bean; battery
     * is the bean's value turned into text.
     */
    private String devId = "";
    private String devName = "";
    private String devModel = "";
    private String battery = "";

    /**
     * Per-device config looked up by devId in initData and passed to both registerDevice and
     * openVideoDecoder.
     */
    Map<String, Object> deviceInfo;
    private DevicePresenter devicePresenter;
    private NaxMediaView mediaView;

    SyrerixSdkUtil syrerixSdkUtil;

    private RtspVideoView2 nax_ap;
    private Button bt_start;
    private Button bt_end;
    private Button bt_unbind;
    private Button bt_send;

    private DeviceListBean.DeviceDataBean deviceDataBean;
    private String uid;
    private String token;
    /**
     * Stays null until the 113 video config reply arrives with code 200; the register branch of
     * onClick does nothing while it is null.
     */
    private DeviceLiveBean.DeviceDataBean dataBeanConfig;
    private static final String THREAD_DEVICE_AP = "DeviceApThread";

    /**
     * socket, handlerThread and threadHandler are shared between the UDP receive loop and close();
     * close() nulls each after stopping it, which is what ends the loop.
     */
    private DatagramSocket socket;
    private HandlerThread handlerThread;
    private DeviceApThreadHandler threadHandler;
    private static final int UDP_PORT = 25544;
    /**
     * Receive buffer size in bytes; DatagramSocket.receive cuts a larger datagram down to this
     * size.
     */
    private static final int BUF_SIZE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
    }

    @Override
    public void initData() {
        mediaView = new NaxMediaView(this, nax_ap);
        String path = Environment.getExternalStorageDirectory().getPath();
        String data = getIntent().getStringExtra("data");
        deviceDataBean = new Gson().fromJson(data, DeviceListBean.DeviceDataBean.class);
        uid = SharedPreUtil.getString("userid", "");
        token = SharedPreUtil.getString("tocket", "");
        devId = deviceDataBean.getId();
        devName = deviceDataBean.getDevicesName();
        devModel = deviceDataBean.getDevicesCode();
        battery = deviceDataBean.getBattery() + "";
        LogUtil.i("TAG", "------------" + devId +devName + devModel +battery);

        // Starts the request chain: a 106 reply with code 200 triggers the video config request
        // (113) in onHttpSuccess.
        devicePresenter.apiServerWatching(token, "", devId);

        deviceInfo = ConfigDevice.getDeviceConfig(devId);

        syrerixSdkUtil = new SyrerixSdkUtil();
        SyrerixRtcEngine.instance().initialize(getApplication());
    }

    @Override
    public void initListener() {
        devicePresenter = new DevicePresenter(this);

    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_tcp_device;
    }

    @Override
    public void initView() {
        nax_ap = (RtspVideoView2) findView(R.id.nax_ap);
        bt_start = (Button) findView(R.id.bt_start);
        bt_end = (Button) findView(R.id.bt_end);
        bt_unbind = (Button) findView(R.id.bt_unbind);
        bt_send = (Button) findView(R.id.bt_send);

        bt_start.setOnClickListener(this);
        bt_end.setOnClickListener(this);
        bt_unbind.setOnClickListener(this);
        bt_send.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v, int position) {
        switch (v.getId()) {
            case R.id.bt_start:

                // Start binds the media view's message callback to this device before resetting
                // it.
                mediaView.setDeviceMessageCallback(devId);
                mediaView.reset();
                break;
            case R.id.bt_end:
                mediaView.stop();

                // close() here also stops the UDP loop and releases its socket, not only the media
                // view.
                close();
                break;
            case R.id.bt_unbind:    //注册设备
                Boolean aBoolean = false;

                if (dataBeanConfig == null) {
                    break;
                }
                int iRet =  syrerixSdkUtil.registerDevice(aBoolean, uid, dataBeanConfig.getPwd(), devId,
                        dataBeanConfig.getTarPwd(), dataBeanConfig.getDomain(), deviceInfo);
                // Only the log depends on iRet: the decoder and connection below are opened
                // whatever registerDevice returns.
                if (iRet == 0){

                    LogUtil.i("TAG", "------------  成功");
                }
                mediaView.openVideoDecoder(0, devId, deviceInfo);
                syrerixSdkUtil.openConnection(devId, dataBeanConfig.getHost(), dataBeanConfig.getTcpPort(), 0, 0.0f);
                // The select event is posted 3 seconds after openConnection. The delay is
                // scheduled on the main looper rather than blocking the calling thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new AnyEventType("event_device_select", 11, "reportBean"));
                    }
                }, 3000);

                break;
            case R.id.bt_send:
            {
                // Undoes the register branch: unregisters, closes the decoder and connection, then
                // clears the engine's cache for this device.
                syrerixSdkUtil.unregisterDevice(devId);
                mediaView.closeVideoDecoder();
                syrerixSdkUtil.closeConnection(devId);
                SyrerixRtcEngine.instance().clearCache(devId);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onHttpSuccess(int requestCode, Message message) {
        //成功回调  requestCode 请求码 message 返回数据
        super.onHttpSuccess(requestCode, message);


        // 106 is the watching reply requested in initData; 113 is the video config reply requested
        // from it. Any other code only reaches the base class.
        if (requestCode == 106) {
            DeviceWatchingBean bean = (DeviceWatchingBean) message.obj;
            if (bean != null && bean.getCode() == 200) {
                devicePresenter.getA9VideoConf(token, devId);

            } else {
                // A null body or any code other than 200 shows the password check failure toast
                // and ends the chain, so dataBeanConfig stays null.
                Toast.makeText(this, "密码校验失败", Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == 113) {
            DeviceLiveBean bean = (DeviceLiveBean) message.obj;
            if (bean != null) {
                if (bean.getCode() == 200) {
                    dataBeanConfig = bean.getData();
                }
            }
        }
    }

    @Override
    public void onHttpError(int requestCode, String msg, Object message) {
        //失败或者错误回调
        super.onHttpError(requestCode, msg, message);
    }

    /**
     * Each message blocks in one UDP receive on the handler thread's looper, and the finally block
     * queues the next message, so one message in the queue keeps one receive running at a time.
     */
    private class DeviceApThreadHandler extends Handler {

        public DeviceApThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if (socket == null) {
                    // The socket is bound on the first message only; if binding throws, socket
                    // stays null and the loop is not re-queued.
                    socket = new DatagramSocket(UDP_PORT);
                }
                byte[] data = new byte[BUF_SIZE];
                DatagramPacket packet = new DatagramPacket(data, BUF_SIZE);
                socket.receive(packet);
                String receive = new String(data, 0, packet.getLength());
                LogUtil.i("TAG", "收到设备UDP广播包:" + BUF_SIZE);



                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh buffer is allocated for each packet, so the next receive on the
                        // handler thread cannot overwrite the bytes handed to the UI thread here.
                        mediaView.reset(data);

                    }
                });

            }  catch (IOException e) {
                // A close() during a blocked receive makes it throw; that lands here, and the
                // finally block then finds the fields null.
                LogUtil.w("TAG", e.getLocalizedMessage());
            }
            finally {
                // 继续接收下一个数据包
                // Only while the socket is bound: a port that can't be bound ends the loop.
                Message message = Message.obtain();
                message.what = 0;
                if (threadHandler != null && socket != null) {
                    threadHandler.sendMessage(message);
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void EventBus(AnyEventType event) {
        // Events without an object are ignored; the select event posted from the register branch
        // carries one, so it passes.
        if (event.getObj() == null) {
            return;
        }
        switch (event.getCmd()) {

            case "event_device_select": {
                // Runs on the main thread about three seconds after openConnection and switches
                // this device's live stream mode to 3.
                syrerixSdkUtil.setLiveStreamMode(devId, 3);

                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the UDP loop and socket when the activity goes away, even if the end button was
        // never pressed.
        close();
    }

    private void close(){

        // Queued messages are removed before the handler is dropped so no new receive starts after
        // close; quitSafely lets a message already running finish.
        if (threadHandler != null) {
            threadHandler.removeMessages(0);
            threadHandler.removeCallbacksAndMessages(null);
            threadHandler = null;
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        if (socket != null) {
            // Closing the socket also unblocks a receive still waiting on the handler thread.
            socket.close();
            socket = null;
        }
    }
}
