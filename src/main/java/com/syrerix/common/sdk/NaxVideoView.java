/*
 * Wraps a shared NaxPlayer for one device's video track: the constructor reads video size and
 * frame rate from the device info map and attaches a GL renderer to the supplied surface, and
 * openVideoDecoder routes the device's packets into the player. Frame callbacks set hasVideoFrame
 * and notify an optional listener, while the screenshot, cover and recording methods pull the
 * latest frame from the player through NaxPlayerCompat. Each screenshot is decoded and checked by
 * isInvalidScreenshot before it is written to disk or to the album database. Recording runs from
 * openRecordHandle to closeRecordHandle, which share fileName, recordPath and the file listener,
 * and close() detaches from the player and pauses rendering.
 */
package com.syrerix.common.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.bean.AlbumBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.db.MyDbHelper;
import com.syrerix.common.listener.NaxFileToolsListener;
import com.syrerix.common.util.FileTools;
import com.syrerix.common.util.LogUtil;
import com.syrerix.media.NaxPlayer;
import com.syrerix.rtc.INaxGSensorListener;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.video.NaxGLRender;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * setDisplay registers this object with the player as the frame callback for videoTrackId, and
 * both onVideoFrame overloads arrive through that interface.
 */
@SuppressLint("ViewConstructor")
public class NaxVideoView implements NaxPlayer.INaxVideoFrameCallback {

    /**
     * Two-character device id prefix that openRecordHandle compares to decide the endoscope flag
     * passed to the muxer.
     */
    private static final String ENDOSCOPE = "5e";
    private static final String TAG = "jsLog";
    /**
     * Gives 14-digit local timestamps, which are used as the names for screenshots, recordings and
     * album entries.
     */
    private static final String FMT_DATE_TIME = "yyyyMMddHHmmss";
    /**
     * Degrees added to the g-sensor angle before it is applied as the render view rotation.
     */
    private static final int ROTATE_OFFSET = 90;

    final private Context context;
    private GLSurfaceView renderView;
    private NaxGLRender naxGLRender;
    private String devId;
    private int videoTrackId;
    Map<String, Object> deviceInfo;
    private String fileName;
    private String recordPath;
    private NaxFileToolsListener listener;
    private OnFrameAvailableListener onFrameAvailableListener;
    /**
     * These defaults hold unless the device info map supplies video_send_width, video_send_height
     * or video_send_fps, and openVideoDecoder passes them to the decoder.
     */
    private int videoWidth = 640;
    private int videoHeight = 480;
    private int videoFps = 15;
    /**
     * Starts as defaultScreenRotation and is replaced by the argument of openVideoDecoder before
     * the decoder opens.
     */
    private float rotate = 0;
    private long local;
    /**
     * Filled lazily by player(); closeRecordHandle reads it directly, so it never creates a player
     * just to stop a recording.
     */
    private volatile NaxPlayer playerRef;
    private String videoType;
    private boolean oldEndoscope = false;
    /**
     * Kept so closeRecordHandle can pass it to the transcode helper after a recording ends.
     */
    private int shotIsBig = 0;
    private int nunL = 0;
    /**
     * Set by the frame callbacks and cleared by close() and closeVideoDecoder();
     * takeLastScreenShotFrame refuses to overwrite a cover until it is true again.
     */
    private volatile boolean hasVideoFrame;

    public NaxVideoView(Context context, String devId, String devType, int videoTrackId, int defaultScreenRotation, Map<String, Object> deviceInfo, GLSurfaceView renderView) {
        NaxPlayer.preloadAsync();
        this.context = context;
        this.devId = devId;
        this.videoTrackId = videoTrackId;
        this.deviceInfo = deviceInfo;
        this.renderView = renderView;

        // Each present value must be an Integer, because the cast unboxes it; missing keys leave
        // the defaults in place.
        if (deviceInfo.get("video_send_width") != null) {
            videoWidth = (int) deviceInfo.get("video_send_width");
        }
        if (deviceInfo.get("video_send_height") != null) {
            videoHeight = (int) deviceInfo.get("video_send_height");
        }
        if (deviceInfo.get("video_send_fps") != null) {
            videoFps = (int) deviceInfo.get("video_send_fps");
        }
        if (!TextUtils.isEmpty(devType)) {
            videoType = devType;
        }
        // Turns the int rotation into a float through its string form, so 90 becomes 90.0f.
        this.rotate = Float.parseFloat(String.valueOf(defaultScreenRotation));
        // GLSurfaceView needs the client version (ES 2.0 here) before setRenderer is called, and
        // setRenderer may be called only once per view.
        this.renderView.setEGLContextClientVersion(2);
        this.naxGLRender = new NaxGLRender(videoTrackId);
        this.renderView.setRenderer(naxGLRender);
        // Resumes the GL render thread; close() pauses it again.
        this.renderView.onResume();
    }

    /**
     * Returns -1 for an empty key, -2 when there is no render view, and 0 once the listener is
     * registered with the engine.
     */
    public int setGSensorListen(String success) {
        // 处理 GSensor

        LogUtil.d(TAG, "native-setGSensorListen");
        if (TextUtils.isEmpty(success)) {
            LogUtil.d(TAG, "非法参数");
            return -1;
        }
        if (renderView == null) {
            LogUtil.d(TAG, "渲染器实例未初始化");
            return -2;
        }
        // Sensor data arrives from the engine, and view rotation has to be applied on the main
        // thread, so each reading is posted to the main looper.
        SyrerixRtcEngine.instance().setGSensorListener(success, new INaxGSensorListener() {
            @Override
            public void onDataCallback(final int gsX, final int gsY, final int gsZ, final double gsAngle) {
                // Rotate the render view on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (renderView == null) {
                            return;
                        }
                        else {
                            // For example, an angle of 30 degrees rotates the view to 120 degrees.
                            renderView.setRotation((float) (gsAngle + ROTATE_OFFSET));
                            return;
                        }
                    }
                });
            }
        });
        return 0;
        
    }

    /**
     * Samples a 16x16 grid of pixels and returns true for a null, recycled or empty bitmap, or for
     * one that is almost fully transparent, almost fully black, or has nearly uniform brightness.
     */
    private boolean isInvalidScreenshot(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return true;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return true;
        }

        int sampleCols = 16;
        int sampleRows = 16;
        int totalSamples = sampleCols * sampleRows;
        int transparentCount = 0;
        int blackCount = 0;
        long lumaSum = 0L;
        long lumaSqSum = 0L;

        for (int row = 0; row < sampleRows; row++) {
            // Scales the row index to the image height and clamps it to the last row; for a height
            // of 480, row 15 samples y = 450.
            int y = Math.min(height - 1, (row * height) / sampleRows);
            for (int col = 0; col < sampleCols; col++) {
                int x = Math.min(width - 1, (col * width) / sampleCols);
                int pixel = bitmap.getPixel(x, y);
                int alpha = Color.alpha(pixel);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                // Integer luma with weights 0.299, 0.587 and 0.114; a pure red pixel (255, 0, 0)
                // gives 76.
                int luma = (red * 299 + green * 587 + blue * 114) / 1000;
                lumaSum += luma;
                lumaSqSum += (long) luma * luma;

                // A transparent sample is never also counted as black, so the two ratios are
                // measured separately.
                if (alpha <= 8) {
                    transparentCount++;
                } else if (luma <= 4) {
                    blackCount++;
                }
            }
        }

        double lumaMean = (double) lumaSum / totalSamples;
        // Variance is the mean of the squares minus the square of the mean; a frame where every
        // sample has luma 100 gives 0.
        double lumaVariance = ((double) lumaSqSum / totalSamples) - lumaMean * lumaMean;
        // With 256 samples, at least 231 transparent samples or at least 251 black samples mark
        // the frame as invalid.
        boolean almostTransparent = transparentCount * 100 >= totalSamples * 90;
        boolean almostBlack = blackCount * 100 >= totalSamples * 98;
        // Any variance of 1 or less counts as flat, even when the flat colour is bright.
        boolean almostFlat = lumaVariance <= 1.0d;

        return almostTransparent || almostBlack || almostFlat;
    }

    /**
     * Fetches the shared player instance on first use and caches it in the volatile field for
     * later calls.
     */
    private NaxPlayer player() {
        NaxPlayer player = playerRef;
        if (player == null) {
            player = NaxPlayer.getInstance();
            playerRef = player;
        }
        return player;
    }

    public void close() {
        // The flag and listener are cleared before the callback is detached, so any frames still
        // being delivered cannot notify a stale listener.
        hasVideoFrame = false;
        onFrameAvailableListener = null;
        NaxPlayerCompat.removeMjpegFrameCallback(player(), videoTrackId, this);
        NaxPlayerCompat.clearVideoFrame(player(), videoTrackId);
        if (renderView != null) {
            renderView.onPause();
        }
    }

    @Override
    public void onVideoFrame(int w, int h, byte[] data) {
        // Only a frame with positive size and non-empty data marks the stream as live.
        if (w > 0 && h > 0 && data != null && data.length > 0) {
            hasVideoFrame = true;
        }
        long stamp = System.currentTimeMillis();
        JSONObject object = new JSONObject();
        object.put("devId", devId);
        object.put("timestamp", stamp);
    }

    /**
     * Passes the arguments to the player unchanged.
     */
    public void setNativeLibPath(String path, boolean base64, int one, int two) {
        LogUtil.d(TAG, "native-NativeLibPath");
        player().setNativeLibPath(path, base64, one, two);
    }

    public int setDisplay(String video) {
        LogUtil.d(TAG, "native-setDisplay");
        // Subscribes this object to the player's frames for videoTrackId and always returns 0.
        player().addMjpegFrameCallback(videoTrackId, this);
        return 0;
    }

    public void setCover(String name, String cover) {
        LogUtil.d(TAG, "native-setCover");
        // Decodes the Base64 cover and pushes the raw bytes into the player as packet data.
        byte[] bytes = Base64.decode(cover, Base64.DEFAULT);
        player().pushPacketData(bytes, 0);
    }

    public void setShotIsBig(int isBig) {
        LogUtil.d(TAG, "native-setShotIsBig");
        shotIsBig = isBig;
        // The value is also kept locally so that a finished recording can be transcoded with it.
        player().setShotIsBig(isBig);
    }

    public boolean isNativeAiSr(int isAiSuperResolution, int on, String type) {
        LogUtil.d(TAG, "native-isNativeAiSr");
        return player().isNativeAiSr(isAiSuperResolution, on, type);
    }

    public void openVideoDecoder(int fisheye) {
        // The device's packets are routed to the player before its decoder is opened.
        SyrerixRtcEngine.instance().setVideoPacketListener(devId, player());
        this.rotate = Float.parseFloat(String.valueOf(fisheye));
        // Uses the size and fps taken from the device info map in the constructor, and the
        // rotation given just above.
        player().openVideoDecoder(videoWidth, videoHeight, videoFps, rotate);
    }

    public void closeVideoDecoder() {
        // Clearing the flag stops takeLastScreenShotFrame from saving a cover until the decoder
        // produces frames again.
        hasVideoFrame = false;
        player().closeVideoDecoder();
    }

    /**
     * Returns -1 for empty arguments, -2 when no frame has arrived or the player returns no image,
     * -4 for a blank or flat frame, -3 on an exception and 0 once the album row is written.
     */
    public int takeLastScreenShotFrame(String devId, String base64path) {
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(base64path)) {
            LogUtil.d(TAG, "非法参数");
            return -1;
        }
        // 单独处理最后一帧地址，若无拉流则不进行写入
        if (!hasVideoFrame) {
            LogUtil.d(TAG, "尚未收到首帧，保留旧封面");
            return -2;
        }
        byte[] jpegPfm = NaxPlayerCompat.takeVideoFrameShot(player(), videoTrackId);
        if (jpegPfm == null) {
            LogUtil.d(TAG, "数据不合法");
            return -2;
        }
        Bitmap bitmap = null;
        try {
            // The bitmap is decoded only so the frame can be validated; the album stores the
            // original JPEG bytes in Base64.
            bitmap = BitmapFactory.decodeByteArray(jpegPfm, 0, jpegPfm.length);
            if (isInvalidScreenshot(bitmap)) {
                LogUtil.d(TAG, "截图帧无效，保留旧封面");
                return -4;
            }
            String base64 = Base64.encodeToString(jpegPfm, Base64.DEFAULT);
            String saveTime = new SimpleDateFormat(FMT_DATE_TIME, Locale.getDefault()).format(new Date(System.currentTimeMillis()));
            AlbumBean albumBean = new AlbumBean();
            albumBean.setActivation(1);
            albumBean.setDev_id(devId);
            albumBean.setId(Config.getUserid());
            albumBean.setFile_type(1);
            albumBean.setType(5);
            albumBean.setDuration(0);
            albumBean.setCoverPath(base64);
            albumBean.setPath(base64path);
            albumBean.setFile_name(saveTime);
            albumBean.setExtension(".jpg");
            albumBean.setInsert_timestamp(saveTime);
            albumBean.setUpdate_timestamp(saveTime);
            // The row is written as type 5, the same type passed to the helper, and it holds the
            // cover in Base64 together with the caller's path.
            MyDbHelper.insertOrUpdateAlbum(albumBean, 5);
        } catch (Exception e) {
            LogUtil.d(TAG, "take last screenshot fail:" + e.getLocalizedMessage());
            return -3;
        } finally {
            // Runs on every exit, including the -4 return, so a decoded bitmap is always released.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        LogUtil.d(TAG, "获取直播流截图成功");
        return 0;
    }

    public void openRecordHandle(String devId, String path, Map<String, Object> deviceInfo, NaxFileToolsListener fileListener) {
        // The listener is stored before validation, and closeRecordHandle reports through it.
        this.listener = fileListener;
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)) {
            LogUtil.d(TAG, "非法参数");
            if (fileListener != null) {
                fileListener.onNaxFileFailure("Record fail");
            }
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            // mkdirs also creates missing parent directories.
            if (!file.mkdirs()) {
                // A failure here is only logged; any later write error will come from startMux.
                LogUtil.w(TAG, "create record path fail");
            }
        }
        // Audio and video settings come from the map passed to this call, and these locals shadow
        // the constructor's fields; each present value must be an Integer.
        int audioChannel = (int) deviceInfo.get("audio_send_channel");
        int audioSampleRate = (int) deviceInfo.get("audio_send_sample_rate");
        int audioBitsDepth = (int) deviceInfo.get("audio_send_bits");
        int videoWidth = (int) deviceInfo.get("video_send_width");
        int videoHeight = (int) deviceInfo.get("video_send_height");
        int videoFps = (int) deviceInfo.get("video_send_fps");
        // The timestamp names the .mp4 file, and closeRecordHandle reuses it for the cover
        // picture.
        String name = new SimpleDateFormat(FMT_DATE_TIME, Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        this.fileName = name;
        this.recordPath = path;
        long streamDuration = 0;
        if (deviceInfo.containsKey("streamDuration")) {
            // The stored value must be a Long for this cast to succeed.
            streamDuration = (long) deviceInfo.get("streamDuration");
        }
        // Endoscope devices are recognised by their id prefix
        boolean isEndoscope = devId.substring(0, 2).equals(ENDOSCOPE);
        try {
            // If the mux fails to start, fileName is cleared so that closeRecordHandle skips the
            // cover and transcode steps.
            NaxPlayerCompat.startMux(player(), path, name + ".mp4", streamDuration, audioSampleRate, audioBitsDepth, audioChannel,
                    1024, videoWidth, videoHeight, videoFps, isEndoscope, videoTrackId);
        } catch (Exception e) {
            LogUtil.w(TAG, "start record fail:" + e.getLocalizedMessage());
            this.fileName = null;
            if (fileListener != null) {
                fileListener.onNaxFileFailure("Record fail");
            }
        }
    }

    public void closeRecordHandle() {
        try {
            // Reads the cached player instead of calling player(), so if no player was ever
            // created the call only logs and returns.
            NaxPlayer player = playerRef;
            if (player == null) {
                LogUtil.w(TAG, "closeRecordHandle ignored: player not ready");
                return;
            }
            // The muxer is stopped before a frame is grabbed, and that frame becomes the
            // recording's cover.
            player.stopMux();
            byte[] jpegPfm = NaxPlayerCompat.takeVideoFrameShot(player, videoTrackId);
            // Stays empty when the player has no frame, and the empty string is still passed to
            // savePicV.
            String base64 = "";
            if (jpegPfm != null) {
                base64 = Base64.encodeToString(jpegPfm, Base64.DEFAULT);
            }
            // Only a recording that started successfully has a name, so the cover save, the
            // listener callback and the transcode all run only for one.
            if (!TextUtils.isEmpty(fileName)) {
                String localPath = FileTools.savePicV(context, base64, fileName);
                if (!TextUtils.isEmpty(localPath)) {
                    if (listener != null) {
                        listener.onNaxFileSuccess(new File(localPath));
                    }
                } else {
                    if (listener != null) {
                        listener.onNaxFileFailure("Record fail");
                    }
                }
                // Given the record directory, the shared file name and the stored shotIsBig value.
                NaxMediaTranscodeHelper.transcodeRecordTo1440IfNeed(recordPath, fileName, shotIsBig);
            }
        } catch (Exception exception) {
            // Any exception along the way, including one from stopMux, is reported to the listener
            // as a record failure.
            if (listener != null) {
                listener.onNaxFileFailure("Record fail");
            }
        }
    }

    public interface OnFrameAvailableListener {
        /**
         * trackId is always this view's videoTrackId, whichever track delivered the frame.
         */
        void onFrameAvailable(int trackId, int width, int height);
    }

    /**
     * Returns the absolute path of the saved JPEG; it returns an empty string and notifies the
     * listener of failure for an empty path, a missing frame, an invalid frame or any exception.
     */
    public String takeVideoScreenShot(String path, NaxFileToolsListener fileToolsListener) {
        LogUtil.d(TAG, "native-直播视频截图");
        if (TextUtils.isEmpty(path)) {
            LogUtil.d(TAG, "非法参数");
            if (fileToolsListener != null) {
                fileToolsListener.onNaxFileFailure("Screenshot failed");
            }
            return "";
        }
        File file;
        byte[] data = NaxPlayerCompat.takeVideoFrameShot(player(), videoTrackId);
        if (data != null) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (isInvalidScreenshot(bitmap)) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    if (fileToolsListener != null) {
                        fileToolsListener.onNaxFileFailure("Screenshot failed");
                    }
                    return "";
                }

                String saveTime = new SimpleDateFormat(FMT_DATE_TIME, Locale.getDefault()).format(new Date(System.currentTimeMillis()));
                File path1 = new File(path);

                if (!path1.exists()) {
                    path1.mkdirs();
                }
                file = new File(path1, saveTime + ".jpg");
                // The decoded bitmap is re-encoded as a JPEG at quality 90, not written out as the
                // player's original bytes.
                FileOutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
                // Success path release; the failure paths recycle the bitmap before they return.
                bitmap.recycle();

                if (fileToolsListener != null) {
                    fileToolsListener.onNaxFileSuccess(file);
                }
            } catch (Exception e) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (fileToolsListener != null) {
                    fileToolsListener.onNaxFileFailure("Screenshot failed");
                }
                return "";
            }
            return file.getAbsolutePath();
        }
        if (fileToolsListener != null) {
            fileToolsListener.onNaxFileFailure("Screenshot failed");
        }
        return "";

    }

    public void setOnFrameAvailableListener(OnFrameAvailableListener listener) {
        this.onFrameAvailableListener = listener;
    }

    @Override
    public void onVideoFrame(int trackId, boolean isBig, int width, int height, byte[] yuv) {
        // Only a non-empty frame from this view's own track sets the flag here.
        if (trackId == videoTrackId && width > 0 && height > 0 && yuv != null && yuv.length > 0) {
            hasVideoFrame = true;
        }
        // The listener is told about every small frame and about big frames only from this view's
        // track; a big frame from track 2 reaching a view on track 1 is skipped.
        if (!isBig || trackId == videoTrackId) {
            OnFrameAvailableListener listener = onFrameAvailableListener;
            if (listener != null) {
                listener.onFrameAvailable(videoTrackId, width, height);
            }
        }
        // Every frame is passed to the three-argument overload as well, whatever its track.
        onVideoFrame(width, height, yuv);
    }
}
