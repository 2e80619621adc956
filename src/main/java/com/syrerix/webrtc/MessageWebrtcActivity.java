/*
 * Plays one device's cloud-recorded clips for a chosen day. The device comes from the launching
 * Intent. A date-list request fills the week strip and the calendar, and a paged file search fills
 * dayFiles, which is kept sorted by upload time and drawn as parts on the time ruler. ExoPlayer
 * plays one clip at a time and moves to the next clip when one ends. Player errors and two
 * timeouts drive a chain of fallbacks: a local compatible transcode, a URL built from the clip's
 * file name, and a host swap. Generation counters for device requests, day loads and playback
 * sources let late network and transcoding callbacks be dropped once the user has moved on, and
 * pageStarted gates all callbacks between onStart and onStop.
 */
package com.syrerix.webrtc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrerix.activity.BaseActivity;
import com.syrerix.activity.MainActivity;
import com.syrerix.base.BaseView;
import com.syrerix.base.OkHttp3Manager;
import com.syrerix.bean.CloudVideoFileRecordBean;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.VideoFileSearchBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.listener.NaxDataSelectedListener;
import com.syrerix.common.listener.NaxIncentiveAdListener;
import com.syrerix.common.util.AdpAdInfoUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.common.view.TimeRuleHorizontaiView;
import com.syrerix.common.view.WeekStripPickerView;
import com.syrerix.dialog.CalendarDialog;
import com.syrerix.presenter.SettingPresenter;
import com.syrerix.spinkit.SpinKitView;
import com.syrerix.v720.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 消息 WebRTC 云录播放页，负责按天加载列表、播放片段和下载回放视频。 */
public class MessageWebrtcActivity extends BaseActivity implements View.OnClickListener, NaxIncentiveAdListener, OkHttp3Manager.OnHttpCallback {

    private ImageView ivDevVoice, ivDevFullscreen, ivDownload;
    private View rlDeviceCfg, fragmentView;
    private PlayerView playerView;// mp4播放
    private WeekStripPickerView stripPickerView;
    private TimeRuleHorizontaiView timeRuleView;
    private TextView tvDeviceName, tvStartTime, tvEndTime;
    private ImageView ivIcPlay, ivIcFullscreen;
    private SeekBar idSeekBar;
    private View llNoData, rlNaxAp, rlTitleBar, rlPlayCenterBar;
    private SpinKitView skvLoading;

    /**
     * True while the landscape full-screen layout is shown; applyVideoRatio then only remembers
     * the new height in normalPlayerHeight instead of resizing the container.
     */
    private boolean isFullscreen = false;
    private FrameLayout adContent;
    private TextView tvAdGone;
    /**
     * Request code passed to OkHttp3Manager.download; onSuccess and onError ignore every other
     * code, so only the download result reaches the toast and hides the loading view.
     */
    private static final int DOWNLOAD_CODE = 29185;
    /**
     * Page size for every file search; further pages are fetched while the reply reports
     * hasNextPage, so a day with more clips than this arrives in several replies.
     */
    private static final int PAGE_SIZE = 200;
    /**
     * Prefix joined to a clip's mp4FileName by buildCloudFileUrl, used when the reply has no
     * usable mp4FileUrl and by the cloud fallback.
     */
    private static final String CLOUD_FILE_HOST = "http://files.vendor.example/";
    /**
     * tryAlternateHostPlayback looks for this prefix at the start of the current source and
     * replaces it with HOST_IP_NEW, keeping the rest of the path.
     */
    private static final String HOST_IP_OLD = "https://cdn.mirror.example";
    private static final String HOST_IP_NEW = "https://media.vendor.example";
    private final Gson gson = new Gson();
    /**
     * Main-looper handler for the progress loop and both timeouts, and for moving transcoding
     * callbacks onto the UI thread; onDestroy clears all of its messages.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cap on the portrait player height, as a share of the screen's long side, used by
     * applyVideoRatio.
     */
    private static final float MAX_VIDEO_CONTAINER_HEIGHT_RATIO = 0.7F;

    /**
     * Days with recordings as yyyyMMdd strings, deduplicated and sorted ascending, so string order
     * is date order and the last entry is the latest day.
     */
    private final List<String> selectableDates = new ArrayList<>();
    /**
     * Clips of currentDate, grown page by page and re-sorted by upload time after each page;
     * playIndex indexes into this list.
     */
    private final List<CloudVideoFileRecordBean.DataBean.VideoFileItemBean> dayFiles = new ArrayList<>();
    /**
     * Ruler parts rebuilt from dayFiles by refreshTimeline; part k maps back to a clip through
     * dayFileIndexOfPart, not by the same index, because clips without a usable time are skipped.
     */
    private final List<TimeRuleHorizontaiView.TimePart> timeParts = new ArrayList<>();
    private SettingPresenter presenter;
    private DeviceListBean.DeviceDataBean myDevice;
    private VideoFileSearchBean videoFileSearchBean;
    /**
     * tocket is read from SharedPreUtil in initData and passed unchanged on every presenter
     * request; currentDate is the yyyyMMdd day being shown, empty when there is none.
     */
    private String tocket, currentDate = "";
    private String devicesCode = "";
    /**
     * loadGeneration changes on every loadDay; loadPage copies it into requestedGeneration
     * together with the page number, so search replies or errors for an earlier day can be
     * recognised and dropped.
     */
    private int loadGeneration = 0, requestedPage = 0, requestedGeneration = 0;
    /**
     * Target taken from the Intent: a matching clip uuid wins, otherwise the clip with the nearest
     * upload time. playSegment clears both, so later page loads do not jump again.
     */
    private long initialPlayTime = 0L;
    private String initialPlayUuid = "";

    private ExoPlayer exoPlayer;
    /**
     * Resolves a playable source for each clip and, on decode trouble, transcodes to a local
     * compatible mp4; its callbacks are posted to mainHandler and checked against
     * playbackGeneration.
     */
    private final NaxMediaTranscodingUtil naxMediaTranscodingUtil = new NaxMediaTranscodingUtil();
    /**
     * playIndex is -1 when no clip is chosen; playOffsetMs is a seek applied once after the next
     * prepare; normalPlayerHeight is the portrait height to return to; appliedVideoContainerHeight
     * lets resizes to an unchanged height be skipped.
     */
    private int playIndex = -1,
            playOffsetMs = 0, normalPlayerHeight = 0,
            appliedVideoContainerHeight = -1;
    /**
     * Per-clip fallback state: each hasTried flag allows one attempt of that fallback and is reset
     * when a new clip starts or playback stops; isCompatTranscoding blocks player error handling
     * while a transcode runs.
     */
    private boolean isPlaying = false, hasRenderedFirstFrame = false,
            isCompatTranscoding = false,
            hasTriedCompatPlayback = false,
            hasTriedAlternateHost = false,
            hasTriedCloudFallback = false;

    /**
     * Source most recently handed to the player. The fallbacks compare against it, and transcoding
     * callbacks are dropped when it no longer equals the source they started from.
     */
    private String currentPlayerSource = "";
    private int playbackGeneration = 0;//保证旧转码结果不会在页面销毁/重播后回来重新播放。
    private boolean pageStarted = false;//当前页面是否已啟動
    /**
     * Bumped when a presenter is built and when the page is left; presenter callbacks that carry
     * an older value are ignored.
     */
    private int deviceRequestGeneration = 0;
    private static final long FRAME_READY_TIMEOUT_MS = 15000L;//就緒後15秒沒拿到第一幀就改用兼容轉碼或備用線路
    /**
     * Armed by every setPlayerSource and cancelled by the first rendered frame, so it bounds the
     * whole load and not only the ready state.
     */
    private static final long PLAYBACK_FAILURE_TIMEOUT_MS = 30000L;//第一幀已渲染後後時間就會停止檢查

    /**
     * Last second-of-day pushed to the ruler, -1 until first set; setTimeRuleCurrentTime skips the
     * view call when the value repeats, so the 500 ms loop does not redraw an unchanged ruler.
     */
    private int timeRuleCurrentTime = -1;
    /**
     * While the seek bar or the ruler is being dragged, refreshPlaybackProgress leaves that view
     * alone so the user's position is not overwritten.
     */
    private boolean isUserSeeking = false;
    private boolean isTimelineTouching = false;

    /**
     * Clip object being played; after a new page is merged and re-sorted, syncPlayIndex finds it
     * again by identity to correct playIndex.
     */
    private CloudVideoFileRecordBean.DataBean.VideoFileItemBean playingFile;

    /**
     * Builds a new presenter whose callbacks capture the generation current at build time. A later
     * build, openHomePageAndFinish or onDestroy bumps deviceRequestGeneration, and replies from
     * the old presenter are then dropped instead of reaching onHttpError or onHttpSuccess.
     */
    private void createPresenterForCurrentDevice() {
        final int generation = ++deviceRequestGeneration;
        presenter = new SettingPresenter(new BaseView() {
            @Override
            public void onHttpError(int errorCode, String msg, Object params) {
                if (generation != deviceRequestGeneration || isFinishing() || isDestroyed()) {
                    return;
                }
                MessageWebrtcActivity.this.onHttpError(errorCode, msg, params);
            }

            @Override
            public void onHttpSuccess(int reqCode, Message msg) {
                if (generation != deviceRequestGeneration || isFinishing() || isDestroyed()) {
                    return;
                }
                MessageWebrtcActivity.this.onHttpSuccess(reqCode, msg);
            }
        });
    }

    /** 从 Intent 中读取设备和可选的播放时间、片段 uuid。 */
    private boolean readDeviceFromIntent(Intent intent) {
        // 每次新 Intent 都先清空旧设备。
        devicesCode = "";
        this.myDevice = null;
        this.initialPlayTime = 0L;
        this.initialPlayUuid = "";
        if (intent != null) {
            try {
                // A wrongly typed extra throws on the cast; it is caught and treated as no device.
                this.myDevice = (DeviceListBean.DeviceDataBean) intent.getSerializableExtra("device");
            } catch (Exception e) {
                this.myDevice = null;
            }
            // play_time is a millisecond timestamp compared with clip upload times; 0 means no
            // time target.
            this.initialPlayTime = intent.getLongExtra("play_time", 0L);
            String uuid = intent.getStringExtra("play_uuid");
            this.initialPlayUuid = uuid == null ? "" : uuid;
        }
        if (this.myDevice != null) {
            devicesCode = this.myDevice.getDevicesCode();
        }

        // Second source: a payload JSON string. Gson returns null for a null string, and malformed
        // text throws and is caught.
        if (TextUtils.isEmpty(devicesCode) && intent != null) {
            try {
                String stringExtra = intent.getStringExtra("payload");
                Gson gson = new Gson();
                this.myDevice = gson.fromJson(stringExtra, DeviceListBean.DeviceDataBean.class);//从 payload JSON 解析设备
                if (this.myDevice != null) devicesCode = this.myDevice.getDevicesCode();
            } catch (Exception e) {
                this.myDevice = null;
            }
        }

        if (TextUtils.isEmpty(devicesCode)) {// 最后兜底本地缓存
            devicesCode = SharedPreUtil.getString("notification_code", "");
        }
        // When only the cached code was found, a bare device holding just that code is built, so
        // later name and type checks have an object.
        if (!TextUtils.isEmpty(devicesCode) && this.myDevice == null) {
            this.myDevice = new DeviceListBean.DeviceDataBean();
            this.myDevice.setDevicesCode(devicesCode);
        }
        // False when none of the three sources gave a code; both callers then send the user to the
        // home page.
        return !TextUtils.isEmpty(devicesCode);
    }

    /**
     * Bumps deviceRequestGeneration first, so any in-flight presenter reply is ignored while the
     * page finishes; CLEAR_TOP with SINGLE_TOP reuses an existing home activity instead of
     * stacking a new one.
     */
    private void openHomePageAndFinish() {
        deviceRequestGeneration++;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void bindDeviceInfo() {
        if (tvDeviceName == null) return;
        String devicesName = myDevice == null ? "" : myDevice.getDevicesName();
        // Falls back to the code when the name is empty.
        tvDeviceName.setText(TextUtils.isEmpty(devicesName) ? devicesCode : devicesName);
    }

    private void requestViewDates() {
        // Starts the load chain. The 201 reply lands in handleViewDates or onHttpError, and those
        // hide the loading view shown here.
        if (presenter == null || TextUtils.isEmpty(devicesCode)) return;
        showLoading();
        presenter.getViewDate(tocket, devicesCode);
    }

    /** 只保留数字并取前 8 位，把接口的 days 字段统一成 yyyyMMdd。 */
    private String normalizeDate(String dateText) {
        // Example: a value with separators such as yyyy-MM-dd HH:mm keeps its digits only, and the
        // first eight give yyyyMMdd; a value with fewer than eight digits gives an empty string,
        // which the caller skips.
        if (TextUtils.isEmpty(dateText)) return "";
        StringBuilder digitsText = new StringBuilder();
        for (int index = 0; index < dateText.length(); index++) {
            char currentChar = dateText.charAt(index);
            if (currentChar >= '0' && currentChar <= '9') digitsText.append(currentChar);
        }
        return digitsText.length() < 8 ? "" : digitsText.substring(0, 8);
    }

    @SuppressLint("SetTextI18n")
    private void showNoData(boolean show) {
        if (llNoData != null) llNoData.setVisibility(show ? View.VISIBLE : View.GONE);
        // The ruler becomes INVISIBLE rather than GONE, so it keeps its place in the layout.
        if (timeRuleView != null) timeRuleView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    // ==================== 广告处理 ====================

    /** 初始化或切换设备时加载广告，WebRTC 设备使用单独的广告位。 */
    private void initMessageAd(boolean destroy) {
        // destroy is true only from onNewIntent when the device code or type changed, so the old
        // ad is released before the new placement loads.
        if (destroy) AdpAdInfoUtil.Build().Destroy();
        String placementID = isWebRtcDevice() ? "monitor2" : "monitor";
        AdpAdInfoUtil.Build().initNativeExpressAD(this, placementID, adContent, 1, this);
    }

    /** 广告回调结果为 6 且是华为设备时，显示关闭广告按钮。 */
    @Override
    public void onIncentiveAdResult(Object maxAdFormat) {
        if (maxAdFormat == null) return;
        int adFormat = (int) maxAdFormat;
        // Any format other than 6 is ignored; the close button also needs the device check in
        // Config to pass.
        if (adFormat != 6) return;

        if (Config.isHuaweiDevice()) {
            if (tvAdGone != null) tvAdGone.setVisibility(View.VISIBLE);
        }
    }

    // ==================== 播放器和时间轴 ====================

    private void toggleFullscreen() {
        // Full screen forces landscape, hides the title bar and the lower fragment, and makes the
        // player container fill its parent. Leaving it restores portrait and normalPlayerHeight,
        // or 16:9 of the screen width when that height is unset. The control bar is shown on every
        // switch.
        isFullscreen = !isFullscreen;
        setPlayControlBarVisible(true);
        if (isFullscreen) {
            setHideBar(false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (rlTitleBar != null) rlTitleBar.setVisibility(View.GONE);
            if (fragmentView != null) fragmentView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlNaxAp.setLayoutParams(lp);
            if (ivIcFullscreen != null) ivIcFullscreen.setVisibility(View.VISIBLE);
        } else {
            setShowColorBar(com.welnolor.sdk.R.color.white);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (rlTitleBar != null) rlTitleBar.setVisibility(View.VISIBLE);
            if (fragmentView != null) fragmentView.setVisibility(View.VISIBLE);
            int naxApHeight = normalPlayerHeight > 0 ? normalPlayerHeight : (int) (9 * Config.getScreenWidth(this) / 16.0f);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, naxApHeight);
            lp.addRule(RelativeLayout.BELOW, R.id.rl_title_bar);
            rlNaxAp.setLayoutParams(lp);
            // Recorded so that a later setPlayerContainerHeight with the same height is skipped.
            appliedVideoContainerHeight = naxApHeight;
            if (ivIcFullscreen != null) ivIcFullscreen.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshPlaybackProgress() {
        // Run every 500 ms by progressRunnable; does nothing while paused or while the seek bar is
        // dragged, so the drag's preview text is not overwritten.
        if (exoPlayer == null || !isPlaying || isUserSeeking) return;

        long currentPosition = Math.max(0, exoPlayer.getCurrentPosition());
        long duration = exoPlayer.getDuration();

        // 进度条：由真实播放进度驱动
        if (duration > 0) {
            // Percentage of the clip: 30,000 ms into a 120,000 ms clip gives 25. An unknown
            // duration is not positive, so the bar is left alone.
            int progress = (int) (currentPosition * 100 / duration);
            progress = Math.max(0, Math.min(progress, 100));
            idSeekBar.setProgress(progress);
        }

        // 时间标签
        tvStartTime.setText(Config.getPlayTime((int) currentPosition));
        if (duration > 0) {
            tvEndTime.setText(Config.getPlayTime((int) duration));
        }

        // 时间轴：用 timeRuleCurrentTime 缓存上一次值，值没变时不重绘
        if (playIndex >= 0 && playIndex < dayFiles.size()) {
            // The ruler position is the clip's start second-of-day plus the elapsed seconds: a
            // clip uploaded at 10:05 (36,300 s) that is 42,000 ms in shows 36,342.
            int base = secondsOfDay(dayFiles.get(playIndex).getUploadTime());
            if (base < 0) return;
            // Skipped while the user holds the ruler, so it does not jump under the finger.
            if (isTimelineTouching) return;
            setTimeRuleCurrentTime(base + (int) (currentPosition / 1000));
        }
    }

    private void togglePlayControlBar() {
        // Taps on the player flip the control bar and the download button together, using the
        // control bar's visibility as the current state.
        if (rlDeviceCfg == null) return;
        setPlayControlBarVisible(rlDeviceCfg.getVisibility() != View.VISIBLE);
    }

    private void setPlayControlBarVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (rlDeviceCfg != null) rlDeviceCfg.setVisibility(visibility);
        if (ivDownload != null) ivDownload.setVisibility(visibility);
    }

    private void setPlayerContainerHeight(int videoHeight) {
        // Builds only the portrait placement below the title bar, which is why full-screen callers
        // do not use it.
        if (rlNaxAp == null || videoHeight <= 0 || videoHeight == appliedVideoContainerHeight) return;
        RelativeLayout.LayoutParams reParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, videoHeight);
        reParams.addRule(RelativeLayout.BELOW, R.id.rl_title_bar);
        rlNaxAp.setLayoutParams(reParams);
        appliedVideoContainerHeight = videoHeight;
    }

    // ==================== 播放控制：当前日期内顺序播放，并处理跳转、重试和兼容转码 ====================

    /** 根据视频宽高比设置播放器容器高度。 */
    private void applyVideoRatio(double ratio) {
        // ratio is height over width. On a 1080x1920 screen a 16:9 clip (0.5625) gives 607 px,
        // while a 9:16 clip (about 1.78) gives 1920 and is capped to 1344, which is 70% of 1920.
        // Ratios outside 0.3 to 3.0 are ignored.
        if (!isUsableVideoRatio(ratio)) return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int height = (int) (shortSide * ratio);//计算视频高度
        int limited = (int) (longSide * MAX_VIDEO_CONTAINER_HEIGHT_RATIO);//最高为屏幕长边的七成，防止过高的视频撑满屏幕
        if (limited > 0 && height > limited) height = limited;
        if (height <= 0) return;
        normalPlayerHeight = height;
        // In full screen the height is only remembered; toggleFullscreen applies it on exit.
        if (!isFullscreen) setPlayerContainerHeight(height);
    }

    /** 初始化播放器，播放失败时依次尝试兼容转码和备用地址。 */
    @SuppressLint("UnsafeOptInUsageError")
    private void initPlayer() {
        if (playerView == null) return;
        // Decoder fallback lets the renderer try a lower-priority decoder when the first one fails
        // to initialise, before the error handling below runs.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        exoPlayer = new ExoPlayer.Builder(this, renderersFactory).build();//安卓的视频播放器

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Every callback first checks isPageActive, so a stopped or finishing page ignores
                // player events.
                if (!isPageActive()) return;
                MessageWebrtcActivity.this.isPlaying = isPlaying;
                if (ivIcPlay != null) {
                    ivIcPlay.setBackgroundResource(isPlaying ? R.mipmap.ic_pause : R.mipmap.ic_play);
                }
            }

            // 视频状态改变
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (!isPageActive()) return;
                // READY arms the 15 s first-frame timeout, and any other state cancels it, so the
                // timeout fires only if the player stays ready without drawing a frame.
                if (playbackState == Player.STATE_READY) {
                    scheduleFrameReadyTimeout();
                    return;
                }
                cancelFrameReadyTimeout();
                if (playbackState == Player.STATE_ENDED) {
                    // Ending without any frame counts as a failed clip. While a transcode runs
                    // nothing is done; otherwise compat transcoding and then the alternate URLs
                    // are tried, and the spinner is hidden only when both decline.
                    if (!hasRenderedFirstFrame) {
                        if (isCompatTranscoding) return;
                        if (!startCompatPlaybackFallback() && !tryAlternateHostPlayback()) {
                            hidePlayerLoading();
                        }
                        return;
                    }
                    // 当前片段播放结束，播放下一段
                    playNextSegment();
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                if (!isPageActive()) return;
                // Marks success: both timeouts are cancelled, so no fallback runs for this source.
                hasRenderedFirstFrame = true;
                cancelFrameReadyTimeout();
                cancelPlaybackFailureTimeout();
                hidePlayerLoading();
            }

            // 播放错误
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // Errors during a transcode are ignored; the transcode's own callbacks decide what
                // plays next.
                if (!isPageActive() || isCompatTranscoding) return;
                if (isVideoDecodeCompatibilityError(error)) {// 解码兼容错误，先尝试转码
                    if (!startCompatPlaybackFallback() && !tryAlternateHostPlayback()) {
                        hidePlayerLoading();
                    }
                    return;
                }
                // For other errors the order flips: alternate URLs are tried before transcoding,
                // and the failure toast shows only when neither can start.
                if (tryAlternateHostPlayback() || startCompatPlaybackFallback()) return;
                hidePlayerLoading();
                ToaskUtil.show(mContext, getString(R.string.messageLog_FailedLoad));
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                if (!isPageActive() || videoSize.width <= 0 || videoSize.height <= 0) return;
                // A pixel ratio of 0 or less is treated as square pixels.
                float pixelWidthHeightRatio = videoSize.pixelWidthHeightRatio > 0 ? videoSize.pixelWidthHeightRatio : 1f;
                applyVideoRatio((double) videoSize.height * pixelWidthHeightRatio / videoSize.width);
            }
        });
        playerView.setPlayer(exoPlayer);
    }

    private boolean isPageActive() {
        // Guard used by callbacks and fallbacks: true only between onStart and onStop, and only
        // while the activity is not finishing or destroyed.
        return pageStarted && !isFinishing() && !isDestroyed();
    }

    /** 判断视频宽高比是否在可用范围内。 */
    private static boolean isUsableVideoRatio(double ratio) {
        // Rejects NaN, infinity and extreme shapes; outside 0.3 to 3.0 the container keeps its
        // current height.
        return !Double.isNaN(ratio) && !Double.isInfinite(ratio) && ratio >= 0.3 && ratio <= 3.0;
    }

    /** 识别 ExoPlayer 的视频解码兼容错误，命中后走临时转码兜底。 */
    private boolean isVideoDecodeCompatibilityError(@NonNull PlaybackException error) {
        // Three tests in order: the decoding-failed error code, known renderer text in the
        // top-level message, then the text Decoder failed anywhere in the cause chain. Any match
        // makes the caller try transcoding first.
        if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
            return true;
        }

        String message = error.getMessage();
        if (!TextUtils.isEmpty(message)
                && (message.contains("MediaCodecVideoRenderer error")
                || message.contains("NO_EXCEEDS_CAPABILITIES"))) {
            return true;
        }

        Throwable cause = error.getCause();
        while (cause != null) {
            String causeMessage = cause.getMessage();
            if (!TextUtils.isEmpty(causeMessage) && causeMessage.contains("Decoder failed")) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private void schedulePlaybackFailureTimeout() {
        // Cancels first so only one failure timeout is pending; each new source restarts the 30 s
        // window.
        cancelPlaybackFailureTimeout();
        mainHandler.postDelayed(playbackFailureTimeoutRunnable, PLAYBACK_FAILURE_TIMEOUT_MS);
    }

    private void cancelPlaybackFailureTimeout() {
        mainHandler.removeCallbacks(playbackFailureTimeoutRunnable);
    }

    private void scheduleFrameReadyTimeout() {
        cancelFrameReadyTimeout();
        mainHandler.postDelayed(frameReadyTimeoutRunnable, FRAME_READY_TIMEOUT_MS);
    }

    private void cancelFrameReadyTimeout() {
        mainHandler.removeCallbacks(frameReadyTimeoutRunnable);
    }

    private void showPlayerLoading() {
        if (skvLoading != null) skvLoading.setVisibility(View.VISIBLE);
    }

    private void hidePlayerLoading() {
        if (skvLoading != null) skvLoading.setVisibility(View.GONE);
    }

    private void stopPlayback() {
        // Bumping playbackGeneration makes any pending resolve or transcode callback drop its
        // result, so a stopped clip cannot start again. Fallback flags and the seek offset are
        // reset and the UI returns to zero; playIndex is left for the caller.
        playbackGeneration++;
        cancelFrameReadyTimeout();
        cancelPlaybackFailureTimeout();
        hasTriedCompatPlayback = false;
        hasTriedCloudFallback = false;
        hasTriedAlternateHost = false;
        isCompatTranscoding = false;
        hasRenderedFirstFrame = false;
        isPlaying = false;
        playOffsetMs = 0;
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
        }
        if (ivIcPlay != null) ivIcPlay.setBackgroundResource(R.mipmap.ic_play);
        if (idSeekBar != null) idSeekBar.setProgress(0);
        if (tvStartTime != null) tvStartTime.setText(Config.getPlayTime(0));
        if (tvEndTime != null) tvEndTime.setText(Config.getPlayTime(0));
    }

    private void togglePlay() {
        if (exoPlayer == null) return;
        // When the player holds no media (idle, or cleared by stopPlayback), a tap starts the
        // current clip from its beginning, or the first clip when none was chosen; otherwise it
        // toggles pause and play.
        if (exoPlayer.getPlaybackState() == Player.STATE_IDLE || exoPlayer.getMediaItemCount() == 0) {
            if (!dayFiles.isEmpty()) {
                int index = playIndex < 0 ? 0 : playIndex;
                playSegment(index, 0);
            }
            return;
        }
        if (exoPlayer.isPlaying()) exoPlayer.pause();
        else exoPlayer.play();
    }

    // ==================== 日历和日期切换 ====================

    private void showDateSelect(String currMonth) {
        // Returns early when Config.notDoubleChick() is false or no day has recordings; the dialog
        // gets a copy of the list.
        if (!Config.notDoubleChick() || selectableDates.isEmpty()) return;
        CalendarDialog dialog = new CalendarDialog(this, new ArrayList<>(selectableDates), currMonth);
        //selectableDates 为有云录的日期 currMonth 为当前选中的月份
        dialog.setOnDateSelectedListener((year, month, day) -> {
            // Builds yyyyMMdd with zero padding: month 3 and day 7 append 03 and 07 to the year,
            // matching the entries in selectableDates.
            String selected = year + (month < 10 ? "0" + month : String.valueOf(month)) + (day < 10 ? "0" + day : String.valueOf(day));
            if (selectableDates.contains(selected) && !selected.equals(currentDate)) loadDay(selected);// 只加载有云录的日期
        });
        dialog.show();
    }

    private void loadDay(String targetDate) {
        // Resets everything tied to the previous day before loading page 1. The generation bump
        // invalidates in-flight search replies, stopPlayback invalidates pending sources, and the
        // ruler is cleared. The no-data view stays hidden until finishDayLoad decides.
        if (presenter == null || TextUtils.isEmpty(targetDate)) return;
        currentDate = targetDate;
        loadGeneration++;//用来判断是否属于当前这一天的数据
        requestedPage = 0;
        dayFiles.clear();
        timeParts.clear();
        playIndex = -1;
        playingFile = null;
        stopPlayback();
        refreshTimeline();
        showNoData(false);
        showLoading();
        buildSearchBean(targetDate);//拿时间 创建获取数据的请求
        loadPage(1);
    }

    private void buildSearchBean(String playDate) {
        if (videoFileSearchBean == null) videoFileSearchBean = new VideoFileSearchBean();//懒加载
        // playDate must be an eight-digit yyyyMMdd; every caller passes a value taken from or
        // checked against selectableDates. The range runs from 00:00:00 to 23:59:59.999 of that
        // day, both converted by Utils.formatDatesToTimestamp, and the device code goes into both
        // condition fields.
        String dayStart = playDate.substring(0, 4) + "-" + playDate.substring(4, 6) + "-" + playDate.substring(6, 8) + " 00:00:00";
        String dayEnd = playDate.substring(0, 4) + "-" + playDate.substring(4, 6) + "-" + playDate.substring(6, 8) + " 23:59:59.999";
        videoFileSearchBean.setPageSize(PAGE_SIZE);
        videoFileSearchBean.setStartDate(Utils.formatDatesToTimestamp(dayStart));
        videoFileSearchBean.setEndDate(Utils.formatDatesToTimestamp(dayEnd));
        VideoFileSearchBean.ConditionBean conditionBean = new VideoFileSearchBean.ConditionBean();
        conditionBean.setDevicesCode(devicesCode);
        conditionBean.setDevice(devicesCode);
        videoFileSearchBean.setCondition(conditionBean);
    }

    // ==================== 云录搜索与网络回调 ====================

    private void loadPage(int page) {
        if (presenter == null || videoFileSearchBean == null) return;
        // Stores the page and generation before sending, so handleSearchResult and onHttpError can
        // tell whether a reply belongs to the current day. Only one page is in flight at a time,
        // because each next page is requested from the previous reply.
        requestedPage = page;
        requestedGeneration = loadGeneration;
        videoFileSearchBean.setPageNum(page);
        presenter.videoFileSearch(tocket, videoFileSearchBean);
    }

    private void finishDayLoad() {
        // Called after the last page or after an empty or failed reply; the no-data view shows
        // only when the day produced no clips.
        hideLoading();
        showNoData(dayFiles.isEmpty());
    }

    @Override
    public void onSuccess(int requestCode, Object responseInfo) {
        // Download results come back through the OkHttp3Manager callback; the UI work is posted
        // with runOnUiThread so views are touched on the main thread.
        if (requestCode != DOWNLOAD_CODE) return;
        runOnUiThread(() -> {
            hideLoading();
            ToaskUtil.show(mContext, getString(R.string.NAX_text_430));
        });
    }

    @Override
    public void onError(int responseError, String errorMsg) {
        if (responseError != DOWNLOAD_CODE) return;
        runOnUiThread(() -> {
            hideLoading();
            if (!TextUtils.isEmpty(errorMsg)) ToaskUtil.show(mContext, errorMsg);
        });
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onHttpError(int errorCode, String msg, Object params) {
        // Request code 200 is the file search and 201 the date list, as in onHttpSuccess. A failed
        // search page keeps the clips already loaded and still tries the initial autoplay with
        // them, while a failed date list shows no data.
        super.onHttpError(errorCode, msg, params);
        if (errorCode == 200) {
            // A failure from an earlier day's search is dropped.
            if (requestedGeneration != loadGeneration) return;
            hideLoading();
            if (dayFiles.isEmpty()) showNoData(true);
            autoPlayInitialSegment();
            return;
        }
        if (errorCode == 201) {
            hideLoading();
            showNoData(true);
        }
    }

    @Override
    public void onHttpSuccess(int reqCode, Message msg) {
        super.onHttpSuccess(reqCode, msg);
        if (reqCode == 200) {
            handleSearchResult(msg);
            return;
        }
        if (reqCode == 201) handleViewDates(msg);
    }

    private void handleViewDates(Message msg) {
        // Rebuilds the list of days with recordings and picks the day to open. Gson re-serialises
        // the response data and parses it as a list of CloudViewDateBean; a parse failure leaves
        // the list empty, which leads to the no-data branch below.
        hideLoading();
        selectableDates.clear();//保存的是所有有云录的日期
        Object data = null;
        if (msg != null && msg.obj instanceof CommonBean) data = ((CommonBean) msg.obj).getData();// 存放了days
        if (data != null) {
            try {
                String json = gson.toJson(data);//Gson库会先把传入的对象转成 JSON 字符串，然后再从这个 JSON 字符串中提取数据，最后把数据转换成一个 List<CloudViewDateBean> 集合
                List<CloudViewDateBean> dates = gson.fromJson(json, new TypeToken<List<CloudViewDateBean>>() {
                }.getType());
                if (dates != null) {
                    for (CloudViewDateBean bean : dates) {
                        String day = normalizeDate(bean == null ? null : bean.getDays());// 统一成 yyyyMMdd
                        // Entries that normalise to empty are skipped, and repeated days are kept
                        // once.
                        if (!TextUtils.isEmpty(day) && !selectableDates.contains(day)) selectableDates.add(day);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // yyyyMMdd strings sort lexically in date order, which pickInitialDate relies on when it
        // takes the last entry as the latest day.
        Collections.sort(selectableDates);
        stripPickerView.setUnderlineDates(new ArrayList<>(selectableDates));//标记有云录的日期

        String targetDate = pickInitialDate();
        // No day has recordings: the previous day's clips are cleared, playback stops and the
        // no-data view shows.
        if (TextUtils.isEmpty(targetDate)) {
            currentDate = "";
            dayFiles.clear();
            timeParts.clear();
            playIndex = -1;
            playingFile = null;
            stopPlayback();
            refreshTimeline();
            showNoData(true);
            return;
        }
        currentDate = targetDate;
        // The strip picker moves to the chosen day before its clips are requested.
        stripPickerView.setInitialDate(targetDate);
        loadDay(targetDate);
    }

    private void handleSearchResult(Message msg) {
        // Merges one page. Replies for an older day are ignored; new records are appended and the
        // whole list is re-sorted; playIndex is re-synced because sorting can move the playing
        // clip; then the ruler is redrawn.
        if (requestedGeneration != loadGeneration) return;
        CloudVideoFileRecordBean fileRecordBean = msg != null && msg.obj instanceof CloudVideoFileRecordBean
                ? (CloudVideoFileRecordBean) msg.obj : null;
        CloudVideoFileRecordBean.DataBean data = fileRecordBean == null ? null : fileRecordBean.getData();
        if (data == null) {
            finishDayLoad();
            return;
        }
        List<CloudVideoFileRecordBean.DataBean.VideoFileItemBean> records = data.getList();
        if (records != null && !records.isEmpty()) {
            dayFiles.addAll(records);
            sortDayFiles();
        }
        syncPlayIndex();
        refreshTimeline();
        // Paging also stops when the page is no longer active, so a stopped page finishes with the
        // clips it already has.
        boolean hasNextPage = isPageActive() && data.isHasNextPage();

        // Autoplay waits only while a requested uuid is still missing and more pages remain;
        // otherwise it runs on every page and returns at once after a clip starts. Example: a uuid
        // on page 3 means pages 1 and 2 do not autoplay and page 3 plays that clip.
        if (!hasNextPage || !waitingForUuidTarget()) autoPlayInitialSegment();
        // The next page is requested from inside this reply, so pages load one after another.
        if (hasNextPage) {
            loadPage(requestedPage + 1);
            return;
        }
        finishDayLoad();
    }

    // ==================== 事件通知点击跳转和时间轴 ====================

    private boolean hasValidMediaUrl(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) return false;
        // Rejects null, blank and the literal text null.
        String trimmed = rawValue.trim();
        return !trimmed.isEmpty() && !"null".equalsIgnoreCase(trimmed);
    }

    private boolean waitingForUuidTarget() {
        // True while nothing plays, a uuid target exists, and it is not among the clips loaded so
        // far.
        return playIndex < 0 && !TextUtils.isEmpty(initialPlayUuid) && indexOfUuid(initialPlayUuid) < 0;
    }

    private void autoPlayInitialSegment() {
        // Choice order: the clip with the Intent's uuid; otherwise the latest clip when no play
        // time was given; otherwise the clip whose upload time is nearest to that time. Does
        // nothing once a clip is chosen, so the call after each page is harmless.
        if (playIndex >= 0 || dayFiles.isEmpty()) return;
        if (!TextUtils.isEmpty(initialPlayUuid)) {
            int targetIndex = indexOfUuid(initialPlayUuid);
            if (targetIndex >= 0) {
                playSegment(targetIndex, 0);
                return;
            }
        }
        if (initialPlayTime <= 0) {
            playSegment(dayFiles.size() - 1, 0);
            return;
        }
        playSegment(nearestIndex(initialPlayTime), 0);
    }

    private int indexOfUuid(String uuid) {
        for (int index = 0; index < dayFiles.size(); index++) {
            CloudVideoFileRecordBean.DataBean.VideoFileItemBean file = dayFiles.get(index);
            if (file != null && uuid.equals(file.getUuid())) {
                return index;
            }
        }
        return -1;
    }

    private int nearestIndex(long targetTime) {
        // Linear scan over clips with a positive upload time, where ties keep the earlier index;
        // returns the last index when none qualify. Example: a target of 10:07 with clips at 10:00
        // and 10:10 picks the 10:10 clip (3 min against 7 min).
        int nearest = dayFiles.size() - 1;
        long minDiff = Long.MAX_VALUE;
        for (int index = 0; index < dayFiles.size(); index++) {
            CloudVideoFileRecordBean.DataBean.VideoFileItemBean file = dayFiles.get(index);
            if (file == null || file.getUploadTime() <= 0) continue;
            long diff = Math.abs(file.getUploadTime() - targetTime);
            if (diff < minDiff) {
                minDiff = diff;
                nearest = index;
            }
        }
        return nearest;
    }

    private void refreshTimeline() {
        // Each part starts at the clip's start second, lasts at least 60 s, and is cut at 86,399
        // so it never passes midnight. Example: a clip at 10:05 with videoLong 30,000 ms becomes
        // 36,300 to 36,360. Clips that are null or have no time are skipped, and
        // dayFileIndexOfPart mirrors this.
        if (timeRuleView == null) return;
        timeParts.clear();
        for (CloudVideoFileRecordBean.DataBean.VideoFileItemBean file : dayFiles) {
            if (file == null) continue;
            int startTime = secondsOfDay(file.getUploadTime());
            if (startTime < 0) continue;
            int duration = Math.max(60, file.getVideoLong() / 1000);// 视频时长，至少按 60 秒显示
            TimeRuleHorizontaiView.TimePart part = new TimeRuleHorizontaiView.TimePart();
            part.startTime = startTime;
            part.endTime = Math.min(24 * 3600 - 1, startTime + duration);
            timeParts.add(part);
        }
        timeRuleView.setTimePartList(new ArrayList<>(timeParts));
    }

    private void setTimeRuleCurrentTime(int totalSeconds) {
        // Skips the view call when the second is unchanged, which keeps the 500 ms loop from
        // redrawing.
        if (timeRuleView != null && timeRuleCurrentTime != totalSeconds) {
            timeRuleCurrentTime = totalSeconds;
            timeRuleView.setCurrentTime(totalSeconds);
        }
    }

    private int secondsOfDay(long uploadTime) {
        // Uses the device time zone and drops seconds, so a clip at 10:05:40 maps to 36,300; a
        // missing time gives -1.
        if (uploadTime <= 0) return -1;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(uploadTime);
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60;
    }

    private void syncPlayIndex() {
        // Matches by reference, not by value; if the playing clip is absent, playIndex keeps its
        // value.
        if (playingFile == null) return;
        for (int index = 0; index < dayFiles.size(); index++) {
            if (dayFiles.get(index) == playingFile) {
                playIndex = index;
                return;
            }
        }
    }

    /** 按上传时间升序排列当天的片段。 */
    private void sortDayFiles() {
        // Null entries sort as time 0, so they come first.
        Collections.sort(dayFiles, new Comparator<CloudVideoFileRecordBean.DataBean.VideoFileItemBean>() {
            @Override
            public int compare(CloudVideoFileRecordBean.DataBean.VideoFileItemBean left,
                               CloudVideoFileRecordBean.DataBean.VideoFileItemBean right) {
                return Long.compare(left == null ? 0L : left.getUploadTime(),
                        right != null ? right.getUploadTime() : 0L);
            }
        });
    }

    private String pickInitialDate() {
        // Prefers the day of the Intent's play time, then today in device local time, then the
        // latest recorded day.
        if (selectableDates.isEmpty()) return "";
        String payloadDate = dateOfTimestamp(initialPlayTime);
        if (!TextUtils.isEmpty(payloadDate) && selectableDates.contains(payloadDate)) return payloadDate;
        String todayDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        if (selectableDates.contains(todayDate)) return todayDate;
        return selectableDates.get(selectableDates.size() - 1);
    }

    private String dateOfTimestamp(long uploadTime) {
        if (uploadTime <= 0) return "";
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(uploadTime));
    }

    /** 片段播放结束后自动播放当前日期 dayFiles 里的下一个视频，最后一段结束则停止。 */
    private void playNextSegment() {
        // At the last clip nothing more plays, and the player stays ended.
        if (playIndex < 0 || playIndex + 1 >= dayFiles.size()) return;
        playSegment(playIndex + 1, 0);
    }

    // ==================== 云录视频加载 ====================

    /**
     * 播放指定片段，可带段内偏移秒数，并同步时间轴。
     */
    private void playSegment(int index, int offsetSeconds) {
        // Starts a clip only when it has a usable URL; otherwise the current state is left
        // untouched.
        if (index < 0 || index >= dayFiles.size()) return;
        CloudVideoFileRecordBean.DataBean.VideoFileItemBean file = dayFiles.get(index);
        String playUrl = pickCloudFileUrl(file.getMp4FileUrl(), file.getMp4FileName());
        if (!hasValidMediaUrl(playUrl)) return;

        playIndex = index;
        playingFile = file;
        initialPlayUuid = "";
        initialPlayTime = 0L;// 跳转一次后不再强制跳
        // The offset is clamped at 0 and turned into milliseconds; setPlayerSource seeks to it
        // once after prepare.
        playOffsetMs = Math.max(0, offsetSeconds) * 1000;
        // Each new clip gets a fresh set of fallback attempts.
        hasTriedCompatPlayback = false;
        hasTriedCloudFallback = false;
        hasTriedAlternateHost = false;
        isCompatTranscoding = false;

        int base = secondsOfDay(file.getUploadTime());// 当前片段（视频）的开始秒数
        // The ruler jumps to the clip's start plus the offset right away, before the player
        // reports progress; with no upload time it goes to 0.
        setTimeRuleCurrentTime(base >= 0 ? base + Math.max(0, offsetSeconds) : 0);// 同步时间轴位置
        preparePlaybackSource(playUrl);
    }

    /**
     * 解析可播放的视频源并在主线程交给播放器，过期的回调按 playbackGeneration 丢弃。
     *
     * @param sourceUrl 云端mp4
     */
    private void preparePlaybackSource(String sourceUrl) {
        // The generation is captured so only the latest call's callbacks apply. A resolve error
        // still plays the original URL, and so does a success with an empty result. Media info
        // with a known size sizes the container before the player reports a video size.
        int generation = ++playbackGeneration;
        currentPlayerSource = sourceUrl;
        hasRenderedFirstFrame = false;
        showPlayerLoading();
        naxMediaTranscodingUtil.resolveCompatiblePlaybackSource(
                this,
                sourceUrl,
                new NaxMediaTranscodingUtil.IPlaybackSourceListener() {
                    @Override
                    public void onError(String message) {
                        mainHandler.post(() -> {
                            if (generation != playbackGeneration || !isPageActive()) return;
                            currentPlayerSource = sourceUrl;
                            setPlayerSource(currentPlayerSource);
                        });
                    }

                    @Override
                    public void onMediaInfo(NaxMediaTranscodingUtil.VideoProbeInfo mediaInfo) {
                        mainHandler.post(() -> {
                            if (generation != playbackGeneration || !isPageActive() || mediaInfo == null) return;
                            if (mediaInfo.getWidth() > 0 && mediaInfo.getHeight() > 0) {
                                applyVideoRatio((double) mediaInfo.getHeight() / mediaInfo.getWidth());
                            }
                        });
                    }

                    @Override
                    public void onSuccess(String playableSource) {
                        mainHandler.post(() -> {
                            if (generation != playbackGeneration || !isPageActive()) return;
                            currentPlayerSource = TextUtils.isEmpty(playableSource) ? sourceUrl : playableSource;
                            setPlayerSource(currentPlayerSource);
                        });
                    }
                });
    }

    @SuppressLint("UnsafeOptInUsageError")
    private void setPlayerSource(String videoLongUrl) {
        // Each call replaces the media, restarts first-frame tracking and the 30 s failure window,
        // and consumes playOffsetMs, so a fallback retry of the same clip starts from its
        // beginning.
        if (!isPageActive() || exoPlayer == null || TextUtils.isEmpty(videoLongUrl)) return;
        currentPlayerSource = videoLongUrl;
        hasRenderedFirstFrame = false;
        cancelFrameReadyTimeout();

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoLongUrl));

        // A plain progressive source is built for every URL, including local file URIs produced by
        // transcoding.
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(
                mContext,
                Util.getUserAgent(mContext, "MyApp")
        );
        ProgressiveMediaSource progressiveMediaSource = new ProgressiveMediaSource
                .Factory(defaultDataSourceFactory)
                .createMediaSource(mediaItem);

        exoPlayer.setMediaSource(progressiveMediaSource);
        exoPlayer.prepare();
        // 准备完成后自动播放
        exoPlayer.setPlayWhenReady(true);
        if (playOffsetMs > 0) {
            exoPlayer.seekTo(playOffsetMs);
            playOffsetMs = 0;
        }
        schedulePlaybackFailureTimeout();
    }

    private boolean startCompatPlaybackFallback() {
        // Runs at most once per clip. It returns false when a transcode is running, was already
        // tried, there is no source, or the source is already a local file. When it returns true
        // the caller must not start another fallback, because the result arrives later through the
        // posted callbacks.
        if (!isPageActive() || isCompatTranscoding || hasTriedCompatPlayback
                || TextUtils.isEmpty(currentPlayerSource)
                || currentPlayerSource.startsWith("file:")) return false;//本地文件不再转码
        hasTriedCompatPlayback = true;
        isCompatTranscoding = true;
        hasRenderedFirstFrame = false;
        cancelFrameReadyTimeout();
        cancelPlaybackFailureTimeout();
        showPlayerLoading();

        String sourceUrl = currentPlayerSource;
        // Captures the current generation without bumping it, and the callbacks also check that
        // the source is unchanged, so a new clip or a host switch during the transcode discards
        // its result.
        int generation = playbackGeneration;
        naxMediaTranscodingUtil.transcodeCompatibleMp4(this, sourceUrl, new NaxMediaTranscodingUtil.ICompatVideoListener() {
            @Override
            public void onError(String message) {
                mainHandler.post(() -> {
                    if (generation != playbackGeneration || !TextUtils.equals(currentPlayerSource, sourceUrl)) return;
                    isCompatTranscoding = false;//转码结束，清除转码中状态
                    if (tryAlternateHostPlayback()) return;
                    hidePlayerLoading();
                    ToaskUtil.show(mContext, getString(R.string.messageLog_FailedLoad));
                });
            }

            //转码成功后播放本地文件，文件不存在时改试备用地址
            @Override
            public void onSuccess(File outputFile) {
                mainHandler.post(() -> {
                    if (generation != playbackGeneration || !TextUtils.equals(currentPlayerSource, sourceUrl)) return;
                    isCompatTranscoding = false;
                    // A missing output file moves straight on to the alternate URLs.
                    if (outputFile == null || !outputFile.exists()) {
                        tryAlternateHostPlayback();
                        return;
                    }
                    currentPlayerSource = Uri.fromFile(outputFile).toString();
                    setPlayerSource(currentPlayerSource);
                });
            }
        });
        return true;
    }

    /** 主地址无法播放时，用当前片段的文件名拼接云存储地址重播。 */
    private boolean tryCloudFallbackPlayback() {
        // Needs a current clip, a non-local source and an untried attempt; the built URL must also
        // differ from the source that just failed, or the same thing would be retried.
        if (!isPageActive() || hasTriedCloudFallback || playIndex < 0 || playIndex >= dayFiles.size()) return false;
        if (currentPlayerSource.startsWith("file:")) return false;
        CloudVideoFileRecordBean.DataBean.VideoFileItemBean file = dayFiles.get(playIndex);// 播放的那段视频的文件信息
        // 用 mp4FileName 拼接完整地址
        String ossUrl = buildCloudFileUrl(file.getMp4FileName());
        if (!hasValidMediaUrl(ossUrl) || ossUrl.equals(currentPlayerSource)) {
            return false;
        }
        hasTriedCloudFallback = true;
        setPlayerSource(ossUrl);
        return true;
    }

    /** 先尝试云存储文件名地址，再把旧主机地址换成新主机重播。 */
    private boolean tryAlternateHostPlayback() {
        // The cloud file-name URL is always tried first. The host swap then needs the source to
        // start with HOST_IP_OLD and a network connection, and it keeps the rest of the path after
        // the prefix.
        if (tryCloudFallbackPlayback()) return true;
        if (!isPageActive() || hasTriedAlternateHost || !hasValidMediaUrl(currentPlayerSource)
                || !currentPlayerSource.startsWith(HOST_IP_OLD) || !Config.isNetConnected(mContext))
            return false;

        hasTriedAlternateHost = true;
        setPlayerSource(HOST_IP_NEW + currentPlayerSource.substring(HOST_IP_OLD.length()));
        return true;
    }

    /** 把接口返回的相对文件名补成完整的播放地址。 */
    private String buildCloudFileUrl(String oss) {
        // Example: the name a/b.mp4 gives CLOUD_FILE_HOST followed by a/b.mp4; empty, blank or
        // null text gives an empty string.
        if (TextUtils.isEmpty(oss)) return "";
        String trimmed = oss.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) return "";
        return CLOUD_FILE_HOST + trimmed;
    }

    /** 优先使用接口返回的 mp4 地址，没有则用文件名拼接。 */
    private String pickCloudFileUrl(String playUrl, String playPath) {
        // The mp4 URL is trimmed before use; playback and download share this choice.
        if (hasValidMediaUrl(playUrl)) return playUrl.trim();
        return buildCloudFileUrl(playPath);
    }

    // ==================== 下载 ====================

    private void downloadCurrentVideo() {
        // Uses the same URL choice as playSegment for the clip at playIndex, regardless of which
        // fallback source is on screen. The loading view stays until onSuccess or onError.
        if (playIndex < 0 || playIndex >= dayFiles.size()) {
            ToaskUtil.show(mContext, getString(R.string.messageLog_CountlessData));
            return;
        }
        CloudVideoFileRecordBean.DataBean.VideoFileItemBean file = dayFiles.get(playIndex);
        String downloadUrl = pickCloudFileUrl(file.getMp4FileUrl(), file.getMp4FileName());
        if (!hasValidMediaUrl(downloadUrl)) {
            ToaskUtil.show(mContext, getString(R.string.messageLog_FailedLoad));
            return;
        }
        showLoading();
        //下载 RequestCode 下载路径 存储名字
        OkHttp3Manager.getInstance().download(downloadUrl, DOWNLOAD_CODE, Config.DOWNLOAD_VIDEO_PATH,
                buildDownloadFileName(file.getUploadTime()), this);
    }

    private String buildDownloadFileName(long uploadTime) {
        // Example: an upload at 10:05:40 names the file with its yyyyMMdd date followed by 100540
        // and .mp4; a missing time uses the current time.
        long resolvedTime = uploadTime > 0 ? uploadTime : System.currentTimeMillis();
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(resolvedTime)) + ".mp4";
    }

    // ==================== 时间轴拖拽 ====================

    /**
     * 把时间轴松手时的时间转成当天秒数。
     *
     * @param hhmm 格式 "HH:mm"
     * @return 当天秒数，格式不对时返回 -1
     */
    private int parseHHmmToSeconds(String hhmm) {
        // Colons are removed and the first four digits read, so 08:30 gives 30,600; shorter,
        // non-numeric or out-of-range text gives -1.
        if (TextUtils.isEmpty(hhmm)) return -1;
        String normalized = hhmm.replace(":", "");
        if (normalized.length() < 4) return -1;
        try {
            int hour = Integer.parseInt(normalized.substring(0, 2));
            int minute = Integer.parseInt(normalized.substring(2, 4));
            if (hour < 0 || hour >= 24 || minute < 0 || minute >= 60) return -1;
            return hour * 3600 + minute * 60;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 时间轴片段序号对应的 dayFiles 下标，与 refreshTimeline 的跳过规则一致。 */
    private int dayFileIndexOfPart(int partIndex) {
        // Counts only clips that refreshTimeline turned into parts; count starts at -1, so the
        // first such clip is part 0.
        int count = -1;
        for (int index = 0; index < dayFiles.size(); index++) {
            CloudVideoFileRecordBean.DataBean.VideoFileItemBean file = dayFiles.get(index);
            if (file == null || secondsOfDay(file.getUploadTime()) < 0) continue;
            if (++count == partIndex) return index;
        }
        return -1;
    }

    private int findTimePartIndex(int seconds) {
        // Returns the first part that contains the second, otherwise the part with the nearest
        // edge, with earlier parts winning ties; -1 only when there are no parts.
        int nearestIndex = -1;
        int nearestDistance = Integer.MAX_VALUE;
        for (int index = 0; index < timeParts.size(); index++) {
            TimeRuleHorizontaiView.TimePart part = timeParts.get(index);
            if (seconds >= part.startTime && seconds <= part.endTime) return index;
            int distance = Math.min(Math.abs(seconds - part.startTime), Math.abs(seconds - part.endTime));
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestIndex = index;
            }
        }
        return nearestIndex;
    }

    /**
     * 视图控件绑定
     */
    @Override
    public void initView() {
        // Sets the player container to 16:9 of the screen width before any video size is known,
        // for example 607 px on a 1080 px wide screen, and records that height as both normal and
        // applied. The player is built last, after playerView has been found.
        setWhiteBar();
        rlNaxAp = findView(R.id.rlNaxAp);
        tvDeviceName = findView(R.id.tv_device_name);
        tvStartTime = findView(R.id.tv_start_time);
        tvEndTime = findView(R.id.tv_end_time);
        ivIcPlay = findView(R.id.iv_ic_play);
        idSeekBar = findView(R.id.id_seek_bar);
        skvLoading = findView(R.id.skv_loading);
        playerView = findView(R.id.playerView);
        stripPickerView = findView(R.id.stripPickerView);
        timeRuleView = findView(R.id.timeRuleView);
        llNoData = findView(R.id.ll_no_data);
        rlTitleBar = findView(R.id.rl_title_bar);
        rlDeviceCfg = findView(R.id.rl_device_cfg);
        fragmentView = findView(R.id.fragmentView);
        rlPlayCenterBar = findView(R.id.rl_play_center_bar);
        ivDevVoice = findView(R.id.iv_dev_voice);
        ivDevFullscreen = findView(R.id.iv_dev_fullscreen);
        ivIcFullscreen = findView(R.id.iv_ic_fullscreen);
        ivDownload = findView(R.id.iv_download);
        ivDevVoice.setSelected(true);  // 默认开启声音

        adContent = findView(R.id.adContent);
        tvAdGone = findView(R.id.tv_ad_gone);
        tvAdGone.setVisibility(View.GONE);
        tvAdGone.setOnClickListener(this);

        //16：9的比例
        ViewGroup.LayoutParams layoutParams = rlNaxAp.getLayoutParams();
        int naxApHeight = (int) (9 * Config.getScreenWidth(this) / 16.0f);
        layoutParams.height = naxApHeight;
        normalPlayerHeight = naxApHeight;
        appliedVideoContainerHeight = naxApHeight;
        rlNaxAp.setLayoutParams(layoutParams);

        initPlayer();
    }

    /**
     * 相关初始化监听器
     */
    @Override
    public void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        ivDownload.setOnClickListener(this);
        ivDevVoice.setOnClickListener(this);
        ivDevFullscreen.setOnClickListener(this);
        ivIcFullscreen.setOnClickListener(this);
        playerView.setOnClickListener(this);
        rlNaxAp.setOnClickListener(this);
        ivIcPlay.setOnClickListener(this);

        idSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            /**
             * 拖动中只预览时间标签，松手后才真正 seek 视频
             *
             * @param seekBar  控件
             * @param progress 进度
             * @param fromUser 是否用户拖动
             */
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && exoPlayer != null) {
                    long duration = exoPlayer.getDuration();
                    if (duration > 0) {
                        // Preview from the 0 to 100 progress: at 40 on a 120,000 ms clip the label
                        // reads 48,000 ms.
                        int previewMs = (int) (duration * progress / 100);
                        tvStartTime.setText(Config.getPlayTime(previewMs));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops refreshPlaybackProgress from moving the bar during the drag.
                isUserSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isUserSeeking = false;
                if (exoPlayer == null) return;
                long duration = exoPlayer.getDuration();
                if (duration > 0) {
                    // Seeks to the percentage of the duration; nothing happens while the duration
                    // is unknown.
                    exoPlayer.seekTo(duration * seekBar.getProgress() / 100);
                }
            }
        });
        stripPickerView.setOnDateSelectedListener(new NaxDataSelectedListener() {
            @Override
            public void onDateSelected(int day) {
                // The picker's int day becomes the yyyyMMdd key; days without recordings and the
                // current day are ignored.
                String targetDate = String.valueOf(day);
                if (selectableDates.contains(targetDate) && !targetDate.equals(currentDate)) {
                    loadDay(targetDate);
                }
            }

            @Override
            public void onMonthClick(int month) {
                showDateSelect(String.valueOf(month));
            }
        });

        timeRuleView.setOnTimeChangedListener(new TimeRuleHorizontaiView.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(String time) {
                // Dragging only freezes the ruler's automatic updates; playback changes on
                // release.
                isTimelineTouching = true;
            }

            @Override
            public void onTimeReleased(String time) {
                isTimelineTouching = false;
                // The released minute is matched to a part, or the nearest one, and that clip
                // starts at the gap from the part's start. A time before the part gives a negative
                // offset, which playSegment clamps to 0. Example: releasing at 10:07 on a part
                // starting at 10:05 starts 120 s in.
                int targetSeconds = parseHHmmToSeconds(time);
                if (targetSeconds < 0) return;
                int partIndex = findTimePartIndex(targetSeconds);
                if (partIndex < 0) return;
                TimeRuleHorizontaiView.TimePart part = timeParts.get(partIndex);
                playSegment(dayFileIndexOfPart(partIndex), targetSeconds - part.startTime);
            }
        });
        timeRuleView.setOnScaleLimitListener(new TimeRuleHorizontaiView.OnScaleLimitListener() {
            @Override
            public void onReachMinScale() {
                // Hitting the minimum zoom shows a toast; the maximum is silent.
                ToaskUtil.show(mContext, getString(R.string.NAX_text_280));
            }

            @Override
            public void onReachMaxScale() {
            }
        });
    }

    /**
     * 和视图相关接口都封装到这里了
     *
     * @param view     控件
     * @param Position 位置
     */
    @Override
    public void onClick(View view, int Position) {
        // Routes by view id; taps on the player or its container toggle the control bar.
        if (view.getId() == R.id.iv_back) {
            close();
        } else if (view.getId() == R.id.iv_ic_play) {
            togglePlay();
        } else if (view.getId() == R.id.tv_ad_gone) {
            tvAdGone.setVisibility(View.GONE);
            AdpAdInfoUtil.Build().closeAd(); //关闭广告
        } else if (view.getId() == R.id.iv_dev_voice) {
            toggleVoice();
        } else if (view.getId() == R.id.iv_dev_fullscreen || view.getId() == R.id.iv_ic_fullscreen) {
            toggleFullscreen();
        } else if (view.getId() == R.id.iv_download) {
            downloadCurrentVideo();
        } else if (view.getId() == R.id.playerView || view.getId() == R.id.rlNaxAp) {
            togglePlayControlBar();
        }
    }

    private void toggleVoice() {
        // The selected state means sound on: a tap flips it, then sets volume 1 when it becomes
        // selected and 0 otherwise.
        boolean mute = !ivDevVoice.isSelected();
        ivDevVoice.setSelected(mute);
        if (exoPlayer != null) exoPlayer.setVolume(mute ? 1f : 0f);
    }

    /**
     * 数据初始化
     */
    @Override
    public void initData() {
        // Without a device code the page leaves at once. Otherwise the token is read before the
        // presenter is built, and the date-list request starts the load chain.
        boolean hasDevice = readDeviceFromIntent(getIntent());
        if (!hasDevice) {
            openHomePageAndFinish();
            return;
        }

        tocket = SharedPreUtil.getString("tocket", "");
        createPresenterForCurrentDevice();
        bindDeviceInfo();
        initMessageAd(false);
        requestViewDates();
    }

    /**
     * 获取页面布局文件id
     *
     * @return 页面文件id
     */
    @Override
    public int getLayoutRes() {
        return R.layout.activity_cloud_playback;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses the running page for a new Intent. The old code and WebRTC type are saved first
        // to decide whether the ad must be reloaded. The presenter is kept, and requestViewDates
        // reloads the dates and then the chosen day with the new play target.
        String oldDevicesCode = devicesCode;
        boolean oldWebRtcDevice = isWebRtcDevice();
        setIntent(intent);
        if (!readDeviceFromIntent(intent)) {
            openHomePageAndFinish();
            return;
        }
        bindDeviceInfo();
        requestViewDates();
        if (!TextUtils.equals(oldDevicesCode, devicesCode) || oldWebRtcDevice != isWebRtcDevice()) {
            initMessageAd(true);
        }
    }

    private boolean isWebRtcDevice() {
        // WebRTC when liveStrInterType says so, either directly or inside the remark JSON. The
        // remark is parsed only if it mentions that key, and parse errors count as not WebRTC.
        if (myDevice == null) return false;
        if ("webrtc".equalsIgnoreCase(myDevice.getLiveStrInterType())) return true;
        String remark = myDevice.getRemark();
        if (TextUtils.isEmpty(remark) || !remark.contains("liveStrInterType")) return false;
        try {
            DeviceRemarkBean remarkBean = gson.fromJson(remark, DeviceRemarkBean.class);
            return remarkBean != null && "webrtc".equalsIgnoreCase(remarkBean.getLiveStrInterType());
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the page active before posting the progress loop; removing any earlier post first
        // keeps a single loop running.
        pageStarted = true;
        mainHandler.removeCallbacks(progressRunnable);
        mainHandler.post(progressRunnable);
    }

    @Override
    protected void onStop() {
        // Deactivates callbacks and bumps playbackGeneration so a pending resolve or transcode
        // result is dropped. An interrupted transcode also clears its tried flag so it may run
        // again for this clip. The player is paused, not released.
        pageStarted = false;
        playbackGeneration++;
        if (isCompatTranscoding) {
            isCompatTranscoding = false;
            hasTriedCompatPlayback = false;
        }
        mainHandler.removeCallbacks(progressRunnable);
        cancelFrameReadyTimeout();
        cancelPlaybackFailureTimeout();
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Invalidates presenter and playback callbacks and clears every pending handler message,
        // including the progress loop, then releases the player and detaches it from the view.
        deviceRequestGeneration++;
        playbackGeneration++;
        mainHandler.removeCallbacksAndMessages(null);
        cancelFrameReadyTimeout();
        cancelPlaybackFailureTimeout();
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        if (playerView != null) playerView.setPlayer(null);
        //关闭原生广告释放缓存
        AdpAdInfoUtil.Build().Destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void close() {
        // If a MainActivity is in activities the page just finishes; otherwise the home page is
        // started before finishing.
        setResult(Activity.RESULT_OK, new Intent());
        if (activities != null && !activities.isEmpty()) {
            for (Activity activity : activities) {
                if (activity instanceof MainActivity) {
                    // 首页已在栈中，直接关闭当前页
                    finish();
                    return;
                }
            }
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Self-reposting loop started in onStart and removed in onStop and onDestroy.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            refreshPlaybackProgress();
            mainHandler.postDelayed(this, 500);
        }
    }; // 每 500ms 刷新一次播放进度

    private final Runnable frameReadyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only if the player has sat in READY with playWhenReady for 15 s, no frame has
            // rendered and compat playback has not been tried; transcoding is tried before the
            // alternate URLs.
            if (!isPageActive() || exoPlayer == null || hasRenderedFirstFrame || isCompatTranscoding
                    || hasTriedCompatPlayback || exoPlayer.getPlaybackState() != Player.STATE_READY
                    || !exoPlayer.getPlayWhenReady()) return;
            if (startCompatPlaybackFallback()) return;
            tryAlternateHostPlayback();
        }
    };
    private final Runnable playbackFailureTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // After 30 s without a first frame, alternate URLs are tried first and then
            // transcoding; if neither can start, the spinner is hidden and the player is left as
            // it is.
            if (!isPageActive() || exoPlayer == null
                    || hasRenderedFirstFrame || isCompatTranscoding || isFinishing()) return;
            if (tryAlternateHostPlayback()) return;
            if (startCompatPlaybackFallback()) return;
            hidePlayerLoading();
        }
    };

    /**
     * Gson target for each entry of the date-list reply; days is normalised by normalizeDate
     * before use.
     */
    public static class CloudViewDateBean {
        private String days;
        private int count;

        public String getDays() {
            return days;
        }

        public int getCount() {
            return count;
        }

        public void setDays(String days) {
            this.days = days;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
