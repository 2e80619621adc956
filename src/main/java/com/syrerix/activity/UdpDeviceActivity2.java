/*
 * Shows one device's live video and audio through the vendor SDK and sends unbind and share
 * requests for it. initData reads the device from the "data" intent extra and asks the server for
 * watch access. A 106 reply with code 200 requests the stream config, and a 113 reply stores it in
 * dataBeanConfig. Only then does the start button register the device, open the decoder and
 * connection, and schedule an event that opens the audio graph three seconds later. The end button
 * and onDestroy tear the same pieces down and cancel that pending event.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceLiveBean;
import com.syrerix.bean.DeviceWatchingBean;
import com.syrerix.common.config.ConfigDevice;
import com.syrerix.common.sdk.NaxVideoView;
import com.syrerix.common.sdk.SyrerixSdkUtil;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.media.NaxPlayer;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.v720.R;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UdpDeviceActivity2 extends BaseActivity {
    /**
     * Created in initListener; initData calls it, so initListener must run first.
     */
    private DevicePresenter devicePresenter;

    // 控制变量
    private boolean isApMode = true;
    private String devId = "";
    private String devName = "";
    private String devModel = "";
    private String battery = "";

    private String uid, token;

    private GLSurfaceView nax_ap;
    SyrerixSdkUtil syrerixSdkUtil;
    NaxVideoView naxVideoView;
    Map<String, Object> deviceInfo;
    private short fileSeq;
    private Button bt_start, bt_end, bt_unbind, bt_send;
    private DeviceListBean.DeviceDataBean deviceDataBean;

    private DeviceLiveBean.DeviceDataBean dataBeanConfig;

    /**
     * Kept as one field so the same instance can be posted on start and removed on end or destroy.
     * Its non-null "reportBean" object lets it pass the null check in EventBus.
     */
    private final Runnable selectDeviceTask = () -> EventBus.getDefault().post(new AnyEventType("event_device_select",11,"reportBean"));

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventBus(AnyEventType type) {
        // Events without an object are ignored, whatever their command.
        if (type.getObj() == null)
            return;
        switch (type.getCmd()) {
            case "event_device_select"://设备切换
                // Playback is stopped before the graph is reopened, so a repeated select event
                // starts from a stopped player.
                NaxPlayer.getInstance().stopPlay();
                syrerixSdkUtil.setLiveStreamMode(devId, 3);//设置码流模式

                naxVideoView.setCover(devId, "");
                JSONObject audioParam = new JSONObject();
                audioParam.put("devId", "080c04006E01");
                audioParam.put("audioRecordBits", 0);
                audioParam.put("audioRecordEnable", false);
                audioParam.put("audioPlayFrames", 800);
                audioParam.put("audioPlayEnable", true);
                audioParam.put("audioPlayType", 1002);
                audioParam.put("audioRecordChannel", 0);
                audioParam.put("audioPlaySampleRate", 8000);
                audioParam.put("audioRecordSampleRate", 0);
                audioParam.put("audioRecordType", 0);
                audioParam.put("audioPlayBits", 16);
                audioParam.put("audioRecordFrames", 0);
                audioParam.put("audioPlayChannel", 1);

                // The parameters are assembled as JSON and parsed by fastjson into NaxAudioParams,
                // so each key takes effect only if it matches a property of that class.
                NaxPlayer.NaxAudioParams audioParamsParsed  = JSON.parseObject(audioParam.toJSONString(), NaxPlayer.NaxAudioParams.class);
                NaxPlayer.getInstance().openAudioGraph(getContext(), devId, audioParamsParsed);
                NaxPlayer.getInstance().startPlay();
                break;
        }
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        // Gson returns null when the "data" extra is missing, and the getters below then throw, so
        // callers must always pass it.
        deviceDataBean = new Gson().fromJson(data, DeviceListBean.DeviceDataBean.class);
        uid = SharedPreUtil.getString("userid", ""); //用户id
        token = SharedPreUtil.getString("tocket", ""); //用户token
        devId = deviceDataBean.getId();
        devName = deviceDataBean.getDevicesName();
        devModel = deviceDataBean.getDevicesCode();
        battery = deviceDataBean.getBattery() + "";

        LogUtil.i("TAG","------------"+ devId + devName + devModel + battery);
        // onHttpSuccess treats the reply to this request as type 106.
        devicePresenter.apiServerWatching(token,"",devId);

        // NaxVideoView is given nax_ap, so initView must have bound that view before this runs.
        deviceInfo = ConfigDevice.getDeviceConfig(devId);
        naxVideoView = new NaxVideoView(this,devId,devModel,0,0,deviceInfo,nax_ap);

        syrerixSdkUtil = new SyrerixSdkUtil();

        SyrerixRtcEngine.instance().initialize(getApplication());

    }

    @Override
    public void initListener() {
        devicePresenter = new DevicePresenter(this);

    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_udp_device;
    }

    @Override
    public void initView() {

        nax_ap = findView(R.id.nax_ap);
        bt_start = findView(R.id.bt_start);
        bt_end = findView(R.id.bt_end);
        bt_unbind = findView(R.id.bt_unbind);
        bt_send = findView(R.id.bt_send);

        bt_start.setOnClickListener(this);
        bt_end.setOnClickListener(this);
        bt_unbind.setOnClickListener(this);
        bt_send.setOnClickListener(this);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v, int pos) {
        switch (v.getId()){
            case R.id.bt_start://开始连接
                // Until a 113 reply has stored the stream config, start does nothing.
                if (dataBeanConfig == null) {
                    break;
                }
                // Registration combines the uid from preferences with the passwords and domain
                // from the stream config.
                int registerState = syrerixSdkUtil.registerDevice(false,uid,dataBeanConfig.getPwd(),devId,dataBeanConfig.getTarPwd(),dataBeanConfig.getDomain(), deviceInfo);
                // Any other register result only skips this log; the decoder and connection steps
                // below still run.
                if (registerState == 0) {
                    LogUtil.i("TAG","------------  成功");
                }

                naxVideoView.openVideoDecoder(0);
                naxVideoView.setDisplay(devId);

                // The connection is opened after the decoder has been bound to the display for
                // devId.
                syrerixSdkUtil.openConnection(devId, dataBeanConfig.getHost(),dataBeanConfig.getTcpPort(),0, 0.0f);

                // The select event is posted on the UI thread 3 s after openConnection, without
                // blocking it, so audio opens after this case ends.
                bt_start.postDelayed(selectDeviceTask, 3000);
                break;
            case R.id.bt_end://结束连接
                // Cancelling first keeps a pending select event from reopening audio after the
                // connection is closed.
                bt_start.removeCallbacks(selectDeviceTask);
                syrerixSdkUtil.unregisterDevice(devId);
                naxVideoView.closeVideoDecoder();
                syrerixSdkUtil.closeConnection(devId);
                NaxPlayer.getInstance().closeAudioGraph(); // 关闭外部音源
                NaxPlayer.getInstance().stopPlay();  // 停止外部音源的音频
                SyrerixRtcEngine.instance().clearCache(devId);
                break;
            case R.id.bt_unbind:
                // A code-200 reply arrives as type 102 and closes this screen with RESULT_OK.
                devicePresenter.unbindDevices(token,devId);
                break;
            case R.id.bt_send:
                // The reply comes back as type 154.
                devicePresenter.shareDevices(token,devId);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // syrerixSdkUtil is assigned right after naxVideoView in initData, so it is non-null
        // whenever this check passes.
        if(naxVideoView != null){
            // Cancels the pending select event before tearing down, as the end button does.
            bt_start.removeCallbacks(selectDeviceTask);
            syrerixSdkUtil.unregisterDevice(devId);
            naxVideoView.close();
            syrerixSdkUtil.closeConnection(devId);
            NaxPlayer.getInstance().closeAudioGraph();
            NaxPlayer.getInstance().stopPlay();
        }
    }

    @Override
    public void onHttpError(int type, String errorMessage, Object response) {
        super.onHttpError(type, errorMessage, response);
    }

    @Override
    public void onHttpSuccess(int type, Message msgObj) {
        super.onHttpSuccess(type, msgObj);
        if(type == 106){
            DeviceWatchingBean watchingBean = (DeviceWatchingBean)msgObj.obj;
            // Any other code, or a null body, is reported as a failed password check, and the
            // stream config is never requested, so start stays inert.
            if(watchingBean != null && watchingBean.getCode() == 200){
                devicePresenter.getA9VideoConf(token,devId);
            }else {
                Toast.makeText(this,"密码校验失败",Toast.LENGTH_SHORT).show();
            }
        }else if(type == 113){
            DeviceLiveBean bean = (DeviceLiveBean)msgObj.obj;
            if(bean != null){
                if(bean.getCode() == 200){
                    // A non-200 or null reply leaves dataBeanConfig as it was.
                    dataBeanConfig = bean.getData();
                }
            }
        }else if(type == 102){//解绑
            CommonBean bean = (CommonBean)msgObj.obj;
            if(bean != null){
                if(bean.getCode() == 200){
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                }
            }
        }else if(type == 154){//分享
            CommonBean bean = (CommonBean)msgObj.obj;
            if(bean != null){
                if(bean.getCode() == 200){
                    Toast.makeText(this,"请求成功",Toast.LENGTH_SHORT).show();
                    new Gson().toJson(bean.getData());
                }
            }
        }
    }

}
