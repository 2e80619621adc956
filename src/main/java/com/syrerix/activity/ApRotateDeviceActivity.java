/*
 * Runs a live video screen for one device reached over its own access-point Wi-Fi, showing either
 * a portrait bottom panel or a landscape side panel of twin buttons. initData reads the device id,
 * name, model and battery from the "data" intent JSON, creates the video view and the SDK, audio
 * and Wi-Fi helpers, then calls start(). start() registers the device, opens the decoder, installs
 * a message callback, connects to the AP gateway and opens audio. Recording seconds and a delayed
 * flip are driven by Timers that post to mHandler on the main thread. Stream errors restart the
 * stream up to twice in a row, and Wi-Fi loss, the exit dialog, the rotate button or repeated
 * errors finish with result 112. Every exit path except the rotate button also resets the
 * "isAPVisible" preference to 0, and lifecycleEnded together with isFinishing/isDestroyed stops
 * work after teardown.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.MessageBackBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.config.ConfigDevice;
import com.syrerix.common.sdk.INaxLiveListener;
import com.syrerix.common.sdk.NaxAudioUtil;
import com.syrerix.common.sdk.NaxRotateVideoView;
import com.syrerix.common.sdk.NaxWiFiUtil;
import com.syrerix.common.sdk.SyrerixSdkUtil;
import com.syrerix.common.util.ExecutorManager;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.util.WifiStateUtil;
import com.syrerix.common.view.RotateCircleView;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.v720.R;

import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

// AP 모드 회전 디바이스 라이브 화면
public class ApRotateDeviceActivity extends BaseActivity {
    // 라이브 영상 TextureView
    private TextureView nax_ap;
    // 뒤로 가기, 좌우 반전, 녹화 아이콘
    private ImageView iv_rotate_back, iv_rotate_img_3, iv_rotate_img_4;
    // 디바이스 이름 및 버튼 텍스트
    private TextView tv_rotate_name, tv_rotate_name_3, tv_rotate_name_4;
    // 세로 화면 하단 버튼 영역
    private LinearLayout ll_rotate_bottom, ll_rotate_bottom_1,
            ll_rotate_bottom_2, ll_rotate_bottom_3,
            ll_rotate_bottom_4, ll_rotate_bottom_5;
    // 가로 화면 측면 버튼 영역
    private LinearLayout ll_rotate_end, ll_rotate_end_1,
            ll_rotate_end_2, ll_rotate_end_3,
            ll_rotate_end_4, ll_rotate_end_5;
    /**
     * Landscape twins of iv_rotate_img_3/4; every toggle sets both twins together, so either one
     * can be read as the button state.
     */
    private ImageView iv_rotate_end_3, iv_rotate_end_4;
    /**
     * Landscape twins of tv_rotate_name_3/4, always given the same text and colour as their
     * portrait twins.
     */
    private TextView tv_rotate_end_3, tv_rotate_end_4;
    // 영상 표시 뷰
    NaxRotateVideoView naxVideoSdkView;
    // 디바이스 통신 SDK
    SyrerixSdkUtil syrerixSdkUtil;
    // 오디오 도구
    private NaxAudioUtil naxAudioUtil;
    // WiFi 도구
    private NaxWiFiUtil naxWiFiUtil;
    // 배터리 아이콘
    private ImageView iv_rotate_battery;
    // 배터리 잔량 텍스트
    private TextView tv_rotate_battery;
    // 디바이스 설정 정보
    Map<String, Object> deviceInfo;
    // 디바이스 정보
    private String devId = "", devName = "", devModel = "",
            battery = "", uid;
    // 녹화 표시 아이콘
    private ImageView iv_video_recode;
    // 녹화 시간 표시 영역
    private LinearLayout ll_video_recode;
    /**
     * Shows the elapsed recording time as mm:ss, rewritten on each tick of mHandler message 2.
     */
    private TextView tv_video_recode;
    // 녹화 시간 및 타이머
    private Timer timerRecode;
    /**
     * Seconds since recording started; incremented once per tick and reset to 0 only by
     * recodeCancel.
     */
    private int recodeTime = 0;
    // 반전 상태 및 타이머
    private Timer timerFlip;
    /**
     * Flip value sent to the device: 4 when the flip button is on, 0 when off; a device message
     * with code 216 overwrites it with its "mirrorFlip" value.
     */
    private int deviceSet;
    // 오류 시 재연결 횟수
    private int relinkCount = 0;
    /**
     * Kept in a field so the dialog's own listener can cancel it.
     */
    private TipHomeCommonDialog tipHomeCommonDialog;
    /**
     * Parsed to an int and passed to setShotIsBig in start(); stays "0" unless the intent JSON has
     * a non-empty value, and becomes "1440" for ids starting with "28".
     */
    private String vaitualRecoInfo = "0";
    // 액티비티 종료 여부
    private volatile boolean lifecycleEnded = false;
    // 세로 화면일 때의 영상 크기
    private int height = 0, weight = 0;
    // 세로/가로 화면 전환
    private void setScreen() {
        // Portrait dimensions are captured on the way to landscape and reused on the way back, so
        // the video keeps one fixed size in both orientations.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 가로 화면으로 전환
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // The orientation request has not been laid out yet, so these reads still return the
            // portrait size of the view.
            height = nax_ap.getHeight();
            weight = nax_ap.getWidth();
            // A fixed pixel size, centred in the parent, keeps the video from stretching to the
            // wider landscape area.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(weight, height);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            nax_ap.setLayoutParams(layoutParams);
            // Only one button panel is visible at a time; the landscape side panel replaces the
            // bottom panel.
            ll_rotate_bottom.setVisibility(View.GONE);
            ll_rotate_end.setVisibility(View.VISIBLE);

        } else {
            // 세로 화면으로 전환
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Restores the size stored when leaving portrait.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( weight,height);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            nax_ap.setLayoutParams(layoutParams);
            ll_rotate_bottom.setVisibility(View.VISIBLE);
            ll_rotate_end.setVisibility(View.GONE);
        }
    }

    // 이벤트 수신
    @Override
    @Subscribe(threadMode=ThreadMode.MAIN)
    public void EventBus(AnyEventType event) {
        // Events without a payload are dropped before the command is checked.
        if(event.getObj() == null) return;
        switch (event.getCmd()) {
            case "event_wifi_update":
                // Only a Wi-Fi snapshot payload is acted on; another object under the same command
                // is ignored.
                if(event.getObj() instanceof WifiStateUtil.Snapshot) {
                    WifiStateUtil.Snapshot snapshot = (WifiStateUtil.Snapshot)event.getObj();
                    finishIfApDisconnected(snapshot);
                }
                break;
        }
    }


    // 녹화 시간 및 반전 타이머 처리 Handler
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(@NonNull Message msg) {
            // What 2 is the one-second recording tick from runRecodeTime, and what 1 is the
            // one-shot flip from runFlipTime.
            switch (msg.what) {
                case 2:
                    // 녹화
                    recodeTime++;
                    // Blinks the record icon: shown on even seconds, hidden on odd ones.
                    if (recodeTime % 2 == 0) {
                        iv_video_recode.setVisibility(View.VISIBLE);
                    } else {
                        iv_video_recode.setVisibility(View.INVISIBLE);
                    }
                    // Builds mm:ss by hand, for example 7 gives "00:07", 45 gives "00:45" and 125
                    // gives "02:05" through the branch below 130.
                    if (recodeTime < 10) {
                        tv_video_recode.setText(String.format("00:0%d", recodeTime));
                    } else if (recodeTime < 60) {
                        tv_video_recode.setText(String.format("00:%d", recodeTime));
                    } else if (recodeTime < 300) { // 5분 미만
                        String s = "";
                        if (recodeTime < 70) {
                            s = "01:0" + (recodeTime - 60);
                        } else if (recodeTime < 120) {
                            s = "01:" + (recodeTime - 60);
                        } else if (recodeTime < 130) {
                            s = "02:0" + (recodeTime - 120);
                        } else if (recodeTime < 180) {
                            s = "02:" + (recodeTime - 120);
                        } else if (recodeTime < 190) {
                            s = "03:0" + (recodeTime - 180);
                        } else if (recodeTime < 240) {
                            s = "03:" + (recodeTime - 180);
                        } else if (recodeTime < 250) {
                            s = "04:0" + (recodeTime - 240);
                        } else {
                            s = "04:" + (recodeTime - 240);
                        }
                        tv_video_recode.setText(s);

                    } else {
                        // 녹화 시간 5분 도달 시 자동 종료
                        iv_rotate_end_4.setSelected(false);
                        // On the 300th tick (five minutes) recording stops exactly as a manual
                        // stop does, and recodeCancel resets the counter to 0.
                        iv_rotate_img_4.setSelected(false);
                        naxVideoSdkView.closeRecordHandle();
                        tv_rotate_name_4.setTextColor(getResources().getColor(com.welnolor.sdk.R.color.black));
                        tv_rotate_end_4.setTextColor(getResources().getColor(com.welnolor.sdk.R.color.black));
                        ll_video_recode.setVisibility(View.GONE);
                        recodeCancel();
                    }
                    break;
                // flipCancel drops the finished Timer and any queued what=1 messages so
                // runFlipTime can schedule a fresh one; then value 4 goes to both the endoscope
                // flip and the mirror flip.
                case 1:
                    // 반전 값 4 적용
                    flipCancel();
                    syrerixSdkUtil.setDeviceEndoscopeFlip(devId, 4);
                    syrerixSdkUtil.setDeviceVideoMirrorFlip(devId, 4);
                    break;
            }
        }
    };

    @Override
    public void initView() {
        setHideBar(false);

        // Views of both panels are looked up here because each action exists once per orientation.
        nax_ap = (TextureView) findView(R.id.nax_ap);
        iv_rotate_back = (ImageView) findView(R.id.iv_rotate_back);
        iv_rotate_img_3 = (ImageView) findView(R.id.iv_rotate_img_3);
        iv_rotate_img_4 = (ImageView) findView(R.id.iv_rotate_img_4);

        tv_rotate_name = (TextView) findView(R.id.tv_rotate_name);
        tv_rotate_name_3 = (TextView) findView(R.id.tv_rotate_name_3);
        tv_rotate_name_4 = (TextView) findView(R.id.tv_rotate_name_4);

        ll_rotate_bottom = (LinearLayout) findView(R.id.ll_rotate_bottom);
        ll_rotate_bottom_1 = (LinearLayout) findView(R.id.ll_rotate_bottom_1);
        ll_rotate_bottom_2 = (LinearLayout) findView(R.id.ll_rotate_bottom_2);
        ll_rotate_bottom_3 = (LinearLayout) findView(R.id.ll_rotate_bottom_3);
        ll_rotate_bottom_4 = (LinearLayout) findView(R.id.ll_rotate_bottom_4);
        ll_rotate_bottom_5 = (LinearLayout) findView(R.id.ll_rotate_bottom_5);

        ll_rotate_end = (LinearLayout) findView(R.id.ll_rotate_end);

        iv_rotate_end_3 = (ImageView) findView(R.id.iv_rotate_end_3);
        iv_rotate_end_4 = (ImageView) findView(R.id.iv_rotate_end_4);

        tv_rotate_end_3 = (TextView) findView(R.id.tv_rotate_end_3);
        tv_rotate_end_4 = (TextView) findView(R.id.tv_rotate_end_4);

        ll_rotate_end_1 = (LinearLayout) findView(R.id.ll_rotate_end_1);
        ll_rotate_end_2 = (LinearLayout) findView(R.id.ll_rotate_end_2);
        ll_rotate_end_3 = (LinearLayout) findView(R.id.ll_rotate_end_3);
        ll_rotate_end_4 = (LinearLayout) findView(R.id.ll_rotate_end_4);
        ll_rotate_end_5 = (LinearLayout) findView(R.id.ll_rotate_end_5);

        iv_rotate_battery = (ImageView) findView(R.id.iv_rotate_battery);
        tv_rotate_battery = (TextView) findView(R.id.tv_rotate_battery);

        iv_video_recode = (ImageView) findView(R.id.iv_video_recode);
        ll_video_recode = (LinearLayout) findView(R.id.ll_video_recode);
        tv_video_recode = (TextView) findView(R.id.tv_video_recode);

        // Every button shares this activity as its listener; onClick maps each portrait/landscape
        // id pair to one case.
        iv_rotate_back.setOnClickListener(this);
        ll_rotate_bottom_1.setOnClickListener(this);
        ll_rotate_bottom_2.setOnClickListener(this);
        ll_rotate_bottom_3.setOnClickListener(this);
        ll_rotate_bottom_4.setOnClickListener(this);
        ll_rotate_bottom_5.setOnClickListener(this);
        ll_rotate_end_1.setOnClickListener(this);
        ll_rotate_end_2.setOnClickListener(this);
        ll_rotate_end_3.setOnClickListener(this);
        ll_rotate_end_4.setOnClickListener(this);
        ll_rotate_end_5.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // If the JSON cannot be parsed, the catch below swallows the exception, so no helpers are
        // created and start() never runs.
        String string = getIntent().getStringExtra("data");
        uid = SharedPreUtil.getString("userid", "");
        try {
            JSONObject jsonObject = new JSONObject(string);
            // getString throws when a key is absent, so all four keys must be present for the
            // screen to start.
            devId = jsonObject.getString("devId");
            devName = jsonObject.getString("devName");
            devModel = jsonObject.getString("devModel");
            battery = jsonObject.getString("battery");
            LogUtil.i("TAG", "------------" + devId + devName + devModel + battery);

            // The config is keyed by the first two characters of the id upper-cased, for example
            // "ab12" gives "AB"; an id shorter than two characters throws here.
            deviceInfo = ConfigDevice.getDeviceConfig(devId.substring(0, 2).toUpperCase());
            naxVideoSdkView = new NaxRotateVideoView(this, devId, devModel, 0, 0, deviceInfo, nax_ap);
            syrerixSdkUtil = new SyrerixSdkUtil();
            naxAudioUtil = new NaxAudioUtil();
            naxWiFiUtil = new NaxWiFiUtil();
            // optString returns an empty string for a missing key, so the default "0" is kept in
            // that case.
            if(!jsonObject.optString("vaitualRecoInfo").isEmpty()){
                vaitualRecoInfo =  jsonObject.optString("vaitualRecoInfo");
            }
            // The live stream starts before the battery is parsed, so a bad battery value still
            // leaves the stream running. It does skip saving isAPVisible.
            start();
            tv_rotate_name.setText(devName);
            // A non-numeric battery string throws in parseInt and jumps to the catch; negative
            // values hide nothing and show nothing.
            if (battery != null && Integer.parseInt(battery) >= 0) {
                tv_rotate_battery.setVisibility(View.VISIBLE);
                iv_rotate_battery.setVisibility(View.VISIBLE);
                // 배터리 잔량 표시
                tv_rotate_battery.setText(String.format("%s%%", battery));
                int i = Integer.parseInt(battery);
                // Icon buckets: 100 gives battery_100, 85 gives battery_80, 19 gives battery_0,
                // and anything above 100 falls into the 80 bucket.
                if (i == 100) {
                    iv_rotate_battery.setImageResource(R.mipmap.battery_100);
                } else if (i >= 80) {
                    iv_rotate_battery.setImageResource(R.mipmap.battery_80);
                } else if (i >= 60) {
                    iv_rotate_battery.setImageResource(R.mipmap.battery_60);
                } else if (i >= 40) {
                    iv_rotate_battery.setImageResource(R.mipmap.battery_40);
                } else if (i >= 20) {
                    iv_rotate_battery.setImageResource(R.mipmap.battery_20);
                } else {
                    iv_rotate_battery.setImageResource(R.mipmap.battery_0);
                }
            }
            // Set to 1 while this screen is live; exit paths reset it to 0.
            SharedPreUtil.saveInt(this, "isAPVisible", 1);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void initListener() {
        // Clips the video surface to the outline supplied by RotateCircleView.
        nax_ap.setOutlineProvider(new RotateCircleView());
        nax_ap.setClipToOutline(true);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_ap_rotate_device;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v, int pos) {
        switch (v.getId()) {
            case R.id.iv_rotate_back:
                // The back icon asks to leave in portrait but only returns to portrait in
                // landscape.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // 세로 화면
                    showBack();
                } else {
                    // 가로 화면
                    setScreen();
                }
                break;
            case R.id.ll_rotate_bottom_1:
            case R.id.ll_rotate_end_1:
                setScreen();
                break;
            case R.id.ll_rotate_bottom_3:
            case R.id.ll_rotate_end_3:
                // The flip counts as on if either twin is selected; both twins, texts and colours
                // are switched together.
                if(!(iv_rotate_img_3.isSelected() || iv_rotate_end_3.isSelected())){
                    iv_rotate_img_3.setSelected(true);
                    iv_rotate_end_3.setSelected(true);
                    deviceSet=4;
                    tv_rotate_name_3.setText(R.string.native_live_rightEar);
                    tv_rotate_end_3.setText(R.string.native_live_rightEar);
                    tv_rotate_name_3.setTextColor(getResources().getColor(R.color.blue));
                    tv_rotate_end_3.setTextColor(getResources().getColor(R.color.blue));
                }else{
                    iv_rotate_img_3.setSelected(false);
                    iv_rotate_end_3.setSelected(false);
                    deviceSet=0;
                    tv_rotate_name_3.setText(R.string.native_live_leftEar);
                    tv_rotate_end_3.setText(R.string.native_live_leftEar);
                    tv_rotate_name_3.setTextColor(getResources().getColor(com.welnolor.sdk.R.color.black));
                    tv_rotate_end_3.setTextColor(getResources().getColor(com.welnolor.sdk.R.color.black));
                }
                // The new value is sent on every tap, turning the flip both on and off.
                syrerixSdkUtil.setDeviceEndoscopeFlip(devId, deviceSet);
                syrerixSdkUtil.setDeviceVideoMirrorFlip(devId, deviceSet);
                break;
            case R.id.ll_rotate_bottom_4:
            case R.id.ll_rotate_end_4:
                if (iv_rotate_end_4.isSelected() || iv_rotate_img_4.isSelected()) {
                    // A stop tap before 7 seconds only shows a toast and leaves the recording
                    // running.
                    if (recodeTime < 7) {
                        // 녹화 시간 부족 안내
                        ToaskUtil.show(this, R.string.view_video_ap_26);
                    } else {
                        iv_rotate_end_4.setSelected(false);
                        iv_rotate_img_4.setSelected(false);
                        naxVideoSdkView.closeRecordHandle();
                        tv_rotate_name_4.setTextColor(getResources().getColor(com.welnolor.sdk.R.color.black));
                        tv_rotate_end_4.setTextColor(getResources().getColor(com.welnolor.sdk.R.color.black));
                        ll_video_recode.setVisibility(View.GONE);
                        recodeCancel();
                    }
                } else {
                    iv_rotate_end_4.setSelected(true);
                    iv_rotate_img_4.setSelected(true);
                    // Recording is written under Config.VideoSavePath, and runRecodeTime starts
                    // the counter from 0 because it calls recodeCancel first.
                    naxVideoSdkView.openRecordHandle(devId, Config.VideoSavePath, deviceInfo);
                    tv_rotate_name_4.setTextColor(getResources().getColor(R.color.blue));
                    tv_rotate_end_4.setTextColor(getResources().getColor(R.color.blue));
                    ll_video_recode.setVisibility(View.VISIBLE);
                    runRecodeTime();
                }
                break;
            case R.id.ll_rotate_bottom_2:
            case R.id.ll_rotate_end_2:
                String path = Config.CACHE_IMG_PATH;
                // An empty returned path means the capture failed; otherwise the toast shows the
                // saved path.
                String tackSuccessVideoScreenShotPath = naxVideoSdkView.takeVideoScreenShot(path);
                ToaskUtil.show(this, tackSuccessVideoScreenShotPath.isEmpty() ? getString(R.string.view_video_shot_f) : getString(R.string.view_video_shot_s) + ":" + tackSuccessVideoScreenShotPath);
                break;
            case R.id.ll_rotate_bottom_5:
            case R.id.ll_rotate_end_5:
                // 회전 이벤트를 지연 전송한 뒤 화면 종료
                ExecutorManager.getInstance().requestDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new AnyEventType("event_device_rotate", 0, ""));
                    }
                }, 800);
                Intent intent = new Intent();
                setResult(112, intent);
                finish();
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    public void flipCancel() {
        if (timerFlip != null) {
            timerFlip.cancel();
            timerFlip = null;
        }
        if (mHandler != null) {
            mHandler.removeMessages(1);
        }
    }

    @SuppressLint("SetTextI18n")
    public void recodeCancel() {
        if (timerRecode != null) {
            timerRecode.cancel();
            timerRecode = null;
        }
        if (mHandler != null) {
            mHandler.removeMessages(2);
        }
        recodeTime = 0;
    }

    @SuppressLint("SetTextI18n")
    public void runFlipTime() {
        flipCancel();
        timerFlip = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                message.obj = "";
                mHandler.sendMessage(message);
            }
        };
        timerFlip.schedule(timerTask, 2000);

    }

    @SuppressLint("SetTextI18n")
    public void runRecodeTime() {
        recodeCancel();
        timerRecode = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 2;
                message.obj = "";
                mHandler.sendMessage(message);
            }
        };
        timerRecode.schedule(timerTask, 1000, 1000);

    }

    // 종료 확인 대화상자
    public void showBack() {
        // Built anew on each call; outside touches do not close it, and only its buttons do.
        tipHomeCommonDialog = new TipHomeCommonDialog(this, "10");
        tipHomeCommonDialog.show();
        // The window exists once show() has run; requireNonNull throws if it is still null.
        Objects.requireNonNull(tipHomeCommonDialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
        tipHomeCommonDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        tipHomeCommonDialog.setCanceledOnTouchOutside(false);
        tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
            @Override
            public void clickCancel() {
                tipHomeCommonDialog.cancel();
            }

            @Override
            public void clickRight() {
                // Sends {"code":502,"target":devId,"content":{"code":224}} to the device before
                // the Wi-Fi link is dropped.
                com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                jsonObject.put("code", 502);
                jsonObject.put("target", devId);
                //content
                com.alibaba.fastjson.JSONObject content1 = new com.alibaba.fastjson.JSONObject();
                content1.put("code", 224);
                jsonObject.put("content", content1);
                syrerixSdkUtil.sendDeviceMessage(devId, jsonObject.toJSONString());

                // WiFi 연결 해제
                if (naxWiFiUtil != null) {
                    // Disconnects from the SSID currently reported as connected.
                    String SSID = Config.getConnectWifiSsid(getActivity());
                    naxWiFiUtil.disconnectWifi(ApRotateDeviceActivity.this, SSID);
                }
                SharedPreUtil.saveInt(ApRotateDeviceActivity.this, "isAPVisible", 0);
                Intent intent = new Intent();
                setResult(112, intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Set before teardown so callbacks already queued on the main thread return early.
        lifecycleEnded = true;
        super.onDestroy();

        // The last frame is captured before the decoder closes, and the connection closes before
        // the cache is cleared and the device unregistered; an exception in any step is swallowed
        // but skips the steps after it.
        try {
            if (naxVideoSdkView != null) {
                // 마지막 화면 캡처 저장
                naxVideoSdkView.takeLastScreenShotFrame(devId, Config.CACHE_IMG_PATH);
                // 비디오 디코더 닫기
                naxVideoSdkView.closeVideoDecoder();
                naxVideoSdkView.setShotIsBig(0);
            }
            if (syrerixSdkUtil != null) {
                // 연결 닫기, 캐시 삭제, 디바이스 등록 해제
                syrerixSdkUtil.closeConnection(devId);
                syrerixSdkUtil.clearCache(devId);
                syrerixSdkUtil.unregisterDevice(devId);
            }
            if (naxAudioUtil != null) {
                naxAudioUtil.stopPlay();
                naxAudioUtil.close();
            }
            recodeCancel();
            flipCancel();
        } catch (Exception ignored) {

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the exit dialog instead of closing; the menu key is consumed and
        // ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 종료 확인
            showBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks the most recent Wi-Fi snapshot on each resume.
        finishIfApDisconnected(WifiStateUtil.latestSnapshot());
    }

    private void finishIfApDisconnected(WifiStateUtil.Snapshot snapshot) {
        // The screen stays only while Wi-Fi is up, not lost and not on a different confirmed
        // network; for example, ssidConfirmed true with nax false finishes, while ssidConfirmed
        // false does not.
        if (snapshot == null) return;
        boolean otherConfirmedNetworkConnected = snapshot.ssidConfirmed && !snapshot.nax;
        if (!snapshot.wifiLost && snapshot.wifiUp && !otherConfirmedNetworkConnected) {
            return;
        }
        SharedPreUtil.saveInt(this, "isAPVisible", 0);
        Intent intent = new Intent();
        setResult(112, intent);
        finish();
    }


    // 디바이스 등록 후 라이브 연결 시작
    public void start() {
        // Both the first start and every restart are refused once the activity is ending.
        if (lifecycleEnded || isFinishing() || isDestroyed()) return;
        // A non-zero result is not treated as failure; the stream setup continues either way.
        int register = syrerixSdkUtil.registerDevice(true, uid, null,
                devId, null,
                null, deviceInfo);
        if (register == 0) {
            LogUtil.i("TAG", "------------  \u6210\u529f");
        }
        // The decoder is opened and bound to this device before any stream data can arrive.
        naxVideoSdkView.openVideoDecoder();
        naxVideoSdkView.setDisplay(devId);

        try {
            // A value that cannot be parsed is ignored and setShotIsBig is not called.
            if(vaitualRecoInfo != null && !vaitualRecoInfo.isEmpty()){
                 if(devId.startsWith("28")){
                     vaitualRecoInfo = "1440";
                 }
                 naxVideoSdkView.setShotIsBig(Integer.parseInt(vaitualRecoInfo));
            }
        }catch (Exception ignored){

        }

        // State changes in this callback are posted to the main thread and rechecked against the
        // lifecycle flags before they run.
        syrerixSdkUtil.setDeviceMessageCallback(devId, new INaxLiveListener() {
            @Override
            public void onLiveStreamStart(MessageBackBean messageBackBean) {
                // 스트림 시작 시 재연결 횟수 초기화
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (lifecycleEnded || isFinishing() || isDestroyed()) return;
                        relinkCount = 0;
                    }
                });
            }

            @Override
            public void onError(final MessageBackBean messageBackBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 최대 2회 재연결 후 실패하면 종료
                        if (lifecycleEnded || isFinishing() || isDestroyed()) return;
                        // Example: the first and second errors each restart the stream, and a
                        // third error finishes the screen; onLiveStreamStart resets the count, so
                        // only consecutive failures add up.
                        if (relinkCount < 2) {
                            relinkCount++;
                            restartLiveStream();
                        } else {
                            SharedPreUtil.saveInt(ApRotateDeviceActivity.this, "isAPVisible", 0);
                            Intent intent = new Intent();
                            setResult(112, intent);
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onDevicePlaybackPhotoData(int remoteMsgId, String jsonString, String base64img) {

            }

            @Override
            public void onDevicePlaybackChannelRegister() {

            }

            @Override
            public void onLiveStreamStop(MessageBackBean messageBackBean) {

            }

            @Override
            public void onDeviceAddress(MessageBackBean messageBackBean) {

            }

            @Override
            public void onDeviceMessage(Map<String, Object> value, String devId) {
                // Messages without a "code" are ignored; the cast assumes the value is an Integer.
                if (value == null || value.get("code") == null) return;
                int code = (int) value.get("code");
                switch (code) {
                    case 216:
                        deviceSet = (int) value.get("mirrorFlip");
                        break;
                    // Code 4 stops audio playback, switches the stream to mode 3, starts G-sensor
                    // listening, marks the flip buttons selected and, 2 seconds later, sends flip
                    // value 4.
                    case 4:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                naxAudioUtil.stopPlay();
                                syrerixSdkUtil.setLiveStreamMode(devId, 3);
                                naxVideoSdkView.setGSensorListen(devId);
                                iv_rotate_img_3.setSelected(true);
                                iv_rotate_end_3.setSelected(true);
                                runFlipTime();
                            }
                        });
                        break;
                }
            }
        });

        // 디바이스 연결
        syrerixSdkUtil.openConnection(devId, SyrerixRtcEngine.apGatewayHost, SyrerixRtcEngine.apGatewayPort, 0, 0f);
        // 오디오 열기
        naxAudioUtil.open(deviceInfo, devId, ApRotateDeviceActivity.this);
    }

    /**
     * Tears the stream down in the same order as onDestroy, then start() registers again and
     * installs a new callback.
     */
    private void restartLiveStream() {
        if (lifecycleEnded || isFinishing() || isDestroyed()) return;
        syrerixSdkUtil.closeConnection(devId);
        syrerixSdkUtil.clearCache(devId);
        syrerixSdkUtil.unregisterDevice(devId);
        start();
    }

}
