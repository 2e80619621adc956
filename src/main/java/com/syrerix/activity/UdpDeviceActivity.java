/*
 * Drives the live view of one camera device. It gets a connection config, either from a server
 * request or, in AP mode, from fixed gateway values, then registers and opens the device through
 * the SDK helper and starts video and audio on a single background executor, while timers post
 * bit-rate and SD-status polls to mHandler. The capability map passed to initDeviceState decides
 * which controls show (intercom, PTZ, IR, indicator LED, playback, cloud, AP password), and each
 * control sends its command through the SDK helper. Two counters keep async work current:
 * liveConfigGeneration drops stale config replies, and liveMediaGeneration, guarded by
 * liveMediaLifecycleLock, stops queued media opens after close(). Playback, cloud purchase and
 * message pages all go through one ActivityResultLauncher whose result restores or restarts the
 * stream, and package-level static accessors expose this state to classes such as the listener
 * built in start().
 */
package com.syrerix.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.IdRes;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.android.billingclient.api.ProductDetails;
import com.bumptech.glide.Glide;
import com.chad.library.adapter4.BaseQuickAdapter;
import com.google.gson.Gson;
import com.syrerix.adapter.DeviceLightingAdapter;
import com.syrerix.bean.CloudPackageBean;
import com.syrerix.bean.CloudStorageBean;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DevSerBean;
import com.syrerix.bean.DeviceLightingBeam;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceLiveBean;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.ReqProInfoBean;
import com.syrerix.bean.ReqProInfoConditionBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.config.ConfigDevice;
import com.syrerix.common.listener.NaxFileToolsListener;
import com.syrerix.common.listener.NaxIncentiveAdListener;
import com.syrerix.common.listener.NaxViewClickListener;
import com.syrerix.common.sdk.NaxAudioUtil;
import com.syrerix.common.sdk.NaxVideoView;
import com.syrerix.common.sdk.SyrerixSdkUtil;
import com.syrerix.common.util.AdpAdInfoUtil;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.SyrerixGooglePay;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.SysLanguageHelper;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.view.AiSuperDotAnimationLayout;
import com.syrerix.common.view.CustomView;
import com.syrerix.dialog.AISuperResolutionDialog;
import com.syrerix.dialog.DynamicSelectionDialog;
import com.syrerix.dialog.TipApPasswordDialog;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.presenter.PayPresenter;
import com.syrerix.presenter.SettingPresenter;
import com.syrerix.spinkit.SpinKitView;
import com.syrerix.v720.R;
import com.syrerix.webrtc.MessageWebrtcActivity;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

//UDP设备管理
public class UdpDeviceActivity extends BaseActivity implements View.OnClickListener, NaxIncentiveAdListener, SyrerixGooglePay.SyrerixGooglePayListener, SyrerixGooglePay.SyrerixGoogleProductListener, NaxFileToolsListener {
    /**
     * How long a playback switch started by startPlaybackSwitch may wait for the playback page to
     * launch. Once this passes, playbackSwitchTimeoutRunnable cancels the switch and marks it
     * invalidated, so a late switch event cannot open the page.
     */
    private static final long PLAYBACK_SWITCH_TIMEOUT_MS = 10_000L;
    /**
     * Renders the stream onto nax_ap and records and takes screenshots. It stays null if its
     * constructor throws in initData; start() then registers the device but returns before opening
     * any media.
     */
    NaxVideoView naxVideoView;
    private GLSurfaceView nax_ap;
    private LinearLayout llDeviceTopCfg, rlDeviceCfg, playback_active_layout_sd_load, playback_play, playback_active_layout_top, playback_active_layout_sd, icMicLL, centralLL, icIrLL, icLedEiLL, ll_play_load, ll_play_error, playbackActiveLayout, intercomLayout;
    private RelativeLayout playback_active_layout_cloud, translatesLayout;
    private LinearLayout layout_tab_sd, layout_tab_cloud;
    private FrameLayout playback_active_layout_sd_no;
    private LinearLayout ll_ap_pass, ll_ap_reset;
    /**
     * Handles speaker playback and microphone recording for the device. Open, close, record and
     * play calls are mostly queued on audioExecutor so they run one after another off the UI
     * thread.
     */
    private NaxAudioUtil naxAudioUtil;
    SyrerixSdkUtil syrerixSdkUtil;
    DeviceRemarkBean remark;
    /**
     * Per-device capability and video-size map from ConfigDevice. initData may override its width
     * and height, and it is handed to the video view, the audio helper and the playback page, so
     * the key names must stay the same everywhere.
     */
    Map<String, Object> deviceInfo;
    private String token;
    private String uid;
    private LinearLayout playback_active_layout_sd_exist, playback_active_layout_cloud_off;
    private ImageView iv_device_back, iv_play_refresh, iv_top_cloud, iv_top_sd, iv_mic, iv_central, iv_ir, iv_led_ei;
    private AiSuperDotAnimationLayout aiSuperDotAnimationLayout;
    private TextView tv_device_name, tv_device_time, tv_device_bit, tv_play_load, tv_play_error, tv_device_name1, tv_sd_playback, tv_top_sd, tv_top_cloud, tv_device_state;
    ProgressBar playback_progress;
    private RelativeLayout rlManageTop;
    //边栏操作图标
    private ImageView iv_ic_camera, iv_ic_video, iv_ic_voice, iv_ic_flip_vertical, iv_ic_stream_zh, iv_ic_fullscreen;
    private ImageView iv_mic_end, iv_ic_voice_end, iv_ic_camera_end, iv_ic_video_end, iv_ic_stream_zh_end, iv_ic_fullscreen_end, iv_start_mic_end;
    private View v_mic_end_line;
    private TextView playback_usage_progress;
    private LinearLayout playbackActiveLL;
    private CustomView centralUp, centralUpEnd, centralDownEnd, centralDown, centralLeft, centralLeftEnd, centralRightEnd, centralRight;
    private RelativeLayout rl_mic, rl_central;
    private RelativeLayout rl_ir, rl_led_ei;
    private RelativeLayout fragmentViewButton;
    private RelativeLayout rl_ptz_bar;
    private LinearLayout llLiveStreamRightBar, ll_video_recode, ll_ap_wrap, ll_recording_prompt;
    private RelativeLayout rl_title_bar;
    private TextView tv_video_recode, tv_lighting_title, tv_recording_prompt, tv_recording_prompt_time;
    private ImageView iv_recording_prompt_del, iv_video_recode, iv_start_mic, iv_recording_prompt;
    /**
     * timer and timerSd drive the bit-rate and SD polls, timerMic repeats PTZ commands while a
     * direction is held, and timerRecode counts recording seconds. Each is cancelled and set to
     * null by its matching cancel method before being rebuilt.
     */
    private Timer timer, timerSd, timerMic, timerRecode;
    private String devId = "", devName = "", devModel = "", battery = "";
    /**
     * Counts ticks of handler message 0 since start(). The bit-rate and clock labels update only
     * when it is non-zero, so the first tick after a reconnect is skipped.
     */
    private int timeOut = 0;
    private boolean apMode = false; // 是否是AP模式
    /**
     * True while this page owns the stream. It becomes false when the playback page is launched
     * and true again when any launcher result arrives. In AP mode it gates the SD and bit-rate
     * polls and the SD refresh button, and launchPlaybackActivityIfReady requires it.
     */
    private boolean isMian = true;
    /**
     * Set when the playback page returns result code 105 and the stream is restarted, cleared on
     * RESULT_OK. While it is set, launchPlaybackActivityIfReady refuses to open the playback page.
     */
    private boolean recoveringLiveAfterPlaybackDisconnect = false;
    /**
     * False between onPause/onStop and onResume. Config failures and playback switches that arrive
     * while it is false are parked in the flags below and replayed by onResume.
     */
    private boolean isLivePageVisible = true;
    /**
     * Set by deferReconnectUntilResume when a live error arrives while the page is hidden.
     * onResume then restarts the stream instead of showing an error, and restartLiveStream clears
     * it again.
     */
    private boolean pendingReconnectAfterHiddenLiveError = false;
    /**
     * Remembers that listening was on when a reconnect was triggered, so the audio can be turned
     * back on once the new stream is up. Read and cleared only through the static accessors.
     */
    private boolean resumeVoiceAfterHiddenLiveReconnect = false;
    /**
     * Set by onPause when it stopped listening for a page that was only covered; onResume restarts
     * playback once and clears it.
     */
    private boolean resumeVoiceAfterTransientPage = false;
    /**
     * The playback switch state machine. switchingToPlayback is set by startPlaybackSwitch.
     * playbackActivityLaunching is set just before the page is launched. playbackSwitchInvalidated
     * marks a timed-out switch so onResume shows the error. playbackSwitchEventPendingWhileHidden
     * records a ready event that arrived while hidden. finishPlaybackSwitch clears all but the
     * invalidation flag.
     */
    private boolean switchingToPlayback = false;
    private boolean playbackActivityLaunching = false;
    private boolean playbackSwitchInvalidated = false;
    private boolean playbackSwitchEventPendingWhileHidden = false;
    /**
     * Set first in onDestroy and read from the audio executor and late HTTP callbacks, hence
     * volatile. Once it is true, begin, start, queued audio tasks and HTTP replies all return
     * early.
     */
    private volatile boolean lifecycleEnded = false;
    /**
     * Posted on mHandler by startPlaybackSwitch and removed by cancelPlaybackSwitchTimeout. It
     * runs on the main thread, so it sees the same flags as the click handlers.
     */
    private final Runnable playbackSwitchTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing if the switch already finished or the page is already being launched,
            // so a timeout that races a successful launch has no effect.
            if (!switchingToPlayback || playbackActivityLaunching || isFinishing() || isDestroyed()) {
                return;
            }
            switchingToPlayback = false;
            // The invalidation flag makes launchPlaybackActivityIfReady ignore a late ready event
            // and lets onResume show the error if the page was hidden when the timeout fired.
            playbackSwitchInvalidated = true;
            playbackSwitchEventPendingWhileHidden = false;
            LogUtil.w("UdpDeviceActivity", "switch to playback timeout");
            if (isLivePageVisible) {
                initShowLoad(1);
            }
        }
    };
    //Sd=0:没sd卡,1:正常,2:sd卡操作错误
    private int sdDevStatus = 0, DevStatus = 0, relinkCount = 0;
    /**
     * Single launcher for the playback, purchase, message and super-resolution pages. Its callback
     * in initListener handles every result code these pages return.
     */
    private ActivityResultLauncher launcher;
    /**
     * The HTTP request code of the live error that was deferred while hidden. It is only used to
     * build the restart reason string in onResume.
     */
    private int pendingHiddenLiveErrorCode = 0;
    /**
     * Seconds since recording started, advanced by handler message 2. It must reach 7 before a
     * stop click is accepted, and recording stops by itself at 300 (five minutes).
     */
    private int recodeTime = 0;
    /**
     * Set to 1 when listening had to be paused (onPause, onStop, restartLiveStream). onResume
     * restarts playback only when it is 1 and the voice icon is still selected.
     */
    private int voiceState = 0;
    /**
     * isOpenAiSuperServer tells whether the paid super-resolution service is active.
     * isAiSuperModeDevice tells whether the device qualifies. isAirModeOpen tells whether native
     * enhancement is running. modelType holds the detect mode passed to setNativeLibPath, 8 or 9
     * as set by openAir.
     */
    private boolean isOpenAiSuperServer = false;
    private boolean isAiSuperModeDevice = false;
    private boolean isAirModeOpen = false;
    private int modelType = 8;

    /**
     * One worker thread, so audio and media tasks run strictly in submission order. For example,
     * start_record queued on touch-down always finishes before stop_record queued on touch-up.
     */
    private final ExecutorService audioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guards liveMediaGeneration and makes close() and a queued media open mutually exclusive.
     */
    private final Object liveMediaLifecycleLock = new Object();
    /**
     * Bumped by start() and close(). A queued media open captures the value at submit time and
     * runs only if it is still current, so close() invalidates any open that has not run yet.
     */
    private int liveMediaGeneration = 0;
    /**
     * Bumped on every begin() and in onDestroy. Config replies carry the generation they were
     * requested with, and onHttpSuccess/onHttpError drop any reply whose generation no longer
     * matches.
     */
    private int liveConfigGeneration = 0;
    /**
     * Connection settings for the current attempt (host, port, passwords, domain). They come from
     * the config reply or, in AP mode, from the gateway constants, and start() reads them.
     */
    private DeviceLiveBean.DeviceDataBean dataBeanConfig;
    private RelativeLayout rl_format_sd;
    private Button btn_ap_pwd_save;
    private EditText et_ap_pwd, et_ap_pwd_end;
    private DevicePresenter devicePresenter;
    private SettingPresenter settingPresenter;
    private PayPresenter payPresenter = null;
    private final SysLanguageHelper sysLanguageHelper = new SysLanguageHelper();
    private CloudStorageBean.CloudBean cloudBean;
    private RelativeLayout rl_play_cloud_pay;
    private TextView tv_cloud_pay_info, tv_cloud_pay_old_price, tv_cloud_remaining_time;
    private CloudPackageBean cloudPackageBean;
    private TipHomeCommonDialog tipHomeCommonDialog;
    /**
     * Seconds left on the capture prompt bar. It is reset to 2 by showRecordingPromptBar and
     * counted down on recordingPromptTimer's thread.
     */
    private int recordingPromptTime = 2;
    /**
     * Snapshot of the voice icon taken at touch-down, so listening is resumed after talking only
     * if it was on before.
     */
    private int udp_voice_state = 0;

    //按住说话
    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener nicTouchListener = (v, event) -> {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                iv_start_mic.setSelected(true);
                iv_start_mic_end.setSelected(true);
                // Taken before any audio change, because the stop_record task below runs later and
                // must know the state from before talking.
                udp_voice_state = iv_ic_voice.isSelected() ? 1 : 0;
                // Listening is stopped and the speaker turned off before recording starts, so the
                // device audio does not feed back into the microphone.
                executeAudioTask("start_record", () -> {
                    if (naxAudioUtil != null) {
                        naxAudioUtil.stopPlay();
                        naxAudioUtil.setPhoneSpeakerOff(UdpDeviceActivity.this);
                        naxAudioUtil.startRecord(devId);
                    }
                });
                break;
            // CANCEL is handled like UP, so a gesture stolen by a parent view still stops
            // recording and restores listening.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                iv_start_mic.setSelected(false);
                iv_start_mic_end.setSelected(false);
                executeAudioTask("stop_record", () -> {
                    if (naxAudioUtil != null) {
                        naxAudioUtil.stopRecord();
                        naxAudioUtil.setPhoneSpeakerOn(UdpDeviceActivity.this);
                        // Playback restarts only if listening was on at touch-down and the device
                        // config is still present.
                        if (udp_voice_state == 1 && deviceInfo != null) {
                            naxAudioUtil.startPlay(deviceInfo);
                        }
                    }
                });
                break;
        }
        // Always consumes the event, so no click is produced for the talk buttons.
        return true;
    };

    /**
     * True after setScreen has switched to landscape. centralListener reads it to decide which PTZ
     * button set responds.
     */
    private boolean isScreenChangeHorizontal = false;//横屏状态
    /**
     * Portrait height of nax_ap, saved on entering landscape and restored when returning to
     * portrait.
     */
    private int height; //设置的高度值

    //切换横竖屏
    private void setScreen() {
        // Going to landscape: request the orientation, hide bars, let the video fill the screen,
        // and swap the portrait title and config panel for the side bar. The landscape talk button
        // and PTZ bar appear only if their feature is already open.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            isScreenChangeHorizontal = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setHideBar(false);
            // Must be read before the height is changed to MATCH_PARENT, otherwise the restore
            // below would receive the full-screen height.
            height = nax_ap.getHeight(); //保存以前的高度
            ViewGroup.LayoutParams layoutParams = nax_ap.getLayoutParams();
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            nax_ap.setLayoutParams(layoutParams);
            rl_title_bar.setVisibility(View.GONE);
            iv_device_back.setVisibility(View.VISIBLE);
            tv_device_name.setVisibility(View.VISIBLE);
            llLiveStreamRightBar.setVisibility(View.VISIBLE);
            rlDeviceCfg.setVisibility(View.GONE);
            if (iv_mic_end.isSelected()) {
                iv_start_mic_end.setVisibility(View.VISIBLE);
            }
            if (rl_central.getVisibility() == View.VISIBLE) {
                rl_ptz_bar.setVisibility(View.VISIBLE);
            }
        } else {
            // Back to portrait: restore the saved height, show the title bar and config panel, and
            // hide every landscape-only control.
            isScreenChangeHorizontal = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ViewGroup.LayoutParams layoutParams = nax_ap.getLayoutParams();
            layoutParams.height = height; //修改为以前的高度
            nax_ap.setLayoutParams(layoutParams);
            rl_title_bar.setVisibility(View.VISIBLE);
            iv_device_back.setVisibility(View.INVISIBLE);
            tv_device_name.setVisibility(View.INVISIBLE);
            setShowColorBar(com.welnolor.sdk.R.color.white);
            llLiveStreamRightBar.setVisibility(View.GONE);
            rlDeviceCfg.setVisibility(View.VISIBLE);
            iv_start_mic_end.setVisibility(View.GONE);
            rl_ptz_bar.setVisibility(View.GONE);
        }
        // After either direction, talking, the open control panel and any held PTZ repeat are
        // reset, so no state carries over into the new layout. Any exception here is swallowed,
        // for example when the audio helper is still null.
        try {
            // 关闭监听
            if (iv_start_mic != null) {
                iv_start_mic.setSelected(false);
            }
            if (playbackActiveLL != null) {
                changeStatus(playbackActiveLL);
            }
            naxAudioUtil.stopRecord();
            //电子云台停止
            micCancel();
        } catch (Exception e) {

        }

    }

    //点击显示菜单
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v, int position) {
        // Routes every registered view click by its id. Many controls exist twice, once in the
        // portrait panel and once in the landscape side bar (the _end ids), and both copies set
        // the same selected state.
        int id = v.getId();
        if (id == R.id.iv_play_refresh) {//SD卡刷新
            // In AP mode the refresh is ignored while the playback page owns the stream.
            if (apMode) {//AP模式
                if (!isMian) {
                    return;
                }
            }
            if (mHandler != null) {
                tv_sd_playback.setText(R.string.NAX_text_417);
                playback_active_layout_sd_load.setVisibility(View.VISIBLE);
                playback_active_layout_sd_no.setVisibility(View.GONE);
                // Removing pending message 1 first means repeated taps restart the 2-second delay
                // instead of queuing several SD status requests.
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessageDelayed(1, 2000);
            }

        } else if (id == R.id.fragmentView) {
            closeSelectedDeviceManagerLayout();
        } else if (id == R.id.iv_device_back1) {
            // In portrait, back returns a last-frame result and closes the page; in landscape it
            // only switches back to portrait.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
                result();
                finish();
            } else {
                setScreen();
            }
        } else if (id == R.id.iv_device_back) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
                result();
                finish();
            } else {
                setScreen();
            }
        } else if (id == R.id.iv_mic) {//语音对讲
            changeDeviceManagerLayout(R.id.iv_mic, !iv_mic.isSelected());
        } else if (id == R.id.iv_mic_end) {
            changeDeviceManagerLayout(R.id.iv_mic, !iv_mic.isSelected());
        } else if (id == R.id.iv_central) {//中央控制
            changeDeviceManagerLayout(R.id.iv_central, !iv_central.isSelected());
        } else if (id == R.id.iv_ir) {
            // IR only acts when the stream state is connected (2). Landscape shows a selection
            // dialog, while portrait opens the lighting panel.
            if (DevStatus != 2) {
                return;
            }
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                showSelectDialog(1);
            } else {
                changeDeviceManagerLayout(R.id.iv_ir, !iv_ir.isSelected());
            }
        } else if (id == R.id.iv_led_ei) {
            if (DevStatus != 2) {
                return;
            }
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                showSelectDialog(2);
            } else {
                changeDeviceManagerLayout(R.id.iv_led_ei, !iv_led_ei.isSelected());
            }
        } else if (id == R.id.ic_mic) {
            changeDeviceManagerLayout(R.id.iv_mic, !iv_mic.isSelected());
        } else if (id == R.id.central) {
            changeDeviceManagerLayout(R.id.iv_central, !iv_central.isSelected());
        } else if (id == R.id.ic_ir) {
            if (DevStatus != 2) {
                return;
            }
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                showSelectDialog(1);
            } else {
                changeDeviceManagerLayout(R.id.iv_ir, !iv_ir.isSelected());
            }
        } else if (id == R.id.ic_led_ei) {
            if (DevStatus != 2) {
                return;
            }
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                showSelectDialog(2);
            } else {
                changeDeviceManagerLayout(R.id.iv_led_ei, !iv_led_ei.isSelected());
            }
        }  else if (id == R.id.iv_ic_camera) {//截屏
            if (DevStatus != 2) {
                return;
            }
            // Returns the saved file path, or an empty string on failure. Success also shows the
            // capture prompt bar with prompt type 1.
            String shotFilePath = naxVideoView.takeVideoScreenShot(Config.CACHE_IMG_PATH, this);
            ToaskUtil.show(this, shotFilePath.isEmpty() ? getString(R.string.view_video_shot_f) : (getString(R.string.view_video_shot_s) + ":" + shotFilePath));
            if (!TextUtils.isEmpty(shotFilePath)) {
                showRecordingPromptBar(1);
            }
        } else if (id == R.id.iv_ic_camera_end) {//截屏
            if (DevStatus != 2) {
                return;
            }
            String shotFilePath = naxVideoView.takeVideoScreenShot(Config.CACHE_IMG_PATH, this);
            ToaskUtil.show(this, shotFilePath.isEmpty() ? getString(R.string.view_video_shot_f) : (getString(R.string.view_video_shot_s) + ":" + shotFilePath));
            if (!TextUtils.isEmpty(shotFilePath)) {
                showRecordingPromptBar(1);
            }
        } else if (id == R.id.iv_ic_video) {//录制
            if (DevStatus != 2) {
                return;
            }
            // Stopping is refused until 7 recording ticks have passed, so a stop tap within the
            // first seconds only shows a toast and recording goes on.
            if (iv_ic_video.isSelected()) {
                if (recodeTime < 7) {
                    ToaskUtil.show(this, R.string.view_video_ap_26);
                    return;
                }
                // Stopping clears both copies of the icon, closes the recorder, resets the counter
                // via recodeCancel and shows the prompt bar with type 0.
                iv_ic_video.setSelected(false);
                iv_ic_video_end.setSelected(false);
                naxVideoView.closeRecordHandle();
                ll_video_recode.setVisibility(View.GONE);
                recodeCancel();
                showRecordingPromptBar(0);
            } else {
                iv_ic_video.setSelected(true);
                iv_ic_video_end.setSelected(true);
                // This activity is passed as the file listener, so the saved clip reports back
                // through onNaxFileSuccess or onNaxFileFailure.
                naxVideoView.openRecordHandle(devId, Config.VideoSavePath, deviceInfo, this);
                ll_video_recode.setVisibility(View.VISIBLE);
                // Starts the 1-second tick that drives the on-screen timer and the 300-second auto
                // stop.
                runRecodeTime();
            }

        } else if (id == R.id.iv_ic_video_end) {//录制
            if (DevStatus != 2) {
                return;
            }
            if (iv_ic_video.isSelected()) {
                if (recodeTime < 7) {
                    ToaskUtil.show(this, R.string.view_video_ap_26);
                    return;
                }
                iv_ic_video_end.setSelected(false);
                iv_ic_video.setSelected(false);
                naxVideoView.closeRecordHandle();
                ll_video_recode.setVisibility(View.GONE);
                recodeCancel();
                showRecordingPromptBar(0);
            } else {
                iv_ic_video_end.setSelected(true);
                iv_ic_video.setSelected(true);
                naxVideoView.openRecordHandle(devId, Config.VideoSavePath, deviceInfo, this);
                ll_video_recode.setVisibility(View.VISIBLE);
                runRecodeTime();
            }

        } else if (id == R.id.iv_ic_voice_end) {//语音
            if (DevStatus != 2) {
                return;
            }
            // Toggles listening from the selected state of iv_ic_voice, keeping both icon copies
            // in sync. Unlike the hold-to-talk path, these audio calls run on the UI thread.
            if (iv_ic_voice.isSelected()) {
                iv_ic_voice_end.setSelected(false);
                iv_ic_voice.setSelected(false);
                naxAudioUtil.setPhoneSpeakerOff(this);
                naxAudioUtil.stopPlay();
            } else {
                iv_ic_voice_end.setSelected(true);
                iv_ic_voice.setSelected(true);
                naxAudioUtil.setPhoneSpeakerOn(this);
                naxAudioUtil.startPlay(deviceInfo);
            }

        } else if (id == R.id.iv_ic_voice) {//语音
            if (DevStatus != 2) {
                return;
            }
            if (iv_ic_voice.isSelected()) {
                iv_ic_voice.setSelected(false);
                iv_ic_voice_end.setSelected(false);
                naxAudioUtil.setPhoneSpeakerOff(this);
                naxAudioUtil.stopPlay();
            } else {
                iv_ic_voice.setSelected(true);
                iv_ic_voice_end.setSelected(true);
                naxAudioUtil.setPhoneSpeakerOn(this);
                naxAudioUtil.startPlay(deviceInfo);
            }

        } else if (id == R.id.iv_ic_flip_vertical) {//翻转
            if (DevStatus != 2) {
                return;
            }
            // Sends 4 when the last reported mirror value is 0 and 0 otherwise. The icon updates
            // only when the device reports back through initDeviceState.
            syrerixSdkUtil.setDeviceVideoMirrorFlip(devId, deviceSet.getMirrorFlip() == 0 ? 4 : 0);
        } else if (id == R.id.iv_ic_stream_zh) {//码流切换
            changeDeviceManagerLayout(R.id.iv_ic_stream_zh, !iv_ic_stream_zh.isSelected());
        } else if (id == R.id.iv_ic_stream_zh_end) {//码流切换
            // The landscape stream button opens a selection dialog; in portrait this id does
            // nothing.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                showSelectDialog(0);
            }

        } else if (id == R.id.iv_ic_fullscreen) {//全屏
            setScreen();
        } else if (id == R.id.iv_ic_fullscreen_end) {//全屏
            setScreen();
        } else if (id == R.id.tv_play_error) {
            // A manual retry resets relinkCount, so the automatic retry budget in
            // handleLiveConfigFailure starts from zero again.
            restartLiveStream(true, "manual_refresh");
        } else if (id == R.id.ll_ap_pass) {
            TipApPasswordDialog dialog = new TipApPasswordDialog(this);
            dialog.setOnConfirmListener(pwd -> syrerixSdkUtil.setDeviceApPwd(devId, pwd));
            dialog.show();
        } else if (id == R.id.ll_ap_reset) {
            // Both the AP reset entry and the format button open the type 13 confirm dialog, whose
            // confirm button formats the SD card.
            formatSd(13, 0);
        } else if (id == R.id.rl_format_sd) {
            formatSd(13, 0);
        } else if (id == R.id.btn_ap_pwd_save) {
            changeApModePwd();
        } else if (id == R.id.ll_playback_active) {
            // Back to the playback tab: highlight it and hide the intercom and PTZ panels.
            changeStatus(playbackActiveLL);
            intercomLayout.setVisibility(View.GONE);
            translatesLayout.setVisibility(View.GONE);
            playbackActiveLayout.setVisibility(View.VISIBLE);
        } else if (id == R.id.layout_tab_sd) {
            initShowSd(1);
        } else if (id == R.id.layout_tab_cloud) {
            initShowSd(0);
        } else if (id == R.id.rl_manage_top) {
            translationManageCfgY();
        } else if (id == R.id.ll_device_cfg) {
            translationManageCfgY();
        } else if (id == R.id.ll_device_top_cfg) {
            translationManageCfgY();
        } else if (id == R.id.playback_play) {
            // Double-tap guard from Config. Playback also needs a working SD card (status 1) and
            // no recording in progress.
            if (!Config.notDoubleChick()) {
                return;
            }
            if (sdDevStatus != 1) {
                return;
            }
            if (iv_ic_video.isSelected()) {
                ToaskUtil.show(this, R.string.native_recording);
                return;
            }
            // The switch is started before the SDK request, so the loading state and the 10-second
            // timeout are in place before the device can answer.
            startPlaybackSwitch();
            syrerixSdkUtil.setPlaybackFromLive(devId);
        } else if (id == R.id.playback_play_to_message) {
            if (!Config.notDoubleChick()) {
                return;
            }
            if (iv_ic_video.isSelected()) {
                ToaskUtil.show(this, R.string.native_recording);
                return;
            }
            // Nothing happens until the cloud storage reply (code 203) has filled cloudBean.
            // Without an open plan the user goes to the purchase page instead of the message page.
            if (cloudBean == null) {
                return;
            }
            if (cloudBean.getIsOpen() != 1) {
                goToPurchaseCloud(false);
            } else {
                Intent intent = new Intent(getActivity(), MessageWebrtcActivity.class);
                intent.putExtra("device", deviceDataBean);
                launcher.launch(intent);
            }
        } else if (id == R.id.tv_cloud_more || id == R.id.tv_cloud_expiring_soon) {
            //查看云存套餐
            goToPurchaseCloud(false);
        } else if (id == R.id.rl_play_cloud_pay) {
            //购买云存套餐
            goToPurchaseCloud(true);
        } else if (id == R.id.tv_ad_gone) {
            // Hides the close label and closes the ad only if the label is showing, so a repeated
            // click is ignored.
            if (tv_ad_gone.getVisibility() == View.VISIBLE) {
                tv_ad_gone.setVisibility(View.GONE);
                AdpAdInfoUtil.Build().closeAd();
            }
        } else if (id == R.id.iv_recording_prompt_del){
            // Cancels the 2-second countdown before hiding, so the timer cannot hide a bar shown
            // again later.
            stopRecordingPromptTimer();
            hideRecordingPromptBar();
        }

    }

    //Go to buy cloud package; isSwitch passes the first package along
    private void goToPurchaseCloud(boolean isSwitch) {
        // Opens the purchase page through the launcher, so its result (for example 360) returns to
        // the callback in initListener.
        Intent intent = new Intent(getActivity(), PurchaseCloudActivity.class);
        // With isSwitch set, the first package from the 310 reply is passed along only when the
        // list exists and is not empty.
        if (isSwitch && cloudPackageBean != null && cloudPackageBean.getData() != null && cloudPackageBean.getData().getList() != null && !cloudPackageBean.getData().getList().isEmpty()) {
            intent.putExtra("product", cloudPackageBean.getData().getList().get(0));
        }
        intent.putExtra("device", deviceDataBean);
        launcher.launch(intent);
    }

    /**
     * Attaches a press-and-hold listener to one PTZ arrow. While the press lasts, runMicTime sends
     * the arrow's direction every 80 ms, and release or an invalid state stops the repeat through
     * micCancel.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void centralListener(CustomView centralView) {
        centralView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // True for the portrait arrow set (no End suffix). With isScreenChangeHorizontal
                // this decides enabled: portrait arrows work only in portrait, the _end arrows
                // only in landscape.
                boolean isHorizontal = false;
                if (centralView == centralUp || centralView == centralDown
                        || centralView == centralLeft || centralView == centralRight) {
                    isHorizontal = true;
                }
                //竖屏只响应竖屏按钮，横屏只响应横屏按钮
                boolean enabled = (!isScreenChangeHorizontal && isHorizontal)
                        || (isScreenChangeHorizontal && !isHorizontal);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press starts a repeat only when none is running, so two fingers on two
                        // arrows cannot run two timers; any other press resets the arrow and stops
                        // the repeat.
                        if (timerMic == null && enabled) {
                            centralView.setPressedImage();
                            runMicTime(centralView);
                        } else {
                            centralView.setDefaultImage();
                            micCancel();
                        }
                        return true;
                    // Moving keeps the repeat alive; if the layout changes mid-press so that the
                    // arrow is no longer enabled, the repeat stops.
                    case MotionEvent.ACTION_MOVE:
                        if (!enabled) {
                            centralView.setDefaultImage();
                            micCancel();
                        } else if (timerMic == null) {
                            centralView.setPressedImage();
                            runMicTime(centralView);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        centralView.setDefaultImage();
                        micCancel();
                        // performClick is called on release because the touch listener consumes
                        // the events, so click and accessibility handling still get a click.
                        v.performClick();
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Loading spinner for the SD panel, the native ad container, and the label that closes the ad
     * when shown by onIncentiveAdResult.
     */
    private SpinKitView sp_sd_active;
    private FrameLayout adContent;
    private TextView tv_ad_gone;

    /**
     * Reads the device passed as JSON in extra "data" and finishes the page when it cannot be
     * parsed or has no id. It then fills deviceInfo, builds the video view and helpers, sizes the
     * surface to the video aspect ratio, starts the connection through begin(), and checks
     * super-resolution support on the audio executor.
     */
    @Override
    public void initData() {
        String deviceDataBeanStr = getIntent().getStringExtra("data");
        try {
            // A malformed JSON string is treated like a missing device and ends the page with a
            // toast below.
            deviceDataBean = new Gson().fromJson(deviceDataBeanStr, DeviceListBean.DeviceDataBean.class);
        } catch (Exception e) {
            deviceDataBean = null;
        }
        // Login user id and token saved by SharedPreUtil. Both are sent with every config and
        // service request.
        uid = SharedPreUtil.getString("userid", "");
        token = SharedPreUtil.getString("tocket", "");
        apMode = getIntent().getBooleanExtra("apMode", false);
        if (deviceDataBean == null) {

            ToaskUtil.show(this, getString(R.string.NAX_text_283));
            finish();
            return;
        }

        // The device code is used as a fallback id when the id is empty; with neither the page
        // closes.
        devId = deviceDataBean.getId();
        if (TextUtils.isEmpty(devId)) {
            devId = deviceDataBean.getDevicesCode();
        }
        if (TextUtils.isEmpty(devId)) {

            ToaskUtil.show(this, getString(R.string.NAX_text_283));
            finish();
            return;
        }
        devName = deviceDataBean.getDevicesName();
        devModel = deviceDataBean.getDevicesType();
        battery = "" + deviceDataBean.getBattery();
        LogUtil.i("TAG", "------------" + devId + devName + devModel + battery + " " + deviceDataBean.getVaitualRecoInfo());
        if (devId != null) {
            tv_device_name.setText(devName);
            tv_device_name1.setText(devName);
            // When a remark JSON is present, non-zero pixel sizes from it override the defaults;
            // bean sizes checked below override the remark in turn.
            deviceInfo = ConfigDevice.getDeviceConfig(devId);//获取当前设备支持的配置信息
            if (deviceDataBean.getRemark() != null) {
                remark = new Gson().fromJson(deviceDataBean.getRemark(), DeviceRemarkBean.class);
                if (remark != null && remark.getCamPixelX() != 0) {
                    deviceInfo.put("video_send_width", remark.getCamPixelX());
                }
                if (remark != null && remark.getCamPixelY() != 0) {
                    deviceInfo.put("video_send_height", remark.getCamPixelY());
                }
            }
            // The bean height is applied only when the bean width is non-zero, so a bean with
            // width 0 leaves the remark height in place.
            if (deviceDataBean.getCamPixelX() != 0) {
                deviceInfo.put("video_send_width", deviceDataBean.getCamPixelX());
                if (deviceDataBean.getCamPixelY() != 0) {
                    deviceInfo.put("video_send_height", deviceDataBean.getCamPixelY());
                }
            }
            // A failing constructor only logs; naxVideoView stays null and the media steps in
            // start() are skipped.
            try {
                naxVideoView = new NaxVideoView(this, devId, devModel, 0, 0, deviceInfo, nax_ap);//画面显示
            } catch (Exception e) {
                Log.e("----", e.toString());
            }
            syrerixSdkUtil = new SyrerixSdkUtil();
            naxAudioUtil = new NaxAudioUtil();
            // Default ratio 0.75 (4:3). Example: 640x360 gives 360/640 = 0.5625, and on a 1080 px
            // wide screen the surface becomes (int) 607.5 = 607 px tall.
            if (deviceInfo != null) {
                double height_rate = 0.75f;
                if (deviceInfo.get("video_send_width") != null && deviceInfo.get("video_send_height") != null) {
                    // First check by size alone: AP mode is excluded and only 640x480 or 640x360
                    // qualify. The background task below confirms it natively.
                    isAiSuperModeDevice = isAiSuperModeDevice(apMode, (Integer) deviceInfo.get("video_send_width"), (Integer) deviceInfo.get("video_send_height"));
                    height_rate = ((double) (int) deviceInfo.get("video_send_height")) / ((int) deviceInfo.get("video_send_width"));
                }
                ViewGroup.LayoutParams layoutParams = nax_ap.getLayoutParams();
                layoutParams.height = (int) (Config.getScreenWidth(this) * height_rate);
                nax_ap.setLayoutParams(layoutParams);
            }
        }

        // Connection setup starts before the super-resolution check, so the video is not held up
        // by it.
        begin();
        // Runs on audioExecutor, behind nothing else at this point. A device that passed the size
        // check is confirmed through the cached flag or the native isNativeAiSr check, and the
        // result is cached per device code.
        executeAudioTask("detect_ai_super_mode", new Runnable() {
            @Override
            public void run() {
                if (isAiSuperModeDevice) {
                    if (deviceInfo != null) {
                        Object videoSendWidth = deviceInfo.get("video_send_width");
                        Object videoSendHeight = deviceInfo.get("video_send_height");
                        if (videoSendWidth instanceof Integer && videoSendHeight instanceof Integer) {
                            int video_send_width = (int) videoSendWidth;
                            int video_send_height = (int) videoSendHeight;
                            // A cached true is trusted. Otherwise the native check runs once and
                            // its answer, true or false, is stored under the same key.
                            if (SharedPreUtil.getBoolean(getActivity(), "aiSuperServerDevMODE" + deviceDataBean.getDevicesCode(), false)) {
                                isAiSuperModeDevice = true;
                            } else {
                                isAiSuperModeDevice = naxVideoView.isNativeAiSr(video_send_width, video_send_height, Config.NativeLibPath);
                                SharedPreUtil.saveBoolean(getActivity(), "aiSuperServerDevMODE" + deviceDataBean.getDevicesCode(), isAiSuperModeDevice);
                            }
                        }
                    }
                }
                if (isAiSuperModeDevice) {
                    // The stored service end time is a millisecond timestamp string. Missing,
                    // expired or unparsable values are cleared, and getDevSer refreshes the state
                    // from the server (reply code 358).
                    String aiSuperServerDevEndTimeSp = SharedPreUtil.getString(getActivity(), "aiSuperServerDevEndTimeSp" + deviceDataBean.getDevicesCode(), "");
                    if (!TextUtils.isEmpty(aiSuperServerDevEndTimeSp)) {
                        try {
                            long lastServerEndTime = Long.parseLong(aiSuperServerDevEndTimeSp);
                            long nowTimeStamp = Long.parseLong("" + System.currentTimeMillis());
                            // For example, a stored end later than now keeps isOpenAiSuperServer
                            // true without a network call.
                            isOpenAiSuperServer = lastServerEndTime > nowTimeStamp;
                            if (!isOpenAiSuperServer) {
                                SharedPreUtil.saveString(getActivity(), "aiSuperServerDevEndTimeSp" + deviceDataBean.getDevicesCode(), "");
                                getDevSer();
                            }
                        } catch (Exception e) {
                            SharedPreUtil.saveString(getActivity(), "aiSuperServerDevEndTimeSp" + deviceDataBean.getDevicesCode(), "");
                            getDevSer();
                        }
                    } else {
                        getDevSer();
                    }
                }
            }
        });
        // Global flag from Config marking a live stream page as open.
        Config.isLiveStream = true;

        // Loads a native ad for this device type into adContent. Ad result codes come back through
        // onIncentiveAdResult.
        AdpAdInfoUtil.Build().initNativeExpressAD(this, deviceDataBean.getDevicesType(), adContent, 0, this);

    }

    /**
     * True for device types KH04, KH_04 and A7. These get the AP password and reset entries, and
     * in AP mode the password tab.
     */
    private boolean isKH() {
        return deviceDataBean.getDevicesType() != null && (deviceDataBean.getDevicesType().equals("KH04") || deviceDataBean.getDevicesType().equals("KH_04") || deviceDataBean.getDevicesType().equals("A7"));
    }

    /**
     * Wires the eight PTZ arrows, creates the device and setting presenters, and registers the
     * launcher callback. AndroidX requires registerForActivityResult to run before the activity is
     * started.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void initListener() {
        centralListener(centralUp);
        centralListener(centralUpEnd);
        centralListener(centralDown);
        centralListener(centralDownEnd);
        centralListener(centralLeft);
        centralListener(centralLeftEnd);
        centralListener(centralRight);
        centralListener(centralRightEnd);
        // The presenters report back through onHttpSuccess and onHttpError, and onDestroy detaches
        // them.
        devicePresenter = new DevicePresenter(this);
        settingPresenter = new SettingPresenter(this);

        // Handles results from every page opened with the launcher. The playback switch state is
        // cleared first, whatever the result code.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    finishPlaybackSwitch();
                    // RESULT_OK resumes the live stream mode on the existing connection. Result
                    // 105 tears it down and reconnects from scratch with a fresh retry budget.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        recoveringLiveAfterPlaybackDisconnect = false;
                        syrerixSdkUtil.setLiveStreamMode(devId, 3);//恢复直播
                    } else if (result.getResultCode() == 105) {
                        recoveringLiveAfterPlaybackDisconnect = true;
                        restartLiveStream(true, "playback_result_105");
                    }
                    // Any returning page gives the stream back to this page, re-enabling AP-mode
                    // polling and the next playback switch.
                    isMian = true;
                    // Result 358 re-reads the super-resolution service state, and result 360
                    // reloads cloud storage (reply code 203).
                    if (result.getResultCode() == 358) {
                        getDevSer();
                    }
                    if (result.getResultCode() == 360) {
                        //重新加载
                        settingPresenter.getDevCloudStorage("api.device.example", devId);
                    }
                });
        // Both talk buttons share one listener, so portrait and landscape behave the same.
        iv_start_mic.setOnTouchListener(nicTouchListener);
        iv_start_mic_end.setOnTouchListener(nicTouchListener);
        //云台回到中心
        iv_central_360.setOnClickListener(v -> syrerixSdkUtil.setDevicePtzStatus(devId, 0));
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_device_manager;
    }

    private LinearLayout lightingLayout;
    private RecyclerView rlv_lighting;

    /**
     * Looks up every view and attaches this activity as click listener. It starts with the
     * playback panel showing and the loading state, which also sets DevStatus to 0 so controls
     * stay inert until connected.
     */
    @Override
    public void initView() {
        nax_ap = findView(R.id.nax_ap);
        iv_device_back = findView(R.id.iv_device_back);
        layout_tab_sd = findView(R.id.layout_tab_sd);
        layout_tab_cloud = findView(R.id.layout_tab_cloud);
        iv_ic_camera = findView(R.id.iv_ic_camera);
        iv_ic_video = findView(R.id.iv_ic_video);
        iv_ic_voice = findView(R.id.iv_ic_voice);
        iv_ic_flip_vertical = findView(R.id.iv_ic_flip_vertical);
        iv_ic_stream_zh = findView(R.id.iv_ic_stream_zh);
        iv_ic_fullscreen = findView(R.id.iv_ic_fullscreen);
        tv_device_name = findView(R.id.tv_device_name);
        tv_device_time = findView(R.id.tv_device_time);
        tv_device_bit = findView(R.id.tv_device_bit);
        centralUp = findView(R.id.btn_central_up);
        centralDown = findView(R.id.btn_central_down);
        centralLeft = findView(R.id.btn_central_left);
        centralRight = findView(R.id.btn_central_right);
        playbackActiveLL = findView(R.id.ll_playback_active);
        playbackActiveLayout = findView(R.id.playback_active_layout);
        intercomLayout = findView(R.id.intercom_layout);
        translatesLayout = findView(R.id.translates_layout);
        fragmentViewButton = findView(R.id.fragmentViewButton);
        // The dim area around the open control panel: clicking it closes the panel through
        // closeSelectedDeviceManagerLayout.
        findViewById(R.id.fragmentView).setOnClickListener(this);
        playback_active_layout_sd_load = findView(R.id.playback_active_layout_sd_load);
        playback_active_layout_sd_no = findView(R.id.playback_active_layout_sd_no);
        playback_active_layout_sd_exist = findView(R.id.playback_active_layout_sd_exist);
        playback_play = findView(R.id.playback_play);
        playback_progress = findView(R.id.playback_progress);
        playback_usage_progress = findView(R.id.playback_usage_progress);
        tv_sd_playback = findView(R.id.tv_sd_playback);
        icMicLL = findView(R.id.ic_mic);
        centralLL = findView(R.id.central);
        icIrLL = findView(R.id.ic_ir);
        icLedEiLL = findView(R.id.ic_led_ei);
        ll_play_load = findView(R.id.ll_play_load);
        tv_play_load = findView(R.id.tv_play_load);
        ll_play_error = findView(R.id.ll_play_error);
        tv_play_error = findView(R.id.tv_play_error);
        iv_top_cloud = findView(R.id.iv_top_cloud);
        iv_top_sd = findView(R.id.iv_top_sd);
        playback_active_layout_top = findView(R.id.playback_active_layout_top);
        playback_active_layout_sd = findView(R.id.playback_active_layout_sd);
        playback_active_layout_cloud = findView(R.id.playback_active_layout_cloud);
        sp_sd_active = findView(R.id.sp_sd_active);
        iv_start_mic = findView(R.id.iv_start_mic);
        ll_video_recode = findView(R.id.ll_video_recode);
        tv_video_recode = findView(R.id.tv_video_recode);
        tv_device_state = findView(R.id.tv_device_state);
        iv_video_recode = findView(R.id.iv_video_recode);
        tv_ad_gone = findView(R.id.tv_ad_gone);
        ll_ap_pass = findView(R.id.ll_ap_pass);
        ll_ap_reset = findView(R.id.ll_ap_reset);
        adContent = findView(R.id.adContent);
        iv_central_360 = findView(R.id.iv_central_360);
        playbackActiveLL.setOnClickListener(this);
        icMicLL.setOnClickListener(this);
        centralLL.setOnClickListener(this);
        icIrLL.setOnClickListener(this);
        icLedEiLL.setOnClickListener(this);
        playback_play.setOnClickListener(this);
        iv_device_back.setOnClickListener(this);
        iv_ic_camera.setOnClickListener(this);
        iv_ic_video.setOnClickListener(this);
        iv_ic_voice.setOnClickListener(this);
        iv_ic_flip_vertical.setOnClickListener(this);
        iv_ic_stream_zh.setOnClickListener(this);
        iv_ic_fullscreen.setOnClickListener(this);
        tv_play_error.setOnClickListener(this);
        ll_ap_pass.setOnClickListener(this);
        ll_ap_reset.setOnClickListener(this);
        layout_tab_sd.setOnClickListener(this);
        layout_tab_cloud.setOnClickListener(this);
        setHideColorBar(com.welnolor.sdk.R.color.white);
        // Shows the playback panel and hides the intercom and PTZ panels as the default.
        initShowView(false);
        // State 0 (loading) until the connection succeeds.
        initShowLoad(0);

        rlManageTop = findViewById(R.id.rl_manage_top);
        rlDeviceCfg = findViewById(R.id.ll_device_cfg);
        llDeviceTopCfg = findViewById(R.id.ll_device_top_cfg);
        rlManageTop.setOnClickListener(this);
        llDeviceTopCfg.setOnClickListener(this);
        rlDeviceCfg.setOnClickListener(this);
        tv_ad_gone.setOnClickListener(this);
        // The ad close label stays hidden until onIncentiveAdResult shows it.
        tv_ad_gone.setVisibility(View.GONE);

        aiSuperDotAnimationLayout = findViewById(R.id.aiSuperDotAnimationLayout);
        aiSuperDotAnimationLayout.setOnClickListener(this);
        // The super-resolution dot animation starts hidden; openAir starts its animation.
        aiSuperDotAnimationLayout.setVisibility(View.GONE);

        playback_active_layout_cloud_off = findView(R.id.playback_active_layout_cloud_off);
        tv_cloud_remaining_time = findViewById(R.id.tv_cloud_remaining_time);
        TextView tv_cloud_expiring_soon = findViewById(R.id.tv_cloud_expiring_soon);
        TextView tv_cloud_more = findViewById(R.id.tv_cloud_more);
        tv_cloud_pay_info = findViewById(R.id.tv_cloud_pay_info);
        rl_play_cloud_pay = findViewById(R.id.rl_play_cloud_pay);
        tv_cloud_pay_old_price = findViewById(R.id.tv_cloud_pay_old_price);
        tv_top_sd = findViewById(R.id.tv_top_sd);
        tv_top_cloud = findViewById(R.id.tv_top_cloud);
        // Adds the strike-through flag to the reference price that upPayInfo writes.
        tv_cloud_pay_old_price.setPaintFlags(tv_cloud_pay_old_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        findViewById(R.id.playback_play_to_message).setOnClickListener(this);
        rl_play_cloud_pay.setOnClickListener(this);
        tv_cloud_more.setOnClickListener(this);
        tv_cloud_expiring_soon.setOnClickListener(this);

        rl_title_bar = findViewById(R.id.rl_title_bar);

        findViewById(R.id.iv_device_back1).setOnClickListener(this);

        tv_device_name1 = findViewById(R.id.tv_device_name1);
        rl_mic = findViewById(R.id.rl_mic);
        rl_central = findViewById(R.id.rl_central);
        rl_ir = findViewById(R.id.rl_ir);
        iv_mic = findViewById(R.id.iv_mic);
        iv_mic.setOnClickListener(this);
        iv_central = findViewById(R.id.iv_central);
        iv_central.setOnClickListener(this);
        iv_ir = findViewById(R.id.iv_ir);
        iv_ir.setOnClickListener(this);
        llLiveStreamRightBar = findViewById(R.id.ll_live_stream_right_bar);

        iv_mic_end = findViewById(R.id.iv_mic_end);
        iv_ic_voice_end = findViewById(R.id.iv_ic_voice_end);
        iv_ic_camera_end = findViewById(R.id.iv_ic_camera_end);
        iv_ic_video_end = findViewById(R.id.iv_ic_video_end);
        iv_ic_stream_zh_end = findViewById(R.id.iv_ic_stream_zh_end);
        iv_ic_fullscreen_end = findViewById(R.id.iv_ic_fullscreen_end);
        v_mic_end_line = findViewById(R.id.v_mic_end_line);
        iv_start_mic_end = findViewById(R.id.iv_start_mic_end);

        tv_lighting_title = findViewById(R.id.tv_lighting_title);
        lightingLayout = findViewById(R.id.lightingLayout);
        rlv_lighting = findViewById(R.id.rlv_lighting);

        iv_mic_end.setOnClickListener(this);
        iv_ic_voice_end.setOnClickListener(this);
        iv_ic_camera_end.setOnClickListener(this);
        iv_ic_video_end.setOnClickListener(this);
        iv_ic_stream_zh_end.setOnClickListener(this);
        iv_ic_fullscreen_end.setOnClickListener(this);

        rl_ptz_bar = findViewById(R.id.rl_ptz_bar);

        centralUpEnd = findViewById(R.id.btn_central_up_end);
        centralDownEnd = findViewById(R.id.btn_central_down_end);
        centralLeftEnd = findViewById(R.id.btn_central_left_end);
        centralRightEnd = findViewById(R.id.btn_central_right_end);
        //recording_prompt
        ll_recording_prompt = findViewById(R.id.ll_recording_prompt);
        iv_recording_prompt = findViewById(R.id.iv_recording_prompt);

        tv_recording_prompt = findViewById(R.id.tv_recording_prompt);
        tv_recording_prompt_time = findViewById(R.id.tv_recording_prompt_time);
        iv_recording_prompt_del = findViewById(R.id.iv_recording_prompt_del);
        iv_recording_prompt_del.setOnClickListener(this);
        rl_format_sd = findViewById(R.id.rl_format_sd);
        ll_ap_wrap = findViewById(R.id.ll_ap_wrap);
        et_ap_pwd = findViewById(R.id.et_ap_pwd);
        et_ap_pwd_end = findViewById(R.id.et_ap_pwd_end);
        btn_ap_pwd_save = findViewById(R.id.btn_ap_pwd_save);
        rl_format_sd.setOnClickListener(this);
        btn_ap_pwd_save.setOnClickListener(this);

        iv_led_ei = findViewById(R.id.iv_led_ei);
        rl_led_ei = findViewById(R.id.rl_led_ei);
        iv_led_ei.setOnClickListener(this);
        iv_play_refresh = findView(R.id.iv_play_refresh);
        iv_play_refresh.setOnClickListener(this);
    }

    /**
     * Checks the AP password from the two fields before sending it to the device. Both must be 8
     * to 16 characters and equal, and each failing check shows its own toast and stops.
     */
    private void changeApModePwd() {
        //更改密码
        if (et_ap_pwd.getText().toString().isEmpty() && et_ap_pwd_end.getText().toString().isEmpty() || et_ap_pwd.getText().toString().length() < 8 || et_ap_pwd_end.getText().toString().length() < 8) {
            ToaskUtil.show(mContext, mContext.getString(R.string.NAX_text_214));
            return;
        }
        // Example: a 17-character entry passes the length minimum but stops here with the too-long
        // message.
        if (et_ap_pwd.getText().toString().length() > 16 || et_ap_pwd_end.getText().toString().length() > 16) {
            ToaskUtil.show(mContext, mContext.getString(R.string.NAX_text_215));
            return;
        }
        if (!et_ap_pwd.getText().toString().equals(et_ap_pwd_end.getText().toString())) {
            ToaskUtil.show(mContext, mContext.getString(R.string.NAX_text_217));
            return;
        }
        // Sent only after all checks pass.
        syrerixSdkUtil.setDeviceApPwd(devId, et_ap_pwd.getText().toString());
    }

    private ImageView iv_central_360;

    /**
     * Shows the shared confirm dialog. The type number becomes the dialog title string and picks
     * the confirm action; position carries the chosen list item for types 25 and 26.
     */
    private void formatSd(int type, int position) {
        // TipHomeCommonDialog receives the type as text, for example "13".
        String title = "" + type;
        tipHomeCommonDialog = new TipHomeCommonDialog(this, title);
        tipHomeCommonDialog.show();
        tipHomeCommonDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
        tipHomeCommonDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Touching outside does not close it, so one of its two buttons must be used.
        tipHomeCommonDialog.setCanceledOnTouchOutside(false);
        tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
            @Override
            public void clickRight() {
                // Type 13 formats the SD card. Type 25 turns IR off, then enables super-resolution
                // for the chosen item. Type 26 disables super-resolution, then applies the IR
                // choice.
                if (type == 13) {
                    if (syrerixSdkUtil != null) {
                        syrerixSdkUtil.setDeviceSdcardFormat(devId);//SD格式化
                    }
                } else if (type == 25) {//先关闭ir再开启超分
                    // IR goes off before openAir, so both are never on at once.
                    syrerixSdkUtil.setDeviceIrLed(devId, 0);
                    openAir(position);
                } else if (type == 26) {
                    // Turning enhancement off (model kept in modelType) before sending the IR
                    // command.
                    isAirModeOpen = false;
                    naxVideoView.setNativeLibPath(Config.NativeLibPath, isAirModeOpen, modelType, 0);
                    // Devices reporting lightGrade or fixedOptLight use value 2 for the first
                    // option; older devices use 1. The second option sends 0 in both cases.
                    if (deviceSet.getLightGrade() != null || deviceSet.getFixedOptLight() != null) {
                        syrerixSdkUtil.setDeviceIrLed(devId, position == 0 ? 2 : 0); //新自动补光用
                    } else {
                        syrerixSdkUtil.setDeviceIrLed(devId, position == 0 ? 1 : 0); //老ir
                    }
                }
            }

            @Override
            public void clickCancel() {
                // Only the cancel button closes the dialog here.
                tipHomeCommonDialog.cancel();
            }

        });
    }

    /**
     * Tears down in an order that keeps late work from touching a dead page. Flags and generations
     * are changed first, then presenters detached and the switch timeout removed, then the
     * connection and media closed, and finally the launcher, executor, ad and dialog released.
     */
    @Override
    protected void onDestroy() {
        // Set before anything else, so HTTP callbacks and queued audio tasks that arrive during
        // teardown return early.
        lifecycleEnded = true;
        // Bumped so any config request still in flight comes back stale and is dropped.
        liveConfigGeneration++;
        if (devicePresenter != null) {
            devicePresenter.detachView();
        }
        if (settingPresenter != null) {
            settingPresenter.detachView();
        }
        if (payPresenter != null) {
            payPresenter.detachView();
        }
        // Removes the pending playback timeout from mHandler, so it cannot fire after destroy.
        finishPlaybackSwitch();
        // close() runs after super.onDestroy and bumps liveMediaGeneration, so a queued
        // open_live_media task will not reopen media.
        super.onDestroy();
        close();
        if (naxVideoView != null) {
            try {
                // A recording still running is closed before the video view, so the file is
                // finished first; errors are ignored.
                if (iv_ic_video.isSelected()) {
                    naxVideoView.closeRecordHandle();
                }
            } catch (Exception e) {
            }
            naxVideoView.close();
            // Resets the screenshot width that start() set.
            naxVideoView.setShotIsBig(0);
        }
        // Unregistering releases the launcher's callback.
        if (launcher != null) {
            launcher.unregister();
        }
        // Shutdown lets already queued tasks run, but each one checks lifecycleEnded first and
        // returns.
        if (!audioExecutor.isShutdown()) {
            audioExecutor.shutdown();
        }
        // Releases the ad loaded in initData.
        AdpAdInfoUtil.Build().Destroy();
        try {
            // The selection dialog is dismissed so the window is not leaked; errors are ignored.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onPurchasesUpdated(com.alibaba.fastjson.JSONObject result) {

    }

    /**
     * Billing callback with the queried product details, possibly from a background thread, so all
     * work is moved to the UI thread. For code 368 only the product whose id equals the goodsID of
     * the first cloud package updates the price.
     */
    @Override
    public void onGoogleProductUpdated(int code, Object result) {
        runOnUiThread(() -> {
            if (result != null) {
                Log.i("SyrerixGooglePay", "onPurchasesUpdated result: " + result.toString());
                // Code 368 carries a List of ProductDetails from the querySkuDetails call made in
                // the 310 branch of onHttpSuccess.
                if (code == 368) {
                    List<ProductDetails> list = (List<ProductDetails>) result;
                    if (cloudPackageBean != null && cloudPackageBean.getData() != null && cloudPackageBean.getData().getList() != null) {
                        for (ProductDetails productDetails : list) {
                            try {
                                // goodsID is read from the JSON productInfo of the first package;
                                // a parse error skips that entry.
                                String Id = new JSONObject(cloudPackageBean.getData().getList().get(0).getProductInfo()).getString("goodsID");
                                if (productDetails.getProductId().equals(Id)) {
                                    setGoogleProductPrice(cloudPackageBean.getData().getList().get(0).getId(), productDetails);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            } else {
                Log.i("SyrerixGooglePay", "onPurchasesUpdated result: result is null");
            }
        });
    }

    /**
     * Takes the price from a one-time offer for "inapp" products and from the highest subscription
     * phase otherwise, then shows it through upPayInfo.
     */
    private void setGoogleProductPrice(String productId, ProductDetails productDetails) {
        String price = "";
        long priceAmountMicros = -1;
        // If an "inapp" product has no one-time offer the next line throws; the caller catches and
        // ignores that.
        if (productDetails.getProductType().equals("inapp")) {
            priceAmountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        } else {
            // Without an offer list, the map holds -1 and an empty string.
            Map<String, Object> googlePrice = getSubsGooglePrice(productDetails);
            if (googlePrice.containsKey("priceAmountMicros")) {
                priceAmountMicros = (long) googlePrice.get("priceAmountMicros");
            }
            if (googlePrice.containsKey("formattedPrice")) {
                price = (String) googlePrice.get("formattedPrice");
            }
        }
        upPayInfo(price, priceAmountMicros);
    }

    /**
     * Walks every pricing phase of every subscription offer and keeps the largest price in micros
     * with its formatted text. Example: a free trial phase (0) and a monthly phase of 4990000 give
     * 4990000. With no offers it returns -1 and "".
     */
    private Map<String, Object> getSubsGooglePrice(ProductDetails productDetails) {
        Map<String, Object> map = new HashMap<>();
        long priceAmountMicros = -1;
        String formattedPrice = "";
        if (productDetails != null && productDetails.getSubscriptionOfferDetails() != null) {
            for (int i = 0; i < productDetails.getSubscriptionOfferDetails().size(); i++) {
                for (int j = 0; j < productDetails.getSubscriptionOfferDetails().get(i).getPricingPhases().getPricingPhaseList().size(); j++) {
                    // Strictly greater, so when two phases share the top price the first one found
                    // is kept.
                    if (priceAmountMicros < productDetails.getSubscriptionOfferDetails().get(i).getPricingPhases().getPricingPhaseList().get(j).getPriceAmountMicros()) {
                        priceAmountMicros = productDetails.getSubscriptionOfferDetails().get(i).getPricingPhases().getPricingPhaseList().get(j).getPriceAmountMicros();
                        formattedPrice = productDetails.getSubscriptionOfferDetails().get(i).getPricingPhases().getPricingPhaseList().get(j).getFormattedPrice();
                    }
                }
            }
        }
        map.put("priceAmountMicros", priceAmountMicros);
        map.put("formattedPrice", formattedPrice);
        return map;
    }

    /**
     * Handles presenter replies by request code on the UI thread. Replies are dropped when the
     * page is ending or when a config reply (113 or 105) carries an old generation; live config
     * starts the connection, while the others update cloud, service or price state.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onHttpSuccess(int what, Message msg) {
        // A reply arriving after destroy started must not touch views or start a connection.
        if (lifecycleEnded || isFinishing() || isDestroyed()) {
            LogUtil.w("UdpDeviceActivity", "drop late http success: " + what);
            return;
        }
        // The presenter returns the request generation in msg.what; a mismatch means begin() ran
        // again or the page was destroyed.
        if (isLiveConfigRequest(what) && (msg == null || msg.what != liveConfigGeneration)) {
            LogUtil.w("UdpDeviceActivity", "drop stale live config success: " + what);
            return;
        }
        // The base class sees only current replies.
        super.onHttpSuccess(what, msg);
        // Codes 113 and 105 come from the two config endpoints chosen in begin() and are handled
        // the same way: code 200 with data starts the connection, anything else counts as a
        // failure.
        if (what == 113) {
            DeviceLiveBean bean = (DeviceLiveBean) msg.obj;
            if (bean != null && bean.getCode() == 200 && bean.getData() != null) {
                dataBeanConfig = bean.getData();
                tv_play_load.setText("30%");
                start();
            } else {
                handleLiveConfigFailure(what, "invalid_response");
            }
        } else if (what == 105) {//直播刷新
            // Same handling as 113 for the other config endpoint.
            DeviceLiveBean response = (DeviceLiveBean) msg.obj;
            if (response != null && response.getCode() == 200 && response.getData() != null) {
                dataBeanConfig = response.getData();
                tv_play_load.setText("30%");
                start();
            } else {
                handleLiveConfigFailure(what, "invalid_response");
            }
        } else if (what == 102) {
            // A code 200 reply here sets a last-frame result and closes the page.
            CommonBean response = (CommonBean) msg.obj;
            if (response != null && response.getCode() == 200) {
                result();
                finish();
            }
        } else if (what == 150) {
            CommonBean response = (CommonBean) msg.obj;
            if (response != null) {
                if (response.getCode() == 200) {
                    new Gson().toJson(response.getData());
                }
            }
        } else if (what == 203) {//云存储信息
            // Cloud storage state for this device. The cloud panel is refreshed first; then an
            // open plan shows the time left, and a closed one starts loading purchasable packages.
            CloudStorageBean response = (CloudStorageBean) msg.obj;
            if (response != null) {
                if (response.getCode() == 200) {
                    cloudBean = response.getData();
                    // Mode 2 only refreshes the cloud panels and keeps the selected tab.
                    initShowSd(2);
                    if (cloudBean.getIsOpen() == 1) {
                        //剩余超过一天显示天数，否则显示时:分
                        String expiresTime = "--";
                        if (cloudBean.getEndTime() > 0) {
                            long currentTime = System.currentTimeMillis();
                            // Remaining time from the end time in milliseconds. Example: 90000 s
                            // left is 1 day and shows "1" plus the day text. With 5400 s left
                            // there are 0 days, 1 hour and 30 minutes, shown as "01:30".
                            long remainingSeconds = (cloudBean.getEndTime() - currentTime) / 1000;
                            long remainingDays = remainingSeconds / (24 * 60 * 60);
                            if (remainingDays > 0) {
                                expiresTime = remainingDays + getString(R.string.day);
                            } else {
                                long remainingHours = remainingSeconds / (60 * 60);
                                if (remainingHours > 0) {
                                    long remainingMinutes = remainingSeconds / 60 % 60;
                                    // Under one hour left, the hours are 0 and the text stays
                                    // "--".
                                    expiresTime = (remainingHours >= 10 ? remainingHours : ("0" + remainingHours)) + ":" + (remainingMinutes >= 10 ? remainingMinutes : ("0" + remainingMinutes));
                                }
                            }
                        }
                        tv_cloud_remaining_time.setText(getString(R.string.NAX_text_251) + expiresTime);
                    } else {
                        // Without a plan, billing is registered outside China and the package list
                        // is requested (reply code 310).
                        initGooglePayment();
                        reqProductInfo();
                    }
                }
            }
        } else if (what == 358) {//超分服务状态
            // Super-resolution service status. The end time is stored only while it lies in the
            // future, so initData's cached check stays valid until then.
            DevSerBean response = (DevSerBean) msg.obj;
            if (response.getData() == null) {
                isOpenAiSuperServer = false;
                SharedPreUtil.saveString(this, "aiSuperServerDevEndTimeSp" + deviceDataBean.getDevicesCode(), "");
            } else {
                // The service counts as open when its end time, in milliseconds, is later than
                // now.
                long nowTimeStamp = Long.parseLong("" + System.currentTimeMillis());
                isOpenAiSuperServer = response.getData().getEndTime() > nowTimeStamp;
                if (response.getData().getEndTime() > nowTimeStamp) {
                    SharedPreUtil.saveString(this, "aiSuperServerDevEndTimeSp" + deviceDataBean.getDevicesCode(), "" + response.getData().getEndTime());
                } else {
                    SharedPreUtil.saveString(this, "aiSuperServerDevEndTimeSp" + deviceDataBean.getDevicesCode(), "");
                }
            }
        } else if (what == 310) {//云存套餐
            // Purchasable cloud packages. Only the first one is priced and offered on the pay bar.
            cloudPackageBean = (CloudPackageBean) msg.obj;
            if (cloudPackageBean != null && cloudPackageBean.getData() != null && cloudPackageBean.getData().getList() != null && !cloudPackageBean.getData().getList().isEmpty()) {
                // Inside China the package price from the server is shown directly; the micros
                // value -1 makes upPayInfo parse that price for the reference line.
                if (sysLanguageHelper.inChina(mContext)) {
                    upPayInfo(cloudPackageBean.getData().getList().get(0).getPrice() + "", -1);
                } else {
                    // Outside China a billing product query is built from every package whose
                    // productInfo has a goodsID, typed "subs" when isSub is "1" and "inapp"
                    // otherwise.
                    JSONArray jsonArray = new JSONArray();
                    for (CloudPackageBean.DataBean.PackageBean packageBean : cloudPackageBean.getData().getList()) {
                        JSONObject jsonObj;
                        try {
                            jsonObj = new JSONObject(packageBean.getProductInfo());
                            if (jsonObj.has("goodsID")) {
                                com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
                                obj.put("productId",jsonObj.getString("goodsID"));
                                // Example: a package with goodsID "x" and isSub "1" adds
                                // {"productId":"x","productType":"subs"}.
                                obj.put("productType",packageBean.getIsSub().equals("1") ? "subs" : "inapp");
                                jsonArray.add(obj);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A one-element array lets the timer task cancel and null the timer it runs
                    // on. The query is sent after 500 ms, and its result arrives in
                    // onGoogleProductUpdated.
                    final Timer[] timer = {new Timer()};
                    timer[0].schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (timer[0] != null) {
                                timer[0].cancel();
                                timer[0] = null;
                            }
                            SyrerixGooglePay.getInstance().querySkuDetails(jsonArray);
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * For config requests, only errors wrapped in DevicePresenter.LiveConfigError with the current
     * generation count. They are unwrapped to their code for the base class and then retried or
     * shown by handleLiveConfigFailure.
     */
    @Override
    public void onHttpError(int what, String msg, Object data) {
        if (lifecycleEnded || isFinishing() || isDestroyed()) {
            LogUtil.w("UdpDeviceActivity", "drop late http error: " + what);
            return;
        }
        // An untagged config error cannot be matched to a request, so it is dropped rather than
        // risk restarting a newer attempt.
        if (isLiveConfigRequest(what)) {
            if (!(data instanceof DevicePresenter.LiveConfigError)) {
                LogUtil.w("UdpDeviceActivity", "drop untagged live config error: " + what);
                return;
            }
            DevicePresenter.LiveConfigError error = (DevicePresenter.LiveConfigError) data;
            // An error from an older begin() is ignored, so it cannot tear down the connection
            // that replaced it.
            if (error.requestGeneration != liveConfigGeneration) {
                LogUtil.w("UdpDeviceActivity", "drop stale live config error: " + what);
                return;
            }
            // The base class receives the plain error code instead of the wrapper.
            data = error.code;
        }
        super.onHttpError(what, msg, data);
        // Counts against relinkCount the same way as a bad success reply.
        if (isLiveConfigRequest(what)) {
            handleLiveConfigFailure(what, "http_error");
        }
    }

    /**
     * Requests the first 20 on-shelf packages for this device. The app channel and product id
     * differ between China and elsewhere, and the reply comes back as code 310.
     */
    private void reqProductInfo() {
        if (payPresenter == null) {
            payPresenter = new PayPresenter(this);
        }
        ReqProInfoBean reqParams = new ReqProInfoBean();
        // Page 1 with size 20.
        reqParams.setPageNum(1);
        reqParams.setPageSize(20);
        ReqProInfoConditionBean reqProInfoConditionBean = new ReqProInfoConditionBean();
        reqProInfoConditionBean.setApp(sysLanguageHelper.inChina(mContext) ? "android" : "google");
        reqProInfoConditionBean.setShelfState("1");
        reqProInfoConditionBean.setDevicesCode(deviceDataBean.getDevicesCode());
        reqProInfoConditionBean.setId(sysLanguageHelper.inChina(mContext) ? "07_30_android_inapp" : "07_30sub_google_sub");
        reqParams.setCondition(reqProInfoConditionBean);
        payPresenter.productInfoSearch(token, reqParams);
    }

    /**
     * Shows the pay bar with the price and a reference price 1.3 times higher, and writes the
     * shown price back into the first package. Any failure, such as a non-numeric price, leaves
     * the bar partly filled.
     */
    @SuppressLint("SetTextI18n")
    private void upPayInfo(String price, long priceAmountMicros) {
        try {
            rl_play_cloud_pay.setVisibility(View.VISIBLE);
            String productInfo = price;
            // In China the yuan sign is prefixed, because the server price has no currency text;
            // billing prices are already formatted.
            tv_cloud_pay_info.setText((sysLanguageHelper.inChina(mContext) ? "\uffe5" : "") + productInfo + " " + getString(R.string.NAX_text_422c));
            if (priceAmountMicros > 0) {
                // Example: 4990000 micros gives 4.99 * 1.3 = 6.487, shown as "6.50".
                tv_cloud_pay_old_price.setText(formatCeilToTwoDecimals(priceAmountMicros / 1000000.0 * 1.3));
            } else {
                // Used when no micros are known; a price string that is not a number throws and
                // skips the rest.
                double priceDouble = Double.parseDouble(productInfo);
                if (priceDouble > 0) {
                    tv_cloud_pay_old_price.setText(formatCeilToTwoDecimals(priceDouble * 1.3));
                } else {
                    tv_cloud_pay_old_price.setText("0");
                }
            }
            // The formatted price is stored on the package, so the purchase page receives it with
            // the product.
            cloudPackageBean.getData().getList().get(0).setPrice(price);
        } catch (Exception ignored) {

        }
    }

    /**
     * Rounds the value up to one decimal place away from zero and prints it with two decimals.
     * Example: 16.887 becomes 16.9, shown as "16.90". String.valueOf keeps the double's shortest
     * decimal form.
     */
    @SuppressLint("DefaultLocale")
    public String formatCeilToTwoDecimals(double value) {
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));
        bigDecimal = bigDecimal.setScale(1, RoundingMode.UP);
        return String.format("%.2f", bigDecimal);
    }

    /**
     * Billing is only registered outside China; this activity gets both the purchase and the
     * product callbacks.
     */
    private void initGooglePayment() {
        if (!sysLanguageHelper.inChina(mContext)) {
            SyrerixGooglePay.getInstance().register(this, this, this);
        }
    }

    /**
     * Replays work parked while the page was hidden: it shows a timed-out playback switch,
     * launches a switch whose ready event came while hidden, reconnects after a deferred live
     * error, or resumes listening. A pending reconnect wins over the other audio branches.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isLivePageVisible = true;
        // A switch that timed out while hidden shows its error state now.
        if (playbackSwitchInvalidated && !switchingToPlayback && !playbackActivityLaunching) {
            initShowLoad(1);
        }
        // A ready switch event received while hidden launches playback now, unless a reconnect is
        // pending; that restart clears the pending event.
        if (!pendingReconnectAfterHiddenLiveError && playbackSwitchEventPendingWhileHidden) {
            launchPlaybackActivityIfReady();
        }
        // The restart runs here because the error was deferred while hidden; voice resume is then
        // left to the reconnect path through resumeVoiceAfterHiddenLiveReconnect.
        if (pendingReconnectAfterHiddenLiveError) {
            resumeVoiceAfterTransientPage = false;
            resumeVoiceAfterHiddenLiveReconnect = voiceState == 1
                    && iv_ic_voice.isSelected()
                    && deviceInfo != null
                    && naxAudioUtil != null;
            restartLiveStream(true, "resume_after_hidden_error_" + pendingHiddenLiveErrorCode);
        } else if (resumeVoiceAfterTransientPage) {
            // Covered-page case from onPause: playback resumes once when the voice icon is still
            // on.
            resumeVoiceAfterTransientPage = false;
            if (voiceState == 1 && iv_ic_voice.isSelected() && deviceInfo != null && naxAudioUtil != null) {
                naxAudioUtil.startPlay(deviceInfo);
            }
        } else if (voiceState == 1 && iv_ic_voice.isSelected()) {
            // Background case from onStop, where voiceState was set to 1.
            if (deviceInfo != null && naxAudioUtil != null) {
                naxAudioUtil.startPlay(deviceInfo);
            }
        }
    }

    /**
     * Opens one control panel (intercom, PTZ, IR, LED or stream) and closes the others, or with
     * selected false returns to the playback panel. The shown panel then slides in through
     * switchToLayoutWithAnimationY.
     */
    @SuppressLint("NonConstantResourceId")
    private void changeDeviceManagerLayout(@IdRes int idRes, boolean selected) {
        // Every panel and icon is reset first, so at most one panel is open and one icon selected
        // afterwards.
        intercomLayout.setVisibility(View.GONE);
        translatesLayout.setVisibility(View.GONE);
        lightingLayout.setVisibility(View.GONE);


        iv_mic.setSelected(false);
        iv_mic_end.setSelected(false);
        iv_central.setSelected(false);
        iv_ic_stream_zh.setSelected(false);
        iv_ic_stream_zh_end.setSelected(false);
        iv_ir.setSelected(false);
        iv_led_ei.setSelected(false);
        // Default target if idRes matches no case.
        ViewGroup currentLayout = playbackActiveLayout;
        if (selected) {
            playbackActiveLayout.setVisibility(View.GONE);
            switch (idRes) {
                case R.id.iv_mic:
                    changeStatus(icMicLL);
                    currentLayout = intercomLayout;
                    // The floating talk button shows only in landscape; in portrait the talk
                    // button lives in the intercom panel.
                    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                        iv_start_mic_end.setVisibility(View.VISIBLE);
                    }
                    intercomLayout.setVisibility(View.VISIBLE);
                    iv_mic.setSelected(true);
                    iv_mic_end.setSelected(true);
                    break;
                case R.id.iv_central:
                    changeStatus(centralLL);
                    currentLayout = translatesLayout;
                    translatesLayout.setVisibility(View.VISIBLE);
                    iv_central.setSelected(true);
                    break;
                // IR, LED and stream all share lightingLayout; showLightingLayout refills its list
                // for the chosen feature.
                case R.id.iv_ir:
                    currentLayout = lightingLayout;
                    lightingLayout.setVisibility(View.VISIBLE);
                    iv_ir.setSelected(true);
                    showLightingLayout(R.id.iv_ir);
                    break;
                case R.id.iv_led_ei:
                    currentLayout = lightingLayout;
                    lightingLayout.setVisibility(View.VISIBLE);
                    iv_led_ei.setSelected(true);
                    showLightingLayout(R.id.iv_led_ei);
                    break;
                case R.id.iv_ic_stream_zh:
                    currentLayout = lightingLayout;
                    lightingLayout.setVisibility(View.VISIBLE);
                    iv_ic_stream_zh.setSelected(true);
                    showLightingLayout(R.id.iv_ic_stream_zh);
                    break;
                default:
                    break;
            }
        } else {
            // Closing returns to the playback tab and hides the landscape talk button.
            changeStatus(playbackActiveLL);
            currentLayout = playbackActiveLayout;
            playbackActiveLayout.setVisibility(View.VISIBLE);
            iv_start_mic_end.setVisibility(View.GONE);
        }
        // The target panel is animated even when it is the playback panel.
        switchToLayoutWithAnimationY(currentLayout);

    }

    /**
     * Places the panel just above its final position and slides it down while fading in. It first
     * measures the panel at its current width with unbounded height, so the offset matches the
     * full content height even for a panel that was just made visible.
     */
    private void switchToLayoutWithAnimationY(ViewGroup currentLayout) {
        if (currentLayout == null) {
            return;
        }
        //计算过度动画的起始坐标
        int measuredHeight = currentLayout.getWidth();
        // Exact current width, unbounded height.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        currentLayout.measure(widthMeasureSpec, heightMeasureSpec);
        // Example: a measured height of 300 px starts the panel at y = -300.
        currentLayout.setY(-(float) currentLayout.getMeasuredHeight());
        currentLayout.setAlpha(0.2f);

        // Slides to its layout position over 500 ms; the listener only logs.
        currentLayout.animate().translationY(0).setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        LogUtil.d("X_V720_TAG", "Animation end");
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        LogUtil.d("X_V720_TAG", "Animation started");
                    }
                }).start();
        // Fade from 0.2 to full opacity in parallel with the slide.
        currentLayout.animate().alpha(1.0f).setDuration(500).start();

    }

    /**
     * Styles the three bottom tabs, resetting icon and gray text for each and then marking the
     * given one in blue with its active icon. It relies on each tab having the icon view at child
     * 0 and a TextView at child 1.
     */
    private void changeStatus(LinearLayout status) {
        playbackActiveLL.getChildAt(0).setBackgroundResource(R.mipmap.ic_btn_navigate);
        ((TextView) playbackActiveLL.getChildAt(1)).setTextColor(getResources().getColor(R.color.CharcoalGray));
        icMicLL.getChildAt(0).setBackgroundResource(R.mipmap.ic_mic);
        ((TextView) icMicLL.getChildAt(1)).setTextColor(getResources().getColor(R.color.CharcoalGray));
        centralLL.getChildAt(0).setBackgroundResource(R.mipmap.central);
        ((TextView) centralLL.getChildAt(1)).setTextColor(getResources().getColor(R.color.CharcoalGray));

        ((TextView) status.getChildAt(1)).setTextColor(getResources().getColor(R.color.SkyBlue));
        // Only these three tabs have active icons; any other layout passed in gets the blue text
        // only.
        if (status == playbackActiveLL) {
            status.getChildAt(0).setBackgroundResource(R.mipmap.playback_active);
        } else if (status == icMicLL) {
            status.getChildAt(0).setBackgroundResource(R.mipmap.ic_mic_pressed);
        } else if (status == centralLL) {
            status.getChildAt(0).setBackgroundResource(R.mipmap.centralling);
        }
    }

    /**
     * true hides all panels and the dimmed overlay; false shows only the playback panel.
     */
    private void initShowView(boolean bool) {
        if (bool) {
            intercomLayout.setVisibility(View.GONE);
            translatesLayout.setVisibility(View.GONE);
            playbackActiveLayout.setVisibility(View.GONE);
            fragmentViewButton.setVisibility(View.GONE);
        } else {
            intercomLayout.setVisibility(View.GONE);
            translatesLayout.setVisibility(View.GONE);
            playbackActiveLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the storage tab: 0 selects cloud, 1 (or any value other than 0 and 2) selects SD, and
     * 2 only refreshes the cloud panels from cloudBean without changing the tab.
     */
    private void initShowSd(int i) {
        if (i == 0) {
            layout_tab_cloud.setBackgroundResource(R.drawable.white_bg_radius_24);
            iv_top_cloud.setImageResource(R.mipmap.cloud_active);
            layout_tab_sd.setBackgroundResource(R.drawable.dialog_button_grey_bg);
            iv_top_sd.setImageResource(R.mipmap.sdcard);
            playback_active_layout_sd.setVisibility(View.GONE);
            tv_top_cloud.setTextColor(0xFF236EFF);
            tv_top_sd.setTextColor(0xFF333333);
            // On KH devices in AP mode the cloud tab holds the AP password block, since
            // initDeviceState relabels that tab.
            if (apMode && isKH()) {
                ll_ap_wrap.setVisibility(View.VISIBLE);
            } else {
                updateCloudView();
            }
        } else if (i == 2) {
            updateCloudView();
        } else {
            // SD tab: show the SD panel and hide both cloud panels and the AP password block.
            layout_tab_cloud.setBackgroundResource(R.drawable.dialog_button_grey_bg);
            iv_top_cloud.setImageResource(R.mipmap.live_cloud);
            layout_tab_sd.setBackgroundResource(R.drawable.white_bg_radius_24);
            iv_top_sd.setImageResource(R.mipmap.sdcard_active);
            playback_active_layout_sd.setVisibility(View.VISIBLE);
            playback_active_layout_cloud.setVisibility(View.GONE);
            playback_active_layout_cloud_off.setVisibility(View.GONE);
            tv_top_sd.setTextColor(0xFF236EFF);
            tv_top_cloud.setTextColor(0xFF333333);
            // ll_ap_wrap is only shown in AP mode, so it is only hidden there.
            if (apMode) {
                ll_ap_wrap.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the cloud panel from cloudBean: none before the storage reply, the plan panel when
     * isOpen is 1, and the purchase panel otherwise.
     */
    private void updateCloudView() {
        if (cloudBean == null) {
            playback_active_layout_cloud.setVisibility(View.GONE);
            playback_active_layout_cloud_off.setVisibility(View.GONE);
        } else {
            if (cloudBean.getIsOpen() == 1) {
                playback_active_layout_cloud.setVisibility(View.VISIBLE);
                playback_active_layout_cloud_off.setVisibility(View.GONE);
            } else {
                playback_active_layout_cloud.setVisibility(View.GONE);
                playback_active_layout_cloud_off.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Last selection dialog; onDestroy dismisses it if still showing.
     */
    private DynamicSelectionDialog dialog;

    //弹出菜单
    private void showSelectDialog(int i) {
        // Landscape dialog for stream (0), IR (1) or LED (2). The preset item follows the last
        // reported device state, and the choice goes to modifyDevLightingMode with the same type.
        String title = getString(R.string.ledEI);
        List<String> items = Arrays.asList("打开", "关闭");
        int defaultIndex = 0;
        switch (i) {
            case 0:
                title = getString(R.string.codestream);
                items = Arrays.asList(getString(R.string.subcode), getString(R.string.maincode));
                // Speed grade 1 presets the first item; any other grade presets the second.
                defaultIndex = deviceSet.getSpeedGrade() == 1 ? 0 : 1;
                if (isAiSuperModeDevice) {
                    items = Arrays.asList(getString(R.string.subcode), getString(R.string.maincode), getString(R.string.NAX_text_362), getString(R.string.NAX_text_363));
                    // While enhancement runs, model 8 presets item 2 and any other model item 3.
                    if (isAirModeOpen) {
                        defaultIndex = modelType == 8 ? 2 : 3;
                    }
                }
                break;
            case 1:
                title = getString(R.string.irled);
                // Devices with lightGrade or fixedOptLight offer automatic/close; others
                // open/close. IR state 0 presets close.
                if (deviceSet.getLightGrade() != null || deviceSet.getFixedOptLight() != null) {
                    items = Arrays.asList(getString(R.string.automatic), getString(R.string.close));
                    defaultIndex = deviceSet.getIrLed() == 0 ? 1 : 0;
                } else {
                    items = Arrays.asList(getString(R.string.open), getString(R.string.close));
                    defaultIndex = deviceSet.getIrLed() == 0 ? 1 : 0;
                }
                break;
            case 2:
                title = getString(R.string.ledEI);
                items = Arrays.asList(getString(R.string.open), getString(R.string.close));
                // LED state 0 presets close.
                defaultIndex = deviceSet.getLedEI() == 0 ? 1 : 0;
                break;
        }
        // No dialog is built once the page is ending.
        if (isFinishing()||isDestroyed()){
            return;
        }
        // Effectively final copy for the lambda.
        int finalI = i;
        dialog = new DynamicSelectionDialog(this, true, title, items, defaultIndex, position -> {
            modifyDevLightingMode(finalI, position);
        });
        // A failed show drops the dialog reference.
        try {
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }catch (Exception e){
            dialog = null;
        }
    }

    /**
     * The device passed in, parsed from JSON in initData. Its id, code and type are read
     * throughout.
     */
    private DeviceListBean.DeviceDataBean deviceDataBean;
    /**
     * Holds the device state last reported through initDeviceState. It is never replaced, only
     * updated, so readers can keep a reference.
     */
    private final DeviceListBean.DeviceDataBean deviceSet=new DeviceListBean.DeviceDataBean();

    /**
     * Requests the super-resolution service state; the reply arrives as code 358.
     */
    private void getDevSer() {
        devicePresenter.getDevSer(token, deviceDataBean.getDevicesCode(), "");
    }

    /**
     * Shows the SD state stored by setSdDevStatus: 1 shows the card panel with usage, 0 the
     * no-card text and any other value the error text. It also sets the load text to 99%.
     */
    @SuppressLint("SetTextI18n")
    private void initSdState() {
        tv_play_load.setText("99%");
        Log.i("sdDevStatus", sdDevStatus + "");
        // sdDevStatus must be set before this runs.
        tv_sd_playback.setText(sdDevStatus == 1 ? R.string.SDVideoFile : sdDevStatus == 0 ? R.string.noSDCard : R.string.SDError);
        if (sdDevStatus == 1) {
            playback_active_layout_sd_load.setVisibility(View.GONE);
            playback_active_layout_sd_no.setVisibility(View.GONE);
            playback_active_layout_sd_exist.setVisibility(View.VISIBLE);
            if (remark != null) {
                try {
                    // Usage is 100 minus the remark's sdCapacity. Example: "35" shows 65%; a
                    // non-number leaves the usage views as they were.
                    int f = 100 - Integer.valueOf(remark.getSdCapacity());
                    playback_usage_progress.setText(f + "%");
                    playback_progress.setProgress(f);
                    playback_usage_progress.setVisibility(View.VISIBLE);
                    playback_progress.setVisibility(View.VISIBLE);
                    findViewById(R.id.playback_usage_name).setVisibility(View.VISIBLE);
                } catch (NumberFormatException ignored) {

                }
            } else {
                playback_usage_progress.setVisibility(View.GONE);
                playback_progress.setVisibility(View.GONE);
                findViewById(R.id.playback_usage_name).setVisibility(View.GONE);
            }
        } else {
            // For 0 and error states both the card panel and the no-card overlay show.
            playback_active_layout_sd_load.setVisibility(View.GONE);
            playback_active_layout_sd_exist.setVisibility(View.VISIBLE);
            playback_active_layout_sd_no.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the stream state in DevStatus and switches the overlay. 0 shows loading; 1, 3 and 4
     * show the error overlay with link-error, 3-specific or offline text; 2 and any other value
     * hide both.
     */
    private void initShowLoad(int stateFlag) {
        // DevStatus gates the control clicks, so this call also enables (2) or disables them.
        DevStatus = stateFlag;
        if (stateFlag == 0) {//正在加载
            ll_play_load.setVisibility(View.VISIBLE);
            ll_play_error.setVisibility(View.GONE);
        } else if (stateFlag == 1 || stateFlag == 3 || stateFlag == 4) {//错误
            ll_play_load.setVisibility(View.GONE);
            ll_play_error.setVisibility(View.VISIBLE);
            if (stateFlag == 3) {
                tv_device_state.setText(getString(R.string.NAX_text_240));
            } else {
                if (stateFlag == 1) {
                    tv_device_state.setText(getString(R.string.native_linkError));
                } else {
                    tv_device_state.setText(getString(R.string.native_devOffline));
                }
            }
        } else if (stateFlag == 2) {//连接成功
            ll_play_load.setVisibility(View.GONE);
            ll_play_error.setVisibility(View.GONE);
        } else {//其他
            ll_play_load.setVisibility(View.GONE);
            ll_play_error.setVisibility(View.GONE);
        }
    }

    /**
     * 定时刷新码率与SD卡状态、录制计时、云台控制
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // Runs on the main thread for the timers. 0 refreshes bit rate and clock, 1 requests SD
        // status, 2 advances the recording timer, 3 sends one PTZ step, and 1012 updates the
        // prompt countdown.
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            // Sent every second after a 3-second delay by runTime.
            if (msg.what == 0) {
                // The first tick after start() is skipped, and in AP mode polling pauses while
                // playback owns the stream.
                if (timeOut != 0 && (!apMode || isMian)) {
                    int bps = syrerixSdkUtil.getDeviceBps(devId);
                    tv_device_bit.setText(Config.getBps(bps));
                    tv_device_time.setText(Config.getTime());
                }
                // Counting continues while skipped, so the first update follows the second tick.
                timeOut++;
            } else if (msg.what == 1) {
                // Sent every 8 seconds; the status comes back through the device message callback.
                if (!apMode || isMian) {
                    syrerixSdkUtil.getDeviceSdcardStatus(devId);//获取SD卡状态
                }
            } else if (msg.what == 2) {//计算录制时间
                // The record dot blinks by parity: visible on even seconds, hidden on odd ones.
                recodeTime++;
                if (recodeTime % 2 == 0) {
                    iv_video_recode.setVisibility(View.VISIBLE);
                } else {
                    iv_video_recode.setVisibility(View.INVISIBLE);
                }
                // Example: 7 gives "00:07" and 45 gives "00:45".
                if (recodeTime < 10) {
                    tv_video_recode.setText(String.format("00:0%d", recodeTime));
                } else if (recodeTime < 60) {
                    tv_video_recode.setText(String.format("00:%d", recodeTime));
                } else if (recodeTime < 60 * 5) {
                    String minuteStr = "00";
                    String secondStr = "00";
                    // Minutes and seconds up to 4:59, zero-padded by range. Example: 65 gives
                    // "01:05" and 130 gives "02:10".
                    if (recodeTime < 70) {
                        minuteStr = "01";
                        secondStr = "0" + (recodeTime - 60);
                    } else if (recodeTime < 120) {
                        minuteStr = "01";
                        secondStr = "" + (recodeTime - 60);
                    } else if (recodeTime < 130) {
                        minuteStr = "02";
                        secondStr = "0" + (recodeTime - 60 * 2);
                    } else if (recodeTime < 180) {
                        minuteStr = "02";
                        secondStr = "" + (recodeTime - 60 * 2);
                    } else if (recodeTime < 190) {
                        minuteStr = "03";
                        secondStr = "0" + (recodeTime - 60 * 3);
                    } else if (recodeTime < 240) {
                        minuteStr = "03";
                        secondStr = "" + (recodeTime - 60 * 3);
                    } else if (recodeTime < 250) {
                        minuteStr = "04";
                        secondStr = "0" + (recodeTime - 60 * 4);
                    } else {
                        minuteStr = "04";
                        secondStr = "" + (recodeTime - 60 * 4);
                    }
                    tv_video_recode.setText(minuteStr + ":" + secondStr);
                } else {
                    // At 300 seconds the recording stops itself and recodeCancel resets the
                    // counter. Unlike a manual stop, no prompt bar is shown.
                    iv_ic_video.setSelected(false);
                    iv_ic_video_end.setSelected(false);
                    if (naxVideoView != null) {
                        naxVideoView.closeRecordHandle();
                    }
                    ll_video_recode.setVisibility(View.GONE);
                    recodeCancel();
                }
            } else if (msg.what == 3) {//电子云台
                // msg.obj is the held arrow from runMicTime; the portrait and landscape arrows of
                // one direction send the same value.
                CustomView centralView = (CustomView) msg.obj;

                // up sends 3, down 4, left 2, right 1; the centre button in initListener sends 0.
                if (centralView == centralUp || centralView == centralUpEnd) {
                    syrerixSdkUtil.setDevicePtzStatus(devId, 3);
                } else if (centralView == centralDown || centralView == centralDownEnd) {
                    syrerixSdkUtil.setDevicePtzStatus(devId, 4);
                } else if (centralView == centralLeft || centralView == centralLeftEnd) {
                    syrerixSdkUtil.setDevicePtzStatus(devId, 2);
                } else if (centralView == centralRight || centralView == centralRightEnd) {
                    syrerixSdkUtil.setDevicePtzStatus(devId, 1);
                }

            } else if (msg.what == 1012) {
                // recordingPromptTime is already decremented by the timer thread.
                tv_recording_prompt_time.setText(recordingPromptTime + "s");
            }
        }
    };

    /**
     * Turns on native enhancement for stream list item 2 or 3. It sets the device grade to 2,
     * picks the model, starts the dot animation, and ignores any failure.
     */
    private void openAir(int position) {
        try {
            syrerixSdkUtil.setDeviceVideoGrade(devId, 2);
            // Item 2 gives 2 + 1 = 3 and so model 8; item 3 gives model 9.
            int detectMode = position + 1 == 3 ? 8 : 9;
            modelType = detectMode;
            isAirModeOpen = true;
            // The native path is switched on for the chosen model.
            naxVideoView.setNativeLibPath(Config.NativeLibPath, true, detectMode, 0);
            aiSuperDotAnimationLayout.startDotAnimation();
        } catch (Exception ignored) {

        }
    }

    /**
     * Applies a choice from the dialog or the lighting list. fi picks stream (0), IR (1) or LED
     * (2), and lastPosition is the chosen item.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void modifyDevLightingMode(int fi, int lastPosition) {
        // 码流切换
        if (fi == 0) {
            // Items 0 and 1 set grade 1 or 2 and turn enhancement off.
            if (lastPosition <= 1) {
                syrerixSdkUtil.setDeviceVideoGrade(devId, lastPosition == 0 ? 1 : 2);
                isAirModeOpen = false;
                naxVideoView.setNativeLibPath(Config.NativeLibPath, isAirModeOpen, modelType, 0);
            } else {
                // Enhancement items need the paid service; without it the purchase dialog opens
                // instead.
                if (isOpenAiSuperServer) {
                    // With IR on, the type 25 confirm dialog turns IR off first.
                    if (deviceSet.getIrLed() != 0) {
                        //ir打开
                        formatSd(25, lastPosition);
                    } else {
                        openAir(lastPosition);
                        try {
                            // Guarded by size, since the list may hold a different feature's items
                            // when this is reached from the landscape dialog.
                            if (lightingList != null && lightingList.size() > 2) {
                                for (DeviceLightingBeam lightingBeam : lightingList) {
                                    lightingBeam.setSelected(false);
                                }
                                lightingList.get(lastPosition).setSelected(true);
                                lightingAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {

                        }
                    }
                } else {
                    // The purchase page result 358 re-reads the service state.
                    showAISuperResolutionDialog();
                }
            }
        } else if (fi == 1) {
            // Picking the first IR option while enhancement runs needs the type 26 confirm, which
            // turns enhancement off before IR.
            if (lastPosition == 0) {
                if (isAirModeOpen) {
                    formatSd(26, lastPosition);
                    return;
                }
            }
            // Same value mapping as formatSd type 26: 2 or 1 for the first option depending on the
            // device, 0 to close.
            if (deviceSet.getLightGrade() != null || deviceSet.getFixedOptLight() != null) {
                syrerixSdkUtil.setDeviceIrLed(devId, lastPosition == 0 ? 2 : 0); //新自动补光用
            } else {
                syrerixSdkUtil.setDeviceIrLed(devId, lastPosition == 0 ? 1 : 0); //老ir
            }
        } else if (fi == 2) {
            // LED: 1 to open, 0 to close.
            syrerixSdkUtil.setDeviceLedEI(devId, lastPosition == 0 ? 1 : 0);
        }
    }

    /**
     * Shows the super-resolution offer; its click opens the purchase page through the launcher.
     */
    private void showAISuperResolutionDialog() {
        new AISuperResolutionDialog(this, new NaxViewClickListener() {
            @Override
            public void onClick(View view, Object data) {
                Intent intent = new Intent(mContext, PurchaseSuperResolutionActivity.class);
                intent.putExtra("device", deviceDataBean);
                launcher.launch(intent);
            }
        }).show();
    }

    /**
     * Size check only: not AP mode and a 640x480 or 640x360 stream.
     */
    private boolean isAiSuperModeDevice(boolean isApMode, int videoSendWidth, int videoSendHeight) {
        LogUtil.i("X_V720_TAG", "video_send_width:" + videoSendWidth + "    video_send_height:" + videoSendHeight);
        return !isApMode && ((videoSendWidth == 640 && videoSendHeight == 480) || (videoSendWidth == 640 && videoSendHeight == 360));
    }

    /**
     * Items of the shared lighting panel. showLightingLayout rebuilds it, and each item's type
     * tells modifyDevLightingMode which feature it belongs to.
     */
    private final List<DeviceLightingBeam> lightingList = new ArrayList<>();
    private DeviceLightingAdapter lightingAdapter;

    /**
     * 码流切换 自动补光等
     */
    @SuppressLint("NotifyDataSetChanged")
    private void showLightingLayout(@IdRes int showIdRes) {
        // Refills the shared list for stream (type 0), IR (type 1) or LED (type 2), preselecting
        // the item that matches deviceSet. The adapter and its click handler are created once and
        // reused.
        LogUtil.i("X_V720_TAG", "showLightingLayout:" + showIdRes);
        // Lazy creation keeps one click listener for every later refill.
        if (lightingAdapter == null) {
            lightingAdapter = new DeviceLightingAdapter(lightingList, this.mContext);
            rlv_lighting.setLayoutManager(new LinearLayoutManager(this.mContext));
            rlv_lighting.setAdapter(lightingAdapter);

            lightingAdapter.setOnItemClickListener((BaseQuickAdapter.OnItemClickListener<DeviceLightingBeam>) (holder, view, position) -> {
                // A click on the selected item does nothing.
                if (lightingList.get(position).isSelected()) {
                    return;
                }
                //超分选项需开通服务后才选中
                if (position < 2 || isOpenAiSuperServer) {
                    // Stream items 0 and 1 and every IR and LED item select at once; enhancement
                    // items only once the service is open.
                    for (DeviceLightingBeam deviceLightingBeam : lightingList) {
                        deviceLightingBeam.setSelected(false);
                    }
                    lightingList.get(position).setSelected(true);
                    lightingAdapter.notifyDataSetChanged();
                }
                // The command is sent even for an unselected enhancement item, so
                // modifyDevLightingMode can open the purchase dialog.
                modifyDevLightingMode(lightingList.get(position).getType(), position);
            });
        }
        // Items 0 and 1 are always present; enhancement items 2 and 3 are added for qualifying
        // devices.
        if (showIdRes == R.id.iv_ic_stream_zh) {//码流切换
            lightingList.clear();
            tv_lighting_title.setText(getString(R.string.codestream));
            lightingList.add(new DeviceLightingBeam(getString(R.string.subcode), false, 0));
            lightingList.add(new DeviceLightingBeam(getString(R.string.maincode), false, 0));
            // Same preset rule as the landscape dialog: speed grade 1 selects item 0.
            int selectIndex = deviceSet != null && deviceSet.getSpeedGrade() != 1 ? 1 : 0;
            if (isAiSuperModeDevice) {
                lightingList.add(new DeviceLightingBeam(getString(R.string.NAX_text_362), false, 0));
                lightingList.add(new DeviceLightingBeam(getString(R.string.NAX_text_363), false, 0));
                if (isAirModeOpen) {
                    selectIndex = modelType == 8 ? 2 : 3;
                }
            }
            // selectIndex is 2 or 3 only when those items were added.
            lightingList.get(selectIndex).setSelected(true);
            lightingAdapter.notifyDataSetChanged();
        }
        if (showIdRes == R.id.iv_ir) {//自动补光
            lightingList.clear();
            tv_lighting_title.setText(getString(R.string.irled));
            //infrared 0:关闭，1:打开 2：自动补光
            if (deviceSet != null && (deviceSet.getLightGrade() != null || deviceSet.getFixedOptLight() != null)) {
                // Label choice mirrors showSelectDialog case 1.
                lightingList.add(new DeviceLightingBeam(getString(R.string.automatic), false, 1));
                lightingList.add(new DeviceLightingBeam(getString(R.string.close), false, 1));
            } else {
                lightingList.add(new DeviceLightingBeam(getString(R.string.open), false, 1));
                lightingList.add(new DeviceLightingBeam(getString(R.string.close), false, 1));
            }


            // IR state 0 selects close (item 1); any other state selects item 0.
            lightingList.get(deviceSet.getIrLed() == 0 ? 1 : 0).setSelected(true);
            lightingAdapter.notifyDataSetChanged();
        }
        if (showIdRes == R.id.iv_led_ei) {//指示灯
            lightingList.clear();
            tv_lighting_title.setText(getString(R.string.ledEI));
            lightingList.add(new DeviceLightingBeam(getString(R.string.open), false, 2));
            lightingList.add(new DeviceLightingBeam(getString(R.string.close), false, 2));
            // LED state 0 selects close.
            lightingList.get(deviceSet.getLedEI() == 0 ? 1 : 0).setSelected(true);
            lightingAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Toggles the top and bottom config panels. With isCfgOpen true they move to +150 and -200 px
     * and, in landscape, the side bar, talk and PTZ bars hide. The next call moves them to -1 and
     * 1 and shows the bars again.
     */
    private void translationManageCfgY() {
        // Both animations last 500 ms.
        rlDeviceCfg.animate().translationY(isCfgOpen ? 150f : -1).setDuration(500).start();
        llDeviceTopCfg.animate().translationY(isCfgOpen ? -200f : 1).setDuration(500).start();
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {//横屏
            if (iv_mic_end.isSelected()) {
                iv_start_mic_end.setVisibility(isCfgOpen ? View.GONE : View.VISIBLE);
            }
            llLiveStreamRightBar.setVisibility(isCfgOpen ? View.GONE : View.VISIBLE);
            if (rl_central.getVisibility() == View.VISIBLE) {
                rl_ptz_bar.setVisibility(isCfgOpen ? View.GONE : View.VISIBLE);
            }
        }
        // Flips after the animations start, so the next call reverses them.
        isCfgOpen = !isCfgOpen;
    }

    /**
     * Starts true, so the first tap uses the 150/-200 offsets.
     */
    private boolean isCfgOpen = true;


    /**
     * Saves a last frame of the stream through the video view and sets RESULT_OK for the caller.
     */
    public void result() {
        if (naxVideoView != null) {
            naxVideoView.takeLastScreenShotFrame(devId, Config.CACHE_IMG_PATH);
        }
        setResult(RESULT_OK, new Intent());
    }

    /**
     * Starts both polls after cancelling any old ones, so a reconnect never leaves two sets
     * running.
     */
    public void runTime() {
        timeCancel();
        this.timer = new Timer();
        // Message 0 starts after 3 s, then runs every second.
        timer.schedule(new TimerTask() {
            public void run() {
                mHandler.sendEmptyMessage(0);
            }
        }, 3000, 1000);
        // The first SD poll comes after 4 s.
        this.timerSd = new Timer();//每8s获取SD刷新网络状态
        timerSd.schedule(new TimerTask() {
            public void run() {
                mHandler.sendEmptyMessage(1);
            }
        }, 4000, 8000);
    }

    /**
     * Stops the PTZ repeat and drops steps already queued, so no move is sent after release.
     */
    public void micCancel() {
        if (timerMic != null) {
            timerMic.cancel();
            timerMic = null;
        }
        if (mHandler != null) {
            // Steps already posted but not yet handled are removed too.
            mHandler.removeMessages(3);
        }
    }

    /**
     * Sends one step at once, then one every 80 ms, until micCancel. Holding for 400 ms sends
     * about 6 steps.
     */
    public void runMicTime(CustomView centralView) {
        micCancel();

        timerMic = new Timer();
        // Runs on the timer thread and posts to mHandler, so the commands go out on the main
        // thread.
        timerMic.schedule(new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 3;
                message.obj = centralView;
                mHandler.sendMessage(message);
            }
        }, 0, 80);
    }

    /**
     * First tick after 1 s, so the display shows 00:01 one second in.
     */
    public void runRecodeTime() {
        recodeCancel();
        timerRecode = new Timer();
        timerRecode.schedule(new TimerTask() {
            public void run() {
                mHandler.sendEmptyMessage(2);
            }
        }, 1000, 1000);
    }

    /**
     * Also resets recodeTime to 0, so the next recording starts counting from zero.
     */
    public void recodeCancel() {
        if (timerRecode != null) {
            timerRecode.cancel();
            timerRecode = null;
        }
        if (mHandler != null) {
            mHandler.removeMessages(2);
        }
        // The 7-tick stop rule starts again from here.
        recodeTime = 0;
    }

    /**
     * Cancels the bit-rate and SD polls and removes their pending messages.
     */
    public void timeCancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerSd != null) {
            timerSd.cancel();
            timerSd = null;
        }
        if (mHandler != null) {
            mHandler.removeMessages(0);
            mHandler.removeMessages(1);
        }
    }

    /**
     * Starts a new connection attempt by getting config. AP mode builds the config locally and
     * starts at once; otherwise one of two endpoints is asked and start() runs when the matching
     * reply arrives. Every call bumps liveConfigGeneration, so older replies become stale.
     */
    public void begin() {
        // Skipped once the page is ending or without a device id.
        if (lifecycleEnded || isFinishing() || isDestroyed() || TextUtils.isEmpty(devId)) {
            LogUtil.w("UdpDeviceActivity", "skip begin with invalid lifecycle or device id");
            return;
        }
        // AP direct mode skips the server lookup, connects to the AP gateway setting, and calls
        // start() at once.
        if (apMode) {//AP直连模式
            // Bumped even without a request, so a server reply from an earlier attempt cannot
            // start a second connection.
            liveConfigGeneration++;
            dataBeanConfig = new DeviceLiveBean.DeviceDataBean();
            dataBeanConfig.setHost(com.syrerix.rtc.SyrerixRtcEngine.apGatewayHost);//默认地址
            dataBeanConfig.setTcpPort(com.syrerix.rtc.SyrerixRtcEngine.apGatewayPort);
            start();
        } else {
            // The generation goes with the request and must come back unchanged for the reply to
            // count.
            final int requestGeneration = ++liveConfigGeneration;
            String naxDevID = devId.toLowerCase();
            // Ids starting with these prefixes (case-insensitive) use the live view endpoint
            // (reply 113); all others use the other config endpoint.
            if (naxDevID.startsWith("56") || naxDevID.startsWith("5b") || naxDevID.startsWith("5c") || naxDevID.startsWith("60")) {
                String ssl = "api.device.example";
                devicePresenter.getLiveViewCfg(token, ssl, uid, devId, requestGeneration);
            } else {
                devicePresenter.getA9VideoConf(token, devId, requestGeneration);
            }
        }
        // Progress text for the config step.
        tv_play_load.setText("10%");
    }

    /**
     * The two reply codes that carry live connection config.
     */
    private boolean isLiveConfigRequest(int what) {
        return what == 113 || what == 105;
    }

    /**
     * Retries a failed config twice without resetting the count, then shows the link error.
     * Example: relinkCount 0 fails and retries (1), fails and retries (2), and the third failure
     * shows state 1. If hidden, the retry waits for onResume.
     */
    private void handleLiveConfigFailure(int what, String reason) {
        if (lifecycleEnded || isFinishing() || isDestroyed()) {
            return;
        }
        // While hidden nothing is retried or shown; onResume restarts with a fresh budget.
        if (!isLivePageVisible) {
            deferReconnectUntilResume(what);
            return;
        }
        if (relinkCount < 2) {
            relinkCount++;
            restartLiveStream(false, "config_" + reason + "_" + what);
        } else {
            initShowLoad(1);
        }
    }

    /**
     * 打开各系统服务连接
     */
    public void start() {
        // Skipped if the page has ended.
        if (lifecycleEnded || isFinishing() || isDestroyed()) {
            LogUtil.w("UdpDeviceActivity", "skip start after lifecycle ended");
            return;
        }
        // The previous connection is closed before a new device registration.
        syrerixSdkUtil.closeOldConnection();//关闭旧连接
        // 0 from registerDevice is treated as success; other results are not acted on here.
        if (syrerixSdkUtil.registerDevice(apMode, uid, dataBeanConfig.getPwd(), devId, dataBeanConfig.getTarPwd(), dataBeanConfig.getDomain(), deviceInfo) == 0) {
            LogUtil.i("TAG", "------------  成功");
        }//注册设备
        // Without a video view, no media, listener or connection is opened.
        if (naxVideoView == null) {
            return;
        }
        final int mediaGeneration;
        // Claims a new media generation; the listener below and the queued open both use it.
        synchronized (liveMediaLifecycleLock) {
            mediaGeneration = ++liveMediaGeneration;
        }
        // Media opens off the UI thread. Under the lock it first confirms that no close() or newer
        // start() has run since.
        executeAudioTask("open_live_media", () -> {
            synchronized (liveMediaLifecycleLock) {
                if (!isLiveMediaGenerationCurrentLocked(mediaGeneration)) {
                    return;
                }
                // The decoder, display, native path (enhancement off, model 8) and audio all open
                // while holding the lock, so close() cannot run halfway through.
                naxVideoView.openVideoDecoder(0);
                naxVideoView.setDisplay(devId);
                naxVideoView.setNativeLibPath(Config.NativeLibPath, false, 8, 0);
                naxAudioUtil.open(deviceInfo, devId, UdpDeviceActivity.this);
                try {
                    // Screenshot size from vaitualRecoInfo. A missing value gives 0, ids starting
                    // "28" force 1440, and a non-number falls back to 0.
                    int width = deviceDataBean.getVaitualRecoInfo() == null ? 0 : Integer.parseInt(deviceDataBean.getVaitualRecoInfo());
                    if (devId.startsWith("28")) {
                        width = 1440;
                    }
                    naxVideoView.setShotIsBig(width);
                } catch (Exception e) {
                    naxVideoView.setShotIsBig(0);
                }
            }
        });

        // The listener gets this media generation, so events from a superseded connection can be
        // recognized by it.
        syrerixSdkUtil.setDeviceMessageCallback(devId, new LiveListener(this, mediaGeneration));
        // Connects to the host and TCP port from the config.
        syrerixSdkUtil.openConnection(
                devId,
                dataBeanConfig.getHost(),
                dataBeanConfig.getTcpPort(),
                0, 0);//打开设备链接
        // Restarts the skip-first-tick rule for the bit-rate display.
        timeOut = 0;
        tv_play_load.setText("50%");
        // Polls restart with each new connection.
        runTime();
    }

    /**
     * Copies the reported device state into deviceSet and shows or hides each control to match. A
     * wrong value type stops the copying at that key without an error; the rest of the method
     * still runs.
     */
    private void initDeviceState(Map<String, Object> deviceCfg) {
        // Keys missing from deviceCfg leave the earlier deviceSet value in place.
        try {
            if (deviceCfg.get("ledEI") != null) {
                int ledEI = (int) deviceCfg.get("ledEI");
                deviceSet.setLedEI(ledEI);
            }
            if (deviceCfg.get("mirrorFlip") != null) {
                int mirrorFlip = (int) deviceCfg.get("mirrorFlip");
                deviceSet.setMirrorFlip(mirrorFlip);
            }
            if (deviceCfg.get("IrLed") != null) {
                int IrLed = (int) deviceCfg.get("IrLed");
                //IrLed 0:关闭，1:打开 2：自动补光
                deviceSet.setIrLed(IrLed);
            }
            if (deviceCfg.get("speedGrade") != null) {
                int speedGrade = (int) deviceCfg.get("speedGrade");
                deviceSet.setSpeedGrade(speedGrade);
            }
            if (deviceCfg.get("sdDevStatus") != null) {
                int sdDevStatus = (int) deviceCfg.get("sdDevStatus");
                deviceSet.setSdDevStatus(sdDevStatus);
            }
            if (deviceCfg.get("interStatus") != null) {
                int interStatus = (int) deviceCfg.get("interStatus");
                deviceSet.setInterStatus(interStatus);
            }
            if (deviceCfg.get("motorStatus") != null) {
                int motorStatus = (int) deviceCfg.get("motorStatus");
                deviceSet.setMotorStatus(motorStatus);
            }
            if (deviceCfg.get("is_rf433_exist") != null) {
                boolean is_rf433_exist = (boolean) deviceCfg.get("is_rf433_exist");
                deviceSet.setIs_rf433_exist(is_rf433_exist);
            }

            if (deviceCfg.get("lightGrade") != null) {  //红光等级
                int lightGrade = (int) deviceCfg.get("lightGrade");
                deviceSet.setLightGrade(lightGrade + "");
            }
            if (deviceCfg.get("fixedOptLight") != null) { //固定优化光等级
                int fixedOptLight = (int) deviceCfg.get("fixedOptLight");
                deviceSet.setFixedOptLight(fixedOptLight + "");
            }
        } catch (Exception e) {

        }
        // Flip icon selected when the mirror value is 4, the value the flip click sends.
        iv_ic_flip_vertical.setSelected(deviceSet.getMirrorFlip() == 4);
        // The playback tab appears when the config allows SD review, the id does not start with
        // "52" and the device reported an SD status.
        if ((boolean) deviceInfo.get("allow_sdcard_review") && !devId.startsWith("52") && deviceCfg.get("sdDevStatus") != null) {
            playbackActiveLL.setVisibility(View.VISIBLE);
        }
        LogUtil.i("X_V720_TAG", "initShowSd:" + deviceDataBean.getDevicesType());
        // Type "monitor2" shows the storage tabs, requests cloud storage (reply 203) and selects
        // the cloud tab.
        if (deviceDataBean.getDevicesType() != null && deviceDataBean.getDevicesType().equals("monitor2")) {
            playback_active_layout_top.setVisibility(View.VISIBLE);
            settingPresenter.getDevCloudStorage("api.device.example", devId);
            initShowSd(0);
        } else {
            // KH devices in AP mode use the cloud tab as the AP password tab and show SD format.
            if (apMode) {
                if (isKH()) {
                    playback_active_layout_top.setVisibility(View.VISIBLE);
                    rl_format_sd.setVisibility(View.VISIBLE);
                    tv_top_cloud.setText(getString(R.string.native_password));
                    initShowSd(1);
                }
            }
        }
        // Same device types as isKH.
        if (deviceDataBean.getDevicesType() != null && (deviceDataBean.getDevicesType().equals("KH04") || deviceDataBean.getDevicesType().equals("KH_04") || deviceDataBean.getDevicesType().equals("A7"))) {
            ll_ap_pass.setVisibility(View.VISIBLE);
            ll_ap_reset.setVisibility(View.VISIBLE);
        } else {
            ll_ap_pass.setVisibility(View.GONE);
            ll_ap_reset.setVisibility(View.GONE);
        }
        // Intercom shows when the config enables audio_record_mute, and also below for ids with
        // these prefixes that report interStatus 1.
        if (deviceInfo.get("audio_record_mute") != null && (boolean) deviceInfo.get("audio_record_mute")) {
            icMicLL.setVisibility(View.VISIBLE);
            rl_mic.setVisibility(View.VISIBLE);
            // full screen start
            iv_mic_end.setVisibility(View.VISIBLE);
            v_mic_end_line.setVisibility(View.VISIBLE);
            // full screen end
        }
        //对讲按钮
        if ((devId.startsWith("56") || devId.toLowerCase().startsWith("5c")) && deviceSet.getInterStatus() == 1) {
            icMicLL.setVisibility(View.VISIBLE);
            rl_mic.setVisibility(View.VISIBLE);
            // full screen start
            iv_mic_end.setVisibility(View.VISIBLE);
            v_mic_end_line.setVisibility(View.VISIBLE);
            // full screen end
        }
        // PTZ controls appear once motorStatus is reported; they are not hidden again when it is
        // missing.
        if (deviceCfg.get("motorStatus") != null) {//电子云台控制
            centralLL.setVisibility(View.VISIBLE);
            rl_central.setVisibility(View.VISIBLE);
        }
        // IR and LED controls follow the presence of their keys on every report.
        if (deviceCfg.get("IrLed") != null) {//红外补光
            icIrLL.setVisibility(View.VISIBLE);
            rl_ir.setVisibility(View.VISIBLE);
        } else {
            icIrLL.setVisibility(View.GONE);
            rl_ir.setVisibility(View.GONE);
        }
        //led_ei  指示灯
        if (deviceCfg.get("ledEI") != null) {
            icLedEiLL.setVisibility(View.VISIBLE);
            rl_led_ei.setVisibility(View.VISIBLE);
        } else {
            icLedEiLL.setVisibility(View.GONE);
            rl_led_ei.setVisibility(View.GONE);
        }
        // Saves a last frame of the stream now that state is known.
        if (naxVideoView != null) {
            if (devId != null) {
                naxVideoView.takeLastScreenShotFrame(devId, Config.CACHE_IMG_PATH);
            }
        }
    }

    /**
     * Ad result callback: code 6 shows the close label, but only when Config's device check
     * passes.
     */
    @Override
    public void onIncentiveAdResult(Object result) {
        if (result == null) {
            return;
        }
        // The result is expected to be an Integer.
        int postCode = (int) result;
        if (postCode == 6 && Config.isHuaweiDevice()) {
            tv_ad_gone.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back always sets the last-frame result first; the default handling then closes the page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 关闭服务
     */
    public void close() {
        // Under the lock, the generation bump invalidates queued opens, and closing decoder and
        // audio cannot overlap an open in progress.
        synchronized (liveMediaLifecycleLock) {
            liveMediaGeneration++;
            if (naxVideoView != null) {
                naxVideoView.closeVideoDecoder();
            }
            if (naxAudioUtil != null) {
                naxAudioUtil.stopPlay();
                naxAudioUtil.close();
            }
        }
        // Connection, buffer and registration are released after the media.
        if (syrerixSdkUtil != null) {
            syrerixSdkUtil.closeConnection(devId);//关闭链接
            syrerixSdkUtil.clearCache(devId);// 清除缓冲区
            syrerixSdkUtil.unregisterDevice(devId);
        }
        // Restores the phone speaker state.
        if (naxAudioUtil != null) {
            naxAudioUtil.setPhoneSpeakerOff(this);
        }
        // Stops all polls, the recording count and any PTZ repeat.
        timeCancel();
        recodeCancel();
        micCancel();
    }

    /**
     * On going to the background with no activity counted as active, listening stops and
     * voiceState marks it for onResume.
     */
    @Override
    protected void onStop() {//进入后台
        super.onStop();
        isLivePageVisible = false;
        // BaseActivity.activityCount is kept by the base class.
        if (BaseActivity.activityCount == 0) {
            if (iv_ic_voice.isSelected()) {
                if (naxAudioUtil != null) {
                    voiceState = 1;
                    naxAudioUtil.stopPlay();
                }
            }
        }
    }

    /**
     * Stops listening whenever the page is covered, unless it is finishing, and marks it for
     * resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isLivePageVisible = false;
        // Reset first so a stale flag from an earlier pause does not trigger a resume.
        resumeVoiceAfterTransientPage = false;
        // Guarded for a pause that comes before the views or audio helper exist.
        if (!isFinishing() && iv_ic_voice != null && iv_ic_voice.isSelected() && naxAudioUtil != null) {
            voiceState = 1;
            resumeVoiceAfterTransientPage = true;
            naxAudioUtil.stopPlay();
        }
    }

    /**
     * Request 113: any denied permission shows a toast and, when Config.getVersion is true, offers
     * the all-files settings page. Request 114 resets adMode.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.R)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is checked; one denial is enough.
        if (requestCode == 113) {
            boolean isAllGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                String per = permissions[i];
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                }
            }
            if (!isAllGranted) {
                ToaskUtil.show(this, R.string.ADD_doPermission);
                if (Config.getVersion(this)) {
                    openPermission();
                }
            }
        } else if (requestCode == 114) {
            // adMode goes back to 0 here and in onActivityResult.
            SharedPreUtil.saveInt(this, "adMode", 0);
        }
    }

    /**
     * Returning from the settings page opened with 114 resets adMode to 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 114) {
            SharedPreUtil.saveInt(this, "adMode", 0);
        }
    }

    //高版本跳转设置权限
    private void openPermission() {
        // Confirm dialog type 17. Confirm opens the all-files access settings for this package
        // (code 114), and adMode is set to 1 until the return.
        tipHomeCommonDialog = new TipHomeCommonDialog(this, 17 + "");
        tipHomeCommonDialog.show();
        tipHomeCommonDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
        tipHomeCommonDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        tipHomeCommonDialog.setCanceledOnTouchOutside(false);
        tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.R)
            public void clickRight() {
                // Android settings action for all-files access, aimed at this package.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(intent, 114);
                // Saved before returning; onActivityResult resets it to 0.
                SharedPreUtil.saveInt(UdpDeviceActivity.this, "adMode", 1);
            }

            @Override
            public void clickCancel() {
                tipHomeCommonDialog.cancel();
            }

        });
    }

    /**
     * Begins a switch: fresh flags, loading overlay, and a 10-second timeout that replaces any
     * earlier one.
     */
    private void startPlaybackSwitch() {
        switchingToPlayback = true;
        playbackActivityLaunching = false;
        playbackSwitchInvalidated = false;
        playbackSwitchEventPendingWhileHidden = false;
        initShowLoad(0);
        if (mHandler != null) {
            // Removed first so only one timeout is pending.
            mHandler.removeCallbacks(playbackSwitchTimeoutRunnable);
            mHandler.postDelayed(playbackSwitchTimeoutRunnable, PLAYBACK_SWITCH_TIMEOUT_MS);
        }
    }

    /**
     * Opens the playback page only if the page is visible, a switch is active, not launching, not
     * timed out, the stream belongs to this page and no playback-disconnect recovery is running.
     * Otherwise it returns and leaves the flags, so onResume can call it again.
     */
    private void launchPlaybackActivityIfReady() {
        if (!isLivePageVisible
                || !switchingToPlayback
                || playbackActivityLaunching
                || playbackSwitchInvalidated
                || !isMian
                || recoveringLiveAfterPlaybackDisconnect) {
            return;
        }
        // Set before launching, so the timeout runnable and a repeated ready event both back off.
        playbackSwitchEventPendingWhileHidden = false;
        playbackActivityLaunching = true;
        cancelPlaybackSwitchTimeout();
        // From here the playback page owns the stream; the launcher callback sets it back.
        isMian = false;
        Intent intent = new Intent(getActivity(), VideoPlaybackActivity.class);
        intent.putExtra("data", new Gson().toJson(deviceDataBean));
        // deviceInfo is passed as Serializable, so its map must hold serializable values.
        intent.putExtra("deviceInfo", (Serializable) deviceInfo);
        intent.putExtra("apMode", apMode);
        launcher.launch(intent);
    }

    /**
     * Clears the active switch and its timeout. The invalidated flag is left for onResume or
     * restartLiveStream to clear.
     */
    private void finishPlaybackSwitch() {
        switchingToPlayback = false;
        playbackActivityLaunching = false;
        playbackSwitchEventPendingWhileHidden = false;
        cancelPlaybackSwitchTimeout();
    }

    /**
     * mHandler may be null during early teardown.
     */
    private void cancelPlaybackSwitchTimeout() {
        if (mHandler != null) {
            mHandler.removeCallbacks(playbackSwitchTimeoutRunnable);
        }
    }

    private void showWhiteNavBar() {
    }

    /**
     * Parks a live error while hidden; onResume reads these and restarts with a fresh retry
     * budget.
     */
    private void deferReconnectUntilResume(int what) {
        pendingReconnectAfterHiddenLiveError = true;
        pendingHiddenLiveErrorCode = what;
        LogUtil.w("UdpDeviceActivity", "defer live reconnect until resume, code=" + what);
    }

    /**
     * Called by restartLiveStream, so a reconnect also clears any parked error.
     */
    private void clearDeferredHiddenLiveError() {
        pendingReconnectAfterHiddenLiveError = false;
        pendingHiddenLiveErrorCode = 0;
    }

    /**
     * Closes the first open panel among intercom, PTZ, IR and stream, in that order.
     */
    private void closeSelectedDeviceManagerLayout() {
        if (iv_mic.isSelected()) {
            changeDeviceManagerLayout(R.id.iv_mic, false);
        } else if (iv_central.isSelected()) {
            changeDeviceManagerLayout(R.id.iv_central, false);
        } else if (iv_ir.isSelected()) {
            changeDeviceManagerLayout(R.id.iv_ir, false);
        } else if (iv_ic_stream_zh.isSelected()) {
            changeDeviceManagerLayout(R.id.iv_ic_stream_zh, false);
        }
    }

    /**
     * Full reconnect: clears playback and deferred state, remembers listening, then shows loading,
     * closes everything and runs begin() again. resetRelinkCount chooses between a manual retry
     * (fresh budget) and an automatic one.
     */
    private void restartLiveStream(boolean resetRelinkCount, String reason) {
        if (resetRelinkCount) {
            relinkCount = 0;
        }
        // A restart ends any timed-out or parked playback switch.
        playbackSwitchInvalidated = false;
        playbackSwitchEventPendingWhileHidden = false;
        // Listening that was on is marked for resume after the new connection is up.
        if (iv_ic_voice != null && iv_ic_voice.isSelected() && deviceInfo != null && naxAudioUtil != null) {
            resumeVoiceAfterHiddenLiveReconnect = true;
            voiceState = 1;
        }
        // Clears parked errors, since this restart covers them.
        clearDeferredHiddenLiveError();
        LogUtil.i("UdpDeviceActivity", "restart live stream, reason=" + reason);
        // close() must come before begin(), so the old media generation and connection are gone
        // before a new config request starts.
        initShowLoad(0);
        close();
        begin();
    }

    /**
     * Queues a task on the single audio thread. It returns false when the page is ending or the
     * executor is shut down, and the task is checked again before it runs.
     */
    private boolean executeAudioTask(String taskName, Runnable task) {
        // Checks before submitting, so nothing is queued once teardown has begun.
        if (task == null || lifecycleEnded || isFinishing() || isDestroyed() || audioExecutor.isShutdown() || audioExecutor.isTerminated()) {
            LogUtil.w("UdpDeviceActivity", "skip audio task, executor unavailable: " + taskName);
            return false;
        }
        try {
            // A task queued before onDestroy may run after it, so the lifecycle is checked again
            // on the worker thread.
            audioExecutor.execute(() -> {
                if (lifecycleEnded || isFinishing() || isDestroyed()) {
                    LogUtil.w("UdpDeviceActivity", "skip audio task after destroy: " + taskName);
                    return;
                }
                task.run();
            });
            return true;
        } catch (RejectedExecutionException e) {
            // shutdown() can still win the race between the check above and execute(); the
            // rejection is logged and reported as false.
            LogUtil.w("UdpDeviceActivity", "audio task rejected: " + taskName);
            return false;
        }
    }

    /**
     * Takes the lock, for callers on other threads.
     */
    private boolean isLiveMediaGenerationCurrent(int generation) {
        synchronized (liveMediaLifecycleLock) {
            return isLiveMediaGenerationCurrentLocked(generation);
        }
    }

    /**
     * Caller must hold liveMediaLifecycleLock. True only while the page lives and no close() or
     * newer start() has bumped the generation.
     */
    private boolean isLiveMediaGenerationCurrentLocked(int generation) {
        return !lifecycleEnded
                && !isFinishing()
                && !isDestroyed()
                && generation == liveMediaGeneration;
    }

    /**
     * File callback from the record and screenshot helpers. The saved image is shown as a
     * thumbnail on the prompt bar, on the UI thread.
     */
    @Override
    public void onNaxFileSuccess(Object image) {
        if (image != null) {
            runOnUiThread(() -> {
                iv_recording_prompt.setVisibility(View.VISIBLE);
                // image is expected to be a File.
                Glide.with(this).load((File) image).into(iv_recording_prompt);
            });
        }
    }

    /**
     * Shows the error text on the prompt bar on the UI thread.
     */
    @Override
    public void onNaxFileFailure(Object error) {
        if (error != null) {
            runOnUiThread(() -> {
                tv_recording_prompt.setText(error + "");
            });
        }
    }

    /**
     * Shows the prompt bar for 2 seconds. Type 0 uses the post-recording text and type 1 the
     * post-screenshot text.
     */
    @SuppressLint("SetTextI18n")
    private void showRecordingPromptBar(int type) {
        // Resets the countdown before the new timer starts, so a second capture restarts at 2 s.
        recordingPromptTime = 2;
        ll_recording_prompt.setVisibility(View.VISIBLE);
        tv_recording_prompt_time.setText("2s");
        tv_recording_prompt.setText(getString(type == 0 ? R.string.NAX_text_430 : R.string.NAX_text_431));
        startRecordingPromptTimer();
    }

    /**
     * At most one countdown timer; start and stop replace and null it.
     */
    private Timer recordingPromptTimer = null;

    /**
     * Replaces any running countdown, then ticks every second after a 1-second delay.
     */
    private void startRecordingPromptTimer() {
        stopRecordingPromptTimer();
        recordingPromptTimer = new Timer();
        recordingPromptTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Example: 2 becomes 1 at the first tick and shows "1s"; at the second tick it
                // reaches 0 and the bar hides.
                recordingPromptTime--;
                if (recordingPromptTime > 0) {
                    mHandler.sendEmptyMessage(1012);
                } else {
                    // Hides through runOnUiThread, since this runs on the timer thread.
                    hideRecordingPromptBar();
                    stopRecordingPromptTimer();
                }
            }
        }, 1000, 1000);
    }

    /**
     * Cancels and drops the countdown timer.
     */
    private void stopRecordingPromptTimer() {
        if (recordingPromptTimer != null) {
            recordingPromptTimer.cancel();
            recordingPromptTimer = null;
        }
    }

    /**
     * Hides the bar and thumbnail on the UI thread, so it can be called from the timer thread.
     */
    private void hideRecordingPromptBar() {
        runOnUiThread(() -> {
            ll_recording_prompt.setVisibility(View.GONE);
            iv_recording_prompt.setVisibility(View.GONE);
        });
    }

    // Accessors for the stream listener (LiveListener) and the hold-to-talk listener of the dual view.
    static boolean checkLiveMediaGenerationCurrent(UdpDeviceActivity a, int generation) { return a.isLiveMediaGenerationCurrent(generation); }
    /**
     * Same check without taking the lock; the caller must already hold getLiveMediaLifecycleLock.
     */
    static boolean checkLiveMediaGenerationCurrentLocked(UdpDeviceActivity a, int generation) { return a.isLiveMediaGenerationCurrentLocked(generation); }
    /**
     * Lets an outside caller hold the same lock that close() and start() use.
     */
    static Object getLiveMediaLifecycleLock(UdpDeviceActivity a) { return a.liveMediaLifecycleLock; }
    /**
     * Outside tasks go through the same queue and lifecycle checks as this class's own audio work.
     */
    static boolean runAudioTask(UdpDeviceActivity a, String name, Runnable task) { return a.executeAudioTask(name, task); }
    static DeviceListBean.DeviceDataBean getDeviceSet(UdpDeviceActivity a) { return a.deviceSet; }
    static void applyDeviceState(UdpDeviceActivity a, Map<String, Object> data) { a.initDeviceState(data); }
    static void displayLightingLayout(UdpDeviceActivity a, @IdRes int id) { a.showLightingLayout(id); }
    /**
     * status is unboxed, so a null value throws here.
     */
    static void setSdDevStatus(UdpDeviceActivity a, Integer status) { a.sdDevStatus = status; }
    static void applySdState(UdpDeviceActivity a) { a.initSdState(); }
    static void showLoadState(UdpDeviceActivity a, int state) { a.initShowLoad(state); }
    /**
     * Retry counter shared with handleLiveConfigFailure's limit of two.
     */
    static int getRelinkCount(UdpDeviceActivity a) { return a.relinkCount; }
    static void setRelinkCount(UdpDeviceActivity a, int count) { a.relinkCount = count; }
    static void reloadLiveStream(UdpDeviceActivity a, boolean resetRelinkCount, String reason) { a.restartLiveStream(resetRelinkCount, reason); }
    static void deferLiveReconnect(UdpDeviceActivity a, int code) { a.deferReconnectUntilResume(code); }
    static void dropDeferredHiddenLiveError(UdpDeviceActivity a) { a.clearDeferredHiddenLiveError(); }
    /**
     * Lets an outside caller end a switch the same way the launcher result does.
     */
    static void completePlaybackSwitch(UdpDeviceActivity a) { a.finishPlaybackSwitch(); }
    static void tryLaunchPlaybackActivity(UdpDeviceActivity a) { a.launchPlaybackActivityIfReady(); }
    static boolean isLivePageVisible(UdpDeviceActivity a) { return a.isLivePageVisible; }
    static boolean isApMode(UdpDeviceActivity a) { return a.apMode; }
    static boolean isMian(UdpDeviceActivity a) { return a.isMian; }
    static boolean isSwitchingToPlayback(UdpDeviceActivity a) { return a.switchingToPlayback; }
    static boolean isPlaybackActivityLaunching(UdpDeviceActivity a) { return a.playbackActivityLaunching; }
    static boolean isPlaybackSwitchInvalidated(UdpDeviceActivity a) { return a.playbackSwitchInvalidated; }
    static void setPlaybackSwitchInvalidated(UdpDeviceActivity a, boolean value) { a.playbackSwitchInvalidated = value; }
    static void setPlaybackSwitchEventPendingWhileHidden(UdpDeviceActivity a, boolean value) { a.playbackSwitchEventPendingWhileHidden = value; }
    static boolean isRecoveringLiveAfterPlaybackDisconnect(UdpDeviceActivity a) { return a.recoveringLiveAfterPlaybackDisconnect; }
    static void setRecoveringLiveAfterPlaybackDisconnect(UdpDeviceActivity a, boolean value) { a.recoveringLiveAfterPlaybackDisconnect = value; }
    static boolean isResumeVoiceAfterHiddenLiveReconnect(UdpDeviceActivity a) { return a.resumeVoiceAfterHiddenLiveReconnect; }
    static void setResumeVoiceAfterHiddenLiveReconnect(UdpDeviceActivity a, boolean value) { a.resumeVoiceAfterHiddenLiveReconnect = value; }
    static NaxAudioUtil getNaxAudioUtil(UdpDeviceActivity a) { return a.naxAudioUtil; }
    static String getDevId(UdpDeviceActivity a) { return a.devId; }
    static ImageView getIvIcVideo(UdpDeviceActivity a) { return a.iv_ic_video; }
    static ImageView getIvIcVideoEnd(UdpDeviceActivity a) { return a.iv_ic_video_end; }
    static LinearLayout getLlVideoRecode(UdpDeviceActivity a) { return a.ll_video_recode; }
    static ImageView getIvIcFlipVertical(UdpDeviceActivity a) { return a.iv_ic_flip_vertical; }
    static ImageView getIvIcVoice(UdpDeviceActivity a) { return a.iv_ic_voice; }
    static ImageView getIvIcVoiceEnd(UdpDeviceActivity a) { return a.iv_ic_voice_end; }
    static ImageView getIvStartMic(UdpDeviceActivity a) { return a.iv_start_mic; }
    static ImageView getIvStartMicEnd(UdpDeviceActivity a) { return a.iv_start_mic_end; }
    static int getUdpVoiceState(UdpDeviceActivity a) { return a.udp_voice_state; }
    static void setUdpVoiceState(UdpDeviceActivity a, int state) { a.udp_voice_state = state; }
    static void setVoiceState(UdpDeviceActivity a, int state) { a.voiceState = state; }

    // Stops listening for a talk; forget also drops the wish to listen, so onResume does not restart it.
    static void stopVoicePlaybackOf(UdpDeviceActivity a, boolean forget) {
        // voiceState 0 keeps onResume from restarting playback.
        if (forget) {
            a.voiceState = 0;
        }
        // Queued on the audio thread, after any earlier audio task.
        a.executeAudioTask("stop_voice", () -> a.naxAudioUtil.stopPlay());
    }

    // Restarts listening after a talk when its icon is on.
    static void resumeVoicePlaybackIfNeededOf(UdpDeviceActivity a, String reason) {
        // The icon is checked when the task runs, so a listen turned off meanwhile stays off.
        a.executeAudioTask(reason, () -> {
            if (a.iv_ic_voice.isSelected() && a.deviceInfo != null) {
                a.naxAudioUtil.setPhoneSpeakerOn(a);
                a.naxAudioUtil.startPlay(a.deviceInfo);
            }
        });
    }
}
