/*
 * Shows one message record from a list: a video played with ExoPlayer or an image loaded with
 * Glide at the top, with all records in a RecyclerView below where a tap switches the top view.
 * Video playback starts in preparePlaybackSource, which asks NaxMediaTranscodingUtil to resolve
 * and probe the source before startExoPlayer builds a player. When the player errors, ends without
 * a frame or times out, a fallback chain runs: transcoding to a local MP4, the record's fallback
 * URL, then an old-to-new host swap, with a single failure report at the end. A generation counter
 * and the pageStarted flag let asynchronous callbacks drop themselves once the record changes or
 * the page stops. A static per-device cache of height ratios sizes the video container, and
 * download, share, delete and cloud-video actions finish through OkHttp3Manager and presenter
 * callbacks.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.chad.library.adapter4.QuickAdapterHelper;
import com.chad.library.adapter4.loadState.LoadState;
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.syrerix.adapter.CustomLoadMoreAdapter;
import com.syrerix.adapter.MessageAdapter;
import com.syrerix.base.OkHttp3Manager;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.ErrorBean;
import com.syrerix.bean.MessageContentBean;
import com.syrerix.bean.MessageRecordBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.config.ConfigDevice;
import com.syrerix.common.util.BitmapFactoryUtil;
import com.syrerix.common.util.ShareUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.SystemUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.presenter.ErrorPresenter;
import com.syrerix.presenter.SettingPresenter;
import com.syrerix.v720.R;
import com.syrerix.webrtc.MessageWebrtcActivity;
import com.syrerix.webrtc.NaxMediaTranscodingUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimerTask;

/**
 * Receives download results through the OkHttp3Manager callbacks onSuccess, onError and
 * onProgress, and delete results through onHttpSuccess and onHttpError; onClick dispatches every
 * button on the page.
 */
public class MessageDetailActivity extends BaseActivity implements View.OnClickListener, OkHttp3Manager.OnHttpCallback {
    /**
     * Read from shared preferences in initView and passed to both delete requests in
     * deleteMessageRecord.
     */
    private String token;
    /**
     * Comes from the "dev_id" intent extra; it is the key of the static ratio cache, and a "62"
     * prefix hides the cloud entry.
     */
    private String devId;

    private ExoPlayer exoPlayer;

    /**
     * The only message code the image fallback handler acts on; messages with any other code are
     * ignored.
     */
    private final int HANDLER_MSG_LOAD_IMAGE = 104;
    private ImageView ivLandscape;
    private ImageView exoVolume;
    private PhotoView previewPicture;


    /**
     * An image or video URL that starts with HOST_IP_OLD gets one retry with that prefix swapped
     * for HOST_IP_NEW; the rest of the URL is kept as is.
     */
    private final String HOST_IP_OLD = "https://old-media.example";
    private final String HOST_IP_NEW = "https://new-media.example";
    /**
     * VIDEO_URL and IMAGE_URL are the URLs that downloads use; the fallbacks overwrite them, so a
     * download after a fallback fetches the URL that is being shown.
     */
    private String VIDEO_URL = "";
    private String IMAGE_URL = "";

    //图片 1  视频 2
    private int msgType = 0;
    /**
     * Index into messageList of the record shown at the top; onHttpSuccess clamps it after a
     * removal so messageList.get(position) stays in range.
     */
    private int position;

    //删除提示框
    private TipHomeCommonDialog tipHomeCommonDialog;

    /**
     * Parsed from the selected record's JSON content in setTopData; the fallbacks and the share
     * check read its URLs.
     */
    private MessageContentBean messageContentBean;
    private ImageView ivDownload, ivShare, ivDel;
    /**
     * tempFile is the last finished download and is cleared on every record switch. tempUrl is the
     * raw URL of the shown media, and downloadSourceUrl copies it when a download starts so
     * onSuccess can spot a record change.
     */
    private File tempFile;
    private String tempUrl;
    private String downloadSourceUrl;

    /**
     * Largest number of devices whose video ratio stays in the static cache.
     */
    private static final int CACHED_VIDEO_RATIO_MAX_DEVICES = 20;
    /**
     * Default container ratio of 0.5625, used when neither the cache nor the device config gives a
     * usable value.
     */
    private static final double VIDEO_PLACEHOLDER_HEIGHT_RATIO = 9d / 16d;
    /**
     * The container never exceeds 70% of the screen height; for example, a 2400 px tall screen
     * caps it at 1680 px.
     */
    private static final float MAX_VIDEO_CONTAINER_HEIGHT_RATIO = 0.7f;
    /**
     * Delay after a source is set before playbackFailureTimeoutRunnable checks whether any frame
     * has rendered.
     */
    private static final long PLAYBACK_FAILURE_TIMEOUT_MS = 30_000L;
    /**
     * Access-ordered LinkedHashMap (the third constructor argument is true), so each get moves the
     * entry to the end and removeEldestEntry drops the least recently used device once a 21st is
     * inserted. It is static and shared by all instances, so every access synchronizes on the map.
     */
    private static final Map<String, Double> CACHED_VIDEO_RATIOS =
            new LinkedHashMap<String, Double>(CACHED_VIDEO_RATIO_MAX_DEVICES, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Double> eldest) {
                    return size() > CACHED_VIDEO_RATIO_MAX_DEVICES;
                }
            };
    private SettingPresenter presenter;
    /**
     * Replaced in initRecyclerView by the list from Config.getMessages and handed to
     * MessageAdapter; onHttpSuccess removes deleted records from it.
     */
    List<MessageRecordBean.RecordBean.RecordItemBean> messageList = new ArrayList<>();
    private MessageAdapter adapter;
    private final NaxMediaTranscodingUtil naxMediaTranscodingUtil = new NaxMediaTranscodingUtil();
    /**
     * currentPlayerSource is the URL or file URI the player is given, and the fallbacks replace
     * it. pendingPlaybackSourceUrl keeps the record's original URL so onStart can restart from it
     * and failure reports use it as their key.
     */
    private String currentPlayerSource = "";
    private String pendingPlaybackSourceUrl = "";
    /**
     * Each fallback runs at most once per record: setTopData resets all of these flags, and onStop
     * also resets the two transcoding flags.
     */
    private boolean isCompatTranscoding = false;
    private boolean hasTriedCompatPlayback = false;
    private boolean hasTriedAlternateHost = false;
    private boolean hasTriedCloudFallback = false;
    /**
     * The flag allows one report per record, and the set stops a second report for the same URL
     * during this activity's lifetime.
     */
    private boolean hasReportedPlaybackFailure = false;
    private final Set<String> reportedPlaybackFailureUrls = new HashSet<>();
    /**
     * Set only in onRenderedFirstFrame; both timeouts and the ENDED check use it to tell a
     * playback that shows nothing from one that works.
     */
    private boolean hasRenderedFirstFrame = false;
    /**
     * The rendered values come from player callbacks and the probed values from the transcoding
     * util's probe. Besides sizing, they go into failure reports, and the probed values are also
     * passed to the preview screen.
     */
    private int renderedVideoWidth = 0;
    private int renderedVideoHeight = 0;
    private float renderedVideoPixelRatio = 1f;
    private int renderedVideoTrackCount = 0;
    private int probedVideoWidth = 0;
    private int probedVideoHeight = 0;
    private int probedVideoTrackCount = 0;
    /**
     * -1 means no height has been applied yet, so the next setVideoContainerHeight call always
     * sets layout params; equal heights are skipped after that.
     */
    private int appliedVideoContainerHeight = -1;
    /**
     * False between onStop and onStart; isPlaybackPageActive uses it so player callbacks and
     * fallbacks do nothing while the page is stopped.
     */
    private boolean pageStarted = true;
    /**
     * Increased by preparePlaybackSource, onStop and onDestroy; async callbacks capture its value
     * and act only while it still matches.
     */
    private int playbackRequestGeneration = 0;
    /**
     * Posted 2.5 s after the player reaches READY. If the player is ready and set to play but has
     * still drawn no frame, and no transcoding has been tried, it tries transcoding first, then
     * the fallback and host-swap URLs, and reports only when none of them could start.
     */
    private final Runnable compatFrameTimeoutRunnable = () -> {
        if (!isPlaybackPageActive() || exoPlayer == null || hasRenderedFirstFrame || isCompatTranscoding || hasTriedCompatPlayback) {
            return;
        }
        // A paused or not-yet-ready player is not expected to draw a frame, so only the
        // ready-and-playing case counts as a stall.
        if (exoPlayer.getPlaybackState() != Player.STATE_READY || !exoPlayer.getPlayWhenReady()) {
            return;
        }
        if (!startCompatPlaybackFallback() && !tryAlternateHostPlayback()) {
            reportPlaybackFailure(currentPlayerSource, "播放器已进入 READY，但超时未渲染首帧");
        }
    };
    /**
     * Fires 30 s after setPlayerSource. The order is the reverse of the frame timeout: it tries
     * the alternate URLs before transcoding, and skips the check while transcoding runs or once a
     * failure was reported.
     */
    private final Runnable playbackFailureTimeoutRunnable = () -> {
        if (!isPlaybackPageActive() || exoPlayer == null || hasRenderedFirstFrame || isCompatTranscoding ||
                hasReportedPlaybackFailure || isFinishing()) {
            return;
        }
        if (tryAlternateHostPlayback() || startCompatPlaybackFallback()) {
            return;
        }
        reportPlaybackFailure(currentPlayerSource, "播放超时，未渲染首帧");
    };
    /**
     * Container whose height setVideoContainerHeight sets; while it is null every resize call does
     * nothing.
     */
    private RelativeLayout rlNaxAp;

    private PlayerView playerView;
    private Intent resIntent;
    private android.os.Handler handler;
    private Gson gson;

    private DeviceListBean.DeviceDataBean deviceDataBean;

    /**
     * Chooses the height before any video data is known: the device's cached ratio, else the ratio
     * from the device config, else 9/16. Config ratios above 1 are refused here. For example, on a
     * 1080 px wide screen with nothing cached and a 1920x1080 config, the ratio is 0.5625 and the
     * height is 607 px.
     */
    private void applyInitialVideoScale() {
        double heightRatio = getCachedVideoRatio(devId);
        if (!isUsableVideoRatio(heightRatio)) {
            heightRatio = resolveDeviceVideoHeight();
            if (!isUsableVideoRatio(heightRatio) || heightRatio > 1d) {
                heightRatio = VIDEO_PLACEHOLDER_HEIGHT_RATIO;
            }
        }
        setVideoContainerHeight((int) (Config.getScreenWidth(this) * heightRatio));
    }

    /**
     * Stores the probed size and track count even when the probe has no usable video info, because
     * failure reports and the preview screen read them. Only a ratio within 0.3–3 resizes the
     * container and is cached; for example, a 640x480 probe gives 0.75, which is 810 px on a 1080
     * px wide screen.
     */
    private void applyProbedVideoScale(NaxMediaTranscodingUtil.VideoProbeInfo videoProbeInfo) {
        if (videoProbeInfo == null) return;

        probedVideoWidth = videoProbeInfo.getWidth();
        probedVideoHeight = videoProbeInfo.getHeight();
        probedVideoTrackCount = videoProbeInfo.getVideoTrackCount();
        Log.i(MessageDetailActivity.class.getSimpleName(),
                "video probe " + probedVideoWidth + "x" + probedVideoHeight
                        + " videoTracks=" + probedVideoTrackCount
                        + " mergedFrameHint=" + videoProbeInfo.isMergedFrameHint()
                        + " mime=" + videoProbeInfo.getMime());
        if (!videoProbeInfo.hasVideoInfo()) return;

        double heightRatio = (double) probedVideoHeight / (double) probedVideoWidth;
        if (!isUsableVideoRatio(heightRatio)) return;

        setVideoContainerHeight((int) (Config.getScreenWidth(this) * heightRatio));
        cacheVideoRatio(devId, heightRatio);
    }

    /**
     * Resizes from the size the player reports, with the height scaled by the pixel aspect ratio
     * (1 when not positive). Unlike the probe path, only NaN, infinite or non-positive ratios are
     * rejected here; setVideoContainerHeight still applies the 70% cap. Example: 1280x720 at par 1
     * gives 0.5625, which is 607 px on a 1080 px wide screen.
     */
    private void applyRenderedVideoScale() {
        if (renderedVideoWidth <= 0 || renderedVideoHeight <= 0) return;

        float pixelRatio = renderedVideoPixelRatio > 0f ? renderedVideoPixelRatio : 1f;
        double heightRatio = ((double) renderedVideoHeight * pixelRatio) / (double) renderedVideoWidth;
        if (Double.isNaN(heightRatio) || Double.isInfinite(heightRatio) || heightRatio <= 0d) return;

        setVideoContainerHeight((int) (Config.getScreenWidth(this) * heightRatio));
    }

    /**
     * Skips empty device ids and ratios outside 0.3–3, so cache lookups return only ratios that
     * passed this check.
     */
    private static void cacheVideoRatio(String devId, double heightRatio) {
        if (TextUtils.isEmpty(devId) || !isUsableVideoRatio(heightRatio)) return;

        synchronized (CACHED_VIDEO_RATIOS) {
            CACHED_VIDEO_RATIOS.put(devId, heightRatio);
        }
    }

    /**
     * The timeout runnables are posted on playerView, so they must be removed from it; before
     * initView binds the view there is nothing to remove.
     */
    private void cancelCompatFrameTimeout() {
        if (playerView != null) {
            playerView.removeCallbacks(compatFrameTimeoutRunnable);
        }
    }

    private void cancelPlaybackFailureTimeout() {
        if (playerView != null) {
            playerView.removeCallbacks(playbackFailureTimeoutRunnable);
        }
    }

    /**
     * Deletes the record at position: with no id, the video file is deleted by uuid, otherwise the
     * alert is removed by id. onHttpSuccess handles the result for codes -222 and -221, and an
     * empty list returns before the loading indicator shows.
     */
    private void deleteMessageRecord() {
        if (presenter == null) {
            presenter = new SettingPresenter(this);
        }
        if (messageList == null || messageList.isEmpty()) return;

        showLoading();
        if (TextUtils.isEmpty(messageList.get(position).getId())) {
            presenter.delVideoFile(token, messageList.get(position).getUuid());
        } else {
            presenter.removeAlert(token, messageList.get(position).getId());
        }
    }

    /**
     * Builds the reason text for a report from the error code and message plus up to four levels
     * of the cause chain. A cause without a message adds nothing but still uses up one of the four
     * levels.
     */
    private String describePlaybackError(@NonNull PlaybackException error) {
        StringBuilder detail = new StringBuilder("PlaybackException(errorCode=")
                .append(error.errorCode);
        if (!TextUtils.isEmpty(error.getMessage())) {
            detail.append(", message=").append(error.getMessage());
        }

        Throwable cause = error.getCause();
        int causeIndex = 0;
        while (cause != null && causeIndex < 4) {
            if (!TextUtils.isEmpty(cause.getMessage())) {
                detail.append(", cause").append(causeIndex + 1).append("=")
                        .append(cause.getClass().getSimpleName()).append(": ")
                        .append(cause.getMessage());
            }
            cause = cause.getCause();
            causeIndex++;
        }
        return detail.toString();
    }


    /**
     * Cancels both timeouts first so neither runs against a released player, detaches the view,
     * then releases the player. It sets the field to null so startExoPlayer and onStart know a new
     * player has to be built.
     */
    private void destroyExoPlayer() {
        cancelCompatFrameTimeout();
        cancelPlaybackFailureTimeout();
        if (exoPlayer != null) {
            exoPlayer.pause();
            if (playerView != null) {
                playerView.setPlayer(null);
            }
            exoPlayer.release();
            exoPlayer = null;
        }
    }


    /**
     * type is passed back through onSuccess to runDownloadUI, where 352 also shares the file and
     * 351 only saves it. The extension is the text after the URL's last dot when it contains "jpg"
     * or "png", otherwise "jpg"; for example, ".../a.png" is saved as name + ".png".
     */
    private void downloadPicture(int type) {
        if (TextUtils.isEmpty(IMAGE_URL)) {
            showToast("url is empty");
            return;
        }
        showLoading();
        downloadSourceUrl = tempUrl;
        String[] split = IMAGE_URL.split("\\.");
        String PICTURE_NAME;
        if (split.length > 1 && (split[split.length - 1].contains("jpg") || split[split.length - 1].contains("png"))) {
            PICTURE_NAME = getFileName() + "." + split[split.length - 1];
        } else {
            PICTURE_NAME = getFileName() + ".jpg";
        }
        OkHttp3Manager.getInstance().download(IMAGE_URL, type, Config.CACHE_IMG_PATH, PICTURE_NAME, this);
    }

    /**
     * The extension is taken from the last path segment after its final dot, with "mp4" used when
     * there is no dot or the dot is last. For example, ".../clip.mov" gives "mov" and ".../clip."
     * gives "mp4".
     */
    private void downloadVideo(int type) {
        if (TextUtils.isEmpty(VIDEO_URL)) {
            showToast("url is empty");
            return;
        }
        showLoading();
        downloadSourceUrl = tempUrl;
        String lastSegment = Uri.parse(VIDEO_URL).getLastPathSegment();
        int dot = lastSegment == null ? -1 : lastSegment.lastIndexOf('.');
        String VIDEO_NAME = getFileName() + "." + (dot >= 0 && dot < lastSegment.length() - 1 ? lastSegment.substring(dot + 1) : "mp4");
        OkHttp3Manager.getInstance().download(VIDEO_URL, type, Config.VideoSavePath, VIDEO_NAME, this);
    }

    /**
     * Builds the main-looper handler once. It reloads an image from the new host only when the
     * failed URL used the old host and is still the view's current request, so a late failure from
     * an earlier record cannot replace a newer image.
     */
    private void ensureImageFallbackHandler() {
        if (handler != null) return;

        handler = new android.os.Handler(getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (msg.what != HANDLER_MSG_LOAD_IMAGE) return;
                if (mContext == null || previewPicture == null) return;

                Bundle bundle = msg.getData();
                String oldUrl = bundle == null ? null : bundle.getString("url");
                if (!hasValidMediaUrl(oldUrl) || !oldUrl.startsWith(HOST_IP_OLD) || !isCurrentImageRequest(oldUrl)) {
                    return;
                }

                if (Config.isNetConnected(mContext)) {
                    StringBuilder stringBuilder = new StringBuilder(oldUrl);
                    IMAGE_URL = stringBuilder.replace(0, HOST_IP_OLD.length(), HOST_IP_NEW).toString();
                    // The tag is moved to the rewritten URL so this reload counts as the current
                    // request in isCurrentImageRequest.
                    previewPicture.setTag(R.id.preview_picture, IMAGE_URL);
                    Glide.with(mContext).load(IMAGE_URL).error(R.mipmap.index_normal)
                            .apply(BitmapFactoryUtil.getGlideOptions()).into(previewPicture);
                }
            }
        };
    }

    /**
     * Returns 0 for an empty id or an uncached device, and isUsableVideoRatio rejects 0. The read
     * also synchronizes because get changes the access order of this map.
     */
    private static double getCachedVideoRatio(String devId) {
        if (TextUtils.isEmpty(devId)) return 0d;

        synchronized (CACHED_VIDEO_RATIOS) {
            Double ratio = CACHED_VIDEO_RATIOS.get(devId);
            return ratio == null ? 0d : ratio;
        }
    }


    /**
     * Name is eight date digits, six time digits and a random number from 0 to 99998 with no
     * separator and no zero padding, so the length can vary. Both formats use the default locale
     * and time zone.
     */
    public static String getFileName() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat SimpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        Random random = new Random();
        int i = random.nextInt(99999);
        return simpleDateFormat.format(date).replace("-", "") + SimpleDateFormat.format(date).replace(":", "") + i;
    }

    /**
     * Rejects null, empty and whitespace-only strings and the literal "null" in any case with any
     * surrounding spaces; for example, " NULL " is invalid.
     */
    private boolean hasValidMediaUrl(String mediaUrl) {
        return !TextUtils.isEmpty(mediaUrl) && !mediaUrl.trim().isEmpty()
                && !"null".equalsIgnoreCase(mediaUrl.trim());
    }

    /**
     * Loads the records and closes the page with a toast when there are none. Only the row at
     * position is marked selected, and the list opens scrolled to it.
     */
    private void initRecyclerView() {
        messageList = Config.getMessages();
        if (messageList == null || messageList.isEmpty()) {
            ToaskUtil.show(this, getString(R.string.NAX_text_69));
            finish();
            return;
        }
        for (int i = 0; i < messageList.size(); i++) {
            messageList.get(i).setSelect(i == position);
        }
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new MessageAdapter(messageList, mContext);
        View emptyView = View.inflate(mContext, R.layout.layout_no_data, null);
        adapter.setEmptyView(emptyView);
        CustomLoadMoreAdapter loadMoreAdapter = new CustomLoadMoreAdapter();
        QuickAdapterHelper helper = new QuickAdapterHelper.Builder(adapter)
                .setTrailingLoadStateAdapter(new TrailingLoadStateAdapter.OnTrailingListener() {
                    @Override
                    public boolean isAllowLoading() {
                        Log.i("MessageActivity" ,"isAllowLoading ... ");
                        onLoad();
                        return TrailingLoadStateAdapter.OnTrailingListener.super.isAllowLoading();
                    }

                    @Override
                    public void onFailRetry() {
                        Log.i("MessageActivity" ,"onFailRetry ... ");
                    }

                    @Override
                    public void onLoad() {
                        Log.i("MessageActivity" ,"onLoad ... ");
                    }
                })
                .setTrailingLoadStateAdapter(loadMoreAdapter)
                .build();
        recyclerView.setAdapter(helper.getAdapter());
        // NotLoading with true marks the list as fully loaded, so the trailing load state shows
        // its end state.
        helper.setTrailingLoadState(new LoadState.NotLoading(true));
        // The lambda's position parameter hides the field, so this.position is the old selection.
        // Tapping the row that is already selected does nothing; any other row is marked selected,
        // both rows are redrawn, and setTopData reloads the top view.
        adapter.setOnAdapterItemClickListener((holder, position, item, view) -> {
            if (this.position != position) {
                messageList.get(this.position).setSelect(false);
                messageList.get(position).setSelect(true);
                adapter.notifyItemChanged(this.position);
                adapter.notifyItemChanged(position);
                this.position = position;
                setTopData();
            }
        });
        recyclerView.scrollToPosition(position);
    }

    /**
     * The previewPicture tag under R.id.preview_picture holds the URL of the newest image request;
     * callbacks compare against it to drop results that arrive after a switch.
     */
    private boolean isCurrentImageRequest(String requestedUrl) {
        return previewPicture != null && TextUtils.equals(requestedUrl,
                (String) previewPicture.getTag(R.id.preview_picture));
    }

    /**
     * True when either the intent's device id or the device bean's code starts with "62"; its only
     * use is hiding the cloud entry.
     */
    private boolean isDualCamera62() {
        if (!TextUtils.isEmpty(devId) && devId.startsWith("62")) {
            return true;
        }
        return deviceDataBean != null && !TextUtils.isEmpty(deviceDataBean.getDevicesCode())
                && deviceDataBean.getDevicesCode().startsWith("62");
    }

    /**
     * Every player callback, timeout and fallback checks this first, so nothing runs after onStop
     * or while the activity is finishing.
     */
    private boolean isPlaybackPageActive() {
        return pageStarted && !isFinishing() && !isDestroyed();
    }

    /**
     * Also requires that no newer playback request, stop or destroy has happened since the
     * callback's request began.
     */
    private boolean isPlaybackRequestActive(int requestGeneration) {
        return isPlaybackPageActive() && requestGeneration == playbackRequestGeneration;
    }

    /**
     * Accepts ratios from 0.3 to 3 inclusive; for example, 0.25 and a cache miss of 0 are
     * rejected, while 3 is accepted.
     */
    private static boolean isUsableVideoRatio(double heightRatio) {
        return !Double.isNaN(heightRatio) && !Double.isInfinite(heightRatio)
                && heightRatio >= 0.3d && heightRatio <= 3d;
    }

    /**
     * Treats the decoding-failed code, the two renderer markers in the top message, or "Decoder
     * failed" anywhere in the full cause chain (with no depth limit) as a decoder problem.
     * onPlayerError tries transcoding first for these errors.
     */
    private boolean isVideoDecodeCompatibilityError(@NonNull PlaybackException error) {
        if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
            return true;
        }

        String message = error.getMessage();
        if (!TextUtils.isEmpty(message) && (message.contains("MediaCodecVideoRenderer error")
                || message.contains("NO_EXCEEDS_CAPABILITIES"))) {
            return true;
        }

        Throwable cause = error.getCause();
        while (cause != null) {
            message = cause.getMessage();
            if (!TextUtils.isEmpty(message) && message.contains("Decoder failed")) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Opens the cloud video screen for the current device, building a bean that holds only devId
     * when none was passed in; with neither, it returns quietly. The current record's create time
     * and uuid ("" when null) are sent so that screen can seek to it.
     */
    private void openAllCloudVideos() {
        DeviceListBean.DeviceDataBean targetDeviceData = deviceDataBean != null ? deviceDataBean : null;
        if (targetDeviceData == null) {
            if (TextUtils.isEmpty(devId)) return;
            targetDeviceData = new DeviceListBean.DeviceDataBean();
            targetDeviceData.setDevicesCode(devId);
        }

        Intent intent = new Intent(mContext, MessageWebrtcActivity.class);
        intent.putExtra("device", targetDeviceData);

        if (messageList != null && position >= 0 && position < messageList.size()) {
            MessageRecordBean.RecordBean.RecordItemBean currentMessage = messageList.get(position);
            if (currentMessage != null) {
                intent.putExtra("play_time", currentMessage.getCreateTime());
                intent.putExtra("play_uuid", currentMessage.getUuid() == null
                        ? "" : currentMessage.getUuid());
            }
        }

        startActivity(intent);
    }

    /**
     * Starts playback for a new source: bumping the generation makes earlier resolve and transcode
     * callbacks drop themselves. Each callback moves to the UI thread and acts only if its request
     * is still current. onError still plays the original URL, onMediaInfo only resizes, and
     * onSuccess plays the returned URL or the original when it is empty.
     */
    private void preparePlaybackSource(String sourceUrl) {
        int requestGeneration = ++playbackRequestGeneration;
        pendingPlaybackSourceUrl = sourceUrl;
        currentPlayerSource = sourceUrl;
        showLoading();
        naxMediaTranscodingUtil.resolveCompatiblePlaybackSource(mContext, sourceUrl, new NaxMediaTranscodingUtil.IPlaybackSourceListener() {
            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    if (isPlaybackRequestActive(requestGeneration)
                            && TextUtils.equals(pendingPlaybackSourceUrl, sourceUrl)) {
                        currentPlayerSource = sourceUrl;
                        startExoPlayer();
                    }
                });
            }

            @Override
            public void onMediaInfo(NaxMediaTranscodingUtil.VideoProbeInfo videoProbeInfo) {
                runOnUiThread(() -> {
                    if (isPlaybackRequestActive(requestGeneration)
                            && TextUtils.equals(pendingPlaybackSourceUrl, sourceUrl)) {
                        applyProbedVideoScale(videoProbeInfo);
                    }
                });
            }

            @Override
            public void onSuccess(String playbackUrl) {
                runOnUiThread(() -> {
                    if (isPlaybackRequestActive(requestGeneration)
                            && TextUtils.equals(pendingPlaybackSourceUrl, sourceUrl)) {
                        currentPlayerSource = TextUtils.isEmpty(playbackUrl) ? sourceUrl : playbackUrl;
                        startExoPlayer();
                    }
                });
            }
        });
    }

    /**
     * Reports with the default reason text.
     */
    private void reportPlaybackFailure(String sourceUrl) {
        reportPlaybackFailure(sourceUrl, "未知播放错误");
    }

    /**
     * Starts from 0.75 and takes width and height from the device config map. Values from the
     * remark JSON override the config, and the bean's own cam pixels override both; the bean's
     * height is used only when its width is non-zero. Any exception, for example a missing bean or
     * a value that is not an Integer, returns the ratio reached so far. Example: 1920x1080 gives
     * 0.5625.
     */
    private double resolveDeviceVideoHeight() {
        double heightRatio = 0.75d;
        try {
            Map<String, Object> configMap = ConfigDevice.getDeviceConfig(devId);
            if (deviceDataBean.getRemark() != null) {
                Gson gson = new Gson();
                final DeviceRemarkBean deviceRemarkBean = gson.fromJson(deviceDataBean.getRemark(), DeviceRemarkBean.class);
                if (deviceRemarkBean.getCamPixelX() != 0){
                    configMap.put("video_send_width", deviceRemarkBean.getCamPixelX());
                }
                if (deviceRemarkBean.getCamPixelY() != 0){
                    configMap.put("video_send_height", deviceRemarkBean.getCamPixelY());
                }
            }
            if (deviceDataBean.getCamPixelX() != 0){
                configMap.put("video_send_width",deviceDataBean.getCamPixelX());
                if (deviceDataBean.getCamPixelY() != 0){
                    configMap.put("video_send_height", deviceDataBean.getCamPixelY());
                }
            }
            if (configMap.get("video_send_width") != null && configMap.get("video_send_height") != null) {
                int videoWidth = (int) configMap.get("video_send_width");
                int videoHeight = (int) configMap.get("video_send_height");
                heightRatio = ((double) videoHeight) / (double) videoWidth;
            }
        } catch (Exception ignored) {
        }
        return heightRatio;
    }

    /**
     * TimerTask is used only as a Runnable here; the UI work runs on the main thread whatever
     * thread the download callback used.
     */
    private void runDownloadMsg(String message) {
        runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                hideLoading();
                showToast(message);
            }
        });
    }

    /**
     * The toast is posted to the UI thread, but the share for type 352 is called directly in the
     * caller's thread. It shares tempFile as an image or a video depending on msgType.
     */
    private void runDownloadUI(int type) {
        runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                hideLoading();
                showToast(getString(R.string.NAX_text_11));
            }
        });
        if (type == 352) {
            if (msgType == 1) {
                ShareUtil.shareBitmapBySystem("", tempFile, mContext);
            } else if (msgType == 2) {
                ShareUtil.shareVideoBySystem("", tempFile, mContext);
            }
        }
    }

    /**
     * Skipped after the first frame, during or after a transcoding attempt, and for file: sources,
     * which are transcoding output. Removing the runnable before posting it makes repeated READY
     * events restart the 2.5 s wait instead of queueing more checks.
     */
    private void scheduleCompatFrameTimeout() {
        if (playerView == null || hasRenderedFirstFrame || isCompatTranscoding || hasTriedCompatPlayback ||
                TextUtils.isEmpty(currentPlayerSource) || currentPlayerSource.startsWith("file:")) {
            return;
        }

        playerView.removeCallbacks(compatFrameTimeoutRunnable);
        playerView.postDelayed(compatFrameTimeoutRunnable, 2500);
    }

    /**
     * Removing before posting keeps a single pending check, so each new source gets a fresh 30 s
     * window.
     */
    private void schedulePlaybackFailureTimeout() {
        if (playerView == null || hasRenderedFirstFrame || hasReportedPlaybackFailure) {
            return;
        }

        playerView.removeCallbacks(playbackFailureTimeoutRunnable);
        playerView.postDelayed(playbackFailureTimeoutRunnable, PLAYBACK_FAILURE_TIMEOUT_MS);
    }

    /**
     * Shown only for video records and hidden for devices whose id or code starts with "62"; a
     * layout without this view skips it.
     */
    private void setCloudEntryVisible(boolean visible) {
        TextView cloudTextView = findViewById(R.id.tv_view_all_cloud);
        if (cloudTextView == null) return;

        boolean shouldShow = visible && !isDualCamera62();
        cloudTextView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Trims the URL and records it as IMAGE_URL and as the view's tag before loading. When a load
     * fails for the current request, the fallback URL is tried first, then the handler's host swap
     * for old-host URLs; returning false otherwise lets Glide show the error drawable.
     */
    private void setImageSource(String imageUrl, String fallbackUrl) {
        if (!hasValidMediaUrl(imageUrl) || previewPicture == null || mContext == null) return;
        ensureImageFallbackHandler();
        String requestedUrl = imageUrl.trim();
        String preferredFallbackUrl = hasValidMediaUrl(fallbackUrl) ? fallbackUrl.trim() : null;
        IMAGE_URL = requestedUrl;
        previewPicture.setTag(R.id.preview_picture, requestedUrl);

        Glide.with(mContext)
                .asDrawable()
                .load(requestedUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                        // A stale failure returns true, so Glide puts no error drawable over the
                        // image of a newer record.
                        if (!isCurrentImageRequest(requestedUrl)) return true;

                        Context context = mContext;
                        // mContext and handler are read once so the checks and the uses below see
                        // the same values, even if onDestroy clears the handler field.
                        android.os.Handler imageHandler = handler;
                        if (preferredFallbackUrl != null && !preferredFallbackUrl.equals(requestedUrl)
                                && context != null && Config.isNetConnected(context)) {
                            IMAGE_URL = preferredFallbackUrl;
                            previewPicture.setTag(R.id.preview_picture, preferredFallbackUrl);
                            Glide.with(context).load(preferredFallbackUrl)
                                    .error(R.mipmap.index_normal)
                                    .apply(BitmapFactoryUtil.getGlideOptions())
                                    .into(previewPicture);
                            // Returning true tells Glide the failure is handled, so the error
                            // drawable does not flash before the fallback loads.
                            return true;
                        }

                        if (context != null) {
                            if (imageHandler != null && requestedUrl.startsWith(HOST_IP_OLD)
                                    && Config.isNetConnected(context)) {
                                Message message = imageHandler.obtainMessage(HANDLER_MSG_LOAD_IMAGE);
                                Bundle bundle = new Bundle();
                                bundle.putString("url", requestedUrl);
                                message.setData(bundle);
                                message.sendToTarget();
                                return true;
                            }

                            Log.i(MessageDetailActivity.class.getSimpleName(), "this network is connect :" + Config.isNetConnected(context));
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .error(R.mipmap.index_normal)
                .apply(BitmapFactoryUtil.getGlideOptions())
                .into(previewPicture);
    }

    /**
     * Does nothing while the page is inactive or no player exists. It resets the first-frame flag
     * and drops any pending frame check, which the next READY state schedules again. A progressive
     * source plays a single media file, and the 30 s failure check is armed for this source.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private void setPlayerSource(String videoUrl) {
        if (!isPlaybackPageActive() || exoPlayer == null ||
                TextUtils.isEmpty(videoUrl)) return;
        currentPlayerSource = videoUrl;
        hasRenderedFirstFrame = false;
        cancelCompatFrameTimeout();
        Uri videoUri = Uri.parse(videoUrl);
        MediaItem mediaItem = MediaItem.fromUri(videoUri);
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, "MyApp"));
        ProgressiveMediaSource mediaSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem);
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
        schedulePlaybackFailureTimeout();
    }

    /**
     * Uses the device config ratio without the 0.3–3 or above-1 checks; only the 70% cap in
     * setVideoContainerHeight bounds it.
     */
    private void setScale() {
        setVideoContainerHeight((int) (Config.getScreenWidth(this) * resolveDeviceVideoHeight()));
    }

    /**
     * Clears every per-record playback state before loading the selected record, so flags and
     * sizes from the previous record cannot steer the fallbacks. Resetting
     * appliedVideoContainerHeight to -1 makes setScale apply its height again.
     */
    private void setTopData() {
        tempFile = null;
        currentPlayerSource = "";
        pendingPlaybackSourceUrl = "";
        isCompatTranscoding = false;
        hasTriedCompatPlayback = false;
        hasTriedAlternateHost = false;
        hasTriedCloudFallback = false;
        hasReportedPlaybackFailure = false;
        hasRenderedFirstFrame = false;
        renderedVideoWidth = 0;
        renderedVideoHeight = 0;
        renderedVideoPixelRatio = 1f;
        renderedVideoTrackCount = 0;
        probedVideoWidth = 0;
        probedVideoHeight = 0;
        probedVideoTrackCount = 0;
        appliedVideoContainerHeight = -1;
        cancelCompatFrameTimeout();
        cancelPlaybackFailureTimeout();
        setScale();
        try {
            // The content JSON picks one of four layouts: a video, the first entry of the image
            // array, the thumbnail with its fallback, or nothing to show.
            messageContentBean = gson.fromJson(messageList.get(position).getContent(), MessageContentBean.class);
            ivDownload.setVisibility(View.VISIBLE);
            ivShare.setVisibility(View.VISIBLE);
            // The old player is released before any new source is prepared, so its callbacks
            // cannot act on the new record.
            destroyExoPlayer();
            exoVolume.setVisibility(View.GONE);
            ivLandscape.setVisibility(View.GONE);
            // Clearing the Glide request and the tag makes any late result from the previous image
            // count as stale.
            Glide.with(mContext).clear(previewPicture);
            previewPicture.setTag(R.id.preview_picture, null);
            previewPicture.setImageResource(R.mipmap.index_normal);

            VIDEO_URL = "";
            IMAGE_URL = "";

            // Video branch: the initial scale is applied before the resolve starts, and the probe
            // or rendered size can change it later.
            if (messageContentBean != null && hasValidMediaUrl(messageContentBean.getMp4FileUrl())) {//视频
                VIDEO_URL = messageContentBean.getMp4FileUrl().trim();
                playerView.setVisibility(View.VISIBLE);
                previewPicture.setVisibility(View.GONE);
                ivDel.setVisibility(View.VISIBLE);
                // tempUrl keeps the untrimmed URL because the share check compares it with
                // getMp4FileUrl as stored.
                tempUrl = messageContentBean.getMp4FileUrl();
                msgType = 2;
                applyInitialVideoScale();
                preparePlaybackSource(VIDEO_URL);
            } else {
                // Image-array branch: the first entry is a path that gets a fixed base URL
                // prefixed, with no fallback URL.
                if (messageContentBean != null && messageContentBean.getImg() != null && messageContentBean.getImg().length > 0 && hasValidMediaUrl(messageContentBean.getImg()[0])) {
                    IMAGE_URL = "https://files.example/" + messageContentBean.getImg()[0].trim();
                    playerView.setVisibility(View.GONE);
                    previewPicture.setVisibility(View.VISIBLE);
                    ivLandscape.setVisibility(View.GONE);
                    ivDel.setVisibility(View.VISIBLE);
                    setImageSource(IMAGE_URL, null);
                    tempUrl = IMAGE_URL;
                    msgType = 1;
                } else {
                    // Thumbnail branch: the thumbnail is loaded with its fallback URL, and with no
                    // valid thumbnail the download, share and delete buttons are hidden and
                    // msgType becomes 0.
                    playerView.setVisibility(View.GONE);
                    previewPicture.setVisibility(View.VISIBLE);
                    ivLandscape.setVisibility(View.GONE);
                    IMAGE_URL = messageContentBean != null ? messageContentBean.getThumbnailFileUrl() : "";
                    if (hasValidMediaUrl(IMAGE_URL)) {
                        IMAGE_URL = IMAGE_URL.trim();
                        setImageSource(IMAGE_URL, messageContentBean.getThumbnailFileFallbackUrl());
                        tempUrl = messageContentBean.getThumbnailFileUrl();
                        msgType = 1;
                        ivDel.setVisibility(View.VISIBLE);
                    } else {
                        ivDownload.setVisibility(View.GONE);
                        ivShare.setVisibility(View.GONE);
                        previewPicture.setImageResource(R.color.transparent);
                        msgType = 0;
                        ivDel.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            playerView.setVisibility(View.GONE);
            previewPicture.setVisibility(View.VISIBLE);
            ivDownload.setVisibility(View.GONE);
            ivShare.setVisibility(View.GONE);
            ivLandscape.setVisibility(View.GONE);
            exoVolume.setVisibility(View.GONE);
            ivDel.setVisibility(View.GONE);
            previewPicture.setImageResource(R.color.transparent);
        }
        // Runs after both the normal and the exception path, so the cloud entry follows the final
        // msgType.
        setCloudEntryVisible(msgType == 2);
    }

    /**
     * Caps the height at 70% of the screen height and skips non-positive or unchanged heights.
     * Params of any type other than LinearLayout are replaced with new LinearLayout params.
     * Example: a 1.78 ratio on a 1080 px wide, 2400 px tall screen asks for 1922 px and gets 1680
     * px.
     */
    private void setVideoContainerHeight(int videoHeight) {
        if (rlNaxAp == null) return;

        int maxVideoHeight = (int) (getResources().getDisplayMetrics().heightPixels * MAX_VIDEO_CONTAINER_HEIGHT_RATIO);
        if (maxVideoHeight > 0 && videoHeight > maxVideoHeight) {
            videoHeight = maxVideoHeight;
        }
        if (videoHeight <= 0 || videoHeight == appliedVideoContainerHeight) return;

        ViewGroup.LayoutParams params = rlNaxAp.getLayoutParams();
        LinearLayout.LayoutParams layoutParams = params instanceof LinearLayout.LayoutParams
                ? (LinearLayout.LayoutParams) params
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoHeight);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = videoHeight;
        rlNaxAp.setLayoutParams(layoutParams);
        appliedVideoContainerHeight = videoHeight;
    }

    /**
     * The dialog is built once and reused; its right button runs the deletion and cancel only
     * closes it.
     */
    private void showTipsDialog() {
        if (null == tipHomeCommonDialog) {
            tipHomeCommonDialog = new TipHomeCommonDialog(mContext, "19");
            tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
                @Override
                public void clickCancel() {

                }

                @Override
                public void clickRight() {
                    deleteMessageRecord();
                }
            });
        }
        tipHomeCommonDialog.show();
    }

    /**
     * Returns false when transcoding is not allowed for the current source, so callers move on to
     * the next fallback; true means a transcode has started and callers stop there. It runs at
     * most once per record because hasTriedCompatPlayback is cleared only by setTopData and
     * onStop.
     */
    private boolean startCompatPlaybackFallback() {
        if (!isPlaybackPageActive() || isCompatTranscoding || hasTriedCompatPlayback ||
                TextUtils.isEmpty(currentPlayerSource) || currentPlayerSource.startsWith("file:")) {
            return false;
        }

        hasTriedCompatPlayback = true;
        isCompatTranscoding = true;
        hasRenderedFirstFrame = false;
        cancelCompatFrameTimeout();
        cancelPlaybackFailureTimeout();
        showLoading();
        final String sourceUrl = currentPlayerSource;
        // The current generation is captured without being bumped, so a later record switch, stop
        // or destroy invalidates this transcode.
        final int requestGeneration = playbackRequestGeneration;
        naxMediaTranscodingUtil.transcodeCompatibleMp4(mContext, sourceUrl, new NaxMediaTranscodingUtil.ICompatVideoListener() {
            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    // Also requires that no other fallback has switched the source while the
                    // transcode ran.
                    if (isPlaybackRequestActive(requestGeneration) &&
                            TextUtils.equals(currentPlayerSource, sourceUrl)) {
                        isCompatTranscoding = false;
                        // A failed transcode still gives the fallback and host-swap URLs a chance
                        // before reporting and showing the message.
                        if (tryAlternateHostPlayback()) {
                            return;
                        }
                        reportPlaybackFailure(sourceUrl, "兼容转码失败" + (TextUtils.isEmpty(message) ? "" : (": " + message)));
                        hideLoading();
                        if (!TextUtils.isEmpty(message)) {
                            showToast(message);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(File outputFile) {
                runOnUiThread(() -> {
                    if (isPlaybackRequestActive(requestGeneration) &&
                            TextUtils.equals(currentPlayerSource, sourceUrl)) {
                        isCompatTranscoding = false;
                        if (outputFile != null && outputFile.exists()) {
                            // The file: URI also keeps later frame checks and transcoding attempts
                            // from running on the output.
                            currentPlayerSource = Uri.fromFile(outputFile).toString();
                            // The player may be gone if a stop and restart happened in between, so
                            // a new one is built; otherwise the existing player switches source.
                            if (exoPlayer == null) {
                                startExoPlayer();
                            } else {
                                setPlayerSource(currentPlayerSource);
                            }
                        } else {
                            if (!tryAlternateHostPlayback()) {
                                reportPlaybackFailure(sourceUrl, "兼容转码未生成有效的本地 MP4 文件");
                            }
                        }
                    }
                });
            }
        });
        return true;
    }
    /**
     * Sends at most one report per record, and at most one per URL during this activity's
     * lifetime. The record's original URL is used in preference to fallback or local file sources,
     * so every attempt for one record shares a key. The flag is set before the duplicate check and
     * the sending, so a duplicate URL or a thrown exception still ends reporting for this record.
     */
    private void reportPlaybackFailure(String sourceUrl, String reason) {
        if (hasReportedPlaybackFailure) return;

        try {
            String reportedUrl = hasValidMediaUrl(pendingPlaybackSourceUrl)
                    ? pendingPlaybackSourceUrl.trim() : (hasValidMediaUrl(sourceUrl) ? sourceUrl.trim() : "unknown");
            hasReportedPlaybackFailure = true;
            if (!reportedPlaybackFailureUrls.add(reportedUrl)) return;

            ErrorBean errorBean = new ErrorBean();
            errorBean.setAppVersion("app vc:" + SystemUtil.getVersionCode(mContext)
                    + "  app vn:" + SystemUtil.getVersionName(mContext));
            errorBean.setUserId(SharedPreUtil.getString(mContext, "phone", ""));
            errorBean.setDeviceInfo("sys sv:" + SystemUtil.getSystemVersion()
                    + "  sys sm:" + SystemUtil.getSystemModel()
                    + "  sys db:" + SystemUtil.getDeviceBrand());
            errorBean.setLanguage(Utils.getSysLanguage() + "-" + Utils.getSysCountry());
            errorBean.setErrName("MessageDetailActivity");
            String reasonText = TextUtils.isEmpty(reason) ? "未知播放错误" : reason.trim();
            // Adds the rendered and probed sizes and track counts, which are 0 when the player or
            // probe never reported them.
            String detail = reasonText
                    + "  video=" + renderedVideoWidth + "x" + renderedVideoHeight
                    + "  par=" + renderedVideoPixelRatio
                    + "  videoTracks=" + renderedVideoTrackCount
                    + "  probe=" + probedVideoWidth + "x" + probedVideoHeight
                    + "  probeTracks=" + probedVideoTrackCount;
            errorBean.setStackTrace(reportedUrl + "\n错误原因：" + detail);
            new ErrorPresenter().setError(Config.getToken(), errorBean);
        } catch (Exception e) {
            // A failure while building or sending the report is only logged, so it cannot break
            // playback handling.
            Log.w(MessageDetailActivity.class.getSimpleName(), "上报视频播放失败日志失败", e);
        }
    }

    /**
     * Tries the record's cloud fallback URL first. Otherwise, once per record and only with
     * network, it replays the current source with the old host prefix replaced by the new one. A
     * file: source or one on another host gets no swap.
     */
    private boolean tryAlternateHostPlayback() {
        if (tryCloudFallbackPlayback()) {
            return true;
        }
        if (!isPlaybackPageActive() || hasTriedAlternateHost || !hasValidMediaUrl(currentPlayerSource) ||
                !currentPlayerSource.startsWith(HOST_IP_OLD) || !Config.isNetConnected(mContext)) {
            return false;
        }

        hasTriedAlternateHost = true;
        StringBuilder stringBuilder = new StringBuilder(currentPlayerSource);
        VIDEO_URL = stringBuilder.replace(0, HOST_IP_OLD.length(), HOST_IP_NEW).toString();
        Log.i(MessageDetailActivity.class.getSimpleName(), VIDEO_URL);
        setPlayerSource(VIDEO_URL);
        return true;
    }

    /**
     * Plays the content's mp4 fallback URL once per record, when it is valid and differs from both
     * VIDEO_URL and the current source. VIDEO_URL is replaced so a later download uses the same
     * URL.
     */
    private boolean tryCloudFallbackPlayback() {
        if (!isPlaybackPageActive() || hasTriedCloudFallback || messageContentBean == null) {
            return false;
        }

        String fallbackUrl = messageContentBean.getMp4FileFallbackUrl();
        if (!hasValidMediaUrl(fallbackUrl)) {
            return false;
        }

        String normalizedFallbackUrl = fallbackUrl.trim();
        if (normalizedFallbackUrl.equals(VIDEO_URL) || normalizedFallbackUrl.equals(currentPlayerSource)) {
            return false;
        }

        hasTriedCloudFallback = true;
        VIDEO_URL = normalizedFallbackUrl;
        Log.i(MessageDetailActivity.class.getSimpleName(), VIDEO_URL);
        setPlayerSource(VIDEO_URL);
        return true;
    }

    /**
     * Builds a new player with decoder fallback enabled, which lets the renderer try another
     * decoder when the first one fails to initialise. It binds the player to the view and plays
     * currentPlayerSource. Callers are the resolve callbacks, the transcode success path with no
     * player, and onStart through preparePlaybackSource.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private void startExoPlayer() {
        if (!isPlaybackPageActive()) {
            return;
        }
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        RenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        exoPlayer = new ExoPlayer.Builder(this, renderersFactory).build();
        exoPlayer.addListener(new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (!isPlaybackPageActive()) return;
                Log.i(MessageDetailActivity.class.getSimpleName(), (playbackState == 6) + "");
                Log.i(MessageDetailActivity.class.getSimpleName(), playbackState + "");
                // READY arms the 2.5 s first-frame check, and every other state cancels it.
                if (playbackState == Player.STATE_READY) {
                    scheduleCompatFrameTimeout();
                } else {
                    cancelCompatFrameTimeout();
                    // An ENDED state without any frame means the source played with nothing shown.
                    // While transcoding the local file will replace it, so nothing is done;
                    // otherwise it tries transcoding, then the alternate URLs, then reports.
                    if (playbackState == Player.STATE_ENDED && !hasRenderedFirstFrame) {
                        if (isCompatTranscoding) {
                            return;
                        }
                        if (!startCompatPlaybackFallback() && !tryAlternateHostPlayback()) {
                            reportPlaybackFailure(currentPlayerSource, "播放器未渲染首帧就结束");
                        }
                    }
                }

                Player.Listener.super.onPlaybackStateChanged(playbackState);
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                if (!isPlaybackPageActive()) return;
                Log.i(MessageDetailActivity.class.getSimpleName(), error.getMessage());
                if (isCompatTranscoding) {
                    return;
                }
                if (isVideoDecodeCompatibilityError(error)) {
                    if (startCompatPlaybackFallback()) return;
                    if (tryAlternateHostPlayback()) return;
                    reportPlaybackFailure(currentPlayerSource, describePlaybackError(error));
                    return;
                }
                if (tryAlternateHostPlayback()) {
                    return;
                }
                if (startCompatPlaybackFallback()) {
                    return;
                }
                reportPlaybackFailure(currentPlayerSource, describePlaybackError(error));
            }

            @Override
            public void onRenderedFirstFrame() {
                if (!isPlaybackPageActive()) return;
                hasRenderedFirstFrame = true;
                cancelCompatFrameTimeout();
                cancelPlaybackFailureTimeout();
                hideLoading();
                Player.Listener.super.onRenderedFirstFrame();
            }

            @Override
            public void onTracksChanged(@NonNull Tracks tracks) {
                Player.Listener.super.onTracksChanged(tracks);
                if (!isPlaybackPageActive()) return;
                int videoTrackCount = 0;
                for (Tracks.Group trackGroup : tracks.getGroups()) {
                    if (trackGroup.getType() == C.TRACK_TYPE_VIDEO) {
                        videoTrackCount += trackGroup.length;
                    }
                }
                renderedVideoTrackCount = videoTrackCount;
                Log.i(MessageDetailActivity.class.getSimpleName(), "video track count = " + videoTrackCount);
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                Player.Listener.super.onVideoSizeChanged(videoSize);
                if (!isPlaybackPageActive()) return;
                if (videoSize.width <= 0 || videoSize.height <= 0) {
                    return;
                }

                renderedVideoWidth = videoSize.width;
                renderedVideoHeight = videoSize.height;
                renderedVideoPixelRatio = videoSize.pixelWidthHeightRatio;
                Log.i(MessageDetailActivity.class.getSimpleName(), "onVideoSizeChanged " + videoSize.width + "x" + videoSize.height
                        + " par=" + videoSize.pixelWidthHeightRatio
                        + " rotation=" + videoSize.unappliedRotationDegrees);
                applyRenderedVideoScale();

                float pixelRatio = renderedVideoPixelRatio > 0f ? renderedVideoPixelRatio : 1f;
                cacheVideoRatio(devId, ((double) renderedVideoHeight * pixelRatio) / (double) renderedVideoWidth);
            }
        });
        playerView.setPlayer(exoPlayer);//关联
        setPlayerSource(currentPlayerSource);
        Log.i(MessageDetailActivity.class.getSimpleName(), currentPlayerSource);
    }

    /**
     * The volume and preview buttons are shown only while the player controller is fully visible.
     */
    @OptIn(markerClass = UnstableApi.class)
    @Override
    public void initListener() {
        playerView.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {

            @Override
            public void onVisibilityChanged(int visibility) {
                Log.i("playerView", visibility + "");
                if (playerView.isControllerFullyVisible()) {
                    exoVolume.setVisibility(View.VISIBLE);
                    ivLandscape.setVisibility(View.VISIBLE);
                } else {
                    exoVolume.setVisibility(View.GONE);
                    ivLandscape.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Reads the date, position (default 0), device id and device bean from the intent, binds views
     * and click listeners, fills the list, then loads the top record.
     */
    @Override
    public void initView() {
        Intent data = getIntent();
        token = SharedPreUtil.getString("tocket", "");
        String date = data.getStringExtra("date");
        position = data.getIntExtra("position", 0);
        devId = data.getStringExtra("dev_id");
        deviceDataBean = (DeviceListBean.DeviceDataBean) data.getSerializableExtra("device");
        ((TextView) findViewById(R.id.tv_date)).setText(date);
        gson = new Gson();
        playerView = findViewById(R.id.playerView);
        previewPicture = findViewById(R.id.preview_picture);
        ivLandscape = findViewById(R.id.iv_landscape);
        exoVolume = findViewById(R.id.exo_volume);
        ivDel = findViewById(R.id.iv_del);
        rlNaxAp = findViewById(R.id.rlNaxAp);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_view_all_cloud).setOnClickListener(this);
        ivDownload = findViewById(R.id.iv_download);
        ivDownload.setOnClickListener(this);
        ivShare = findViewById(R.id.iv_share);
        ivShare.setOnClickListener(this);
        ivLandscape.setOnClickListener(this);
        ivDel.setOnClickListener(this);
        exoVolume.setOnClickListener(this);
        initRecyclerView();
        setScale();
        setTopData();
    }

    /**
     * Dispatches all buttons by view id; actions that depend on the media type use msgType.
     */
    @SuppressLint("NonConstantResourceId")
    @OptIn(markerClass = UnstableApi.class)
    @Override
    public void onClick(View v, int id) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_download:
                if (msgType == 1) {//图片
                    downloadPicture(351);
                } else if (msgType == 2) {//视频
                    downloadVideo(350);
                }
                break;
            case R.id.tv_view_all_cloud:
                if (Config.notDoubleChick()) {
                    openAllCloudVideos();
                }
                break;
            case R.id.iv_share:
                // A finished download is reused for sharing only while tempUrl still matches the
                // record's URL; otherwise it downloads with type 352, which shares once the
                // download completes.
                if (msgType == 1) {
                    if (tempFile != null && tempUrl.equals(messageContentBean.getThumbnailFileUrl())) {
                        ShareUtil.shareBitmapBySystem("", tempFile, mContext);
                    } else {
                        downloadPicture(352);
                    }
                } else if (msgType == 2) {
                    if (tempFile != null && tempUrl.equals(messageContentBean.getMp4FileUrl())) {
                        ShareUtil.shareVideoBySystem("", tempFile, mContext);
                    } else {
                        downloadVideo(352);
                    }
                }
                break;
            case R.id.exo_volume:
                if (exoPlayer == null) return;
                // A non-zero volume means the tap mutes. The controller is shown again so the
                // volume and preview buttons stay visible.
                boolean mute = exoPlayer.getVolume() != 0;
                exoPlayer.setVolume(mute ? 0 : 1);
                exoVolume.setImageResource(mute ? R.mipmap.live_loudspeaker_mute : R.mipmap.live_speaker);
                playerView.showController();
                break;
            case R.id.iv_landscape://视频预览
                // The preview gets the current source, which may be a fallback URL or a local
                // transcoded file, along with the volume and probed data, using request code 1212.
                if (messageContentBean != null && msgType == 2 && exoPlayer != null) {
                    Intent intent = new Intent(mContext, MessageVideoPreviewActivity.class);
                    intent.putExtra("fileUrl", TextUtils.isEmpty(currentPlayerSource)
                            ? messageContentBean.getMp4FileUrl() : currentPlayerSource);
                    intent.putExtra("volume", exoPlayer.getVolume());
                    intent.putExtra("probeWidth", probedVideoWidth);
                    intent.putExtra("probeHeight", probedVideoHeight);
                    intent.putExtra("videoTracks", probedVideoTrackCount);
                    startActivityForResult(intent, 1212);
                }
                break;
            case R.id.iv_del:
                showTipsDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWhiteBar();
        buildDialog();
    }

    /**
     * The flag and generation change first so callbacks that arrive during teardown drop
     * themselves. Then the player is released, pending image fallback messages are removed, and
     * the adapter releases its resources.
     */
    @Override
    protected void onDestroy() {
        pageStarted = false;
        playbackRequestGeneration++;
        super.onDestroy();
        destroyExoPlayer();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (adapter != null) {
            adapter.destroyRes();
        }
    }

    /**
     * Download failure: hides loading and shows the message on the UI thread.
     */
    @Override
    public void onError(int what, String errorMsg) {
        runDownloadMsg(errorMsg);
    }

    /**
     * Presenter request failure: hides loading and shows the message when there is one.
     */
    @Override
    public void onHttpError(int what, String errMsg, Object errorResponse) {
        super.onHttpError(what, errMsg, errorResponse);
        hideLoading();
        if (!TextUtils.isEmpty(errMsg)) {
            showToast(errMsg);
        }
    }

    /**
     * Codes -222 and -221 mean a record was deleted: it is removed, the page closes when the list
     * becomes empty, and otherwise position is clamped and the top view reloaded. Example:
     * deleting index 2 of 3 leaves 2 items, so position becomes 1.
     */
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onHttpSuccess(int what, Message message) {
        super.onHttpSuccess(what, message);
        hideLoading();
        if (what == -222 || what == -221) {
            messageList.remove(position);
            if (resIntent == null) {
                resIntent = new Intent();
            }
            // RESULT_OK, so the caller knows the list changed.
            setResult(RESULT_OK, resIntent);
            if (messageList.isEmpty()) {
                position = 0;
                finish();
            } else {
                if (messageList.size() - 1 < position) {
                    position = messageList.size() - 1;
                }
                messageList.get(position).setSelect(true);
                setTopData();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * For request code 2 only a denial gets a response, a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                showToast(getString(R.string.ADD_doPermission));
            }
        }
    }

    /**
     * onStop only pauses the player, so this restart runs only when no player exists. That happens
     * when a stop dropped the resolve callback before a player was built. On the first start
     * pageStarted is already true, so nothing happens here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        boolean wasStopped = !pageStarted;
        pageStarted = true;
        if (wasStopped && exoPlayer == null && msgType == 2 && hasValidMediaUrl(pendingPlaybackSourceUrl)) {
            preparePlaybackSource(pendingPlaybackSourceUrl);
        }
    }

    /**
     * Bumping the generation drops any resolve or transcode still running. Resetting the
     * transcoding flags lets a transcode that was dropped here run again after a restart.
     */
    @Override
    protected void onStop() {
        pageStarted = false;
        playbackRequestGeneration++;
        isCompatTranscoding = false;
        hasTriedCompatPlayback = false;
        hideLoading();
        cancelCompatFrameTimeout();
        cancelPlaybackFailureTimeout();
        if (exoPlayer != null) exoPlayer.pause();
        super.onStop();
    }

    /**
     * If the shown record changed since the download started, the file is not stored as tempFile
     * and only the done toast appears; otherwise it is kept for sharing and runDownloadUI finishes
     * the action.
     */
    @Override
    public void onSuccess(int type, Object obj) {
        if (!TextUtils.equals(downloadSourceUrl, tempUrl)) {
            runDownloadMsg(getString(R.string.NAX_text_11));
            return;
        }
        tempFile = (File) obj;
        runDownloadUI(type);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_message_detail;
    }

    /**
     * Progress is not shown; only completion and failure update the UI.
     */
    @Override
    public void onProgress(int progress) {

    }

    /**
     * All loading happens in initView, so nothing is done here.
     */
    @Override
    public void initData() {

    }

}
