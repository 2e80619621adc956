/*
 * Plays back recordings stored on a device over a WebRTC link. The user picks a recording date,
 * browses clips in a three-column grid or on a horizontal time ruler, and can seek, pause, toggle
 * sound, pick a rate label or open a download page. Requests go out through RtcData: GetReplayIdx
 * asks for the list of dates, GetReplayVideo for one date's clips, and SetReplay starts a clip at
 * an offset. Replies arrive as AnyEventType events, handled on the main thread in EventBus(). A
 * date-list reply starts a fresh load of one date, and the clip-list reply rebuilds fileNameList,
 * fileMoveList, the ruler and the grid and starts the first clip, while playing-time replies move
 * the seek bar, time labels and ruler cursor. Pulling up past the end of the grid appends the next
 * unloaded date, tracked by loadedDateSet, pendingLoadDate and the isLoadingMore/isLoadMoreMode
 * flags.
 */
package com.syrerix.webrtc;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.syrerix.activity.BaseActivity;
import com.syrerix.adapter.VideoPlaybackAdapter;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DevicePlaybackBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.listener.NaxDataSelectedListener;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener and as the grid adapter's item listener. initData uses nax_ap,
 * tv_device_name and timeRuleView, which are found in initView, so it must run after initView.
 */
public class VideoPlaybackWebRtcActivity extends BaseActivity implements View.OnClickListener, VideoPlaybackAdapter.OnItemClickListener {
    /**
     * Log tag shared by every diagnostic line that traces source switches, replay requests and the
     * cadence of replay-time replies.
     */
    private static final String PLAYBACK_DIAG_TAG = "NaxPlaybackDiag";
    /**
     * Milliseconds in one day, used by parseDateToEpochDay to turn calendar millis into a
     * whole-day index.
     */
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
    /**
     * Widest minute gap findClosestPlaybackFile accepts for a same-date clip after a ruler
     * release. A release at 14:32 matches a clip at 14:30 (gap 2) but not one at 14:40 (gap 8).
     */
    private static final int NEARBY_MATCH_MINUTES = 5;
    /**
     * Upward pull, in dp, needed past the end of the grid before another date is appended.
     * getLoadMoreTriggerDistancePx converts it to pixels once.
     */
    private static final float LOAD_MORE_TRIGGER_DP = 96;
    private NaxWebRTCView naxWebRTCView;
    private DeviceListBean.DeviceDataBean deviceDataBean;
    private String trackId;
    private String devId;
    private short fileSeq = -1;
    /**
     * Name of the clip currently requested, "" until the first one. getSdcardMediaInfo compares
     * against it to skip re-requesting the same clip, and the download result, the seek bar and
     * the diagnostics all reuse it.
     */
    private String fileName = "";
    private SurfaceViewWeb nax_ap;
    private TipHomeCommonDialog tipHomeCommonDialog;
    private ImageView iv_ic_play, iv_ic_fullscreen, iv_device_back;
    /**
     * Set true when a clip is requested and flipped by play/pause. It gates the voice button and
     * decides whether the loading indicator is shown after a calendar pick.
     */
    private boolean isPlay = false;
    /**
     * Direction of the next translationManageCfgY animation; flipped after each run.
     */
    private boolean isCfgOpen = true;
    /**
     * Set in onPause when sound was on and the activity is only leaving for another page, so that
     * onResume turns sound back on.
     */
    private boolean resumeVoiceAfterTransientPage = false;
    private RelativeLayout rl_manage_top, rl_device_cfg, rl_title_bar;
    private ImageView iv_dev_voice, iv_dev_fullscreen, iv_play_rate;
    private TextView tv_select_time, tv_play_rate;
    private TextView tv_device_name;
    private VideoPlaybackAdapter adapter;
    /**
     * Clip names for the loaded date(s), shown in the grid and on the ruler. Names start with an
     * eight-character date, and their last four characters (positions 8–12 in a twelve-character
     * name) hold hour and minute.
     */
    private List<String> fileNameList;
    /**
     * Names from each hour's reminder lists. They mark grid cells with play type 1 and feed the
     * ruler's move parts.
     */
    private List<String> fileMoveList;
    /**
     * Dates the device reported as having recordings, in reply order. The strip picker and
     * calendar only accept dates in this list, and load-more walks it.
     */
    private List<String> selectablelist;
    /**
     * Backing beans for the grid, one per fileNameList entry. The list is cleared and refilled
     * rather than replaced, and the check flag on each bean marks the playing clip.
     */
    private List<DevicePlaybackBean> fileNameBean;
    private TimeRuleHorizontaiView timeRuleView;
    private RecyclerView recyclerView;
    private TextView tv_start_time, tv_end_time, btn_zoom_in, btn_zoom_out, dateSelectTV, showTimeTV, downloadFileTV, backLiveTV;
    /**
     * Player height saved when entering fullscreen and restored when leaving it.
     */
    private int height;
    private boolean isVideoPlay = true;

    private RelativeLayout fragmentView;
    private SpinKitView skv_loading;
    private SeekBar id_seek_bar;
    /**
     * Holds the most recently parsed replies: replay_vlist for the clip list, replay_time for
     * progress, and replay for the start position.
     */
    private DcMsgDataBean dcMsgDataBean = new DcMsgDataBean();
    private ActivityResultLauncher launcher;
    /**
     * Set view of fileMoveList, rebuilt in initRecyclerView for constant-time lookups while
     * building beans.
     */
    private Set<String> movePlayList = new HashSet<>();
    /**
     * Replay-time diagnostics, reset for each new clip in getSdcardMediaInfo. A value of -1 means
     * no earlier sample exists, which turns the logged deltas into -1.
     */
    private long playbackDiagReplayCount = 0L;
    private long playbackDiagLastReplayWallNs = -1L;
    private int playbackDiagLastReplayNowTime = -1;
    private int playbackDiagLastReplayDuration = -1;
    private String pendingFileName = null;
    /**
     * Date of the last fresh load. Used as the starting point for load-more and as the default in
     * the calendar dialog.
     */
    private String selectDate = "";
    /**
     * Date an append request is waiting for, "" when none. A v_list reply is merged only while
     * this is set and load-more mode is on.
     */
    private String pendingLoadDate = "";
    /**
     * Date whose next onDateSelected callback is swallowed once. It is set right before the picker
     * is told about a date the code itself chose.
     */
    private String ignoreNextDateSelected = "";
    /**
     * isLoadingMore blocks a second append while one is in flight; isLoadMoreMode tells the v_list
     * handler to merge rather than replace. resetLoadMoreState clears both.
     */
    private boolean isLoadingMore = false;
    private boolean isLoadMoreMode = false;
    /**
     * Guards bindLoadMoreListener, so the touch and scroll listeners are added once even though
     * initRecyclerView runs on every reply.
     */
    private boolean hasLoadMoreListener = false;
    /**
     * Last touch Y and the upward distance gathered while the grid sits at its bottom.
     * handleLoadMorePull resets both on down and on release.
     */
    private float loadMoreLastTouchY = 0f;
    private float loadMorePullUpDistancePx = 0f;
    /**
     * Last second-of-day pushed to the ruler. -1 forces the first update through.
     */
    private int timeRuleCurrentTime = -1;
    /**
     * Pixel form of LOAD_MORE_TRIGGER_DP; 0 means not computed yet.
     */
    private int loadMoreTriggerDistancePx = 0;
    /**
     * Dates whose clips are already in fileNameList, or that returned nothing during an append.
     * findNextUnloadedDate skips them, and a fresh load clears the set.
     */
    private final Set<String> loadedDateSet = new HashSet<>();
    private WeekStripPickerView stripPickerView;
    /**
     * Rate choices and the listener for the picker, both built lazily the first time the dialog
     * opens.
     */
    private List<CustomPickerDialog.Item> mPickerList;
    private CustomPickerDialog.OnItemSelectedListener mPickerListener;
    private RelativeLayout fragmentView_All;
    private TextView tv_playback_all;
    private ImageView iv_playback_date;

    /**
     * Reads the device JSON and track id from the intent, and finishes with a toast when the JSON
     * does not parse. It switches the link to playback source 2, builds the WebRTC view on nax_ap,
     * and asks the device for its date list; the date-list reply drives everything after.
     */
    @Override
    public void initData() {
        final String data = getIntent().getStringExtra("data");
        trackId = getIntent().getStringExtra("trackId");
        deviceDataBean = new Gson().fromJson(data, DeviceListBean.DeviceDataBean.class);
        if (null == deviceDataBean) {
            ToaskUtil.show(VideoPlaybackWebRtcActivity.this, getString(R.string.NAX_text_283));
            finish();
            return;
        }
        devId = deviceDataBean.getId();
        // Falls back to the device code when the bean has no id.
        if (StringUtil.isEmpty(devId)) {
            devId = deviceDataBean.getDevicesCode();
        }
        LogUtil.i(PLAYBACK_DIAG_TAG, "setPlaySrc replay device=" + devId + " file=" + fileName + " wallNs=" + System.nanoTime());
        // The peer connection is told about the switch before the device is asked for source 2.
        // The download-page result does the same pair in the same order.
        PeerConnectionClient.instance().beginVideoSourceSwitch(2);
        RtcData.SetPlaySrc(2);

        naxWebRTCView = new NaxWebRTCView(VideoPlaybackWebRtcActivity.this, devId, trackId, "0", nax_ap);
        naxWebRTCView.activateVideoSurface();
        naxWebRTCView.addEvent();
        // Sizes the player to 16:9 of the screen width; for example, a width of 1080 gives a
        // height of 1080 * 9 / 16 = 607.
        ViewGroup.LayoutParams layoutParams = nax_ap.getLayoutParams();
        layoutParams.width = -1;
        layoutParams.height = (Config.getScreenWidth(this) * 9 / 16);
        nax_ap.setLayoutParams(layoutParams);
        nax_ap.setForceStretch(false);
        //获取可供选择的数据，不管是否为空都是请求一次
        RtcData.GetReplayIdx();
        if (null != deviceDataBean.getDevicesName()) {
            tv_device_name.setText(deviceDataBean.getDevicesName());
        }
        // Empties the ruler and parks its cursor at noon (12 * 3600 = 43200 s) until clip data
        // arrives.
        if(null != timeRuleView) {
            timeRuleView.setTimePartList(new ArrayList<>());
            setTimeRuleCurrentTime(12 * 3600);
        }
    }

    /**
     * Adds a touch observer that measures pulls past the end of the grid, and a scroll listener
     * that keeps the date label in step with the first visible cell. The early return makes
     * repeated calls from initRecyclerView harmless.
     */
    private void bindLoadMoreListener() {
        if (hasLoadMoreListener || recyclerView == null) {
            return;
        }

        hasLoadMoreListener = true;
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Returning false leaves every gesture to the grid; the listener only watches the
                // events.
                handleLoadMorePull(rv, e);
                return false;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                syncShowDateByVisibleItem();
            }
        });
    }

    /**
     * Accumulates how far the finger travels upward while the grid can no longer scroll down. On
     * release or cancel, it asks for another date if the total reached the trigger distance.
     */
    private void handleLoadMorePull(RecyclerView rv, MotionEvent e) {
        if (rv == null || e == null) {
            return;
        }

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                loadMoreLastTouchY = e.getY();
                loadMorePullUpDistancePx = 0f;
                break;
            case MotionEvent.ACTION_MOVE:
                float currentY = e.getY();
                // Positive dy means the finger moved up since the last event.
                float dy = loadMoreLastTouchY - currentY;
                loadMoreLastTouchY = currentY;
                // Upward movement counts only when canScrollVertically(1) is false, which means
                // the grid is already at its bottom.
                if (dy > 0 && !rv.canScrollVertically(1)) {
                    loadMorePullUpDistancePx += dy;
                } else if (dy < 0 || rv.canScrollVertically(1)) {
                    loadMorePullUpDistancePx = 0f;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // With a display density of 2.0, the 96 dp threshold is 192 px, so a pull of 200
                // px loads more and one of 150 px does not.
                if (loadMorePullUpDistancePx >= getLoadMoreTriggerDistancePx()) {
                    tryLoadMoreDate();
                }
                loadMorePullUpDistancePx = 0f;
                loadMoreLastTouchY = 0f;
                break;
        }
    }

    /**
     * Allows only one append in flight. isLoadingMore is cleared by resetLoadMoreState when the
     * v_list reply arrives, when getSdcardMediaList drops the request, or by any fresh load.
     */
    private void tryLoadMoreDate() {
        if (isLoadingMore) {
            return;
        }
        if (selectablelist == null || selectablelist.isEmpty()) {
            return;
        }

        // Nothing to load once every selectable date is in loadedDateSet or is empty.
        String nextDate = findNextUnloadedDate();
        if (StringUtil.isEmpty(nextDate)) {
            return;
        }

        // Flags are set before the request because getSdcardMediaList may drop it and clear them
        // again at once.
        isLoadingMore = true;
        isLoadMoreMode = true;
        pendingLoadDate = nextDate;
        getSdcardMediaList(nextDate);
    }

    /**
     * Walks selectablelist in a circle, starting just after selectDate, and returns the first
     * non-empty date not yet loaded. With three dates and selectDate at index 1, it checks indices
     * 2, 0 and then 1. When selectDate is absent, the index -1 makes the walk start at 0.
     */
    private String findNextUnloadedDate() {
        if (selectablelist == null || selectablelist.isEmpty()) {
            return null;
        }

        int size = selectablelist.size();
        int currentIndex = selectablelist.indexOf(selectDate);
        if (currentIndex < 0 || currentIndex >= size) {
            currentIndex = -1;
        }

        // Running offset up to size means the current date is tried last, after every other entry.
        for (int offset = 1; offset <= size; offset++) {
            int nextIndex = (currentIndex + offset) % size;
            String dateKey = selectablelist.get(nextIndex);
            if (StringUtil.isEmpty(dateKey)) {
                continue;
            }
            if (loadedDateSet.contains(dateKey)) {
                continue;
            }
            return dateKey;
        }
        return null;
    }

    /**
     * Converts the dp threshold to pixels with the current display metrics and caches the result;
     * a value of zero or less triggers the conversion.
     */
    private int getLoadMoreTriggerDistancePx() {
        if (loadMoreTriggerDistancePx <= 0) {
            loadMoreTriggerDistancePx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    LOAD_MORE_TRIGGER_DP,
                    getResources().getDisplayMetrics()
            );
        }
        return loadMoreTriggerDistancePx;
    }

    /**
     * Ends any append: both flags clear and the pending date empties, so the next v_list reply is
     * treated as a fresh load.
     */
    private void resetLoadMoreState() {
        isLoadingMore = false;
        isLoadMoreMode = false;
        pendingLoadDate = "";
    }

    /**
     * Starts a load that will replace the list. Clearing loadedDateSet lets dates appended earlier
     * be appended again after this one. The strip picker, the calendar dialog and the date-list
     * reply all use it.
     */
    private void startFreshDateLoad(@NonNull String dateKey) {
        resetLoadMoreState();
        loadedDateSet.clear();
        selectDate = dateKey;
        getSdcardMediaList(dateKey);
    }

    /**
     * Shows the date of the first visible grid cell in showTimeTV. It writes only on change, to
     * avoid redundant text updates while scrolling.
     */
    private void syncShowDateByVisibleItem() {
        if (recyclerView == null || showTimeTV == null || fileNameBean == null || fileNameBean.isEmpty()) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            return;
        }

        int firstVisiblePosition = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        // Positions can briefly run past fileNameBean while the list is being refilled, so
        // out-of-range values are ignored.
        if (firstVisiblePosition == RecyclerView.NO_POSITION
                || firstVisiblePosition < 0
                || firstVisiblePosition >= fileNameBean.size()) {
            return;
        }

        DevicePlaybackBean bean = fileNameBean.get(firstVisiblePosition);
        if (bean == null || StringUtil.isEmpty(bean.getFileName()) || bean.getFileName().length() < 8) {
            return;
        }

        // The first eight characters of a clip name are its date.
        String dateKey = bean.getFileName().substring(0, 8);
        if (!dateKey.equals(showTimeTV.getText().toString())) {
            showTimeTV.setText(dateKey);
        }
    }

    /**
     * Looks up every view and wires click handling to onClick. iv_device_back1 is wired directly,
     * without keeping a field.
     */
    @Override
    public void initView() {
        nax_ap = findView(R.id.nax_ap);
        timeRuleView = findView(R.id.timeRuleView);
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
        rl_manage_top = findView(R.id.rl_manage_top);
        rl_device_cfg = findView(R.id.rl_device_cfg);
        skv_loading = findView(R.id.skv_loading);
        tv_select_time = findView(R.id.tv_select_time);

        dateSelectTV.setOnClickListener(this);
        backLiveTV.setOnClickListener(this);
        downloadFileTV.setOnClickListener(this);
        btn_zoom_in.setOnClickListener(this);
        btn_zoom_out.setOnClickListener(this);
        iv_ic_play.setOnClickListener(this);
        iv_ic_fullscreen.setOnClickListener(this);
        iv_device_back.setOnClickListener(this);
        rl_manage_top.setOnClickListener(this);
        setHideColorBar(com.welnolor.sdk.R.color.white);
        rl_title_bar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        tv_device_name = (TextView) findViewById(R.id.tv_device_name);
        findViewById(R.id.iv_device_back1).setOnClickListener(this);
        iv_dev_voice = (ImageView) findViewById(R.id.iv_dev_voice);
        // Sound starts off. onClick, onPause and onResume read this selected state as the sound
        // flag.
        iv_dev_voice.setSelected(false);
        iv_play_rate = (ImageView) findViewById(R.id.iv_play_rate);
        iv_dev_fullscreen = (ImageView) findViewById(R.id.iv_dev_fullscreen);
        tv_play_rate = (TextView) findViewById(R.id.tv_play_rate);
        iv_dev_voice.setOnClickListener(this);
        iv_dev_fullscreen.setOnClickListener(this);
        iv_play_rate.setOnClickListener(this);
        stripPickerView = (WeekStripPickerView) findView(R.id.stripPickerView);
        tv_playback_all = ((TextView) findView(R.id.tv_playback_all));
        fragmentView_All = (RelativeLayout) findView(R.id.fragmentView_All);
        iv_playback_date = (ImageView) findView(R.id.iv_playback_date);
        tv_playback_all.setOnClickListener(this);
        iv_playback_date.setOnClickListener(this);
    }

    /**
     * Registers the back handler, the download-page launcher, the seek bar and the date strip.
     * registerForActivityResult has to run during setup, before the activity is started.
     */
    @Override
    public void initListener() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back never closes directly; it opens the confirmation dialog, whose right button
                // finishes the activity.
                showBack(11);
            }
        });
        // When the download page returns OK, the current clip restarts from offset 0 on source 2,
        // since fileDown switched the device to source 0.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (!StringUtil.isEmpty(fileName)) {
                        isVideoPlay = true;
                        skv_loading.setVisibility(View.VISIBLE);
                        LogUtil.i(PLAYBACK_DIAG_TAG, "setReplay activityResult file=" + fileName + " offsetSec=0 wallNs=" + System.nanoTime());
                        PeerConnectionClient.instance().beginVideoSourceSwitch(2);
                        PeerConnectionClient.instance().beginVideoReplaySwitch();
                        RtcData.SetPlaySrc(2);
                        RtcData.SetReplay(0, fileName);
                    }
                }
            }
        });
        id_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //拖动
                Log.d("-------------", progress + " " + fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //开始拖动
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //停止拖动
                int position = seekBar.getProgress();
                if(null != dcMsgDataBean) {
                    if (null != dcMsgDataBean.replay_time && !StringUtil.isEmpty(fileName)) {
                        position = dcMsgDataBean.replay_time.getDurationTime() * position / 100;
                        LogUtil.i(PLAYBACK_DIAG_TAG, "setReplay seek file=" + fileName + " offsetSec=" + position + " wallNs=" + System.nanoTime());
                        RtcData.SetReplay(position, fileName);
                    }
                }
                LogUtil.d("-------------", "onStopTrackingTouch " + position);
            }
        });

        // Turns a day tapped on the strip into a fresh load of that date; tapping the month area
        // opens the calendar for that year.
        stripPickerView.setOnDateSelectedListener(new NaxDataSelectedListener() {
            @Override
            public void onDateSelected(int date) {
                String dateKey = String.valueOf(date);
                // Swallows the single callback caused by the v_list handler calling
                // setInitialDate, so echoing a loaded date does not reload it.
                if (!StringUtil.isEmpty(ignoreNextDateSelected) && ignoreNextDateSelected.equals(dateKey)) {
                    ignoreNextDateSelected = "";
                    return;
                }

                // 只处理可选日期，避免程序回显时反向触发刷新
                if (selectablelist == null || selectablelist.isEmpty() || !selectablelist.contains(dateKey)) {
                    return;
                }
                // Re-tapping the date already shown and loaded does nothing.
                if (dateKey.equals(selectDate) && loadedDateSet.contains(dateKey)) {
                    return;
                }
                startFreshDateLoad(dateKey);
            }

            @Override
            public void onMonthClick( int year) {
                showDateSelect(year+ "");
            }
        });
    }

    /**
     * Single entry point for device replies, all run on the main thread. An event without an
     * object is dropped before any branch, so it does not even clear load-more state.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventBus(AnyEventType anyEventType) {
        if (null == anyEventType.getObj()) {
            return;
        }
        switch (anyEventType.getCmd()) {
            case "event_device_webrtc_data_list"://可供选择的数据列表
                // For the date list, msg_id -1 and -2 are handled alike: only the load-more flags
                // are cleared, and the previous list stays.
                if (anyEventType.getMsg_id() == -1) {
                    resetLoadMoreState();
                    return;
                }
                if (anyEventType.getMsg_id() == -2) {
                    resetLoadMoreState();
                    return;
                }

                // The list is filled in place so that references handed to the strip picker and
                // the calendar stay the same object.
                if (null == selectablelist)
                    selectablelist = new ArrayList<>();
                selectablelist.clear();
                Object dataObj = anyEventType.getObj();
                if (dataObj instanceof List<?>) {
                    for (Object item : (List<?>) dataObj) {
                        if (item instanceof String) {
                            selectablelist.add((String) item);
                        }
                    }
                }

                // Keeps the date shown in showTimeTV when it is still selectable; otherwise it
                // takes the first reported date. An empty list leaves defaultDate as the label
                // text.
                String defaultDate = showTimeTV.getText() != null ? showTimeTV.getText().toString() : "";
                if (
                        (defaultDate.isEmpty() ||
                                (!selectablelist.isEmpty() && !selectablelist.contains(showTimeTV.getText().toString())))
                                &&
                                !selectablelist.isEmpty()
                ) {
                    defaultDate = selectablelist.get(0);
                }
                // A usable date starts a fresh clip load; otherwise all load state is cleared and
                // nothing is requested.
                if (!StringUtil.isEmpty(defaultDate)) {
                    startFreshDateLoad(defaultDate);
                } else {
                    resetLoadMoreState();
                    loadedDateSet.clear();
                }
                stripPickerView.setUnderlineDates(selectablelist);
                break;
            // Handles a clip-list reply. During an append it merges the clips into the grid only.
            // Otherwise it replaces both lists, moves the picker to the reply's date, redraws the
            // ruler and plays the first clip.
            case "event_device_webrtc_v_list"://日期对应的显示时间段和拖动时间段列表
                dismissProgressDialog();
                // Captured before any branch, since resetLoadMoreState below clears the flags it
                // reads.
                boolean isAppendLoad = isLoadMoreMode && !StringUtil.isEmpty(pendingLoadDate);
                List<String> replyFileNames = new ArrayList<>();
                List<String> replyMoveNames = new ArrayList<>();
                String currentLoadedDate = "";
                if (anyEventType.getMsg_id() == -1) {
                    // A -1 reply during an append leaves the date unmarked, so a later pull asks
                    // for it again.
                    if (isAppendLoad) {
                        resetLoadMoreState();
                        break;
                    }
                    resetLoadMoreState();
                } else if (anyEventType.getMsg_id() == -2) {
                    // A -2 reply during an append marks the date as loaded, so
                    // findNextUnloadedDate moves past it on the next pull.
                    if (isAppendLoad) {
                        loadedDateSet.add(pendingLoadDate);
                        resetLoadMoreState();
                        break;
                    }
                    // Outside an append, both codes fall through to a fresh load with empty lists,
                    // which ends in the exit dialog below.
                    resetLoadMoreState();
                } else {
                    dcMsgDataBean.replay_vlist = new Gson().fromJson(String.valueOf(anyEventType.getObj()), DcMsgDataBean.ReplayListBean.class);
                    if (null != dcMsgDataBean.replay_vlist && null != dcMsgDataBean.replay_vlist.getDateHourLink()) {
                        currentLoadedDate = "" + dcMsgDataBean.replay_vlist.getDate();
                        List<DcMsgDataBean.ReplayListBean.ReplayVListBean> replayList = dcMsgDataBean.replay_vlist.getDateHourLink();
                        // Hours are sorted newest first; hours 9, 14 and 11 become 14, 11, 9, so
                        // the grid and the first played clip start from the latest hour.
                        Collections.sort(replayList, new Comparator<DcMsgDataBean.ReplayListBean.ReplayVListBean>() {
                            @Override
                            public int compare(DcMsgDataBean.ReplayListBean.ReplayVListBean o1, DcMsgDataBean.ReplayListBean.ReplayVListBean o2) {
                                return Integer.compare(o2.getHour(), o1.getHour());
                            }
                        });
                        for (int i = 0; i < replayList.size(); i++) {
                            DcMsgDataBean.ReplayListBean.ReplayVListBean replayVListBean = replayList.get(i);

                            // Names built from this hour's minute segments join the clip list;
                            // those from its reminder segments join the move list.
                            List<String> minSegNames = Utils.getTimeList(
                                    replayVListBean.getMinSeg(),
                                    String.valueOf(dcMsgDataBean.replay_vlist.getDate()),
                                    replayVListBean.getHour()
                            );
                            if (!minSegNames.isEmpty()) {
                                replyFileNames.addAll(minSegNames);
                            }

                            List<String> reminderNames = Utils.getTimeList(
                                    replayVListBean.getReminder(),
                                    String.valueOf(dcMsgDataBean.replay_vlist.getDate()),
                                    replayVListBean.getHour()
                            );
                            if (!reminderNames.isEmpty()) {
                                replyMoveNames.addAll(reminderNames);
                            }
                        }
                    }
                }

                // An append is accepted when the reply's date matches the requested one, or when
                // the reply carried no date. A mismatching date falls through and replaces the
                // list.
                if (isLoadMoreMode && !StringUtil.isEmpty(pendingLoadDate) && (pendingLoadDate.equals(currentLoadedDate) || StringUtil.isEmpty(currentLoadedDate))) {
                    loadedDateSet.add(pendingLoadDate);
                    fileNameList = mergeFileNameList(fileNameList, replyFileNames);
                    fileMoveList = mergeFileNameList(fileMoveList, replyMoveNames);
                    resetLoadMoreState();
                    // Only the grid is rebuilt for an append; the ruler and the playing clip stay
                    // as they were.
                    initRecyclerView();
                    break;
                }

                resetLoadMoreState();
                loadedDateSet.clear();
                // Marks the reply's own date as loaded, or selectDate when the reply had none, so
                // load-more starts after it.
                if (!StringUtil.isEmpty(currentLoadedDate)) {
                    loadedDateSet.add(currentLoadedDate);
                } else if (!StringUtil.isEmpty(selectDate)) {
                    loadedDateSet.add(selectDate);
                }
                fileNameList = replyFileNames;
                fileMoveList = replyMoveNames;
                if (!StringUtil.isEmpty(currentLoadedDate)) {
                    selectDate = currentLoadedDate;
                    // setInitialDate may report the date back through onDateSelected; this makes
                    // that one echo a no-op.
                    ignoreNextDateSelected = currentLoadedDate;
                    stripPickerView.setInitialDate(currentLoadedDate);
                }
                initInfo(fileNameList, fileMoveList);
                if(null != fileNameList && !fileNameList.isEmpty()){
                    // A fresh date starts playing its first clip, which comes from the latest hour
                    // given the sort above.
                    getSdcardMediaInfo(fileNameList.get(0));
                }else{
                    try {
                        // With no clips to play, the confirmation dialog opens. Any exception from
                        // showing it is swallowed so the handler still finishes.
                        showBack(27);
                    } catch (Exception e) {
                    }
                }
                break;
            // Handles playing-time replies: logs cadence diagnostics, then moves the seek bar,
            // time labels and ruler cursor.
            case "event_device_webrtc_v_time"://获取当前视频播放进度和总时长和回放间隔时间
                if (anyEventType.getMsg_id() == 0) {
                    try {
                        dcMsgDataBean.replay_time = new Gson().fromJson(String.valueOf(anyEventType.getObj()), DcMsgDataBean.ReplayTimeBean.class);
                        if (null == dcMsgDataBean.replay_time) {
                            break;
                        }
                        long replayNowNs = System.nanoTime();
                        int replayNowTimeSec = dcMsgDataBean.replay_time.getNowTime();
                        int replayDurationSec = dcMsgDataBean.replay_time.getDurationTime();
                        // Deltas are taken against the previous sample; -1 means there was none.
                        long replayWallDeltaMs = playbackDiagLastReplayWallNs < 0 ? -1L : (replayNowNs - playbackDiagLastReplayWallNs) / 1000000L;
                        int replayNowDeltaSec = playbackDiagLastReplayNowTime < 0 ? -1 : replayNowTimeSec - playbackDiagLastReplayNowTime;
                        int replayDurationDeltaSec = playbackDiagLastReplayDuration < 0 ? -1 : replayDurationSec - playbackDiagLastReplayDuration;
                        playbackDiagReplayCount++;
                        // Logs the first ten samples and then every twentieth (20, 40, …), to keep
                        // the log small on long clips.
                        if (playbackDiagReplayCount <= 10 || playbackDiagReplayCount % 20 == 0) {
                            LogUtil.i(PLAYBACK_DIAG_TAG, "replay_time count=" + playbackDiagReplayCount
                                    + " file=" + fileName
                                    + " nowTimeSec=" + replayNowTimeSec
                                    + " durationSec=" + replayDurationSec
                                    + " nowDeltaSec=" + replayNowDeltaSec
                                    + " durationDeltaSec=" + replayDurationDeltaSec
                                    + " wallDeltaMs=" + replayWallDeltaMs
                                    + " nowWallRatio=" + formatPlaybackRatio(replayNowDeltaSec, replayWallDeltaMs));
                        }
                        // Saved after logging, so the next sample's deltas measure from this one.
                        playbackDiagLastReplayWallNs = replayNowNs;
                        playbackDiagLastReplayNowTime = replayNowTimeSec;
                        playbackDiagLastReplayDuration = replayDurationSec;
                        // The percentage is computed only when both values are positive; nowTime
                        // 150 of 600 gives 25.
                        if (dcMsgDataBean.replay_time.getNowTime() > 0 && dcMsgDataBean.replay_time.getDurationTime() > 0) {
                            int percentage = dcMsgDataBean.replay_time.getNowTime() * 100 / dcMsgDataBean.replay_time.getDurationTime();
                            id_seek_bar.setProgress(percentage);
                        }
                        if (dcMsgDataBean.replay_time.getNowTime() > 0) {
                            // Elapsed time is capped at the duration, so the label never runs past
                            // the end. Both labels get seconds multiplied by 1000.
                            int nowTime = Math.min(
                                    dcMsgDataBean.replay_time.getNowTime(),
                                    dcMsgDataBean.replay_time.getDurationTime()
                            );
                            tv_start_time.setText(Config.getPlayTime(nowTime * 1_000));
                        }
                        if (dcMsgDataBean.replay_time.getDurationTime() > 0) {
                            tv_end_time.setText(Config.getPlayTime(dcMsgDataBean.replay_time.getDurationTime() * 1_000));
                        }
                        // Any parse or format error in this block is swallowed, leaving the views
                        // as they were.
                        updateTimeRuleByReplayTime(dcMsgDataBean.replay_time);
                    } catch (Exception e) {
                    }
                }
                break;
            // Handles the reply to a SetReplay request. A -1 reply returns early, leaving the
            // loading indicator visible; any other reply hides it and puts the ruler cursor at the
            // clip's start.
            case "event_device_webrtc_replay":
                if (anyEventType.getMsg_id() == -1) {
                    break;
                }
                skv_loading.setVisibility(View.GONE);
                try {
                    dcMsgDataBean.replay = new Gson().fromJson(String.valueOf(anyEventType.getObj()), DcMsgDataBean.ReplayTimeBean.class);
                    if (null != dcMsgDataBean.replay) {
                        String startRecordTime = Utils.getFileName(
                                dcMsgDataBean.replay.getDate(),
                                dcMsgDataBean.replay.getHour(),
                                dcMsgDataBean.replay.getMin()
                        );
                        // Characters 8–10 and 10–12 of the rebuilt name are hour and minute; "14"
                        // and "30" give 14 * 3600 + 30 * 60 = 52200 s.
                        if (timeRuleView != null && startRecordTime.length() >= 12) {
                            int startSecond = Integer.parseInt(startRecordTime.substring(8, 10)) * 3600
                                    + Integer.parseInt(startRecordTime.substring(10, 12)) * 60;
                            setTimeRuleCurrentTime(startSecond);
                        }
                    }
                } catch (Exception e) {
                }
                break;
            case "event_device_webrtc_v_rate":
                // The rate reply is only logged; the object is expected to be an Integer.
                LogUtil.i(PLAYBACK_DIAG_TAG, "replay_rate value=" + ((Integer) anyEventType.getObj()).intValue()
                        + " file=" + fileName
                        + " wallNs=" + System.nanoTime());
                break;
            default:
                break;
        }
    }

    /**
     * Ratio of playback seconds advanced to wall seconds elapsed, with two decimals. A 2 s advance
     * over 2000 ms gives "1.00". Missing or non-positive inputs give "n/a".
     */
    private String formatPlaybackRatio(int logicalDeltaSec, long wallDeltaMs) {
        if (logicalDeltaSec < 0 || wallDeltaMs <= 0) {
            return "n/a";
        }
        return String.format(java.util.Locale.US, "%.2f", logicalDeltaSec * 1000.0 / wallDeltaMs);
    }

    /**
     * Switches playback to another clip. Selecting the clip already playing, or null, does
     * nothing, so repeated taps and ruler releases do not restart it.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void getSdcardMediaInfo(String selectFileName) {
        if (selectFileName == null || selectFileName.equals(fileName)) {
            return;
        }
        fileName = selectFileName;
        // Diagnostics start over for each clip so the deltas never span two files.
        playbackDiagReplayCount = 0L;
        playbackDiagLastReplayWallNs = -1L;
        playbackDiagLastReplayNowTime = -1;
        playbackDiagLastReplayDuration = -1;
        LogUtil.i(PLAYBACK_DIAG_TAG, "playback file changed file=" + fileName + " wallNs=" + System.nanoTime());
        skv_loading.setVisibility(View.VISIBLE);
        // Moves the check mark in the grid to the new clip.
        if (null != fileNameBean && !fileNameBean.isEmpty()) {
            for (DevicePlaybackBean fileNameBean : fileNameBean) {
                fileNameBean.setCheck(fileNameBean.getFileName().equals(fileName));
            }
            adapter.notifyDataSetChanged();
        }
        LogUtil.i(PLAYBACK_DIAG_TAG, "setReplay file file=" + fileName + " offsetSec=0 wallNs=" + System.nanoTime());
        // Announces the replay switch to the peer connection before asking the device to play from
        // offset 0.
        PeerConnectionClient.instance().beginVideoReplaySwitch();
        RtcData.SetReplay(0, fileName);
        isPlay = true;
        tv_select_time.setText(fileName);
    }

    /**
     * Asks the device for one date's clips. A null date, or Config.notPlayDoubleChick() returning
     * false, drops the request and clears load-more state, so a pull can try again later.
     */
    private void getSdcardMediaList(String fileTypeList) {
        if (null == fileTypeList || !Config.notPlayDoubleChick()) {
            resetLoadMoreState();
            return;
        }
        showProgressDialog(getString(R.string.view_video_ap_45));
        // The label shows the requested date before the reply arrives. The date-list default, the
        // scroll sync and resolveTimelineTargetDate all read it.
        showTimeTV.setText(fileTypeList);
        RtcData.GetReplayVideo(fileTypeList);
    }

    /**
     * Builds the ruler from the clip names and redraws the grid. Each clip becomes a one-minute
     * part, and each move-list name becomes a start_end key used to highlight its part.
     */
    private void initInfo(List<String> filenameList, List<String> fileMoveList) {
        this.fileNameList = filenameList;
        this.fileMoveList = fileMoveList;
        List<TimeRuleHorizontaiView.TimePart> parts = new ArrayList<>();
        Set<String> movePartList = new HashSet<>();
        if (filenameList != null) {
            // Groups clips by the two hour digits just before the last two characters.
            Map<Integer, List<String>> groupedMap = filenameList.stream()
                    .collect(Collectors.groupingBy(str -> Integer.parseInt(str.substring(str.length() - 4, str.length() - 2))));
            if (!groupedMap.isEmpty()) {
                for (Map.Entry<Integer, List<String>> entry : groupedMap.entrySet()) {
                    List<String> hourFileNames = entry.getValue();
                    if (hourFileNames != null && !hourFileNames.isEmpty()) {
                        List<Integer> millis = new ArrayList<>();
                        for (String fileName : hourFileNames) {
                            try {
                                int sub = Integer.parseInt(fileName.substring(10, 12));
                                millis.add(sub);
                            } catch (NumberFormatException e) {
                            }
                        }
                        if (!millis.isEmpty()) {
                            for (int i = 0; i < millis.size(); i++) {
                                TimeRuleHorizontaiView.TimePart part = new TimeRuleHorizontaiView.TimePart();
                                // A clip at hour 14, minute 30 becomes start 14 * 3600 + 30 * 60 =
                                // 52200 and end 52200 + 60 = 52260.
                                part.endTime = (entry.getKey() * 3600) + ((Integer.parseInt(groupedMap.get(entry.getKey()).get(i).substring(10, 12)) + 1) * 60);
                                part.startTime = (entry.getKey() * 3600) + Integer.parseInt(entry.getValue().get(i).substring(10, 12)) * 60;
                                parts.add(part);
                            }
                        }
                    }
                }
                if (fileMoveList != null && !fileMoveList.isEmpty()) {
                    for (int i = 0; i < fileMoveList.size(); i++) {
                        TimeRuleHorizontaiView.TimePart part = new TimeRuleHorizontaiView.TimePart();
                        // Move-list names read hour from characters 8–10 and minute from 10–12,
                        // giving keys such as "52200_52260".
                        part.endTime = (Integer.parseInt(fileMoveList.get(i).substring(8, 10)) * 3600) + ((Integer.parseInt(fileMoveList.get(i).substring(10, 12)) + 1) * 60);
                        part.startTime = Integer.parseInt(fileMoveList.get(i).substring(8, 10)) * 3600 + (Integer.parseInt(fileMoveList.get(i).substring(10, 12)) * 60);
                        movePartList.add(part.startTime + "_" + part.endTime);
                    }
                }
            }
            // With no parts the ruler panel is hidden and the full-list panel is shown instead, so
            // the user is not left with an empty ruler.
            if (parts.isEmpty()) {
                fragmentView_All.setVisibility(View.VISIBLE);
                fragmentView.setVisibility(View.GONE);
            } else {
                timeRuleView.setTimePartList(parts);
                timeRuleView.setMovePartList(movePartList);

                // Toasts when zooming hits either limit; the Config.notDoubleChickV() gate keeps
                // them from repeating.
                timeRuleView.setOnScaleLimitListener(new TimeRuleHorizontaiView.OnScaleLimitListener() {
                    @Override
                    public void onReachMaxScale() {
                        if (Config.notDoubleChickV()) {
                            ToaskUtil.show(mContext, getString(R.string.NAX_text_281));
                        }
                    }

                    @Override
                    public void onReachMinScale() {
                        if (Config.notDoubleChickV()) {
                            ToaskUtil.show(mContext, getString(R.string.NAX_text_280));
                        }
                    }
                });
                //这里监听的是松手后的时间
                timeRuleView.setOnTimeChangedListener(new TimeRuleHorizontaiView.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(String currentTime) {
                    }

                    // A released time such as "14:32" becomes "1432" and is matched to a clip; no
                    // match means playback stays unchanged.
                    @Override
                    public void onTimeReleased(String time) {
                        Log.e("TAGTime", "onTimeReleased: " + time);
                        try {
                            String normalizedTime = time.replace(":", "");
                            String matchedFileName = findClosestPlaybackFile(normalizedTime, NEARBY_MATCH_MINUTES);
                            if (null != matchedFileName) {
                                getSdcardMediaInfo(matchedFileName);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
        // The grid is rebuilt even when the list is null, which empties it.
        initRecyclerView();
    }


    /**
     * Rebuilds the grid beans from fileNameList, keeping the check mark on the clip that was
     * selected before. The layout manager, the listeners and the adapter are each created only
     * once.
     */
    private void initRecyclerView() {
        // Read before the beans are cleared, since the clear would remove the checked bean.
        String selectedFileName = getSelectedFileName();
        if (null == fileNameBean)
            fileNameBean = new ArrayList<>();
        else
            fileNameBean.clear();
        movePlayList = null == fileMoveList ? new HashSet<>() : new HashSet<>(fileMoveList);
        if (null != fileNameList && !fileNameList.isEmpty())
            for (String filename : fileNameList) {
                DevicePlaybackBean bean = new DevicePlaybackBean();
                // Clips also in the move list get play type 1, all others 0.
                bean.setPlayType(movePlayList.contains(filename) ? 1 : 0);
                bean.setCheck(filename.equals(selectedFileName));
                bean.setFileName(filename);
                fileNameBean.add(bean);
            }
        if (null == recyclerView.getLayoutManager()) {
            GridLayoutManager manager = new GridLayoutManager(VideoPlaybackWebRtcActivity.this, 3);
            recyclerView.setLayoutManager(manager);
        }
        bindLoadMoreListener();
        if (null == adapter) {
            adapter = new VideoPlaybackAdapter(fileNameBean, this, VideoPlaybackWebRtcActivity.this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Posted so the first visible position is read after the new layout has run.
        recyclerView.post(this::syncShowDateByVisibleItem);
    }

    /**
     * Plays the tapped clip and moves the ruler to its time. For a name ending in "1430", the
     * cursor goes to 14 * 3600 + 30 * 60 = 52200 s. A parse error leaves the ruler as it was.
     */
    @Override
    public void onItemClick(String selectFileName) {
        getSdcardMediaInfo(selectFileName);
        try {
            int time = Integer.parseInt(selectFileName.substring(selectFileName.length() - 4, selectFileName.length() - 2)) * 3600
                    + Integer.parseInt(selectFileName.substring(selectFileName.length() - 2)) * 60;
            setTimeRuleCurrentTime(time);
        } catch (Exception e) {
        }
    }

    /**
     * Key code 4 is KeyEvent.KEYCODE_BACK. It is consumed here and opens the confirmation dialog
     * instead of closing the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            showBack(11);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * For request code 110, the download page opens only when every requested permission was
     * granted; otherwise a toast asks for them. An empty result array leaves the flag true.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 110) {
            boolean flag = true;
            for (int i = 0; i < permissions.length; i++) {
                String perName = permissions[i];
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    flag = false;
                }
            }
            if (flag) {
                fileDown();
            } else {
                //如果没有授权，提示用户到设置中授予权限
                ToaskUtil.show(this, R.string.ADD_doPermission);
            }
        }
    }

    /**
     * Toggles fullscreen based on the current orientation. Going from portrait to landscape
     * stretches the player to fill the screen and hides the title bar and lists; the other branch
     * restores the saved height and the portrait controls.
     */
    private void setScreen() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setHideBar(false);
            iv_device_back.setVisibility(View.VISIBLE);
            tv_select_time.setVisibility(View.VISIBLE);
            fragmentView.setVisibility(View.GONE);
            // The current height is saved here so the other branch can restore it.
            height = nax_ap.getHeight();
            ViewGroup.LayoutParams layoutParams = nax_ap.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            nax_ap.setLayoutParams(layoutParams);
            nax_ap.setForceStretch(true);
            rl_title_bar.setVisibility(View.GONE);
            iv_ic_fullscreen.setVisibility(View.VISIBLE);
            tv_playback_all.setVisibility(View.GONE);
        } else {
            setShowColorBar(com.welnolor.sdk.R.color.white);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            ViewGroup.LayoutParams layoutParams = nax_ap.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = height;
            nax_ap.setLayoutParams(layoutParams);
            nax_ap.setForceStretch(true);
            fragmentView.setVisibility(View.VISIBLE);
            iv_device_back.setVisibility(View.GONE);
            tv_select_time.setVisibility(View.GONE);
            rl_title_bar.setVisibility(View.VISIBLE);
            iv_ic_fullscreen.setVisibility(View.INVISIBLE);
            tv_playback_all.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes every click by view id. Back buttons close only in portrait and leave fullscreen
     * otherwise; zoom buttons act on the ruler only while the grid is hidden.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view, int viewId) {
        switch (view.getId()) {
            case R.id.iv_playback_date:
                showDateSelect(selectDate);
                break;
            case R.id.tv_playback_all:
                // Switches between the ruler panel and the full-list panel and relabels the button
                // to match.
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
            case R.id.iv_dev_fullscreen:
            case R.id.iv_ic_fullscreen:
                setScreen();
                break;
            case R.id.iv_dev_voice:
                if (isPlay) {
                    // bSelected is always the opposite of the current state; both branches of the
                    // conditional give the same value.
                    boolean bSelected = iv_dev_voice.isSelected() ? !iv_dev_voice.isSelected() : !iv_dev_voice.isSelected();
                    // Going from off to on posts a value of 1, going from on to off posts 0; the
                    // icon flips after the event is sent.
                    if (!iv_dev_voice.isSelected()) {
                        EventBus.getDefault().post(new AnyEventType("event_device_webrtc_v_voice", 1, "0"));
                    } else {
                        EventBus.getDefault().post(new AnyEventType("event_device_webrtc_v_voice", 0, "0"));
                    }
                    iv_dev_voice.setSelected(bSelected);
                }
                break;
            case R.id.iv_device_back:
            case R.id.iv_device_back1:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    showBack(11);
                } else {
                    setScreen();
                }
                break;
            case R.id.iv_play_rate:
                showPickerDialog();
                break;
            case R.id.download_file:
                if (Config.notDoubleChick()) {
                    fileDown();
                }
                break;
            case R.id.btn_zoom_in:
                // Zoom-in is ignored while the grid is visible.
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    return;
                } else {
                    timeRuleView.zoomIn();
                }
                break;
            case R.id.btn_zoom_out:
                // The first zoom-out while the grid is showing swaps it for the ruler instead of
                // zooming.
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    timeRuleView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    return;
                }
                timeRuleView.zoomOut();
                break;
            case R.id.iv_ic_play:
                if (isPlay) {
                    pause();
                } else {
                    start();
                }
                break;
            case R.id.rl_manage_top:
                translationManageCfgY();
                break;
            case R.id.tv_back_live:
                showBack(11);
                break;
            default:
                break;
        }
    }

    /**
     * Switches the device to source 0 and opens the download page with the current clip list. The
     * launcher callback restarts playback if the page returns OK.
     */
    public void fileDown() {
        LogUtil.i(PLAYBACK_DIAG_TAG, "setPlaySrc live/download device=" + devId + " file=" + fileName + " wallNs=" + System.nanoTime());
        RtcData.SetPlaySrc(0);
        Intent intent = new Intent(getActivity(), FileDownloadWebRtcActivity.class);
        intent.putExtra("devId", devId);
        // Passes the last parsed clip list, which is null before any v_list reply.
        intent.putExtra("data", dcMsgDataBean.replay_vlist);
        launcher.launch(intent);
        isVideoPlay = false;
    }

    /**
     * start and pause send the opposite of isPlay: resuming sends false, pausing sends true.
     */
    private void start() {
        isPlay = true;
        iv_ic_play.setBackgroundResource(R.mipmap.ic_pause);
        LogUtil.i(PLAYBACK_DIAG_TAG, "setReplayPause resume file=" + fileName + " wallNs=" + System.nanoTime());
        RtcData.SetReplayPause(!isPlay);
    }

    private void pause() {
        isPlay = false;
        iv_ic_play.setBackgroundResource(R.mipmap.ic_play);
        LogUtil.i(PLAYBACK_DIAG_TAG, "setReplayPause pause file=" + fileName + " wallNs=" + System.nanoTime());
        RtcData.SetReplayPause(!isPlay);
    }

    /**
     * Reactivates the video surface and, only when onPause turned sound off for a page change,
     * posts sound-on again. The flag is cleared first so it applies once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (naxWebRTCView != null) {
            naxWebRTCView.activateVideoSurface();
        }
        boolean shouldResumeVoice = resumeVoiceAfterTransientPage;
        resumeVoiceAfterTransientPage = false;
        if (shouldResumeVoice && iv_dev_voice != null && iv_dev_voice.isSelected()) {
            EventBus.getDefault().post(new AnyEventType("event_device_webrtc_v_voice", 1, "0"));
        }
    }

    /**
     * Deactivates the surface before super.onPause. When not finishing and sound is on, it turns
     * sound off and remembers to restore it.
     */
    @Override
    protected void onPause() {
        if (naxWebRTCView != null) {
            naxWebRTCView.deactivateVideoSurface();
        }
        if (!isFinishing() && iv_dev_voice != null && iv_dev_voice.isSelected()) {
            resumeVoiceAfterTransientPage = true;
            EventBus.getDefault().post(new AnyEventType("event_device_webrtc_v_voice", 0, "0"));
        } else {
            resumeVoiceAfterTransientPage = false;
        }
        super.onPause();
    }

    /**
     * Releases the launcher, the WebRTC view and the dialog. Errors are swallowed so
     * super.onDestroy always runs.
     */
    @Override
    protected void onDestroy() {
        try {
            if (launcher != null) {
                launcher.unregister();
                launcher = null;
            }
            if (naxWebRTCView != null) {
                naxWebRTCView.destroy();
                naxWebRTCView = null;
            }
            if (tipHomeCommonDialog != null && tipHomeCommonDialog.isShowing()) {
                tipHomeCommonDialog.dismiss();
                tipHomeCommonDialog = null;
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    /**
     * Shows the confirmation dialog, passing msgId as text. Cancel closes it; the right button
     * switches the link to source 1, returns RESULT_OK and finishes.
     */
    private void showBack(int msgId) {
        tipHomeCommonDialog = new TipHomeCommonDialog(VideoPlaybackWebRtcActivity.this, "" + msgId);
        tipHomeCommonDialog.show();
        if (null != tipHomeCommonDialog && null != tipHomeCommonDialog.getWindow()) {
            tipHomeCommonDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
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
                    PeerConnectionClient.instance().beginVideoSourceSwitch(1);
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    /**
     * Opens the calendar limited to selectablelist, pre-selecting the given date. Picking month 3
     * and day 7 appends "0307" to the year and starts a fresh load; a null list or the
     * Config.notDoubleChick() gate returns without showing anything.
     */
    private void showDateSelect(String selectDate) {
        if (!Config.notDoubleChick() || selectablelist == null) {
            return;
        }
        CalendarDialog dialog = new CalendarDialog(this, selectablelist, selectDate);
        dialog.setOnDateSelectedListener((year, month, day) -> {
            String dateStr = year + (month < 10 ? "0" + month : month + "") + (day < 10 ? "0" + day : day + "");
            startFreshDateLoad(dateStr);//日期选择，更新数据
            try {
                if (isPlay) {
                    if (null != skv_loading) {
                        skv_loading.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
            }
        });
        dialog.show();
    }

    /**
     * Shows a wheel of rate labels x0.5 to x3. The listener only updates tv_play_rate's text.
     */
    private void showPickerDialog() {
        if (null == mPickerList) {
            mPickerList = new ArrayList<>();
            mPickerList.add(new CustomPickerDialog.Item("0", "x0.5"));
            mPickerList.add(new CustomPickerDialog.Item("1", "x1"));
            mPickerList.add(new CustomPickerDialog.Item("2", "x1.5"));
            mPickerList.add(new CustomPickerDialog.Item("3", "x2"));
            mPickerList.add(new CustomPickerDialog.Item("4", "x2.5"));
            mPickerList.add(new CustomPickerDialog.Item("5", "x3"));
        }

        if (null == mPickerListener) {
            mPickerListener = new CustomPickerDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(String value, String displayText) {
                    tv_play_rate.setText(displayText);
                }
            };
        }
        // Falls back to index 1 when no item's value equals the label text.
        int index = 1;
        String rate = tv_play_rate.getText().toString();
        for (int i = 0; i < mPickerList.size(); i++) {
            if (rate.equals(mPickerList.get(i).value)) {
                index = i;
                break;
            }
        }
        CustomPickerDialog dialog = new CustomPickerDialog(
                mContext,
                mPickerList,
                mPickerListener);
        dialog.show();
        // The current item is set after show().
        dialog.setWheelPickerCurrentItem(index);
    }

    /**
     * Returns the clip with the check mark, else fileName, else null when fileName is empty.
     */
    private String getSelectedFileName() {
        if (null != fileNameBean && !fileNameBean.isEmpty()) {
            for (DevicePlaybackBean item : fileNameBean) {
                if (null != item && item.isCheck()) {
                    return item.getFileName();
                }
            }
        }
        return StringUtil.isEmpty(fileName) ? null : fileName;
    }

    /**
     * Returns a new list with the source entries first and then the appended ones, in order,
     * dropping empty and repeated names; [a, b] plus [b, c] gives [a, b, c].
     */
    private List<String> mergeFileNameList(List<String> sourceList, List<String> appendList) {
        List<String> mergedList = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (null != sourceList) {
            for (String item : sourceList) {
                if (!StringUtil.isEmpty(item) && seen.add(item)) {
                    mergedList.add(item);
                }
            }
        }
        if (null != appendList) {
            for (String item : appendList) {
                if (!StringUtil.isEmpty(item) && seen.add(item)) {
                    mergedList.add(item);
                }
            }
        }
        return mergedList;
    }

    /**
     * Slides the control panel down 150 px and the back button and time label up 200 px over 500
     * ms, or back again, then flips the direction.
     */
    private void translationManageCfgY() {
        rl_device_cfg.animate().translationY(isCfgOpen ? 150 : -1).setDuration(500).start();
        iv_device_back.animate().translationY(isCfgOpen ? -200 : 1).setDuration(500).start();
        tv_select_time.animate().translationY(isCfgOpen ? -200 : 1).setDuration(500).start();
        isCfgOpen = !isCfgOpen;
    }

    /**
     * Moves the ruler to the hour and minute of a replay-time reply; hour "09" and minute "05"
     * give 32700 s. Out-of-range values are ignored, and a parse error goes to the caller's catch.
     */
    private void updateTimeRuleByReplayTime(@Nullable DcMsgDataBean.ReplayTimeBean replayTime) {
        if (null == replayTime || StringUtil.isEmpty(replayTime.getHour()) || StringUtil.isEmpty(replayTime.getMin())) {
            return;
        }
        int hour = Integer.parseInt(replayTime.getHour());
        int minute = Integer.parseInt(replayTime.getMin());
        if (hour < 0 || hour >= 24 || minute < 0 || minute >= 60) {
            return;
        }
        int timeIndex = hour * 3600 + minute * 60;
        setTimeRuleCurrentTime(timeIndex);
    }

    /**
     * Skips the view call when the value is unchanged, since replay-time replies repeat the same
     * minute many times.
     */
    private void setTimeRuleCurrentTime(int currentTimeIndex) {
        if (null == timeRuleView) {
            return;
        }

        if (timeRuleCurrentTime == currentTimeIndex) {
            return;
        }
        timeRuleCurrentTime = currentTimeIndex;
        timeRuleView.setCurrentTime(currentTimeIndex);
    }

    /**
     * Turns exactly four digits HHmm into minutes since midnight; "0930" gives 570. Any other
     * length, non-digits or out-of-range values give -1.
     */
    private int parseHHmmToMinutes(@Nullable String hhmm) {
        if (StringUtil.isEmpty(hhmm) || hhmm.length() != 4) {
            return -1;
        }
        for (int i = 0; i < hhmm.length(); i++) {
            if (!Character.isDigit(hhmm.charAt(i))) {
                return -1;
            }
        }
        int hour = Integer.parseInt(hhmm.substring(0, 2));
        int minute = Integer.parseInt(hhmm.substring(2, 4));
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return -1;
        }
        return hour * 60 + minute;
    }

    /**
     * True only for an eight-digit yyyyMMdd string that forms a real calendar day.
     */
    private boolean isValidDate(@Nullable String date) {
        return parseDateToEpochDay(date) != Long.MIN_VALUE;
    }

    /**
     * Converts yyyyMMdd to whole days since the epoch in the default time zone, or Long.MIN_VALUE
     * when invalid. The non-lenient calendar makes a month of "13" or a day of "32" throw in
     * getTimeInMillis; the catch turns that into the sentinel.
     */
    private long parseDateToEpochDay(@Nullable String yyyymmdd) {
        if (StringUtil.isEmpty(yyyymmdd) || yyyymmdd.length() != 8) {
            return Long.MIN_VALUE;
        }
        for (int i = 0; i < yyyymmdd.length(); i++) {
            if (!Character.isDigit(yyyymmdd.charAt(i))) {
                return Long.MIN_VALUE;
            }
        }
        try {
            int year = Integer.parseInt(yyyymmdd.substring(0, 4));
            int month = Integer.parseInt(yyyymmdd.substring(4, 6));
            int day = Integer.parseInt(yyyymmdd.substring(6, 8));
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setLenient(false);
            calendar.clear();
            calendar.set(year, month - 1, day, 0, 0, 0);
            return calendar.getTimeInMillis() / MILLIS_PER_DAY;
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Picks the date a ruler release refers to: the label text first, then selectDate, then the
     * date prefix of the playing clip. It returns "" when none of them is a valid date.
     */
    private String resolveTimelineTargetDate() {
        if (showTimeTV != null) {
            String uiDate = String.valueOf(showTimeTV.getText()).trim();
            if (isValidDate(uiDate)) {
                return uiDate;
            }
        }
        if (isValidDate(selectDate)) {
            return selectDate;
        }
        if (!StringUtil.isEmpty(fileName) && fileName.length() >= 8) {
            String filePrefixDate = fileName.substring(0, 8);
            if (isValidDate(filePrefixDate)) {
                return filePrefixDate;
            }
        }
        return "";
    }

    /**
     * Finds the clip for a released HHmm time. An exact date-plus-time name is returned at once;
     * otherwise the closest clip on the target date within maxMinuteDiff wins; otherwise the clip
     * nearest by days, then by minutes. With no valid target date, every day distance is 0, so
     * only the minute gap counts.
     */
    @Nullable
    private String findClosestPlaybackFile(@Nullable String clickedTime, int maxMinuteDiff) {
        if (fileNameList == null || fileNameList.isEmpty()) {
            return null;
        }
        int clickedMinutes = parseHHmmToMinutes(clickedTime);
        if (clickedMinutes < 0) {
            return null;
        }
        String targetDate = resolveTimelineTargetDate();
        // The key equals a full clip name only when names are exactly the date plus HHmm; with
        // date D and "1430" it matches "D1430".
        String targetDateTimeKey = isValidDate(targetDate) ? targetDate + clickedTime : "";
        long targetDayIndex = parseDateToEpochDay(targetDate);
        String nearestByDate = null;
        int nearestTimeDiffByDate = Integer.MAX_VALUE;
        String nearestByGlobal = null;
        long dayDiffGlobal = Long.MAX_VALUE;
        int minuteDiffGlobal = Integer.MAX_VALUE;
        for (String fileNameTmp : fileNameList) {
            if (fileNameTmp == null || fileNameTmp.length() < 12) {
                continue;
            }
            String fileDate = fileNameTmp.substring(0, 8);
            String fileTime = fileNameTmp.substring(fileNameTmp.length() - 4);
            int fileMinutes = parseHHmmToMinutes(fileTime);
            if (fileMinutes < 0) {
                continue;
            }
            int minuteDiff = Math.abs(clickedMinutes - fileMinutes);
            if (!StringUtil.isEmpty(targetDateTimeKey) && targetDateTimeKey.equals(fileNameTmp)) {
                return fileNameTmp;
            }
            // A same-date clip counts only within the window; clips at 14:30 and 14:33 against a
            // release at 14:32 give gaps of 2 and 1, and 14:33 wins.
            if (!StringUtil.isEmpty(targetDate) && targetDate.equals(fileDate)
                    && minuteDiff <= maxMinuteDiff && minuteDiff < nearestTimeDiffByDate) {
                nearestTimeDiffByDate = minuteDiff;
                nearestByDate = fileNameTmp;
            }
            long dayDiff;
            if (targetDayIndex == Long.MIN_VALUE) {
                dayDiff = 0;
            } else {
                long fileDayIndex = parseDateToEpochDay(fileDate);
                // When a target day exists, names whose date does not parse are left out of the
                // global fallback only; the same-date check above has already run for them.
                if (fileDayIndex == Long.MIN_VALUE) {
                    continue;
                }
                dayDiff = Math.abs(fileDayIndex - targetDayIndex);
            }
            // Ties on day distance are broken by the smaller minute gap; on a full tie, the
            // earlier name in the list stays.
            if (dayDiff < dayDiffGlobal
                    || (dayDiff == dayDiffGlobal && minuteDiff < minuteDiffGlobal)) {
                dayDiffGlobal = dayDiff;
                minuteDiffGlobal = minuteDiff;
                nearestByGlobal = fileNameTmp;
            }
        }
        if (nearestByDate != null) {
            return nearestByDate;
        }
        // The fallback can pick a clip on another date or far from the released time; only the log
        // records how far it is.
        if (nearestByGlobal != null) {
            Log.e(
                    "TAGTime",
                    "onTimeReleased fallback nearest date file, dayDelta: " + dayDiffGlobal + ", timeDelta(min): " + minuteDiffGlobal
            );
        }
        return nearestByGlobal;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_video_playback_web_rtc;
    }
}
