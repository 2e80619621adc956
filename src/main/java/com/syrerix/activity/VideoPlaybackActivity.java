/*
 * Plays back recordings stored on a device's SD card, with a scrollable grid of recordings and a
 * time ruler for picking what to play. initData reads the device from the intent, registers the
 * playback callback and asks for the list of recorded dates. Each reply feeds the next request:
 * the date list (code 401) picks a date and asks for its file names, and the name list fills the
 * ruler and grid and asks for the first file. A grid tap or a ruler release goes through
 * getSdcardMediaInfo, which either requests file info at once or stops the current stream first
 * and queues the file until code 409 arrives; code 405 then starts the stream only if its request
 * serial is still the pending one. Those serials and stop flags are shared between callbacks and
 * the UI thread under playbackLock, and EventBus messages report play state and transfer progress.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.google.gson.Gson;
import com.syrerix.adapter.VideoPlaybackAdapter;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DevicePlaybackBean;
import com.syrerix.bean.MessageBackBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.listener.NaxDataSelectedListener;
import com.syrerix.common.sdk.INaxPlaybackListener;
import com.syrerix.common.sdk.NaxAudioUtil;
import com.syrerix.common.sdk.NaxMediaView2;
import com.syrerix.common.sdk.SyrerixSdkUtil;
import com.syrerix.common.sdk.RtspVideoView;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.StringUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.common.view.TimeRuleHorizontaiView;
import com.syrerix.common.view.WeekStripPickerView;
import com.syrerix.dialog.CalendarDialog;
import com.syrerix.dialog.CustomPickerDialog;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.spinkit.SpinKitView;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles its own clicks through onClick(View, int) and grid taps through onItemClick, which the
 * adapter calls with the tapped file name.
 */
public class VideoPlaybackActivity extends BaseActivity implements View.OnClickListener, VideoPlaybackAdapter.OnItemClickListener {//视频回放页面
    private Map<String, Object> deviceInfo;
    /**
     * Sequence number handed to each new stream: code 405 passes the current value to
     * startSdcardMediaStream and then advances it by one, so consecutive starts get different
     * numbers.
     */
    private short fileSeq = -1;
    private NaxMediaView2 mediaView;
    private NaxAudioUtil naxAudioUtil;
    private TextView btn_zoom_in, btn_zoom_out, dateSelectTV, showTimeTV, downloadFileTV, backLiveTV;
    /**
     * Date in yyyyMMdd form; it stays empty until the first date-list reply or a user choice sets
     * it, and parseDateToEpochDay accepts only this eight-digit shape.
     */
    private String selectDate = "";
    private WeekStripPickerView stripPickerView;
    /**
     * Cleared on stream start, stop replies, errors and pause; set by start() and by EventBus
     * messages 101 (for the listed methods) and 102.
     */
    private boolean isPlay = false;
    /**
     * fileName is the file whose stream code 405 last started; getSdcardMediaInfo ignores a
     * request for this same name, and resolveTimelineTargetDate can take a date from its first
     * eight characters.
     */
    private String fileName = "", devId;
    private RecyclerView recyclerView;
    /**
     * fileNameList can hold several dates' names after pull-up loading appends more;
     * selectablelist holds only dates with recordings, sorted newest first by the code 401
     * handler.
     */
    private List<String> fileNameList, selectablelist;
    /**
     * Grid rows rebuilt from fileNameList by initRecyclerView; at most one row is checked, marking
     * the selected file.
     */
    private List<DevicePlaybackBean> fileNameBean;
    private VideoPlaybackAdapter adapter;
    private TextView tv_start_time, tv_end_time, tv_select_time;
    private ImageView iv_ic_play, iv_ic_fullscreen, iv_device_back, iv_playback_date;
    private SeekBar id_seek_bar;
    private RelativeLayout fragmentView, fragmentView_All, rl_manage_top, rl_device_cfg;
    private RtspVideoView nax_ap;
    private int height;
    /**
     * isVideoPlay gates all EventBus playback handling and is false while the download page is
     * open; goFileDown makes the next code 409 open that page; apMode comes from the intent and
     * stops disconnectPlayback from dropping the connection.
     */
    private boolean isCfgOpen = true, isVideoPlay = true, goFileDown = false, apMode = false;
    /**
     * Set with pendingFileName when a stop is sent on behalf of a queued file; code 409 only
     * requests the queued file while this is true.
     */
    private boolean waitStop = false;
    /**
     * getSdcardMediaInfo returns at once while this is set; code 405, code 409 and playback errors
     * clear it.
     */
    private boolean isWaitingStop = false; // 防止重复点击和状态混乱
    private Timer mTimer;
    private DeviceListBean.DeviceDataBean deviceDataBean;//设备信息
    private SyrerixSdkUtil syrerixSdkUtil;
    private RelativeLayout rl_title_bar;
    private TextView tv_device_name;
    private TextView tv_device_bit;
    private RelativeLayout rl_dev_voice, rl_dev_screenshot, rl_dev_record, rl_play_rate, rl_dev_fullscreen;
    private ImageView iv_dev_voice, iv_dev_screenshot, iv_dev_record, iv_play_rate, iv_dev_fullscreen;
    private CustomPickerDialog.OnItemSelectedListener mPickerListener;
    private List<CustomPickerDialog.Item> mPickerList;
    private TextView tv_play_rate;
    private SpinKitView skv_loading;
    private TextView tv_playback_all;
    private TipHomeCommonDialog tipHomeCommonDialog;
    /**
     * Starts true, so playback begins unmuted; toggled by the voice button and applied both to the
     * audio helper and to mediaView.
     */
    private boolean playbackSoundEnabled = true;
    /**
     * Set in onPause when playback was running, or by startSdcardMediaStream when a stream starts
     * while the page is not resumed; onResume restarts mediaView and clears it.
     */
    private boolean resumePlaybackAfterTransientPage = false;
    /**
     * True only between onResume and onPause; startSdcardMediaStream checks it so a stream started
     * in the background is paused straight away.
     */
    private boolean playbackPageResumed = false;
    /**
     * File waiting for the current stream to stop; null means no switch is queued.
     */
    private String pendingFileName = null;
    /**
     * The file the newest accepted request asked for; a code 405 reply naming any other file is
     * dropped.
     */
    private String targetPlaybackFileName = "";
    /**
     * Counter that grows by one for every playback request, including ones then dropped by
     * isWaitingStop, so each request gets a unique serial.
     */
    private int playbackRequestSerial = 0;
    /**
     * Serial of the request still waiting for its code 405 reply, or 0 when none. Example: a
     * request for file A gets serial 1; before A's reply a request for B gets serial 2, so pending
     * becomes 2 and target becomes B, and A's late reply fails the checks in code 405.
     */
    private int pendingPlaybackRequestSerial = 0;
    /**
     * Serial of the request whose stream was actually started, or 0 when nothing is streaming;
     * progress messages (104) are applied only while it is above 0.
     */
    private int activePlaybackRequestSerial = 0;
    /**
     * Dates whose file names are already in fileNameList; findNextUnloadedDate skips them, and a
     * fresh date load clears the set before recording its own date.
     */
    private final Set<String> loadedDateSet = new HashSet<>();
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, used to turn calendar millis into day
     * numbers.
     */
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
    /**
     * Guards the serials, stop flags and target names, which SDK callbacks and UI-thread code both
     * read and write.
     */
    private final Object playbackLock = new Object();
    @Override
    public int getLayoutRes() {
        return R.layout.activity_video_playback;
    }

    /**
     * 底部视频缩放
     */
    private TimeRuleHorizontaiView timeRuleView;
    /**
     * How far, in dp, the user must keep dragging upward once the grid is at its end before the
     * next date is loaded.
     */
    private static final float LOAD_MORE_TRIGGER_DP = 96f;
    /**
     * Largest gap in minutes, on the same date, for the ruler to pick a nearby file over the
     * other-date fallback in findClosestPlaybackFile.
     */
    private static final int NEARBY_MATCH_MINUTES = 5;
    /**
     * isLoadingMore blocks a second pull-up load while one is in flight; isLoadMoreMode tells the
     * next file-name reply to append rather than replace.
     */
    private boolean isLoadingMore = false;
    private boolean isLoadMoreMode = false;
    /**
     * Date asked for by the current pull-up load; a file-name reply counts as that load only when
     * its date equals this or is empty.
     */
    private String pendingLoadDate = "";
    /**
     * Date passed to stripPickerView.setInitialDate by code; if the picker reports that same date
     * back through onDateSelected, the report is dropped once instead of starting another load.
     */
    private String ignoreNextDateSelected = "";
    /**
     * Ensures the touch and scroll listeners are added to the grid only once, although
     * initRecyclerView runs on every list update.
     */
    private boolean hasLoadMoreListener = false;
    /**
     * Last touch Y and the upward distance dragged while the grid cannot scroll further down; both
     * reset on each down, up or cancel.
     */
    private float loadMoreLastTouchY = 0f;
    private float loadMorePullUpDistancePx = 0f;
    /**
     * Cached pixel value of LOAD_MORE_TRIGGER_DP; 0 means not computed yet.
     */
    private int loadMoreTriggerDistancePx = 0;

    /**
     * Reapplies the sound setting after the page returns: audio output is stopped, the phone
     * speaker is turned back on only when sound is enabled, and mediaView is muted or unmuted to
     * match. The reason is only used in the log.
     */
    private void applyPlaybackAudioState(String reason) {
        LogUtil.d("VideoPlaybackTrace", "applyPlaybackAudioState reason=" + reason
                + ", fileName=" + fileName
                + ", targetPlaybackFileName=" + targetPlaybackFileName
                + ", soundEnabled=" + playbackSoundEnabled);
        // Audio is stopped even when sound stays on, so the speaker route is set up again from a
        // stopped state.
        if (naxAudioUtil != null) {
            naxAudioUtil.stopPlay();
            if (playbackSoundEnabled) {
                naxAudioUtil.setPhoneSpeakerOn(this);
            }
        }
        if (mediaView != null) {
            mediaView.setPlaybackMuted(!playbackSoundEnabled);
        }
    }

    /**
     * Finds the views and wires click handling; the grid, ruler, date strip and media view found
     * here are used by initData, callBack and initListener.
     */
    @Override
    public void initView() {
        nax_ap = findView(R.id.nax_ap);
        timeRuleView = findView(R.id.timeRuleView);//底部视频缩放
        btn_zoom_in = findView(R.id.btn_zoom_in);
        btn_zoom_out = findView(R.id.btn_zoom_out);
        dateSelectTV = findView(R.id.tv_date);
        showTimeTV = findView(R.id.date_select);
        downloadFileTV = findView(R.id.download_file);
        backLiveTV = findView(R.id.tv_back_live);
        recyclerView = findView(R.id.recyclerView);
        tv_start_time = findView(R.id.tv_start_time);
        tv_end_time = findView(R.id.tv_end_time);
        iv_ic_play = findView(R.id.iv_ic_play);
        iv_ic_fullscreen = findView(R.id.iv_ic_fullscreen);
        iv_device_back = findView(R.id.iv_device_back);
        id_seek_bar = findView(R.id.id_seek_bar);
        fragmentView = findView(R.id.fragmentView);
        skv_loading = findView(R.id.skv_loading);
        tv_select_time = findView(R.id.tv_select_time);
        rl_manage_top = findView(R.id.rl_manage_top);
        rl_device_cfg = findView(R.id.rl_device_cfg);
        dateSelectTV.setOnClickListener(this);
        backLiveTV.setOnClickListener(this);
        downloadFileTV.setOnClickListener(this);
        btn_zoom_in.setOnClickListener(this);
        btn_zoom_out.setOnClickListener(this);
        iv_ic_play.setOnClickListener(this);
        iv_ic_fullscreen.setOnClickListener(this);
        iv_device_back.setOnClickListener(this);
        rl_manage_top.setOnClickListener(this);

        this.setHideColorBar(com.welnolor.sdk.R.color.white);
        rl_title_bar = findViewById(R.id.rl_title_bar);
        tv_device_name = findViewById(R.id.tv_device_name);
        tv_device_bit = findViewById(R.id.tv_device_bit);
        findViewById(R.id.iv_device_back1).setOnClickListener(this);
        rl_dev_voice = findViewById(R.id.rl_dev_voice);
        rl_dev_screenshot = findViewById(R.id.rl_dev_screenshot);
        rl_dev_record = findViewById(R.id.rl_dev_record);
        rl_play_rate = findViewById(R.id.rl_play_rate);
        rl_dev_fullscreen = findViewById(R.id.rl_dev_fullscreen);

        iv_dev_voice = findViewById(R.id.iv_dev_voice);
        // The voice icon's selected state mirrors playbackSoundEnabled from the start, matching
        // what the voice click later toggles.
        iv_dev_voice.setSelected(playbackSoundEnabled);
        iv_dev_screenshot = findViewById(R.id.iv_dev_screenshot);
        iv_dev_record = findViewById(R.id.iv_dev_record);
        iv_play_rate = findViewById(R.id.iv_play_rate);
        iv_dev_fullscreen = findViewById(R.id.iv_dev_fullscreen);

        tv_play_rate = findViewById(R.id.tv_play_rate);//播放倍率

        iv_dev_voice.setOnClickListener(this);
        iv_dev_fullscreen.setOnClickListener(this);
        iv_play_rate.setOnClickListener(this);

        stripPickerView = findView(R.id.stripPickerView);

        tv_playback_all = findView(R.id.tv_playback_all);
        fragmentView_All = findView(R.id.fragmentView_All);
        iv_playback_date = findView(R.id.iv_playback_date);
        tv_playback_all.setOnClickListener(this);
        iv_playback_date.setOnClickListener(this);
    }


    /**
     * Registers the playback listener on mediaView for the current device; it runs from initData
     * and again when the download page returns with RESULT_OK.
     */
    private void callBack() {
        mediaView.setDeviceMessageCallback(devId, new INaxPlaybackListener() {
            @Override
            public void onDevicePlaybackError(int playbackError) {
                LogUtil.e("VideoPlaybackTrace", "onDevicePlaybackError code=" + playbackError
                        + ", fileName=" + fileName
                        + ", targetPlaybackFileName=" + targetPlaybackFileName
                        + ", waitStop=" + waitStop
                        + ", isWaitingStop=" + isWaitingStop
                        + ", pendingFileName=" + pendingFileName);
                // Resetting under the lock keeps getSdcardMediaInfo from seeing a half-cleared
                // state, for example isWaitingStop cleared while pendingFileName is still set.
                synchronized (playbackLock) {
                    isPlay = false;
                    waitStop = false;
                    isWaitingStop = false;
                    pendingFileName = null;
                    pendingPlaybackRequestSerial = 0;
                    activePlaybackRequestSerial = 0;
                }
                // 回放链路异常后释放上滑加载状态，避免后续无法继续加载更多日期
                resetLoadMoreState();
                // Spinner and dialogs are UI work, so they go to the UI thread; the exit dialog
                // (type 28) is shown only while the activity is alive, and its confirm button
                // finishes with result 105.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (skv_loading != null) {
                            skv_loading.setVisibility(View.GONE);
                        }
                        if (!isFinishing() && !isDestroyed()) {
                            showBack(28);
                        }
                    }
                });
            }

            @Override
            public void onDevicePlaybackFileNameList(String date, List<String> list) {//设备回放文件名列表
                VideoPlaybackActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dismissProgressDialog();
                            // A pull-up load is done when this reply is for pendingLoadDate, or
                            // carries no date at all; its names are appended without duplicates
                            // and the grid rebuilt, leaving the ruler and current playback
                            // unchanged.
                            if (isLoadMoreMode && !StringUtil.isEmpty(pendingLoadDate)
                                    && (pendingLoadDate.equals(date) || StringUtil.isEmpty(date))) {
                                loadedDateSet.add(pendingLoadDate);
                                fileNameList = mergeFileNameList(fileNameList, list);
                                resetLoadMoreState();
                                initRecyclerView();
                                return;
                            }
                            // 新的日期查询请求返回后，释放分页加载锁，避免一直停留在旧日期
                            resetLoadMoreState();
                            // Any other reply is a fresh date: previous dates no longer count as
                            // loaded, and the reply's date, or selectDate when the reply has none,
                            // becomes the only loaded date.
                            loadedDateSet.clear();
                            if (!StringUtil.isEmpty(date)) {
                                loadedDateSet.add(date);
                            } else if (!StringUtil.isEmpty(selectDate)) {
                                loadedDateSet.add(selectDate);
                            }
                            initInfo(list);
                            // The picker is moved to the shown date, with ignoreNextDateSelected
                            // set first so a callback from setInitialDate does not start the same
                            // load again.
                            String focusedDate = StringUtil.isEmpty(date) ? selectDate : date;
                            if (!StringUtil.isEmpty(focusedDate)) {
                                ignoreNextDateSelected = focusedDate;
                                stripPickerView.setInitialDate(focusedDate);
                            }
                            // 默认进入回放页时，优先自动播放当前日期下第一个回放文件
                            if (list == null || list.isEmpty()) {
                                return;
                            }
                            // Auto-plays the first name of the fresh list; getSdcardMediaInfo
                            // returns at once if that file is already the current one.
                            getSdcardMediaInfo(list.get(0));
                        } catch (Exception e) {
                            resetLoadMoreState();
                            return;
                        }
                        try {
                            // The last four characters are HHMM. Example: a name ending in 0930
                            // puts the ruler at 9 * 3600 + 30 * 60 = 34200 seconds; names that do
                            // not parse are ignored.
                            int hour = Integer.parseInt(list.get(0).substring(list.get(0).length() - 4, list.get(0).length() - 2));
                            int min = Integer.parseInt(list.get(0).substring(list.get(0).length() - 2));
                            if (timeRuleView != null) timeRuleView.setCurrentTime(hour * 3600 + min * 60);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onDevicePlaybackMessage(Map<String, Object> ret, String devId) {
                if (ret == null) return;
                if (ret.get("code") == null) return;
                int code = (int) ret.get("code");
                LogUtil.d("VideoPlaybackTrace", "onDevicePlaybackMessage code=" + code
                        + ", devId=" + devId
                        + ", fileName=" + fileName
                        + ", targetPlaybackFileName=" + targetPlaybackFileName
                        + ", waitStop=" + waitStop
                        + ", isWaitingStop=" + isWaitingStop
                        + ", pendingFileName=" + pendingFileName
                        + ", fileSeq=" + fileSeq);
                switch (code) {
                    // The date list arrives as integers, turned into strings here; the UI work is
                    // posted to the UI thread because it changes selectDate and the picker.
                    case 401:// 获取日期列表
                        List<String> dateList = new ArrayList<>();
                        if (ret.containsKey("dates")) {
                            JSONArray dateArray = (JSONArray) ret.get("dates");
                            if (dateArray != null) {
                                for (int i = 0; i < dateArray.size(); i++) {
                                    Integer integer = (Integer) dateArray.get(i);
                                    if (integer != null) dateList.add(integer + "");
                                }
                            }
                        }
                        try {
                            VideoPlaybackActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    selectablelist = new ArrayList<>(dateList);
                                    if (!selectablelist.isEmpty()) {
                                        // Comparing strings gives date order here only because
                                        // every date has the same eight digits, so the newest date
                                        // comes first.
                                        selectablelist.sort(new Comparator<String>() {
                                            @Override
                                            public int compare(String t1, String t2) {
                                                // 按降序排列，最新的日期在第一个
                                                return t2.compareTo(t1);
                                            }
                                        });
                                        if (StringUtil.isEmpty(selectDate) || !selectablelist.contains(selectDate)) {
                                            if (selectablelist.isEmpty()) {
                                                // 日志列表为空，停止加载
                                                resetLoadMoreState();
                                                loadedDateSet.clear();
                                                return;
                                            }
                                            selectDate = selectablelist.get(0); // 如果selectDate无效，默认选择最新日期
                                            startFreshDateLoad(selectDate);
                                        } else {
                                            startFreshDateLoad(selectDate);
                                        }
                                        // Dates in this list get an underline in the week strip,
                                        // marking days that have recordings.
                                        stripPickerView.setUnderlineDates(selectablelist);
                                    } else {
                                        resetLoadMoreState();
                                        loadedDateSet.clear();
                                        try {
                                            showBack(27);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                        } catch (Exception ignored) {
                        }
                        break;
                    case 405:// 获取录像文件信息
                        // The file name comes from fileName when the reply has it; otherwise
                        // Utils.getFileName builds it from date, hours and minute, with hours and
                        // minute defaulting to 0.
                        String resolvedFileName = "";
                        Integer udpPlayBack = null;
                        if (ret.containsKey("udpPlayBack")) {
                            udpPlayBack = (Integer) ret.get("udpPlayBack");
                        }
                        if (ret.containsKey("fileName")) {
                            resolvedFileName = String.valueOf(ret.get("fileName"));
                        }
                        if (resolvedFileName.isEmpty()) {
                            String date = ret.containsKey("date") ? String.valueOf(ret.get("date")) : "";
                            String hour = ret.containsKey("hours") ? String.valueOf(ret.get("hours")) : "0";
                            String minute = ret.containsKey("minute") ? String.valueOf(ret.get("minute")) : "0";
                            resolvedFileName = Utils.getFileName(date, hour, minute);
                        }
                        // Replies that produce no name are ignored without touching any state.
                        if (!StringUtil.isEmpty(resolvedFileName)) {
                            String expectedFileName;
                            int expectedRequestSerial;
                            synchronized (playbackLock) {
                                expectedFileName = targetPlaybackFileName;
                                expectedRequestSerial = pendingPlaybackRequestSerial;
                            }
                            LogUtil.d("VideoPlaybackTrace", "code405 resolvedFileName=" + resolvedFileName
                                    + ", expectedFileName=" + expectedFileName
                                    + ", expectedRequestSerial=" + expectedRequestSerial
                                    + ", udpPlayBack=" + udpPlayBack
                                    + ", ret=" + ret);

                            if (expectedRequestSerial <= 0) {
                                // 没有待处理的请求，这是一个过时的回调
                                LogUtil.w("VideoPlaybackTrace", "Ignore stale media info without pending request: " + resolvedFileName);
                                break;
                            }
                            
                            // A reply for a file other than the latest target is stale: after the
                            // user has moved on from A to B, a late reply for A is skipped here,
                            // so it never replaces B.
                            if (!StringUtil.isEmpty(expectedFileName) && !expectedFileName.equals(resolvedFileName)) {
                                LogUtil.w("VideoPlayback", "Ignore stale media info file: " + resolvedFileName + ", expected: " + expectedFileName);
                                break;
                            }
                            final String finalFileName = resolvedFileName;
                            final Integer finalUdpPlayBack = udpPlayBack;
                            final int finalExpectedRequestSerial = expectedRequestSerial;
                            // The stream is started on the UI thread because it touches mediaView
                            // and views, and between this post and its run a newer request may
                            // arrive.
                            VideoPlaybackActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    short prevSeq = fileSeq;
                                    LogUtil.d("VideoPlaybackTrace", "code405 start stream fileName=" + finalFileName
                                            + ", udpPlayBack=" + finalUdpPlayBack
                                            + ", requestSerial=" + finalExpectedRequestSerial
                                            + ", fileSeqForStart=" + prevSeq
                                            + ", oldFileName=" + fileName
                                            + ", targetBefore=" + targetPlaybackFileName);
                                    synchronized (playbackLock) {
                                        // Checked again under the lock on the UI thread: if
                                        // another request took the pending slot after the first
                                        // check, this start is dropped.
                                        if (finalExpectedRequestSerial != pendingPlaybackRequestSerial) {
                                            LogUtil.w("VideoPlaybackTrace", "Ignore stale code405 by requestSerial, callback=" + finalExpectedRequestSerial
                                                    + ", pending=" + pendingPlaybackRequestSerial);
                                            return;
                                        }
                                        // The request becomes the active one: the current file and
                                        // target are set, the pending slot is freed and any stop
                                        // bookkeeping is cleared, so later taps compare against
                                        // this file.
                                        fileName = finalFileName;
                                        targetPlaybackFileName = finalFileName;
                                        activePlaybackRequestSerial = finalExpectedRequestSerial;
                                        pendingPlaybackRequestSerial = 0;
                                        waitStop = false;
                                        isWaitingStop = false;
                                        pendingFileName = null;
                                    }
                                    // Uses the current fileSeq and then advances it; the ruler is
                                    // moved to the file's HHMM afterwards.
                                    startSdcardMediaStream(finalFileName, finalUdpPlayBack, fileSeq++, 0);
                                    SetCurrentTime(finalFileName);
                                }
                            });
                        }
                        break;
                    case 407:// 清除缓存并隐藏加载框
                        syrerixSdkUtil.clearCache(devId);
                        VideoPlaybackActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                skv_loading.setVisibility(View.GONE);
                            }
                        });
                        break;

                    // Reached after a stop: nothing is streaming afterwards. If a switch was
                    // queued, its file info is requested now and pendingPlaybackRequestSerial is
                    // kept, so the coming code 405 reply for that file matches.
                    case 409:
                        synchronized (playbackLock) {
                            LogUtil.d("VideoPlaybackTrace", "code409 before consume pending waitStop=" + waitStop
                                    + ", isWaitingStop=" + isWaitingStop
                                    + ", pendingFileName=" + pendingFileName
                                    + ", pendingRequestSerial=" + pendingPlaybackRequestSerial
                                    + ", currentFileName=" + fileName
                                    + ", targetPlaybackFileName=" + targetPlaybackFileName);
                            isPlay = false;
                            activePlaybackRequestSerial = 0;
                            // 重置标志位
                            isWaitingStop = false;
                            // Example: B is streaming and C is tapped, so C is queued and B
                            // stopped; here C's info is requested, and code 405 then starts C with
                            // the serial given at the tap.
                            if (waitStop && pendingFileName != null && !pendingFileName.isEmpty()) {
                                String nextFile = pendingFileName;
                                int nextRequestSerial = pendingPlaybackRequestSerial;
                                pendingFileName = null;
                                waitStop = false;
                                LogUtil.d("VideoPlaybackTrace", "code409 request next getSdcardMediaFileInfo nextFile=" + nextFile
                                        + ", requestSerial=" + nextRequestSerial
                                        + ", devId=" + devId);
                                syrerixSdkUtil.getSdcardMediaFileInfo(devId, nextFile);
                            } else {
                                // With no queued file, no reply is awaited any more, so the
                                // pending serial is cleared and late code 405 replies are dropped.
                                pendingPlaybackRequestSerial = 0;
                            }
                        }
                        // Set by fileDown, which first stops the stream; the download page opens
                        // only after the stop reply. isVideoPlay goes false so playback EventBus
                        // messages are ignored while that page is shown.
                        if (goFileDown) {
                            Intent intent = new Intent(getActivity(), FileDownloadActivity.class);
                            intent.putExtra("data", selectDate);
                            intent.putExtra("devId", devId);
                            intent.putExtra("apMode", apMode);
                            // transType is the device's getVaitualRecoInfo value parsed as an
                            // integer, or 0 when the device bean or that value is missing.
                            intent.putExtra("transType", deviceDataBean != null && deviceDataBean.getVaitualRecoInfo() != null ? Integer.parseInt(deviceDataBean.getVaitualRecoInfo()) : 0);
                            launcher.launch(intent);
                            isVideoPlay = false;
                            goFileDown = false;
                        }
                        break;
                    case 411:
                    // Codes 411 and 413 need no action; any other code is only logged.
                    case 413:
                        break;
                    default:
                        LogUtil.e("回放", "未知的回放指令" + code);
                        break;
                }
            }
        });
    }

    /**
     * 摄像头录像列表帮助解析
     */
    private void initInfo(List<String> list) {
        this.fileNameList = list;

        List<TimeRuleHorizontaiView.TimePart> timePartList = new ArrayList<>();
        // A null list skips the ruler entirely and goes straight to initRecyclerView, which shows
        // the no-file message.
        if (list != null) {
            // groupingBy parses every name's hour; a name without digits there throws out of this
            // method, which the file-name callback catches.
            Map<Integer, List<String>> groupByHour = list.stream()
                    .collect(Collectors.groupingBy(s -> {
                        int hour = Integer.parseInt(s.substring(s.length() - 4, s.length() - 2));
                        return hour;
                    }));
            if (groupByHour.isEmpty() == false) {
                for (Map.Entry<Integer, List<String>> entry : groupByHour.entrySet()) {
                    List<String> value = entry.getValue();
                    if (value != null && !value.isEmpty()) {
                        List<Integer> mins = new ArrayList<>();
                        for (String item : value) {
                            try {
                                // Minutes that fail to parse are left out; mins is used for its
                                // size, deciding how many TimeParts this hour gets.
                                mins.add(Integer.parseInt(item.substring(10, 12)));
                            } catch (NumberFormatException e) {

                            }
                        }
                        if (mins.isEmpty()) continue;
                        if (mins.size() == 1) {
                            TimeRuleHorizontaiView.TimePart timePart = new TimeRuleHorizontaiView.TimePart();
                            // One file in the hour: a single part from its minute to one minute
                            // later.
                            timePart.endTime = entry.getKey() * 3600 + (Integer.parseInt(groupByHour.get(entry.getKey()).get(0).substring(10,12)) + 1) * 60;
                            timePart.startTime = entry.getKey() * 3600 + Integer.parseInt(groupByHour.get(entry.getKey()).get(0).substring(10,12)) * 60;
                            timePartList.add(timePart);
                        } else {
                            for (int i = 0; i < mins.size(); i++) {
                                TimeRuleHorizontaiView.TimePart timePart = new TimeRuleHorizontaiView.TimePart();
                                timePart.endTime = entry.getKey() * 3600 + (Integer.parseInt(groupByHour.get(entry.getKey()).get(i).substring(10,12)) + 1) * 60;
                                timePart.startTime = entry.getKey() * 3600 + Integer.parseInt(groupByHour.get(entry.getKey()).get(i).substring(10,12)) * 60;
                                timePartList.add(timePart);
                            }
                        }
                    }
                }
            }
            // No parts means nothing can be placed on the ruler, so the fragmentView_All panel is
            // shown in place of fragmentView.
            if (timePartList.isEmpty() == true) {
                fragmentView_All.setVisibility(View.VISIBLE);
                fragmentView.setVisibility(View.GONE);
            } else {
                timeRuleView.setTimePartList(timePartList);

                // Toasts at the zoom limits are throttled by Config.notDoubleChickV so repeated
                // pinches do not stack messages.
                timeRuleView.setOnScaleLimitListener(new TimeRuleHorizontaiView.OnScaleLimitListener() {
                    @Override
                    public void onReachMinScale() {
                        if (Config.notDoubleChickV()) {
                            ToaskUtil.show(mContext, getString(R.string.NAX_text_280));
                        }
                    }

                    @Override
                    public void onReachMaxScale() {
                        if (Config.notDoubleChickV()) {
                            ToaskUtil.show(mContext, getString(R.string.NAX_text_281));
                        }
                    }
                });
                timeRuleView.setOnTimeChangedListener(new TimeRuleHorizontaiView.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(String time) {
                        // 可用于实时展示拖拽中的时间
                    }

                    @Override
                    public void onTimeReleased(String time) { // "HH:mm"
                        Log.e("TAGTime", "onTimeReleased: " + time);
                        try {
                            String hhmm = time.replace(":", "");
                            String targetFile = findClosestPlaybackFile(hhmm, NEARBY_MATCH_MINUTES);
                            if (targetFile != null) {
                                // 将 "HH:mm" 转换为 "HHMM" 并去“刻度同步文件名”里找最接近的“能播的文件”
                                getSdcardMediaInfo(targetFile);
                                SetCurrentTime(targetFile); // 同步刻度到该文件时间
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }
        initRecyclerView();
    }

    /**
     * Rebuilds the grid rows while keeping the current selection, reading it before the rows are
     * cleared so it survives the rebuild.
     */
    private void initRecyclerView() {
        String currentSelectedFileName = getSelectedFileName();
        if (this.fileNameBean == null) {
            this.fileNameBean = new ArrayList<>();
        } else {
            this.fileNameBean.clear();
        }
        if (fileNameList != null && !fileNameList.isEmpty()) {
            for (String value : fileNameList) {
                DevicePlaybackBean dateBean = new DevicePlaybackBean();
                dateBean.setCheck(value.equals(currentSelectedFileName));
                dateBean.setFileName(value);
                this.fileNameBean.add(dateBean);
            }
        } else {
            ToaskUtil.show(this, R.string.native_dateNoneFile);
        }
        // The three-column layout manager is set only once, so rebuilding does not reset the
        // scroll position.
        if (recyclerView.getLayoutManager() == null) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
            recyclerView.setLayoutManager(gridLayoutManager);
        }
        // Listeners are bound here rather than in initView because the grid needs a layout manager
        // first; hasLoadMoreListener keeps this from adding them twice.
        bindLoadMoreListener();
        if (adapter == null) {
            adapter = new VideoPlaybackAdapter(fileNameBean, this, this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Posted so the date label is read after the grid has laid out its new rows and the first
        // visible position is valid.
        recyclerView.post(() -> syncShowDateByVisibleItem());
    }

    /**
     * Returns the checked row's name, else the current fileName, else null when that is empty.
     */
    private String getSelectedFileName() {
        if (fileNameBean != null && !fileNameBean.isEmpty()) {
            for (DevicePlaybackBean bean : fileNameBean) {
                if (bean != null && bean.isCheck()) {
                    return bean.getFileName();
                }
            }
        }
        return StringUtil.isEmpty(fileName) ? null : fileName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 检查请求码和结果码
        if (requestCode == 114 && resultCode == 0) {
            fileDown();
        }
    }

    /**
     * Requests one date's file names and shows that date in the label at once; the reply arrives
     * in onDevicePlaybackFileNameList.
     */
    private void getSdcardMediaList(String date) {
        if (date != null && Config.notPlayDoubleChick()) {
            showProgressDialog(getString(R.string.view_video_ap_45));
            showTimeTV.setText(date);
            syrerixSdkUtil.getSdcardMediaFileNameList(devId, date);

        } else {
            // A null date or a throttled call still releases the pull-up flags, so a blocked load
            // cannot leave isLoadingMore stuck.
            resetLoadMoreState();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void getSdcardMediaInfo(String fileName) {
        // Asking again for the file already playing is a no-op, and so is a null name.
        if (fileName == null || fileName.equals(this.fileName)) {
            return;
        }
        synchronized (playbackLock) {
            // The serial is taken before the isWaitingStop check, so a dropped tap still uses up a
            // number.
            int requestSerial = ++playbackRequestSerial;
            LogUtil.d("VideoPlaybackTrace", "getSdcardMediaInfo request fileName=" + fileName
                    + ", requestSerial=" + requestSerial
                    + ", currentFileName=" + this.fileName
                    + ", isPlay=" + isPlay
                    + ", waitStop=" + waitStop
                    + ", isWaitingStop=" + isWaitingStop
                    + ", pendingFileName=" + pendingFileName
                    + ", targetPlaybackFileName=" + targetPlaybackFileName);
            // 1. 防止重复点击
            if (isWaitingStop) {
                LogUtil.w("VideoPlayback", "正在等待停止，忽略点击: " + fileName);
                LogUtil.w("VideoPlaybackTrace", "getSdcardMediaInfo ignored by isWaitingStop fileName=" + fileName);
                return;
            }

            // From here on, code 405 replies for any other file or serial are stale.
            targetPlaybackFileName = fileName;
            pendingPlaybackRequestSerial = requestSerial;
            skv_loading.setVisibility(View.VISIBLE);

            // 2. 更新列表选中状态 (UI 反馈)
            if (fileNameBean != null && !fileNameBean.isEmpty()) {
                for (DevicePlaybackBean bean : fileNameBean) {
                    bean.setCheck(bean.getFileName().equals(fileName));
                }
                adapter.notifyDataSetChanged();
            }

            // 3. 决策逻辑：当前文件正在播放或有进行中的播放请求时先停止
            boolean currentIsWorking = (this.fileName != null && !this.fileName.isEmpty()) && (isPlay || activePlaybackRequestSerial > 0);
            // 正在播放且需要停止
            if (currentIsWorking) {
                // The queue holds one file only: while isWaitingStop is set further taps are
                // dropped, so code 409 requests the file picked here.
                waitStop = true;
                isWaitingStop = true;
                pendingFileName = fileName;
                LogUtil.d("VideoPlaybackTrace", "getSdcardMediaInfo trigger stop currentFileName=" + this.fileName
                        + ", pendingFileName=" + pendingFileName
                        + ", requestSerial=" + requestSerial
                        + ", activePlaybackRequestSerial=" + activePlaybackRequestSerial
                        + ", isPlay=" + isPlay);

                // mediaView is prepared for the switch before the stop command goes out.
                mediaView.prepareForStreamSwitch();
                // 仅发送停止
                stopSdcardMediaStream(this.fileName);
            } else {
                // 没在播放(或是初次进入)，直接获取信息 -> 触发播放
                waitStop = false;
                isWaitingStop = false;
                pendingFileName = null;
                LogUtil.d("VideoPlaybackTrace", "getSdcardMediaInfo direct getFileInfo fileName=" + fileName
                        + ", requestSerial=" + requestSerial
                        + ", devId=" + devId);
                syrerixSdkUtil.getSdcardMediaFileInfo(devId, fileName);
            }
        }
    }

    /**
     * 启动推流传输录像文件
     *
     * @param fileName
     * @param udpPlayBack
     */
    private void startSdcardMediaStream(String fileName, Integer udpPlayBack, int fileSeq, int isVirtual) {
        if (fileName == null) return;
        LogUtil.d("VideoPlaybackTrace", "startSdcardMediaStream fileName=" + fileName
                + ", udpPlayBack=" + udpPlayBack
                + ", fileSeq=" + fileSeq
                + ", minute=" + isVirtual
                + ", isPlayBefore=" + isPlay);
        // The view is reset before the stream starts, so frames from the new sequence do not mix
        // with old ones.
        mediaView.reset((short) fileSeq, apMode);
        // A stream started while the page is paused, for example a late code 405, is paused and
        // marked so onResume starts it.
        if (!playbackPageResumed) {
            resumePlaybackAfterTransientPage = true;
            mediaView.pause();
        }
        syrerixSdkUtil.startSdcardMediaStream(devId, fileName, udpPlayBack, fileSeq);
        // isPlay stays false until an EventBus message reports that playback has begun.
        isPlay = false;
        tv_select_time.setText(fileName);
    }

    /**
     * 停止推流传输录像文件
     *
     * @param fileName
     */
    private void stopSdcardMediaStream(String fileName) {
        if (fileName != null) {
            LogUtil.d("VideoPlaybackTrace", "stopSdcardMediaStream fileName=" + fileName
                    + ", devId=" + devId
                    + ", waitStop=" + waitStop
                    + ", isWaitingStop=" + isWaitingStop
                    + ", pendingFileName=" + pendingFileName);
            syrerixSdkUtil.stopSdcardMediaStream(devId, fileName);
        }
    }

    /**
     * The download page opens in the code 409 handler, after the stream has stopped.
     */
    public void fileDown() {
        stopSdcardMediaStream(fileName);
        goFileDown = true;
    }

    /**
     * 选中
     *
     * @param fileName
     */
    @Override
    public void onItemClick(String fileName) {
        getSdcardMediaInfo(fileName);
        SetCurrentTime(fileName);
    }

    /**
     * AP模式下不断开回放
     */
    private void disconnectPlayback() {
        // Only disconnects when a device id is known.
        if (devId != null && apMode == false) {
            syrerixSdkUtil.disconnectPlayback(devId);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v, int extra) {
        switch (v.getId()) {
            case R.id.iv_device_back://返回键
            case R.id.iv_device_back1:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    showBack(11);
                } else {
                    setScreen();
                }
                break;
            case R.id.tv_back_live://返回直播
                showBack(11);
                break;
            case R.id.btn_zoom_in://移到放大
                // While the grid is shown, zoom-in does nothing and zoom-out swaps the grid for
                // the ruler instead of zooming.
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    return;
                }
                timeRuleView.zoomIn();
                break;
            case R.id.btn_zoom_out://移到缩小
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    timeRuleView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    return;
                }
                timeRuleView.zoomOut();
                break;
            case R.id.iv_dev_fullscreen://横竖屏切换
            case R.id.iv_ic_fullscreen:
                setScreen();
                break;
            case R.id.iv_ic_play://播放
                if (isPlay) {
                    pause();
                } else {
                    start();
                }
                break;
            case R.id.rl_manage_top://CFG
                translationManageCfgY();
                break;
            case R.id.download_file://下载文件
                if (Config.notDoubleChick()) {
                    fileDown();
                }
                break;
            case R.id.iv_playback_date://日期选择
                showDateSelect(selectDate);
                break;
            case R.id.iv_dev_voice:
                // Same steps as applyPlaybackAudioState, run at once so the change is heard
                // without waiting for a resume.
                playbackSoundEnabled = !playbackSoundEnabled;
                iv_dev_voice.setSelected(playbackSoundEnabled);
                if (naxAudioUtil != null) {
                    naxAudioUtil.stopPlay();
                    if (playbackSoundEnabled) {
                        naxAudioUtil.setPhoneSpeakerOn(this);
                    }
                }
                if (mediaView != null) {
                    mediaView.setPlaybackMuted(!playbackSoundEnabled);
                }
                break;
            case R.id.iv_play_rate:
                showPickerDialog();
                break;
            case R.id.tv_playback_all:
                // Switches between fragmentView and fragmentView_All and sets the button label for
                // the other choice.
                if (fragmentView.getVisibility() == View.VISIBLE) {
                    fragmentView.setVisibility(View.GONE);
                    fragmentView_All.setVisibility(View.VISIBLE);
                    tv_playback_all.setText(getResources().getString(R.string.NAX_text_438));
                } else {
                    fragmentView.setVisibility(View.VISIBLE);
                    fragmentView_All.setVisibility(View.GONE);
                    tv_playback_all.setText(getResources().getString(R.string.NAX_text_437));
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (syrerixSdkUtil != null) {
            releasePlayer();
            disconnectPlayback();//断开回放
            isPlay = false;
        }
        // Unregisters the result launcher made in initListener.
        if (launcher != null) launcher.unregister();
        super.onDestroy();
    }

    private void releasePlayer() {
        if (mediaView != null) {
            mediaView.releasePlayer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        playbackPageResumed = false;
        if (naxAudioUtil != null) {
            naxAudioUtil.stopPlay();
        }
        // Only playback that mediaView reports as requested, and only while not on the download
        // page, is marked for resume.
        resumePlaybackAfterTransientPage = isVideoPlay
                && mediaView != null
                && mediaView.isPlaybackRequested();
        if (resumePlaybackAfterTransientPage) {
            mediaView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        playbackPageResumed = true;
        applyPlaybackAudioState("onResume");
        if (resumePlaybackAfterTransientPage && mediaView != null) {
            resumePlaybackAfterTransientPage = false;
            mediaView.start();
        }
        // Started here and stopped in onStop, so the bitrate is polled only while the page is
        // visible.
        startTimer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBack(11);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTimer();
    }

    /**
     * 开始播放
     */
    private void start() {
        if (mediaView != null) {
            mediaView.start();
        }
        isPlay = true;
        iv_ic_play.setBackgroundResource(R.mipmap.ic_pause);
    }

    /**
     * 暂停播放
     */
    private void pause() {
        if (mediaView != null) {
            mediaView.pause();
        }
        isPlay = false;
        iv_ic_play.setBackgroundResource(R.mipmap.ic_play);
    }


    @Override
    public void initData() {
        // mediaView must exist before callBack, because callBack registers the listener on it.
        mediaView = new NaxMediaView2(this, nax_ap);
        String data = getIntent().getStringExtra("data");
        apMode = getIntent().getBooleanExtra("apMode", false);
        Gson gson = new Gson();
        deviceDataBean = gson.fromJson(data, DeviceListBean.DeviceDataBean.class);
        if (deviceDataBean == null) {
            ToaskUtil.show(this, getString(R.string.NAX_text_283));
            finish();
            return;
        }
        // The device id falls back to the device code when the id is empty; every SDK call below
        // uses it.
        devId = deviceDataBean.getId();
        if (StringUtil.isEmpty(devId)) {
            devId = deviceDataBean.getDevicesCode();
        }
        // The listener is registered before the date list is requested, so the code 401 reply has
        // a receiver.
        callBack();
        syrerixSdkUtil = new SyrerixSdkUtil();

        naxAudioUtil = new NaxAudioUtil();//声音播放
        naxAudioUtil.stopPlay();
        naxAudioUtil.setPhoneSpeakerOn(this);
        mediaView.setPlaybackMuted(!playbackSoundEnabled);
        syrerixSdkUtil.setLiveStreamMode(devId, 0);
        syrerixSdkUtil.connectPlayback(devId);
        syrerixSdkUtil.getSdcardMediaDateList(devId);
        deviceInfo = (Map<String, Object>) getIntent().getSerializableExtra("deviceInfo");
        if (deviceInfo != null) {
            // 计算实际设备宽高比
            double deviceRatio;
            // Height = screen width × height/width. Example: a 1920 × 1080 stream gives 0.5625, so
            // a 1080-pixel-wide screen gets about 607 pixels; without size info 0.75 is used.
            if (deviceInfo.get("video_send_width") != null && deviceInfo.get("video_send_height") != null) {
                int deviceWidth = (int) deviceInfo.get("video_send_width");
                int deviceHeight = (int) deviceInfo.get("video_send_height");
                deviceRatio = (double) deviceHeight / deviceWidth;
            } else {
                // 默认宽高比
                deviceRatio = 0.75;
            }
            ViewGroup.LayoutParams layoutParams = nax_ap.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = (int) (Config.getScreenWidth(this) * deviceRatio);
            nax_ap.setLayoutParams(layoutParams);
        }
        if (deviceDataBean.getDevicesName() != null) {
            tv_device_name.setText(deviceDataBean.getDevicesName());
        }
        // The ruler starts empty, centred on 43200 seconds, which is 12:00.
        if (timeRuleView != null) {
            timeRuleView.setTimePartList(new ArrayList<>());
            timeRuleView.setCurrentTime(43200);
        }
    }

    /**
     * 将时间刻度同步到文件名末尾的时分
     */
    public void SetCurrentTime(String VideoName) {
        try {
            if (VideoName == null || VideoName.length() < 6) return;
            int hour = Integer.parseInt(VideoName.substring(VideoName.length() - 4, VideoName.length() - 2));
            int minute = Integer.parseInt(VideoName.substring(VideoName.length() - 2));
            if (timeRuleView != null) {
                timeRuleView.setCurrentTime(hour * 3600 + minute * 60);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * True when parseDateToEpochDay accepts the text, that is eight digits forming a real calendar
     * day.
     */
    private boolean isValidDate(String date) {
        return parseDateToEpochDay(date) != Long.MIN_VALUE;
    }

    /**
     * Day number of an eight-digit date, or Long.MIN_VALUE when it is not one;
     * findClosestPlaybackFile uses only differences between two of these.
     */
    private long parseDateToEpochDay(String date) {
        if (date == null || date.length() != 8) {
            return Long.MIN_VALUE;
        }
        // Signs and spaces are rejected here, since Integer.parseInt would accept a leading sign.
        for (int i = 0; i < date.length(); i++) {
            if (!Character.isDigit(date.charAt(i))) {
                return Long.MIN_VALUE;
            }
        }
        try {
            int year = Integer.parseInt(date.substring(0, 4));
            int month = Integer.parseInt(date.substring(4, 6));
            int day = Integer.parseInt(date.substring(6, 8));
            Calendar calendar = Calendar.getInstance();
            // With leniency off, month 13 or day 32 throws when the time is computed, instead of
            // rolling into the next month or year.
            calendar.setLenient(false);
            calendar.clear();
            calendar.set(year, month - 1, day, 0, 0, 0);
            // Divides the local-midnight time in milliseconds by MILLIS_PER_DAY to get a day
            // number.
            return calendar.getTimeInMillis() / MILLIS_PER_DAY;
        } catch (Exception ignored) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Picks the date the ruler refers to: the label, which follows the first visible grid row,
     * then selectDate, then the current file's first eight characters, else an empty string.
     */
    private String resolveTimelineTargetDate() {
        if (showTimeTV != null) {
            String tvDate = String.valueOf(showTimeTV.getText()).trim();
            if (isValidDate(tvDate)) {
                return tvDate;
            }
        }
        if (isValidDate(selectDate)) {
            return selectDate;
        }
        if (!StringUtil.isEmpty(fileName) && fileName.length() >= 8) {
            String fromFile = fileName.substring(0, 8);
            if (isValidDate(fromFile)) {
                return fromFile;
            }
        }
        return "";
    }

    /**
     * "0930" gives 9 * 60 + 30 = 570; anything that is not four digits forming a valid time gives
     * -1.
     */
    private int parseHHmmToMinutes(String hhmm) {
        if (hhmm == null || hhmm.length() != 4) {
            return -1;
        }
        for (int i = 0; i < hhmm.length(); i++) {
            if (!Character.isDigit(hhmm.charAt(i))) {
                return -1;
            }
        }
        int hour = Integer.parseInt(hhmm.substring(0, 2));
        int min = Integer.parseInt(hhmm.substring(2, 4));
        if (hour < 0 || hour > 23 || min < 0 || min > 59) {
            return -1;
        }
        return hour * 60 + min;
    }

    @Nullable
    private String findClosestPlaybackFile(String hhmm, int maxMinuteDiff) {
        if (fileNameList == null || fileNameList.isEmpty()) {
            return null;
        }
        int targetMinutes = parseHHmmToMinutes(hhmm);
        if (targetMinutes < 0) {
            return null;
        }
        String targetDate = resolveTimelineTargetDate();
        // With no valid date the exact match is off, and every file counts as the same day in the
        // fallback, so the overall nearest minute wins.
        String targetDateTime = isValidDate(targetDate) ? (targetDate + hhmm) : "";
        long targetDay = parseDateToEpochDay(targetDate);

        String sameDayClosestFile = null;
        int sameDayClosestDiff = Integer.MAX_VALUE;
        String globalClosestFile = null;
        long globalClosestDayDiff = Long.MAX_VALUE;
        int globalClosestTimeDiff = Integer.MAX_VALUE;

        for (String candidate : fileNameList) {
            if (candidate == null || candidate.length() < 12) {
                continue;
            }
            String date = candidate.substring(0, 8);
            String candidateHHmm = candidate.substring(candidate.length() - 4);
            int candidateMinutes = parseHHmmToMinutes(candidateHHmm);
            if (candidateMinutes < 0) {
                continue;
            }
            // Names are compared to date+HHMM as whole strings, so this only hits names of exactly
            // twelve characters.
            if (!StringUtil.isEmpty(targetDateTime) && targetDateTime.equals(candidate)) {
                return candidate;
            }

            int minuteDiff = Math.abs(targetMinutes - candidateMinutes);
            // Only files within the window count here; example: with a window of 5, a same-date
            // file 7 minutes away is skipped here but can still win below, since its day gap is 0.
            if (!StringUtil.isEmpty(targetDate) && targetDate.equals(date)) {
                if (minuteDiff <= maxMinuteDiff && minuteDiff < sameDayClosestDiff) {
                    sameDayClosestDiff = minuteDiff;
                    sameDayClosestFile = candidate;
                }
            }

            long candidateDay = parseDateToEpochDay(date);
            long dayDiff;
            // A candidate whose date does not parse is skipped in the fallback, unless the target
            // date is unknown too.
            if (targetDay == Long.MIN_VALUE) {
                dayDiff = 0L;
            } else if (candidateDay == Long.MIN_VALUE) {
                continue;
            } else {
                dayDiff = Math.abs(candidateDay - targetDay);
            }
            // Day gap first, then minute gap: a file two minutes away on the next day loses to one
            // an hour away on the target day.
            if (dayDiff < globalClosestDayDiff
                    || (dayDiff == globalClosestDayDiff && minuteDiff < globalClosestTimeDiff)) {
                globalClosestDayDiff = dayDiff;
                globalClosestTimeDiff = minuteDiff;
                globalClosestFile = candidate;
            }
        }

        // Files within the window win; the nearest-date file is the fallback and is logged.
        if (sameDayClosestFile != null) {
            return sameDayClosestFile;
        }
        if (globalClosestFile != null) {
            Log.e("TAGTime", "onTimeReleased fallback nearest date file, dayDelta: "
                    + globalClosestDayDiff + ", timeDelta(min): " + globalClosestTimeDiff);
        }
        return globalClosestFile;
    }

    /**
     * Joins the lists, keeping first-seen order and dropping empty and repeated names; example:
     * [A, B] and [B, C] give [A, B, C].
     */
    private List<String> mergeFileNameList(List<String> oldList, List<String> newList) {
        List<String> result = new ArrayList<>();
        Set<String> uniqueSet = new HashSet<>();
        if (oldList != null) {
            for (String item : oldList) {
                if (!StringUtil.isEmpty(item) && uniqueSet.add(item)) {
                    result.add(item);
                }
            }
        }
        if (newList != null) {
            for (String item : newList) {
                if (!StringUtil.isEmpty(item) && uniqueSet.add(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Called from every initRecyclerView; the flag keeps a second pair of listeners from being
     * added.
     */
    private void bindLoadMoreListener() {
        if (hasLoadMoreListener || recyclerView == null) {
            return;
        }
        hasLoadMoreListener = true;
        // Returns false so the grid's own scrolling and taps are untouched; this only watches the
        // gesture for pull-up loading.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                handleLoadMorePull(rv, e);
                return false;
            }
        });
        // Keeps the date label following the first visible row while the grid scrolls.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                syncShowDateByVisibleItem();
            }
        });
    }

    /**
     * Counts how far the finger keeps moving up once the grid cannot scroll further, and loads the
     * next date on release if that reaches the trigger distance.
     */
    private void handleLoadMorePull(RecyclerView rv, MotionEvent e) {
        if (rv == null || e == null) {
            return;
        }
        switch (e.getActionMasked()) {
            // A new gesture starts counting from zero.
            case MotionEvent.ACTION_DOWN:
                loadMoreLastTouchY = e.getY();
                loadMorePullUpDistancePx = 0f;
                break;
            case MotionEvent.ACTION_MOVE:
                // deltaY is positive when the finger moves up; downward motion, or a grid that can
                // still scroll, resets the count, while a zero move keeps it.
                float currentY = e.getY();
                float deltaY = loadMoreLastTouchY - currentY;
                loadMoreLastTouchY = currentY;
                // 当手指上滑且面板已滚动到底部时，才累计“继续上滑”的距离
                if (deltaY > 0 && !rv.canScrollVertically(1)) {
                    loadMorePullUpDistancePx += deltaY;
                } else if (deltaY < 0 || rv.canScrollVertically(1)) {
                    loadMorePullUpDistancePx = 0f;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Example: 96 dp on a 3× density screen is 288 pixels, so at least 288 pixels of
                // upward drag at the end are needed.
                if (loadMorePullUpDistancePx >= getLoadMoreTriggerDistancePx()) {
                    tryLoadMoreDate();
                }
                loadMorePullUpDistancePx = 0f;
                loadMoreLastTouchY = 0f;
                break;
            default:
                break;
        }
    }

    /**
     * Converted once from dp to pixels with the screen's display metrics, then reused.
     */
    private int getLoadMoreTriggerDistancePx() {
        if (loadMoreTriggerDistancePx > 0) {
            return loadMoreTriggerDistancePx;
        }
        loadMoreTriggerDistancePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                LOAD_MORE_TRIGGER_DP, getResources().getDisplayMetrics());
        return loadMoreTriggerDistancePx;
    }

    /**
     * Starts loading the next date not yet in the grid; does nothing while a load is in flight,
     * before the date list arrives, or when every date is loaded.
     */
    private void tryLoadMoreDate() {
        if (isLoadingMore || selectablelist == null || selectablelist.isEmpty()) {
            return;
        }
        String nextDate = findNextUnloadedDate();
        if (StringUtil.isEmpty(nextDate)) {
            return;
        }
        // Flags are set before the request so the reply is routed to the append path;
        // getSdcardMediaList clears them again if it refuses the request.
        isLoadingMore = true;
        isLoadMoreMode = true;
        pendingLoadDate = nextDate;
        getSdcardMediaList(nextDate);
    }

    /**
     * Walks selectablelist in a circle starting after selectDate and returns the first date not
     * yet loaded. The list is newest first, so this moves to older dates and then wraps to the
     * newest.
     */
    private String findNextUnloadedDate() {
        if (selectablelist == null || selectablelist.isEmpty()) {
            return null;
        }
        int size = selectablelist.size();
        // If selectDate is not in the list, the start becomes -1, so the walk begins at index 0.
        int startIndex = selectablelist.indexOf(selectDate);
        if (startIndex < 0 || startIndex >= size) {
            startIndex = -1;
        }
        // Example: with dates [D3, D2, D1], selectDate D2 and only D2 loaded, the walk checks D1
        // first; if D1 is loaded too, it wraps round to D3.
        for (int i = 1; i <= size; i++) {
            int index = (startIndex + i) % size;
            String candidate = selectablelist.get(index);
            if (!StringUtil.isEmpty(candidate) && !loadedDateSet.contains(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Replaces the grid with one date: the loaded set is cleared and the load-more flags reset, so
     * the reply takes the fresh path in onDevicePlaybackFileNameList.
     */
    private void startFreshDateLoad(String date) {
        resetLoadMoreState();
        loadedDateSet.clear();
        selectDate = date;
        getSdcardMediaList(date);
    }

    /**
     * Frees the pull-up flags; called on every new reply, on errors and when a request is refused.
     */
    private void resetLoadMoreState() {
        isLoadingMore = false;
        isLoadMoreMode = false;
        pendingLoadDate = "";
    }

    /**
     * Sets the label to the first eight characters of the first visible row's name, the date part,
     * and writes it only when it changes.
     */
    private void syncShowDateByVisibleItem() {
        if (recyclerView == null || showTimeTV == null) {
            return;
        }
        if (fileNameBean == null || fileNameBean.isEmpty()) {
            return;
        }
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (!(manager instanceof GridLayoutManager)) {
            return;
        }
        // Position checks guard against a grid that has not laid out yet or a row list that has
        // just shrunk.
        int firstVisiblePosition = ((GridLayoutManager) manager).findFirstVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION
                || firstVisiblePosition < 0
                || firstVisiblePosition >= fileNameBean.size()) {
            return;
        }
        DevicePlaybackBean playbackBean = fileNameBean.get(firstVisiblePosition);
        if (playbackBean == null || StringUtil.isEmpty(playbackBean.getFileName()) || playbackBean.getFileName().length() < 8) {
            return;
        }
        // resolveTimelineTargetDate reads this label first, so ruler matching follows the date
        // being looked at.
        String dateText = playbackBean.getFileName().substring(0, 8);
        if (!dateText.equals(showTimeTV.getText().toString())) {
            showTimeTV.setText(dateText);
        }
    }

    /**
     * Slides the control panel down 150 pixels and the back icon and time label up 200 pixels, or
     * back near their start when closing, over 500 ms.
     */
    private void translationManageCfgY() {
        rl_device_cfg.animate()
                .translationY(isCfgOpen ? 150f : -1)
                .setDuration(500)
                .start();
        iv_device_back.animate()
                .translationY(isCfgOpen ? -200f : 1)
                .setDuration(500)
                .start();
        tv_select_time.animate()
                .translationY(isCfgOpen ? -200f : 1)
                .setDuration(500)
                .start();
        // Flipped after the animations start, so each tap reverses the last move.
        isCfgOpen = !isCfgOpen;
    }

    /**
     * Opens the download page from the code 409 handler; registered in initListener and
     * unregistered in onDestroy.
     */
    private ActivityResultLauncher launcher;

    @Override
    public void initListener() {
        // System back is routed to the exit dialog (type 11), which finishes with RESULT_OK on
        // confirm.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showBack(11);
            }
        });
        // After the download page returns OK, playback of the same file starts again; EventBus
        // handling is turned back on and the listener re-registered first.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    isVideoPlay = true;
                    callBack();
                    // getSdcardMediaInfo would skip the file because its name equals fileName, so
                    // a new serial is taken and the file info requested directly.
                    synchronized (playbackLock) {
                        targetPlaybackFileName = fileName;
                        pendingPlaybackRequestSerial = ++playbackRequestSerial;
                    }
                    syrerixSdkUtil.getSdcardMediaFileInfo(devId, fileName);
                    skv_loading.setVisibility(View.VISIBLE);
                }
            }
        });
        // 设置回调监听器
        stripPickerView.setOnDateSelectedListener(new NaxDataSelectedListener() {
            @Override
            public void onDateSelected(int i) {
                String date = String.valueOf(i);
                // Drops the one callback caused by setInitialDate, so the app moving the picker
                // does not reload.
                if (!StringUtil.isEmpty(ignoreNextDateSelected) && ignoreNextDateSelected.equals(date)) {
                    ignoreNextDateSelected = "";
                    return;
                }
                if (selectablelist == null || selectablelist.isEmpty() || !selectablelist.contains(date)) {
                    return;
                }
                // Picking a date without recordings, or the date already loaded, does nothing.
                if (date.equals(selectDate) && loadedDateSet.contains(date)) {
                    return;
                }
                startFreshDateLoad(date);
            }

            @Override
            public void onMonthClick(int selectedMonth) {
                showDateSelect(selectedMonth + "");
            }
        });
    }

    /**
     * 选择日期
     */
    private void showDateSelect(String selectDate) {
        // Throttled against double taps, and waits for the date list, since the calendar only
        // offers dates with recordings.
        if (Config.notDoubleChick()) {
            if (selectablelist == null) return;
            CalendarDialog dialog = new CalendarDialog(this, selectablelist, selectDate);
            dialog.setOnDateSelectedListener((year, month, day) -> {
                // Pads month and day to two digits; example: month 3, day 7 gives year + "03" +
                // "07", matching the yyyyMMdd keys in selectablelist.
                String selectedDate = year + (month < 10 ? "0" + month : "" + month) + (day < 10 ? "0" + day : "" + day);
                startFreshDateLoad(selectedDate);
                try {
                    if (isPlay && skv_loading != null) skv_loading.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
            });
            dialog.show();
        }
    }

    /**
     * Cancels any earlier timer first so that only one runs; the task fires on the timer thread
     * each second after a one-second delay.
     */
    private void startTimer() {
        stopTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                setDeviceBit();
            }
        }, 1000, 1000);
    }

    /**
     * Cancelling stops future runs; null marks the timer as gone for startTimer.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Runs on the timer thread: reads the device bitrate, then posts the label text to the UI
     * thread.
     */
    private void setDeviceBit() {
        if (tv_device_bit == null || isDestroyed() || isFinishing() || syrerixSdkUtil == null) return;
        int bit = syrerixSdkUtil.getDeviceBps(devId);
        tv_device_bit.post(() -> tv_device_bit.setText(Config.getBps(bit)));
    }

    /**
     * Builds the rate list and its listener once; picking an item only changes the rate label. The
     * wheel starts on the item whose value equals the current label text, else on index 1, the x1
     * item.
     */
    private void showPickerDialog() {
        if (mPickerList == null) {
            mPickerList = new ArrayList<>();
            mPickerList.add(new CustomPickerDialog.Item("0", "x0.5"));
            mPickerList.add(new CustomPickerDialog.Item("1", "x1"));
            mPickerList.add(new CustomPickerDialog.Item("2", "x1.5"));
            mPickerList.add(new CustomPickerDialog.Item("3", "x2"));
            mPickerList.add(new CustomPickerDialog.Item("4", "x2.5"));
            mPickerList.add(new CustomPickerDialog.Item("5", "x3"));
        }
        if (mPickerListener == null) {
            mPickerListener = new CustomPickerDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(String value, String text) {
                    tv_play_rate.setText(text);
                }
            };
        }
        String currentText = tv_play_rate.getText().toString();

        int currentIndex = 1;
        for (int i = 0; i < mPickerList.size(); i++) {
            if (currentText.equals(mPickerList.get(i).value)) {
                currentIndex = i;
                break;
            }
        }
        CustomPickerDialog dialog = new CustomPickerDialog(mContext, mPickerList, mPickerListener);
        dialog.show();
        // The starting item is set after show().
        dialog.setWheelPickerCurrentItem(currentIndex);
    }

    /**
     * 横竖屏切换
     */
    private void setScreen() {
        // Going to landscape saves nax_ap's portrait height in height and lets it fill the screen;
        // going back restores that height, since MATCH_PARENT would otherwise remain.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setHideBar(false);
            fragmentView.setVisibility(View.GONE);
            height = nax_ap.getHeight();
            ViewGroup.LayoutParams layoutParams = nax_ap.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            nax_ap.setLayoutParams(layoutParams);
            iv_device_back.setVisibility(View.VISIBLE);
            tv_select_time.setVisibility(View.VISIBLE);
            rl_title_bar.setVisibility(View.GONE);
            iv_ic_fullscreen.setVisibility(View.VISIBLE);
            tv_playback_all.setVisibility(View.GONE);
        } else {
            this.setShowColorBar(com.welnolor.sdk.R.color.white);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ViewGroup.LayoutParams layoutParams = nax_ap.getLayoutParams();
            layoutParams.height = height;
            nax_ap.setLayoutParams(layoutParams);
            fragmentView.setVisibility(View.VISIBLE);
            iv_device_back.setVisibility(View.GONE);
            tv_select_time.setVisibility(View.GONE);
            rl_title_bar.setVisibility(View.VISIBLE);
            iv_ic_fullscreen.setVisibility(View.INVISIBLE);
            tv_playback_all.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 权限申请结果回调
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 110) {
            // If any one result is denied the whole request counts as refused; empty result arrays
            // count as granted.
            boolean allGranted = true;
            // 检查所有权限是否已授予
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            if (allGranted) {
                fileDown();
            } else {
                ToaskUtil.show(this, R.string.ADD_doPermission);
            }
        }
    }

    /**
     * 退出弹窗
     *
     * @param finalType
     */
    private void showBack(int finalType) {
        if (tipHomeCommonDialog == null || !tipHomeCommonDialog.isShowing()) {
            tipHomeCommonDialog = new TipHomeCommonDialog(this, finalType + "");
            // If the dialog has no window it is not shown, and the next call builds a new one.
            if (tipHomeCommonDialog.getWindow() == null) return;
            tipHomeCommonDialog.show();
            tipHomeCommonDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
            tipHomeCommonDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            tipHomeCommonDialog.setCanceledOnTouchOutside(false);
            tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
                @Override
                public void clickRight() {
                    Intent intent = new Intent();
                    if (finalType == 28) {
                        setResult(105, intent);
                    } else {
                        setResult(RESULT_OK, intent);
                    }
                    finish();
                }

                @Override
                public void clickCancel() {
                    tipHomeCommonDialog.cancel();
                }
            });
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventBus(AnyEventType anyEventType) {
        if (anyEventType.getObj() == null) return;
        switch (anyEventType.getCmd()) {
            case "event_device_play_MessageCallback"://远程回放消息回调
                if (isVideoPlay) {
                    MessageBackBean bean = (MessageBackBean) anyEventType.getObj();
                    LogUtil.e(anyEventType.getMsg_id() + "++++++++++++++++" + bean.getMethod() + " " + bean.getMsg());
                    switch (anyEventType.getMsg_id()) {
                        // Playback is marked stopped and no stream counts as active, so progress
                        // messages are ignored from now on.
                        case 100:
                            isPlay = false;
                            activePlaybackRequestSerial = 0;
                            break;
                        // Only these four method values mark playback as running.
                        case 101:
                            if (bean.getMethod() == 3 || bean.getMethod() == 10004
                                    || bean.getMethod() == 10003 || bean.getMethod() == 10002) {
                                isPlay = true;
                            }
                            break;
                        case 102:
                            isPlay = true;
                            break;
                        case 103://播放状态停止
                            boolean shouldResetSeekBar = false;
                            synchronized (playbackLock) {
                                // The seek bar jumps to the end only when the active stream
                                // stopped by itself; a stop sent for a switch or while a request
                                // is pending leaves it alone.
                                shouldResetSeekBar = !waitStop && !isWaitingStop && pendingPlaybackRequestSerial <= 0
                                        && (pendingFileName == null || pendingFileName.isEmpty())
                                        && activePlaybackRequestSerial > 0;
                                isPlay = false;
                                activePlaybackRequestSerial = 0;
                            }
                            if (shouldResetSeekBar) {
                                try {
                                    id_seek_bar.setProgress(100);
                                    CharSequence endTime = tv_end_time.getText();
                                    if (endTime != null && endTime.length() > 0) {
                                        tv_start_time.setText(endTime);
                                    }
                                } catch (Exception ignored) {}
                            }
                            break;
                        case 104://录像文件传输进度
                            // Progress without an active stream, for example from a stream just
                            // stopped, is ignored.
                            if (activePlaybackRequestSerial <= 0) {
                                break;
                            }
                            try {
                                // method is the seek-bar progress, code the elapsed time and msg
                                // the total time parsed as an integer; zero or negative values
                                // leave the field as it is, and a msg that fails to parse is
                                // ignored.
                                if (bean.getMethod() > 0) {
                                    id_seek_bar.setProgress(bean.getMethod());
                                }
                                if (bean.getCode() > 0) {
                                    tv_start_time.setText(Config.getPlayTime(bean.getCode()));
                                }
                                if (bean.getMsg() != null && Integer.parseInt(bean.getMsg()) > 0) {
                                    tv_end_time.setText(Config.getPlayTime(Integer.parseInt(bean.getMsg())));
                                }
                            } catch (Exception ignored) {
                            }
                            break;
                        default:
                    }
                }
                break;
        }
    }
}
