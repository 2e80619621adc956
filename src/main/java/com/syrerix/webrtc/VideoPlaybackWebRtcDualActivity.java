/*
 * Plays back recordings from a device's storage on two stacked video surfaces and drives the
 * playback through EventBus messages. initData creates one NaxWebRTCView per surface and asks
 * RtcData for the replay index. The "event_device_webrtc_data_list" event supplies the dates that
 * have recordings and starts loading one date. The "event_device_webrtc_v_list" event turns that
 * date's hour segments into file names, which feed a time ruler and a three-column grid. Picking a
 * file calls RtcData.SetReplay, and the "replay" and "v_time" events then move the ruler and the
 * seek bar. Both surfaces stay transparent behind a generation-counted mask until their crops are
 * laid out and their Surfaces are valid.
 */
package com.syrerix.webrtc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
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
import com.syrerix.common.util.StringUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.common.view.TimeRuleHorizontaiView;
import com.syrerix.common.view.TimeRuleHorizontaiView.TimePart;
import com.syrerix.common.view.WeekStripPickerView;
import com.syrerix.dialog.CalendarDialog;
import com.syrerix.dialog.CustomPickerDialog;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.spinkit.SpinKitView;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.Calendar;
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
 * Button taps arrive through onClick(View, int) and grid taps arrive through onItemClick. The
 * EventBus subscriber below is the only place where device replies are handled.
 */
public class VideoPlaybackWebRtcDualActivity extends BaseActivity implements View.OnClickListener, VideoPlaybackAdapter.OnItemClickListener {
    private static final String PLAYBACK_DIAG_TAG = "DualPlaybackDiag";
    /**
     * These two constants serve as screen slot indices and as camera ids at the same time.
     * cameraForSlot maps a slot to a camera, and the labels show camera 0 as "A" and camera 1 as
     * "B".
     */
    private static final int VIDEO_PANE_TOP = 0;
    private static final int VIDEO_PANE_BOTTOM = 1;
    /**
     * Elevation given to the control bar, the title strip and both camera labels in
     * applyPlaybackControlsElevation, so that they sit above the two video panes.
     */
    private static final float PLAYBACK_CONTROLS_TRANSLATION_Z = 100f;
    /**
     * Landscape inset geometry, in dp and as a share of the container width. For a 2400 px wide
     * container, the inset is round(2400 × 0.28) = 672 px wide and 378 px high (16:9).
     */
    private static final int FULLSCREEN_INSET_TOP_DP = 12;
    private static final int FULLSCREEN_INSET_GAP_DP = 8;
    private static final float FULLSCREEN_INSET_WIDTH_RATIO = 0.28f;
    /**
     * A reveal first checks the surfaces 250 ms after it is scheduled. After 1200 ms the panes are
     * unmasked whether or not the surfaces are ready.
     */
    private static final long DUAL_PLAYBACK_REVEAL_DELAY_MS = 250L;
    private static final long DUAL_PLAYBACK_REVEAL_TIMEOUT_MS = 1200L;
    /**
     * The number of times a failed crop pair is resubmitted on later frames before the retry
     * runnable stops.
     */
    private static final int DUAL_PLAYBACK_CROP_MAX_RETRIES = 4;
    /**
     * Together these give the portrait aspect of the two-pane container, 1440/1280 = 1.125 of its
     * width. A 1080 px wide screen therefore gets a 1215 px high container.
     */
    private static final int DUAL_VIDEO_HEIGHT = 1440;
    private static final int DUAL_VIDEO_WIDTH = 1280;
    /**
     * 86,400,000 ms. parseDateToEpochDay divides a midnight timestamp by this value to get a whole
     * day number.
     */
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    /**
     * Created in initData on nax_ap and nax_ap_bottom, then destroyed and set to null in
     * onDestroy.
     */
    private NaxWebRTCView naxWebRTCViewTop;
    private NaxWebRTCView naxWebRTCViewBottom;

    private TextView btn_zoom_in, btn_zoom_out;
    private ImageView iv_ic_play, iv_ic_fullscreen, iv_device_back;
    private TextView tv_start_time, tv_end_time;
    private RelativeLayout fragmentView, fragmentView_All;
    private ImageView iv_dev_voice, iv_play_rate, iv_dev_fullscreen;
    private ImageView iv_playback_date;
    private TextView tv_play_rate;


    private TextView tv_select_time;

    private TextView tv_device_name;
    private RelativeLayout rl_title_bar, rl_device_cfg, rl_manage_top;
    private SeekBar id_seek_bar;
    private SurfaceViewWeb nax_ap;
    private SurfaceViewWeb nax_ap_bottom;
    private View dualFullscreenTopHit;
    private View dualFullscreenBottomHit;
    private TextView tvDualPlaybackLabelTop;
    private TextView tvDualPlaybackLabelBottom;
    private FrameLayout dualPlaybackContainer;
    private FrameLayout dualPreviewTop;
    private FrameLayout dualPreviewBottom;

    /**
     * Set by setScreen when landscape is requested. It chooses between the split layout and the
     * full-plus-inset layout in applyDualPlaybackLayout and applyDualSurfaceCropGeometry.
     */
    private boolean isScreenChangeHorizontal = false;
    /**
     * The portrait height of the playback container. It is saved before switching to landscape so
     * that setScreen can restore it.
     */
    private int height;

    private short fileSeq = -1;
    /**
     * The file name most recently requested through getSdcardMediaInfo. A repeat request for the
     * same name is skipped, and the seek bar and the download result replay this name.
     */
    private String fileName = "";
    /**
     * True after a file is requested or resumed and false after pause. The voice button and the
     * play button read it.
     */
    private boolean isPlay = false;

    /**
     * Whether the landscape controls are expanded. translationManageCfgY flips it, and
     * resetPlaybackControlsState sets it back to true.
     */
    private boolean isCfgOpen = true;
    /**
     * Set in onPause when the voice was on and the activity is not finishing. onResume reads it
     * once to turn the voice back on.
     */
    private boolean resumeVoiceAfterTransientPage = false;

    private List<CustomPickerDialog.Item> mPickerList;
    private CustomPickerDialog.OnItemSelectedListener mPickerListener;

    /**
     * False while the download page is open and true again when that page returns RESULT_OK with a
     * file to replay.
     */
    private boolean isVideoPlay = true;

    private String devId, trackId;

    /**
     * Holds the last parsed replay list, the last replay time and the last replay reply. The
     * download page receives replay_vlist and the seek bar reads replay_time.
     */
    private DcMsgDataBean dcMsgDataBean = new DcMsgDataBean();
    /**
     * Names of the loaded recordings. The shown code reads the first eight characters as a
     * yyyyMMdd date and the last four as HHmm, and it skips names shorter than twelve characters.
     */
    private List<String> fileNameList;
    /**
     * Names built from each hour's reminder segments. The grid gives these play type 1, and the
     * ruler receives them as its move-part set.
     */
    private List<String> fileMoveList;

    private RecyclerView recyclerView;
    private VideoPlaybackAdapter adapter;
    /**
     * The list that backs the adapter. initRecyclerView clears and refills this same instance, so
     * the adapter created around it stays valid.
     */
    private List<DevicePlaybackBean> fileNameBean;
    private Set<String> movePlayList = new HashSet<>();

    private TimeRuleHorizontaiView timeRuleView;

    private DeviceListBean.DeviceDataBean deviceDataBean;
    private ActivityResultLauncher launcher;

    private TextView dateSelectTV;
    private TextView showTimeTV;
    private TextView downloadFileTV;
    private TextView backLiveTV;

    private TextView tv_playback_all;

    private WeekStripPickerView stripPickerView;
    /**
     * The dates offered by the device, filled on every "event_device_webrtc_data_list" event. It
     * limits the strip picker, the calendar and the load-more walk.
     */
    private List<String> selectablelist;


    private SpinKitView skv_loading;
    private TipHomeCommonDialog tipHomeCommonDialog;

    private String pendingFileName = null;

    /**
     * The date of the last fresh load. findNextUnloadedDate starts from here, and the calendar
     * opens on it.
     */
    private String selectDate = "";
    /**
     * The date being fetched by a pull-to-load-more, and empty otherwise. The list handler merges
     * a reply only while this is set.
     */
    private String pendingLoadDate = "";
    // 日历首次初始化默认会触发一次 onDateSelected，这里消费一次避免覆盖真正的加载时间
    private String ignoreNextDateSelected = "";
    /**
     * isLoadingMore blocks a second pull while one request is open. isLoadMoreMode tells the list
     * handler to merge the reply instead of replacing the lists. hasLoadMoreListener makes the
     * grid listeners attach only once.
     */
    private boolean isLoadingMore = false;
    private boolean isLoadMoreMode = false;
    private boolean hasLoadMoreListener = false;
    /**
     * The finger position of the last move event and the upward distance gathered while the grid
     * cannot scroll further down.
     */
    private float loadMoreLastTouchY = 0f;
    private float loadMorePullUpDistancePx = 0f;
    /**
     * The last second-of-day given to the ruler. Starting at -1 means the first real value is
     * always applied.
     */
    private int timeRuleCurrentTime = -1;
    /**
     * The upward pull, in dp, that must be gathered before releasing the finger loads the next
     * date.
     */
    private static final float LOAD_MORE_TRIGGER_DP = 96f;
    /**
     * How far, in minutes, a ruler release may be from a file on the target date and still select
     * that file directly.
     */
    private static final int NEARBY_MATCH_MINUTES = 5;
    /**
     * The pixel value of LOAD_MORE_TRIGGER_DP. It is worked out on first use and cached
     * afterwards.
     */
    private int loadMoreTriggerDistancePx = 0;
    /**
     * The dates whose files are currently in fileNameList. A fresh load resets it to one date, and
     * each merged or skipped load-more date is added to it.
     */
    private final Set<String> loadedDateSet = new HashSet<>();
    /**
     * The camera shown in the top slot, which is the full-screen pane in landscape. cameraForSlot
     * derives the bottom slot's camera as the other one.
     */
    private int fullscreenPane = VIDEO_PANE_TOP;
    /**
     * The slot drawn as the inset in landscape, or -1 in portrait.
     */
    private int fullscreenSurfaceInsetPane = -1;
    /**
     * True while both surfaces are at alpha 0. It starts true, so nothing shows before the first
     * reveal.
     */
    private boolean dualPlaybackMasked = true;
    /**
     * Each beginDualPlaybackMask increments the mask generation. A scheduled reveal copies the
     * generation current at scheduling time, and the reveal runnable does nothing if a newer mask
     * has begun since then.
     */
    private long dualPlaybackMaskGeneration = 0L;
    private long dualPlaybackRevealGeneration = 0L;
    /**
     * The uptime in milliseconds after which the reveal runnable stops waiting for valid surfaces
     * and unmasks anyway.
     */
    private long dualPlaybackRevealDeadlineMs = 0L;
    /**
     * Failed crop submissions retried since the last success or the last new mask. It is capped by
     * DUAL_PLAYBACK_CROP_MAX_RETRIES.
     */
    private int dualPlaybackCropRetryCount = 0;
    /**
     * Merges any number of layout requests into one posted applyDualPlaybackLayout until that post
     * runs.
     */
    private boolean dualPlaybackLayoutPending = false;

    /**
     * Polls until both surfaces are usable, then sets their alpha back to 1, so a new stream does
     * not flash through a half-laid-out surface.
     */
    private final Runnable dualPlaybackRevealRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops if the panes are already shown, or if a newer mask generation has replaced the
            // one this run was scheduled for.
            if (!dualPlaybackMasked || dualPlaybackRevealGeneration != dualPlaybackMaskGeneration) {
                return;
            }
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // Reveals as soon as both surfaces have a size and a valid Surface.
            if (dualPlaybackSurfacesReady()) {
                setDualPlaybackMasked(false);
                return;
            }
            // Checks again about every frame (16 ms) until the deadline set by
            // scheduleDualPlaybackReveal.
            if (SystemClock.uptimeMillis() < dualPlaybackRevealDeadlineMs && dualPlaybackContainer != null) {
                dualPlaybackContainer.postDelayed(this, 16L);
                return;
            }
            // Past the deadline the panes are unmasked anyway, so a surface that never becomes
            // valid does not leave the video hidden.
            setDualPlaybackMasked(false);
        }
    };
    /**
     * Pending rects are the last crops computed by applyDualPlaybackLayout. Submitted rects are
     * the last pair that SurfaceViewWeb.setSurfaceCrops accepted, and they are used to skip
     * identical resubmissions.
     */
    private final Rect pendingPlaybackTopCrop = new Rect();
    private final Rect pendingPlaybackBottomCrop = new Rect();
    private final Rect submittedPlaybackTopCrop = new Rect();
    private final Rect submittedPlaybackBottomCrop = new Rect();

    /**
     * Each pending flag is set only when that pane's geometry produced a rect in the current
     * layout pass. The submitted flag is cleared whenever a surface is created or changes, so the
     * same pair is sent again to the new surface.
     */
    private boolean pendingPlaybackTopCropValid = false;
    private boolean pendingPlaybackBottomCropValid = false;
    private boolean submittedPlaybackCropValid = false;

    /**
     * Resubmits the last computed crop pair on a later frame after a failed submission, as long as
     * the container is attached and both pending rects are valid.
     */
    private final Runnable dualPlaybackCropRetryRunnable = new Runnable() {
        @Override
        public void run() {
            if (dualPlaybackCropRetryCount >= DUAL_PLAYBACK_CROP_MAX_RETRIES
                    || dualPlaybackContainer == null
                    || !dualPlaybackContainer.isAttachedToWindow()) {
                return;
            }
            if (!pendingPlaybackTopCropValid || !pendingPlaybackBottomCropValid) {
                return;
            }
            // The counter goes up before each attempt, and a success resets it to 0. Each failure
            // posts the next retry, so one failure chain makes at most four further attempts: the
            // fifth run sees 4 and returns.
            dualPlaybackCropRetryCount++;
            submitDualPlaybackCrops(
                    new Rect(pendingPlaybackTopCrop),
                    new Rect(pendingPlaybackBottomCrop),
                    "retry");
        }
    };

    @Override
    public int getLayoutRes() {
        return R.layout.activity_video_playback_web_rtc_dual;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventBus(AnyEventType eventType) {
        if (null == eventType.getObj()) {
            return;
        }

        switch (eventType.getCmd()) {
            // Handles the list of dates with recordings. msg_id -1 and -2 only end a pending
            // load-more. Any other msg_id rebuilds selectablelist from the String items of the
            // object, skipping any other items.
            case "event_device_webrtc_data_list":
                if (eventType.getMsg_id() == -1) {
                    resetLoadMoreState();
                    break;
                }
                if (eventType.getMsg_id() == -2) {
                    resetLoadMoreState();
                    break;
                }
                if (null == selectablelist) {
                    selectablelist = new ArrayList<>();
                }
                selectablelist.clear();
                Object listObj = eventType.getObj();
                if (listObj instanceof List) {
                    List<?> rawList = (List<?>) listObj;
                    for (Object item : rawList) {
                        if (item instanceof String) {
                            selectablelist.add((String) item);
                        }
                    }
                }

                // Keeps the date already shown if the new list contains it, and otherwise uses the
                // list's first entry. A non-empty shown date with an empty list is kept and
                // loaded. An empty shown date with an empty list stays empty.
                String targetDate = showTimeTV.getText() != null ? showTimeTV.getText().toString() : "";
                if (targetDate.isEmpty() || (!selectablelist.isEmpty() && !selectablelist.contains(showTimeTV.getText().toString()))) {
                    if (!selectablelist.isEmpty()) {
                        targetDate = selectablelist.get(0);
                    }
                }
                if (!StringUtil.isEmpty(targetDate)) {
                    startFreshDateLoad(targetDate);
                } else {
                    // No date can be loaded, so load-more state and the loaded-date set are
                    // cleared without a request.
                    resetLoadMoreState();
                    loadedDateSet.clear();
                }


                // Marks the dates that have recordings on the week strip.
                stripPickerView.setUnderlineDates(selectablelist);

                break;

            case "event_device_webrtc_v_rate":
                int playSpeed = (int) eventType.getObj();    //速率
                break;

            // Handles one day's recording list. loadMorePending and requestDate are read first
            // because the resets below clear pendingLoadDate.
            case "event_device_webrtc_v_list":
                dismissProgressDialog();
                final boolean loadMorePending = isLoadMoreMode && !StringUtil.isEmpty(pendingLoadDate);
                String requestDate = pendingLoadDate;
                List<String> parsedFileList = new ArrayList<>();
                List<String> parsedMoveList = new ArrayList<>();
                String replayDate = "";

                // A -1 reply to a load-more ends the pull without marking the date loaded, so the
                // next pull asks for it again. A -1 reply to a fresh load falls through with empty
                // lists, which clears the grid and the ruler.
                if (eventType.getMsg_id() == -1) {
                    if (loadMorePending) {
                        resetLoadMoreState();
                        break;
                    }
                    resetLoadMoreState();

                } else if (eventType.getMsg_id() == -2) {
                    // A -2 reply to a load-more marks the requested date as loaded, so later pulls
                    // move on to the next date.
                    if (loadMorePending) {
                        loadedDateSet.add(requestDate);
                        resetLoadMoreState();
                        break;
                    }
                    resetLoadMoreState();
                } else {
                    // Hours are sorted newest first, so the list, and the file played first below,
                    // begin with the latest hour of the day.
                    dcMsgDataBean.replay_vlist = new Gson().fromJson(String.valueOf(eventType.getObj()), DcMsgDataBean.ReplayListBean.class);
                    if (dcMsgDataBean.replay_vlist != null && dcMsgDataBean.replay_vlist.getDateHourLink() != null) {

                        replayDate = dcMsgDataBean.replay_vlist.getDate() + "";

                        List<DcMsgDataBean.ReplayListBean.ReplayVListBean> list = dcMsgDataBean.replay_vlist.getDateHourLink();
                        // 按照hour字段从大到小排序
                        Collections.sort(list, new Comparator<DcMsgDataBean.ReplayListBean.ReplayVListBean>() {
                            @Override
                            public int compare(DcMsgDataBean.ReplayListBean.ReplayVListBean o1, DcMsgDataBean.ReplayListBean.ReplayVListBean o2) {
                                return Integer.compare(o2.getHour(), o1.getHour());
                            }
                        });

                        for (DcMsgDataBean.ReplayListBean.ReplayVListBean bean : list) {
                            // Utils.getTimeList turns each hour's segment data into file names for
                            // the reply's date and that hour. The reminder data yields the
                            // separate move list.
                            List<String> fileList = Utils.getTimeList(bean.getMinSeg(), String.valueOf(dcMsgDataBean.replay_vlist.getDate()), bean.getHour());
                            if (!fileList.isEmpty()) {
                                parsedFileList.addAll(fileList);
                            }

                            List<String> moveList = Utils.getTimeList(bean.getReminder(), String.valueOf(dcMsgDataBean.replay_vlist.getDate()), bean.getHour());
                            if (!moveList.isEmpty()) {
                                parsedMoveList.addAll(moveList);
                            }
                        }
                    }
                }

                // Merges only when a load-more is open and the reply belongs to the requested date
                // or carries no date. A reply for some other date takes the fresh-load path and
                // replaces both lists.
                if (isLoadMoreMode && !StringUtil.isEmpty(pendingLoadDate)
                        && (pendingLoadDate.equals(replayDate) || StringUtil.isEmpty(replayDate))) {
                    loadedDateSet.add(pendingLoadDate);
                    fileNameList = mergeFileNameList(fileNameList, parsedFileList);
                    fileMoveList = mergeFileNameList(fileMoveList, parsedMoveList);
                    resetLoadMoreState();
                    // Only the grid is rebuilt for merged dates. The ruler keeps the parts from
                    // the last fresh load, and playback continues untouched.
                    initRecyclerView();
                    break;
                }

                // Fresh load: the loaded set restarts with the reply's date, or with selectDate
                // when the reply has no date.
                resetLoadMoreState();
                loadedDateSet.clear();
                if (!StringUtil.isEmpty(replayDate)) {
                    loadedDateSet.add(replayDate);
                } else if (!StringUtil.isEmpty(selectDate)) {
                    loadedDateSet.add(selectDate);
                }
                fileNameList = parsedFileList;
                fileMoveList = parsedMoveList;

                // The strip is moved to the reply's date, and that date is armed in
                // ignoreNextDateSelected so the strip's callback for it does not trigger a second
                // load.
                if (!StringUtil.isEmpty(replayDate)) {
                    selectDate = replayDate;
                    ignoreNextDateSelected = replayDate;
                    stripPickerView.setInitialDate(replayDate);
                }

                // initInfo rebuilds the ruler and the grid. The first file of the new list is then
                // played; with no files, the return prompt with message id 27 is shown instead.
                initInfo(fileNameList, fileMoveList);
                if (null != fileNameList && !fileNameList.isEmpty()) {
                    getSdcardMediaInfo(fileNameList.get(0));
                } else {
                    try {
                        showBack(27);
                    } catch (Exception e) {
                    }
                }

                break;

            // Only msg_id 0 is used. For example, now 30 s of 120 s gives progress 30 × 100 / 120
            // = 25. The start label is capped at the duration, and both labels are passed as
            // milliseconds.
            case "event_device_webrtc_v_time":
                if (eventType.getMsg_id() == 0) {
                    try {
                        dcMsgDataBean.replay_time = new Gson().fromJson(String.valueOf(eventType.getObj()), DcMsgDataBean.ReplayTimeBean.class);
                        if (null != dcMsgDataBean.replay_time) {
                            if (dcMsgDataBean.replay_time.getNowTime() > 0 && dcMsgDataBean.replay_time.getDurationTime() > 0) {
                                int progress = (dcMsgDataBean.replay_time.getNowTime() * 100) / dcMsgDataBean.replay_time.getDurationTime();
                                id_seek_bar.setProgress(progress);
                            }

                            if (dcMsgDataBean.replay_time.getNowTime() > 0) {
                                int current = Math.min(dcMsgDataBean.replay_time.getNowTime(), dcMsgDataBean.replay_time.getDurationTime());
                                tv_start_time.setText(Config.getPlayTime(current * 1000));
                            }

                            if (dcMsgDataBean.replay_time.getDurationTime() > 0) {
                                tv_end_time.setText(Config.getPlayTime(dcMsgDataBean.replay_time.getDurationTime() * 1000));
                            }
                            updateTimeRuleByReplayTime(dcMsgDataBean.replay_time);
                        }
                    } catch (Exception e) {
                    }
                }
                break;

            // A -1 reply is ignored. Any other reply starts the reveal polling, hides the spinner,
            // and moves the ruler to the hour and minute at characters 8–11 of the rebuilt file
            // name. For example, a name ending in "0930" gives 9 × 3600 + 30 × 60 = 34200 s. Parse
            // errors are swallowed.
            case "event_device_webrtc_replay":
                if (eventType.getMsg_id() == -1) {
                    break;
                }
                scheduleDualPlaybackReveal();
                skv_loading.setVisibility(View.GONE);
                try {
                    dcMsgDataBean.replay = new Gson().fromJson(String.valueOf(eventType.getObj()), DcMsgDataBean.ReplayTimeBean.class);
                    if (null != dcMsgDataBean.replay) {
                        String fileName = Utils.getFileName(dcMsgDataBean.replay.getDate(), dcMsgDataBean.replay.getHour(), dcMsgDataBean.replay.getMin());
                        if (timeRuleView != null && fileName.length() >= 12) {
                            int hour = Integer.parseInt(fileName.substring(8, 10));
                            int minute = Integer.parseInt(fileName.substring(10, 12));
                            setTimeRuleCurrentTime(hour * 3600 + minute * 60);
                        }
                    }
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Switches the play source to 0 and opens the download page with the device id and the current
     * replay list. The launcher's result callback switches back to source 2 and replays fileName.
     */
    public void fileDown() {
        RtcData.SetPlaySrc(0);
        Intent intent = new Intent(getActivity(), FileDownloadWebRtcActivity.class);
        intent.putExtra("devId", devId);
        intent.putExtra("data", dcMsgDataBean.replay_vlist);
        launcher.launch(intent);
        isVideoPlay = false;
    }

    /**
     * Clears all three load-more markers together, so that neither the list handler nor a later
     * pull sees a half-finished request.
     */
    private void resetLoadMoreState() {
        isLoadingMore = false;
        isLoadMoreMode = false;
        pendingLoadDate = "";
    }

    /**
     * Converts 96 dp once. At density 3 this gives 288 px.
     */
    private int getLoadMoreTriggerDistancePx() {
        if (loadMoreTriggerDistancePx <= 0) {
            loadMoreTriggerDistancePx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    LOAD_MORE_TRIGGER_DP,
                    getResources().getDisplayMetrics());
        }
        return loadMoreTriggerDistancePx;
    }

    /**
     * Sizes and places a pane from the container's top-left corner with explicit margins and no
     * gravity. Existing FrameLayout params are reused. When nothing differs it returns without
     * setLayoutParams, because a new layout pass would fire the pane's layout listener, which
     * schedules this layout again.
     */
    private void setDualPaneLayout(@Nullable FrameLayout panel, int width, int height, int leftMargin, int topMargin) {
        if (null == panel) {
            return;
        }
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        FrameLayout.LayoutParams layoutParams;
        if (lp instanceof FrameLayout.LayoutParams) {
            layoutParams = (FrameLayout.LayoutParams) lp;
        } else {
            layoutParams = new FrameLayout.LayoutParams(width, height);
        }
        if (layoutParams.width == width
                && layoutParams.height == height
                && layoutParams.leftMargin == leftMargin
                && layoutParams.topMargin == topMargin
                && layoutParams.rightMargin == 0
                && layoutParams.bottomMargin == 0
                && layoutParams.gravity == Gravity.NO_GRAVITY) {
            return;
        }
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.gravity = Gravity.NO_GRAVITY;
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        // Pin the pane to the top-left coordinate
        layoutParams.rightMargin = 0;
        layoutParams.bottomMargin = 0;
        panel.setLayoutParams(layoutParams);
    }

    /**
     * Lays out both panes for the current orientation, then computes each pane's crop and submits
     * the pair. It does nothing until the container is attached and has a non-zero size.
     */
    private void applyDualPlaybackLayout() {
        if (dualPlaybackContainer == null
                || !dualPlaybackContainer.isAttachedToWindow()
                || dualPreviewTop == null
                || dualPreviewBottom == null) {
            return;
        }

        int containerWidth = dualPlaybackContainer.getWidth();
        int containerHeight = dualPlaybackContainer.getHeight();
        if (containerWidth <= 0 || containerHeight <= 0) {
            return;
        }

        // Cleared first, so that a pane whose geometry fails in this pass is not submitted with a
        // rect left over from an earlier pass.
        pendingPlaybackTopCropValid = false;
        pendingPlaybackBottomCropValid = false;

        if (!isScreenChangeHorizontal) {
            // Portrait always shows camera 0 on top. With density 3 and a 1215 px container, the
            // 18 px gap leaves 1197 px, so the top pane gets 598 px, the bottom gets 599 px, and
            // the bottom starts at 616 px.
            fullscreenPane = VIDEO_PANE_TOP;
            int paneGap = dpToPx(6);
            int verticalAvailable = Math.max(2, containerHeight - paneGap);
            int topHeight = Math.max(1, verticalAvailable / 2);
            int bottomHeight = Math.max(1, verticalAvailable - topHeight);

            setDualPaneLayout(dualPreviewTop, containerWidth, topHeight, 0, 0);
            setDualPaneLayout(dualPreviewBottom, containerWidth, bottomHeight, 0, topHeight + paneGap);
            updatePlaybackSurfaceLayerOrder(-1);
            updatePlaybackFullscreenHitTarget(-1);
        } else {
            // Landscape: the top pane fills the container and the bottom pane becomes a 16:9 inset
            // near the top-right corner. At 2400×1080 and density 3, the inset is 672×378 px,
            // placed at left 2400 − 24 − 672 = 1704 and top 36.
            FrameLayout full = dualPreviewTop;
            FrameLayout inset = dualPreviewBottom;
            setDualPaneLayout(full, containerWidth, containerHeight, 0, 0);

            int insetWidth = Math.min(
                    Math.max(1, Math.round(containerWidth * FULLSCREEN_INSET_WIDTH_RATIO)),
                    containerWidth);
            int insetHeight = Math.max(1, Math.round(insetWidth * 9f / 16f));
            // If the 16:9 inset would be taller than the container, its height is capped and the
            // width is recomputed from 16:9.
            if (insetHeight > containerHeight) {
                insetHeight = containerHeight;
                insetWidth = Math.max(1, Math.round(insetHeight * 16f / 9f));
            }
            int insetTop = Math.min(dpToPx(FULLSCREEN_INSET_TOP_DP), Math.max(0, containerHeight - insetHeight));
            int insetRight = dpToPx(FULLSCREEN_INSET_GAP_DP);
            int insetLeft = Math.max(0, containerWidth - insetRight - insetWidth);
            setDualPaneLayout(inset, insetWidth, insetHeight, insetLeft, insetTop);
            // Moves the inset to the last child position so that it draws over the full-size pane.
            if (dualPlaybackContainer.indexOfChild(inset) != dualPlaybackContainer.getChildCount() - 1) {
                dualPlaybackContainer.bringChildToFront(inset);
            }
            updatePlaybackSurfaceLayerOrder(VIDEO_PANE_BOTTOM);
            updatePlaybackFullscreenHitTarget(VIDEO_PANE_BOTTOM);
        }

        updatePlaybackCameraLabels();

        // Each pane shows the lower picture of its surface when its slot's camera is 1. The pair
        // is submitted only when both panes produced a rect in this pass.
        Rect topCrop = applyDualSurfaceCropGeometry(
                dualPreviewTop,
                nax_ap,
                cameraForSlot(VIDEO_PANE_TOP) == 1);
        if (null != topCrop) {
            pendingPlaybackTopCrop.set(topCrop);
            pendingPlaybackTopCropValid = true;
        }

        Rect bottomCrop = applyDualSurfaceCropGeometry(
                dualPreviewBottom,
                nax_ap_bottom,
                cameraForSlot(VIDEO_PANE_BOTTOM) == 1);
        if (null != bottomCrop) {
            pendingPlaybackBottomCrop.set(bottomCrop);
            pendingPlaybackBottomCropValid = true;
        }

        if (pendingPlaybackTopCropValid && pendingPlaybackBottomCropValid) {
            submitDualPlaybackCrops(
                    new Rect(pendingPlaybackTopCrop),
                    new Rect(pendingPlaybackBottomCrop),
                    "layout");
        }
    }

    /**
     * Rounds dp × density. For example, 6 dp at density 2.75 is 16.5, which rounds to 17 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * 只记录全屏模式下作为小窗的面板，不调整 SurfaceView 的 Z 顺序
     */
    private void updatePlaybackSurfaceLayerOrder(int insetPane) {
        if (nax_ap == null || nax_ap_bottom == null) {
            return;
        }

        // Portrait, or no inset slot given, clears the recorded inset slot.
        if (!isScreenChangeHorizontal || insetPane < 0) {
            fullscreenSurfaceInsetPane = -1;
            return;
        }

        // 只有变化时候才进行设置
        if (fullscreenSurfaceInsetPane == insetPane) {
            return;
        }
        fullscreenSurfaceInsetPane = insetPane;
    }

    /**
     * Starts or restarts the reveal wait. Each call cancels the queued run, resets the 250 ms
     * delay, and pushes the 1200 ms deadline forward from now. It is skipped when the panes are
     * already shown.
     */
    private void scheduleDualPlaybackReveal() {
        if (dualPlaybackContainer == null || !dualPlaybackMasked) {
            return;
        }
        dualPlaybackRevealGeneration = dualPlaybackMaskGeneration;
        dualPlaybackRevealDeadlineMs = SystemClock.uptimeMillis() + DUAL_PLAYBACK_REVEAL_TIMEOUT_MS;
        dualPlaybackContainer.removeCallbacks(dualPlaybackRevealRunnable);
        dualPlaybackContainer.postDelayed(dualPlaybackRevealRunnable, DUAL_PLAYBACK_REVEAL_DELAY_MS);
    }

    /**
     * Both surfaces must have a laid-out size and a valid Surface from their holder before the
     * mask is lifted.
     */
    private boolean dualPlaybackSurfacesReady() {
        return isDualPlaybackSurfaceReady(nax_ap) && isDualPlaybackSurfaceReady(nax_ap_bottom);
    }

    private boolean isDualPlaybackSurfaceReady(@Nullable SurfaceViewWeb surfaceView) {
        if (surfaceView == null || surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0) {
            return false;
        }
        SurfaceHolder holder = surfaceView.getHolder();
        return null != holder
                && null != holder.getSurface()
                && holder.getSurface().isValid();
    }

    /**
     * Alpha 0 hides both surfaces while new content or new geometry settles. Alpha 1 shows them.
     */
    private void setDualPlaybackMasked(boolean masked) {
        dualPlaybackMasked = masked;
        float targetAlpha = masked ? 0f : 1f;
        if (nax_ap != null) {
            nax_ap.setAlpha(targetAlpha);
        }
        if (nax_ap_bottom != null) {
            nax_ap_bottom.setAlpha(targetAlpha);
        }
    }

    /**
     * Starts a new masking round. The new generation makes any queued reveal from the old round do
     * nothing, queued reveal and crop-retry runnables are cancelled, the retry budget is reset,
     * and a fresh reveal is scheduled. It runs on file changes, orientation changes, surface loss,
     * leaving and destroy.
     */
    private void beginDualPlaybackMask() {
        dualPlaybackMaskGeneration++;
        dualPlaybackCropRetryCount = 0;
        if (dualPlaybackContainer != null) {
            dualPlaybackContainer.removeCallbacks(dualPlaybackRevealRunnable);
            dualPlaybackContainer.removeCallbacks(dualPlaybackCropRetryRunnable);
        }
        setDualPlaybackMasked(true);
        scheduleDualPlaybackReveal();
    }

    /**
     * Queues one crop retry for the next animation frame, replacing any retry that is already
     * queued.
     */
    private void scheduleDualPlaybackCropRetry() {
        if (dualPlaybackContainer == null || !dualPlaybackContainer.isAttachedToWindow()) {
            return;
        }
        dualPlaybackContainer.removeCallbacks(dualPlaybackCropRetryRunnable);
        dualPlaybackContainer.postOnAnimation(dualPlaybackCropRetryRunnable);
    }

    /**
     * Sends both crops in one call. An identical pair that is already applied is skipped, unless a
     * surface callback has cleared submittedPlaybackCropValid. A success records the pair and
     * cancels retries, and a failure queues a retry on the next frame.
     */
    private void submitDualPlaybackCrops(@NonNull Rect topCrop, @NonNull Rect bottomCrop, @NonNull String reason) {
        if (submittedPlaybackCropValid
                && submittedPlaybackTopCrop.equals(topCrop)
                && submittedPlaybackBottomCrop.equals(bottomCrop)) {
            return;
        }
        boolean applied = SurfaceViewWeb.setSurfaceCrops(
                nax_ap,
                topCrop,
                nax_ap_bottom,
                bottomCrop);
        Log.i(PLAYBACK_DIAG_TAG, "crop pair "
                + (applied ? "applied" : "failed")
                + " reason=" + reason
                + " top=" + topCrop
                + " bottom=" + bottomCrop);
        if (applied) {
            submittedPlaybackTopCrop.set(topCrop);
            submittedPlaybackBottomCrop.set(bottomCrop);
            submittedPlaybackCropValid = true;
            dualPlaybackCropRetryCount = 0;
            if (dualPlaybackContainer != null) {
                dualPlaybackContainer.removeCallbacks(dualPlaybackCropRetryRunnable);
            }
        } else {
            scheduleDualPlaybackCropRetry();
        }
    }

    /**
     * Labels each slot with the camera it shows, A for camera 0 and B for camera 1, so the labels
     * swap when landscape panes are switched.
     */
    private void updatePlaybackCameraLabels() {
        if (tvDualPlaybackLabelTop != null) {
            tvDualPlaybackLabelTop.setText(cameraForSlot(VIDEO_PANE_TOP) == 0 ? "A" : "B");
        }
        if (tvDualPlaybackLabelBottom != null) {
            tvDualPlaybackLabelBottom.setText(cameraForSlot(VIDEO_PANE_BOTTOM) == 0 ? "A" : "B");
        }
    }

    @Nullable
    private Rect applyDualSurfaceCropGeometry(
            FrameLayout pane,
            SurfaceViewWeb surfaceView,
            boolean pictureView) {
        if (!pane.isAttachedToWindow()
                || !surfaceView.isAttachedToWindow()) {
            return null;
        }

        int paneWidth = pane.getWidth() - pane.getPaddingLeft() - pane.getPaddingRight();
        int paneHeight = pane.getHeight() - pane.getPaddingTop() - pane.getPaddingBottom();
        if (paneWidth <= 0 || paneHeight <= 0) {
            return null;
        }

        int visiblePaneWidth = paneWidth;
        int visiblePaneHeight = paneHeight;
        // In portrait the visible picture is the largest 16:9 box in the pane. For a 1080×598
        // pane, the height 608 is too tall, so the box becomes 1063×598.
        if (!isScreenChangeHorizontal) {
            visiblePaneHeight = Math.round(paneWidth * 9f / 16f);
            if (visiblePaneHeight > paneHeight) {
                visiblePaneHeight = paneHeight;
                visiblePaneWidth = Math.round(paneHeight * 16f / 9f);
            }
        }

        // The surface height is two pictures plus 16 px, and at least 16. For the 598 px box that
        // is 1212 px, or 606 px per picture.
        int surfaceWidth = Math.max(1, visiblePaneWidth);
        int surfaceHeight = Math.max(16, visiblePaneHeight * 2 + 16);
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // Layout params are written only when they differ, which avoids starting a layout pass
        // that would schedule this method again.
        if (layoutParams.width != surfaceWidth
                || layoutParams.height != surfaceHeight
                || layoutParams.gravity != (Gravity.TOP | Gravity.CENTER_HORIZONTAL)) {
            layoutParams.width = surfaceWidth;
            layoutParams.height = surfaceHeight;
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            surfaceView.setLayoutParams(layoutParams);
        }

        // Centres one picture vertically in the pane and shifts up by a further picture height for
        // the lower picture. With a 598 px pane and 606 px pictures, that is −4 px for the upper
        // picture and −610 px for the lower one.
        int pictureHeight = Math.max(1, surfaceHeight / 2);
        float targetTranslationY = (paneHeight - pictureHeight) / 2f - (pictureView ? pictureHeight : 0);
        if (Math.abs(surfaceView.getTranslationY() - targetTranslationY) > 0.5f) {
            surfaceView.setTranslationY(targetTranslationY);
        }

        // The crop covers one pane height starting at the chosen picture, for example (0, 606,
        // 1063, 1204) for the lower picture above.
        int top = pictureView ? pictureHeight : 0;
        return new Rect(0, top, surfaceWidth, top + paneHeight);
    }

    /**
     * In landscape, places the matching transparent hit view exactly over the inset pane, so a tap
     * there reaches switchFullscreenPane. The other hit view is hidden. In portrait, or when no
     * inset slot is given, both are hidden.
     */
    private void updatePlaybackFullscreenHitTarget(int insetPane) {
        if (dualFullscreenTopHit == null || dualFullscreenBottomHit == null) {
            return;
        }
        if (!isScreenChangeHorizontal
                || dualPlaybackContainer == null
                || rl_manage_top == null
                || insetPane < 0) {
            dualFullscreenTopHit.setVisibility(View.GONE);
            dualFullscreenBottomHit.setVisibility(View.GONE);
            return;
        }

        View panelView = insetPane == VIDEO_PANE_TOP ? dualPreviewTop : dualPreviewBottom;
        View hitView = insetPane == VIDEO_PANE_TOP ? dualFullscreenTopHit : dualFullscreenBottomHit;
        View disableHitView = insetPane == VIDEO_PANE_TOP ? dualFullscreenBottomHit : dualFullscreenTopHit;
        if (panelView == null || panelView.getWidth() <= 0 || panelView.getHeight() <= 0) {
            return;
        }

        // Margins are the pane's window position minus rl_manage_top's window position, so the hit
        // view is placed in coordinates measured from that bar.
        int[] panelLocation = new int[2];
        int[] titleBarLocation = new int[2];
        panelView.getLocationInWindow(panelLocation);
        rl_manage_top.getLocationInWindow(titleBarLocation);

        // hit视图直接覆盖小窗面板
        ViewGroup.LayoutParams lp = hitView.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams;
        if (lp instanceof RelativeLayout.LayoutParams) {
            layoutParams = (RelativeLayout.LayoutParams) lp;
        } else {
            layoutParams = new RelativeLayout.LayoutParams(panelView.getWidth(), panelView.getHeight());
        }
        layoutParams.width = panelView.getWidth();
        layoutParams.height = panelView.getHeight();
        layoutParams.leftMargin = panelLocation[0] - titleBarLocation[0];
        layoutParams.topMargin = panelLocation[1] - titleBarLocation[1];
        layoutParams.rightMargin = 0;
        layoutParams.bottomMargin = 0;
        hitView.setLayoutParams(layoutParams);
        hitView.setVisibility(View.VISIBLE);
        disableHitView.setVisibility(View.GONE);
        hitView.bringToFront();
    }

    /**
     * Landscape only. The tapped slot's camera becomes the full-screen camera. Tapping the full
     * pane changes nothing, while tapping the inset swaps the two cameras. For example, with
     * fullscreenPane 0, a bottom tap sets it to 1.
     */
    private void switchFullscreenPane(int targetPane) {
        if (!isScreenChangeHorizontal || dualPlaybackContainer == null) {
            return;
        }

        int pane = cameraForSlot(targetPane);
        if (pane == fullscreenPane) {
            return;
        }

        fullscreenPane = pane;
        scheduleDualPlaybackLayout();
    }

    /**
     * The top slot shows fullscreenPane, and the bottom slot shows the other camera.
     */
    private int cameraForSlot(int paneIndex) {
        return paneIndex == VIDEO_PANE_TOP
                ? fullscreenPane
                : (fullscreenPane == VIDEO_PANE_TOP ? VIDEO_PANE_BOTTOM : VIDEO_PANE_TOP);
    }

    /**
     * Posts at most one applyDualPlaybackLayout at a time. If the post is rejected, the flag is
     * cleared so a later call can try again.
     */
    private void scheduleDualPlaybackLayout() {
        if (dualPlaybackContainer == null || dualPlaybackLayoutPending) {
            return;
        }
        dualPlaybackLayoutPending = true;
        if (!dualPlaybackContainer.post(() -> {
            dualPlaybackLayoutPending = false;
            applyDualPlaybackLayout();
        })) {
            dualPlaybackLayoutPending = false;
        }
    }

    /**
     * Clipping is turned on because the surface is taller than its pane and shifted by
     * translation. Layout changes of either view schedule one shared layout, and the initial post
     * covers panes that are already laid out.
     */
    private void bindDualSurfaceCrop(
            @Nullable FrameLayout pane,
            @Nullable SurfaceViewWeb surfaceView,
            boolean pictureView) {
        if (pane == null || surfaceView == null) {
            return;
        }
        pane.setClipChildren(true);
        pane.setClipToPadding(true);
        pane.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                scheduleDualPlaybackLayout());
        surfaceView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                scheduleDualPlaybackLayout());
        pane.post(this::scheduleDualPlaybackLayout);
    }

    @Override
    public void initView() {

        // The mask starts before the surface callbacks are registered, so both surfaces begin
        // transparent.
        nax_ap = findView(R.id.nax_ap);
        nax_ap_bottom = findView(R.id.nax_ap_bottom);
        beginDualPlaybackMask();
        if (nax_ap != null) {
            nax_ap.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(@NonNull SurfaceHolder holder) {
                    // A new or resized surface needs the crop pair sent again, even if the rects
                    // are unchanged, and the reveal wait restarts.
                    submittedPlaybackCropValid = false;
                    scheduleDualPlaybackReveal();
                }

                @Override
                public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                    submittedPlaybackCropValid = false;
                    scheduleDualPlaybackReveal();
                }

                @Override
                public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                    // A lost surface starts a new masking round, so the pane stays hidden until a
                    // replacement surface is ready.
                    beginDualPlaybackMask();
                }
            });
        }
        if (nax_ap_bottom != null) {
            nax_ap_bottom.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(@NonNull SurfaceHolder holder) {
                    submittedPlaybackCropValid = false;
                    scheduleDualPlaybackReveal();
                }

                @Override
                public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                    submittedPlaybackCropValid = false;
                    scheduleDualPlaybackReveal();
                }

                @Override
                public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                    beginDualPlaybackMask();
                }
            });
        }
        // Both surfaces use the media-overlay layer.
        if (nax_ap != null) {
            nax_ap.setZOrderMediaOverlay(true);
        }
        if (nax_ap_bottom != null) {
            nax_ap_bottom.setZOrderMediaOverlay(true);
        }
        dualPlaybackContainer = findView(R.id.dual_playback_container);
        dualPreviewTop = findView(R.id.fl_dual_preview_top);
        dualPreviewBottom = findView(R.id.fl_dual_preview_bottom);
        if (dualPreviewTop != null) {
            dualPreviewTop.setClickable(true);
            dualPreviewTop.setOnClickListener(v -> switchFullscreenPane(VIDEO_PANE_TOP));
        }
        if (dualPreviewBottom != null) {
            dualPreviewBottom.setClickable(true);
            dualPreviewBottom.setOnClickListener(v -> switchFullscreenPane(VIDEO_PANE_BOTTOM));
        }
        if (dualPlaybackContainer != null) {
            dualPlaybackContainer.setClipChildren(true);
            // Any change to the container's own bounds reapplies the pane layout after that layout
            // pass.
            dualPlaybackContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    dualPlaybackContainer.post(this::applyDualPlaybackLayout));
            // 初始化为竖屏双分屏高度
            ViewGroup.LayoutParams playbackLp = dualPlaybackContainer.getLayoutParams();
            playbackLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Starts the container at the portrait two-pane height and stores it in height for
            // setScreen.
            playbackLp.height = getPortraitPreviewHeight();
            dualPlaybackContainer.setLayoutParams(playbackLp);
            height = playbackLp.height;
            dualPlaybackContainer.post(this::applyDualPlaybackLayout);
        }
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
        dualFullscreenTopHit = findView(R.id.v_dual_playback_fullscreen_top);
        dualFullscreenBottomHit = findView(R.id.v_dual_playback_fullscreen_bottom);
        tvDualPlaybackLabelTop = findView(R.id.tv_dual_playback_label_top);
        tvDualPlaybackLabelBottom = findView(R.id.tv_dual_playback_label_bottom);
        skv_loading = findView(R.id.skv_loading);

        tv_select_time = findView(R.id.tv_select_time);
        // Raises the controls as soon as they are found, before any orientation change.
        applyPlaybackControlsElevation();

        dateSelectTV.setOnClickListener(this);
        backLiveTV.setOnClickListener(this);
        downloadFileTV.setOnClickListener(this);
        btn_zoom_in.setOnClickListener(this);
        btn_zoom_out.setOnClickListener(this);

        iv_ic_play.setOnClickListener(this);
        iv_ic_fullscreen.setOnClickListener(this);
        iv_device_back.setOnClickListener(this);

        rl_manage_top.setOnClickListener(this);
        if (dualFullscreenTopHit != null) {
            dualFullscreenTopHit.setOnClickListener(v -> switchFullscreenPane(VIDEO_PANE_TOP));
        }
        if (dualFullscreenBottomHit != null) {
            dualFullscreenBottomHit.setOnClickListener(v -> switchFullscreenPane(VIDEO_PANE_BOTTOM));
        }

        // The layout must be complete before initData runs, because initData attaches the WebRTC
        // views to nax_ap and nax_ap_bottom.
        setHideColorBar(com.welnolor.sdk.R.color.white);

        rl_title_bar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        tv_device_name = (TextView) findViewById(R.id.tv_device_name);//设备名字
        findViewById(R.id.iv_device_back1).setOnClickListener(this);
        iv_dev_voice = (ImageView) findViewById(R.id.iv_dev_voice);
        iv_dev_voice.setSelected(false);
        iv_play_rate = (ImageView) findViewById(R.id.iv_play_rate);
        iv_dev_fullscreen = (ImageView) findViewById(R.id.iv_dev_fullscreen);
        tv_play_rate = (TextView) findViewById(R.id.tv_play_rate);
        iv_dev_voice.setOnClickListener(this);
        iv_dev_fullscreen.setOnClickListener(this);
        iv_play_rate.setOnClickListener(this);
        stripPickerView = findView(R.id.stripPickerView);
        tv_playback_all = findView(R.id.tv_playback_all);
        fragmentView_All = findView(R.id.fragmentView_All);
        iv_playback_date = findView(R.id.iv_playback_date);
        tv_playback_all.setOnClickListener(this);
        iv_playback_date.setOnClickListener(this);

        // 改走原生webrtc回放拉流方式
        PeerConnectionClient.instance().beginDualVideoSourceSwitch(2);

        // The top pane starts on the upper picture and the bottom pane on the lower one.
        bindDualSurfaceCrop(dualPreviewTop, nax_ap, false);
        bindDualSurfaceCrop(dualPreviewBottom, nax_ap_bottom, true);
    }

    /**
     * Handles all button taps. The voice toggle only works while playing and posts
     * "event_device_webrtc_v_voice" with 1 for on and 0 for off. Both back buttons show the return
     * prompt in portrait and return to portrait in landscape.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v, int childVPosition) {
        switch (v.getId()) {
            case R.id.iv_dev_voice:
                if (isPlay) {
                    boolean voice = !iv_dev_voice.isSelected();
                    if (voice) {
                        EventBus.getDefault().post(new AnyEventType("event_device_webrtc_v_voice", 1, 0 + ""));
                    } else {
                        EventBus.getDefault().post(new AnyEventType("event_device_webrtc_v_voice", 0, 0 + ""));
                    }
                    iv_dev_voice.setSelected(voice);
                }
                break;
            case R.id.iv_ic_play:
                if (isPlay) {
                    pause();
                } else {
                    start();
                }
                break;
            // Switches between the ruler container and the full grid container and updates the
            // button text to match.
            case R.id.tv_playback_all:
                if (fragmentView.getVisibility() == View.VISIBLE) {
                    fragmentView.setVisibility(View.GONE);
                    fragmentView_All.setVisibility(View.VISIBLE);
                    // 设置文本
                    tv_playback_all.setText(getResources().getString(R.string.NAX_text_438));
                } else {
                    fragmentView.setVisibility(View.VISIBLE);
                    fragmentView_All.setVisibility(View.GONE);
                    // 设置文本
                    tv_playback_all.setText(getResources().getString(R.string.NAX_text_437));
                }

                break;
            case R.id.iv_play_rate:
                showPickerDialog();
                break;
            case R.id.iv_playback_date:
                showDateSelect(selectDate);
                break;
            case R.id.iv_ic_fullscreen:
                setScreen();
                break;
            case R.id.iv_dev_fullscreen:
                setScreen();
                break;
            case R.id.rl_manage_top://缩起设置
                translationManageCfgY();
                break;
            case R.id.iv_device_back:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    showBack(11);
                } else {
                    setScreen();
                }
                break;

            case R.id.iv_device_back1:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    showBack(11);
                } else {
                    setScreen();
                }
                break;

            // While the grid is showing, zoom-in does nothing and zoom-out brings the ruler back
            // instead of zooming.
            case R.id.btn_zoom_in:
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    return;
                }
                // 加
                timeRuleView.zoomIn();
                break;

            case R.id.btn_zoom_out:
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    timeRuleView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    return;
                }
                // 减
                timeRuleView.zoomOut();
                break;

            case R.id.tv_back_live:
                showBack(11);
                break;

            case R.id.download_file:
                // Config.notDoubleChick guards against a second tap opening the download page
                // twice.
                if (Config.notDoubleChick()) {
                    fileDown();
                }
                break;

        }
    }

    @Override
    public void onItemClick(String fileName) {
        getSdcardMediaInfo(fileName);
        try {
            int hour = Integer.parseInt(fileName.substring(fileName.length() - 4, fileName.length() - 2));
            int minute = Integer.parseInt(fileName.substring(fileName.length() - 2));
            setTimeRuleCurrentTime(hour * 3600 + minute * 60);
        } catch (Exception ignored) {
        }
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
    @RequiresApi(api = 30)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 110) {
            boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != 0) {
                    granted = false;
                }
            }
            if (granted) {
                fileDown();
            } else {
                ToaskUtil.show(this, R.string.ADD_doPermission);
            }
        }
    }

    /**
     * Moves the ruler to the reply's hour and minute. Empty values or values outside 0–23 and 0–59
     * are ignored. A non-numeric value throws, and the v_time handler swallows that.
     */
    private void updateTimeRuleByReplayTime(@Nullable DcMsgDataBean.ReplayTimeBean replayTimeBean) {
        if (null == replayTimeBean) {
            return;
        }
        if (StringUtil.isEmpty(replayTimeBean.getHour()) || StringUtil.isEmpty(replayTimeBean.getMin())) {
            return;
        }
        int timeRuleHour = Integer.parseInt(replayTimeBean.getHour());
        int timeRuleMin = Integer.parseInt(replayTimeBean.getMin());
        if (timeRuleHour < 0 || timeRuleHour >= 24 || timeRuleMin < 0 || timeRuleMin >= 60) {
            return;
        }
        setTimeRuleCurrentTime(timeRuleHour * 3600 + timeRuleMin * 60);
    }

    /**
     * Skips values equal to the last one, so repeated time ticks within the same minute do not
     * push the ruler again.
     */
    private void setTimeRuleCurrentTime(int currentSeconds) {
        if (null == timeRuleView || timeRuleCurrentTime == currentSeconds) {
            return;
        }
        timeRuleCurrentTime = currentSeconds;
        timeRuleView.setCurrentTime(currentSeconds);
    }

    /**
     * Attached once. The touch listener only observes, returning false so scrolling and taps still
     * work. The scroll listener keeps the date label in step with the first visible item.
     */
    private void bindLoadMoreListener() {
        if (hasLoadMoreListener || null == recyclerView) {
            return;
        }
        hasLoadMoreListener = true;
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                handleLoadMorePull(rv, e);
                return false;
            }
        });
        // 滚动时按第一个可见条目同步显示日期
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                syncShowDateByVisibleItem();
            }
        });
    }

    /**
     * Gathers upward finger travel only while the grid is already at its bottom. Any downward
     * move, or a move while more can scroll, resets it. On release the gathered distance is
     * compared with the trigger; at density 3, three 100 px moves at the bottom give 300 ≥ 288 and
     * load more.
     */
    private void handleLoadMorePull(@Nullable RecyclerView rv, @Nullable MotionEvent e) {
        if (null == rv || null == e) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                loadMoreLastTouchY = e.getY();
                loadMorePullUpDistancePx = 0f;
                break;
            case MotionEvent.ACTION_MOVE:
                float currentTouchY = e.getY();
                float deltaY = loadMoreLastTouchY - currentTouchY;
                loadMoreLastTouchY = currentTouchY;
                if (deltaY > 0 && !rv.canScrollVertically(1)) {
                    loadMorePullUpDistancePx += deltaY;
                } else if (deltaY >= 0 && !rv.canScrollVertically(1)) {
                    // 到底且没有位移时保留已累计的上拉距离
                } else {
                    loadMorePullUpDistancePx = 0f;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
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
     * Asks for the next unloaded date. The markers are set before the request so the list handler
     * knows to merge the reply. getSdcardMediaList clears them again if its tap guard refuses.
     */
    private void tryLoadMoreDate() {
        if (isLoadingMore) {
            return;
        }
        if (null == selectablelist || selectablelist.isEmpty()) {
            return;
        }

        String nextDate = findNextUnloadedDate();
        if (StringUtil.isEmpty(nextDate)) {
            return;
        }

        isLoadingMore = true;
        isLoadMoreMode = true;
        pendingLoadDate = nextDate;
        getSdcardMediaList(nextDate);
    }

    @Nullable
    private String findNextUnloadedDate() {
        if (null == selectablelist || selectablelist.isEmpty()) {
            return null;
        }
        int size = selectablelist.size();
        int currentIndex = selectablelist.indexOf(selectDate);
        if (currentIndex < 0 || currentIndex >= size) {
            currentIndex = -1;
        }
        for (int offset = 1; offset <= size; offset++) {
            int index = (currentIndex + offset) % size;
            String date = selectablelist.get(index);
            if (!StringUtil.isEmpty(date) && !loadedDateSet.contains(date)) {
                return date;
            }
        }
        return null;
    }

    /**
     * A fresh load forgets merged dates and pending pulls. selectDate is set before the request,
     * so later pulls walk from the new date.
     */
    private void startFreshDateLoad(@Nullable String date) {
        resetLoadMoreState();
        loadedDateSet.clear();
        selectDate = date;
        getSdcardMediaList(date);
    }

    @Nullable
    private String resolveTimelineTargetDate() {
        if (null != showTimeTV) {
            String date = String.valueOf(showTimeTV.getText()).trim();
            if (isValidDate(date)) {
                return date;
            }
        }
        if (isValidDate(selectDate)) {
            return selectDate;
        }
        if (!StringUtil.isEmpty(fileName) && fileName.length() >= 8) {
            String date = fileName.substring(0, 8);
            if (isValidDate(date)) {
                return date;
            }
        }
        return "";
    }

    /**
     * Turns "HHmm" into minutes of the day, for example "0930" → 570. Anything that is not four
     * digits, or that has hour > 23 or minute > 59 such as "2460", gives -1.
     */
    private int parseHHmmToMinutes(@Nullable String hhmm) {
        if (null == hhmm || hhmm.length() != 4) {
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
     * A date is valid when it is eight digits forming a real calendar day.
     */
    private boolean isValidDate(@Nullable String date) {
        return parseDateToEpochDay(date) != Long.MIN_VALUE;
    }

    @Nullable
    private String findClosestPlaybackFile(@Nullable String hhmm, int maxDiffMinutes) {
        if (null == fileNameList || fileNameList.isEmpty()) {
            return null;
        }
        int targetMinutes = parseHHmmToMinutes(hhmm);
        if (targetMinutes < 0) {
            return null;
        }

        String targetDate = resolveTimelineTargetDate();
        String expectedFileName = "";
        if (isValidDate(targetDate)) {
            expectedFileName = targetDate + hhmm;
        }
        long targetEpochDay = parseDateToEpochDay(targetDate);
        String fallbackFile = null;
        String nearbyFile = null;
        int minDiff = Integer.MAX_VALUE;
        long bestDayDiff = Long.MAX_VALUE;
        int bestTimeDiff = Integer.MAX_VALUE;
        for (String name : fileNameList) {
            if (name == null || name.length() < 12) {
                continue;
            }
            String fileDate = name.substring(0, 8);
            String fileHHmm = name.substring(name.length() - 4);
            int fileMinutes = parseHHmmToMinutes(fileHHmm);
            if (fileMinutes < 0) {
                continue;
            }

            if (!StringUtil.isEmpty(expectedFileName) && expectedFileName.equals(name)) {
                return name;
            }

            // Gaps are on one day's clock and are not wrapped across midnight, so 23:58 and 00:02
            // are 1436 minutes apart.
            int timeDiff = Math.abs(targetMinutes - fileMinutes);
            if (!StringUtil.isEmpty(targetDate) && targetDate.equals(fileDate) && timeDiff <= maxDiffMinutes) {
                if (timeDiff < minDiff) {
                    minDiff = timeDiff;
                    nearbyFile = name;
                }
            }

            // Without a valid target date every file counts as the same day, so only the time gap
            // decides the fallback. With one, files whose own date does not parse are left out of
            // the fallback.
            long dayDiff = 0L;
            if (targetEpochDay != Long.MIN_VALUE) {
                long fileEpochDay = parseDateToEpochDay(fileDate);
                if (fileEpochDay != Long.MIN_VALUE) {
                    dayDiff = Math.abs(fileEpochDay - targetEpochDay);
                } else {
                    continue;
                }
            }
            if (dayDiff < bestDayDiff || (dayDiff == bestDayDiff && timeDiff < bestTimeDiff)) {
                bestDayDiff = dayDiff;
                bestTimeDiff = timeDiff;
                fallbackFile = name;
            }
        }
        if (nearbyFile != null) {
            return nearbyFile;
        }
        if (fallbackFile != null) {
            Log.e("TAGTime", "onTimeReleased fallback nearest date file, dayDelta: "
                    + bestDayDiff + ", timeDelta(min): " + bestTimeDiff);
        }
        return fallbackFile;
    }

    /**
     * Returns a new list that keeps the first list's order followed by the second's new entries,
     * dropping empty names and duplicates.
     */
    private List<String> mergeFileNameList(@Nullable List<String> first, @Nullable List<String> second) {
        List<String> merged = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (first != null) {
            for (String name : first) {
                if (!StringUtil.isEmpty(name) && seen.add(name)) {
                    merged.add(name);
                }
            }
        }
        if (second != null) {
            for (String name : second) {
                if (!StringUtil.isEmpty(name) && seen.add(name)) {
                    merged.add(name);
                }
            }
        }
        return merged;
    }

    /**
     * Converts yyyyMMdd to a day count from the local midnight timestamp, or returns
     * Long.MIN_VALUE. The calendar is non-lenient, so an impossible date such as February 29 in a
     * non-leap year throws and is rejected.
     */
    private long parseDateToEpochDay(@Nullable String date) {
        if (null == date || date.length() != 8) {
            return Long.MIN_VALUE;
        }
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
            calendar.setLenient(false);
            calendar.clear();
            calendar.set(year, month - 1, day, 0, 0, 0);
            return calendar.getTimeInMillis() / MILLIS_PER_DAY;
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * 设置竖屏和横屏切换
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void setScreen() {
        Configuration mConf = getResources().getConfiguration();
        // Treats the screen as landscape if the flag is set or the device is already landscape, so
        // a device rotated by hand is still taken back to portrait.
        if (isScreenChangeHorizontal || mConf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isScreenChangeHorizontal = false;
            // Masks before the orientation change, so neither pane shows stale geometry until the
            // new layout is cropped.
            beginDualPlaybackMask();
            setShowColorBar(com.welnolor.sdk.R.color.white);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//显示竖屏
            ViewGroup.LayoutParams playbackLp = dualPlaybackContainer.getLayoutParams();
            playbackLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Restores the portrait height saved when landscape was entered.
            playbackLp.height = height;
            dualPlaybackContainer.setLayoutParams(playbackLp);
            fragmentView.setVisibility(View.VISIBLE);
            iv_device_back.setVisibility(View.GONE);
            tv_select_time.setVisibility(View.GONE);
            rl_title_bar.setVisibility(View.VISIBLE);
            iv_ic_fullscreen.setVisibility(View.INVISIBLE);
            tv_playback_all.setVisibility(View.VISIBLE);

            resetPlaybackControlsState();
            // The layout is posted so it runs after the new container params are applied.
            dualPlaybackContainer.post(this::scheduleDualPlaybackLayout);

        } else {
            isScreenChangeHorizontal = true;
            beginDualPlaybackMask();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//显示横屏
            setHideBar(false);
            fragmentView.setVisibility(View.GONE);
            // Remembers the current portrait height before the container switches to filling the
            // screen.
            int fullHeight = dualPlaybackContainer == null
                    ? 0
                    : dualPlaybackContainer.getHeight();
            if (fullHeight > 0) {
                height = fullHeight;
            }
            ViewGroup.LayoutParams playbackLp = dualPlaybackContainer.getLayoutParams();
            playbackLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            playbackLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dualPlaybackContainer.setLayoutParams(playbackLp);
            iv_device_back.setVisibility(View.VISIBLE);
            tv_select_time.setVisibility(View.VISIBLE);
            rl_title_bar.setVisibility(View.GONE);

            iv_ic_fullscreen.setVisibility(View.VISIBLE);
            tv_playback_all.setVisibility(View.GONE);

            resetPlaybackControlsState();
            dualPlaybackContainer.post(this::scheduleDualPlaybackLayout);

        }
    }

    /**
     * 返回前弹框提醒
     */
    private void showBack(int msgId) {
        // Shows the confirmation dialog with msgId passed as its text argument. Cancel only closes
        // it. Confirm masks the panes, switches the dual source back to 1, returns RESULT_OK and
        // finishes.
        int msg = msgId;
        tipHomeCommonDialog = new TipHomeCommonDialog(this, "" + msg);
        tipHomeCommonDialog.show();
        if (tipHomeCommonDialog != null && tipHomeCommonDialog.getWindow() != null) {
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
                    // 直接回预览时切回双目1
                    beginDualPlaybackMask();
                    PeerConnectionClient.instance().beginDualVideoSourceSwitch(1);
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }


    /**
     * 收起/展开回放控制栏
     */
    private void translationManageCfgY() {
        // Collapsing hides the control bar at once and slides the back button and the file label
        // up 200 px over 500 ms. Expanding shows the bar and slides them back to 1 px. Any running
        // bar animation is cancelled first.
        float toY;
        boolean isShow;
        if (isCfgOpen) {
            toY = -200;
            isShow = false;
        } else {
            toY = 1;
            isShow = true;
        }

        if (rl_device_cfg != null) {
            rl_device_cfg.animate().cancel();
            rl_device_cfg.setTranslationY(0F);
            rl_device_cfg.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        }

        iv_device_back.animate().translationY(toY).setDuration(500).start();
        tv_select_time.animate().translationY(toY).setDuration(500).start();
        isCfgOpen = isShow;
    }

    /**
     * After an orientation change, cancels running animations, clears the offsets, re-raises the
     * controls and marks them expanded.
     */
    private void resetPlaybackControlsState() {
        if (rl_device_cfg != null) {
            rl_device_cfg.animate().cancel();
            rl_device_cfg.setTranslationY(0F);
            rl_device_cfg.setVisibility(View.VISIBLE);
        }
        if (iv_device_back != null) {
            iv_device_back.animate().cancel();
            iv_device_back.setTranslationY(0F);
        }
        if (tv_select_time != null) {
            tv_select_time.animate().cancel();
            tv_select_time.setTranslationY(0F);
        }
        applyPlaybackControlsElevation();
        isCfgOpen = true;
    }

    /**
     * Puts the controls and labels at a translation Z of 100.
     */
    private void applyPlaybackControlsElevation() {
        if (rl_device_cfg != null) {
            rl_device_cfg.setTranslationZ(PLAYBACK_CONTROLS_TRANSLATION_Z);
        }
        if (rl_manage_top != null) {
            rl_manage_top.setTranslationZ(PLAYBACK_CONTROLS_TRANSLATION_Z);
        }
        if (tvDualPlaybackLabelTop != null) {
            tvDualPlaybackLabelTop.setTranslationZ(PLAYBACK_CONTROLS_TRANSLATION_Z);
        }
        if (tvDualPlaybackLabelBottom != null) {
            tvDualPlaybackLabelBottom.setTranslationZ(PLAYBACK_CONTROLS_TRANSLATION_Z);
        }
    }

    /**
     * Uses the shorter screen side as the width, so the result is the same whether this is called
     * in portrait or landscape. It is capped at the screen height minus 58 dp. At 1080×2400 and
     * density 3 it gives min(1215, 2226) = 1215.
     */
    private int getPortraitPreviewHeight() {
        int screenWidth = Math.max(1, Math.min(Config.getScreenWidth(this), Config.getScreenHeight(this)));
        int naturalHeight = calculateDualPreviewHeight(screenWidth);
        int availableHeight = Math.max(1, Config.getScreenHeight(this) - dpToPx(58));
        return Math.min(naturalHeight, availableHeight);
    }

    /**
     * A non-positive width falls back to 1440. Otherwise the width is scaled by 1440/1280, for
     * example 1080 → 1215.
     */
    private int calculateDualPreviewHeight(int width) {
        if (width <= 0) {
            return DUAL_VIDEO_HEIGHT;
        }
        return Math.max(1, Math.round(width * ((float) DUAL_VIDEO_HEIGHT / DUAL_VIDEO_WIDTH)));
    }

    @SuppressLint("NotifyDataSetChanged")
    private void getSdcardMediaInfo(String mFileName) {
        // Null, or the file already playing, is ignored, so a tap or ruler release that lands on
        // the current file does nothing.
        if (mFileName == null || mFileName.equals(fileName)) {
            return;
        }

        fileName = mFileName;
        // Masks, shows the spinner, marks only the matching grid item, and asks RtcData to play
        // the file from offset 0.
        beginDualPlaybackMask();
        skv_loading.setVisibility(View.VISIBLE);
        if (fileNameBean == null || fileNameBean.isEmpty()) {
        } else {
            for (DevicePlaybackBean item : fileNameBean) {
                item.setCheck(item.getFileName().equals(mFileName));
            }
            adapter.notifyDataSetChanged();
        }
        RtcData.SetReplay(0, mFileName);
        isPlay = true;
        tv_select_time.setText(mFileName);
    }

    /**
     * Returns the checked grid item, or else the playing file name, or null when neither exists.
     * initRecyclerView uses this to keep the highlight when it rebuilds the grid.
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
     * Records the state, swaps the play icon, and sends the pause flag as the opposite of isPlay.
     */
    private void pause() {
        isPlay = false;
        iv_ic_play.setBackgroundResource(R.mipmap.ic_play);

        RtcData.SetReplayPause(!isPlay);
    }

    private void start() {
        isPlay = true;
        iv_ic_play.setBackgroundResource(R.mipmap.ic_pause);

        RtcData.SetReplayPause(!isPlay);
    }


    /**
     * Requests one day's recording list. When Config.notPlayDoubleChick refuses, the load-more
     * markers are cleared so a pull is not left waiting. The progress dialog is closed by the list
     * handler, and the date label shows the requested date.
     */
    private void getSdcardMediaList(String searchDate) {
        if (searchDate == null) {
            return;
        }
        if (!Config.notPlayDoubleChick()) {
            resetLoadMoreState();
            return;
        }
        showProgressDialog(getString(R.string.view_video_ap_45));
        showTimeTV.setText(searchDate);
        RtcData.GetReplayVideo(searchDate);
    }


    /**
     * Rebuilds the grid items from fileNameList, marking reminder files with play type 1 and
     * keeping the previous selection checked. The layout manager and adapter are created on first
     * use and reused afterwards.
     */
    private void initRecyclerView() {
        String targetFileName = getSelectedFileName();

        if (fileNameBean == null) {
            fileNameBean = new ArrayList<>();
        } else {
            fileNameBean.clear();
        }

        movePlayList = fileMoveList == null ? new HashSet<>() : new HashSet<>(fileMoveList);

        if (fileNameList != null && !fileNameList.isEmpty()) {
            for (String name : fileNameList) {
                DevicePlaybackBean bean = new DevicePlaybackBean();
                bean.setPlayType(movePlayList.contains(name) ? 1 : 0);
                boolean isChecked = name.equals(targetFileName);
                bean.setCheck(isChecked);
                bean.setFileName(name);
                fileNameBean.add(bean);
            }
        }
        if (recyclerView.getLayoutManager() == null) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
            recyclerView.setLayoutManager(gridLayoutManager);
        }
        bindLoadMoreListener();

        if (null == adapter) {
            adapter = new VideoPlaybackAdapter(fileNameBean, this, this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Posted so the date label is synced after the rebuilt grid has been laid out.
        recyclerView.post(this::syncShowDateByVisibleItem);
    }

    /**
     * Shows the date of the first visible grid item, taken from its first eight characters, and
     * skips the update when the label already shows it.
     */
    private void syncShowDateByVisibleItem() {
        if (null == recyclerView || null == showTimeTV) {
            return;
        }
        if (null == fileNameBean || fileNameBean.isEmpty()) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            return;
        }

        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
        int firstVisiblePos = gridLayoutManager.findFirstVisibleItemPosition();
        if (firstVisiblePos == RecyclerView.NO_POSITION || firstVisiblePos < 0 || firstVisiblePos >= fileNameBean.size()) {
            return;
        }

        DevicePlaybackBean firstVisibleItem = fileNameBean.get(firstVisiblePos);
        if (null == firstVisibleItem || StringUtil.isEmpty(firstVisibleItem.getFileName()) || firstVisibleItem.getFileName().length() < 8) {
            return;
        }

        String showDate = firstVisibleItem.getFileName().substring(0, 8);
        if (showDate.equals(showTimeTV.getText().toString())) {
            return;
        }
        showTimeTV.setText(showDate);
    }


    /**
     * Builds the ruler from the file names. Each file becomes a one-minute part; for example, hour
     * 14 minute 05 gives start 50700 s and end 50760 s. Move files become "start_end" keys in a
     * set. When no parts result, the full grid container is shown instead of the ruler.
     */
    private void initInfo(List<String> mFileNameList, List<String> mFileMoveList) {
        this.fileNameList = mFileNameList;
        this.fileMoveList = mFileMoveList;

        List<TimePart> timePartList = new ArrayList<>();
        Set<String> movePartList = new HashSet<>();

        if (this.fileNameList != null) {
            // 阶段1：按小时分组
            Map<Integer, List<String>> timePartMap = fileNameList.stream()
                    .collect(Collectors.groupingBy(
                            s -> Integer.parseInt(s.substring(s.length() - 4, s.length() - 2))
                    ));
            if (!timePartMap.isEmpty()) {
                // 阶段2：遍历每个小时分组，构建TimePart
                for (Map.Entry<Integer, List<String>> entry : timePartMap.entrySet()) {
                    List<String> entryFileNames = entry.getValue();
                    // 跳过空列表
                    if (entryFileNames == null || entryFileNames.isEmpty()) {
                        continue;
                    }
                    // 阶段3：提取分钟
                    List<Integer> allSecTimeInHour = new ArrayList<>();
                    for (String fileName : entryFileNames) {
                        try {
                            // 固定提取文件名第10-12位（分钟），跳过非数字字符
                            int secTime = Integer.parseInt(fileName.substring(10, 12));
                            allSecTimeInHour.add(secTime);
                        } catch (NumberFormatException e) {
                            continue;
                        }
                    }
                    // 阶段4：为每个分钟构建TimePart
                    if (!allSecTimeInHour.isEmpty()) {
                        for (int i = 0; i < allSecTimeInHour.size(); i++) {
                            TimePart timePart = new TimePart();
                            // 计算当前分钟段的起止时间（单位：秒）
                            int currentHour = entry.getKey();
                            int currentSec = Integer.parseInt(entry.getValue().get(i).substring(10, 12));
                            timePart.endTime = currentHour * 3600 + (currentSec + 1) * 60;
                            timePart.startTime = currentHour * 3600 + currentSec * 60;
                            timePartList.add(timePart);
                        }
                    }
                }

                // Move parts are only built when at least one hour group exists. They read the
                // hour from characters 8–9 and the minute from characters 10–11.
                if (fileMoveList != null && !fileMoveList.isEmpty()) {
                    for (int i = 0; i < fileMoveList.size(); i++) {
                        TimePart movePart = new TimePart();
                        // 计算当前分钟段的起止时间（单位：秒）
                        int currentHour = Integer.parseInt(fileMoveList.get(i).substring(8, 10));
                        int currentSec = Integer.parseInt(fileMoveList.get(i).substring(10, 12));
                        movePart.endTime = currentHour * 3600 + (currentSec + 1) * 60;
                        movePart.startTime = currentHour * 3600 + currentSec * 60;
                        String key = movePart.startTime + "_" + movePart.endTime;
                        movePartList.add(key);
                    }
                }
            }


            if (timePartList.isEmpty()) {
                fragmentView_All.setVisibility(View.VISIBLE);
                fragmentView.setVisibility(View.GONE);
            } else {
                timeRuleView.setTimePartList(timePartList);
                timeRuleView.setMovePartList(movePartList);
                timeRuleView.setOnScaleLimitListener(new TimeRuleHorizontaiView.OnScaleLimitListener() {
                    @Override
                    public void onReachMinScale() {
                        // 缩小到最小
                        if (Config.notDoubleChickV()) {
                            ToaskUtil.show(mContext, getString(R.string.NAX_text_280));
                        }
                    }

                    @Override
                    public void onReachMaxScale() {
                        // 放大到最大
                        if (Config.notDoubleChickV()) {
                            ToaskUtil.show(mContext, getString(R.string.NAX_text_281));
                        }
                    }
                });


                timeRuleView.setOnTimeChangedListener(new TimeRuleHorizontaiView.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(String currentTime) {

                    }

                    @Override
                    public void onTimeReleased(String currentTime) {
                        Log.e("TAGTime", "onTimeReleased: " + currentTime);
                        try {
                            String hhmm = currentTime.replace(":", ""); // "hhmm"
                            String fileName = findClosestPlaybackFile(hhmm, NEARBY_MATCH_MINUTES);
                            if (fileName != null) {
                                getSdcardMediaInfo(fileName);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
        initRecyclerView();
    }


    @Override
    protected void onPause() {
        // Turns the voice off while another page covers this one and remembers to turn it back on.
        // When the activity is finishing, the voice is left as it is.
        boolean voiceSelected = iv_dev_voice != null && iv_dev_voice.isSelected();
        boolean shouldStopVoice = !isFinishing() && voiceSelected;
        if (shouldStopVoice) {
            resumeVoiceAfterTransientPage = true;
            EventBus.getDefault().post(new AnyEventType("event_device_webrtc_v_voice", 0, 0 + ""));
        } else {
            resumeVoiceAfterTransientPage = false;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is read once and cleared. The voice resumes only if the voice button is still
        // selected.
        boolean shouldResumeVoice = resumeVoiceAfterTransientPage;
        resumeVoiceAfterTransientPage = false;
        if (shouldResumeVoice && iv_dev_voice != null && iv_dev_voice.isSelected()) {
            EventBus.getDefault().post(new AnyEventType("event_device_webrtc_v_voice", 1, 0 + ""));
        }
    }

    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        // Masks first, which also removes queued reveal and crop runnables from the container.
        // Cleanup errors are swallowed so that super.onDestroy still runs.
        beginDualPlaybackMask();
        try {
            if (null != launcher) {
                launcher.unregister();
                launcher = null;
            }
            if (null != naxWebRTCViewTop) {
                naxWebRTCViewTop.destroy();
                naxWebRTCViewTop = null;
            }
            if (null != naxWebRTCViewBottom) {
                naxWebRTCViewBottom.destroy();
                naxWebRTCViewBottom = null;
            }
            if (null != tipHomeCommonDialog && tipHomeCommonDialog.isShowing()) {
                tipHomeCommonDialog.dismiss();
                tipHomeCommonDialog = null;
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * 倍速控制
     */
    private void showPickerDialog() {

        // Six speed entries are built once, with values "0" to "5".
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
        // The wheel starts at index 1, the x1 entry, and moves to the entry whose value equals the
        // current label text.
        int currentItem = 1;
        String sp = tv_play_rate.getText().toString();
        for (int i = 0; i < mPickerList.size(); i++) {
            String ti = mPickerList.get(i).value;
            if (sp.equals(ti)) {
                // 找到匹配的值，记录索引
                currentItem = i;
                break;
            }
        }

        CustomPickerDialog dialog = new CustomPickerDialog(mContext, mPickerList, mPickerListener);
        dialog.show();
        dialog.setWheelPickerCurrentItem(currentItem);
    }


    /**
     * Needs the date list. The picked day is formatted as yyyyMMdd with zero-padded month and day
     * (month 3 becomes "03") and loaded fresh. The spinner is shown when something is playing.
     */
    private void showDateSelect(String dateTime) {
        if (Config.notDoubleChick()) {
            if (selectablelist == null) {
                return;
            }
            CalendarDialog calendarDialog = new CalendarDialog(this, selectablelist, dateTime);
            calendarDialog.setOnDateSelectedListener((year, month, day) -> {
                String date = year + (month < 10 ? "0" + month : "" + month) + (day < 10 ? "0" + day : "" + day);
                startFreshDateLoad(date);
                try {
                    if (isPlay && null != skv_loading) {
                        skv_loading.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            });
            calendarDialog.show();
        }
    }

    @Override
    public void initData() {
        // Reads the device JSON from the intent and closes with a toast if it does not parse. The
        // device code is used when the id is empty.
        String data = getIntent().getStringExtra("data");

        trackId = getIntent().getStringExtra("trackId");
        Gson gson = new Gson();
        deviceDataBean = gson.fromJson(data, DeviceListBean.DeviceDataBean.class);
        if (null == deviceDataBean) {
            ToaskUtil.show(this, getString(R.string.NAX_text_283));
            finish();
            return;
        }
        devId = deviceDataBean.getId();
        if (StringUtil.isEmpty(devId)) {
            devId = deviceDataBean.getDevicesCode();
        }
        // One WebRTC view is attached to each surface under its slot index.
        naxWebRTCViewTop = new NaxWebRTCView(this, devId, trackId, "0", nax_ap, VIDEO_PANE_TOP, 0, 720);
        naxWebRTCViewBottom = new NaxWebRTCView(this, devId, trackId, "0", nax_ap_bottom, VIDEO_PANE_BOTTOM, 720, 720);

        naxWebRTCViewTop.addEvent();   // 单独注册事件
        naxWebRTCViewBottom.addEvent();  // 单独注册事件

        nax_ap.setForceStretch(false);
        nax_ap_bottom.setForceStretch(false);

        // The play source is set to 2 before the replay index is requested.
        RtcData.SetPlaySrc(2);

        RtcData.GetReplayIdx();

        scheduleDualPlaybackReveal();

        if (null != deviceDataBean.getDevicesName()) {
            tv_device_name.setText(deviceDataBean.getDevicesName());
        }
        // Starts the ruler empty and centred on noon, 12 × 3600 = 43200 s.
        if (null != timeRuleView) {
            timeRuleView.setTimePartList(new ArrayList<>());
            setTimeRuleCurrentTime(12 * 3600);
        }
    }

    /**
     * Back presses open the return prompt. When the download page returns RESULT_OK while a file
     * was playing, the panes are masked again, the source is switched back to 2, and that file is
     * replayed from the start.
     */
    @Override
    public void initListener() {
        // 返回键处理
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showBack(11);
            }
        });


        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == RESULT_OK) {
                            if (!StringUtil.isEmpty(fileName)) {
                                isVideoPlay = true;
                                beginDualPlaybackMask();
                                skv_loading.setVisibility(View.VISIBLE);
                                PeerConnectionClient.instance().beginDualVideoSourceSwitch(2);
                                RtcData.SetPlaySrc(2);
                                //设置回放
                                RtcData.SetReplay(0, fileName);
                            }
                        }
                    }
                });


        id_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            //滚动时时调用
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("-------------", progress + " " + fromUser);
            }

            //开始滚动时候调用
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            //停止滚动时候调用
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the percentage becomes seconds into the current file; for example,
                // 40 % of 200 s gives 80. It is sent only when a duration has been received and a
                // file is playing.
                int progress = seekBar.getProgress();

                if (dcMsgDataBean != null && dcMsgDataBean.replay_time != null) {
                    if (!StringUtil.isEmpty(fileName)) {
                        progress = (dcMsgDataBean.replay_time.getDurationTime() * progress) / 100;
                        RtcData.SetReplay(progress, fileName);
                    }
                }
                Log.d("-------------", "onStopTrackingTouch " + progress);
            }
        });
        stripPickerView.setOnDateSelectedListener(new NaxDataSelectedListener() {
            @Override
            public void onDateSelected(int date) {
                String newDate = String.valueOf(date);
                if (!StringUtil.isEmpty(ignoreNextDateSelected) && ignoreNextDateSelected.equals(newDate)) {
                    ignoreNextDateSelected = "";
                    return;
                }
                if (null == selectablelist || selectablelist.isEmpty() || !selectablelist.contains(newDate)) {
                    return;
                }
                if (newDate.equals(selectDate) && loadedDateSet.contains(newDate)) {
                    return;
                }
                startFreshDateLoad(newDate);
            }

            @Override
            public void onMonthClick(int currentDate) {
                showDateSelect("" + currentDate);
            }
        });
    }
}
