/*
 * Plays the video given by the "fileUrl" intent extra in an ExoPlayer and runs a recovery chain
 * when playback fails. NaxMediaTranscodingUtil first resolves a playable source. A player error,
 * an end with no frame, or 2.5 s in READY with no frame then triggers one compat transcode to a
 * local file, then one HOST_IP_OLD to HOST_IP_NEW prefix swap, then a retry dialog that resets
 * those one-shot flags. When the probed frame looks like two merged camera views, the main player
 * shows one cropped half and a muted inset player shows the other, resynced every second. Async
 * results are posted back to the main thread before they touch state.
 */
package com.syrerix.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.effect.Crop;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.syrerix.common.config.Config;
import com.syrerix.v720.R;
import com.syrerix.webrtc.NaxMediaTranscodingUtil;

import java.io.File;
import java.util.Collections;

/**
 * Everything is set up from initView; the other BaseActivity hooks here are empty.
 */
public class MessageVideoPreviewActivity extends BaseActivity {

    private static final String TAG = "MessageVideoPreview";

    /**
     * tryAlternateHostPlayback puts this prefix in place of HOST_IP_OLD and keeps the rest of the
     * URL.
     */
    private static final String HOST_IP_NEW = "https://cdn-current.example";
    /**
     * Only sources that start with this prefix can use the single alternate-host retry.
     */
    private static final String HOST_IP_OLD = "https://cdn-legacy.example";
    /**
     * How long the player may sit READY and meant to play with no rendered frame before
     * compatFrameTimeoutRunnable escalates.
     */
    private static final long COMPAT_FRAME_TIMEOUT_MS = 2500L;
    /**
     * Inset margins in dp, turned into pixels by dpToPx; at density 3, 48 dp becomes 144 px.
     */
    private static final int INSET_TOP_DP = 48;
    private static final int INSET_MARGIN_END_DP = 12;
    /**
     * Inset width as a share of the parent width; resizeDualInsetView derives the height at 16:9.
     */
    private static final float INSET_WIDTH_RATIO = 0.28F;
    /**
     * The sync loop runs at this period but reseeks the inset only when drift exceeds the
     * tolerance, so small lag is left alone rather than seeking every second.
     */
    private static final long INSET_SYNC_INTERVAL_MS = 1000L;
    private static final long INSET_SYNC_TOLERANCE_MS = 800L;
    /**
     * Pane indices: TOP means the upper half of a portrait source or the left half of a landscape
     * one, BOTTOM the other half.
     */
    private static final int VIDEO_PANE_TOP = 0;
    private static final int VIDEO_PANE_BOTTOM = 1;
    /**
     * Bounds in media3 Crop order (left, right, bottom, top) in normalized coordinates from -1 to
     * 1; this keeps the upper half, y from 0 to 1.
     */
    private static final float[] PANE_TOP_CROP = new float[]{-1f, 1f, 0f, 1f};
    /**
     * Keeps the lower half, y from -1 to 0, full width.
     */
    private static final float[] PANE_BOTTOM_CROP = new float[]{-1f, 1f, -1f, 0f};
    /**
     * Keeps the left half, x from -1 to 0; used with PANE_RIGHT_CROP when the probed frame is
     * wider than tall.
     */
    private static final float[] PANE_LEFT_CROP = new float[]{-1f, 0f, -1f, 1f};
    private static final float[] PANE_RIGHT_CROP = new float[]{0f, 1f, -1f, 1f};

    private PlayerView playerView;
    /**
     * Shown only while the player controller is fully visible.
     */
    private LinearLayout exoCfg;
    private ImageView exoVolume;
    /**
     * Main player; set to null in onDestroy so setPlayerSource and the timeout runnable do nothing
     * afterwards.
     */
    private ExoPlayer exoPlayer;
    /**
     * Kept so at most one failure dialog shows at a time and onDestroy can dismiss it.
     */
    private AlertDialog playbackErrorDialog;
    private RelativeLayout topBar;
    private RelativeLayout bottomBar;
    /**
     * Resolves the playback source, probes the video and runs the compat transcode.
     */
    private final NaxMediaTranscodingUtil mediaTranscodingUtil = new NaxMediaTranscodingUtil();
    /**
     * Main-looper handler that holds only the pending first-frame timeout.
     */
    private final Handler compatHandler = new Handler(Looper.getMainLooper());

    /**
     * URL the user asked for, from the intent or a retry; async results whose URL no longer
     * matches it are dropped.
     */
    private String requestedPlaybackSource = "";
    /**
     * URL loaded in the player; it differs from the requested one after a transcode (a file: URI)
     * or a host swap.
     */
    private String currentPlaybackSource = "";
    /**
     * Cleared on each setPlayerSource and set by onRenderedFirstFrame; once true, no timeout is
     * armed.
     */
    private boolean hasRenderedFirstFrame;
    /**
     * One-shot flags, cleared only by retryPlayback, so each fallback runs at most once per cycle.
     */
    private boolean hasTriedCompatPlayback;
    private boolean hasTriedAlternateHost;
    /**
     * True while a transcode is in flight; it blocks both the timeout and a second transcode.
     */
    private boolean isCompatTranscoding;

    /**
     * Whether dual mode is applied now; applyDualCameraModeIfNeeded acts only when the probe
     * result differs from it.
     */
    private boolean dualCameraMode;
    /**
     * Inset container, its surface and its player exist only in dual mode and are torn down
     * together by releaseDualInset.
     */
    private FrameLayout dualInsetView;
    private SurfaceView dualInsetSurface;
    private ExoPlayer insetPlayer;
    /**
     * Ensures only one layout listener is added to the parent, even if the inset view is created
     * again later.
     */
    private boolean insetLayoutListenerAdded;
    /**
     * Start from the intent's probe extras (0 means unknown) and are replaced by the async probe
     * when it reports video info.
     */
    private int probedVideoWidth;
    private int probedVideoHeight;
    private int probedVideoTrackCount;

    /**
     * Top-start label showing the active pane letter; hidden, not removed, when dual mode ends.
     */
    private TextView dualPaneSwitchView;
    /**
     * Half shown by the main player; the inset always shows otherPane of this.
     */
    private int activeVideoPane = VIDEO_PANE_TOP;
    /**
     * URL loaded in the inset player; setPlayerSource compares against it so the same URL is not
     * reloaded.
     */
    private String insetSourceUrl = "";
    /**
     * Separate handler so releaseDualInset can cancel just the sync loop.
     */
    private final Handler insetSyncHandler = new Handler(Looper.getMainLooper());
    // Keeps the inset player in step with the main player.
    private final Runnable insetSyncRunnable = new Runnable() {
        @Override
        public void run() {
            mirrorInsetPlayback();
            // Reposts itself, so the loop started by startInsetPlayer keeps running every second
            // until releaseDualInset or onDestroy removes it.
            insetSyncHandler.postDelayed(this, INSET_SYNC_INTERVAL_MS);
        }
    };

    // Fires when the player is ready but no frame was rendered in time.
    private final Runnable compatFrameTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Rechecks the guards of scheduleCompatFrameTimeout because state can change during
            // the wait; local file: sources, such as a finished transcode, never escalate.
            if (exoPlayer == null
                    || hasRenderedFirstFrame
                    || isCompatTranscoding
                    || !hasValidMediaUrl(currentPlaybackSource)
                    || currentPlaybackSource.startsWith("file:")) {
                return;
            }
            // Only a player still READY and meant to play counts as stuck. It escalates in order:
            // transcode, then the host swap, then the dialog.
            if (exoPlayer.getPlaybackState() == Player.STATE_READY && exoPlayer.getPlayWhenReady()) {
                if (startCompatPlaybackFallback()) {
                    return;
                }
                if (tryAlternateHostPlayback()) {
                    return;
                }
                showPlaybackFailure("播放器已准备就绪，但未渲染首帧");
            }
        }
    };

    @Override
    public void initListener() {
    }

    @Override
    public int getLayoutRes() {
        return R.layout.media_preview;
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View view, int position) {

    }

    @Override
    public void initView() {
        topBar = findView(R.id.top_bar);
        bottomBar = findView(R.id.bottom_bar);
        // Portrait shows both bars with a white color bar; landscape hides the system bars and
        // both bars.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setHideColorBar(com.welnolor.sdk.R.color.white);
            bottomBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
        } else {
            setHideBar(true);
            bottomBar.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
        }
        findViewById(R.id.iv_landscape).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        exoCfg = findView(R.id.exo_cfg);

        exoVolume = findView(R.id.exo_volume);
        exoVolume.setOnClickListener(new View.OnClickListener() {
            @OptIn(markerClass = UnstableApi.class)
            @Override
            public void onClick(View v) {
                // Only exactly zero counts as muted: zero goes to full volume 1, and any other
                // level goes to 0. The controller is shown again so the new icon is seen.
                boolean isOpen = (exoPlayer.getVolume() == 0f);
                exoPlayer.setVolume(isOpen ? 1f : 0f);
                exoVolume.setImageResource(isOpen ? R.mipmap.live_speaker : R.mipmap.live_loudspeaker_mute);
                playerView.showController();
            }
        });
        // Must run after the views above are found, since the player setup sets the exoVolume
        // icon.
        createExoPlayer();
    }

    @OptIn(markerClass = UnstableApi.class)
    private void createExoPlayer() {
        Intent intent = getIntent();
        String fileUrl = intent.getStringExtra("fileUrl");
        // A missing, blank or literal "null" URL closes the screen before any player is built.
        if (!hasValidMediaUrl(fileUrl)) {
            finish();
            return;
        }
        requestedPlaybackSource = fileUrl.trim();
        currentPlaybackSource = requestedPlaybackSource;
        // Defaults to 0, so playback starts muted when the extra is absent.
        float volume = intent.getFloatExtra("volume", 0f);
        // The caller's probe hints let dual mode be decided before the async probe returns.
        probedVideoWidth = intent.getIntExtra("probeWidth", 0);
        probedVideoHeight = intent.getIntExtra("probeHeight", 0);
        probedVideoTrackCount = intent.getIntExtra("videoTracks", 0);

        playerView = findView(R.id.playerView);
        playerView.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                if (playerView.isControllerFullyVisible()) {
                    exoCfg.setVisibility(View.VISIBLE);
                } else {
                    exoCfg.setVisibility(View.GONE);
                }
            }
        });
        // Default fit; dual mode switches to ZOOM so the cropped half fills the view.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        exoPlayer = new ExoPlayer.Builder(this, renderersFactory).build();
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The inset follows the main player's playing state at once; the sync loop also
                // corrects it every second.
                if (insetPlayer != null) {
                    insetPlayer.setPlayWhenReady(isPlaying);
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // READY arms (or re-arms) the no-frame timer; any other state cancels it.
                if (playbackState == Player.STATE_READY) {
                    scheduleCompatFrameTimeout();
                    return;
                }
                cancelCompatFrameTimeout();
                // Reaching the end without a single rendered frame counts as a render failure and
                // runs the same escalation.
                if (playbackState == Player.STATE_ENDED && !hasRenderedFirstFrame) {
                    if (startCompatPlaybackFallback()) {
                        return;
                    }
                    if (tryAlternateHostPlayback()) {
                        return;
                    }
                    showPlaybackFailure("播放器未渲染首帧就结束");
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                if (!isActivityActive()) {
                    return;
                }
                // Decoder-type errors try transcoding first; all other errors skip to the host
                // swap and then the dialog.
                if (isVideoDecodeCompatibilityError(error)) {
                    if (startCompatPlaybackFallback()) {
                        return;
                    }
                    if (tryAlternateHostPlayback()) {
                        return;
                    }
                    showPlaybackFailure(describePlaybackError(error));
                    return;
                }
                if (tryAlternateHostPlayback()) {
                    return;
                }
                showPlaybackFailure(describePlaybackError(error));
            }

            @Override
            public void onRenderedFirstFrame() {
                hasRenderedFirstFrame = true;
                cancelCompatFrameTimeout();
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                // Only logs the size; the crop depends on the probed size, not this one.
                Player.Listener.super.onVideoSizeChanged(videoSize);
                int w = videoSize.width;
                int h = videoSize.height;
                float par = videoSize.pixelWidthHeightRatio;
                Log.i(TAG, "onVideoSizeChanged " + w + "x" + h + " par=" + par
                        + " dual=" + dualCameraMode
                        + " pane=" + paneLabel(activeVideoPane));
            }
        });
        exoPlayer.setVolume(volume);
        exoVolume.setImageResource(volume > 0 ? R.mipmap.live_speaker : R.mipmap.live_loudspeaker_mute);
        playerView.setPlayer(exoPlayer);
        // currentPlaybackSource is already set, so entering dual mode here starts the inset on the
        // requested URL right away; setPlayerSource later reloads it only if the resolved URL
        // differs.
        applyDualCameraModeIfNeeded();
        // Resolution is async, so nothing plays until a listener callback calls setPlayerSource.
        preparePlaybackSource(requestedPlaybackSource);
    }

    @OptIn(markerClass = UnstableApi.class)
    private void setPlayerSource(String url) {
        if (exoPlayer == null || !hasValidMediaUrl(url)) {
            return;
        }
        currentPlaybackSource = url;
        // Each new source gets fresh first-frame tracking and drops any timer armed for the old
        // one.
        hasRenderedFirstFrame = false;
        cancelCompatFrameTimeout();
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
        // In dual mode the inset follows the same source. It is created if absent, or reloaded
        // from position 0 when the URL changed, and the sync loop then seeks it to the main
        // position within a second.
        if (dualInsetView != null) {
            if (insetPlayer == null) {
                startInsetPlayer();
            } else if (!TextUtils.equals(insetSourceUrl, url)) {
                insetSourceUrl = url;
                insetPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
                insetPlayer.prepare();
                insetPlayer.setPlayWhenReady(true);
            }
        }
    }

    @OptIn(markerClass = UnstableApi.class)
    private void preparePlaybackSource(String fileUrl) {
        // Overwrites both URLs so callbacks from an earlier request fail the equality checks below
        // and are ignored.
        requestedPlaybackSource = fileUrl;
        currentPlaybackSource = fileUrl;
        mediaTranscodingUtil.resolveCompatiblePlaybackSource(this, fileUrl, new NaxMediaTranscodingUtil.IPlaybackSourceListener() {
            @Override
            public void onMediaInfo(NaxMediaTranscodingUtil.VideoProbeInfo info) {
                if (info == null) {
                    return;
                }
                // Applied on the UI thread and only for the current request; a result with no
                // video info is logged and dropped.
                runOnUiThread(() -> {
                    if (!isActivityActive() || !TextUtils.equals(requestedPlaybackSource, fileUrl)) {
                        return;
                    }
                    Log.i(TAG, "video probe " + info.getWidth() + "x" + info.getHeight()
                            + " videoTracks=" + info.getVideoTrackCount()
                            + " mergedFrameHint=" + info.isMergedFrameHint());
                    if (!info.hasVideoInfo()) {
                        return;
                    }
                    // Probe values replace the intent hints and can turn dual mode on or off.
                    probedVideoWidth = info.getWidth();
                    probedVideoHeight = info.getHeight();
                    probedVideoTrackCount = info.getVideoTrackCount();
                    applyDualCameraModeIfNeeded();
                });
            }

            @Override
            public void onSuccess(String playbackSource) {
                runOnUiThread(() -> {
                    if (!isActivityActive() || !TextUtils.equals(requestedPlaybackSource, fileUrl)) {
                        return;
                    }
                    // Falls back to the original URL when the resolver returns nothing usable.
                    setPlayerSource(hasValidMediaUrl(playbackSource) ? playbackSource : fileUrl);
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    if (!isActivityActive() || !TextUtils.equals(requestedPlaybackSource, fileUrl)) {
                        return;
                    }
                    // Marks the compat path as used, so a later failure goes straight to the host
                    // swap instead of transcoding again.
                    hasTriedCompatPlayback = true;
                    setPlayerSource(fileUrl);
                });
            }
        });
    }

    private boolean tryAlternateHostPlayback() {
        // Used only once per cycle, only for URLs with the HOST_IP_OLD prefix, and only when the
        // network is connected; false lets callers go on to the dialog.
        if (hasTriedAlternateHost
                || !hasValidMediaUrl(currentPlaybackSource)
                || !currentPlaybackSource.startsWith(HOST_IP_OLD)
                || !Config.isNetConnected(this)) {
            return false;
        }
        hasTriedAlternateHost = true;
        // Keeps everything after the prefix: HOST_IP_OLD + "/v/a.mp4" becomes HOST_IP_NEW +
        // "/v/a.mp4".
        setPlayerSource(HOST_IP_NEW + currentPlaybackSource.substring(HOST_IP_OLD.length()));
        return true;
    }

    @OptIn(markerClass = UnstableApi.class)
    private boolean startCompatPlaybackFallback() {
        // Never starts while one is running, more than once per cycle, or for local file: sources,
        // which include its own output.
        if (isCompatTranscoding || hasTriedCompatPlayback || !hasValidMediaUrl(currentPlaybackSource) || currentPlaybackSource.startsWith("file:")) {
            return false;
        }
        hasTriedCompatPlayback = true;
        isCompatTranscoding = true;
        // The timer is cancelled because a transcode can take longer than the timeout.
        cancelCompatFrameTimeout();
        // Captured so a result can be ignored if the player moved to another source meanwhile.
        String sourceUrl = currentPlaybackSource;
        mediaTranscodingUtil.transcodeCompatibleMp4(this, sourceUrl, new NaxMediaTranscodingUtil.ICompatVideoListener() {
            @Override
            public void onSuccess(File file) {
                runOnUiThread(() -> {
                    // Cleared first in both callbacks so later states can arm the timeout again.
                    isCompatTranscoding = false;
                    // Plays the output as a file: URI only if it exists and the player is still on
                    // the transcoded source; otherwise, on the same source, the host swap is tried
                    // before the dialog.
                    if (isActivityActive() && file != null && file.exists() && TextUtils.equals(currentPlaybackSource, sourceUrl)) {
                        setPlayerSource(Uri.fromFile(file).toString());
                        return;
                    }
                    if (isActivityActive() && TextUtils.equals(currentPlaybackSource, sourceUrl) && !tryAlternateHostPlayback()) {
                        showPlaybackFailure("兼容转码未生成有效的视频文件");
                    }
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    isCompatTranscoding = false;
                    Log.w(MessageVideoPreviewActivity.class.getSimpleName(), "compatible video fallback failed: " + message);
                    // Stale results and results after finishing are dropped silently; otherwise
                    // the host swap is tried, then the dialog shows the transcoder's message or a
                    // default.
                    if (!isActivityActive() || !TextUtils.equals(currentPlaybackSource, sourceUrl) || tryAlternateHostPlayback()) {
                        return;
                    }
                    showPlaybackFailure(TextUtils.isEmpty(message) ? "兼容转码失败" : message);
                });
            }
        });
        return true;
    }

    /**
     * Called from the dialog's retry button. Clears every one-shot flag so the whole chain can run
     * again, and restarts from the requested URL, not a transcoded or host-swapped one.
     */
    private void retryPlayback() {
        if (!isActivityActive() || !hasValidMediaUrl(requestedPlaybackSource)) {
            return;
        }
        hasTriedCompatPlayback = false;
        hasTriedAlternateHost = false;
        isCompatTranscoding = false;
        hasRenderedFirstFrame = false;
        currentPlaybackSource = requestedPlaybackSource;
        if (exoPlayer != null) {
            // Stops the old media so it does not keep playing while the source is resolved again.
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
        }
        preparePlaybackSource(requestedPlaybackSource);
    }

    private boolean isActivityActive() {
        // Used to drop async results that arrive after the screen is finishing or destroyed.
        return !isFinishing() && !isDestroyed();
    }

    private boolean hasValidMediaUrl(String url) {
        // Rejects null, empty, whitespace-only and "null" in any case; "  NULL " returns false.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String value = url.trim();
        return !value.isEmpty() && !"null".equalsIgnoreCase(value);
    }

    private String describePlaybackError(@NonNull PlaybackException error) {
        // Builds text such as "PlaybackException(errorCode=N, message=M, cause1=IOException: x)".
        // It walks at most three causes and skips causes with no message but still counts them.
        StringBuilder builder = new StringBuilder();
        builder.append("PlaybackException(errorCode=").append(error.errorCode);
        if (!TextUtils.isEmpty(error.getMessage())) {
            builder.append(", message=").append(error.getMessage());
        }
        Throwable cause = error.getCause();
        int depth = 0;
        while (cause != null && depth < 3) {
            if (!TextUtils.isEmpty(cause.getMessage())) {
                builder.append(", cause").append(depth + 1).append("=").append(cause.getClass().getSimpleName())
                        .append(": ").append(cause.getMessage());
            }
            cause = cause.getCause();
            depth++;
        }
        return builder.toString();
    }

    private boolean isVideoDecodeCompatibilityError(@NonNull PlaybackException error) {
        // True for error code 4003, for a top-level message naming the video renderer or a
        // capability limit, or for "Decoder failed" anywhere in the cause chain.
        if (error.errorCode == 4003) {
            return true;
        }
        String message = error.getMessage();
        if (!TextUtils.isEmpty(message) && (message.contains("MediaCodecVideoRenderer error")
                || message.contains("NO_EXCEEDS_CAPABILITIES"))) {
            return true;
        }
        Throwable cause = error.getCause();
        // Unlike describePlaybackError, this walks the whole cause chain with no depth limit.
        while (cause != null) {
            String causeMessage = cause.getMessage();
            if (!TextUtils.isEmpty(causeMessage) && causeMessage.contains("Decoder failed")) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private void showPlaybackFailure(String message) {
        if (!isActivityActive()) {
            return;
        }
        // Later failures are dropped while a dialog is already showing.
        if (playbackErrorDialog != null && playbackErrorDialog.isShowing()) {
            return;
        }
        cancelCompatFrameTimeout();
        if (TextUtils.isEmpty(message)) {
            message = "视频播放失败，请重试";
        }
        Log.w(MessageVideoPreviewActivity.class.getSimpleName(), "playback failed: " + message);
        // Cancel closes the screen; the positive button calls retryPlayback.
        playbackErrorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.playerError)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                .setPositiveButton(R.string.addDevice_blueDevice_connectingApDeviceRetry, (dialog, which) -> retryPlayback())
                .create();
        // Outside touches do not dismiss it, so the user picks cancel or retry.
        playbackErrorDialog.setCanceledOnTouchOutside(false);
        playbackErrorDialog.show();
    }

    private void cancelCompatFrameTimeout() {
        compatHandler.removeCallbacks(compatFrameTimeoutRunnable);
    }

    private void scheduleCompatFrameTimeout() {
        // Not armed after a first frame, during a transcode, or for local file: sources.
        if (exoPlayer == null
                || hasRenderedFirstFrame
                || isCompatTranscoding
                || !hasValidMediaUrl(currentPlaybackSource)
                || currentPlaybackSource.startsWith("file:")) {
            return;
        }
        // Removing first keeps at most one pending timer, so each READY restarts the 2.5 s window.
        compatHandler.removeCallbacks(compatFrameTimeoutRunnable);
        compatHandler.postDelayed(compatFrameTimeoutRunnable, COMPAT_FRAME_TIMEOUT_MS);
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks, the inset and the dialog are cleared before super; the main player is
        // released last and nulled so later callbacks find no player.
        cancelCompatFrameTimeout();
        releaseDualInset();
        insetSyncHandler.removeCallbacksAndMessages(null);
        compatHandler.removeCallbacksAndMessages(null);
        if (playbackErrorDialog != null) {
            playbackErrorDialog.dismiss();
            playbackErrorDialog = null;
        }
        super.onDestroy();
        if (exoPlayer != null) {
            exoPlayer.pause();
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    private void applyDualCameraModeIfNeeded() {
        // The decision comes from NaxMediaTranscodingUtil.isMergedFrameHint on the probed values;
        // work happens only when it differs from the current mode.
        boolean shouldDual = NaxMediaTranscodingUtil.isMergedFrameHint(
                probedVideoWidth,
                probedVideoHeight,
                probedVideoTrackCount
        );
        if (shouldDual == dualCameraMode) {
            return;
        }
        if (shouldDual) {
            dualCameraMode = true;
            // Inset and label are created before applyActiveVideoPane so the crop reaches both
            // players.
            ensureDualInsetView();
            ensureDualPaneSwitchView();
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            applyActiveVideoPane();
            Log.i(TAG, "dual camera fullscreen on, source=" + probedVideoWidth + "x" + probedVideoHeight
                    + ", pane=" + paneLabel(activeVideoPane));
        } else {
            exitDualCameraMode();
        }
    }

    private void exitDualCameraMode() {
        // Releases the inset, hides the label, restores the default resize mode and removes the
        // crop from the main player.
        dualCameraMode = false;
        releaseDualInset();
        if (dualPaneSwitchView != null) {
            dualPaneSwitchView.setVisibility(View.GONE);
        }
        if (playerView != null) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        }
        if (exoPlayer != null) {
            try {
                exoPlayer.setVideoEffects(Collections.emptyList());
            } catch (Exception e) {
                Log.w(TAG, "clear video effects failed: " + e.getMessage());
            }
        }
    }

    private void switchActiveVideoPane() {
        // Toggles between the two panes and crops both players again.
        activeVideoPane = otherPane(activeVideoPane);
        applyActiveVideoPane();
    }

    private void applyActiveVideoPane() {
        if (!dualCameraMode || exoPlayer == null) {
            return;
        }
        // Used only for the log line below.
        float[] panelCrop = resolvePaneCrop(activeVideoPane);
        // If the main player cannot be cropped, dual mode ends instead of showing the merged frame
        // next to an inset.
        if (!applyPaneEffect(exoPlayer, activeVideoPane)) {
            exitDualCameraMode();
            return;
        }
        if (insetPlayer != null) {
            applyPaneEffect(insetPlayer, otherPane(activeVideoPane));
        }
        if (dualPaneSwitchView != null) {
            dualPaneSwitchView.setText(paneLabel(activeVideoPane));
        }
        Log.i(TAG, "dual camera bigPane=" + paneLabel(activeVideoPane)
                + " insetPane=" + paneLabel(otherPane(activeVideoPane))
                + " inset=" + (insetPlayer != null)
                + " crop=[" + panelCrop[0] + "," + panelCrop[1] + "," + panelCrop[2] + "," + panelCrop[3] + "]");
    }

    @OptIn(markerClass = UnstableApi.class)
    private boolean applyPaneEffect(ExoPlayer player, int paneIndex) {
        float[] c = resolvePaneCrop(paneIndex);
        try {
            // Crop takes left, right, bottom, top; any exception is logged and reported as false.
            player.setVideoEffects(Collections.singletonList(new Crop(c[0], c[1], c[2], c[3])));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "apply video crop effect failed: " + e.getMessage());
            return false;
        }
    }

    private float[] resolvePaneCrop(int paneIndex) {
        // Height >= width counts as portrait and splits top/bottom: 1080x3840 gives upper/lower,
        // 3840x1080 gives left/right, and an unknown 0x0 counts as portrait.
        boolean portrait = probedVideoHeight >= probedVideoWidth;
        if (portrait) {
            return paneIndex == VIDEO_PANE_TOP ? PANE_TOP_CROP : PANE_BOTTOM_CROP;
        }
        return paneIndex == VIDEO_PANE_TOP ? PANE_LEFT_CROP : PANE_RIGHT_CROP;
    }

    private int otherPane(int paneIndex) {
        return paneIndex == VIDEO_PANE_TOP ? VIDEO_PANE_BOTTOM : VIDEO_PANE_TOP;
    }

    private String paneLabel(int paneIndex) {
        return paneIndex == VIDEO_PANE_TOP ? "A" : "B";
    }

    private void ensureDualInsetView() {
        // Created at most once and only when the player view has a ViewGroup parent.
        if (dualInsetView != null || playerView == null) {
            return;
        }
        if (!(playerView.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) playerView.getParent();
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundResource(R.drawable.bg_dual_preview_normal);
        // The alignment rules take effect only if that parent is a RelativeLayout.
        RelativeLayout.LayoutParams insetParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        insetParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        insetParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        insetParams.setMargins(
                0,
                dpToPx(INSET_TOP_DP),
                dpToPx(INSET_MARGIN_END_DP),
                0
        );
        container.setLayoutParams(insetParams);

        SurfaceView surfaceView = new SurfaceView(this);
        // Draws the inset surface above the main player's video surface.
        surfaceView.setZOrderMediaOverlay(true);
        container.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        container.setOnClickListener(v -> switchActiveVideoPane());

        parent.addView(container);
        // The listener stays on the parent after the inset is released; resizeDualInsetView then
        // does nothing because dualInsetView is null.
        if (!insetLayoutListenerAdded) {
            insetLayoutListenerAdded = true;
            parent.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    resizeDualInsetView(right - left));
        }
        dualInsetView = container;
        dualInsetSurface = surfaceView;
        // Before the first layout the parent width is 0, so the screen width is used.
        resizeDualInsetView(parent.getWidth() > 0 ? parent.getWidth() : getResources().getDisplayMetrics().widthPixels);
        startInsetPlayer();
    }

    private void ensureDualPaneSwitchView() {
        // Entering dual mode again re-shows the hidden label; the label is only built once.
        if (dualPaneSwitchView != null) {
            dualPaneSwitchView.setVisibility(View.VISIBLE);
        }
        if (dualPaneSwitchView != null || playerView == null) {
            return;
        }
        if (!(playerView.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) playerView.getParent();
        TextView switchLabel = new TextView(this);
        switchLabel.setText(paneLabel(activeVideoPane));
        // White 14 sp text on translucent black.
        switchLabel.setTextColor(0xFFFFFFFF);
        switchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        switchLabel.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));
        switchLabel.setBackgroundColor(0x66000000);
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        labelParams.setMargins(dpToPx(16), dpToPx(16), 0, 0);
        switchLabel.setLayoutParams(labelParams);
        switchLabel.setOnClickListener(v -> switchActiveVideoPane());
        parent.addView(switchLabel);
        dualPaneSwitchView = switchLabel;
    }

    @OptIn(markerClass = UnstableApi.class)
    private void startInsetPlayer() {
        // At most one inset player, and only with a surface and a valid current source.
        if (insetPlayer != null || dualInsetSurface == null || !hasValidMediaUrl(currentPlaybackSource)) {
            return;
        }
        try {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                    .setEnableDecoderFallback(true);
            ExoPlayer player = new ExoPlayer.Builder(this, renderersFactory).build();
            // Muted so only the main player's audio is heard.
            player.setVolume(0f);
            // Cropped to the half the main player does not show, before the surface is attached.
            applyPaneEffect(player, otherPane(activeVideoPane));
            player.setVideoSurfaceView(dualInsetSurface);
            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
                    Log.w(TAG, "inset player error: " + error.errorCode);
                    // An inset error tears down only the inset; the main player keeps playing and
                    // dualCameraMode stays true.
                    releaseDualInset();
                }
            });
            // Starts at the main player's position so the two begin close to in sync.
            long seekPositionMs = exoPlayer == null ? 0L : exoPlayer.getCurrentPosition();
            player.setMediaItem(MediaItem.fromUri(Uri.parse(currentPlaybackSource)));
            if (seekPositionMs > 0) {
                player.seekTo(seekPositionMs);
            }
            player.prepare();
            // Follows the main player's playWhenReady, or plays if no main player exists.
            player.setPlayWhenReady(exoPlayer == null || exoPlayer.getPlayWhenReady());
            insetPlayer = player;
            insetSourceUrl = currentPlaybackSource;
            // Restarts the sync loop so only one is ever pending.
            insetSyncHandler.removeCallbacks(insetSyncRunnable);
            insetSyncHandler.postDelayed(insetSyncRunnable, INSET_SYNC_INTERVAL_MS);
            Log.i(TAG, "dual camera inset on, pane=" + paneLabel(otherPane(activeVideoPane)));
        } catch (Exception e) {
            Log.w(TAG, "inset player create failed: " + e.getMessage());
            releaseDualInset();
        }
    }

    private void mirrorInsetPlayback() {
        if (insetPlayer == null || exoPlayer == null) {
            return;
        }
        try {
            insetPlayer.setPlayWhenReady(exoPlayer.getPlayWhenReady());
            long mainPosition = exoPlayer.getCurrentPosition();
            long insetPosition = insetPlayer.getCurrentPosition();
            // With the main player at 5000 ms and the inset at 4100 ms, the drift of 900 ms
            // exceeds 800 ms, so the inset seeks to 5000.
            if (Math.abs(mainPosition - insetPosition) > INSET_SYNC_TOLERANCE_MS) {
                insetPlayer.seekTo(mainPosition);
            }
        } catch (Exception e) {
            Log.w(TAG, "inset sync failed: " + e.getMessage());
        }
    }

    private void resizeDualInsetView(int parentWidth) {
        if (dualInsetView == null || parentWidth <= 0) {
            return;
        }
        // A parent width of 1080 gives w = round(302.4) = 302 and h = round(169.875) = 170.
        int w = Math.max(1, Math.round(parentWidth * INSET_WIDTH_RATIO));
        int h = Math.max(1, Math.round(w * 9f / 16f));
        ViewGroup.LayoutParams lp = dualInsetView.getLayoutParams();
        // Skips setLayoutParams when nothing changed, since this runs from the parent's layout
        // listener and each set requests another layout.
        if (lp.width == w && lp.height == h) {
            return;
        }
        lp.width = w;
        lp.height = h;
        dualInsetView.setLayoutParams(lp);
    }

    private void releaseDualInset() {
        // Stops the sync loop before releasing, so it cannot touch the released player.
        insetSyncHandler.removeCallbacks(insetSyncRunnable);
        if (insetPlayer != null) {
            try {
                insetPlayer.release();
            } catch (Exception e) {
                Log.w(TAG, "inset player release failed: " + e.getMessage());
            }
            insetPlayer = null;
        }
        if (dualInsetView != null) {
            if (dualInsetView.getParent() instanceof ViewGroup) {
                ((ViewGroup) dualInsetView.getParent()).removeView(dualInsetView);
            }
            dualInsetView = null;
        }
        // With the surface and URL cleared, startInsetPlayer does nothing until a new inset view
        // exists, and a later inset loads its source from scratch.
        dualInsetSurface = null;
        insetSourceUrl = "";
    }

    private int dpToPx(int dp) {
        // Rounds dp times density: 12 dp at density 2.75 gives 33 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
