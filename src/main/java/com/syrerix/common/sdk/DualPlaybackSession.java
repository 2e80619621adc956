/*
 * Plays both camera channels of one recording together: a second player view is created under the
 * existing one, a controller fetches both channels of the chosen file as local files or streaming
 * pipes, and the two players start together once both report prepared. Each selection bumps a
 * generation counter that controller callbacks capture, so results of a replaced or cancelled
 * request are dropped on the main thread and their stream descriptors closed. A one-second loop on
 * the main handler keeps the lower player within 300 ms of the upper one and reports progress to
 * the host. A controller failure or a repeated player error removes the lower view and tells the
 * host to fall back to single-view playback.
 */
package com.syrerix.common.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syrerix.common.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

public final class DualPlaybackSession implements PlaybackSession {
    private static final String TAG = "DualPlaybackSession";
    private final Context context;
    private final String devId;
    private final SyrerixSdkUtil sdk;
    private final NaxMediaView2 singleMediaView;
    private final RtspVideoView topView;
    private final View centerBar;
    private final ViewGroup playerParent;
    private final Host host;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RtspVideoView bottomView;
    private DualPlaybackController controller;
    /**
     * Non-null while the upper player has an open input. Its presence allows a seamless switch and
     * makes onCompleted attach only the lower channel.
     */
    private FileInputStream topInput;
    private FileInputStream bottomInput;
    /**
     * True from a selection until cancel or fallback. It gates the sync loop, the surface polling
     * and every controller callback.
     */
    private boolean active;
    private boolean playing;
    /**
     * Playback starts only when both this and playbackRequested are true, so a start request made
     * while the page is paused waits for onResume.
     */
    private boolean pageResumed;
    private boolean playbackRequested;
    private boolean topPrepared;
    private boolean bottomPrepared;
    /**
     * Height the upper view had before being halved, handed back to the host when single-view
     * layout is restored.
     */
    private int originalTopHeight;
    /**
     * Incremented by every selection and by cancel; a callback acts only while its captured copy
     * still equals this value.
     */
    private long generation;
    /**
     * File of the latest selection. A player-error retry requests it again, and it is the label
     * passed to host.setSelectedTime.
     */
    private String targetFileName = "";
    /** 当前是否处于流式管道播放 */
    private boolean streamingMode;
    /**
     * Bytes of CAM1 received and expected, reset to 0 on each selection; their ratio is the
     * progress shown while streaming and the player has no duration.
     */
    private long streamReceived;
    private long streamExpected;
    /**
     * Keeps the progress-source log to one line per selection.
     */
    private boolean progressSourceLogged;

    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            if (active && topPrepared && bottomPrepared && bottomView != null) {
                int topPos = topView.getCurrentPosition();
                int bottomPos = bottomView.getCurrentPosition();
                // Drift correction applies only to local files. For example, top at 5000 ms and
                // bottom at 5400 ms gives a gap of 400, so bottom seeks to 5000; a gap of 250 is
                // left alone, and negative positions are skipped.
                if (!streamingMode && topPos >= 0 && bottomPos >= 0
                        && Math.abs(topPos - bottomPos) > 300) {
                    bottomView.seekTo(topPos);
                }
                publishProgress(topPos, topView.getDuration());
            }
            // Reposts only while active. The post from the constructor therefore runs once and
            // stops, because active stays false until a file is selected.
            if (active) mainHandler.postDelayed(this, 1000);
        }
    };

    public DualPlaybackSession(Context context, Host host,
                               NaxMediaView2 singleMediaView,
                               RtspVideoView topView, ViewGroup playerParent,
                               View centerBar,
                               SyrerixSdkUtil sdk, String devId) {
        this.context = context;
        this.host = host;
        this.singleMediaView = singleMediaView;
        this.topView = topView;
        this.playerParent = playerParent;
        this.centerBar = centerBar;
        this.sdk = sdk;
        this.devId = devId;
        // Creates the lower view only if the parent is a RelativeLayout; otherwise bottomView
        // stays null and every selection is ignored.
        setupViews();
        mainHandler.post(syncRunnable);
    }

    @Override
    public boolean isDual() { return true; }

    @Override
    public void selectFile(String fileName) {
        selectFileInternal(fileName, true);
    }

    private void selectFileInternal(String fileName, boolean resetRetries) {
        // bottomView is null when setupViews could not build it or when a fallback removed it, so
        // dual playback cannot resume after a fallback.
        if (fileName == null || fileName.length() == 0 || bottomView == null) return;
        // Drops a still-queued start from an earlier selection so that only the latest selection
        // reaches the controller.
        if (pendingStartRunnable != null) {
            mainHandler.removeCallbacks(pendingStartRunnable);
            pendingStartRunnable = null;
        }
        DualPlaybackController prevController = controller;
        boolean prevActive = prevController != null && prevController.isActive();
        boolean prevPendingStop = prevController != null && prevController.hasPendingStop();
        // Waiting is needed if the previous controller is still running or stopping, or if an
        // earlier start was itself still waiting.
        boolean needStopDelay = stopPending || prevActive || prevPendingStop;
        LogUtil.d(TAG, "selectFile " + fileName + ", waitForStop=" + needStopDelay
                + ", prevActive=" + prevActive + ", prevPendingStop=" + prevPendingStop);

        // 正在播放且已有 CAM1 输入时保留当前画面，不停旧流
        boolean canSeamlessSwitch = playing && topInput != null;
        if (canSeamlessSwitch) {
            LogUtil.d(TAG, "切换期间保留当前画面，等待新 CAM1 完整下载");
        } else {
            // stopCurrentPlayers also clears streamingMode and closes both inputs, so the new
            // request starts from an empty state.
            stopCurrentPlayers();
        }

        // Captured with the file name by every callback below; isCurrent compares both against the
        // live fields.
        final long requestGeneration = ++generation;
        final String requestFileName = fileName;
        targetFileName = fileName;
        streamReceived = 0;
        streamExpected = 0;
        progressSourceLogged = false;
        // 外部选择新文件时复位重试计数
        if (resetRetries) {
            playbackRetryCount = 0;
            playerRetryInProgress = false;
        }
        active = true;
        // While this is set, the old picture keeps playing until the new CAM1 arrives, and a
        // failed download keeps it instead of falling back.
        keepCurrentPlaybackOnSwitch = canSeamlessSwitch;
        if (!canSeamlessSwitch) {
            playing = false;
        }
        playbackRequested = true;
        // Removing before posting leaves exactly one queued instance of the sync loop, whatever
        // its state was before.
        mainHandler.removeCallbacks(syncRunnable);
        mainHandler.post(syncRunnable);

        topPrepared = false;
        bottomPrepared = false;
        // Cancelling drops the previous controller's pending work; stopPending then delays the new
        // start by one second so that work can wind down.
        if (prevController != null) prevController.cancel();
        controller = null;
        stopPending = needStopDelay;
        pendingStartRunnable = new Runnable() {
            @Override
            public void run() {
                pendingStartRunnable = null;
                // Re-checked because a newer selection or a cancel may have run during the delay.
                if (!active || requestGeneration != generation || !requestFileName.equals(targetFileName)) return;
                stopPending = false;
                controller = new DualPlaybackController(context, sdk, devId, new DualPlaybackController.Callback() {
                    @Override
                    public void onChannelReady(int ch, File file) {
                        // In streaming mode CAM1 arrives through onStreamReady, so a ready file is
                        // ignored here.
                        if (streamingMode) return; // 流式不走本地文件分叉
                        if (ch == 0 && isCurrent(requestGeneration, requestFileName)) {
                            LogUtil.d(TAG, "CAM1 文件就绪,等 CAM2 一起起播: " + file);
                                // Posted to the main thread, where all player and input fields are
                                // changed; the staleness check is repeated after the hop.
                                mainHandler.post(() -> {
                                    if (!isCurrent(requestGeneration, requestFileName)) return;
                                    if (keepCurrentPlaybackOnSwitch) {
                                        keepCurrentPlaybackOnSwitch = false;
                                        stopCurrentPlayers();
                                        LogUtil.d(TAG, "新 CAM1 已就绪，切换到新文件");
                                    }
                                    prepareTopOnly(file);
                                });
                        }
                    }
                    @Override
                    public void onProgress(int ch, long recv, long total) {
                        if (!isCurrent(requestGeneration, requestFileName)
                                || ch != 0) return;
                        streamReceived = recv;
                        streamExpected = total;
                        // Shows the loading state only while nothing is playing, so a kept old
                        // picture is not covered.
                        if (!playing) host.setLoading(true);
                    }
                    @Override
                    public void onStreamReady(int ch, ParcelFileDescriptor pfd) {
                        // The descriptor is closed on both checks, because it is dropped and
                        // nothing else holds it.
                        if (!isCurrent(requestGeneration, requestFileName)) {
                            try { pfd.close(); } catch (Exception ignored) {}
                            return;
                        }
                        mainHandler.post(() -> {
                            if (!isCurrent(requestGeneration, requestFileName)) {
                                try { pfd.close(); } catch (Exception ignored) {}
                                return;
                            }
                            if (ch == 0) {
                                // CAM1 流到达时才停掉当前播放器并清除 keepCurrent
                                if (keepCurrentPlaybackOnSwitch) {
                                    keepCurrentPlaybackOnSwitch = false;
                                }
                                // stopCurrentPlayers resets streamingMode to false and closes
                                // inputs, so the flag and the new input must be set after it.
                                stopCurrentPlayers();
                                streamingMode = true;
                                playerRetryInProgress = false;
                                // Closing this stream later through closeInputs also closes the
                                // pipe descriptor.
                                topInput = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                                host.setSelectedTime(targetFileName);
                                host.setLoading(false);
                                LogUtil.d(TAG, "CAM1 流式管道就绪");
                                prepareTopWhenSurfaceReady();
                            } else {
                                // The lower view may have been removed by a fallback between the
                                // post and this run.
                                if (bottomView == null) { try { pfd.close(); } catch (Exception ignored) {} return; }
                                bottomInput = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                                LogUtil.d(TAG, "CAM2 流式管道就绪");
                                prepareBottomWhenSurfaceReady();
                            }
                        });
                    }
                    @Override
                    public void onCompleted(File topOut, File bottomOut) {
                        if (streamingMode) return;
                        if (!isCurrent(requestGeneration, requestFileName)) return;
                        mainHandler.post(() -> {
                            if (!isCurrent(requestGeneration, requestFileName)) return;
                            // CAM1 已打开时只挂 CAM2，不重复播放
                            if (topInput != null) {
                                // The upper player already runs from onChannelReady; opening CAM1
                                // again would restart it.
                                attachBottom(bottomOut);
                            } else {
                                playLocalFiles(topOut, bottomOut);
                            }
                        });
                    }
                    @Override
                    public void onError(String reason) {
                        if (!isCurrent(requestGeneration, requestFileName)) return;
                        mainHandler.post(() -> {
                            if (!isCurrent(requestGeneration, requestFileName)) return;
                            // During a seamless switch a failure only drops the new controller and
                            // keeps the old picture instead of falling back.
                            if (cancelPendingSwitchKeepCurrent(reason)) return;
                            active = false;
                            restoreSingle();
                            host.setLoading(false);
                            host.onDualFallback(reason);
                        });
                    }
                    @Override
                    public void onCapability(boolean supported, String reason) {
                        // Unlike onError, this callback acts without posting to the main handler.
                        if (!supported && isCurrent(requestGeneration, requestFileName)) {
                            if (cancelPendingSwitchKeepCurrent(reason)) return;
                            active = false;
                            host.setLoading(false);
                            restoreSingle();
                            host.onDualFallback(reason);
                        }
                    }
                });
                // No spinner when the old picture is kept during the switch.
                host.setLoading(!keepCurrentPlaybackOnSwitch);
                controller.start(requestFileName, false);
            }
        };
        // Example: switching while the previous controller is active posts the start after 1000
        // ms; a first selection posts it at once.
        if (stopPending) {
            mainHandler.postDelayed(pendingStartRunnable, 1000L);
        } else {
            mainHandler.post(pendingStartRunnable);
        }
    }

    /** 为 true 表示有旧会话需要等待停止 */
    private boolean stopPending;
    /** 延迟启动回调引用 */
    private Runnable pendingStartRunnable;
    /** 标记当前是否在保留旧画面播放（切换期间不清黑当前播放器） */
    private boolean keepCurrentPlaybackOnSwitch;
    /** 播放器报错后的重试次数 */
    private int playbackRetryCount;
    /** 防止 CAM1/CAM2 AVI 同时报错造成重复重试 */
    private boolean playerRetryInProgress;

    /** 新文件下载失败且页面已有旧画面时，只释放连接，不清黑当前播放器 */
    private boolean cancelPendingSwitchKeepCurrent(String reason) {
        // Returns false outside a seamless switch so the caller goes on to the full fallback.
        if (!keepCurrentPlaybackOnSwitch) return false;
        keepCurrentPlaybackOnSwitch = false;
        stopPending = false;
        DualPlaybackController oldController = controller;
        controller = null;
        if (oldController != null) oldController.cancel();
        host.setLoading(false);
        LogUtil.w(TAG, "新文件下载失败，保留当前画面: " + reason);
        return true;
    }

    @Override
    public void setMuted(boolean muted) {
        if (topView != null) topView.setPlaybackMuted(muted);
        RtspVideoView bottomPlayer = bottomView;
        // The lower channel stays muted whatever the argument, so only CAM1 audio can be heard.
        if (bottomPlayer != null) bottomPlayer.setPlaybackMuted(true);
    }

    @Override
    public void start() {
        // Without a resumed page this only records the request; onResume then starts playback
        // through startPlayersWhenReady.
        playbackRequested = true;
        if (pageResumed) {
            if (topView != null) topView.start();
            RtspVideoView bottomPlayer = bottomView;
            if (bottomPlayer != null) bottomPlayer.start();
            playing = true;
            host.setPlaying(true);
        }
    }

    @Override
    public void pause() {
        // Clearing the request keeps onResume from restarting playback the user paused.
        playbackRequested = false;
        if (topView != null) topView.pause();
        RtspVideoView bottomPlayer = bottomView;
        if (bottomPlayer != null) bottomPlayer.pause();
        playing = false;
        host.setPlaying(false);
    }

    @Override
    public void onResume() {
        pageResumed = true;
        if (playbackRequested) {
            startPlayersWhenReady();
        }
    }

    @Override
    public void onPause() {
        // playbackRequested is left as it was, so playback that was running resumes on the next
        // onResume.
        pageResumed = false;
        if (playing) {
            if (topView != null) topView.pause();
            RtspVideoView bottomPlayer = bottomView;
            if (bottomPlayer != null) bottomPlayer.pause();
            playing = false;
            host.setPlaying(false);
        }
    }

    @Override
    public boolean isPlaying() { return playing; }

    @Override
    public void onPlaybackError(int errorCode) {
        // Read into a local once; events arriving with no controller are dropped.
        DualPlaybackController currentController = controller;
        if (currentController != null) currentController.onPlaybackError(errorCode);
    }

    @Override
    public void onPlaybackMediaStreamData(String source, byte[] data, short dataType, Integer param1, Integer param2) {
        DualPlaybackController currentController = controller;
        if (currentController != null) {
            currentController.onPlaybackMediaStreamData(source, data, dataType, param1, param2);
        }
    }

    @Override
    public void onPlaybackMessage(Map<String, Object> message, String source) {
        DualPlaybackController currentController = controller;
        if (currentController != null) currentController.onPlaybackMessage(message, source);
    }

    @Override
    public void release() {
        playbackRequested = false;
        // Cancelling first invalidates callbacks and stops the players before the views are
        // released.
        cancel();
        if (topView != null) topView.release(true);
        RtspVideoView bottomPlayer = bottomView;
        if (bottomPlayer != null) bottomPlayer.release(true);
        closeInputs();
    }

    /**
     * Height is taken from the argument, then the parent's measured height, then the screen
     * height. Example: 0 with a parent 1200 px tall gives 600 px per view.
     */
    public void updateTotalHeight(int totalHeightPx) {
        if (bottomView == null) return;
        int totalHeight = totalHeightPx;
        if (totalHeight <= 0) {
            totalHeight = playerParent.getHeight();
            if (totalHeight <= 0) {
                totalHeight = context.getResources().getDisplayMetrics().heightPixels;
            }
        }
        if (totalHeight <= 0) return;
        setDualTotalHeight(totalHeight);
    }

    public RtspVideoView getBottomView() { return bottomView; }

    @Override
    public void cancel() {
        active = false;
        playbackRequested = false;
        // Makes every callback still queued fail isCurrent.
        generation++;
        if (pendingStartRunnable != null) {
            mainHandler.removeCallbacks(pendingStartRunnable);
            pendingStartRunnable = null;
        }
        stopPending = false;
        if (controller != null) controller.cancel();
        stopCurrentPlayers();
        // This clears the sync loop. Posted callback lambdas still run, fail isCurrent and close
        // what they hold. The loop resumes only on the next selection.
        mainHandler.removeCallbacks(syncRunnable);
    }

    private void setupViews() {
        // Runs once: a second call finds bottomView already set.
        if (topView == null || bottomView != null) return;
        if (!(playerParent instanceof RelativeLayout)) return;

        RtspVideoView b = new RtspVideoView(context);
        bottomView = b;
        b.setId(View.generateViewId());
        // Muted at creation to match setMuted, which never unmutes this view.
        b.setPlaybackMuted(true);
        b.setOnPreparedListener(mp -> { bottomPrepared = true; startPlayersWhenReady(); });
        b.setOnErrorListener((mp, what, extra) -> {
            handlePlayerError("CAM2", what, extra);
            return true;
        });

        ViewGroup.LayoutParams lp = topView.getLayoutParams();
        // Without a fixed layout height, 270 dp is used; at density 3 that is 810 px.
        int topHeight = lp != null && lp.height > 0 ? lp.height
                : (int) (270 * context.getResources().getDisplayMetrics().density);
        originalTopHeight = topHeight;
        // Halves the upper view and the lower one gets the other half, so both together keep the
        // old single height: 810 px becomes 405 px plus 405 px.
        setDualTotalHeight(topHeight);

        int bottomHeight = Math.max(1, originalTopHeight / 2);
        RelativeLayout.LayoutParams bottomLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, bottomHeight);
        bottomLp.addRule(RelativeLayout.BELOW, topView.getId());
        playerParent.addView(b, bottomLp);

        // The center bar was placed below the upper view; it is moved below the new lower view so
        // it sits under both.
        if (centerBar != null && centerBar.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams centerLp =
                    (RelativeLayout.LayoutParams) centerBar.getLayoutParams();
            centerLp.removeRule(RelativeLayout.BELOW);
            centerLp.addRule(RelativeLayout.BELOW, b.getId());
            centerBar.setLayoutParams(centerLp);
        }

        // The upper view's listeners are replaced here; restoreSingle asks the host to put back
        // its single-view ones.
        topView.setOnPreparedListener(mp -> { topPrepared = true; startPlayersWhenReady(); });
        topView.setOnErrorListener((mp, what, extra) -> {
            handlePlayerError("CAM1", what, extra);
            return true;
        });
    }

    private void startPlayersWhenReady() {
        // Both views must be prepared, the page resumed, playback requested and nothing playing
        // yet; the prepared listener of whichever view finishes last is the call that starts both.
        if (!active || topView == null || !pageResumed
                || !playbackRequested
                || playing || !topPrepared || !bottomPrepared || bottomView == null) return;
        LogUtil.d(TAG, "双画面同时起播");
        topView.start();
        bottomView.start();
        playing = true;
        host.setPlaying(true);
        host.setLoading(false);
    }

    private void prepareWhenSurfaceReady() {
        if (!active || topInput == null || bottomInput == null || bottomView == null) return;
        // Polls every 100 ms until both surfaces exist; polling stops once inactive or when either
        // input is closed.
        if (!topView.isSurfaceReady() || !bottomView.isSurfaceReady()) {
            topView.postDelayed(this::prepareWhenSurfaceReady, 100);
            return;
        }
        topView.setVideoFd(topInput);
        bottomView.setVideoFd(bottomInput);
    }

    private void attachBottom(File file) {
        if (file == null || !file.isFile() || bottomView == null) return;
        try {
            // Any earlier lower input is closed before it is replaced, so only one stays open.
            if (bottomInput != null) {
                try { bottomInput.close(); } catch (Exception ignored) {}
            }
            bottomInput = new FileInputStream(file);
            prepareBottomWhenSurfaceReady();
        } catch (Exception e) {
            // Failure to open CAM2 is only logged; the upper player keeps playing alone.
            LogUtil.e(TAG, "打开 CAM2 本地文件失败: " + e.getMessage());
        }
    }

    private void prepareBottomWhenSurfaceReady() {
        if (!active || bottomInput == null || bottomView == null) return;
        if (!bottomView.isSurfaceReady()) {
            bottomView.postDelayed(this::prepareBottomWhenSurfaceReady, 100);
            return;
        }
        bottomView.setVideoFd(bottomInput);
    }

    private void prepareTopOnly(File file) {
        // A missing file is ignored without an error, so the later onCompleted can still open both
        // files.
        if (file == null || !file.isFile()) return;
        try {
            // Closes both inputs, so a lower input opened earlier must be attached again later.
            closeInputs();
            topPrepared = false;
            bottomPrepared = false;
            playerRetryInProgress = false;
            topInput = new FileInputStream(file);
            host.setSelectedTime(targetFileName);
            host.setLoading(false);
            prepareTopWhenSurfaceReady();
        } catch (Exception e) {
            LogUtil.e(TAG, "打开 CAM1 本地文件失败: " + e.getMessage());
            closeInputs();
        }
    }

    private void prepareTopWhenSurfaceReady() {
        if (!active || topInput == null) return;
        if (!topView.isSurfaceReady()) {
            topView.postDelayed(this::prepareTopWhenSurfaceReady, 100);
            return;
        }
        topView.setVideoFd(topInput);
    }

    private void playLocalFiles(File top, File bottom) {
        // Missing files count as a player error, so they get the same single retry.
        if (top == null || bottom == null || !top.isFile() || !bottom.isFile()) {
            // Cleared first so that the error call below is not blocked by an earlier retry flag.
            playerRetryInProgress = false;
            handlePlayerError("AVI", -1, -1);
            return;
        }
        try {
            closeInputs();
            topPrepared = false; bottomPrepared = false;
            playerRetryInProgress = false;
            topInput = new FileInputStream(top);
            bottomInput = new FileInputStream(bottom);
            host.setSelectedTime(targetFileName);
            host.setLoading(false);
            prepareWhenSurfaceReady();
        } catch (Exception e) {
            LogUtil.e(TAG, "打开双路本地文件失败: " + e.getMessage());
            closeInputs();
            handlePlayerError("AVI", -1, -1);
        }
    }

    private void handlePlayerError(String source, int what, int extra) {
        LogUtil.e(TAG, source + " AVI/player error what=" + what + ", extra=" + extra);
        if (!active) return;
        if (playerRetryInProgress) return;
        // Retries once: the count goes from 0 to 1 and the same file is requested again without
        // resetting it, so a second error falls back. The flag stops CAM1 and CAM2 failing
        // together from starting two retries.
        if (playbackRetryCount < 1) {
            playbackRetryCount++;
            playerRetryInProgress = true;
            selectFileInternal(targetFileName, false);
            return;
        }
        failDualPlayback("AVI解析失败");
    }

    private void failDualPlayback(String reason) {
        // A second call does nothing, because the first one cleared active.
        if (!active) return;
        active = false;
        playerRetryInProgress = false;
        playing = false;
        playbackRequested = false;
        host.setPlaying(false);
        DualPlaybackController oldController = controller;
        controller = null;
        if (oldController != null) oldController.cancel();
        restoreSingle();
        host.setLoading(false);
        host.onDualFallback(reason);
    }

    private void restoreSingle() {
        mainHandler.removeCallbacks(syncRunnable);
        if (bottomView != null) {
            // Removed from its parent and released; bottomView becomes null, so later selections
            // are ignored.
            ViewGroup parent = (ViewGroup) bottomView.getParent();
            if (parent != null) parent.removeView(bottomView);
            bottomView.release(true);
            bottomView = null;
        }
        closeInputs();
        host.restoreSingleLayout(originalTopHeight);
        host.restoreSinglePlayerListeners();
    }

    private void setDualTotalHeight(int totalHeight) {
        // Clamped to at least 1 px: a total of 1 gives 0, which becomes 1.
        int halfHeight = Math.max(1, totalHeight / 2);
        ViewGroup.LayoutParams topLp = topView.getLayoutParams();
        if (topLp != null) {
            topLp.height = halfHeight;
            topView.setLayoutParams(topLp);
        }
        RtspVideoView b = bottomView;
        if (b != null) {
            ViewGroup.LayoutParams bottomLp = b.getLayoutParams();
            if (bottomLp != null) {
                bottomLp.height = halfHeight;
                b.setLayoutParams(bottomLp);
            }
        }
    }

    private boolean isCurrent(long requestGeneration, String requestFileName) {
        // controller is null after cancel, a fallback or a dropped switch, so callbacks from that
        // controller fail here too.
        return active && requestGeneration == generation
                && requestFileName.equals(targetFileName)
                && controller != null;
    }

    private void stopCurrentPlayers() {
        streamingMode = false;
        // The single-view player is stopped too, so it cannot play over the dual views.
        if (singleMediaView != null) singleMediaView.stop();
        if (topView != null) topView.stopPlayback();
        RtspVideoView bottomPlayer = bottomView;
        if (bottomPlayer != null) bottomPlayer.stopPlayback();
        closeInputs();
        topPrepared = false;
        bottomPrepared = false;
        playing = false;
        host.setPlaying(false);
    }

    private void closeInputs() {
        if (topInput != null) { try { topInput.close(); } catch (Exception ignored) {} topInput = null; }
        if (bottomInput != null) { try { bottomInput.close(); } catch (Exception ignored) {} bottomInput = null; }
    }

    private void publishProgress(int position, int duration) {
        // A negative position, reported before playback starts, is shown as 0.
        if (position < 0) position = 0;
        // 本地文件：直接用播放时长；流式：用收到文件大小占比估算
        int baseDuration = 0;
        int pct;
        if (duration > 0) {
            baseDuration = duration;
            logProgressSource(duration);
            // Long math keeps position × 100 from overflowing int. Example: 45000 of 90000 ms
            // gives 50%.
            pct = clampPercent(position * 100L / duration);
        } else if (streamingMode && streamExpected > 0 && streamReceived > 0) {
            logProgressSource(duration);
            // Example: 3 000 000 of 12 000 000 bytes gives 25%; the duration reported is then 0.
            pct = clampPercent(streamReceived * 100L / streamExpected);
        } else {
            // Without a duration or byte counts the host keeps its last progress.
            return;
        }
        host.updateSyncProgress(pct, position, baseDuration);
    }

    private static int clampPercent(long v) {
        // Keeps the result in 0..100 even when received bytes exceed the expected total.
        if (v <= 0) return 0;
        if (v > 100) return 100;
        return (int) v;
    }

    private void logProgressSource(int duration) {
        // Reset in selectFileInternal, so each selection logs its first progress source once.
        if (progressSourceLogged) return;
        progressSourceLogged = true;
        LogUtil.d(TAG, "进度源 streaming=" + streamingMode
                + ", getDuration=" + duration + ", bytes=" + streamReceived + "/" + streamExpected);
    }

    /**
     * Callbacks to the page that owns the views: loading and playing state, progress, the selected
     * label, and the steps that restore single-view layout and listeners on fallback.
     */
    public interface Host {
        void onDualFallback(String reason);
        void updateSyncProgress(int percent, int currentMs, int durationMs);
        void setSelectedTime(String time);
        void setPlaying(boolean playing);
        void setLoading(boolean loading);
        void restoreSingleLayout(int originalTopHeight);
        void restoreSinglePlayerListeners();
    }
}
