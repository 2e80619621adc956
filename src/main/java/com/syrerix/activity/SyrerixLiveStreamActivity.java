/*
 * Runs the live-view screen for one camera device, driving a shared device manager and reacting to
 * the results it posts on EventBus. onCreate reads the request bean, picks the host and port,
 * opens the connection and builds the views. Once permissions are granted, loadData asks the
 * manager to connect. The device-online event requests base info, and the base-info event syncs
 * the buttons and starts the live stream. Buttons send commands and show a loading dialog; the
 * matching device event later hides it and updates the icon. Held PTZ arrows repeat motor commands
 * through a main-looper handler, and the same class also has snapshot saving and H.264 framing
 * helpers that feed a MediaCodec decoder.
 */
package com.syrerix.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixLog;
import com.syrerix.SyrerixSdk;
import com.syrerix.SyrerixUtils;
import com.syrerix.audio.SyrerixAudioManager;
import com.syrerix.bean.SyrerixRequestBean;
import com.syrerix.event.SyrerixAviDataEvent;
import com.syrerix.event.SyrerixDeviceEvent;
import com.syrerix.event.SyrerixServerEvent;
import com.syrerix.sdk.BaseActivity;
import com.syrerix.sdk.R;
import com.syrerix.widget.CircleSpreadView;
import com.syrerix.widget.SyrerixLiveStreamView;
import com.syrerix.widget.SyrerixRecordView;
import com.syrerix.widget.SyrerixTextClockView;
import com.syrerix.SyrerixVideoView;
import com.syrerix.widget.aviplayer.icallback.SelectCallBack;
import com.syrerix.widget.aviplayer.tool.WkAnimationTool;
import com.syrerix.widget.aviplayer.widget.ActionSheetDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.syrerix.media.player.IMediaPlayer;

/**
 * Every device call below passes params.devId, so one instance drives exactly the device named in
 * the request bean it was started with.
 */
public class SyrerixLiveStreamActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "Syrerix";

    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 480;

    // 时间间隔
    private static final int TIME_INTERNAL = 66;
    private static final int MAX_BUFFER_LENGTH = 100000;
    // 单个帧数据最大值
    private static final int MAX_FRAME_BUFFER_LENGTH = 200000;
    /**
     * findHead starts scanning for a start code at this offset, so bytes before it are never
     * treated as a frame boundary.
     */
    private static final int HEAD_OFFSET = 512;  //视频数据头信息偏移量

    // iot通讯参数
    private static final String PARAMS = "params";
    /**
     * Id of the most recently clicked view. onDeviceEvent reads it when base info arrives and
     * skips starting the live stream if the last click was the settings button.
     */
    private int btnId;
    /**
     * Chosen once in onCreate from the request bean or the AP gateway settings, and reused by
     * every loadData retry.
     */
    private String host;
    private int port;
    private Context context;
    /**
     * Counts frames queued to the decoder; onFrame multiplies it by TIME_INTERNAL to build each
     * input buffer's presentation time.
     */
    private int mCount;
    /**
     * Decoder used by onFrame; it must already be configured and started before onFrame runs.
     */
    private MediaCodec mCodec;

    // 请求权限
    private static final int REQUEST_CODE_PERMISSION = 3388;
    // 相机回放选中
    private static final int REQUEST_CODE_PLAYBACK = 888;
    // 设备设置页请求码
    private static final int REQUEST_CODE_DEVICE_SETTING = 999;

    // TextureView 事件
    private final View.OnTouchListener tvTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only ACTION_DOWN toggles the bars, and returning false leaves the event unconsumed.
            // Each tap flips isHide, so the boolean passed to both animations alternates from one
            // tap to the next.
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                SyrerixLog.d(TAG, "onTouch= ACTION_DOWN " + action);
                if (!isHide) {
                    WkAnimationTool.switchViewStateAtTopDirection(layoutTop, 200, true);
                    WkAnimationTool.switchViewStateAtBottomDirection(layoutBottom, 200, true);
                } else {
                    WkAnimationTool.switchViewStateAtTopDirection(layoutTop, 200, false);
                    WkAnimationTool.switchViewStateAtBottomDirection(layoutBottom, 200, false);
                }
                isHide = !isHide;
            }
            return false;
        }
    };

    // 布局相关
    private RelativeLayout layoutContainer;
    /**
     * Receives the device id in initViews before any listener is attached.
     */
    private SyrerixLiveStreamView videoView;
    private LinearLayout layoutTop;
    private LinearLayout layoutBottom;
    private RelativeLayout btnBack;
    private ImageView btnFullScreen;
    private ImageView btnPlayPause;
    private LinearLayout buttons;
    private RelativeLayout btnShortCut;
    private ImageView imgSavePic;
    private RelativeLayout btnHd;
    private ImageView imgHd;
    private RelativeLayout btnSpeaker;
    private ImageView imgVoice;
    private RelativeLayout btnIrLed;
    private ImageView imgIrLed;
    private RelativeLayout btnInstLed;
    private ImageView imgInstLed;
    private RelativeLayout btnRecord;
    private ImageView imgVideo;
    private RelativeLayout btnMultiple;
    private ImageView imgMultiple;
    private RelativeLayout btnFlip;
    private ImageView imgFlip;
    private LinearLayout btnPlayback;
    private LinearLayout btnPlaybackPtz;

    // 判断当前是否全屏
    private boolean isFullScreen;
    // 判断当前界面是隐藏标题和控制栏
    private boolean isHide;

    /**
     * Filled from the video_level array each time the quality sheet opens; the sheet listener
     * indexes into it.
     */
    private String[] videoLevels;
    private ConstraintLayout ptzLayout;
    private ImageView btnPtzUp;
    private ImageView btnPtzDown;
    private ImageView btnPtzLeft;
    private ImageView btnPtzRight;
    private ImageView btnPtzCentral;

    /**
     * Delay in milliseconds between repeated motor commands while a direction arrow is held.
     */
    private static final long PTZ_INTERVAL = 80;
    /**
     * These four flags keep direction presses mutually exclusive: each arrow's listener ignores
     * touches while any other flag is set.
     */
    private boolean isUpPressing;
    private boolean isDownPressing;
    private boolean isLeftPressing;
    private boolean isRightPressing;
    /**
     * Created in onCreate on the main looper; cleared in onPause and on every arrow release.
     */
    private PtzHandler ptzPressHandler;

    private SyrerixTextClockView clockView;
    private SyrerixRecordView recordView;
    private ConstraintLayout btnPtzSpeaker;
    private CircleSpreadView circleSpreadView;

    // 选中清晰度
    private final ActionSheetDialog.OnSheetItemClickListener onSheetItemClickListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onClick(int which) {
            // which is treated as 1-based: tapping the first sheet item (which = 1) sends grade 0
            // and logs videoLevels[0]. The icon is updated only when the 1001 or 1000 device event
            // arrives.
            int speedGrade = which - 1;
            SyrerixLog.d(TAG, "选中：which=" + which + "  " + videoLevels[speedGrade]);
            showLoadDialog();
            SyrerixDeviceManager.instance().setDeviceVideoHD(speedGrade, params.devId);
        }
    };

    // 选中 停控录像
    private final SelectCallBack onSelectRecordMode = new SelectCallBack() {
        @Override
        public void setSelectedCallBack(int i, String s) {
            SyrerixLog.i(TAG, "点击了录像设置的 " + i);
            // The loading dialog stays up until the next device event, because onDeviceEvent hides
            // it first thing for every event.
            showLoadDialog();
            SyrerixDeviceManager.instance().setDeviceSdcardRecordMode(i, params.devId);
        }
    };

    // 选中 侦警频率
    private final SelectCallBack onSelectActionDetectFreq = new SelectCallBack() {
        @Override
        public void setSelectedCallBack(int i, String s) {
            SyrerixLog.i(TAG, "点击了警报频率的 " + i);
            showLoadDialog();
            // i is passed straight through as the grade, with no offset, unlike the quality sheet.
            SyrerixDeviceManager.instance().setDeviceSdcardActionDetectGrade(i, params.devId);
        }
    };

    // 切换开关
    private final CompoundButton.OnCheckedChangeListener onCheckedActionDetectListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SyrerixLog.i(TAG, "点击了切换移动侦测警报开关" + isChecked);
            showLoadDialog();
            // The checked state maps to 1 and the unchecked state to 0.
            SyrerixDeviceManager.instance().setDeviceSdcardActionDetectStatus(isChecked ? 1 : 0, params.devId);
        }
    };

    // 删除设备点击
    private final View.OnClickListener delDevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Confirm dismisses the dialog and shows the loading indicator; cancel only dismisses.
            // No device call is made from either button.
            showAlertDialog(context.getString(R.string.dlg_if_del_device),
                    context.getString(R.string.dlg_confirm),
                    (dialog, which) -> {
                dialog.cancel();
                showLoadDialog();
            }, context.getString(R.string.dlg_cancel), (dialog, which) -> dialog.cancel());
        }
    };

    /**
     * The bean is stored under the PARAMS key and read back in onCreate with getSerializableExtra.
     * The caller's requestCode is what it later receives with the close result.
     */
    public static void intentTo(Activity from, SyrerixRequestBean param, int requestCode) {
        SyrerixLog.d(TAG, "intentTo直播页面");
        Intent intent = new Intent(from, SyrerixLiveStreamActivity.class);
        intent.putExtra(PARAMS, param);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is set before super.onCreate, so it is already true while the base class
        // initializes.
        SyrerixVideoView.isLiving = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syrerix_livestream);
        context = this;

        // Registered before any connection call, so that events posted in answer to openConnection
        // or connectDevice reach the subscriber methods below.
        EventBus.getDefault().register(this);
        // Everything after this line dereferences params, so the intent must carry the bean under
        // PARAMS.
        params = (SyrerixRequestBean) getIntent().getSerializableExtra(PARAMS);
        // AP mode talks to the device directly at the AP gateway setting; otherwise the server given in
        // the request is used.
        if (!params.isApMode) {
            host = params.serverIp;
            port = params.serverPort;
        } else {
            host = com.syrerix.rtc.SyrerixRtcEngine.apGatewayHost;
            port = com.syrerix.rtc.SyrerixRtcEngine.apGatewayPort;
        }
        // The album path and the open connection are set up before the views exist; the actual
        // connect happens later, in loadData.
        SyrerixDeviceManager.instance().setAlbumPath(context, params.path);
        SyrerixDeviceManager.instance().openConnection(params.devId);
        initViews();
        initViewListener();
        // Must exist before any arrow touch, since the touch listeners post straight to it.
        ptzPressHandler = new PtzHandler(getMainLooper());
        // When permission is still missing, a request dialog is shown and loadData runs from
        // onRequestPermissionsResult instead.
        if (checkSelfPermissions()) {
            loadData();
        }
    }

    @Override
    protected void onDestroy() {
        SyrerixLog.d(TAG, "直播页面销毁断开服务");
        // Tears down in reverse order of setup: disconnect, close the connection, unregister the
        // device, then stop receiving EventBus events.
        SyrerixDeviceManager.instance().disconnectDevice(params.devId);
        SyrerixDeviceManager.instance().closeConnection(params.devId);
        SyrerixDeviceManager.instance().unregisterDevice(params.devId);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops any repeating motor command if the screen is left while an arrow is still held.
        ptzPressHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results return early, so super.onActivityResult is not called for them.
        if (RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            // Both the playback and settings screens come back to a live view that has to be
            // restarted; the loading dialog hides at the next device event.
            case REQUEST_CODE_PLAYBACK:
                SyrerixLog.d(TAG, "从回放页跳转回来");
                showLoadDialog();
                SyrerixDeviceManager.instance().startDeviceLiveStream(params.devId);
                break;
            case REQUEST_CODE_DEVICE_SETTING:
                SyrerixLog.d(TAG, "从设备设置页跳转回来");
                showLoadDialog();
                SyrerixDeviceManager.instance().startDeviceLiveStream(params.devId);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Mismatched arrays end handling with nothing loaded.
        if (permissions.length != grantResults.length) {
            SyrerixLog.e(TAG, "权限列表长度跟授权结果列表长度不一致");
            return;
        }
        // Counts granted entries. Data is loaded only when every result is granted; a denial that
        // has a rationale to show also sets the close result.
        int count = 0;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                ++count;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) { // 好好教育下用户，不给权限的结果
                SyrerixLog.d(TAG, "好好教育下用户，不给权限的结果");
                setCloseResult();
            } else {
                showShortToast(context.getString(R.string.msg_permission));
            }
        }
        // 如果每个权限都允许，则加载数据
        if (grantResults.length == count) {
            // With empty arrays, count and length are both 0, so loadData runs.
            loadData();
        }
    }

    @Override
    public void onClick(View view) {
        // Kept in a field because onDeviceEvent checks it later.
        btnId = view.getId();
        if (btnId == R.id.btn_back) {
            // In full screen, back only leaves full screen. Otherwise it refuses while a local
            // recording runs, and closes the connection when none does.
            if (!isFullScreen) {
                if (SyrerixDeviceManager.instance().isLocalRecording(params.devId)) {
                    showShortToast(getResources().getString(R.string.common_record_not_finish));
                } else {
                    closeConnection();
                }
            } else {
                exitFullScreen();
            }
        } else if (btnId == R.id.btn_setting) {
            SyrerixDeviceSettingActivity.intentTo(this, REQUEST_CODE_DEVICE_SETTING);
        } else if (btnId == R.id.btn_share) {
            showShortToast(context.getString(R.string.living_developing));
        } else if (btnId == R.id.btn_full_screen) {
            if (!isFullScreen) {
                showShortToast(context.getString(R.string.common_enter_fullscreen));
                enterFullScreen();
            } else {
                showShortToast(context.getString(R.string.common_exit_fullscreen));
                exitFullScreen();
            }
        } else if (btnId == R.id.btn_play || btnId == R.id.btn_play_pause) {
            // 不处理
        } else if (btnId == R.id.btn_short_cut) {
            takeLiveStreamScreenShot();
        } else if (btnId == R.id.btn_record) {
            // 录像开始和结束
            if (!imgVideo.isSelected()) {
                // The icon is selected right away on start. On stop it stays selected until
                // onAviDataEvent receives type 1 and clears it.
                SyrerixDeviceManager.instance().startLocalRecord(params.path, params.devId);
                imgVideo.setSelected(true);
                showShortToast(context.getString(R.string.common_record_start));
                recordView.showRecordAnimation();
            } else {
                SyrerixDeviceManager.instance().stopLocalRecord(params.devId);
            }
        } else if (btnId == R.id.btn_speaker) {
            // imgVoice starts selected (see initViews), so the first tap passes true and turns
            // audio playback and the speakerphone on. uiSetSpeakerButton then inverts the icon, so
            // the next tap passes false.
            uiSetSpeakerButton(imgVoice.isSelected());
        } else if (btnId == R.id.btn_ir_led) { // 红外灯开关
            showLoadDialog();
            // The new state is the inverse of the icon's state: selected sends 0, unselected sends
            // 1. The icon itself changes only on event 1002.
            int status = imgIrLed.isSelected() ? 0 : 1;
            SyrerixDeviceManager.instance().setDeviceIrLed(status, params.devId);
        } else if (btnId == R.id.btn_inst_led) { // 设备指示等开关
            showLoadDialog();
            // Same inversion as the IR LED; the icon follows event 1006.
            int status = !imgInstLed.isSelected() ? 1 : 0;
            SyrerixDeviceManager.instance().setDeviceInstLed(status, params.devId);
        } else if (btnId == R.id.btn_multiple) { // 倍率放大，不处理
        } else if (btnId == R.id.btn_flip) {
            showLoadDialog();
            // No state is passed; the resulting flip code comes back through event 1009.
            SyrerixDeviceManager.instance().setDeviceVideoFlipUpDown(params.devId);
        } else if (btnId == R.id.btn_hd) {
            showActionSheetDialog(context);
        } else if (btnId == R.id.btn_playback || btnId == R.id.btn_playback_ptz) {
            // An SD status of 0 blocks playback with a toast; any other value opens the player
            // screen for REQUEST_CODE_PLAYBACK.
            if (SyrerixDeviceManager.instance().getDeviceSdDevStatus(params.devId) == 0) {
                showShortToast(getResources().getString(R.string.msg_no_sdcard));
            } else {
                showLoadDialog();
                SyrerixDeviceManager.instance().setPlaybackFromLive(params.devId);
                SyrerixPlayerActivity.intentTo(SyrerixLiveStreamActivity.this, REQUEST_CODE_PLAYBACK);
            }
        } else if (btnId == R.id.btn_ptz_central) {
            // Calibration is refused while the device reports patrolling.
            if (SyrerixDeviceManager.instance().isPatrolling(params.devId)) {
                showShortToast(getResources().getString(R.string.msg_patrolling));
            } else {
                SyrerixDeviceManager.instance().setDeviceMotorCalibrate(params.devId);
            }
        } else {
            SyrerixLog.v(TAG, "");
        }
    }

    @Override
    public void onBackPressed() {
        SyrerixLog.d(TAG, "直播页面侦测到回退键事件");
        // While recording, super.onBackPressed is not called, so back does nothing but show the
        // toast. Unlike btn_back, this path also closes the connection when in full screen.
        if (SyrerixDeviceManager.instance().isLocalRecording(params.devId)) {
            showShortToast(getResources().getString(R.string.common_record_not_finish));
        } else {
            closeConnection();
            super.onBackPressed();
        }
    }

    private boolean checkSelfPermissions() {
        boolean granted = true;
        // Below API 23 the result is always true. Only RECORD_AUDIO decides whether to ask, but
        // the request covers all three permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
            }
        }
        return granted;
    }

    private void loadData() {
        showLoadDialog();
        // The reply comes back as a device event (code 1 when the device is online) or as a server
        // event on failure.
        SyrerixDeviceManager.instance().connectDevice(host, port, params.devId);
    }

    private void closeConnection() {
        // 关闭服务提取转跳带回数据
        takeLastScreenShotFrame();
        // The last frame is written out before the disconnect, while the manager still has the
        // device's data.
        SyrerixDeviceManager.instance().disconnectDevice(params.devId);

        setCloseResult();
    }

    private void initViews() {
        layoutContainer = (RelativeLayout) findViewById(R.id.layout_container);
        // The device id is given to the view before listeners are set and before any stream
        // starts.
        videoView = (SyrerixLiveStreamView) findViewById(R.id.video_view);
        // 传递设备ID
        videoView.setDeviceId(params.devId);
        layoutTop = (LinearLayout) findViewById(R.id.layout_top);
        btnBack = (RelativeLayout) findViewById(R.id.btn_back);
        layoutBottom = (LinearLayout) findViewById(R.id.layout_bottom);
        btnPlayPause = (ImageView) findViewById(R.id.btn_play_pause);
        btnFullScreen = (ImageView) findViewById(R.id.btn_full_screen);
        buttons = (LinearLayout) findViewById(R.id.buttons);
        btnShortCut = (RelativeLayout) buttons.findViewById(R.id.btn_short_cut);
        imgSavePic = (ImageView) btnShortCut.findViewById(R.id.imgSavePic);
        btnSpeaker = (RelativeLayout) buttons.findViewById(R.id.btn_speaker);
        imgVoice = (ImageView) btnSpeaker.findViewById(R.id.imgVoice);
        // Starts selected, so uiSetSpeakerButton's first call receives true.
        imgVoice.setSelected(true);
        btnIrLed = (RelativeLayout) buttons.findViewById(R.id.btn_ir_led);
        imgIrLed = (ImageView) btnIrLed.findViewById(R.id.imgIrLed);
        btnInstLed = (RelativeLayout) buttons.findViewById(R.id.btn_inst_led);
        imgInstLed = (ImageView) btnInstLed.findViewById(R.id.imgInstLed);
        btnRecord = (RelativeLayout) buttons.findViewById(R.id.btn_record);
        imgVideo = (ImageView) btnRecord.findViewById(R.id.imgVideo);
        btnMultiple = (RelativeLayout) buttons.findViewById(R.id.btn_multiple);
        imgMultiple = (ImageView) btnMultiple.findViewById(R.id.imgMultiple);
        btnFlip = (RelativeLayout) buttons.findViewById(R.id.btn_flip);
        imgFlip = (ImageView) btnFlip.findViewById(R.id.imgFlip);
        btnHd = (RelativeLayout) buttons.findViewById(R.id.btn_hd);
        imgHd = (ImageView) btnHd.findViewById(R.id.imgHd);
        btnPlayback = (LinearLayout) findViewById(R.id.btn_playback);
        btnPlaybackPtz = (LinearLayout) findViewById(R.id.btn_playback_ptz);

        ptzLayout = (ConstraintLayout) findViewById(R.id.ptz);
        btnPtzUp = (ImageView) ptzLayout.findViewById(R.id.btn_ptz_up);
        btnPtzDown = (ImageView) ptzLayout.findViewById(R.id.btn_ptz_down);
        btnPtzLeft = (ImageView) ptzLayout.findViewById(R.id.btn_ptz_left);
        btnPtzRight = (ImageView) ptzLayout.findViewById(R.id.btn_ptz_right);
        btnPtzCentral = (ImageView) ptzLayout.findViewById(R.id.btn_ptz_central);
        btnPtzSpeaker = (ConstraintLayout) findViewById(R.id.btn_ptz_speaker);
        circleSpreadView = (CircleSpreadView) btnPtzSpeaker.findViewById(R.id.nax_circle_spread);
        // 隐藏指示灯和倍率开关
        btnInstLed.setVisibility(View.GONE);
        btnMultiple.setVisibility(View.GONE);

        // 有SD卡
        if (SyrerixDeviceManager.instance().getDeviceAllowSDCard(params.devId)) {
            // 无PTZ, 无对讲
            if (!SyrerixDeviceManager.instance().getDevicePtzFlag(params.devId)
                    && !SyrerixDeviceManager.instance().getDeviceRecordMute(params.devId)) {
                // With an SD card, the standalone playback button is used only when the device has
                // neither PTZ nor the record-mute flag; otherwise the playback button inside the
                // PTZ area is used. Without an SD card, neither visibility is changed here.
                btnPlayback.setVisibility(View.VISIBLE);
                btnPlaybackPtz.setVisibility(View.GONE);
            } else {
                btnPlayback.setVisibility(View.GONE);
                btnPlaybackPtz.setVisibility(View.VISIBLE);
            }
        }
        // The PTZ panel is shown exactly when the device's PTZ flag is set.
        if (!SyrerixDeviceManager.instance().getDevicePtzFlag(params.devId)) {
            ptzLayout.setVisibility(View.GONE);
        } else {
            ptzLayout.setVisibility(View.VISIBLE);
        }
        // The talk button is shown only when the record-mute flag is true; onSpeakerTouch checks
        // the same flag before recording.
        if (!SyrerixDeviceManager.instance().getDeviceRecordMute(params.devId)) {
            btnPtzSpeaker.setVisibility(View.GONE);
        } else {
            btnPtzSpeaker.setVisibility(View.VISIBLE);
        }

        clockView = (SyrerixTextClockView) findViewById(R.id.rtc_clock);
        recordView = (SyrerixRecordView) findViewById(R.id.v_record);
    }

    private void initViewListener() {
        // Every click handler funnels into onClick, which dispatches on the view id.
        videoView.setOnTouchListener(tvTouchListener);

        btnBack.setOnClickListener(this);
        btnPlayPause.setOnClickListener(this);
        btnFullScreen.setOnClickListener(this);

        btnShortCut.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnSpeaker.setOnClickListener(this);
        btnIrLed.setOnClickListener(this);
        btnMultiple.setOnClickListener(this);
        btnInstLed.setOnClickListener(this);
        btnFlip.setOnClickListener(this);
        btnHd.setOnClickListener(this);
        btnPlayback.setOnClickListener(this);

        // The arrows use touch listeners rather than clicks so that holding a button can keep
        // sending motor commands until release.
        btnPtzUp.setOnTouchListener(onUpTouch);
        btnPtzDown.setOnTouchListener(onDownTouch);
        btnPtzLeft.setOnTouchListener(onLeftTouch);
        btnPtzRight.setOnTouchListener(onRightTouch);
        btnPtzSpeaker.setOnTouchListener(onSpeakerTouch);
        btnPtzCentral.setOnClickListener(this);
        btnPlaybackPtz.setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
    }

    private void showActionSheetDialog(Context context) {
        // Reloaded each time the sheet opens, so the listener always indexes the array that built
        // the items.
        videoLevels = getResources().getStringArray(R.array.video_level);
        ActionSheetDialog dialog = new ActionSheetDialog(context);
        dialog.builder();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Items are added in array order, and the listener relies on that order to turn the sheet
        // index into a grade.
        for (String level : videoLevels) {
            dialog.addSheetItem(level, ActionSheetDialog.SheetItemColor.Blue, onSheetItemClickListener);
        }
        dialog.show();
    }

    // 截取View图像
    private Bitmap getBitmap(View view) {
        Bitmap bitmap;
        // For a TextureView, the current frame is copied out first and the view is then drawn on
        // top of it. Other views are drawn into a new ARGB_8888 bitmap of their own size, and
        // createBitmap throws if either side is zero.
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            bitmap = textureView.getBitmap();
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            canvas.setBitmap(null);
        } else {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            canvas.setBitmap(null);
        }

        return bitmap;
    }

    private static final String DEVICE_AP_HOST = "192.168.169.1";
    private static final int DEVICE_AP_PORT = 6123;

    private void takeLastScreenShotFrame() {
        // Needs both a device id and a target directory; otherwise a toast is shown. A null frame
        // returns silently with nothing written.
        if (!TextUtils.isEmpty(params.devId) && !TextUtils.isEmpty(params.path)) {
            byte[] dataFrame = SyrerixDeviceManager.instance().getDeviceLastJpgFrame(params.devId);
            if (dataFrame == null) {
                return;
            }
            RandomAccessFile raf = null;
            try {
                // Base64编码
                byte[] syrerixJpgFrame = Base64.encode(dataFrame, Base64.NO_WRAP);
                // The file name is the device id itself, so each close overwrites the same file
                // for that device.
                String imgFileName = params.path + File.separator + params.devId;
                File file = new File(imgFileName);
                // Deleting first matters because RandomAccessFile in rw mode does not truncate. A
                // shorter new payload would otherwise leave bytes of the old one at the end.
                if (file.exists()) {
                    file.delete();
                }
                // The content stored is Base64 text, not raw JPEG; for example, a 3-byte frame
                // becomes 4 characters. NO_WRAP keeps it on a single line.
                raf = new RandomAccessFile(file, "rw");
                raf.seek(0);
                raf.write(syrerixJpgFrame);
                raf.close();
            } catch (IOException e) {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ignored) {
                    }
                }
                // The error is only toasted; closeConnection still goes on to disconnect.
                showShortToast("take last screenshot fail:" + e.getLocalizedMessage());
            }
        } else {
            showShortToast("非法参数");
        }
    }

    private void takeLiveStreamScreenShot() {
        if (!TextUtils.isEmpty(params.devId) && !TextUtils.isEmpty(params.path)) {
            FileOutputStream fos = null;
            // Unlike takeLastScreenShotFrame, the raw JPEG bytes are written with no Base64 step.
            byte[] dataFrame = SyrerixDeviceManager.instance().getDeviceLastJpgFrame(params.devId);
            if (dataFrame == null) {
                return;
            }
            long currentTimeMillis = System.currentTimeMillis();
            Date date = new Date(currentTimeMillis);
            // Names have one-second resolution, so two shots in the same second share a name and
            // the second one replaces the first.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String name = format.format(date);
            try {
                // No separator is added between params.path and album, so params.path is expected
                // to end with one. The album directory must already exist, or FileOutputStream
                // throws and the toast is shown.
                File file = new File(params.path + "album" + File.separator + name + ".jpg");
                fos = new FileOutputStream(file);
                fos.write(dataFrame);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
                showShortToast("take screenshot fail:" + e.getLocalizedMessage());
                return;
            }
            // 将快照纪录传递给设备数据文件中
            SyrerixDeviceManager.instance().saveScreenShotRecord(name, params.devId, currentTimeMillis);
            // 音频播放事件
            SyrerixSdk.instance().playScreenShotAudio();
        } else {
            showShortToast("非法参数");
        }
    }

    private void exitFullScreen() {
        isFullScreen = false;
        // Restores the container to a fixed height of 240dp at full width; setNotFullScreenConfig
        // handles the rest.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SyrerixUtils.dp2px(context, 240f));
        layoutContainer.setLayoutParams(layoutParams);
        setNotFullScreenConfig();
    }

    private void enterFullScreen() {
        // Guarded, so a second call while already in full screen changes nothing; exitFullScreen
        // has no such guard.
        if (isFullScreen) {
            return;
        }
        isFullScreen = true;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutContainer.setLayoutParams(layoutParams);
        setFullScreenConfig();
    }

    /**
     * 开关语音等操作
     */
    private void uiSetSpeakerButton(boolean set) {
        if (set) {
            // true starts playback and false stops it, and the speakerphone follows the same
            // value.
            SyrerixDeviceManager.instance().startAudioPlay();
        } else {
            SyrerixDeviceManager.instance().stopAudioPlay();
        }
        SyrerixAudioManager.instance().setSpeakerPhoneOn(set);
        // The icon takes the opposite of the value passed, so a selected icon means audio is
        // currently off.
        imgVoice.setSelected(!set);
    }

    private void uiSetSpeedGradeStatus(int status) {
        // Grades 0, 1 and 2 pick the three quality icons. Any other value leaves the current icon
        // unchanged.
        switch (status) {
            case 0:
                imgHd.setImageResource(R.mipmap.ic_vga_pressed);
                break;
            case 1:
                imgHd.setImageResource(R.mipmap.ic_hd_pressed);
                break;
            case 2:
                imgHd.setImageResource(R.mipmap.ic_fhd_pressed);
                break;
        }
    }

    private void uiSetIrLedStatus(int status) {
        imgIrLed.setSelected((status == 0 ? false : true));
    }

    private void uiSetInstLedStatus(int status) {
        imgInstLed.setSelected((status == 0 ? false : true));
    }

    // 图像翻转
    private void uiSetVideoFlip(int flipCode) {
        // Only flip code 4 marks the flip icon selected; every other code clears it.
        boolean isTransform = flipCode == 4;
        imgFlip.setSelected(isTransform);
    }

    private Bitmap getBitmapFromAsset() {
        AssetManager am = context.getAssets();
        InputStream inputStream;
        try {
            // Opens a fixed path inside the app's assets. A failure is logged and returns null.
            inputStream = am.open("apps/__UNI__XXXXXXX/www/static/images/weChat_qrCode.jpg");

        } catch (IOException e) {
            SyrerixLog.e(TAG, e.getLocalizedMessage());
            return null;
        }
        // decodeStream returns null if the data is not a decodable image.
        return BitmapFactory.decodeStream(inputStream);
    }

    /**
     * 保存方法
     */
    private void saveBitmap(Bitmap bitmap) {
        // Saves under the fixed name syrerix.jpg, so each save replaces the previous one. Below
        // API 29 the file is written directly and announced to the media scanner; from 29 on it
        // goes through MediaStore.
        String path;

        String brand = Build.BRAND;
        // The first brand check is case-sensitive and the second is not; both lead to the same
        // DCIM/Camera path.
        if (brand.equals("xiaomi")) {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/syrerix.jpg";
        } else if (brand.equalsIgnoreCase("Huawei")) {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/syrerix.jpg";
        } else {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/syrerix.jpg";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            SyrerixLog.v("saveBitmap brand", "" + brand);
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream out;
            try {
                out = new FileOutputStream(file);
                // Encoded as JPEG at quality 90. If compress fails, nothing is registered, but the
                // scan broadcast below is still sent.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    out.flush();
                    out.close();
                    // 保存图片后通知更新图库数据库
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // This branch is only reached below API 29, so insertImage registers a
                        // copy of the written file with the gallery.
                        MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), "syrerix.jpg", null);
                    } else {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            } catch (FileNotFoundException e) {
                // Either failure returns before the scan broadcast, so the gallery is not told
                // about a file that was not written.
                SyrerixLog.e("FileNotFoundException", "FileNotFoundException:" + e.getMessage().toString());
                e.printStackTrace();
                return;
            } catch (Exception e) {
                SyrerixLog.e("IOException", "IOException:" + e.getMessage());
                e.printStackTrace();
                return;
            }
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
        } else {
            saveSignImage("syrerix.jpg", bitmap);
        }
    }

    //android 10保存照片时候
    private void saveSignImage(String signName, Bitmap bitmap) {
        try {
            ContentValues values = new ContentValues();
            // DISPLAY_NAME comes from the caller. Each call inserts a new row rather than
            // replacing an existing one.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, signName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH places the image under DCIM in shared storage on API 29 and later.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/");
            } else {

                values.put(MediaStore.Images.Media.DATA, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
            }
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/JPEG");
            // insert returns null when the row cannot be created, and the image is then skipped.
            // Exceptions are caught and dropped, so the caller cannot tell whether the save
            // succeeded.
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                OutputStream outputStream = getContentResolver().openOutputStream(uri);
                if (outputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.flush();
                    outputStream.close();
                }
            }
        } catch (Exception e) {

        }
    }

    // 服务事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(SyrerixServerEvent event) {
        // Code 1 is a connection failure, 103 a request timeout, and 104 carries a message string
        // in event.obj. All other codes are ignored.
        switch (event.code) {
            case 1:
                // The clock is stopped, then a dialog offers a retry, which calls loadData with
                // the same host and port, or a cancel, which calls closeConnection.
                SyrerixLog.w(TAG, "p2p发生错误");
                clockView.stopRefreshTime();
                Resources resources = context.getResources();
                showAlertDialog(resources.getString(R.string.dlg_connect_fail),
                        resources.getString(R.string.dlg_retry),
                        (dialog, which) -> loadData(),
                        resources.getString(R.string.dlg_cancel),
                        (dialog, which) -> closeConnection());
                break;
            case 103:
                SyrerixLog.d(TAG, "请求超时");
                showShortToast(context.getString(R.string.common_request_timeout));
                break;
            case 104:
                // Only this case hides the loading dialog; a timeout leaves it up.
                hideLoadDialog();
                showShortToast((String) event.obj);
                break;
            default:
                break;
        }
    }

    // 设备事件, 直播画面相关
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(SyrerixDeviceEvent event) {
        // Every device event hides the loading dialog first. This is how each button's pending
        // state ends, whatever the code.
        hideLoadDialog();
        String devId;
        switch (event.code) {
            case 1:
                devId = (String) event.obj;
                SyrerixLog.i(TAG, devId + "设备上线");
                // The clock starts when the device comes online. Base info is requested next, and
                // its answer arrives as code 1000.
                clockView.startRefreshTime();
                SyrerixDeviceManager.instance().getDeviceBaseInfo(devId);
                break;
            case 1000:
                SyrerixLog.i(TAG, "直播页——收到设备基本信息");
                // 更新ui信息
                int irLedStatus = SyrerixDeviceManager.instance().getDeviceIrLed(params.devId);
                int speedGrade = SyrerixDeviceManager.instance().getDeviceSpeedGrade(params.devId);
                int instLedStatus = SyrerixDeviceManager.instance().getDeviceInstLed(params.devId);
                int flipCode = SyrerixDeviceManager.instance().getDeviceMirrorFlipCode(params.devId);
                uiSetIrLedStatus(irLedStatus);
                uiSetSpeedGradeStatus(speedGrade);
                uiSetInstLedStatus(instLedStatus);
                uiSetVideoFlip(flipCode);
                // After returning from settings, the stream is restarted in onActivityResult
                // instead, so it is not started a second time here.
                if (btnId != R.id.btn_setting) {
                    // 开启直播
                    SyrerixDeviceManager.instance().startDeviceLiveStream(params.devId);
                }
                break;
            case 1002:
                // Codes 1002, 1006, 1001 and 1009 each refresh one control from the manager's
                // cached value after the matching command.
                irLedStatus = SyrerixDeviceManager.instance().getDeviceIrLed(params.devId);
                SyrerixLog.i(TAG, "设备红外灯开关状态");
                uiSetIrLedStatus(irLedStatus);
                break;
            case 1006:
                SyrerixLog.i(TAG, "设备指示灯开关状态");
                instLedStatus = SyrerixDeviceManager.instance().getDeviceInstLed(params.devId);
                uiSetInstLedStatus(instLedStatus);
                break;
            case 1001:
                SyrerixLog.i(TAG, "设备视频等级速率");
                speedGrade = SyrerixDeviceManager.instance().getDeviceSpeedGrade(params.devId);
                uiSetSpeedGradeStatus(speedGrade);
                break;
            case 2004:
                devId = (String) event.obj;
                SyrerixLog.i(TAG, devId + " 设备AVI流开启");
                // Hides the dialog again; onDeviceEvent already did so on entry.
                hideLoadDialog();
                break;
            case 2005:
                devId = (String) event.obj;
                SyrerixLog.i(TAG, devId + "设备AVI流停止");
                break;
            case 1009:
                flipCode = SyrerixDeviceManager.instance().getDeviceMirrorFlipCode(params.devId);
                uiSetVideoFlip(flipCode);
                break;
            default:
                break;
        }
    }

    // AVI 事件 直播界面的录像设置
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAviDataEvent(SyrerixAviDataEvent event) {
        switch (event.type) {
            case 1:
                // Type 1 means the recording stopped: the duration is reset to 0, the record icon
                // cleared and the animation hidden. Type 2 only updates the shown duration.
                recordView.setRecordDuration(0);
                imgVideo.setSelected(false);
                showShortToast(context.getString(R.string.common_record_stop));
                recordView.hideRecordAnimation();
                break;
            case 2:
                // Taken from the event and shown as is; nothing here converts its unit.
                int duration_time = event.aviRecordDuration;
                recordView.setRecordDuration(duration_time);
                break;
            default:
                break;
        }
    }

    /**
     * Running total of bytes passed to processH264Data, used only in the log.
     */
    private int h264Read = 0;
    /**
     * Number of valid bytes at the start of framebuffer; new data is appended here.
     */
    private int frameOffset = 0;
    /**
     * Holds one or more NAL units until a following start code marks where a frame ends.
     */
    private byte[] framebuffer = new byte[MAX_FRAME_BUFFER_LENGTH];
    private boolean readFlag = true;

    private boolean onFrame(byte[] buf, int offset, int length) {
        SyrerixLog.e(TAG, "onFrame start");
        SyrerixLog.e(TAG, "onFrame Thread:" + Thread.currentThread().getId());
        // The input buffer array is fetched before dequeueing, since the dequeued index selects
        // from it.
        ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
        // Get input buffer index
        int inputBufferIndex = mCodec.dequeueInputBuffer(100);
        SyrerixLog.e(TAG, "onFrame index:" + inputBufferIndex);
        // dequeueInputBuffer waits up to 100 microseconds; a negative index means no buffer was
        // free and the frame was not queued.
        if (inputBufferIndex < 0) {
            return false;
        }
        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
        ((Buffer) inputBuffer).clear();
        inputBuffer.put(buf, offset, length);
        // Presentation time is the frame count times TIME_INTERNAL in microseconds: the fourth
        // frame, with mCount 3, gets 3 × 66 = 198.
        mCodec.queueInputBuffer(inputBufferIndex, 0, length, mCount * TIME_INTERNAL, 0);
        mCount++;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The first output dequeue waits up to 100 microseconds, and later ones use 0 to drain
        // whatever is ready. Each buffer is released with render set to true, so it goes to the
        // codec's output surface.
        int bufferIndex = mCodec.dequeueOutputBuffer(info, 100);
        while (bufferIndex >= 0) {
            mCodec.releaseOutputBuffer(bufferIndex, true);
            bufferIndex = mCodec.dequeueOutputBuffer(info, 0);
        }
        SyrerixLog.e(TAG, "onFrame end");
        return true;
    }

    private static int findHead(byte[] codec, int len) {
        int i;
        // Scans from HEAD_OFFSET up to len − 1 for the first start code.
        for (i = HEAD_OFFSET; i < len; i++) {
            if (checkStartCode(codec, i)) break;
        }

        // Returns 0 both when no start code is found and when the first one is exactly at
        // HEAD_OFFSET. Any len of HEAD_OFFSET or less gives 0. For example, len 1000 with a start
        // code at 700 returns 700.
        if (i == len) {
            return 0;
        }
        if (i == HEAD_OFFSET) return 0;
        return i;
    }

    private static boolean checkStartCode(byte[] codec, int offset) {
        // The four-byte pattern 00 00 00 01 is tested first. The && chain stops at the first
        // mismatch, so offset + 3 is read only when the first three bytes are all zero.
        if (codec[offset] == 0x00 && codec[offset + 1] == 0x00 && codec[offset + 2] == 0x00 && codec[offset + 3] == 0x01) {
            return true;
        }
        // The three-byte pattern 00 00 01 also counts as a start code.
        if (codec[offset] == 0x00 && codec[offset + 1] == 0x00 && codec[offset + 2] == 0x01) {
            return true;
        }
        return false;
    }

    private void processH264Data(byte[] inData) {
        // The whole input array is appended; there is no offset or length parameter.
        int bytes_read = inData.length;
        SyrerixLog.i(TAG, "" + bytes_read);
        int Head;
        h264Read += bytes_read;
        SyrerixLog.d(TAG, "count:" + bytes_read + " h264Read:" + h264Read);
        // When the new data would reach the 200000-byte limit, the buffer is restarted at 0 and
        // its unconsumed bytes are dropped. For example, 199000 buffered plus 2000 new bytes gives
        // 201000, so the 2000 bytes land at index 0.
        if ((frameOffset + bytes_read) >= MAX_FRAME_BUFFER_LENGTH) {
            frameOffset = 0;
        }
        // Appends at frameOffset; frameOffset then counts the bytes now held.
        System.arraycopy(inData, 0, framebuffer, frameOffset, bytes_read);
        frameOffset += bytes_read;
        // Head is the offset of the next start code after HEAD_OFFSET, which marks where the frame
        // at the front ends.
        Head = findHead(framebuffer, frameOffset);
        SyrerixLog.i(TAG, " Head:" + Head);
        // is Head
        while (checkStartCode(framebuffer, 0)) {
            // The bytes before Head go to the decoder as one frame. On success, the rest is moved
            // to the front of a new buffer and Head is searched for again in what remains.
            if (onFrame(framebuffer, 0, Head)) {
                byte[] oldBuffer = framebuffer;
                framebuffer = new byte[MAX_FRAME_BUFFER_LENGTH];
                // For example, with frameOffset 5000 and Head 3000, the last 2000 bytes move to
                // index 0 and frameOffset becomes 2000.
                System.arraycopy(oldBuffer, Head, framebuffer, 0, frameOffset - Head);
                frameOffset -= Head;
                SyrerixLog.e(TAG, "is Head:" + Head);
                Head = findHead(framebuffer, frameOffset);
            }
        }
    }

    /**
     * The ByteBuffer wraps this array, so each put writes straight into h264Buf and the start-code
     * check can read the array directly.
     */
    private final byte[] h264Buf = new byte[20480]; // 20K
    private final ByteBuffer h264Buffer = ByteBuffer.wrap(h264Buf);

    private void doH264Data(byte[] data) {
        // Position is not reset here, so data builds up across calls. A put larger than the
        // remaining capacity throws BufferOverflowException.
        h264Buffer.put(data);
        int buff_read = h264Buffer.position();
        int i = 0;
        // Logs every start-code position in the buffered bytes. The scan stops once fewer than 4
        // bytes remain from i, so checkStartCode never reads past the filled part.
        for (i = 0; i < buff_read; i++) {
            if (i + 4 > buff_read) {
                break;
            }

            if (checkStartCode(h264Buf, i)) {
                SyrerixLog.e(TAG, "找到开始码 pos:" + i);
            }
        }

    }

    private static final String TEST_H264_FILE = "test.h264";
    private OutputStream testFileOs;

    private void testWriteLocalTestFile(byte[] buf, int offset, int length) {
        SyrerixLog.i(TAG, "写入文件信息" + length);
        try {
            // The stream opens lazily on the first call and stays open across calls. Opening it
            // truncates any test.h264 left in the app's external files directory.
            if (testFileOs == null) {
                File file = new File(context.getExternalFilesDir(null), TEST_H264_FILE);
                testFileOs = new FileOutputStream(file);
            }
            testFileOs.write(buf, offset, length);
        } catch (IOException e) {
            SyrerixLog.e(TAG, "写入测试文件失败 " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns null when the asset cannot be opened, and also when decodeStream cannot decode it.
     */
    public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
        Bitmap image = null;
        AssetManager am = context.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            SyrerixLog.d(TAG, "Error-->what=" + what + ",extra=" + extra);
            // Both dialog buttons only write an empty log line.
            showAlertDialog(context.getString(R.string.dlg_player_error),
                    context.getString(R.string.dlg_confirm),
                    (dialog, which) -> SyrerixLog.d(TAG, ""),
                    context.getString(R.string.dlg_cancel),
                    (dialog, which) -> SyrerixLog.d(TAG, ""));
            // The error is reported as not handled by this listener.
            return false;
        }
    };

    private final IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            SyrerixLog.d(TAG, "Info-->what=" + what + ",extra=" + extra);
            // Only MEDIA_INFO_BUFFERING_START with extra 0 hides the loading dialog; every other
            // info code is just logged.
            if (IMediaPlayer.MEDIA_INFO_BUFFERING_START == what && extra == 0) {
                hideLoadDialog();
            }
            return true;
        }
    };

    /**
     * The prepared and completion callbacks only log.
     */
    private final IMediaPlayer.OnPreparedListener preparedListener = mp -> SyrerixLog.d(TAG, "Prepared-->");

    private final IMediaPlayer.OnCompletionListener completionListener = mp -> SyrerixLog.d(TAG, "Completion-->");

    /**
     * Static, so it holds no implicit activity reference; each message carries the activity in obj
     * instead. It runs on the main looper passed in from onCreate.
     */
    private static class PtzHandler extends Handler {
        public PtzHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // what 1 moves left, 2 right, 3 up and 4 down. Any other value sends no command but is
            // still reposted below.
            int what = msg.what;
            switch (what) {
                case 1:
                    // params is reached here without an activity reference, which the language
                    // allows only for a static field.
                    SyrerixDeviceManager.instance().setDeviceMotorHorizontalLeft(params.devId);
                    break;
                case 2:
                    SyrerixDeviceManager.instance().setDeviceMotorHorizontalRight(params.devId);
                    break;
                case 3:
                    SyrerixDeviceManager.instance().setDeviceMotorVerticalUp(params.devId);
                    break;
                case 4:
                    SyrerixDeviceManager.instance().setDeviceMotorVerticalDown(params.devId);
                    break;
            }
            // msg.obj must hold the activity. The repost goes through its handler, so the loop
            // ends only when removeCallbacksAndMessages(null) runs on ACTION_UP, ACTION_CANCEL or in onPause.
            SyrerixLiveStreamActivity liveStreamActivity = (SyrerixLiveStreamActivity) msg.obj;
            // Each handled message sends one command and schedules the same direction 80 ms later.
            // Holding an arrow for 400 ms therefore sends about five commands, at 0, 80, 160, 240
            // and 320 ms.
            Message msgBack = Message.obtain();
            msgBack.what = what;
            msgBack.obj = liveStreamActivity;
            liveStreamActivity.ptzPressHandler.sendMessageDelayed(msgBack, PTZ_INTERVAL);
        }
    }

    // 上箭头点击事件
    private final View.OnTouchListener onUpTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 巡航时点击方向按钮不做处理
            if (SyrerixDeviceManager.instance().isPatrolling(params.devId)) {
                // Returning false during patrol or while another arrow is held leaves the touch
                // unhandled, so no command is sent.
                return false;
            }
            // 如果另外方向键按下，则不处理
            if (isDownPressing || isLeftPressing || isRightPressing) {
                return false;
            }
            // On press, the flag is set and the first message is sent at once, so the motor moves
            // without waiting PTZ_INTERVAL.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isUpPressing = true;
                v.setPressed(true);
                Message message = Message.obtain();
                message.what = 3;
                message.obj = SyrerixLiveStreamActivity.this;
                // obj must be the activity, because handleMessage casts it to reach
                // ptzPressHandler for the repeat.
                ptzPressHandler.sendMessage(message);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Clearing every pending message stops the repeat loop. This is valid for all
                // directions because only one arrow can be active at a time.
                ptzPressHandler.removeCallbacksAndMessages(null);
                isUpPressing = false;
                v.setPressed(false);
            }
            // Consuming the event keeps the up and cancel events coming to this listener.
            return true;
        }
    };

    // 下箭头点击事件
    private final View.OnTouchListener onDownTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 巡航时点击方向按钮不做处理
            if (SyrerixDeviceManager.instance().isPatrolling(params.devId)) {
                return false;
            }
            // 如果另外方向键按下，则不处理
            if (isUpPressing || isLeftPressing || isRightPressing) {
                return false;
            }
            // Same pattern as the up arrow, with what 4 for down.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isDownPressing = true;
                v.setPressed(true);
                Message message = Message.obtain();
                message.what = 4;
                message.obj = SyrerixLiveStreamActivity.this;
                ptzPressHandler.sendMessage(message);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                ptzPressHandler.removeCallbacksAndMessages(null);
                isDownPressing = false;
                v.setPressed(false);
            }
            return true;
        }
    };

    // 左箭头点击事件
    private final View.OnTouchListener onLeftTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 巡航时点击方向按钮不做处理
            if (SyrerixDeviceManager.instance().isPatrolling(params.devId)) {
                return false;
            }
            // 如果另外方向键按下，则不处理
            if (isUpPressing || isDownPressing || isRightPressing) {
                return false;
            }
            // Same pattern, with what 1 for left.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isLeftPressing = true;
                v.setPressed(true);
                Message message = Message.obtain();
                message.what = 1;
                message.obj = SyrerixLiveStreamActivity.this;
                ptzPressHandler.sendMessage(message);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                ptzPressHandler.removeCallbacksAndMessages(null);
                isLeftPressing = false;
                v.setPressed(false);
            }
            return true;
        }
    };

    // 右箭头点击事件
    private final View.OnTouchListener onRightTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 巡航时点击方向按钮不做处理
            if (SyrerixDeviceManager.instance().isPatrolling(params.devId)) {
                return false;
            }
            // 如果另外方向键按下，则不处理
            if (isUpPressing || isDownPressing || isLeftPressing) {
                return false;
            }
            // Same pattern, with what 2 for right.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isRightPressing = true;
                v.setPressed(true);
                Message message = Message.obtain();
                message.what = 2;
                message.obj = SyrerixLiveStreamActivity.this;
                ptzPressHandler.sendMessage(message);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                ptzPressHandler.removeCallbacksAndMessages(null);
                isRightPressing = false;
                v.setPressed(false);
            }
            return true;
        }
    };

    // 说话按钮按下与松开
    private final View.OnTouchListener onSpeakerTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Press starts audio capture only when the record-mute flag is set, and the spread
            // animation starts in either case. Only ACTION_DOWN and ACTION_UP are acted on.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 确定是静音开启电话模式录音
                if (SyrerixDeviceManager.instance().getDeviceRecordMute(params.devId)) {
                    SyrerixDeviceManager.instance().startAudioRecord();
                }
                circleSpreadView.start();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (SyrerixDeviceManager.instance().getDeviceRecordMute(params.devId)) {
                    // Stops the capture started on press under the same flag check, then cuts the
                    // animation off at once.
                    SyrerixDeviceManager.instance().stopAudioRecord();
                }
                circleSpreadView.stopImmediately();
            }
            // Always consumes the event, so the release reaches this listener.
            return true;
        }
    };
}
