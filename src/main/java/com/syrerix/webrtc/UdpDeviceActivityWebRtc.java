/*
 * Shows a camera's live WebRTC stream and lets the user steer it, talk, snapshot, record, manage
 * regions and download files. initData works out the device and either builds the AP gateway
 * address or waits for the HTTP reply (105 or 113) that carries host, port and credentials. start
 * then opens the device link and polls for the camera's offer. A 229 message builds the peer
 * connection, and the answer goes back over the link. The open data channel triggers the
 * data-point request, the first video track creates NaxWebRTCView, and every data-channel reply is
 * dispatched by handleDcMessage. Motor holds repeat through a Timer feeding message 3 to the
 * main-thread handler, and onDestroy stops it and releases the view, peer connection and link.
 */
package com.syrerix.webrtc;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syrerix.activity.BaseActivity;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceLiveBean;
import com.syrerix.bean.MessageBackBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.config.ConfigDevice;
import com.syrerix.common.sdk.INaxLiveListener;
import com.syrerix.common.sdk.SyrerixSdkUtil;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.common.view.CustomView;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Live view of a WebRTC camera (MainFragment and ApDeviceActivity open it; extras data = the device as
 * JSON, apMode). The device stack carries the SDP: the camera's offer comes back as message 229, the
 * answer goes out with sendSdpWebRtc. Replies on the data channel fill RtcData.DPList (dp_list) and are
 * posted as the event_device_webrtc_* events that the playback and download screens wait for.
 */
public class UdpDeviceActivityWebRtc extends BaseActivity implements INaxWebrtcListener {
    private static final String TAG = "UdpDeviceActivityWebRtc";
    /**
     * Built with the activity rather than in initData, so onDestroy can close it even when
     * initData finished early.
     */
    private final NaxWebRTCUtil rtcClient = new NaxWebRTCUtil();
    private SyrerixSdkUtil syrerixSdkUtil;
    private DevicePresenter devicePresenter;
    private DeviceListBean.DeviceDataBean deviceDataBean;
    /**
     * Holds host, TCP port and credentials for start; in AP mode it is created locally with only
     * host and port set.
     */
    private DeviceLiveBean.DeviceDataBean dataBeanConfig;
    private Map<String, Object> deviceInfo;
    private NaxWebRTCView naxWebRTCView;
    private RoiDialog roiDialog;
    /**
     * trackId stays null until the first video track arrives, so playbackIntent sent before then
     * carries a null trackId.
     */
    protected String devId, trackId;
    private boolean apMode;
    /**
     * Written from the device listener and read by requestOffer on the main thread; volatile makes
     * the write seen so polling stops, and a non-null value also means later 229 messages are
     * ignored.
     */
    private volatile String offerSdp;
    private SurfaceViewWeb nax_ap;
    private TextView tv_device_name, tv_play_load;
    private View rl_mic, iv_mic, iv_ic_voice, iv_ic_voice_end;
    private CustomView centralUp, centralDown, centralLeft, centralRight;
    private CustomView centralUpEnd, centralDownEnd, centralLeftEnd, centralRightEnd;
    /**
     * Read and written only through the static accessors at the end, by the hold-to-talk listener.
     */
    private int speakerStateBeforeTalk;
    /**
     * Non-null while a motor repeat runs; the long-touch code starts a new repeat only when this
     * is null.
     */
    private Timer timerMic;
    /**
     * Bound to the main looper, so motor commands queued by the Timer thread run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 3 carries the pressed view in obj; portrait and landscape views of one
            // direction give the same code (up 0, down 1, left 2, right 3), and any other view is
            // ignored.
            if (msg.what == 3) {//云台
                CustomView centralView = (CustomView) msg.obj;
                if (centralView == centralUp || centralView == centralUpEnd) {
                    RtcData.SetMotorMove(0);
                } else if (centralView == centralDown || centralView == centralDownEnd) {
                    RtcData.SetMotorMove(1);
                } else if (centralView == centralLeft || centralView == centralLeftEnd) {
                    RtcData.SetMotorMove(2);
                } else if (centralView == centralRight || centralView == centralRightEnd) {
                    RtcData.SetMotorMove(3);
                }
            }
        }
    };

    @Override
    public int getLayoutRes() {
        return R.layout.activity_tcp_device_rtc;
    }

    @Override
    public void initView() {
        nax_ap = findView(R.id.nax_ap);
        tv_device_name = findView(R.id.tv_device_name);
        tv_play_load = findView(R.id.tv_play_load);
        rl_mic = findView(R.id.rl_mic);
        iv_mic = findView(R.id.iv_mic);
        iv_ic_voice = findView(R.id.iv_ic_voice);
        iv_ic_voice_end = findView(R.id.iv_ic_voice_end);
        // The *_end views are the landscape pad; they reuse the portrait pad's motor codes.
        centralUp = findView(R.id.btn_central_up);
        centralDown = findView(R.id.btn_central_down);
        centralLeft = findView(R.id.btn_central_left);
        centralRight = findView(R.id.btn_central_right);
        centralUpEnd = findView(R.id.btn_central_up_end);
        centralDownEnd = findView(R.id.btn_central_down_end);
        centralLeftEnd = findView(R.id.btn_central_left_end);
        centralRightEnd = findView(R.id.btn_central_right_end);
    }

    @Override
    public void initListener() {
        findViewById(R.id.iv_device_back).setOnClickListener(this);
        findViewById(R.id.ll_playback_active).setOnClickListener(this);
        findViewById(R.id.iv_roi).setOnClickListener(this);
        findViewById(R.id.iv_ic_camera).setOnClickListener(this);
        findViewById(R.id.iv_ic_video).setOnClickListener(this);
        iv_ic_voice.setOnClickListener(this);
        // The subclass replaces this listener and the motor listeners after calling super.
        rl_mic.setOnTouchListener(new WebRtcTalkTouchListener(this));
        for (CustomView view : motorViews()) {
            view.setOnTouchListener(new WebRtcMotorTouchListener(this, view));
        }
    }

    /**
     * Built from the fields on each call, so it only holds real views after initView has run.
     */
    protected CustomView[] motorViews() {
        return new CustomView[]{centralUp, centralDown, centralLeft, centralRight, centralUpEnd, centralDownEnd, centralLeftEnd, centralRightEnd};
    }

    @Override
    public void initData() {
        try {
            // A malformed extra leaves deviceDataBean null, which the devId check below turns into
            // an error toast.
            deviceDataBean = new Gson().fromJson(getIntent().getStringExtra("data"), DeviceListBean.DeviceDataBean.class);
        } catch (Exception e) {
            deviceDataBean = null;
        }
        apMode = getIntent().getBooleanExtra("apMode", false);
        if (deviceDataBean != null) {
            // The id is preferred; devicesCode is used only when the id is empty.
            devId = TextUtils.isEmpty(deviceDataBean.getId()) ? deviceDataBean.getDevicesCode() : deviceDataBean.getId();
        }
        // Covers both a null bean and an empty id; the return matters because the lines below
        // dereference deviceDataBean and start networking, and onDestroy still runs, which is why
        // it null-checks syrerixSdkUtil.
        if (TextUtils.isEmpty(devId)) {
            ToaskUtil.show(this, getString(R.string.NAX_text_283));
            finish();
            return;
        }
        tv_device_name.setText(deviceDataBean.getDevicesName());
        deviceInfo = ConfigDevice.getDeviceConfig(devId);
        syrerixSdkUtil = new SyrerixSdkUtil();
        devicePresenter = new DevicePresenter(this);
        // Answer and data-channel callbacks are bound before any connection exists, so they are in
        // place when the offer arrives.
        rtcClient.bindOnAnswer(this);
        rtcClient.bindOnJsonDataChannel();
        // AP mode connects straight to the gateway host and port; otherwise the video config is
        // fetched with the stored token and start waits for onHttpSuccess.
        if (apMode) {//AP直连模式
            dataBeanConfig = new DeviceLiveBean.DeviceDataBean();
            dataBeanConfig.setHost(com.syrerix.rtc.SyrerixRtcEngine.apGatewayHost);
            dataBeanConfig.setTcpPort(com.syrerix.rtc.SyrerixRtcEngine.apGatewayPort);
            start();
        } else {
            devicePresenter.getA9VideoConf(SharedPreUtil.getString("tocket", ""), devId);
        }
        tv_play_load.setText("10%");
    }

    @Override
    public void onHttpSuccess(int what, Message msg) {
        super.onHttpSuccess(what, msg);
        // Only a code-200 reply with data starts the link; any other reply leaves the progress
        // label as it is, with no retry here.
        if (what == 105 || what == 113) {
            DeviceLiveBean bean = (DeviceLiveBean) msg.obj;
            if (bean != null && bean.getCode() == 200 && bean.getData() != null) {
                dataBeanConfig = bean.getData();
                tv_play_load.setText("30%");
                start();
            }
        }
    }

    /**
     * Opens the device link; once the device is reached it is asked for its WebRTC offer.
     */
    public void start() {
        // start can run more than once (each successful 105 or 113 reply calls it), so the earlier
        // link is closed before registering again.
        syrerixSdkUtil.closeOldConnection();
        syrerixSdkUtil.registerDevice(apMode, SharedPreUtil.getString("userid", ""), dataBeanConfig.getPwd(), devId, dataBeanConfig.getTarPwd(), dataBeanConfig.getDomain(), deviceInfo);
        // The listener is set before openConnection, so a 229 reply that comes while the link
        // opens reaches DeviceListener.
        syrerixSdkUtil.setDeviceMessageCallback(devId, new DeviceListener());
        syrerixSdkUtil.openConnection(devId, dataBeanConfig.getHost(), dataBeanConfig.getTcpPort(), 0, 0);
        tv_play_load.setText("50%");
        requestOffer();
    }

    /**
     * Asks the camera for its offer each second until one comes back (the link may still be opening).
     */
    private void requestOffer() {
        // Polling ends when an offer is stored or the activity is finishing, and onDestroy clears
        // pending posts too. If the offer arrives at 2.5 s, requests go out at 0, 1 and 2 s: three
        // in all.
        if (offerSdp != null || isFinishing()) return;
        syrerixSdkUtil.reqSdpWebRtc(devId);
        mHandler.postDelayed(this::requestOffer, 1000);
    }

    private class DeviceListener implements INaxLiveListener {
        public void onDeviceAddress(MessageBackBean bean) {
        }

        public void onDeviceMessage(Map<String, Object> resultJs, String id) {
            Object code = resultJs.get("code");
            // The code is compared as text, so an Integer 229 and a String "229" both match. Only
            // the first offer with an sdp is kept.
            if (code != null && "229".equals(String.valueOf(code)) && resultJs.get("sdp") != null && offerSdp == null) {
                offerSdp = String.valueOf(resultJs.get("sdp"));
                // On the main thread the camera's offer is set as the remote description before
                // the answer is created, as WebRTC requires; the answer comes back through
                // onDeviceAnswerData.
                runOnUiThread(() -> {
                    rtcClient.createPeerConnection(UdpDeviceActivityWebRtc.this, iceServers());
                    rtcClient.setRemoteDescription(offerSdp);
                    rtcClient.createAnswer();
                });
            }
        }

        public void onDevicePlaybackChannelRegister() {
        }

        public void onDevicePlaybackPhotoData(int type, String shotTime, String paramType) {
        }

        public void onError(MessageBackBean bean) {
            LogUtil.e(TAG, "device error " + bean.getCode());
        }

        public void onLiveStreamStart(MessageBackBean resultJs) {
        }

        public void onLiveStreamStop(MessageBackBean resultJs) {
        }
    }

    /**
     * A single STUN entry at the device host; with no port in the URI, the STUN default port
     * applies.
     */
    private List<NaxIceServer> iceServers() {
        List<NaxIceServer> list = new ArrayList<>();
        NaxIceServer server = new NaxIceServer();
        server.uri = "stun:" + dataBeanConfig.getHost();
        list.add(server);
        return list;
    }

    @Override
    public void onDeviceAnswerData(String answer) {
        // Returns the local answer over the device link, completing the offer/answer exchange.
        syrerixSdkUtil.sendSdpWebRtc(devId, answer);
    }

    @Override
    public void onDevicePcState(String state) {
        LogUtil.i(TAG, "pc state " + state);
    }

    @Override
    public void onDeviceDcState(String state) {
        // Once the channel is OPEN, asks (type 201) for the data-point list; the reply fills
        // RtcData.DPList in handleDcMessage.
        if ("OPEN".equals(state)) {
            rtcClient.sendMessage("{\"type\":201,\"" + ConfigType.Device_dp_list + "\":{}}");
        }
    }

    @Override
    public void onDeviceVideoTrackIds(List<String> ids) {
        // Only the first id of the first non-empty list is used; once naxWebRTCView exists, later
        // track lists are ignored.
        if (ids == null || ids.isEmpty() || naxWebRTCView != null) return;
        runOnUiThread(() -> {
            trackId = ids.get(0);
            naxWebRTCView = new NaxWebRTCView(this, devId, trackId, "0", nax_ap);
            naxWebRTCView.activateVideoSurface();
            naxWebRTCView.addEvent();
            tv_play_load.setVisibility(View.GONE);
        });
    }

    @Override
    public void onDeviceDCMsgData(String msg) {
        // A reply that is not JSON, or that fails while being handled, is only logged, and the
        // channel keeps delivering later messages.
        try {
            handleDcMessage(new JSONObject(msg));
        } catch (Exception e) {
            LogUtil.e(TAG, "dc message " + e);
        }
    }

    /**
     * dp_list fills RtcData.DPList with the data points the device has; the playback and download
     * replies go out as the events their screens subscribe to.
     */
    void handleDcMessage(JSONObject reply) throws Exception {
        // posted from the main thread, after the start of a screen that asked (it subscribes once resumed)
        java.util.function.Consumer<Object> bus = event -> runOnUiThread(() -> EventBus.getDefault().post(event));
        // Each key is checked on its own, so one reply carrying both dp_list and roi_info updates
        // both.
        JSONArray dpList = reply.optJSONArray(ConfigType.Device_dp_list);
        if (dpList != null) {
            // Flattens the keys of every object in dp_list: [{"a":1},{"b":2,"c":3}] gives
            // ["a","b","c"]. Non-object entries are skipped, and the whole of DPList is replaced,
            // so an empty dp_list empties it.
            JSONArray keys = new JSONArray();
            for (int i = 0; i < dpList.length(); i++) {
                JSONObject dp = dpList.optJSONObject(i);
                if (dp == null) continue;
                for (Iterator<String> it = dp.keys(); it.hasNext(); ) keys.put(it.next());
            }
            RtcData.DPList = keys;
        }
        JSONObject idx = reply.optJSONObject(ConfigType.Device_replay_idx);
        if (idx != null) {
            List<String> dates = new ArrayList<>();
            JSONArray axis = idx.optJSONArray("timeAxis");
            for (int i = 0; axis != null && i < axis.length(); i++) dates.add(axis.getString(i));
            // A missing success flag counts as success (status 0), and false gives -1. A missing
            // timeAxis sends an empty date list.
            bus.accept(new AnyEventType(Config.EVENT_DEVICE_WEBRTC_DATA_LIST, idx.optBoolean("success", true) ? 0 : -1, dates));
        }
        JSONObject vList = reply.optJSONObject(ConfigType.Device_replay_vlist);
        // vlist, time and replay are forwarded as raw JSON text for the receiving screens to
        // parse.
        if (vList != null) bus.accept(new AnyEventType(Config.EVENT_DEVICE_WEBRTC_V_LIST, 0, vList.toString()));
        JSONObject time = reply.optJSONObject(ConfigType.Device_replay_time);
        if (time != null) bus.accept(new AnyEventType(Config.EVENT_DEVICE_WEBRTC_V_TIME, 0, time.toString()));
        JSONObject replay = reply.optJSONObject(ConfigType.Device_replay);
        if (replay != null) bus.accept(new AnyEventType(Config.EVENT_DEVICE_WEBRTC_V_REPLAY, 0, replay.toString()));
        // has() rather than a value test, so a rate of 0 is still posted; optInt gives 0 for a
        // non-numeric value.
        if (reply.has(ConfigType.Device_replay_rate)) {
            bus.accept(new AnyEventType(Config.EVENT_DEVICE_WEBRTC_V_RATE, 0, reply.optInt(ConfigType.Device_replay_rate)));
        }
        JSONObject roi = reply.optJSONObject(ConfigType.Device_roi_info);
        // Any open dialog is dismissed first, so only one shows. Each add, delete or rename asks
        // GetRoiInfo again, and that reply rebuilds the dialog here with the fresh list.
        if (roi != null) {
            DcMsgDataBean.RoiInfoBean info = new Gson().fromJson(roi.toString(), DcMsgDataBean.RoiInfoBean.class);
            runOnUiThread(() -> {
                if (roiDialog != null) roiDialog.dismiss();
                roiDialog = new RoiDialog(this, info.getData(), false);
                roiDialog.setOnClickListener(new RoiListener());
                roiDialog.show();
            });
        }
        JSONObject download = reply.optJSONObject(ConfigType.Device_file_download);
        // A download needs mediaId, and a non-numeric one makes getInt throw, which
        // onDeviceDCMsgData logs. The file is named from date, hour and min plus ".avi". The
        // RtcData fields hold one current download, so a new one overwrites them.
        if (download != null && download.has("mediaId")) {
            String fileName = Utils.getFileName(download.optString("date"), download.optString("hour"), download.optString("min"));
            RtcData.DownFileMediaId = download.getInt("mediaId");
            RtcData.DownFilePath = Config.DOWNLOAD_VIDEO_PATH + fileName + ".avi";
            new java.io.File(Config.DOWNLOAD_VIDEO_PATH).mkdirs(); // nothing else makes it on a new install
            rtcClient.getMediaFile(RtcData.DownFilePath, RtcData.DownFileMediaId, new FileDownListener(fileName));
        }
    }

    /** Progress (1) and the end (0) of a file download, as FileDownloadWebRtcActivity reads them. */
    private static class FileDownListener implements INaxWebrtcDownListener {
        private final String fileName;

        FileDownListener(String fileName) {
            this.fileName = fileName;
        }

        public void onSuccess(int progress) {
        }

        public void onError(int code) {
            // Failure is posted with status -1 and the error code in the progress slot.
            EventBus.getDefault().post(new AnyEventType(Config.EVENT_DEVICE_WEBRTC_F_DOWN_STATUS, -1, code, fileName));
        }

        public void MediaFileCallback(int code, String message) {
            int progress;
            try {
                // The message is parsed as a percentage in the default locale: "50%" parses to
                // 0.5, times 100 gives 50. Text that won't parse reports 0.
                progress = (int) (NumberFormat.getPercentInstance().parse(message).doubleValue() * 100);
            } catch (Exception e) {
                progress = 0;
            }
            // The SDK code is passed through as the status, next to the computed progress and the
            // file name.
            EventBus.getDefault().post(new AnyEventType(Config.EVENT_DEVICE_WEBRTC_F_DOWN_STATUS, code, progress, fileName));
        }
    }

    /**
     * Saved regions: adding one takes a snapshot (its cover, answered by event_device_webrtc_v_roi),
     * a tap turns the camera to it, and in edit mode a region is renamed or deleted.
     */
    private class RoiListener implements RoiDialog.OnClickListener {
        public void onRoiAddClick() {
            // Does nothing until video is showing. The snapshot's cover comes back as an event,
            // and the EventBus handler then opens the naming dialog with index -1.
            if (naxWebRTCView != null) naxWebRTCView.ScreenShotFrame(devId, Utils.createFileName());
        }

        public void onRoiDataItemClick(int position, DcMsgDataBean.RoiInfoBean.RoiDataBean record, int type) {
            // Type 0 turns the camera to the region at position, type 1 deletes it and reloads the
            // list, and any other type opens the rename dialog.
            if (type == 0) {
                RtcData.ViewRoi(position);
            } else if (type == 1) {
                RtcData.DelRoi(position);
                RtcData.GetRoiInfo();
            } else {
                showRoiNameDialog(record.getName(), position);
            }
        }
    }

    /** Names a new region (index -1) or renames a saved one. */
    private void showRoiNameDialog(String name, int index) {
        RoiAddDialog dialog = new RoiAddDialog(this, name, devId);
        dialog.setListener(new RoiAddDialog.ITipDialogListener() {
            public void clickCancel() {
            }

            public void clickRight(String newName) {
                // A negative index adds a new region, and otherwise the region at that index is
                // renamed; either way GetRoiInfo reloads the dialog.
                if (index < 0) {
                    RtcData.AddRoi(newName);
                } else {
                    RtcData.EditRoiName(index, newName);
                }
                RtcData.GetRoiInfo();
            }

            public void clickMin(String newName) {
            }
        });
        dialog.show();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventBus(AnyEventType event) {
        // Reacts only to the ROI event with a payload; the payload's text becomes the name the
        // dialog starts with.
        if (Config.EVENT_DEVICE_WEBSOCKET_V_ROI.equals(event.getCmd()) && event.getObj() != null) {
            showRoiNameDialog(String.valueOf(event.getObj()), -1);
        }
    }

    @Override
    public void onError(int errorCode) {
        LogUtil.e(TAG, "webrtc error " + errorCode);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_device_back) {
            finish();
        } else if (id == R.id.ll_playback_active) {
            startActivity(playbackIntent());
        } else if (id == R.id.iv_roi) {
            // Only sends the request; the dialog appears when the roi_info reply reaches
            // handleDcMessage.
            RtcData.GetRoiInfo();
        } else if (id == R.id.iv_ic_camera && naxWebRTCView != null) {//截屏
            naxWebRTCView.takeScreenShotFrame(devId, Config.CACHE_IMG_PATH, new FileListener(R.string.view_video_shot_s));
        } else if (id == R.id.iv_ic_video && naxWebRTCView != null) {//录制
            // The button's selected state doubles as the recording flag: the first tap starts
            // recording and the next stops it.
            view.setSelected(!view.isSelected());
            if (view.isSelected()) {
                naxWebRTCView.startRecordMediaFile(devId, Config.VideoSavePath, new FileListener(R.string.NAX_text_430));
            } else {
                naxWebRTCView.stopRecordMediaFile(devId);
            }
        } else if (id == R.id.iv_ic_voice) {//扬声器
            // Keeps the portrait and landscape speaker icons in step and passes the new state as
            // the second argument.
            boolean on = !iv_ic_voice.isSelected();
            iv_ic_voice.setSelected(on);
            iv_ic_voice_end.setSelected(on);
            rtcClient.setAudioIOStatus(false, on);
        }
    }

    /** Tells where a screenshot or recording was saved, or that it failed. */
    private class FileListener implements com.syrerix.common.listener.NaxFileToolsListener {
        private final int savedText;

        FileListener(int savedText) {
            this.savedText = savedText;
        }

        /**
         * Toasts go through runOnUiThread, so these callbacks may arrive on any thread.
         */
        public void onNaxFileSuccess(Object file) {
            runOnUiThread(() -> ToaskUtil.show(UdpDeviceActivityWebRtc.this, getString(savedText)));
        }

        public void onNaxFileFailure(Object reason) {
            runOnUiThread(() -> ToaskUtil.show(UdpDeviceActivityWebRtc.this, String.valueOf(reason)));
        }
    }

    /**
     * Overridable so the dual-lens screen opens its own playback activity; the same data extra and
     * the current trackId go with it.
     */
    protected Intent playbackIntent() {
        return new Intent(this, VideoPlaybackWebRtcActivity.class)
                .putExtra("data", getIntent().getStringExtra("data")).putExtra("trackId", trackId);
    }

    @Override
    public void onClick(View view, int position) {
    }

    public void micCancel() {
        // With no timer running, only the queue is cleared. Removing pending message 3 stops a
        // queued move from running after release.
        if (timerMic != null) {
            timerMic.cancel();
            timerMic = null;
        }
        mHandler.removeMessages(3);
    }

    /**
     * The first motor command goes at once, then every 80 ms until released.
     */
    public void runMicTime(CustomView centralView) {
        // Any earlier repeat is cancelled, so at most one Timer runs. With a 0 ms delay and an 80
        // ms period, a 1 s hold sends commands at 0, 80 … 960 ms: 13 in all.
        micCancel();
        timerMic = new Timer();
        timerMic.schedule(new TimerTask() {
            public void run() {
                mHandler.sendMessage(mHandler.obtainMessage(3, centralView));
            }
        }, 0, 80);
    }

    @Override
    protected void onDestroy() {
        // Repeats and pending offer requests are stopped before the view, peer connection and link
        // are released, so none of them reach a closed link.
        micCancel();
        mHandler.removeCallbacksAndMessages(null);
        if (naxWebRTCView != null) naxWebRTCView.destroy();
        rtcClient.closePeerConnection(this);
        rtcClient.destroy();
        if (syrerixSdkUtil != null) syrerixSdkUtil.closeOldConnection();
        super.onDestroy();
    }

    // Accessors for the hold-to-talk (WebRtcTalkTouchListener) and motor pad
    // (WebRtcMotorTouchListener) listeners.
    static Handler getHandler(UdpDeviceActivityWebRtc a) { return a.mHandler; }
    static View getTalkButton(UdpDeviceActivityWebRtc a) { return a.rl_mic; }
    static View getTalkIcon(UdpDeviceActivityWebRtc a) { return a.iv_mic; }
    static View getSpeakerButton(UdpDeviceActivityWebRtc a) { return a.iv_ic_voice; }
    static View getSpeakerIcon(UdpDeviceActivityWebRtc a) { return a.iv_ic_voice_end; }
    static int getSpeakerStateBeforeTalk(UdpDeviceActivityWebRtc a) { return a.speakerStateBeforeTalk; }
    /**
     * Set only by the hold-to-talk listener through this accessor.
     */
    static void setSpeakerStateBeforeTalk(UdpDeviceActivityWebRtc a, int state) { a.speakerStateBeforeTalk = state; }
    static NaxWebRTCUtil getRtcClient(UdpDeviceActivityWebRtc a) { return a.rtcClient; }
    static Timer getMicTimer(UdpDeviceActivityWebRtc a) { return a.timerMic; }
    /**
     * Reads the current configuration on every call, so a rotation during a hold changes which pad
     * the long-touch code accepts.
     */
    static boolean isLandscape(UdpDeviceActivityWebRtc a) { return a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; }
    static CustomView getMotorUpView(UdpDeviceActivityWebRtc a) { return a.centralUp; }
    static CustomView getMotorDownView(UdpDeviceActivityWebRtc a) { return a.centralDown; }
    static CustomView getMotorLeftView(UdpDeviceActivityWebRtc a) { return a.centralLeft; }
    static CustomView getMotorRightView(UdpDeviceActivityWebRtc a) { return a.centralRight; }
    static CustomView getLandscapeMotorUpView(UdpDeviceActivityWebRtc a) { return a.centralUpEnd; }
    static CustomView getLandscapeMotorDownView(UdpDeviceActivityWebRtc a) { return a.centralDownEnd; }
    static CustomView getLandscapeMotorLeftView(UdpDeviceActivityWebRtc a) { return a.centralLeftEnd; }
    static CustomView getLandscapeMotorRightView(UdpDeviceActivityWebRtc a) { return a.centralRightEnd; }
}
