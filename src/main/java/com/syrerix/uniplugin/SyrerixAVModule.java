/*
 * Exposes device registration, stream control and audio switches to uni-app JS, and reports
 * live-session state back to JS as global events. registerDevice must run first. It stores the
 * parsed request in the static params field, which startStream, stopStream and onDeviceEvent read,
 * and it subscribes this module to EventBus. When the SDK posts a device-online event, the module
 * fires the open event and then requests audio, video or both according to params.mode.
 * gotoLivestreamPage registers the device from its own request and opens a native page, whose
 * RESULT_OK result returns through onActivityResult as the close event.
 */
package com.syrerix.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.activity.SyrerixLiveStreamActivity;
import com.syrerix.audio.SyrerixAudioManager;
import com.syrerix.bean.SyrerixRequestBean;
import com.syrerix.event.SyrerixDeviceEvent;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Bridges JS calls to the device SDK. Live results reach JS as the global events liveConnectEvent
 * (open) and SyrerixLiveClosed (page closed).
 */
public class SyrerixAVModule extends UniModule {
    private static final String TAG = "console";

    /**
     * Passed to SyrerixLiveStreamActivity.intentTo, and matched in onActivityResult so that
     * results from other pages are ignored.
     */
    private static final int REQUEST_CODE = 1000;

    private static final String LIVE_OPEN_EVENT = "liveConnectEvent";
    private static final String LIVE_CLOSE_EVENT = "SyrerixLiveClosed";

    private static final String KEY_CODE = "code";
    private static final String KEY_RESPOND = "respond";

    /**
     * Static, so every instance of this module shares it. It stays null until registerDevice runs,
     * and onDeviceEvent ignores events while it is null.
     */
    private static SyrerixRequestBean params;//直播参数

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode) {
            // The close event is fired only when the page put a respond extra. The string from
            // that extra is sent under the code key.
            if (data.hasExtra(KEY_RESPOND)) {
                String respond = data.getStringExtra(KEY_RESPOND);
                Log.d(TAG, "纳控直播页面返回----" + respond);
                JSONObject object = new JSONObject();
                object.put(KEY_CODE, respond);
                mUniSDKInstance.fireGlobalEventCallback(LIVE_CLOSE_EVENT, object);
            }
        }
    }

    //region 初始化注册直播服务

    @UniJSMethod(uiThread = true)
    public void registerDevice(JSONObject params) {
        Log.i(TAG, "纳控AV模块注册设备");
        // EventBus throws if the same subscriber is registered twice, so repeated registerDevice
        // calls skip this step.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Each call overwrites the shared request, so the most recent registration decides which
        // devId, server and mode later calls use.
        this.params = JSONObject.toJavaObject(params, SyrerixRequestBean.class);
        String cliId = this.params.cliId;
        String cliToken = this.params.cliToken;
        String devId = this.params.devId;
        String devToken = this.params.devToken;
        boolean isApMode = this.params.isApMode;
        SyrerixDeviceManager.instance().registerDevice(mUniSDKInstance.getContext(), cliId, cliToken, devId, devToken, isApMode);
    }

    @UniJSMethod(uiThread = true)
    public void unregisterDevice(String devId) {
        Log.i(TAG, "纳控AV模块反注册设备");
        SyrerixDeviceManager.instance().unregisterDevice(devId);
        // After this, onDeviceEvent no longer receives SDK events for this module.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityDestroy() {
        // unregisterDevice may already have removed the subscription, so the check stops a second
        // removal on teardown.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onActivityDestroy();
    }

    @SuppressWarnings("unused")
    @UniJSMethod(uiThread = true)
    public void startStream(String devId) {
        SyrerixAudioManager.instance().setSpeakerPhoneOn(true);
        // Needs registerDevice to have run first, because params is dereferenced here. The
        // connection is opened for the registered devId, while the server connection uses the
        // devId argument.
        SyrerixDeviceManager.instance().openConnection(params.devId);
        SyrerixDeviceManager.instance().connectDevice(params.serverIp, params.serverPort, devId);
    }

    @SuppressWarnings("unused")
    @UniJSMethod(uiThread = true)
    public void stopStream(String devId) {
        SyrerixDeviceManager.instance().disconnectDevice(devId);
        // Tears down in the reverse order of startStream: first the device link for the argument,
        // then the connection for the registered devId.
        SyrerixDeviceManager.instance().closeConnection(params.devId);
    }
    //endregion

    //region 直播函数
    @SuppressWarnings("unused")
    @UniJSMethod(uiThread = true)
    public void userCancelSilent() {
        // Cancelling silence resumes local microphone capture, and userBeginSilent stops it again.
        SyrerixDeviceManager.instance().startAudioRecord();
    }

    @SuppressWarnings("unused")
    @UniJSMethod(uiThread = true)
    public void userBeginSilent() {
        SyrerixDeviceManager.instance().stopAudioRecord();
    }

    @SuppressWarnings("unused")
    @UniJSMethod(uiThread = true)
    public void muteGuestVoice() {
        // Guest voice is the device's audio playback. Muting stops playback and openGuestVoice
        // starts it again.
        SyrerixDeviceManager.instance().stopAudioPlay();
    }

    @SuppressWarnings("unused")
    @UniJSMethod(uiThread = true)
    public void openGuestVoice() {
        SyrerixDeviceManager.instance().startAudioPlay();
    }

    @SuppressWarnings("unused")
    @UniJSMethod(uiThread = true)
    public void speakerPhoneOn(boolean isOn) {
        SyrerixAudioManager.instance().setSpeakerPhoneOn(isOn);
    }

    @SuppressWarnings("unused")
    @UniJSMethod(uiThread = true)
    public void switchPitchSemiTones(boolean higher) {
        // Only the direction is passed on. The audio manager decides the size of the step.
        SyrerixAudioManager.instance().setPitchSemiTones(higher);
    }

    @SuppressWarnings("unused")
    @UniJSMethod(uiThread = true)
    public void sendStartAudioStream(String devId) {
        SyrerixDeviceManager.instance().setDeviceOnlyAudioStream(devId);
    }

    @SuppressWarnings("unused")
    @UniJSMethod(uiThread = true)
    public void sendStartVideoStream(String devId) {
        SyrerixDeviceManager.instance().setDeviceOnlyVideoStream(devId);
    }

    @SuppressWarnings("unused")
    @UniJSMethod(uiThread = true)
    public void sendStartAVStream(String devId){
        SyrerixDeviceManager.instance().setDeviceAVStreamStart(devId);
    }

    @SuppressWarnings("unused")
    @UniJSMethod(uiThread = true)
    public void sendStopAVStream(String devId){
        SyrerixDeviceManager.instance().setDeviceAVStreamStop(devId);
    }
    //endregion

    //region 启动Activity函数
    @SuppressWarnings("unused")
    @UniJSMethod(uiThread = false)
    public void gotoLivestreamPage(JSONObject params) {
        SyrerixAudioManager.instance().setSpeakerPhoneOn(true);
        // The native page is started for a result, so it needs an Activity context. Any other
        // context does nothing.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            SyrerixRequestBean requestBean = JSONObject.toJavaObject(params, SyrerixRequestBean.class);
            //请求地址示例
            Log.e("console", mUniSDKInstance.rewriteUri(Uri.parse("_doc/"), "file").toString());
            // Registers from this call's own request and leaves the static params unchanged, so
            // onDeviceEvent acts on this session only if registerDevice was called earlier.
            SyrerixDeviceManager.instance().registerDevice(mUniSDKInstance.getContext(), requestBean.cliId, requestBean.cliToken, requestBean.devId, requestBean.devToken, requestBean.isApMode);
            SyrerixLiveStreamActivity.intentTo((Activity) mUniSDKInstance.getContext(), requestBean, REQUEST_CODE);
        }
    }
    //endregion

    //region 直播服务事件回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(SyrerixDeviceEvent event) {
        // Device events that arrive before any registerDevice call are dropped.
        if (params == null) {
            return;
        }
        // Code 1 means the device is online, and event.obj holds that device's id as a String.
        if (1 == event.code) {
            Log.i(TAG, "纳控AV模块,设备:" + (String) event.obj + "上线");
            //设备上线事件：音视频通道连接成功
            JSONObject object = new JSONObject();
            // The open event always carries code 100, whichever device came online.
            object.put(KEY_CODE, 100);
            mUniSDKInstance.fireGlobalEventCallback(LIVE_OPEN_EVENT, object);
            // mode chooses which stream to request once the device is online. Unknown values
            // request nothing here.
            switch (params.mode) {
                // 音频
                case 1:
                    SyrerixDeviceManager.instance().setDeviceOnlyAudioStream(params.devId);
                    break;
                // 视频
                case 2:
                    SyrerixDeviceManager.instance().setDeviceOnlyVideoStream(params.devId);
                    break;
                // 音视频
                case 3:
                    SyrerixDeviceManager.instance().startDeviceLiveStream(params.devId);
                    break;
                default:
                    break;
            }
            // Other event codes are ignored.
            return;
        }
    }
//endregion
}
