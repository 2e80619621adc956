/*
 * Converts videos into MP4 files that play more widely, using FFmpegKit, and reads video track
 * details with MediaExtractor. resolveCompatiblePlaybackSource probes the URL on a background
 * thread, reports the probe result, and then either hands back the original URL or goes through
 * transcodeCompatibleMp4. That method reuses a cached output keyed by the URL's MD5, transcodes a
 * local file directly, or first downloads a remote source into the cache. Results arrive through
 * listener callbacks on background threads rather than the caller's thread. Separately,
 * transcodingMediaFile remuxes an AVI to MP4, reports the return code to the listener stored by
 * setDeviceMessageCallback, writes a JPEG thumbnail on success, and deletes the AVI.
 */
package com.syrerix.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.syrerix.common.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class NaxMediaTranscodingUtil {
    private static final String TAG = "jsLog";
    /**
     * Rotation key read from each track's MediaFormat; when it is absent, readFormatInteger yields
     * 0 and no width/height swap happens.
     */
    private static final String KEY_ROTATION_DEGREES = "rotation-degrees";
    /**
     * A single client is shared by every download in downloadRemoteVideo; the read and write
     * timeouts apply to each socket operation, so a long but steady download is not cut off by
     * them.
     */
    private static final okhttp3.OkHttpClient COMPAT_CLIENT = new okhttp3.OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Read inside the FFmpegKit completion callback of transcodingMediaFile, so whichever listener
     * is set when a session finishes receives that session's result.
     */
    private INaxTranscodingListener iNaxTranscodingListener;


    /**
     * 转码命令
     *
     * @param inputUrl  输入文件
     * @param outputUrl 输出文件
     * @return ffmpeg命令
     */
    private String[] buildTranscodeCmd(String inputUrl, String outputUrl) {
        // The video stream is copied without re-encoding and only the audio is re-encoded to AAC
        // at 128 kb/s; "-y" lets FFmpeg overwrite the empty placeholder that transcodingMediaFile
        // creates first.
        return new String[]{"-i", inputUrl, "-c:v", "copy", "-c:a", "aac", "-b:a", "128k", "-y", outputUrl};
    }

    private String[] buildCompatTranscodeCmd(String inputUrl, String outputUrl) {
        // Unlike buildTranscodeCmd, this re-encodes video with libx264 into yuv420p pixel format,
        // so it is slower but changes the stream's profile and chroma layout.
        return new String[]{
                "-i", inputUrl,
                "-c:v", "libx264",
                "-pix_fmt", "yuv420p",
                "-c:a", "aac",
                "-b:a", "128k",
                "-y", outputUrl
        };
    }

    /**
     * Replaces the single stored listener; every later transcodingMediaFile completion is reported
     * to it.
     */
    public void setDeviceMessageCallback(String SN, INaxTranscodingListener listener) {
        iNaxTranscodingListener = listener;
    }

    /**
     * Callbacks for transcodeCompatibleMp4; they may arrive on the caller's thread for early
     * checks and cache hits, or on a worker thread after download or transcoding.
     */
    public interface ICompatVideoListener {
        void onSuccess(File compatFile);

        void onError(String message);
    }

    /**
     * onMediaInfo has an empty default so implementers can ignore probe results; when called, it
     * comes before onSuccess or onError.
     */
    public interface IPlaybackSourceListener {
        void onSuccess(String playbackUrl);

        void onError(String message);

        default void onMediaInfo(VideoProbeInfo videoProbeInfo) {
        }
    }

    /**
     * A null context or empty URL is reported synchronously on the caller's thread; everything
     * else runs on a new single-thread executor.
     */
    public void resolveCompatiblePlaybackSource(Context context, String videoUrl, final IPlaybackSourceListener listener) {
        if (context == null || TextUtils.isEmpty(videoUrl)) {
            if (listener != null) {
                listener.onError("video url is empty");
            }
            return;
        }

        // Each call gets its own executor; shutdown below lets the submitted task finish and then
        // lets the thread end.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    VideoProbeInfo videoProbeInfo = probeVideo(videoUrl);
                    notifyMediaInfo(listener, videoProbeInfo);
                    // Only an AVC track whose profile_idc is 122 or 244 sets this flag; any other
                    // stream, and any failed probe (which leaves the flag false), plays the
                    // original URL.
                    if (videoProbeInfo.isNeedCompatTranscode()) {
                        LogUtil.d(TAG, String.format(Locale.getDefault(),
                                "resolve playback source needCompat=%s url=%s",
                                true, videoUrl));
                        transcodeCompatibleMp4(context, videoUrl, new ICompatVideoListener() {
                            @Override
                            public void onSuccess(File compatFile) {
                                // A missing output file falls back to the original URL through
                                // onSuccess instead of reporting an error.
                                if (compatFile != null && compatFile.exists()) {
                                    notifyPlaybackSource(listener, Uri.fromFile(compatFile).toString());
                                } else {
                                    notifyPlaybackSource(listener, videoUrl);
                                }
                            }

                            @Override
                            public void onError(String message) {
                                if (listener != null) {
                                    listener.onError(message);
                                }
                            }
                        });
                        return;
                    }
                    LogUtil.d(TAG, String.format(Locale.getDefault(),
                            "resolve playback source needCompat=%s url=%s",
                            false, videoUrl));
                    notifyPlaybackSource(listener, videoUrl);
                } catch (Exception e) {
                    LogUtil.w(TAG, "resolve playback source failed:" + e.getLocalizedMessage());
                    notifyPlaybackSource(listener, videoUrl);
                }
            }
        });
        executorService.shutdown();
    }

    private void notifyPlaybackSource(IPlaybackSourceListener listener, String playbackUrl) {
        if (listener != null) {
            listener.onSuccess(playbackUrl);
        }
    }

    /**
     * Exceptions thrown by the listener's onMediaInfo are caught and logged so they cannot stop
     * the playback-source decision that follows.
     */
    private void notifyMediaInfo(IPlaybackSourceListener listener, VideoProbeInfo videoProbeInfo) {
        if (listener == null || videoProbeInfo == null) {
            return;
        }
        try {
            listener.onMediaInfo(videoProbeInfo);
        } catch (Exception e) {
            LogUtil.w(TAG, "notify media info failed:" + e.getLocalizedMessage());
        }
    }

    /**
     * Steps in order: a non-empty cached output wins, then a local input is transcoded in place,
     * then a previously downloaded source is reused, and only then is the URL downloaded.
     */
    public void transcodeCompatibleMp4(Context context, String videoUrl, ICompatVideoListener listener) {
        if (context == null) {
            notifyCompatError(listener, "context is empty");
            return;
        }
        if (TextUtils.isEmpty(videoUrl)) {
            notifyCompatError(listener, "video url is empty");
            return;
        }

        // All compat outputs and downloaded sources share this subfolder of the app cache
        // directory.
        File cacheDir = new File(context.getCacheDir(), "message_video_compat");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            notifyCompatError(listener, "create cache dir failed");
            return;
        }

        // md5 returns an empty string only when the MD5 digest is unavailable; the fallback is the
        // decimal String.hashCode, which may be negative, giving names such as
        // "-12345_compat.mp4".
        String cacheKey = md5(videoUrl);
        if (TextUtils.isEmpty(cacheKey)) {
            cacheKey = String.valueOf(videoUrl.hashCode());
        }
        File compatFile = new File(cacheDir, cacheKey + "_compat.mp4");
        // A zero-length file is not accepted; runCompatTranscode deletes it before writing a new
        // one.
        if (compatFile.exists() && compatFile.length() > 0) {
            notifyCompatSuccess(listener, compatFile);
            return;
        }

        String localInputPath = getLocalInputPath(videoUrl);
        if (!TextUtils.isEmpty(localInputPath)) {
            // Passing null as sourceFile means the caller's local input is never deleted after
            // transcoding.
            runCompatTranscode(localInputPath, compatFile, listener, null);
            return;
        }

        File downloadFile = new File(cacheDir, cacheKey + "_source.mp4");
        // A source left from an earlier download is reused without fetching again and is passed as
        // sourceFile, so it is deleted once transcoding succeeds.
        if (downloadFile.exists() && downloadFile.length() > 0) {
            runCompatTranscode(downloadFile.getAbsolutePath(), compatFile, listener, downloadFile);
            return;
        }

        downloadRemoteVideo(videoUrl, downloadFile, compatFile, listener);
    }

    /**
     * Returns the path of a "file" URI (without checking that it exists) or of any string naming
     * an existing file; an empty string, for example for an http URL, tells callers to treat the
     * input as remote.
     */
    private String getLocalInputPath(String videoUrl) {
        try {
            Uri uri = Uri.parse(videoUrl);
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        } catch (Exception ignored) {
        }
        File file = new File(videoUrl);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        return "";
    }

    /**
     * The blocking OkHttp call runs on its own executor, and on success transcoding is started
     * from that same worker thread.
     */
    private void downloadRemoteVideo(String videoUrl, File sourceFile, File compatFile, ICompatVideoListener listener) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(() -> {
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(videoUrl)
                    .build();
            try (okhttp3.Response response = COMPAT_CLIENT.newCall(request).execute()) {
                // A non-2xx response or missing body fails before the output stream is opened, so
                // no partial source file is created in that case.
                if (response.body() == null || !response.isSuccessful()) {
                    notifyCompatError(listener, "download video failed");
                    return;
                }
                try (InputStream inputStream = response.body().byteStream();
                     OutputStream outputStream = new FileOutputStream(sourceFile)) {
                    byte[] buffer = new byte[8 * 1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                    outputStream.flush();
                }
                runCompatTranscode(sourceFile.getAbsolutePath(), compatFile, listener, sourceFile);
            } catch (Exception e) {
                // A partial file left by a failed copy is deleted so the reuse check in
                // transcodeCompatibleMp4 cannot pick it up later.
                if (sourceFile.exists() && !sourceFile.delete()) {
                    LogUtil.w(TAG, "delete failed source file fail:" + sourceFile.getAbsolutePath());
                }
                notifyCompatError(listener, "download video failed:" + e.getLocalizedMessage());
            }
        });
        executorService.shutdown();
    }

    private void runCompatTranscode(String inputPath, File compatFile, ICompatVideoListener listener, File sourceFile) {
        // Removing any old output first means the size check in the callback only sees output
        // written by this run.
        if (compatFile.exists() && !compatFile.delete()) {
            notifyCompatError(listener, "delete old compat file failed");
            return;
        }

        String[] compatCmd = buildCompatTranscodeCmd(inputPath, compatFile.getAbsolutePath());
        // The callback runs when the FFmpeg session ends; success needs both a success return code
        // and a non-empty output file.
        FFmpegKit.executeWithArgumentsAsync(compatCmd, session -> {
            ReturnCode returnCode = session.getReturnCode();
            if (ReturnCode.isSuccess(returnCode) && compatFile.exists() && compatFile.length() > 0) {
                // The downloaded source is deleted only on success; after a failure or cancel it
                // stays in the cache and can be reused on the next attempt.
                if (sourceFile != null && sourceFile.exists() && !sourceFile.delete()) {
                    LogUtil.w(TAG, "delete source cache file fail:" + sourceFile.getAbsolutePath());
                }
                notifyCompatSuccess(listener, compatFile);
            } else if (ReturnCode.isCancel(returnCode)) {
                notifyCompatError(listener, "video transcoding canceled");
            } else {
                // A failed output is removed so the cache check in transcodeCompatibleMp4 cannot
                // accept a partial file.
                if (compatFile.exists() && !compatFile.delete()) {
                    LogUtil.w(TAG, "delete failed compat file fail:" + compatFile.getAbsolutePath());
                }
                notifyCompatError(listener, "video transcoding failed");
            }
        });
    }

    /**
     * Never throws: any failure is logged and the defaults are returned (empty mime, profile -1,
     * size 0x0, no video tracks, no transcode).
     */
    private VideoProbeInfo probeVideo(String videoUrl) {
        MediaExtractor mediaExtractor = new MediaExtractor();
        String videoMime = "";
        int profileIdc = -1;
        int width = 0;
        int height = 0;
        int videoTrackCount = 0;
        boolean needCompatTranscode = false;
        try {
            String localInputPath = getLocalInputPath(videoUrl);
            if (!TextUtils.isEmpty(localInputPath)) {
                mediaExtractor.setDataSource(localInputPath);
            } else {
                // Remote sources are opened with an empty header map.
                mediaExtractor.setDataSource(videoUrl, new HashMap<String, String>());
            }
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.containsKey(MediaFormat.KEY_MIME) ? format.getString(MediaFormat.KEY_MIME) : "";
                if (!TextUtils.isEmpty(mime) && mime.startsWith("video/")) {
                    videoTrackCount++;
                    // Only the first video track sets mime, size and profile; later ones are just
                    // counted, and that count feeds isMergedFrameHint.
                    if (videoTrackCount > 1) {
                        continue;
                    }
                    videoMime = mime;
                    int decodedWidth = readFormatInteger(format, MediaFormat.KEY_WIDTH);
                    int decodedHeight = readFormatInteger(format, MediaFormat.KEY_HEIGHT);
                    int rotation = readFormatInteger(format, KEY_ROTATION_DEGREES);
                    // Sizes are swapped for quarter-turn rotations so they describe the displayed
                    // frame, e.g. a 1920x1080 track with rotation 90 is stored as width 1080,
                    // height 1920.
                    if (rotation == 90 || rotation == 270) {
                        width = decodedHeight;
                        height = decodedWidth;
                    } else {
                        width = decodedWidth;
                        height = decodedHeight;
                    }
                    if (MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(mime)) {
                        // For AVC the csd-0 buffer carries the sequence parameter set;
                        // readProfileIdc returns -1 when it is missing or not parseable.
                        profileIdc = readProfileIdc(format.getByteBuffer("csd-0"));
                        needCompatTranscode = profileIdc == 122 || profileIdc == 244;
                    }
                }
            }
            if (videoTrackCount > 0) {
                LogUtil.d(TAG, String.format(Locale.getDefault(),
                        "compat inspect mime=%s profileIdc=%d width=%d height=%d videoTracks=%d needCompat=%s url=%s",
                        videoMime, profileIdc, width, height, videoTrackCount, needCompatTranscode, videoUrl));
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "inspect video profile failed:" + e.getLocalizedMessage());
        } finally {
            try {
                mediaExtractor.release();
            } catch (Exception ignored) {
            }
        }
        return new VideoProbeInfo(videoUrl, videoMime, profileIdc, width, height, videoTrackCount, needCompatTranscode);
    }

    /**
     * A missing key or a value that cannot be read as an integer both yield 0.
     */
    private int readFormatInteger(MediaFormat format, String key) {
        try {
            return format.containsKey(key) ? format.getInteger(key) : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Immutable snapshot built once by probeVideo and handed to
     * IPlaybackSourceListener.onMediaInfo.
     */
    public static class VideoProbeInfo {
        private final String sourceUrl;
        private final String mime;
        private final int profileIdc;
        private final int width;
        private final int height;
        private final int videoTrackCount;
        private final boolean needCompatTranscode;

        VideoProbeInfo(String sourceUrl, String mime, int profileIdc, int width, int height, int videoTrackCount, boolean needCompatTranscode) {
            this.sourceUrl = sourceUrl;
            this.mime = mime;
            this.profileIdc = profileIdc;
            this.width = width;
            this.height = height;
            this.videoTrackCount = videoTrackCount;
            this.needCompatTranscode = needCompatTranscode;
        }

        public boolean isNeedCompatTranscode() {
            return needCompatTranscode;
        }

        /**
         * False after a failed probe, since width and height keep their default of 0.
         */
        public boolean hasVideoInfo() {
            return width > 0 && height > 0;
        }

        public boolean isMergedFrameHint() {
            return NaxMediaTranscodingUtil.isMergedFrameHint(width, height, videoTrackCount);
        }

        public String getSourceUrl() {
            return sourceUrl;
        }

        public String getMime() {
            return mime;
        }

        public int getProfileIdc() {
            return profileIdc;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getVideoTrackCount() {
            return videoTrackCount;
        }
    }

    /**
     * True only for exactly one video track whose long-to-short side ratio lies within 0.06 of 9/8
     * (1.125), i.e. about 1.065 to 1.185; 1080x960 gives 1.125 and passes, 1920x1080 gives 1.78
     * and fails, and orientation does not matter because max over min is used.
     */
    public static boolean isMergedFrameHint(int width, int height, int videoTrackCount) {
        if (videoTrackCount != 1 || width <= 0 || height <= 0) {
            return false;
        }
        double ratio = (double) Math.max(width, height) / (double) Math.min(width, height);
        return Math.abs(ratio - (9.0d / 8.0d)) <= 0.06d;
    }

    private int readProfileIdc(ByteBuffer csd0) {
        if (csd0 == null) {
            return -1;
        }
        // Reading from a duplicate leaves the position of the format's own buffer unchanged.
        ByteBuffer duplicated = csd0.duplicate();
        byte[] data = new byte[duplicated.remaining()];
        duplicated.get(data);
        int offset = 0;
        // A 4-byte or 3-byte Annex B start code is skipped; without one, the data is taken to
        // begin at the NAL header.
        if (data.length >= 4 && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1) {
            offset = 4;
        } else if (data.length >= 3 && data[0] == 0 && data[1] == 0 && data[2] == 1) {
            offset = 3;
        }
        // At least the NAL header byte and one payload byte are needed after the offset.
        if (data.length <= offset + 1) {
            return -1;
        }
        // The low five bits of the header give the NAL type; type 7 is the H.264 sequence
        // parameter set, whose first payload byte is profile_idc.
        int nalType = data[offset] & 0x1F;
        if (nalType != 7) {
            return -1;
        }
        return data[offset + 1] & 0xFF;
    }

    /**
     * Produces 32 lowercase hex characters, padding single-digit bytes so 0x0a becomes "0a"; the
     * string is encoded with the platform default charset.
     */
    private String md5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(value.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException ignored) {
            return "";
        }
    }

    private void notifyCompatSuccess(ICompatVideoListener listener, File compatFile) {
        if (listener != null) {
            listener.onSuccess(compatFile);
        }
    }

    private void notifyCompatError(ICompatVideoListener listener, String message) {
        if (listener != null) {
            listener.onError(message);
        }
    }

    /**
     * 将 AVI 转码为 MP4，成功后生成缩略图
     */
    public void transcodingMediaFile(String aviFilePath, String snCode) {
        // The avi and mp4 names append snCode directly to aviFilePath, so the path must end with a
        // separator for them to sit inside that directory; the jpg path inserts File.separator
        // itself.
        final String aviFileUrl = aviFilePath + snCode + ".avi";
        final String mpFileUrl = aviFilePath + snCode + ".mp4";
        final String jpgFileUrl = aviFilePath + File.separator + snCode + ".jpg";
        LogUtil.d(TAG, String.format(Locale.getDefault(), "转码双方:\t%s\t%s", aviFileUrl, mpFileUrl));
        File mpFile = new File(mpFileUrl);
        // An empty placeholder is created up front; a failure to create it is ignored because
        // FFmpeg writes the file anyway.
        if (!mpFile.exists()) {
            try {
                mpFile.createNewFile();
            } catch (IOException e) {
            }
        }
        String[] cmd = buildTranscodeCmd(aviFileUrl, mpFileUrl);
        FFmpegKit.executeWithArgumentsAsync(cmd, session -> {
            ReturnCode returnCode = session.getReturnCode();
            // A missing return code is reported to the listener as -1.
            int code = returnCode != null ? returnCode.getValue() : -1;
            LogUtil.d(TAG, String.format(Locale.getDefault(), "transcode result code=%d", code));
            // The listener is told about every outcome, including failure and cancel, before any
            // thumbnail is written.
            if (iNaxTranscodingListener != null) {
                iNaxTranscodingListener.onTranscoding(snCode, code);
            }
            if (ReturnCode.isSuccess(returnCode)) {
                // Thumbnail extraction runs on its own executor, so the AVI deletion below goes
                // ahead without waiting for it.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.submit(() -> {
                    try {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(mpFileUrl);
                            // A time of -1 lets the retriever pick a representative frame instead
                            // of a specific timestamp.
                            Bitmap bitmap = mmr.getFrameAtTime(-1);
                            if (bitmap != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // Encoded at JPEG quality 100 into memory, then written to
                                // jpgFileUrl in one step.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                try (FileOutputStream fos = new FileOutputStream(jpgFileUrl)) {
                                    baos.writeTo(fos);
                                }
                                baos.close();
                            }
                        } finally {
                            mmr.release();
                        }
                    } catch (Exception e) {
                        LogUtil.w(TAG, "get thumbnail failed:" + e.getLocalizedMessage());
                    }
                });
                executorService.shutdown();
            } else if (ReturnCode.isCancel(returnCode)) {
                LogUtil.w(TAG, "transcode canceled:" + aviFileUrl);
            } else {
                LogUtil.w(TAG, "transcode failed:" + session.getFailStackTrace());
            }
            // The AVI is deleted whatever the outcome, including failure or cancel, so it cannot
            // be transcoded again afterwards.
            File aviFile = new File(aviFileUrl);
            if (aviFile.exists()) {
                if (!aviFile.delete()) {
                    LogUtil.w(TAG, "删除AVI临时文件失败");
                }
            }
        });
    }
}
