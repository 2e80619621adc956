package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.syrerix.common.sdk.DualPlaybackSession;
import com.syrerix.common.sdk.INaxPlaybackListener;
import com.syrerix.common.sdk.NaxAudioUtil;
import com.syrerix.common.sdk.NaxMediaView2;
import com.syrerix.common.sdk.SyrerixSdkUtil;
import com.syrerix.common.sdk.PlaybackSession;
import com.syrerix.common.sdk.RtspVideoView;
import com.syrerix.common.sdk.SinglePlaybackSession;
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
 * Hosts both session types: the sessions call back into setLoading, setPlaying, setSelectedTime,
 * updateSyncProgress, restoreSingleLayout, onSingleFileSelected and onDualFallback, and the grid
 * adapter calls onItemClick. The single-stream handshake fields (serials, waitStop, isWaitingStop,
 * pendingFileName, targetPlaybackFileName) are changed under playbackLock in the request, 409, 405
 * and end-of-file paths.
 */
public class VideoPlaybackActivityDual extends BaseActivity implements View.OnClickListener, VideoPlaybackAdapter.OnItemClickListener, DualPlaybackSession.Host, SinglePlaybackSession.Host {
    /**
     * Serial of the request whose stream is running. The 405 branch sets it when it consumes a
     * pending serial, and the stop reply, an error and the 100 and 103 events reset it to 0. While
     * it is above 0, requestSinglePlaybackFile stops the old stream first and the 104 event may
     * update the progress views.
     */
    private int activePlaybackRequestSerial = 0;
    private NaxMediaView2 mediaView;
    private SyrerixSdkUtil syrerixSdkUtil;
    private PlaybackSession playbackSession;
    private DualPlaybackSession dualSession;
    private TextView btn_zoom_in, btn_zoom_out;
    private TextView dualLabelTop, dualLabelBottom;
    private TextView dateSelectTV, showTimeTV;
    private TextView downloadFileTV, backLiveTV;
    private ActivityResultLauncher launcher;
    private String devId;
    /**
     * Passed to mediaView.reset and startSdcardMediaStream. The 405 branch hands over the current
     * value and then increments it, so starting from -1 the first stream gets -1 and the next gets
     * 0. Being a short, it wraps from 32767 to -32768.
     */
    private short fileSeq = -1;
    /**
     * File that is playing or being started. It is empty until the first start and is set back to
     * empty on dual fallback, because both request paths return early when asked for the file that
     * is already current.
     */
    private String fileName = "";
    private ImageView iv_ic_play, iv_ic_fullscreen, iv_device_back;
    private WeekStripPickerView stripPickerView;
    private TextView tv_playback_all;
    private ImageView iv_playback_date;
    private RelativeLayout fragmentView_All;
    /**
     * Tracks whether a stream is playing. The play button, the session's setPlaying and the
     * EventBus messages all write it, and onPause copies it into resumePlaybackAfterTransientPage
     * when a session exists.
     */
    private boolean isPlay = false;
    private RelativeLayout fragmentView;
    private SeekBar id_seek_bar;
    private RelativeLayout rl_manage_top;
    private RelativeLayout rl_device_cfg;
    private TextView tv_start_time, tv_end_time, tv_select_time;

    /**
     * Toggled by translationManageCfgY and forced back to true by resetDualPlaybackControls, so
     * the next tap on the top bar always slides the panels out first.
     */
    private boolean isCfgOpen = true;
    /**
     * Gates the EventBus playback messages. It is cleared when the download page is launched and
     * set again when that page returns RESULT_OK.
     */
    private boolean isVideoPlay = true;
    /**
     * Set by fileDown before the stream is stopped; the stop reply then opens the download page
     * through openFileDownloadIfRequested, which clears the flag only after a successful launch.
     */
    private boolean goFileDown = false;
    private boolean apMode = false;
    /**
     * Set when a stop has been sent with pendingFileName queued behind it; the 409 reply reads it
     * to decide whether to ask for the next file's info.
     */
    private boolean waitStop = false;
    /**
     * While true, requestSinglePlaybackFile ignores further file requests. The 409 reply, the 405
     * branch and an error all clear it.
     */
    private boolean isWaitingStop = false;
    private List<DevicePlaybackBean> fileNameBean;
    private List<String> fileNameList;
    private VideoPlaybackAdapter adapter;
    private RecyclerView recyclerView;
    private List<String> selectablelist;
    private TipHomeCommonDialog tipHomeCommonDialog;
    /**
     * File queued to start after the current stream's stop reply arrives; null when nothing is
     * queued.
     */
    private String pendingFileName = null;
    private SpinKitView skv_loading;
    private DeviceListBean.DeviceDataBean deviceDataBean;
    private TimeRuleHorizontaiView timeRuleView;
    private String selectDate = "";
    /**
     * Most recently requested file. The 405 branch drops replies naming a different file,
     * shouldAutoPlayFirstFile compares it with a fresh list, and dual fallback retries it in
     * single mode.
     */
    private String targetPlaybackFileName = "";
    private boolean isLoadingMore = false;
    /**
     * True only while a load-more request is out; the list reply then appends instead of
     * replacing, provided its date matches pendingLoadDate.
     */
    private boolean isLoadMoreMode = false;
    private String pendingLoadDate = "";
    /**
     * Date just pushed into stripPickerView.setInitialDate. If the strip next reports that same
     * date, onDateSelected swallows it once, so setting the strip does not start a second list
     * load.
     */
    private String ignoreNextDateSelected = "";
    private boolean hasLoadMoreListener = false;
    private float loadMoreLastTouchY = 0f;
    private float loadMorePullUpDistancePx = 0f;
    private int loadMoreTriggerDistancePx = 0;
    /**
     * Counter bumped for every single-stream file request. The new value is copied into
     * pendingPlaybackRequestSerial, so only the newest request can match a later 405 reply; a
     * pending value of 0 means nothing is outstanding.
     */
    private int playbackRequestSerial = 0;
    private int pendingPlaybackRequestSerial = 0;
    /**
     * Dates whose file names are already in fileNameList. A fresh date load clears it, a load-more
     * reply adds to it, and findNextUnloadedDate skips its members.
     */
    private final Set<String> loadedDateSet = new HashSet<>();
    /**
     * Guards the handshake fields, which are touched both from SDK listener bodies and from
     * runnables posted to the UI thread.
     */
    private final Object playbackLock = new Object();

    private boolean dualMode = false;
    /**
     * Makes closePlaybackBeforeExit run once; the exit dialog and onDestroy both call it.
     */
    private boolean playbackChannelClosed = false;
    private boolean playbackSoundEnabled = true;
    /**
     * Remembers across onPause and onResume whether single-mode playback should restart.
     * startSdcardMediaStream also sets it when a stream starts while the page is not resumed.
     */
    private boolean resumePlaybackAfterTransientPage = false;
    /**
     * True between onResume and onPause. A stream started while false is paused at once, and a
     * dual session created while true gets onResume immediately.
     */
    private boolean playbackPageResumed = false;
    private RelativeLayout rl_title_bar;
    private Map<String, Object> deviceInfo;


    private RtspVideoView dualPlaybackBottom;
    private RelativeLayout dualPlaybackContainer;
    private View dualSelectTopHit;
    private View dualSelectBottomHit;
    private View dualFullscreenTopHit;
    private View dualFullscreenBottomHit;
    /**
     * Badge texts placed over the top and bottom panes; updateDualBadgeVisibility hides both
     * whenever it runs.
     */
    private static final String DUAL_BADGE_CAM1 = "A";
    private static final String DUAL_BADGE_CAM2 = "B";
    private static final int DUAL_BADGE_PAD_H_DP = 10;
    private static final int DUAL_BADGE_PAD_V_DP = 4;
    private static final int DUAL_BADGE_TEXT_SP = 12;
    private static final int DUAL_BADGE_MARGIN_DP = 10;
    /**
     * Track ids used by the hit targets and the fullscreen choice; any value other than
     * VIDEO_TRACK_TOP is treated as the bottom track.
     */
    private static final int VIDEO_TRACK_TOP = 0;
    private static final int VIDEO_TRACK_BOTTOM = 1;
    private static final int DUAL_PREVIEW_GAP_DP = 6;
    private static final int FULLSCREEN_INSET_TOP_DP = 12;
    private static final int FULLSCREEN_INSET_GAP_DP = 8;
    /**
     * In landscape the second pane becomes an inset this fraction of the container width, with its
     * height set to 9/16 of that width.
     */
    private static final float FULLSCREEN_INSET_WIDTH_RATIO = 0.28f;
    private static final float PLAYBACK_CONTROLS_TRANSLATION_Z = 100f;
    /**
     * Track last tapped in portrait; entering landscape copies it into fullscreenPreviewTrack so
     * the tapped pane becomes the full-size one.
     */
    private int activePreviewTrack = VIDEO_TRACK_BOTTOM;
    private int fullscreenPreviewTrack = VIDEO_TRACK_BOTTOM;
    /**
     * Portrait height of dualPlaybackContainer. initData computes it, setScreen refreshes it from
     * the measured height before going fullscreen and uses it to restore the container on return
     * to portrait.
     */
    private int height;
    private boolean isScreenChangeHorizontal = false;
    private RelativeLayout rl_dev_fullscreen;
    private RelativeLayout rl_dev_record;
    private RelativeLayout rl_dev_screenshot;
    private RelativeLayout rl_dev_voice;
    private TextView tv_device_bit;
    private TextView tv_device_name;
    private Timer mTimer;
    private RelativeLayout rl_play_rate;
    private RtspVideoView nax_ap;

    private NaxAudioUtil naxAudioUtil;
    private List<CustomPickerDialog.Item> mPickerList;
    private CustomPickerDialog.OnItemSelectedListener mPickerListener;
    private TextView tv_play_rate;
    private ImageView iv_dev_fullscreen;
    private ImageView iv_play_rate;
    /**
     * True while a layout pass is posted, so repeated calls to scheduleDualPreviewLayout collapse
     * into one pass.
     */
    private boolean dualPreviewLayoutPending = false;
    /**
     * Set by onDualFallback when the device did declare a dual capability; getSdcardMediaInfo then
     * builds a new dual session before the next file. The version-2 fallback clears it.
     */
    private boolean dualPlaybackCapabilityKnown = false;
    private ImageView iv_dev_record, iv_dev_screenshot;
    private ImageView iv_dev_voice;
    private static final float LOAD_MORE_TRIGGER_DP = 96f;
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
    /**
     * Largest gap in minutes for a file on the target date to win in findClosestPlaybackFile; a
     * wider gap leaves only the nearest-date fallback.
     */
    private static final int NEARBY_MATCH_MINUTES = 5;

    /**
     * Adds a white label to the top-left of a pane, inset by 10dp on both axes, and returns it. A
     * null pane yields null and adds nothing, which attachDualBadges will retry on its next call.
     */
    private TextView addDualBadge(RtspVideoView parent, String label) {
        if (parent == null) return null;
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, DUAL_BADGE_TEXT_SP);
        tv.setBackgroundResource(R.drawable.nax_udp_record_bg_black);
        tv.setPadding(dpToPx(DUAL_BADGE_PAD_H_DP), dpToPx(DUAL_BADGE_PAD_V_DP), dpToPx(DUAL_BADGE_PAD_H_DP), dpToPx(DUAL_BADGE_PAD_V_DP));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        lp.setMargins(dpToPx(DUAL_BADGE_MARGIN_DP), dpToPx(DUAL_BADGE_MARGIN_DP), 0, 0);
        parent.addView(tv, lp);
        return tv;
    }

    /**
     * Places both panes inside dualPlaybackContainer by explicit size and margins. Portrait stacks
     * them with a 6dp gap and shows the two select hit targets; landscape fills the container with
     * the fullscreen track and floats the other as a 16:9 inset near the top-right corner with a
     * fullscreen hit target over it. It does nothing outside dual mode or before the container has
     * a measured size.
     */
    private void applyDualPreviewLayout() {
        if (!dualMode || dualPlaybackContainer == null || nax_ap == null || dualPlaybackBottom == null) {
            return;
        }

        int width = dualPlaybackContainer.getWidth();
        int totalHeight = dualPlaybackContainer.getHeight();
        // A size of zero means the container is not laid out yet; the layout change listener
        // registered in initView schedules another pass once it is measured.
        if (width <= 0 || totalHeight <= 0) {
            return;
        }

        if (!isScreenChangeHorizontal) {
            // Example at density 3: the gap is 18px, so a 1638px container leaves 1620px, giving
            // 810px to the top pane and 810px to the bottom pane, whose top margin is 828px. An
            // odd leftover pixel goes to the bottom pane.
            int gapPx = dpToPx(DUAL_PREVIEW_GAP_DP);
            int availableHeight = Math.max(2, totalHeight - gapPx);
            int topHeight = Math.max(1, availableHeight / 2);
            int bottomHeight = Math.max(1, availableHeight - topHeight);

            setDualPaneLayout(nax_ap, width, topHeight, 0, 0);
            setDualPaneLayout(dualPlaybackBottom, width, bottomHeight, 0, topHeight + gapPx);
            updatePlaybackSurfaceLayerOrder();
            updatePortraitHitTargets(width, topHeight, bottomHeight, gapPx);
            return;
        }

        // The pane on fullscreenPreviewTrack fills the container and the other one becomes the
        // inset.
        RtspVideoView mainSurface = fullscreenPreviewTrack == VIDEO_TRACK_TOP ? nax_ap : dualPlaybackBottom;
        RtspVideoView insetSurface = fullscreenPreviewTrack == VIDEO_TRACK_TOP ? dualPlaybackBottom : nax_ap;

        setDualPaneLayout(mainSurface, width, totalHeight, 0, 0);

        // Example on a 2400x1080 container at density 3: inset width is round(2400 x 0.28) = 672px
        // and height round(672 x 9/16) = 378px.
        int insetWidth = Math.min(Math.max(1, Math.round(width * FULLSCREEN_INSET_WIDTH_RATIO)), width);
        int insetHeight = Math.max(1, Math.round(insetWidth * 9f / 16f));
        // If the 16:9 inset would be taller than the container, its height is clamped and the
        // width recomputed, for example a 300px height gives round(300 x 16/9) = 533px.
        if (insetHeight > totalHeight) {
            insetHeight = totalHeight;
            insetWidth = Math.max(1, Math.round(insetHeight * 16f / 9f));
        }

        // Continuing the example, left is 2400 - 24 - 672 = 1704px and top is min(36, 1080 - 378)
        // = 36px, so the inset keeps an 8dp right gap and a 12dp top gap, moving up when the
        // container is very short.
        int insetLeft = Math.max(0, width - dpToPx(FULLSCREEN_INSET_GAP_DP) - insetWidth);
        int insetTop = Math.min(dpToPx(FULLSCREEN_INSET_TOP_DP), Math.max(0, totalHeight - insetHeight));
        setDualPaneLayout(insetSurface, insetWidth, insetHeight, insetLeft, insetTop);
        // Bringing the inset to the front of the container keeps its view above the full-size pane
        // in child order; updatePlaybackSurfaceLayerOrder then sets the media layer order to
        // match.
        dualPlaybackContainer.bringChildToFront(insetSurface);
        updatePlaybackSurfaceLayerOrder();
        // The fullscreen hit target is placed over the inset, whose track is the opposite of
        // fullscreenPreviewTrack, so tapping the inset swaps the two panes.
        updateFullscreenHitTarget(fullscreenPreviewTrack == VIDEO_TRACK_TOP ? VIDEO_TRACK_BOTTOM : VIDEO_TRACK_TOP, insetLeft, insetTop, insetWidth, insetHeight);
    }

    /**
     * Audio playback is always stopped first and the phone speaker is turned back on only when
     * sound is enabled. The mute state then goes to the session when one exists and straight to
     * mediaView otherwise; reason only appears in the log.
     */
    private void applyPlaybackAudioState(String reason) {
        LogUtil.d("VideoPlaybackTrace", "applyPlaybackAudioState reason=" + reason + ", fileName=" + fileName + ", targetPlaybackFileName=" + targetPlaybackFileName + ", soundEnabled=" + playbackSoundEnabled);
        if (naxAudioUtil != null) {
            naxAudioUtil.stopPlay();
            if (playbackSoundEnabled) {
                naxAudioUtil.setPhoneSpeakerOn(this);
            }
        }

        if (playbackSession != null) {
            playbackSession.setMuted(!playbackSoundEnabled);
        } else if (mediaView != null) {
            mediaView.setPlaybackMuted(!playbackSoundEnabled);
        }
    }

    /**
     * Lifts the top bar, the config panel and both badges to translationZ 100 so they draw above
     * the video panes; it runs again after badges are attached and after controls are reset, since
     * those views can be recreated or moved.
     */
    private void applyPlaybackControlsElevation() {
        if (rl_manage_top != null) {
            rl_manage_top.setTranslationZ(PLAYBACK_CONTROLS_TRANSLATION_Z);
        }
        if (rl_device_cfg != null) {
            rl_device_cfg.setTranslationZ(PLAYBACK_CONTROLS_TRANSLATION_Z);
        }
        if (dualLabelTop != null) {
            dualLabelTop.setTranslationZ(PLAYBACK_CONTROLS_TRANSLATION_Z);
        }
        if (dualLabelBottom != null) {
            dualLabelBottom.setTranslationZ(PLAYBACK_CONTROLS_TRANSLATION_Z);
        }
    }

    /**
     * A badge is created only when none exists or the current one sits in a different pane, so
     * calling this again after the bottom view changes does not stack duplicates; both badges are
     * then hidden and raised.
     */
    private void attachDualBadges() {
        if (dualLabelTop == null || dualLabelTop.getParent() != nax_ap) {
            dualLabelTop = addDualBadge(nax_ap, DUAL_BADGE_CAM1);
        }
        if (dualLabelBottom == null || dualLabelBottom.getParent() != dualPlaybackBottom) {
            dualLabelBottom = addDualBadge(dualPlaybackBottom, DUAL_BADGE_CAM2);
        }
        updateDualBadgeVisibility();

        applyPlaybackControlsElevation();
    }

    /**
     * Binds once. The touch listener returns false, so it only watches gestures for the pull-up
     * trigger and never takes them from the grid; the scroll listener keeps the date label in step
     * with the first visible file.
     */
    private void bindLoadMoreListener() {
        if (hasLoadMoreListener || recyclerView == null) {
            return;
        }
        hasLoadMoreListener = true;
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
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
     * Registers the SDK playback listener for devId on mediaView. Bodies that touch views hop to
     * the UI thread with runOnUiThread. It is called from initData and again when the download
     * page returns RESULT_OK.
     */
    private void callBack() {
        mediaView.setDeviceMessageCallback(devId, new INaxPlaybackListener() {
            @Override
            public void onDevicePlaybackError(int error) {
                // In dual mode errors belong to the session, and the single-mode reset below is
                // skipped.
                if (dualMode && dualSession != null) {
                    dualSession.onPlaybackError(error);
                    return;
                }
                LogUtil.e("VideoPlaybackTrace", "onDevicePlaybackError code=" + error + ", fileName=" + fileName + ", targetPlaybackFileName=" + targetPlaybackFileName + ", waitStop=" + waitStop + ", isWaitingStop=" + isWaitingStop + ", pendingFileName=" + pendingFileName);
                // Clears the whole handshake so the next request starts fresh instead of waiting
                // for a stop reply that will not come.
                synchronized (playbackLock) {
                    isPlay = false;
                    waitStop = false;
                    isWaitingStop = false;
                    pendingFileName = null;
                    pendingPlaybackRequestSerial = 0;
                    activePlaybackRequestSerial = 0;
                }
                resetLoadMoreState();
                VideoPlaybackActivityDual.this.runOnUiThread(() -> {
                    dismissProgressDialog();
                    if (skv_loading != null) {
                        skv_loading.setVisibility(View.GONE);
                    }
                    // Skips the exit dialog when the page is already closing.
                    if (!isFinishing() && !isDestroyed()) {
                        showBack(28);
                    }
                });
            }

            @Override
            public void onDevicePlaybackFileNameList(String data, List<String> list) {
                VideoPlaybackActivityDual.this.runOnUiThread(() -> {
                    try {
                        VideoPlaybackActivityDual.this.dismissProgressDialog();

                        // Handled as a load-more reply only while one is pending and the reply's
                        // date equals pendingLoadDate or is empty. New names are appended after
                        // the current ones with duplicates dropped, and the ruler, strip and
                        // playback are left alone.
                        if (isLoadMoreMode && !StringUtil.isEmpty(pendingLoadDate) && (pendingLoadDate.equals(data) || StringUtil.isEmpty(data))) {
                            loadedDateSet.add(pendingLoadDate);
                            List<String> mergedList = mergeFileNameList(fileNameList, list);

                            fileNameList = mergedList;
                            resetLoadMoreState();
                            initRecyclerView();
                            return;
                        }

                        // Otherwise this is a fresh list: the loaded set is reset to just this
                        // date, falling back to selectDate when the reply carries none.
                        resetLoadMoreState();
                        loadedDateSet.clear();
                        if (!StringUtil.isEmpty(data)) {
                            loadedDateSet.add(data);
                        } else if (!StringUtil.isEmpty(selectDate)) {
                            loadedDateSet.add(selectDate);
                        }
                        VideoPlaybackActivityDual.this.initInfo(list);
                        // Pointing the strip at the loaded date; ignoreNextDateSelected keeps that
                        // change from reloading the same list.
                        String stripDate = StringUtil.isEmpty(data) ? selectDate : data;
                        if (!StringUtil.isEmpty(stripDate)) {

                            ignoreNextDateSelected = stripDate;
                            stripPickerView.setInitialDate(stripDate);
                        }

                        // Auto-play only runs when no stop-and-switch is pending and the
                        // previously requested file is absent from this list or is its first
                        // entry.
                        if (!shouldAutoPlayFirstFile(list)) {
                            return;
                        }
                        VideoPlaybackActivityDual.this.getSdcardMediaInfo(list.get(0));
                    } catch (Exception e) {
                        resetLoadMoreState();
                        return;
                    }
                    try {
                        // Reached only after the first file was requested. The last four
                        // characters give HHmm, so a name ending in 1430 puts the ruler at 14 x
                        // 3600 + 30 x 60 = 52200 seconds.
                        String fileName = list.get(0);
                        int hours = Integer.parseInt(fileName.substring(fileName.length() - 4, fileName.length() - 2));
                        int Minute = Integer.parseInt(fileName.substring(fileName.length() - 2));
                        if (timeRuleView != null) {
                            timeRuleView.setCurrentTime(hours * 3600 + Minute * 60);
                        }
                    } catch (Exception e) {
                    }
                });
            }


            @Override
            public void onDevicePlaybackMediaStreamData(String devId, byte[] data, short fileSeq, Integer backDataType, Integer dataType) {
                // Stream data is only forwarded in dual mode; in single mode this override does
                // nothing.
                if (dualMode && dualSession != null) {
                    dualSession.onPlaybackMediaStreamData(devId, data, fileSeq, backDataType, dataType);
                }
            }

            @Override
            public void onDevicePlaybackMessage(Map<String, Object> ret, String devId) {
                // The dual session sees every message first, then the shared switch still runs;
                // each case below checks dualMode itself.
                if (dualMode && dualSession != null) { dualSession.onPlaybackMessage(ret, devId); }
                if (ret == null || ret.get("code") == null) {
                    return;
                }

                // The code is cast straight to int, so a non-numeric code throws here.
                int code = (int) ret.get("code");
                LogUtil.d("VideoPlaybackTrace", "onDevicePlaybackMessage code=" + code + ", devId=" + devId + ", fileName=" + fileName + ", targetPlaybackFileName=" + targetPlaybackFileName + ", waitStop=" + waitStop + ", isWaitingStop=" + isWaitingStop + ", pendingFileName=" + pendingFileName + ", fileSeq=" + fileSeq);
                switch (code) {
                    // Skipped in dual mode. The file name comes from the reply as given, or is
                    // built from date, hours and minute through Utils.getFileName with hours and
                    // minute defaulting to 0; the stream starts only if the name and serial match
                    // the outstanding request.
                    case 405: {
                        if (dualMode) { break; }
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
                            String hours = ret.containsKey("hours") ? String.valueOf(ret.get("hours")) : "0";
                            String minutes = ret.containsKey("minute") ? String.valueOf(ret.get("minute")) : "0";
                            resolvedFileName = Utils.getFileName(date, hours, minutes);
                        }

                        if (StringUtil.isEmpty(resolvedFileName)) {
                            break;
                        }

                        String expectedFileName;
                        int expectedRequestSerial;
                        synchronized (playbackLock) {
                            expectedFileName = targetPlaybackFileName;
                            expectedRequestSerial = pendingPlaybackRequestSerial;
                        }

                        LogUtil.d("VideoPlaybackTrace", "code405 resolvedFileName=" + resolvedFileName + ", expectedFileName=" + expectedFileName + ", expectedRequestSerial=" + expectedRequestSerial + ", udpPlayBack=" + udpPlayBack + ", ret=" + ret);
                        // A pending serial of 0 means no request is outstanding, so the reply is
                        // dropped.
                        if (expectedRequestSerial <= 0) {
                            LogUtil.w("VideoPlaybackTrace", "Ignore stale media info without pending request: " + resolvedFileName);
                            break;
                        }
                        // A reply for a file other than the last requested one is dropped; an
                        // empty target accepts any name.
                        if (!StringUtil.isEmpty(expectedFileName) && !expectedFileName.equals(resolvedFileName)) {
                            LogUtil.w("VideoPlayback", "Ignore stale media info file: " + resolvedFileName + ", expected: " + expectedFileName);
                            break;
                        }
                        final String finalFileName = resolvedFileName;
                        final Integer finalUdpPlayBack = udpPlayBack;
                        final int finalExpectedRequestSerial = expectedRequestSerial;
                        VideoPlaybackActivityDual.this.runOnUiThread(() -> {
                            // The serial is checked again on the UI thread because a newer request
                            // may land between the callback and this runnable. Example: file A is
                            // requested with serial 3, the 405 reply for A captures 3, the user
                            // then picks B which sets pending to 4, and here 3 != 4 so A is not
                            // started.
                            int fileSeqForStart = fileSeq;
                            LogUtil.d("VideoPlaybackTrace", "code405 start stream fileName=" + finalFileName + ", udpPlayBack=" + String.valueOf(finalUdpPlayBack) + ", requestSerial=" + finalExpectedRequestSerial + ", fileSeqForStart=" + fileSeqForStart + ", oldFileName=" + fileName + ", targetBefore=" + targetPlaybackFileName);
                            synchronized (playbackLock) {
                                if (finalExpectedRequestSerial != pendingPlaybackRequestSerial) {
                                    LogUtil.w("VideoPlaybackTrace", "Ignore stale code405 by requestSerial, callback=" + finalExpectedRequestSerial + ", pending=" + pendingPlaybackRequestSerial);
                                    return;
                                }
                                // 循环链命中：这里标记“即将播放的目标文件”，并消费本轮请求序号。
                                fileName = finalFileName;
                                targetPlaybackFileName = finalFileName;
                                activePlaybackRequestSerial = finalExpectedRequestSerial;
                                pendingPlaybackRequestSerial = 0;
                                waitStop = false;
                                isWaitingStop = false;
                                pendingFileName = null;
                            }
                            // fileSeq++ passes the current sequence and then advances the field,
                            // so the next start uses a new number.
                            startSdcardMediaStream(finalFileName, finalUdpPlayBack, fileSeq++, 0);
                            SetCurrentTime(finalFileName);
                        });
                        break;
                    }
                    // Collects the day values as strings and sorts them with String.compareTo in
                    // descending order, which matches numeric order only for values of equal
                    // length. The current selectDate is kept when listed, else the first entry is
                    // chosen; its file list is requested unless already loaded, and the strip
                    // underlines every date.
                    case 401: {
                        List<String> selectableDates = new ArrayList<>();
                        if (ret.containsKey("dates")) {
                            JSONArray json_dates = (JSONArray) ret.get("dates");
                            if (json_dates != null) {
                                for (int i = 0; i < json_dates.size(); i++) {
                                    // Each entry is cast to Integer, so a non-Integer element
                                    // throws and ends the loop.
                                    Integer day = (Integer) json_dates.get(i);
                                    if (day != null) { selectableDates.add("" + day); }
                                }
                            }
                        }
                        try {
                            VideoPlaybackActivityDual.this.runOnUiThread(() -> {
                                selectablelist = new ArrayList<>(selectableDates);
                                if (!selectablelist.isEmpty()) {
                                    selectablelist.sort((a, b) -> b.compareTo(a));
                                    if (StringUtil.isEmpty(selectDate) || !selectablelist.contains(selectDate)) {
                                        if (selectablelist.isEmpty()) {
                                            resetLoadMoreState();
                                            loadedDateSet.clear();
                                            return;
                                        }
                                        selectDate = selectablelist.get(0);
                                    }
                                    if (!loadedDateSet.contains(selectDate)) {
                                        startFreshDateLoad(selectDate);
                                    }
                                    stripPickerView.setUnderlineDates(selectablelist);
                                } else {
                                    // No recorded dates: load-more state is dropped and the exit
                                    // dialog 27 is shown.
                                    resetLoadMoreState();
                                    loadedDateSet.clear();
                                    try {
                                        showBack(27);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } catch (Exception e) {
                        }
                        break;
                    }

                    case 407: {
                        // Only in single mode does this clear the SDK cache for the device and
                        // hide the spinner.
                        if (!dualMode) {
                            syrerixSdkUtil.clearCache(devId);
                            runOnUiThread(() -> skv_loading.setVisibility(View.GONE));
                        }
                        break;
                    }
                    case 409: {
                        // In dual mode this reply only matters when a download was requested.
                        if (dualMode && goFileDown) {
                            openFileDownloadIfRequested();
                            break;
                        }

                        if (!dualMode) {
                            synchronized (playbackLock) {
                                LogUtil.d("VideoPlaybackTrace", "code409 before consume pending waitStop=" + waitStop + ", isWaitingStop=" + isWaitingStop + ", pendingFileName=" + pendingFileName + ", pendingRequestSerial=" + pendingPlaybackRequestSerial + ", currentFileName=" + fileName + ", targetPlaybackFileName=" + targetPlaybackFileName);
                                isPlay = false;
                                activePlaybackRequestSerial = 0;
                                isWaitingStop = false;
                                // When a switch is queued, the stop reply releases it by asking
                                // for the next file's info; the pending serial is left as set by
                                // requestSinglePlaybackFile so the coming 405 reply can match it.
                                // With nothing queued, the pending serial is cleared.
                                if (waitStop && pendingFileName != null && !pendingFileName.isEmpty()) {
                                    String nextFileName = pendingFileName;
                                    int nextRequestSerial = pendingPlaybackRequestSerial;
                                    pendingFileName = null;
                                    waitStop = false;
                                    LogUtil.d("VideoPlaybackTrace", "code409 request next getSdcardMediaFileInfo nextFile=" + nextFileName + ", requestSerial=" + nextRequestSerial + ", devId=" + devId);
                                    syrerixSdkUtil.getSdcardMediaFileInfo(devId, nextFileName);
                                } else {
                                    pendingPlaybackRequestSerial = 0;
                                }
                            }

                            // Runs after the handshake so a download requested through fileDown
                            // opens once the stream has stopped.
                            openFileDownloadIfRequested();
                        }
                        break;
                    }

                    case 411: {
                        break;
                    }

                    case 413: {
                        break;
                    }
                    default:
                        // Unknown codes are only logged.
                        LogUtil.e("回放", "未知的回放指令" + code);
                }
            }
        });
    }

    /**
     * Runs once, guarded by playbackChannelClosed. The session is cancelled first; a stop command
     * for the stream is sent here only when there is no session or the session is single, since
     * dual playback is left to the session's cancel. The file to stop prefers
     * targetPlaybackFileName over fileName, and the playback channel is then disconnected.
     */
    private void closePlaybackBeforeExit() {
        if (playbackChannelClosed || syrerixSdkUtil == null) {
            return;
        }
        playbackChannelClosed = true;
        boolean shouldStopStream = playbackSession == null || !playbackSession.isDual();
        if (playbackSession != null) {

            playbackSession.cancel();
        }

        if (devId != null) {
            String stopFileName = !StringUtil.isEmpty(targetPlaybackFileName) ? targetPlaybackFileName : fileName;
            if (shouldStopStream && !StringUtil.isEmpty(stopFileName)) { syrerixSdkUtil.stopSdcardMediaStream(devId, stopFileName); }
            disconnectPlayback();
        }
        isPlay = false;
    }

    /**
     * Returns false without changing state when any required view or the SDK helper is missing. On
     * success the session becomes playbackSession, dualMode turns on and the bottom pane comes
     * from the session. Badges are attached, both panes re-apply layer order whenever their render
     * surface is recreated, and the center bar is moved below the container.
     */
    private boolean createDualPlaybackSession() {
        if (mediaView == null || nax_ap == null || syrerixSdkUtil == null || dualPlaybackContainer == null) {
            return false;
        }
        dualSession = new DualPlaybackSession(this, this, mediaView, nax_ap, dualPlaybackContainer, findViewById(R.id.include_lsc_bar), syrerixSdkUtil, devId);
        playbackSession = dualSession;

        dualMode = true;
        dualPlaybackBottom = dualSession.getBottomView();

        attachDualBadges();
        if (nax_ap != null) {
            nax_ap.setOnRenderSurfaceCreated(this::reapplyDualSurfaceLayerOrder);
        }
        if (dualPlaybackBottom != null) {
            dualPlaybackBottom.setOnRenderSurfaceCreated(this::reapplyDualSurfaceLayerOrder);
        }
        if (dualPlaybackContainer != null) {
            // Hands the session the container's layout-param height, which initData sets to the
            // full two-pane height.
            dualSession.updateTotalHeight(dualPlaybackContainer.getLayoutParams().height);
        }
        positionPlaybackCenterBar();
        // A session made after onResume would otherwise miss its resume call.
        if (playbackPageResumed) {
            dualSession.onResume();
        }
        return true;
    }

    /**
     * Skipped in AP mode, where the playback connection is kept.
     */
    private void disconnectPlayback() { if (devId != null && !apMode) {syrerixSdkUtil.disconnectPlayback(devId); } }

    /**
     * Rounds to the nearest pixel: at density 2.75, 6dp gives 16.5 + 0.5 = 17px.
     */
    private int dpToPx(int dp) {
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Only the orientation flag is updated here; the pane layout is recomputed on the next posted
     * pass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isScreenChangeHorizontal = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        scheduleDualPreviewLayout();
    }

    @Override
    protected void onDestroy() {
        // closePlaybackBeforeExit runs first so the stop command goes out before the player is
        // released and the listener is removed.
        closePlaybackBeforeExit();
        if (syrerixSdkUtil != null) {
            releasePlayer();
            if (devId != null) { syrerixSdkUtil.clearPlaybackListener(devId); }
            disconnectPlayback();
            isPlay = false;
        }
        if (launcher != null) {
            launcher.unregister();
        }
        super.onDestroy();
    }

    /**
     * Two kinds of fallback exist. For ordinary reasons the page switches to a single session,
     * restores the player listeners and retries the target file in single mode, showing a toast
     * unless the reason is fileSizeB=0. For the two reasons in requiresV2Playback it switches to a
     * single session, hides the spinner and shows the reason, without retrying a file.
     */
    @Override
    public void onDualFallback(String reason) {
        if (!dualMode) {
            return;
        }
        boolean requiresV2Playback = "需要 dualPlaybackVersion>=2".equals(reason) || "无法启用 V2 流式回放".equals(reason);
        if (!requiresV2Playback) {
            boolean noSecondaryVideo = "fileSizeB=0".equals(reason);
            // Every reason except the undeclared-capability one marks the capability as known, so
            // the next file picked will try a dual session again.
            boolean capabilityDeclared = !"设备未声明 dualPlaybackVersion".equals(reason);
            if (capabilityDeclared) {dualPlaybackCapabilityKnown = true; }
            LogUtil.w("VideoPlaybackTrace", "onDualFallback reason=" + reason + ", dualPlaybackCapabilityKnown=" + dualPlaybackCapabilityKnown + ", targetFileName=" + targetPlaybackFileName);
            dualMode = false;
            // Clearing fileName lets requestSinglePlaybackFile accept the same file that the dual
            // session was playing.
            fileName = "";
            playbackSession = new SinglePlaybackSession(mediaView, this);

            dualSession = null;
            dualPlaybackBottom = null;
            dualLabelBottom = null;
            updateDualBadgeVisibility();
            mediaView.restoreDefaultPlayerListeners();
            if (!noSecondaryVideo) {
                ToaskUtil.show(this, "双路回放不可用，已切换普通回放");
            }

            requestSinglePlaybackFile(targetPlaybackFileName);
            return;
        }
        LogUtil.w("VideoPlaybackTrace", "onDualFallback v2-required reason=" + reason);
        // With the flag cleared, later file picks stay in single mode.
        dualPlaybackCapabilityKnown = false;
        dualMode = false;
        fileName = "";
        playbackSession = new SinglePlaybackSession(mediaView, this);
        dualSession = null;
        dualPlaybackBottom = null;
        mediaView.restoreDefaultPlayerListeners();
        setLoading(false);
        ToaskUtil.show(this, reason + "，双路回放不可用");
    }

    @Override
    public void onItemClick(String fileName) {
        // Grid taps both request the file and move the ruler to the file's time.
        getSdcardMediaInfo(fileName);
        SetCurrentTime(fileName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the exit dialog instead of closing at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBack(11);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        // With a session, resume depends on isPlay and the session pauses itself; without one,
        // resume depends on a playback request being active and mediaView is paused here.
        super.onPause();
        playbackPageResumed = false;
        if (naxAudioUtil != null) {
            naxAudioUtil.stopPlay();
        }
        if (playbackSession != null) {

            resumePlaybackAfterTransientPage = isPlay;
            playbackSession.onPause();
        } else {

            resumePlaybackAfterTransientPage = isVideoPlay && mediaView != null && mediaView.isPlaybackRequested();
            if (resumePlaybackAfterTransientPage && mediaView != null) { mediaView.pause(); }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 110 is handled; a single denied permission among the results shows the
        // permission toast instead of starting the download.
        if (requestCode == 110) {
            boolean isAllGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                }
            }
            if (isAllGranted) {
                fileDown();
            } else {
                ToaskUtil.show(this, R.string.ADD_doPermission);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        playbackPageResumed = true;
        // The audio route and mute state are re-applied on each resume, after onPause stopped
        // phone audio.
        applyPlaybackAudioState("onResume");
        if (playbackSession != null) {

            // The session handles its own resume, so the remembered flag is just cleared.
            resumePlaybackAfterTransientPage = false;
            playbackSession.onResume();
        } else if (resumePlaybackAfterTransientPage) {

            resumePlaybackAfterTransientPage = false;
            if (mediaView != null) { mediaView.start(); }
        }
        // Starts the once-a-second bitrate refresh, stopped again in onStop.
        startTimer();
    }

    @Override
    public void onSingleFileSelected(String fileName) {
        // The single session passes file picks back here, so they take the request-serial path.
        requestSinglePlaybackFile(fileName);
    }
    @Override
    protected void onStop() {
        super.onStop();
        stopTimer();
    }

    /**
     * Sets the ruler from the last four characters of a name as HHmm; a name ending in 0930 gives
     * 9 x 3600 + 30 x 60 = 34200 seconds. Names shorter than six characters or with non-digits
     * there are ignored.
     */
    public void SetCurrentTime(String fileName) {
        try {
            if (fileName != null && fileName.length() >= 6) {
                int hours = Integer.parseInt(fileName.substring(fileName.length() - 4, fileName.length() - 2));
                int minutes = Integer.parseInt(fileName.substring(fileName.length() - 2));
                if (timeRuleView != null) {
                    timeRuleView.setCurrentTime((hours * 3600 + minutes * 60));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only flags the download and stops the current stream; the download page opens when the stop
     * reply arrives.
     */
    public void fileDown() {

        goFileDown = true;

        stopSdcardMediaStream(fileName);
    }

    /**
     * Builds the player on nax_ap, reads the device from the data extra and finishes with a toast
     * when it does not parse. It then registers the listener, connects playback and asks for the
     * recorded dates, sizes the container for two stacked panes and tries a dual session, falling
     * back to a single session.
     */
    @Override
    public void initData() {
        mediaView = new NaxMediaView2(this,nax_ap);
        String deviceData = getIntent().getStringExtra("data");
        apMode = getIntent().getBooleanExtra("apMode", false);
        // Dual mode is assumed until createDualPlaybackSession or a later fallback says otherwise.
        dualMode = true;

        deviceDataBean
                = new Gson().fromJson(deviceData, DeviceListBean.DeviceDataBean.class);

        if (deviceDataBean == null) {
            ToaskUtil.show(this, getString(R.string.NAX_text_283));
            finish();
            return;
        }

        devId = deviceDataBean.getId();
        // The device code stands in when the id is empty.
        if (StringUtil.isEmpty(devId)) { devId = deviceDataBean.getDevicesCode(); }
        // The listener is registered before syrerixSdkUtil exists; its bodies use the helper only
        // when replies arrive, which follows the connect calls below.
        callBack();
        syrerixSdkUtil = new SyrerixSdkUtil();

        naxAudioUtil = new NaxAudioUtil();
        naxAudioUtil.stopPlay();
        naxAudioUtil.setPhoneSpeakerOn(this);
        mediaView.setPlaybackMuted(!playbackSoundEnabled);
        syrerixSdkUtil.setLiveStreamMode(devId,0);
        syrerixSdkUtil.connectPlayback(devId);
        syrerixSdkUtil.getSdcardMediaDateList(devId);
        deviceInfo = (Map<String, Object>) getIntent().getSerializableExtra("deviceInfo");
        // Height-to-width ratio of one pane, from video_send_height / video_send_width when both
        // are present, else 0.75; the values are cast to int, so non-Integer entries throw.
        double videoRatio = 0.75D;
        if (deviceInfo != null && deviceInfo.get("video_send_width") != null && deviceInfo.get("video_send_height") != null) {
            videoRatio = (double) ((int) deviceInfo.get("video_send_height")) / (int) deviceInfo.get("video_send_width");
        }
        // Two panes plus the gap: at 1080px width and ratio 0.75, each pane is 810px and with an
        // 18px gap the total is 1638px. A 1920x1080 device gives 607px panes and 1232px.
        int targetHeight = Math.max(2, Math.max(1, (int) ((Config.getScreenWidth(this) * videoRatio))) * 2 + dpToPx(DUAL_PREVIEW_GAP_DP));
        ViewGroup.LayoutParams containerParams = dualPlaybackContainer.getLayoutParams();
        containerParams.width = -1;
        containerParams.height = targetHeight;
        dualPlaybackContainer.setLayoutParams(containerParams);
        ViewGroup.LayoutParams topParams = nax_ap.getLayoutParams();
        topParams.width = -1;
        topParams.height = targetHeight;
        nax_ap.setLayoutParams(topParams);

        this.height = targetHeight;
        // Without a dual session the page still plays through a single session.
        if (!createDualPlaybackSession()) {
            playbackSession = new SinglePlaybackSession(mediaView, this);
        }
        scheduleDualPreviewLayout();
        if (deviceDataBean.getDevicesName() != null) {
            tv_device_name.setText(deviceDataBean .getDevicesName());
        }

        // 先显示空时间轴，定位到中午 12 点。
        if (timeRuleView != null) {
            timeRuleView.setTimePartList(new ArrayList<>());
            timeRuleView.setCurrentTime(12 * 3600);
        }
    }

    @Override
    public void initListener() {
        // Back gestures go through the same exit dialog as the back key.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showBack(11);
            }
        });
        // When the download page returns RESULT_OK, playback messages are allowed again, the
        // listener is re-registered and the current file is asked for again; single mode first
        // takes a new serial so the 405 reply is accepted.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    isVideoPlay = true;
                    callBack();
                    if (!dualMode) {
                        synchronized (playbackLock) {
                            pendingPlaybackRequestSerial = ++playbackRequestSerial;
                        }
                    }
                    // Goes straight to the SDK rather than through requestSinglePlaybackFile,
                    // whose early return would skip the file that is already current.
                    syrerixSdkUtil.getSdcardMediaFileInfo(devId, fileName);
                    skv_loading.setVisibility(View.VISIBLE);
                }
            }
        });
        stripPickerView.setOnDateSelectedListener(new NaxDataSelectedListener() {
            @Override
            public void onMonthClick(int month) {
                showDateSelect("" + month);
            }
            @Override
            public void onDateSelected(int selectedDay) {
                String selectedDate = String.valueOf(selectedDay);
                // Swallows the one selection echo produced when the list reply set the strip's
                // date.
                if (!StringUtil.isEmpty(ignoreNextDateSelected) && ignoreNextDateSelected.equals(selectedDate)) {
                    ignoreNextDateSelected = "";
                    return;
                }
                // Only dates from the device's list start a load, and re-selecting an already
                // loaded current date does nothing.
                if (selectablelist != null && !selectablelist.isEmpty() && selectablelist.contains(selectedDate)) {
                    if (selectedDate.equals(selectDate) && loadedDateSet.contains(selectedDate)) {
                        return;
                    }

                    startFreshDateLoad(selectedDate);
                }
            }

        });
    }

    /**
     * Looks up the views and wires clicks. The container's layout listener and the explicit calls
     * here both schedule a pane layout, and the four hit targets switch the active or fullscreen
     * track.
     */
    @Override
    public void initView() {
        nax_ap = findView(R.id.nax_ap);
        dualPlaybackContainer = findView(R.id.dual_playback_container);
        dualSelectTopHit = findView(R.id.v_dual_select_top);
        dualSelectBottomHit = findView(R.id.v_dual_select_bottom);
        dualFullscreenTopHit = findView(R.id.v_dual_fullscreen_top);
        dualFullscreenBottomHit = findView(R.id.v_dual_fullscreen_bottom);
        if (dualPlaybackContainer != null) {
            dualPlaybackContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    scheduleDualPreviewLayout();
                }
            });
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
        skv_loading = findView(R.id.skv_loading);
        tv_select_time = findView(R.id.tv_select_time);
        rl_manage_top = findView(R.id.rl_manage_top);

        rl_device_cfg = findView(R.id.rl_device_cfg);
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
        // Portrait taps only record the chosen track; they do not change the layout.
        if (dualSelectTopHit != null) {
            dualSelectTopHit.setOnClickListener(v -> {
                switchActivePreview(VIDEO_TRACK_TOP);
            });
        }
        if (dualSelectBottomHit != null) {
            dualSelectBottomHit.setOnClickListener(v -> {
                switchActivePreview(VIDEO_TRACK_BOTTOM);
            });
        }
        if (dualFullscreenTopHit != null) {
            dualFullscreenTopHit.setOnClickListener(v -> {
                switchFullscreenPreview(VIDEO_TRACK_TOP);
            });
        }
        if (dualFullscreenBottomHit != null) {
            dualFullscreenBottomHit.setOnClickListener(v -> {
                switchFullscreenPreview(VIDEO_TRACK_BOTTOM);
            });
        }
        scheduleDualPreviewLayout();
        setHideColorBar(com.welnolor.sdk.R.color.white);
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
        // The voice icon's selected state mirrors playbackSoundEnabled.
        iv_dev_voice.setSelected(playbackSoundEnabled);

        iv_dev_screenshot = findViewById(R.id.iv_dev_screenshot);
        iv_dev_record = findViewById(R.id.iv_dev_record);
        iv_play_rate = findViewById(R.id.iv_play_rate);
        iv_dev_fullscreen = findViewById(R.id.iv_dev_fullscreen);
        tv_play_rate = findViewById(R.id.tv_play_rate);

        iv_dev_voice.setOnClickListener(this);

        iv_dev_fullscreen.setOnClickListener(this);
        iv_play_rate.setOnClickListener(this);



        stripPickerView = findView(R.id.stripPickerView);
        tv_playback_all =findView(R.id.tv_playback_all);
        fragmentView_All =findView(R.id.fragmentView_All);
        iv_playback_date = findView(R.id.iv_playback_date);
        tv_playback_all.setOnClickListener(this);
        iv_playback_date.setOnClickListener(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 114 returning RESULT_CANCELED retries fileDown.
        if (requestCode == 114 && resultCode == RESULT_CANCELED) {
            fileDown();
        }
    }

    /**
     * Handles every clickable view of the page; the two fullscreen icons share setScreen, and both
     * back icons act as exit in portrait and as leave-fullscreen in landscape.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v, int layoutPosition) {
        switch (v.getId()) {
            case R.id.btn_zoom_in:
                // While the file grid is shown, zoom-in is ignored and zoom-out swaps the grid
                // back to the ruler instead of zooming.
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    return;
                }
                timeRuleView.zoomIn();
                break;
            case R.id.btn_zoom_out:
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    timeRuleView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    return;
                }
                timeRuleView.zoomOut();
                break;
            case R.id.download_file:
                // Config.notDoubleChick drops rapid repeated taps.
                if (Config.notDoubleChick()) { fileDown(); }
                break;
            case R.id.iv_dev_fullscreen:
            case R.id.iv_ic_fullscreen:
                setScreen();
                break;
            case R.id.iv_dev_voice:
                // 切换回放声音开关。
                playbackSoundEnabled = !playbackSoundEnabled;
                // Unlike applyPlaybackAudioState, the mute state goes both to mediaView and to the
                // session.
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
                if (playbackSession != null) {
                    playbackSession.setMuted(!playbackSoundEnabled);
                }
                break;
            case R.id.iv_device_back1:
            case R.id.iv_device_back:
                 if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                     showBack(11);
                 } else {
                     setScreen();
                 }
                break;

            case R.id.iv_ic_play:
                // The button toggles between start and pause based on isPlay.
                if (isPlay) { pause(); } else { start(); }
                break;
            case R.id.tv_back_live:
                showBack(11);
                break;
            case R.id.rl_manage_top:
                translationManageCfgY();
                break;
            case R.id.iv_playback_date:
                showDateSelect(selectDate);
                break;
            case R.id.iv_play_rate:
                showPickerDialog();
                break;
            case R.id.tv_playback_all:

                // Swaps between the compact panel and the full panel and sets the button text to
                // match.
                if (fragmentView.getVisibility() == View.VISIBLE) {//更多
                    fragmentView.setVisibility(View.GONE);
                    fragmentView_All.setVisibility(View.VISIBLE);
                    tv_playback_all.setText(getResources().getString(R.string.NAX_text_438));
                }else {//缩小
                    fragmentView.setVisibility(View.VISIBLE);
                    fragmentView_All.setVisibility(View.GONE);
                    tv_playback_all.setText(getResources().getString(R.string.NAX_text_437));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pauses through the session when one exists, else through mediaView, and sets the play icon.
     */
    private void pause() {
        if (playbackSession != null) { playbackSession.pause(); } else if (mediaView != null) { mediaView.pause(); }
        isPlay = false;
        iv_ic_play.setBackgroundResource(R.mipmap.ic_play);
    }

    /**
     * Moves the center bar below the container, replacing any earlier BELOW rule; it does nothing
     * unless the bar sits in a RelativeLayout.
     */
    private void positionPlaybackCenterBar() {
        if (dualPlaybackContainer == null) {
            return;
        }
        View centerBar = findViewById(R.id.include_lsc_bar);
        if (centerBar == null || !(centerBar.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) centerBar.getLayoutParams();
        lp.removeRule(RelativeLayout.BELOW);
        lp.addRule(RelativeLayout.BELOW, dualPlaybackContainer.getId());
        centerBar.setLayoutParams(lp);
    }

    /**
     * Called when a pane's render surface is recreated, which can reset the media layer order;
     * single mode skips it.
     */
    private void reapplyDualSurfaceLayerOrder() {
        if (!dualMode) {
            return;
        }
        updatePlaybackSurfaceLayerOrder();
    }

    private void releasePlayer() {
        if (playbackSession != null) { playbackSession.release(); } else if (mediaView != null) { mediaView.releasePlayer(); }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void requestSinglePlaybackFile(String fileName) {
        if (fileName == null || fileName.equals(this.fileName)) {
            return;
        }
        synchronized (playbackLock) {
            int requestSerial = ++playbackRequestSerial;
            LogUtil.d("VideoPlaybackTrace", "getSdcardMediaInfo request fileName=" + fileName + ", requestSerial=" + requestSerial + ", currentFileName=" + this.fileName + ", isPlay=" + isPlay + ", waitStop=" + waitStop + ", isWaitingStop=" + isWaitingStop + ", pendingFileName=" + pendingFileName + ", targetPlaybackFileName=" + targetPlaybackFileName);
            // While a stop is in flight the serial is still consumed but the request is dropped,
            // so a reply carrying the older serial no longer matches.
            if (isWaitingStop) {
                LogUtil.w("VideoPlayback", "正在等待停止，忽略点击: " + fileName);
                LogUtil.w("VideoPlaybackTrace", "getSdcardMediaInfo ignored by isWaitingStop fileName=" + fileName);
                return;
            }
            targetPlaybackFileName = fileName;
            pendingPlaybackRequestSerial = requestSerial;
            skv_loading.setVisibility(View.VISIBLE);

            if (fileNameBean != null && !fileNameBean.isEmpty()) {
                for (DevicePlaybackBean listBean : fileNameBean) { listBean.setCheck(listBean.getFileName().equals(fileName)); }
                adapter.notifyDataSetChanged();
            }

            // A running stream, or one whose 405 reply already started it, must be stopped before
            // another file is requested.
            if (this.fileName != null && (!this.fileName.isEmpty()) && (isPlay || activePlaybackRequestSerial > 0)) {

                waitStop = true;
                isWaitingStop = true;
                pendingFileName = fileName;
                LogUtil.d("VideoPlaybackTrace", "getSdcardMediaInfo trigger stop currentFileName=" + this.fileName + ", pendingFileName=" + pendingFileName + ", requestSerial=" + requestSerial + ", activePlaybackRequestSerial=" + activePlaybackRequestSerial + ", isPlay=" + isPlay);
                mediaView.prepareForStreamSwitch();

                stopSdcardMediaStream(this.fileName);
            } else {

                // Nothing to stop, so any leftover queue is cleared before asking for file info.
                waitStop = false;
                isWaitingStop = false;
                pendingFileName = null;
                LogUtil.d("VideoPlaybackTrace", "getSdcardMediaInfo direct getFileInfo fileName=" + fileName + ", requestSerial=" + requestSerial + ", devId=" + devId);
                syrerixSdkUtil.getSdcardMediaFileInfo(devId, fileName);
            }
        }
    }

    /**
     * Cancels running slide animations and puts the config panel, back icon and time label back in
     * place, then marks the panel as open so the next toggle slides it out.
     */
    private void resetDualPlaybackControls() {
        if (rl_device_cfg != null) {
            rl_device_cfg.animate().cancel();
            rl_device_cfg.setTranslationY(0f);
        }
        if (iv_device_back != null) {
            iv_device_back.animate().cancel();
            iv_device_back.setTranslationY(0f);
        }
        if (tv_select_time != null) {
            tv_select_time.animate().cancel();
            tv_select_time.setTranslationY(0f);
        }
        isCfgOpen = true;
        applyPlaybackControlsElevation();
    }

    /**
     * Drops any pending load-more so the next pull-up can start a new one.
     */
    private void resetLoadMoreState() {
        isLoadingMore = false;
        isLoadMoreMode = false;
        pendingLoadDate = "";
    }

    // 依次取显示中的日期、所选日期、当前文件名中的日期。
    private String resolveTimelineTargetDate() {
        if (showTimeTV != null) {
            String shownDate = String.valueOf(showTimeTV.getText()).trim();
            if (isValidDate(shownDate)) {
                return shownDate;
            }
        }
        if (isValidDate(selectDate)) {
            return selectDate;
        }
        // Last resort: the first eight characters of the current file name, used only if they form
        // a valid date.
        if (!StringUtil.isEmpty(fileName) && fileName.length() >= 8) {
            String fileDate = fileName.substring(0, 8);
            if (isValidDate(fileDate)) {
                return fileDate;
            }
        }
        return "";
    }

    @Nullable
    private String findClosestPlaybackFile(@Nullable String targetHHmm, int maxDistanceMinutes) {
        if (fileNameList == null || fileNameList.isEmpty()) {
            return null;
        }
        int targetMinutes = parseHHmmToMinutes(targetHHmm);
        if (targetMinutes < 0) {
            return null;
        }
        String selectedDateTime = resolveTimelineTargetDate();
        String exactMatchCandidate = isValidDate(selectedDateTime) ? selectedDateTime + targetHHmm : "";
        String sameDateCandidate = null;
        int sameDateMinDistance = Integer.MAX_VALUE;
        String fallbackCandidate = null;
        long targetEpochDay = parseDateToEpochDay(selectedDateTime);
        long fallbackDayDistance = Long.MAX_VALUE;
        int fallbackDistance = Integer.MAX_VALUE;
        for (String fileName : fileNameList) {
            // Names need at least twelve characters: an eight-digit date first and HHmm last.
            if (fileName == null || fileName.length() < 12) {
                continue;
            }
            String fileDate = fileName.substring(0, 8);
            String minutePart = fileName.substring(fileName.length() - 4);
            int fileMinutes = parseHHmmToMinutes(minutePart);
            if (fileMinutes < 0) {
                continue;
            }
            if (!StringUtil.isEmpty(exactMatchCandidate) && exactMatchCandidate.equals(fileName)) {
                return fileName;
            }
            int distance = Math.abs(targetMinutes - fileMinutes);
            if (!StringUtil.isEmpty(selectedDateTime) && selectedDateTime.equals(fileDate) && distance <= maxDistanceMinutes && distance < sameDateMinDistance) {
                sameDateMinDistance = distance;
                sameDateCandidate = fileName;
            }
            long dayDistance;
            // With no valid target date every file has day distance 0, so the fallback is simply
            // the nearest time.
            if (targetEpochDay == Long.MIN_VALUE) {
                dayDistance = 0;
            } else {
                long fileEpochDay = parseDateToEpochDay(fileDate);
                // Files whose date does not parse are skipped for the fallback only; they could
                // still have become the same-date candidate above.
                if (fileEpochDay == Long.MIN_VALUE) {
                    continue;
                }
                dayDistance = Math.abs(fileEpochDay - targetEpochDay);
            }
            if (dayDistance < fallbackDayDistance || (dayDistance == fallbackDayDistance && distance < fallbackDistance)) {
                fallbackDistance = distance;
                fallbackDayDistance = dayDistance;
                fallbackCandidate = fileName;
            }
        }
        if (sameDateCandidate != null) {
            return sameDateCandidate;
        }
        if (fallbackCandidate != null) {
            Log.e("TAGTime", "onTimeReleased fallback nearest date file, dayDelta: " + fallbackDayDistance + ", timeDelta(min): " + fallbackDistance);
        }
        return fallbackCandidate;
    }

    @Nullable
    private String findNextUnloadedDate() {
        if (selectablelist == null || selectablelist.isEmpty()) {
            return null;
        }
        int unitCount = selectablelist.size();
        int currentIndex = selectablelist.indexOf(selectDate);
        if (currentIndex < 0 || currentIndex >= unitCount) {
            currentIndex = -1;
        }
        for (int i = 1; i <= unitCount; i++) {
            int step = (currentIndex + i) % unitCount;
            String date = selectablelist.get(step);
            if (!StringUtil.isEmpty(date) && !loadedDateSet.contains(date)) {
                return date;
            }
        }
        return null;
    }

    /**
     * Computed once and cached: 96dp is 288px at density 3.
     */
    private int getLoadMoreTriggerDistancePx() {
        if (loadMoreTriggerDistancePx <= 0) {
            loadMoreTriggerDistancePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LOAD_MORE_TRIGGER_DP, getResources().getDisplayMetrics());
        }
        return loadMoreTriggerDistancePx;
    }


    @SuppressLint("NotifyDataSetChanged")
    private void getSdcardMediaInfo(String fileName) {
        if (fileName == null || fileName.equals(this.fileName)) {
            return;
        }

        if (dualPlaybackCapabilityKnown && playbackSession != null && !playbackSession.isDual()) {
            createDualPlaybackSession();
        }
        if (playbackSession != null) {
            if (playbackSession.isDual()) {
                targetPlaybackFileName = fileName;
                this.fileName = fileName;
                if (fileNameBean != null && adapter != null) {
                    for (DevicePlaybackBean listBean : fileNameBean) { listBean.setCheck(fileName.equals(listBean.getFileName())); }
                    adapter.notifyDataSetChanged();
                }
                skv_loading.setVisibility(View.VISIBLE);
            }

            // A single session passes the file back through onSingleFileSelected to
            // requestSinglePlaybackFile.
            playbackSession.selectFile(fileName);
        } else {
            requestSinglePlaybackFile(fileName);
        }
    }

    private void getSdcardMediaList(String dateStr) {
        // A request the click gate drops also ends a load-more, so later pulls are not ignored.
        if (dateStr == null || !Config.notPlayDoubleChick()) {
            resetLoadMoreState();
            return;
        }
        // The label shows the requested date at once; syncShowDateByVisibleItem later replaces it
        // with the date of the first visible file.
        showProgressDialog(getString(R.string.view_video_ap_45));
        showTimeTV.setText(dateStr);
        syrerixSdkUtil.getSdcardMediaFileNameList(devId, dateStr);
    }

    /**
     * Returns the checked grid item, falling back to fileName, so a rebuilt grid keeps the
     * selection; returns null when neither exists.
     */
    private String getSelectedFileName() {
        if (fileNameBean == null || fileNameBean.isEmpty()) {
            return StringUtil.isEmpty(fileName) ? null : fileName;
        }
        for (DevicePlaybackBean bean : fileNameBean) {
            if (bean != null && bean.isCheck()) {
                return bean.getFileName();
            }
        }
        return StringUtil.isEmpty(fileName) ? null : fileName;
    }

    /**
     * Measures how far the finger pulls up while the grid cannot scroll further down. Moving down
     * or scrolling resets the distance, and lifting or cancelling with at least the trigger
     * distance starts a load-more. Example at density 3: three 100px upward moves at the end of
     * the list total 300px, past the 288px trigger.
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
                float deltaY = loadMoreLastTouchY - currentY;
                loadMoreLastTouchY = currentY;
                if (deltaY > 0 && !rv.canScrollVertically(1)) {
                    loadMorePullUpDistancePx += deltaY;
                } else if (deltaY < 0 || rv.canScrollVertically(1)) {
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
     * Builds a new list in first-seen order, dropping empty names and duplicates; [a, b] merged
     * with [b, c] gives [a, b, c]. Either input may be null.
     */
    private List<String> mergeFileNameList(List<String> currentList, List<String> appendList) {
        List<String> mergedList = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (currentList != null) {
            for (String name : currentList) {
                if (!StringUtil.isEmpty(name) && seen.add(name)) {
                    mergedList.add(name);
                }
            }
        }
        if (appendList != null) {
            for (String name : appendList) {
                if (!StringUtil.isEmpty(name) && seen.add(name)) {
                    mergedList.add(name);
                }
            }
        }
        return mergedList;
    }

    /**
     * Stores the list, turns each file into a one-minute block on the ruler and wires the ruler's
     * listeners, then rebuilds the grid. An empty result shows the full panel instead of the
     * ruler. Names are grouped by the hour in their fourth- and third-last characters, so a
     * non-numeric hour throws out of this method.
     */
    private void initInfo(List<String> list) {
        fileNameList = list;
        List<TimeRuleHorizontaiView.TimePart> timeParts = new ArrayList<>();
        if (list != null) {
            Map<Integer, List<String>> groupedMap = list.stream().collect(Collectors.groupingBy(name -> Integer.parseInt(name.substring(name.length() - 4, name.length() - 2))));
            if (!groupedMap.isEmpty()) {
                for (Map.Entry<Integer, List<String>> entry : groupedMap.entrySet()) {
                    List<String> dayList = entry.getValue();
                    if (dayList == null || dayList.isEmpty()) {
                        continue;
                    }
                    List<Integer> minuteList = new ArrayList<>();
                    for (String name : dayList) {
                        try {
                            // Minutes come from characters 10 to 12, which for a twelve-character
                            // name are the last two.
                            minuteList.add(Integer.parseInt(name.substring(10, 12)));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    if (minuteList.isEmpty()) {
                        continue;
                    }
                    if (minuteList.size() == 1) {
                        TimeRuleHorizontaiView.TimePart timePart = new TimeRuleHorizontaiView.TimePart();
                        // A file at 14:30 becomes the block from 14 x 3600 + 30 x 60 = 52200 to
                        // 52260 seconds.
                        timePart.startTime = entry.getKey() * 3600 + Integer.parseInt(entry.getValue().get(0).substring(10, 12)) * 60;
                        timePart.endTime = entry.getKey() * 3600 + (Integer.parseInt(entry.getValue().get(0).substring(10, 12)) + 1) * 60;
                        timeParts.add(timePart);
                        continue;
                    }
                    for (int i = 0; i < minuteList.size(); i++) {
                        TimeRuleHorizontaiView.TimePart timePart = new TimeRuleHorizontaiView.TimePart();
                        timePart.startTime = entry.getKey() * 3600 + Integer.parseInt(entry.getValue().get(i).substring(10, 12)) * 60;
                        timePart.endTime = entry.getKey() * 3600 + (Integer.parseInt(entry.getValue().get(i).substring(10, 12)) + 1) * 60;
                        timeParts.add(timePart);
                    }
                }
            }
            if (timeParts.isEmpty()) {
                fragmentView_All.setVisibility(View.VISIBLE);
                fragmentView.setVisibility(View.GONE);
            } else {
                timeRuleView.setTimePartList(timeParts);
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
                    }

                    @Override
                    public void onTimeReleased(String time) {
                        Log.e("TAGTime", "onTimeReleased: " + time);
                        try {
                            String targetHHmm = time.replace(":", "");

                            String closeFile = findClosestPlaybackFile(targetHHmm, NEARBY_MATCH_MINUTES);

                            if (closeFile != null) {
                                getSdcardMediaInfo(closeFile);
                                SetCurrentTime(closeFile);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
        initRecyclerView();
    }

    /**
     * Rebuilds the shared bean list in place, marking the previously selected file, so the adapter
     * created on first call keeps pointing at the same list. The grid gets a three-column layout
     * and load-more listeners once, and the date label is synced after the next layout pass.
     */
    private void initRecyclerView() {
        String selectedFileName = getSelectedFileName();
        if (fileNameBean == null) { fileNameBean = new ArrayList<>(); } else { fileNameBean.clear(); }

        if (fileNameList != null && !fileNameList.isEmpty()) {
            for (String fileName : fileNameList) {
                DevicePlaybackBean listBean = new DevicePlaybackBean();
                listBean.setCheck(fileName.equals(selectedFileName));
                listBean.setFileName(fileName);
                this.fileNameBean.add(listBean);
            }
        } else {
            // An empty or null list shows the no-files toast and leaves the grid empty.
            ToaskUtil.show(this, R.string.native_dateNoneFile);
        }

        if (recyclerView.getLayoutManager() == null) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
            recyclerView.setLayoutManager(gridLayoutManager);
        }
        bindLoadMoreListener();
        if (adapter == null) {
            adapter = new VideoPlaybackAdapter(fileNameBean, this, this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Posted because visible positions are only known after the grid lays out the new items.
        recyclerView.post(this::syncShowDateByVisibleItem);
    }


    /**
     * A date is valid only if it is eight digits that form a real calendar day.
     */
    private boolean isValidDate(@Nullable String date) {
        return parseDateToEpochDay(date) != Long.MIN_VALUE;
    }

    /**
     * Opens the download page for selectDate when fileDown asked for it. Flags are cleared only
     * after a successful launch, so a failed launch leaves goFileDown set for the next stop reply.
     */
    private void openFileDownloadIfRequested() {
        if (!goFileDown) {
            return;
        }
        if (launcher == null) {
            LogUtil.e("VideoPlaybackTrace", "下载页启动器未初始化");
            ToaskUtil.show(this, "下载页面暂不可用，请重试");
            return;
        }

        try {
            Intent intent = new Intent(getActivity(), FileDownloadActivity.class);
            intent.putExtra("data", selectDate);
            intent.putExtra("devId", devId);
            intent.putExtra("apMode", apMode);
            int transType = 0;
            if (deviceDataBean != null && deviceDataBean.getVaitualRecoInfo() != null) {
                // transType must be numeric text; anything else throws NumberFormatException,
                // which the catch below reports.
                transType = Integer.parseInt(deviceDataBean.getVaitualRecoInfo());
            }
            intent.putExtra("transType", transType);
            launcher.launch(intent);
            goFileDown = false;
            isVideoPlay = false;
        } catch (RuntimeException e) {
            LogUtil.e("VideoPlaybackTrace", "下载页启动失败: " + e.getMessage());
            ToaskUtil.show(this, "下载页面打开失败，请重试");
        }
    }

    /**
     * Turns an eight-digit yyyyMMdd string into a day count on the local calendar, or
     * Long.MIN_VALUE when it is not valid. The strict calendar rejects out-of-range parts such as
     * month 13 or day 32. The results are only used as differences between dates.
     */
    private long parseDateToEpochDay(@Nullable String dateStr) {
        if (dateStr != null && dateStr.length() == 8) {
            for (int i = 0; i < dateStr.length(); i++) {
                if (!Character.isDigit(dateStr.charAt(i))) {
                    return Long.MIN_VALUE;
                }
            }

            try {
                int year = Integer.parseInt(dateStr.substring(0, 4));
                int month = Integer.parseInt(dateStr.substring(4, 6));
                int day = Integer.parseInt(dateStr.substring(6, 8));
                Calendar calendar = Calendar.getInstance();
                calendar.setLenient(false);
                calendar.clear();
                calendar.set(year, month - 1, day, 0, 0, 0);
                return calendar.getTimeInMillis() / MILLIS_PER_DAY;
            } catch (Exception ignored) {
                return Long.MIN_VALUE;
            }
        }
        return Long.MIN_VALUE;
    }

    /**
     * Returns minutes since midnight for four digits with hour 0-23 and minute 0-59, for example
     * 0930 gives 570; anything else, such as 2460, gives -1.
     */
    private int parseHHmmToMinutes(@Nullable String hhmm) {
        if (hhmm != null && hhmm.length() == 4) {
            for (int i = 0; i < hhmm.length(); i++) {
                if (!Character.isDigit(hhmm.charAt(i))) {
                    return -1;
                }
            }
            int hour = Integer.parseInt(hhmm.substring(0, 2));
            int minute = Integer.parseInt(hhmm.substring(2, 4));
            if (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) {
                return hour * 60 + minute;
            }
        }
        return -1;
    }

    /**
     * Called by the session when it leaves dual layout. The container drops to one pane's height
     * in portrait or fills the screen in landscape, the top pane fills it, the center bar stays
     * below it and all hit targets are hidden. Example: a 1638px two-pane height with an 18px gap
     * gives (1638 - 18) / 2 = 810px.
     */
    @Override
    public void restoreSingleLayout(int fallbackTotalHeight) {
        if (nax_ap == null || dualPlaybackContainer == null) {return; }
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int normalHeight = Math.max(1, (fallbackTotalHeight - dpToPx(DUAL_PREVIEW_GAP_DP)) / 2);
        ViewGroup.LayoutParams containerParams = dualPlaybackContainer.getLayoutParams();
        containerParams.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : normalHeight;
        dualPlaybackContainer.setLayoutParams(containerParams);
        ViewGroup.LayoutParams topParams = nax_ap.getLayoutParams();
        topParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        topParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        nax_ap.setLayoutParams(topParams);
        View centerBar = findViewById(R.id.include_lsc_bar);
        if (centerBar != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) centerBar.getLayoutParams();
            lp.removeRule(RelativeLayout.BELOW);
            lp.addRule(RelativeLayout.BELOW, dualPlaybackContainer.getId());
            centerBar.setLayoutParams(lp);
        }
        dualSelectTopHit.setVisibility(View.GONE);
        dualSelectBottomHit.setVisibility(View.GONE);
        dualFullscreenTopHit.setVisibility(View.GONE);
        dualFullscreenBottomHit.setVisibility(View.GONE);
    }

    @Override
    public void restoreSinglePlayerListeners() {
        // Hands the player's default listeners back to mediaView when the session asks for it.
        if (mediaView != null) { mediaView.restoreDefaultPlayerListeners(); }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_video_playback_dual;
    }

    /**
     * Does nothing; single-mode errors are handled by the listener registered in callBack.
     */
    @Override
    public void onSinglePlaybackError(int error) {
    }

    @Override
    public void onSinglePlaybackMediaStreamData(String devId, byte[] data, short fileSeq, Integer backDataType, Integer dataType) {

    }

    @Override
    public void onSinglePlaybackMessage(Map<String, Object> ret, String devId) {

    }

    /**
     * Handles playback messages posted on the main thread while isVideoPlay is true; events
     * without a payload are ignored. Message ids 100 and 103 clear the play state and active
     * serial, 101 and 102 set playing, and 104 updates progress.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventBus(AnyEventType anyEventType) {
        if (anyEventType.getObj() == null) {
            return;
        }
        switch (anyEventType.getCmd()) {
            case "event_device_play_MessageCallback":
                if (isVideoPlay) {
                    MessageBackBean anyObj = (MessageBackBean) anyEventType.getObj();
                    LogUtil.e(anyEventType.getMsg_id() + "++++++++++++++++" + anyObj.getMethod() + " " + anyObj.getMsg());
                    switch (anyEventType.getMsg_id()) {
                        case 100:
                            isPlay = false;
                            activePlaybackRequestSerial = 0;
                            break;
                        case 101:
                            if (anyObj.getMethod() == 0x3 || anyObj.getMethod() == 0x2714 || anyObj.getMethod() == 0x2713 || anyObj.getMethod() == 0x2712) {
                                isPlay = true;
                            }
                            break;

                        case 102:
                            isPlay = true;
                            break;
                        case 103: // 当前文件播放结束。
                            // When the finished stream had no follow-up request or queued switch,
                            // and it was a started single stream or the page is in dual mode, the
                            // progress is snapped to the end and the start label set to the end
                            // time.
                            boolean singleEmptyAutoReset = false;
                            synchronized (playbackLock) {
                                boolean hasNextRequest = waitStop || isWaitingStop || pendingPlaybackRequestSerial > 0;
                                boolean hasPendingSwitch = pendingFileName != null && !pendingFileName.isEmpty();
                                singleEmptyAutoReset = !hasNextRequest && !hasPendingSwitch && (activePlaybackRequestSerial > 0 || dualMode);
                                isPlay = false;
                                activePlaybackRequestSerial = 0;
                            }
                            if (singleEmptyAutoReset) {
                                try {
                                    id_seek_bar.setProgress(100);
                                    CharSequence finishTime = tv_end_time.getText();
                                    if (finishTime != null && finishTime.length() > 0) {
                                        tv_start_time.setText(finishTime);
                                    }
                                } catch (Exception e) {
                                }
                            }
                            break;
                        case 104:
                            // Progress is only shown while a started single stream is active; the
                            // method field carries the bar progress, code the elapsed seconds and
                            // msg the total seconds.
                            if (activePlaybackRequestSerial <= 0) {
                                break;
                            }
                            try {
                                if (anyObj.getMethod() > 0) {
                                    id_seek_bar.setProgress(anyObj.getMethod());
                                }
                                if (anyObj.getCode() > 0) {
                                    tv_start_time.setText(Config.getPlayTime(anyObj.getCode()));
                                }

                                if (anyObj.getMsg() != null && Integer.parseInt(anyObj.getMsg()) > 0) {
                                    tv_end_time.setText(Config.getPlayTime(Integer.parseInt(anyObj.getMsg())));
                                }
                            } catch (Exception e) {
                            }
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Called by the sessions; each of these host methods checks its view for null before use.
        if (skv_loading != null) { skv_loading.setVisibility(isLoading ? View.VISIBLE : View.GONE); }
    }

    @Override
    public void setPlaying(boolean playing) {
        isPlay = playing;
        if (iv_ic_play != null) { iv_ic_play.setBackgroundResource(playing ? R.mipmap.ic_pause : R.mipmap.ic_play); }
    }

    @Override
    public void setSelectedTime(String timeText) {
        if (tv_select_time != null) { tv_select_time.setText(timeText); }
    }

    @Override
    public void updateSyncProgress(int progress, int currentSecond, int totalSecond) {
        if (id_seek_bar != null) { id_seek_bar.setProgress(progress); }
        if (tv_start_time != null) { tv_start_time.setText(Config.getPlayTime(currentSecond)); }
        if (tv_end_time != null && totalSecond > 0) { tv_end_time.setText(Config.getPlayTime(totalSecond)); }
    }

    /**
     * Coalesces layout requests into one posted pass. If post fails, the flag is cleared so a
     * later call can try again.
     */
    private void scheduleDualPreviewLayout() {
        if (dualPlaybackContainer == null || dualPreviewLayoutPending) {return; }
        dualPreviewLayoutPending = true;
        if (!dualPlaybackContainer.post(() -> {
            dualPreviewLayoutPending = false;
            applyDualPreviewLayout();
        })) { dualPreviewLayoutPending = false; }
    }

    /**
     * Runs on the Timer thread: it reads the bitrate there and posts only the text update to the
     * label.
     */
    private void setDeviceBit() {
        if (tv_device_bit == null || isDestroyed() || isFinishing()) {return; }
        SyrerixSdkUtil localSdkUtil = syrerixSdkUtil;
        if (localSdkUtil == null) {
            return;
        }
        int deviceBit = localSdkUtil.getDeviceBps(devId);
        tv_device_bit.post(() -> tv_device_bit.setText(Config.getBps(deviceBit)));
    }

    /**
     * Positions a pane by size and top-left margins inside the container, removing vertical rules
     * that would fight the margins. Panes without RelativeLayout params get new ones of the given
     * size.
     */
    private void setDualPaneLayout(RtspVideoView target, int width, int height, int leftMargin, int topMargin) {
        if (target == null) {
            return;
        }
        RelativeLayout.LayoutParams params = target.getLayoutParams() instanceof RelativeLayout.LayoutParams
                ? (RelativeLayout.LayoutParams) target.getLayoutParams()
                : new RelativeLayout.LayoutParams(width, height);

        params.width = width;
        params.height = height;
        params.removeRule(RelativeLayout.BELOW);
        params.removeRule(RelativeLayout.ABOVE);
        params.removeRule(RelativeLayout.ALIGN_TOP);
        params.removeRule(RelativeLayout.ALIGN_BOTTOM);
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        target.setLayoutParams(params);
    }

    /**
     * Same placement for a tap overlay, plus its visibility.
     */
    private void setHitTarget(View target, int width, int height, int leftMargin, int topMargin, int visibility) {
        if (target == null) {
            return;
        }
        RelativeLayout.LayoutParams params = target.getLayoutParams() instanceof RelativeLayout.LayoutParams
                ? (RelativeLayout.LayoutParams) target.getLayoutParams()
                : new RelativeLayout.LayoutParams(width, height);
        params.width = width;
        params.height = height;
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        target.setLayoutParams(params);
        target.setVisibility(visibility);
    }

    /**
     * Toggles fullscreen. Leaving restores portrait, the stored container height and the portrait
     * panels; entering saves the measured height, makes the active track the full-size pane and
     * fills the screen. Both paths reset the slide panels and schedule a new pane layout.
     */
    private void setScreen() {
        Configuration configuration = getResources().getConfiguration();
        if (isScreenChangeHorizontal || configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isScreenChangeHorizontal = false;
            setShowColorBar(com.welnolor.sdk.R.color.white);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ViewGroup.LayoutParams params = dualPlaybackContainer.getLayoutParams();
            params.width = -1;
            params.height = height;
            dualPlaybackContainer.setLayoutParams(params);
            fragmentView.setVisibility(View.VISIBLE);
            iv_device_back.setVisibility(View.GONE);
            tv_select_time.setVisibility(View.GONE);
            rl_title_bar.setVisibility(View.VISIBLE);

            iv_ic_fullscreen.setVisibility(View.INVISIBLE);

            tv_playback_all.setVisibility(View.VISIBLE);


        } else {
            isScreenChangeHorizontal = true;
            // The pane last tapped in portrait becomes the full-size pane in landscape.
            fullscreenPreviewTrack = activePreviewTrack;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setHideBar(false);
            fragmentView.setVisibility(View.GONE);
            // Only a measured height is saved, keeping the initData value when the container has
            // not been laid out.
            if (dualPlaybackContainer.getHeight() > 0) {
                this.height = dualPlaybackContainer.getHeight();
            }
            ViewGroup.LayoutParams params = dualPlaybackContainer.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dualPlaybackContainer.setLayoutParams(params);
            iv_device_back.setVisibility(View.VISIBLE);
            tv_select_time.setVisibility(View.VISIBLE);
            rl_title_bar.setVisibility(View.GONE);
            iv_ic_fullscreen.setVisibility(View.VISIBLE);

            tv_playback_all.setVisibility(View.GONE);


        }
        resetDualPlaybackControls();
        scheduleDualPreviewLayout();
    }


    /**
     * Returns false for an empty list or while a stop-and-switch is pending. Otherwise it plays
     * the first file when nothing was requested, when the request already is the first file, or
     * when the requested file is not in this list.
     */
    private boolean shouldAutoPlayFirstFile(List<String> fileNames) {
        if (fileNames == null || fileNames.isEmpty()) {
            return false;
        }
        String requestedFileName;
        synchronized (playbackLock) {
            if (waitStop || isWaitingStop || !StringUtil.isEmpty(pendingFileName)) {
                return false;
            }
            requestedFileName = targetPlaybackFileName;
        }
        return StringUtil.isEmpty(requestedFileName)
                || requestedFileName.equals(fileNames.get(0))
                || !fileNames.contains(requestedFileName);
    }

    /**
     * Shows a confirm dialog keyed by msgCode; the dialog is not shown if it has no window.
     * Confirming closes playback before finishing.
     */
    private void showBack(int msgCode) {
        tipHomeCommonDialog = new TipHomeCommonDialog(this, "" + msgCode);
        if (tipHomeCommonDialog.getWindow() == null) {
            return;
        }
        tipHomeCommonDialog.show();
        tipHomeCommonDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
                closePlaybackBeforeExit();
                Intent intent = new Intent();
                // Code 28 finishes with result code 105; every other code returns RESULT_OK.
                if (msgCode == 28) {
                    setResult(105, intent);
                } else {
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
    }

    /**
     * Tap-gated and only once the date list is known. The picked date is rebuilt as yyyyMMdd with
     * zero padding, so month 3 and day 7 give 03 and 07, and loaded fresh.
     */
    private void showDateSelect(String selectedDate) {
        if (!Config.notDoubleChick() || selectablelist == null) {return; }
        CalendarDialog dialog = new CalendarDialog(this, selectablelist, selectedDate);
        dialog.setOnDateSelectedListener((year, month, day) -> {
            String monthStr = month < 10 ? ("0" + month) : (month + "");
            String dayStr = day < 10 ? ("0" + day) : (day + "");
            startFreshDateLoad(year + monthStr + dayStr);
            try {
                if (isPlay && skv_loading != null) { skv_loading.setVisibility(View.VISIBLE); }
            } catch (Exception ignored) {
            }
        });
        dialog.show();
    }

    /**
     * Builds the speed list and listener once and reuses them. The picked text is only shown in
     * the rate label.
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

        String tag = tv_play_rate.getText().toString();
        // Index 1 is the default when the label text matches no item value.
        int selectedIndex = 1; // 默认选中x1
        for (int i = 0; i < mPickerList.size(); i++) {
            if (tag.equals(mPickerList.get(i).value)) { selectedIndex = i; break; }
        }

        CustomPickerDialog pickerDialog = new CustomPickerDialog(mContext, mPickerList, mPickerListener);

        pickerDialog.show();

        pickerDialog.setWheelPickerCurrentItem(selectedIndex);
    }

    /**
     * Starts through the session when one exists, else through mediaView, and shows the pause
     * icon.
     */
    private void start() {
        if (playbackSession != null) { playbackSession.start(); } else if (mediaView != null) { mediaView.start(); }
        isPlay = true;
        iv_ic_play.setBackgroundResource(R.mipmap.ic_pause);
    }

    /**
     * Replaces the list instead of appending: pending load-more and loaded dates are cleared
     * before the new date is requested.
     */
    private void startFreshDateLoad(String date) {
        resetLoadMoreState();
        loadedDateSet.clear();
        selectDate = date;
        getSdcardMediaList(date);
    }

    /**
     * Resets mediaView with the new sequence, pauses it if the page is not resumed, and asks the
     * SDK to start the stream; isPlay stays false until a playback event or the session reports
     * playing.
     */
    private void startSdcardMediaStream(String fileName, Integer udpPlayBack, int fileSeq, int minute) {
        if (fileName == null) {return; }
        LogUtil.d("VideoPlaybackTrace", "startSdcardMediaStream fileName=" + fileName + ", udpPlayBack=" + udpPlayBack + ", fileSeq=" + fileSeq + ", minute=" + minute + ", isPlayBefore=" + isPlay);
        mediaView.reset((short) fileSeq, apMode);
        if (!playbackPageResumed) {
            resumePlaybackAfterTransientPage = true;
            mediaView.pause();
        }
        syrerixSdkUtil.startSdcardMediaStream(devId, fileName, udpPlayBack, fileSeq);
        isPlay = false;
        tv_select_time.setText(fileName);
    }

    /**
     * Any running timer is stopped first so only one refresh runs; the first refresh comes after
     * one second.
     */
    private void startTimer() {
        stopTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() { @Override public void run() { setDeviceBit(); } }, 1000, 1000);
    }

    /**
     * Only sends the stop command; what happens next is driven by the 409 reply.
     */
    private void stopSdcardMediaStream(String fileName) {
        if (fileName == null) {return; }
        LogUtil.d("VideoPlaybackTrace", "stopSdcardMediaStream fileName=" + fileName + ", devId=" + devId + ", waitStop=" + waitStop + ", isWaitingStop=" + isWaitingStop + ", pendingFileName=" + pendingFileName);
        syrerixSdkUtil.stopSdcardMediaStream(devId, fileName);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Any value other than VIDEO_TRACK_TOP selects the bottom track.
     */
    private void switchActivePreview(int track) {
        activePreviewTrack = track == VIDEO_TRACK_TOP ? VIDEO_TRACK_TOP : VIDEO_TRACK_BOTTOM;
    }

    /**
     * Only in landscape: the chosen pane becomes full size and the portrait choice follows it.
     */
    private void switchFullscreenPreview(int track) {
        if (!isScreenChangeHorizontal) {
            return;
        }
        fullscreenPreviewTrack = track == VIDEO_TRACK_TOP ? VIDEO_TRACK_TOP : VIDEO_TRACK_BOTTOM;
        activePreviewTrack = fullscreenPreviewTrack;
        scheduleDualPreviewLayout();
    }

    /**
     * Sets the date label to the first eight characters of the first visible file's name, so
     * scrolling across appended dates shows which date is on screen. It needs a GridLayoutManager
     * and a valid position, and only writes when the text changes.
     */
    private void syncShowDateByVisibleItem() {
        if (recyclerView == null || showTimeTV == null || fileNameBean == null || fileNameBean.isEmpty()) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            return;
        }
        int firstVisible = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION || firstVisible < 0 || firstVisible >= fileNameBean.size()) {
            return;
        }
        DevicePlaybackBean bean = fileNameBean.get(firstVisible);
        if (bean == null || StringUtil.isEmpty(bean.getFileName()) || bean.getFileName().length() < 8) {
            return;
        }
        String dateStr = bean.getFileName().substring(0, 8);
        if (!dateStr.equals(showTimeTV.getText().toString())) {
            showTimeTV.setText(dateStr);
        }
    }

    /**
     * Slides the config panel down by 150px and the back icon and time label up by 200px over
     * 500ms, or back near their start, then flips isCfgOpen.
     */
    private void translationManageCfgY() {
        rl_device_cfg.animate().translationY(isCfgOpen ? 150 : -1).setDuration(500L).start();
        iv_device_back.animate().translationY(isCfgOpen ? -200 : 1).setDuration(500L).start();
        tv_select_time.animate().translationY(isCfgOpen ? -200 : 1).setDuration(500L).start();
        isCfgOpen = !isCfgOpen;
    }

    /**
     * Starts a load-more for the next unloaded date unless one is already running or there are no
     * dates. getSdcardMediaList resets the flags when its tap gate drops the request.
     */
    private void tryLoadMoreDate() {
        if (isLoadingMore || selectablelist == null || selectablelist.isEmpty()) {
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

    /**
     * Keeps both camera badges hidden; they stay attached to their panes.
     */
    private void updateDualBadgeVisibility() {
        if (dualLabelTop != null) { dualLabelTop.setVisibility(View.GONE); }

        if (dualLabelBottom != null) { dualLabelBottom.setVisibility(View.GONE); }
    }

    /**
     * Shows only the fullscreen hit target for the inset's track and places it over the inset on
     * top of the panes, hiding the other fullscreen target and both portrait targets.
     */
    private void updateFullscreenHitTarget(int previewTrack, int leftMargin, int topMargin, int width, int height) {
        View selectedHit = previewTrack == VIDEO_TRACK_TOP ? dualFullscreenTopHit : dualFullscreenBottomHit;
        View hiddenCompatible = previewTrack == VIDEO_TRACK_TOP ? dualFullscreenBottomHit : dualFullscreenTopHit;
        setHitTarget(selectedHit, width, height, leftMargin, topMargin, View.VISIBLE);
        if (selectedHit != null) { selectedHit.bringToFront(); }
        if (hiddenCompatible != null) { hiddenCompatible.setVisibility(View.GONE); }
        if (dualSelectTopHit != null) { dualSelectTopHit.setVisibility(View.GONE); }
        if (dualSelectBottomHit != null) { dualSelectBottomHit.setVisibility(View.GONE); }
    }

    /**
     * In landscape the inset's surface is set as the upper media layer and the full-size one as
     * the lower, so the inset is not hidden behind it. Portrait leaves the layers as they are.
     */
    private void updatePlaybackSurfaceLayerOrder() {
        if (nax_ap == null || dualPlaybackBottom == null) {
            return;
        }
        if (!isScreenChangeHorizontal) {
            return;
        }
        int abovePreviewTrack = fullscreenPreviewTrack == VIDEO_TRACK_TOP ? VIDEO_TRACK_BOTTOM : VIDEO_TRACK_TOP;
        RtspVideoView aboveSurface = abovePreviewTrack == VIDEO_TRACK_TOP ? nax_ap : dualPlaybackBottom;
        RtspVideoView belowSurface = abovePreviewTrack == VIDEO_TRACK_TOP ? dualPlaybackBottom : nax_ap;
        belowSurface.setMediaLayerAbove(false);
        aboveSurface.setMediaLayerAbove(true);
    }

    /**
     * Lays the two select targets over the stacked panes with the same gap as the panes, and hides
     * the fullscreen targets.
     */
    private void updatePortraitHitTargets(int width, int topHeight, int bottomHeight, int gapPx) {
        setHitTarget(dualSelectTopHit, width, topHeight, 0, 0, View.VISIBLE);
        setHitTarget(dualSelectBottomHit, width, bottomHeight, 0, topHeight + gapPx, View.VISIBLE);
        if (dualFullscreenTopHit != null) { dualFullscreenTopHit.setVisibility(View.GONE); }
        if (dualFullscreenBottomHit != null) { dualFullscreenBottomHit.setVisibility(View.GONE); }
    }

}
