/*
 * Lets uni-app JavaScript drive a device engine: each JS-callable method reads its arguments from
 * a fastjson object or a plain device-id string, checks the required keys, and forwards the
 * request to the SyrerixRtcEngine singleton. Replies are small JSON objects built by
 * JsonHelper.putResult, with a negative code for bad input and 0 once the engine call returns.
 * Several methods have no callback, so JS hears nothing back from them. Device broadcast reception
 * uses state shared with BroadcastReceiveHandler: the fireEvent flag, a HandlerThread and its
 * handler, and the public socket. registerDeviceBroadcast sets this state up and
 * unregisterDeviceBroadcast tears it down. setDeviceMessageCallback keeps its JS callback alive,
 * so the engine can push device messages through it repeatedly.
 */
package com.syrerix.uniplugin;

import bridge.JsonHelper;
import bridge.LiveJsCallback;
import bridge.DirectConnectJsCallback;
import bridge.BroadcastReceiveHandler;

import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.taobao.weex.utils.WXLogUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.DatagramSocket;
import java.util.Map;

/**
 * This uni-app module exposes the device SDK to JS. Every method is declared with uiThread =
 * false, so calls run off the UI thread, and most forward straight to the SyrerixRtcEngine
 * singleton. A code 0 reply after an engine call only means the request was handed over, not that
 * the device answered.
 */
public class SyrerixSdkModule extends UniModule {

    private static final String DEVICE_BROADCAST_EVENT = "DeviceBroadcastEvent";
    private static final String THREAD_DEVICE_AP = "DeviceApThread";
    private static final int UDP_PORT = 11400;
    private static final int BUF_SIZE = 2048;
    /**
     * Raised by registerDeviceBroadcast and cleared first thing in unregisterDeviceBroadcast. It
     * is public, and the handler is built with a reference to this module, so the receive side can
     * check it to decide whether to keep delivering events.
     */
    public boolean fireEvent;
    /**
     * Created lazily and started once, then quit and nulled on unregister, so the next register
     * builds a new thread instead of reusing one whose looper has stopped.
     */
    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper, so it must be dropped together with the thread; a handler
     * on a quit looper no longer processes messages.
     */
    public BroadcastReceiveHandler threadHandler;
    /**
     * Public so the broadcast handler can hold the receiving socket. unregisterDeviceBroadcast
     * closes it, which also makes any receive blocked on it throw and return.
     */
    public DatagramSocket socket;
    public WifiManager.MulticastLock lock;
    public WifiManager manager;


    private static final int METHOD_BASE = 10000;
    private static final int METHOD_ADDRESS = 10001;
    private static final int METHOD_STREAM_START = 10002;
    private static final int METHOD_STREAM_STOP = 10003;
    private static final int METHOD_MESSAGE = 10004;
    private static final int METHOD_PLAYBACK_REGISTER = 10005;
    private static final int METHOD_PLAYBACK_PHOTO_DATA = 10006;
    private static final int METHOD_ERROR = 10007;

    /**
     * Log tag shared by every WXLogUtils call in this class.
     */
    private static final String TAG = "jsLog";


    @UniJSMethod(uiThread = false)
    public void startDiscovery(JSONObject options, UniJSCallback callback) {
        WXLogUtils.i(TAG, "开始发现设备");
        // The IP and port come straight from options with no key checks, unlike most methods
        // below.
        String ip = options.getString("ip");
        Integer port = options.getInteger("port");
        // The direct-connect flag is fixed at 0 here; JS has no way to choose it.
        int flag = 0;
        // No reply is sent from this method; DirectConnectJsCallback wraps the JS callback, and
        // the engine reports the outcome through it.
        SyrerixRtcEngine.instance().connectDirect(ip, port, flag, new DirectConnectJsCallback(callback));
    }

    @UniJSMethod(uiThread = false)
    public void stopDiscovery(JSONObject options, UniJSCallback callback) {
        WXLogUtils.i(TAG, "停止发现设备");
        // Only a null options object is rejected; its contents are never read, because
        // disconnectDirect takes no arguments. The success path sends no reply, only the invalid
        // path does.
        if (options != null) {
            SyrerixRtcEngine.instance().disconnectDirect();
        } else {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void registerDeviceBroadcast() {
        WXLogUtils.i(TAG, "registerDeviceBroadcast");
        // Set before the message is posted, so the flag is already on when the handler starts
        // processing it.
        fireEvent = true;
        // Repeated calls reuse the running thread and handler, but each call still posts another
        // what=0 message. For example, two register calls queue two start messages on the same
        // looper.
        if (handlerThread == null) {
            handlerThread = new HandlerThread(THREAD_DEVICE_AP);
            handlerThread.start();
        }
        if (threadHandler == null) {
            // HandlerThread.getLooper waits until the started thread has prepared its looper, so
            // the handler is bound to a live queue.
            threadHandler = new BroadcastReceiveHandler(this, handlerThread.getLooper());
        }
        Message message = Message.obtain();
        // what=0 is the only message code this module posts; unregister removes pending messages
        // by this same code.
        message.what = 0;
        threadHandler.sendMessage(message);
    }

    @UniJSMethod(uiThread = false)
    public void unregisterDeviceBroadcast() {
        WXLogUtils.i(TAG, "unregisterDeviceBroadcast begin");
        //停止接收
        fireEvent = false;
        //取消消息队列
        if (threadHandler != null) {
            threadHandler.removeMessages(0);
            // A null token removes every pending message and posted runnable on this handler,
            // whatever its what code.
            threadHandler.removeCallbacksAndMessages(null);
            // Nulled so the next registerDeviceBroadcast creates a fresh handler on the fresh
            // thread's looper.
            threadHandler = null;
        }
        //中止线程
        if (handlerThread != null) {
            // quitSafely lets messages that are already due finish and discards later ones. A
            // message blocked in a receive keeps the thread alive until the socket is closed just
            // below.
            handlerThread.quitSafely();
            handlerThread = null;
        }
        //关闭套接字
        if (socket != null) {
            // Closing the socket releases any receive blocked on it. It is set to null so a later
            // register does not see a closed socket.
            socket.close();
            socket = null;
        }

        WXLogUtils.i(TAG, "unregisterDeviceBroadcast end");
    }

    @UniJSMethod(uiThread = false)
    public void openConnection(JSONObject options, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-openConnection");
        // devId, host and port are required; flag and udpFactor are optional.
        if (options == null || !options.containsKey("devId") || !options.containsKey("host") || !options.containsKey("port")) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }

        String devId = options.getString("devId");
        String host = options.getString("host");
        int port = options.getInteger("port");
        int protocol = 0;
        if (options.containsKey("flag")) {
            // fastjson's getIntValue yields 0 for a null value, so a null flag also means protocol
            // 0.
            protocol = options.getIntValue("flag");
        }
        // Not checked; a missing udpFactor reads as 0.0f.
        float udpFactor = options.getFloatValue("udpFactor");

        // The device play mode is set to 1 for this devId before connect is issued.
        SyrerixRtcEngine.instance().setDevicePlayMode(devId, 1);
        SyrerixRtcEngine.instance().connect(host, port, devId, protocol, udpFactor);
        if (null != callback) {
            JSONObject data = new JSONObject();
            // Code 0 is sent right after connect is called, before any connection result exists.
            JsonHelper.putResult(0, data, "code", "msg", "openConnection");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void closeConnection(String devId, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-closeConnection");
        // TextUtils.isEmpty rejects both null and "", so both reply code -1.
        if (TextUtils.isEmpty(devId)) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }

        SyrerixRtcEngine.instance().disconnect(devId);
        if (null != callback) {
            JSONObject data = new JSONObject();
            JsonHelper.putResult(0, data, "code", "msg", "closeConnection");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void setDeviceMessageCallback(JSONObject options, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-setDeviceMessageCallback");
        if (options == null || !options.containsKey("devId")) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                // Unlike the other methods, this one puts the result code under the key "method"
                // rather than "code", on both the failure and success paths.
                JsonHelper.putResult(-1, data, "method", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }

        String devId = options.getString("devId");
        // The engine keeps this wrapper as the live listener for devId and pushes device messages
        // into JS through it.
        LiveJsCallback liveCallback = new LiveJsCallback(callback);
        SyrerixRtcEngine.instance().setLiveListener(devId, liveCallback);
        if (null != callback) {
            JSONObject data = new JSONObject();
            JsonHelper.putResult(0, data, "method", "msg", "");
            // invokeAndKeepAlive keeps the JS callback usable after this first reply; a plain
            // invoke would release it, and LiveJsCallback could no longer deliver later messages.
            callback.invokeAndKeepAlive(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void registerDevice(JSONObject options, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-registerDevice");
        // devicesCode, isApMode and deviceInfo are required in every mode.
        if (options == null
                || !options.containsKey("devicesCode")
                || !options.containsKey("isApMode")
                || !options.containsKey("deviceInfo")) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }

        // A null isApMode value reads as false, which takes the stricter non-AP path.
        boolean isApMode = options.getBooleanValue("isApMode");
        // Outside AP mode, uid, pwd, tarPwd and domain must also be present. In AP mode they may
        // be absent: getString then returns null, and those nulls go to the engine as they are.
        // For example, {isApMode:true, devicesCode, deviceInfo} registers with uid, pwd, tarPwd
        // and domain all null.
        if (!isApMode && (!options.containsKey("uid")
                || !options.containsKey("pwd")
                || !options.containsKey("tarPwd")
                || !options.containsKey("domain"))) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }
        String uid = options.getString("uid");
        String pwd = options.getString("pwd");
        String devicesCode = options.getString("devicesCode");
        String tarPwd = options.getString("tarPwd");
        String domain = options.getString("domain");

        JSONObject deviceInfo = options.getJSONObject("deviceInfo");
        // containsKey passed above, but the key can hold a JSON null, which lands here as null and
        // gets its own message.
        if (deviceInfo == null) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params deviceInfo null");
                callback.invoke(data);
            }
            return;
        }
        // The engine takes a plain Map, so the key/value map behind the fastjson object is passed
        // down.
        Map<String, Object> deviceInfoMap = deviceInfo.getInnerMap();
        SyrerixRtcEngine.instance().registerDevice(deviceInfoMap, uid, pwd, devicesCode, tarPwd, isApMode, domain);
        if (null != callback) {
            JSONObject data = new JSONObject();
            JsonHelper.putResult(0, data, "code", "msg", "register device success");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void unregisterDevice(String devId, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-unregisterDevice");
        // Both null and "" are rejected, with the specific message "devId empty".
        if (TextUtils.isEmpty(devId)) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "devId empty");
                callback.invoke(data);
            }
            return;
        }
        SyrerixRtcEngine.instance().unregisterDevice(devId);
        if (null != callback) {
            JSONObject data = new JSONObject();
            JsonHelper.putResult(0, data, "code", "msg", "unregister device success");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void setDeviceApPwd(JSONObject options, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-请求设置设备AP密码");
        // Both keys must be present; an empty password is then handled separately with its own
        // message.
        if (null == options || !options.containsKey("devId") || !options.containsKey("pwd")) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }

        String devId = options.getString("devId");
        String pwd = options.getString("pwd");
        if (TextUtils.isEmpty(pwd)) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "password empty");
                callback.invoke(data);
            }
            return;
        }

        // Accepted length runs from 8 to 36 UTF-16 chars inclusive. Shorter gives -2 and longer
        // gives -3; for example, 7 chars returns -2, 8 and 36 pass, and 37 returns -3.
        if (8 > pwd.length()) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-2, data, "code", "msg", "password length less than 8");
                callback.invoke(data);
            }
            return;
        }

        if (36 < pwd.length()) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-3, data, "code", "msg", "password length great than 36");
                callback.invoke(data);
            }
            return;
        }

        // The engine setters take the value first and devId last, which is the reverse of the
        // options order.
        SyrerixRtcEngine.instance().setDeviceApPwd(pwd, devId);
        if (null != callback) {
            JSONObject data = new JSONObject();
            JsonHelper.putResult(0, data, "code", "msg", "success");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void setDeviceLedEI(JSONObject options) {
        String devId = options.getString("devId");
        // None of these setters check options or reply. fastjson's getIntValue returns 0 when
        // "val" is missing, so an omitted val sends 0 to the device.
        int val = options.getIntValue("val");
        WXLogUtils.d(TAG, "native-请求设置设备白炽灯状态");
        SyrerixRtcEngine.instance().setDeviceLedEI(val, devId);
    }

    @UniJSMethod(uiThread = false)
    public void setDeviceIrLed(JSONObject options) {
        String devId = options.getString("devId");
        int val = options.getIntValue("val");
        WXLogUtils.d(TAG, "native-请求设置设备IrLed状态" + val);
        SyrerixRtcEngine.instance().setDeviceIrLed(val, devId);
    }

    @UniJSMethod(uiThread = false)
    public void setDeviceRf433MStatus(JSONObject options) {
        String devId = options.getString("devId");
        int val = options.getIntValue("val");
        WXLogUtils.d(TAG, "native-请求设置设备RF433M状态" + val);
        SyrerixRtcEngine.instance().setDeviceRf433MStatus(val, devId);
    }

    @UniJSMethod(uiThread = false)
    public void setDeviceVideoMirrorFlip(JSONObject options) {
        String devId = options.getString("devId");
        int val = options.getIntValue("val");
        WXLogUtils.d(TAG, "native-请求设置设备视频翻转状态" + val);
        // JS "mirror flip" maps to the engine's up/down flip call.
        SyrerixRtcEngine.instance().setDeviceVideoFlipUpDown(val, devId);
    }

    @UniJSMethod(uiThread = false)
    public void setDeviceVideoGrade(JSONObject options) {
        String devId = options.getString("devId");
        int val = options.getIntValue("val");
        WXLogUtils.d(TAG, "native-请求设置设备视频清晰度" + val);
        // The JS "grade" value is passed to the engine's HD setter.
        SyrerixRtcEngine.instance().setDeviceVideoHD(val, devId);
    }

    @UniJSMethod(uiThread = false)
    public void setDevicePtzStatus(JSONObject options) {
        String devId = options.getString("devId");
        int val = options.getIntValue("val");
        WXLogUtils.d(TAG, "native-请求设置设备云台状态" + val);
        SyrerixRtcEngine.instance().setDevicePtzStatus(val, devId);
    }

    @UniJSMethod(uiThread = false)
    public void sendDeviceMessage(JSONObject options, UniJSCallback callback) {
        if (options == null || !options.containsKey("devId")) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }

        String devId = options.getString("devId");
        String message = options.getString("message");
        // A present but empty devId, or a missing or empty message (getString gives null), yields
        // -2 rather than -1. For example, {devId:"a"} with no message returns code -2.
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(message)) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-2, data, "code", "msg", "string empty");
                callback.invoke(data);
            }
            return;
        }
        // Code 0 below only confirms the message was handed to the engine, not that the device
        // received it.
        SyrerixRtcEngine.instance().sendDeviceMessage(devId, message);
        if (null != callback) {
            JSONObject data = new JSONObject();
            JsonHelper.putResult(0, data, "code", "msg", "sendDeviceMessage");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void setLiveStreamMode(JSONObject options) {
        String devId = options.getString("devId");
        // A missing mode reads as 0.
        int mode = options.getIntValue("mode");
        WXLogUtils.d(TAG, "native-请求设置设备直播流模式" + mode);
        SyrerixRtcEngine.instance().setDeviceLiveStreamMode(mode, devId);
    }

    @UniJSMethod(uiThread = false)
    public void setDeviceSwitchCamera(JSONObject options) {
        String devId = options.getString("devId");
        int camId = 0;
        // camId defaults to 0 when the key is absent.
        if (options.containsKey("camId")) {
            camId = options.getIntValue("camId");
        }
        SyrerixRtcEngine.instance().setDeviceSwitchCamera(camId, devId);
    }

    /**
     * Takes the bare devId string with no validation and sends no reply.
     */
    @UniJSMethod(uiThread = false)
    public void setPlaybackFromLive(String devId) {
        WXLogUtils.d(TAG, "native-请求设置设备从直播切换到回放");
        SyrerixRtcEngine.instance().setPlaybackFromLive(devId);
    }

    @UniJSMethod(uiThread = false)
    public void setDeviceEndoscopeFlip(JSONObject options, UniJSCallback callback) {
        if (options == null || !options.containsKey("val") || !options.containsKey("devId")) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }

        String devId = options.getString("devId");
        // Kept boxed, as an Integer, when passed to the engine.
        Integer val = options.getInteger("val");
        SyrerixRtcEngine.instance().setDeviceEndoscopeFlip(val, devId);

        if (null != callback) {
            JSONObject data = new JSONObject();
            JsonHelper.putResult(0, data, "code", "msg", "");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void startMediaRecord(JSONObject options, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-startRecord");
        if (options == null) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopMediaRecord(JSONObject options, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-stopRecord");
        if (options == null || !options.containsKey("devId")) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
        }
    }

    /**
     * No callback parameter, so JS gets no reply from this call.
     */
    @UniJSMethod(uiThread = false)
    public void getDeviceSdcardStatus(String devId) {
        WXLogUtils.d(TAG, "native-请求设备SD卡状态");
        SyrerixRtcEngine.instance().getDeviceSdcardStatus(devId);
    }

    @UniJSMethod(uiThread = false)
    public void setDeviceSdcardFormat(String devId) {
        WXLogUtils.d(TAG, "native-请求格式化设备SD卡");
        SyrerixRtcEngine.instance().setDeviceSdcardFormat(devId);
    }

    @UniJSMethod(uiThread = false)
    public void getSdcardAlbumInfo(JSONObject options, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-获取SD卡相册信息");
        // Only devId is needed; the album info is not part of the code 0 reply below.
        if (options == null || !options.containsKey("devId")) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }

        String devId = options.getString("devId");

        SyrerixRtcEngine.instance().getDeviceSdcardAlbumInfo(devId);
        if (null != callback) {
            JSONObject data = new JSONObject();
            JsonHelper.putResult(0, data, "code", "msg", "");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void getSdcardAlbumPictures(JSONObject options, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-获取SD卡相册图片");
        // devId, albumPageId and date are all required.
        if (options == null || !options.containsKey("devId") || !options.containsKey("albumPageId") || !options.containsKey("date")) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }

        String devId = options.getString("devId");
        String date = options.getString("date");
        int albumPageId = options.getIntValue("albumPageId");
        SyrerixRtcEngine.instance().getDeviceSdcardAlbumPictures(devId, albumPageId, date);
        if (null != callback) {
            JSONObject data = new JSONObject();
            JsonHelper.putResult(0, data, "code", "msg", "");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void getDeviceBps(JSONObject options, UniJSCallback callback) {
        if (options == null || !options.containsKey("devId")) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }

        String devId = options.getString("devId");
        // Unlike most methods, this one reads a value from the engine synchronously and returns
        // it.
        int bps = SyrerixRtcEngine.instance().getDeviceBytesPerSecond(devId);
        if (null != callback) {
            JSONObject data = new JSONObject();
            // The success reply carries only "bps", with no code or msg, while the failure reply
            // has code/msg and no bps. JS can tell the two apart by which key is present.
            data.put("bps", bps);
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void getDeviceBattery(JSONObject options, UniJSCallback callback) {
        if (options == null || !options.containsKey("devId")) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }

        String devId = options.getString("devId");

        // Only requests the battery level; the code 0 reply below carries no battery value.
        SyrerixRtcEngine.instance().getDeviceBattery(devId);
        if (null != callback) {
            JSONObject data = new JSONObject();
            JsonHelper.putResult(0, data, "code", "msg", "");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void delSdcardAlbumPagePictures(JSONObject options, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-删除SD卡相册单页图片");
        // Deleting a page needs devId and pageId.
        if (options == null || !options.containsKey("devId") || !options.containsKey("pageId")) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }

        String devId = options.getString("devId");
        int pageId = options.getIntValue("pageId");
        SyrerixRtcEngine.instance().delDeviceSdcardAlbumPagePictures(devId, pageId);
        if (null != callback) {
            JSONObject data = new JSONObject();
            JsonHelper.putResult(0, data, "code", "msg", "");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void delSdcardAlbumSinglePicture(JSONObject options, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-删除SD卡相册单张图片");
        // A single picture is addressed by devId, pageId and picId together, and all three are
        // required.
        if (options == null || !options.containsKey("devId") || !options.containsKey("pageId") || !options.containsKey("picId")) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }

        String devId = options.getString("devId");
        int pageId = options.getIntValue("pageId");
        int picId = options.getIntValue("picId");
        // The engine arguments keep the order devId, pageId, picId.
        SyrerixRtcEngine.instance().delDeviceSdcardAlbumSinglePicture(devId, pageId, picId);
        if (null != callback) {
            JSONObject data = new JSONObject();
            JsonHelper.putResult(0, data, "code", "msg", "");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void setSdcardAlbumStopShow(JSONObject options, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-设置SD卡相册停止展示");
        if (options == null || !options.containsKey("devId")) {
            if (null != callback) {
                JSONObject data = new JSONObject();
                JsonHelper.putResult(-1, data, "code", "msg", "params invalid");
                callback.invoke(data);
            }
            return;
        }

        String devId = options.getString("devId");
        // Code 0 means the stop-show request was issued.
        SyrerixRtcEngine.instance().setDeviceSdcardAlbumStopShow(devId);
        if (null != callback) {
            JSONObject data = new JSONObject();
            JsonHelper.putResult(0, data, "code", "msg", "");
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void getSdcardMediaDateList(JSONObject options) {
        // Logs the whole options JSON and reads devId without checks; no reply is sent.
        WXLogUtils.d(TAG, "native-获取设备SD卡配置日期列表:" + options.toJSONString());

        String devId = options.getString("devId");
        SyrerixRtcEngine.instance().getDeviceSdcardMediaDateList(devId);
    }

    @UniJSMethod(uiThread = false)
    public void getSdcardMediaFileNameList(JSONObject options) {
        WXLogUtils.d(TAG, "native-获取设备SD卡媒体文件名列表:" + options.toJSONString());

        String devId = options.getString("devId");
        String date = options.getString("date");
        // Lists the media file names for the given date on devId.
        SyrerixRtcEngine.instance().getDeviceSdcardMediaFileNameList(devId, date);
    }

    @UniJSMethod(uiThread = false)
    public void getSdcardMediaFileInfo(JSONObject options) {
        WXLogUtils.d(TAG, "native-获取设备SD卡媒体文件信息:" + options.toJSONString());

        String devId = options.getString("devId");
        String fileName = options.getString("fileName");
        // Looks up one media file by its name on devId.
        SyrerixRtcEngine.instance().getDeviceSdcardMediaFileInfo(devId, fileName);
    }

    @UniJSMethod(uiThread = false)
    public void deleteSdcardMediaFile(JSONObject options) {
        WXLogUtils.d(TAG, "native-playback删除SD卡媒体文件:" + options.toJSONString());

        String devId = options.getString("devId");
        String fileName = options.getString("fileName");
        // Deletes the named media file on devId; no reply is sent.
        SyrerixRtcEngine.instance().delDeviceSdcardMediaFile(devId, fileName);
    }

    @UniJSMethod(uiThread = false)
    public void startSdcardMediaStream(JSONObject options) {
        WXLogUtils.d(TAG, "native-playback开始放流:" + options.toJSONString());

        String devId = options.getString("devId");
        String fileName = options.getString("fileName");
        // Both values start as null so the engine can tell when they were not given.
        Integer udpPlayBack = null;
        Integer fileSeq = null;
        // fileSeq is read only when udpPlayBack is present. For example, {udpPlayBack:1,
        // fileSeq:3} passes 1 and 3, while {fileSeq:3} alone passes null and null.
        if (options.containsKey("udpPlayBack")) {
            udpPlayBack = options.getInteger("udpPlayBack");
            if (options.containsKey("fileSeq")) {
                fileSeq = options.getInteger("fileSeq");
            }
        }

        SyrerixRtcEngine.instance().startDeviceSdcardMediaStream(devId, fileName, udpPlayBack, fileSeq);
    }

    @UniJSMethod(uiThread = false)
    public void stopSdcardMediaStream(JSONObject options) {
        WXLogUtils.d(TAG, "native-playback停止放流");

        String devId = options.getString("devId");
        String fileName = options.getString("fileName");
        // Stopping needs the same devId and fileName pair used to start the stream.
        SyrerixRtcEngine.instance().stopDeviceSdcardMediaStream(devId, fileName);
    }

    @UniJSMethod(uiThread = false)
    public void clearCache(JSONObject options) {
        String devId = options.getString("devId");
        // Clears the engine cache for devId; no reply is sent.
        SyrerixRtcEngine.instance().clearCache(devId);
    }

    @UniJSMethod(uiThread = false)
    public void connectPlayback(JSONObject options) {
        WXLogUtils.d(TAG, "native-connectPlayback:" + options.toJSONString());
        String devId = options.getString("devId");
        // Opens the playback connection for devId, paired with disconnectPlayback below.
        SyrerixRtcEngine.instance().connectPlayback(devId);
    }

    @UniJSMethod(uiThread = false)
    public void disconnectPlayback(JSONObject options) {
        WXLogUtils.d(TAG, "native-disconnectPlayback:" + options.toJSONString());
        String devId = options.getString("devId");
        // Closes the playback connection that connectPlayback opened for the same devId.
        SyrerixRtcEngine.instance().disconnectPlayback(devId);
    }
}
