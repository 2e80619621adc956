/*
 * Wraps one remote WebRTC video track that is drawn into a SurfaceViewWeb, and adds screenshots,
 * live-cover captures, recording and ROI value tracking on top of the shared PeerConnectionClient
 * singleton. Each instance registers its callbacks and render surface with that singleton under
 * its random uuid, and every teardown path removes them by the same key. Screenshots go through
 * captureFrameBitmap. From API 26 it takes a bitmap from the renderer's frame listener. Below that
 * it decodes H.264 access units cached by cacheSnapshotAccessUnit on a worker thread. Recording
 * feeds NaxMediaRecorder from access-unit and playout callbacks, and cropped recordings are
 * re-encoded with FFmpegKit after they stop. The snapshot cache is guarded by snapshotCacheLock,
 * and pending screenshot callbacks are cancelled by bumping a generation under
 * screenshotListenerLock.
 */
package com.syrerix.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.syrerix.bean.AlbumBean;
import com.syrerix.bean.AnyEventType;
import com.syrerix.common.config.Config;
import com.syrerix.common.db.MyDbHelper;
import com.syrerix.common.listener.NaxFileToolsListener;
import com.syrerix.common.util.ExecutorManager;
import com.syrerix.common.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the playout and ROI callback interfaces so PeerConnectionClient can push decoded PCM
 * audio and ROI rectangles into this instance, keyed by its uuid.
 */
public class NaxWebRTCView implements PeerConnectionClient.INaxRtcPlayoutData, PeerConnectionClient.INaxRtcRoiDataChannel {
    private static final String TAG = "jsLog";
    private static final String KEY_DEV_ID = "devId";
    private static final String KEY_TRACK_ID = "trackId";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
    private static final String KEY_PATH = "path";
    /**
     * Screenshot and recording names use this pattern, so names have one-second resolution and two
     * captures in the same second into the same directory get the same name.
     */
    private static final String FMT_DATE_TIME = "yyyyMMddHHmmss";
    /**
     * Fallback size for snapshots and recordings when no frame or view size is known; in cropped
     * mode the width is always this value.
     */
    private static final int DEFAULT_SNAPSHOT_WIDTH = 1280;
    private static final int DEFAULT_SNAPSHOT_HEIGHT = 720;
    /**
     * Upper bound on one keyframe group in the live cache: the keyframe plus 47 following units;
     * the next unit empties the cache instead of trimming it.
     */
    private static final int MAX_CACHED_VIDEO_ACCESS_UNITS = 48;
    /**
     * With the 60 ms poll interval below, this gives roughly 30 checks for a new keyframe before a
     * software snapshot gives up.
     */
    private static final long SOFTWARE_SNAPSHOT_TIMEOUT_MS = 1800L;
    private static final long SOFTWARE_SNAPSHOT_POLL_INTERVAL_MS = 60L;

    /**
     * Registered under uuid only while a recording runs (startMediaRecord); it forwards every
     * encoded video unit to the recorder.
     */
    private final PeerConnectionClient.INaxRtcVideoAccessUnitData videoAccessUnitCallback = (timestampUs, accessUnitBuffer) -> this.mediaRecorder.recordVideoAccessUnit(timestampUs, accessUnitBuffer);
    /**
     * Registered under snapshotFrameCallbackId instead of uuid, so it can coexist with the
     * recording callback on the same client.
     */
    private final PeerConnectionClient.INaxRtcVideoAccessUnitData snapshotFrameCallback = (timestampUs, accessUnitBuffer) -> cacheSnapshotAccessUnit(accessUnitBuffer);
    private final PeerConnectionClient.INaxRtcEncodedAudioData encodedAudioDataCallback = (payloadType, frameDuration, timestampMs, payload) -> this.audioPayloadRecorder.recordAudioPayload(payloadType, payload);
    /**
     * Guards both deques and cachedVideoAccessUnitSeq; the access-unit callback thread and the
     * snapshot worker thread both touch them.
     */
    private final Object snapshotCacheLock = new Object();
    private final Object screenshotListenerLock = new Object();
    /**
     * Live cache: either empty, or one keyframe (or one JPEG frame) followed by the later units
     * that depend on it.
     */
    private final Deque<byte[]> cachedVideoAccessUnits = new ArrayDeque<>();
    /**
     * Copy of the last live keyframe group, saved when capture is paused or the view is destroyed;
     * a new live keyframe discards it.
     */
    private final Deque<byte[]> fallbackSnapshotAccessUnits = new ArrayDeque<>();
    /**
     * Path the recorder writes to; in cropped mode it is the temporary "_full" file. An empty
     * string means no recording is tracked.
     */
    private String fileFullPathName = "";
    private String recordBaseName = "";
    /**
     * Path of the finished video; differs from fileFullPathName only in cropped mode.
     */
    private String recordFinalPathName = "";
    private SurfaceViewWeb remoteSurfaceView;
    private final String uuid;
    private final int renderSurfaceOrder;
    /**
     * Set by addEvent; until then the renderer frame listener ignores frames, so the measured
     * frame size stays unset.
     */
    private boolean rendererLoaded = false;
    /**
     * Volatile because the snapshot poll loop on a worker thread reads it while destroy() runs on
     * another thread.
     */
    private volatile boolean destroyed = false;
    private boolean softwareSnapshotCallbackRegistered = false;
    /**
     * Bumped on every cache change, including clears; pollers compare it to decide whether a fresh
     * decode attempt is worthwhile.
     */
    private long cachedVideoAccessUnitSeq = 0L;
    /**
     * Each screenshot request remembers this value; destroy() increments it, so callbacks from
     * older requests recognise they are stale.
     */
    private long screenshotListenerGeneration = 0L;
    private SurfaceHolder.Callback surfaceCallback;
    private final NaxMediaRecorder mediaRecorder = new NaxMediaRecorder();
    private final NaxAudioPayloadRecorder audioPayloadRecorder = new NaxAudioPayloadRecorder();
    private String devId;
    private String trackId;
    private int type;
    /**
     * Last rendered frame size from the frame listener, or the size forced by
     * startRecordMediaFile; zero until one of those runs.
     */
    private int videoFrameWidth;
    private int videoFrameHeight;
    /**
     * Record crop in pixel rows; a crop is active only when recordCropHeight is above zero. Both
     * are clamped to zero or more on every assignment.
     */
    private int recordCropTop;
    private int recordCropHeight;
    private int recordSourceWidth = DEFAULT_SNAPSHOT_WIDTH;
    private int recordSourceHeight = DEFAULT_SNAPSHOT_HEIGHT;
    /**
     * Derived from uuid so the extra callbacks of one instance never collide with another
     * instance's keys.
     */
    private final String audioPayloadCallbackId;
    private final String snapshotFrameCallbackId;
    private double roiW;
    private double roiH;
    private double roiX1;
    private double roiY1;
    private double roiX2;
    private double roiY2;

    private NaxFileToolsListener naxFileToolsListener;

    /**
     * Receives the captured bitmap, or null on failure; the receiver owns the bitmap and each
     * caller in this class recycles it when done.
     */
    private interface FrameBitmapCallback {
        void onFrame(@Nullable Bitmap frame);
    }

    /**
     * Turns a list of cached access units into one Bitmap of the newest decodable frame, using a
     * temporary MediaCodec AVC decoder that is always stopped and released before returning.
     */
    private static final class SoftwareSnapshotDecoder {

        @Nullable
        static Bitmap decodeFrames(@Nullable List<byte[]> accessUnits, int width, int height) {
            return decode(accessUnits, width, height);
        }

        @Nullable
        private static Bitmap decode(@Nullable List<byte[]> accessUnits, int width, int height) {
            if (accessUnits == null || accessUnits.isEmpty()) {
                return null;
            }

            // Only the last unit decides the JPEG path; because each JPEG frame resets the cache,
            // a JPEG-carrying stream leaves just that one unit in the list.
            byte[] latestFrame = accessUnits.get(accessUnits.size() - 1);
            if (looksLikeJpegFrame(latestFrame)) {
                return decodeJpeg(latestFrame);
            }

            // Non-positive sizes fall back to 1280x720; the configured size only sets up the
            // codec, and each output Image reports its own width and height.
            int decodeWidth = width > 0 ? width : DEFAULT_SNAPSHOT_WIDTH;
            int decodeHeight = height > 0 ? height : DEFAULT_SNAPSHOT_HEIGHT;
            MediaCodec decoder = null;
            Bitmap latestBitmap = null;
            try {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, decodeWidth, decodeHeight);
                // Asking for flexible YUV 4:2:0 makes output Images YUV_420_888, the only format
                // imageToBitmap converts.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                decoder.configure(format, null, null, 0);
                decoder.start();

                boolean endSignaled = false;
                for (byte[] accessUnit : accessUnits) {
                    if (accessUnit == null || accessUnit.length == 0) {
                        continue;
                    }
                    // Waits up to 10 ms (10000 microseconds) for a free input buffer; if none
                    // frees up in time, that unit is skipped.
                    int inputIndex = decoder.dequeueInputBuffer(10000L);
                    if (inputIndex < 0) {
                        continue;
                    }
                    ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                    // A null buffer is still queued back as an empty input so the codec gets its
                    // index back.
                    if (inputBuffer == null) {
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0L, 0);
                        continue;
                    }
                    inputBuffer.clear();
                    // Units larger than the codec's input buffer are dropped the same way, as an
                    // empty input.
                    if (accessUnit.length > inputBuffer.capacity()) {
                        LogUtil.w(TAG, "software snapshot drop large frame " + accessUnit.length);
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0L, 0);
                        continue;
                    }
                    inputBuffer.put(accessUnit);
                    // Every unit is queued with timestamp 0; only the input order matters for this
                    // one-shot decode.
                    decoder.queueInputBuffer(inputIndex, 0, accessUnit.length, 0L, 0);
                    // Draining after each input frees output buffers so the decoder does not
                    // stall, and keeps only the newest converted frame.
                    latestBitmap = drainDecoder(decoder, latestBitmap);
                }

                // Signals end of stream so the decoder flushes frames it still holds; if no input
                // buffer frees within 10 ms, endSignaled stays false.
                int inputIndex = decoder.dequeueInputBuffer(10000L);
                if (inputIndex >= 0) {
                    decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endSignaled = true;
                }

                // Keeps draining for at most 300 ms; the loop does not watch for the end-of-stream
                // output flag, so with the flag queued it runs until the deadline.
                long deadline = SystemClock.elapsedRealtime() + 300L;
                while (SystemClock.elapsedRealtime() < deadline) {
                    Bitmap drained = drainDecoder(decoder, latestBitmap);
                    if (drained != null) {
                        // drainDecoder already recycles the bitmap it replaces, so the isRecycled
                        // check keeps this from recycling it a second time.
                        if (latestBitmap != null && latestBitmap != drained && !latestBitmap.isRecycled()) {
                            latestBitmap.recycle();
                        }
                        latestBitmap = drained;
                    }
                    // Without an end-of-stream signal a single extra drain pass is made.
                    if (!endSignaled) {
                        break;
                    }
                }
                return latestBitmap;
            } catch (Exception e) {
                LogUtil.w(TAG, "software snapshot decode fail: " + e.getMessage());
                // On any codec error the partial result is recycled and null is returned, so
                // callers never receive a half-built frame.
                if (latestBitmap != null && !latestBitmap.isRecycled()) {
                    latestBitmap.recycle();
                }
                return null;
            } finally {
                if (decoder != null) {
                    try {
                        decoder.stop();
                    } catch (Exception ignored) {
                    }
                    try {
                        decoder.release();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        @Nullable
        private static Bitmap drainDecoder(@NonNull MediaCodec decoder, @Nullable Bitmap currentBitmap) {
            Bitmap latestBitmap = currentBitmap;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (true) {
                int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 0L);
                if (outputIndex < 0) {
                    if (outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                            && outputIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        break;
                    }
                    continue;
                }
                Image image = null;
                try {
                    image = decoder.getOutputImage(outputIndex);
                    if (image != null) {
                        Bitmap frame = imageToBitmap(image);
                        if (frame != null) {
                            if (latestBitmap != null && !latestBitmap.isRecycled()) {
                                latestBitmap.recycle();
                            }
                            latestBitmap = frame;
                        }
                    }
                } catch (Exception e) {
                    LogUtil.w(TAG, "software snapshot output fail: " + e.getMessage());
                } finally {
                    // The Image is closed before its buffer goes back to the codec; the buffer is
                    // released without rendering because no surface is attached.
                    if (image != null) {
                        image.close();
                    }
                    decoder.releaseOutputBuffer(outputIndex, false);
                }
            }
            return latestBitmap;
        }

        @Nullable
        private static Bitmap imageToBitmap(@NonNull Image image) {
            if (image.getFormat() != ImageFormat.YUV_420_888) {
                return null;
            }

            byte[] nv21 = yuv420888ToNv21(image);
            if (nv21 == null) {
                return null;
            }

            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            if (!yuvImage.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, outputStream)) {
                return null;
            }
            byte[] jpeg = outputStream.toByteArray();
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        }

        @Nullable
        private static byte[] yuv420888ToNv21(@NonNull Image image) {
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane[] planes = image.getPlanes();
            if (planes == null || planes.length < 3) {
                return null;
            }

            byte[] nv21 = new byte[width * height * 3 / 2];
            Image.Plane yPlane = planes[0];
            ByteBuffer yBuffer = yPlane.getBuffer();
            int yRowStride = yPlane.getRowStride();
            int offset = 0;
            for (int row = 0; row < height; row++) {
                // Rows are addressed by row stride, so any padding at the end of each row is
                // skipped and only width bytes are copied.
                yBuffer.position(row * yRowStride);
                yBuffer.get(nv21, offset, width);
                offset += width;
            }

            Image.Plane uPlane = planes[1];
            Image.Plane vPlane = planes[2];
            ByteBuffer uBuffer = uPlane.getBuffer();
            ByteBuffer vBuffer = vPlane.getBuffer();
            int uvWidth = width / 2;
            int uvHeight = height / 2;
            int uRowStride = uPlane.getRowStride();
            int vRowStride = vPlane.getRowStride();
            int uPixelStride = uPlane.getPixelStride();
            int vPixelStride = vPlane.getPixelStride();
            // Chroma is read through each plane's pixel stride, which covers both planar layouts
            // (stride 1) and semi-planar ones (stride 2); NV21 order puts V before U.
            for (int row = 0; row < uvHeight; row++) {
                int uRowStart = row * uRowStride;
                int vRowStart = row * vRowStride;
                for (int col = 0; col < uvWidth; col++) {
                    nv21[offset++] = vBuffer.get(vRowStart + col * vPixelStride);
                    nv21[offset++] = uBuffer.get(uRowStart + col * uPixelStride);
                }
            }
            return nv21;
        }

    }

    /**
     * Defaults to the highest render order and no record crop.
     */
    public NaxWebRTCView(Context context, String devId, String trackId, String type, SurfaceViewWeb svw) {
        this(context, devId, trackId, type, svw, Integer.MAX_VALUE, 0, 0);
    }

    public NaxWebRTCView(Context context, String devId, String trackId, String type, SurfaceViewWeb svw, int renderSurfaceOrder) {
        this(context, devId, trackId, type, svw, renderSurfaceOrder, 0, 0);
    }

    /**
     * Steps run in this order: the uuid comes first because both callback ids derive from it.
     * Below API 26 the snapshot cache is registered and a keyframe requested at once, because the
     * cache drops every unit until a keyframe arrives. type must be a decimal string, since
     * Integer.parseInt throws otherwise.
     */
    public NaxWebRTCView(Context context, String devId, String trackId, String type, SurfaceViewWeb svw, int renderSurfaceOrder, int recordCropTop, int recordCropHeight) {
        this.uuid = UUID.randomUUID().toString();
        this.renderSurfaceOrder = renderSurfaceOrder;
        this.recordCropTop = Math.max(0, recordCropTop);
        this.recordCropHeight = Math.max(0, recordCropHeight);
        this.audioPayloadCallbackId = uuid + "-audio-payload";
        this.snapshotFrameCallbackId = uuid + "-snapshot-frame";
        PeerConnectionClient.instance().addRoiDataCallback(uuid, this);
        if (needsSoftwareSnapshot()) {
            registerSoftwareSnapshotCallback();
            PeerConnectionClient.instance().requestVideoKeyframe();
        }
        this.devId = devId;
        this.trackId = trackId;
        this.type = Integer.parseInt(type);
        Log.d(TAG, "创建远端视频渲染视图 trackId " + trackId);
        // The renderer shares the common EGL context from EglBaseHelper.
        EglBaseHelper.Context eglBaseContext = EglBaseHelper.getSharedEglBase().getEglBaseContext();
        remoteSurfaceView = svw;
        remoteSurfaceView.init(eglBaseContext, null);
        remoteSurfaceView.setKeepScreenOn(true);
        // Records the rendered frame size once addEvent has run; the map built here is local to
        // the listener.
        remoteSurfaceView.addFrameListener(new SurfaceViewWeb.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap) {
                if (!rendererLoaded) {
                    return;
                }
                if (null == bitmap) {
                    return;
                }
                int frameWidth = bitmap.getWidth();
                int frameHeight = bitmap.getHeight();
                videoFrameWidth = frameWidth;
                videoFrameHeight = frameHeight;
                LogUtil.d(TAG, "trackId=" + trackId + " frameWidth=" + frameWidth + " frameHeight=" + frameHeight);
                Map<String, Object> map = new HashMap<>();
                Map<String, Object> detail = new HashMap<>();
                detail.put("w", frameWidth);
                detail.put("h", frameHeight);
                map.put("detail", detail);
            }
        }, 1);
        // Rebinds whenever the surface is created or resized and unbinds on destruction, so the
        // client is pointed only at a live surface.
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                bindRenderSurface();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                bindRenderSurface();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                PeerConnectionClient.instance().unbindVideoSurface(uuid);
            }
        };
        remoteSurfaceView.getHolder().addCallback(surfaceCallback);
        // Binds at once in case the surface already exists; bindRenderSurface quietly returns
        // while the surface is missing or invalid.
        bindRenderSurface();
    }

    /**
     * Pushes the current surface together with render order and crop to the client under uuid;
     * setRecordCrop calls it again so crop changes reach the renderer.
     */
    private void bindRenderSurface() {
        if (null == remoteSurfaceView) {
            return;
        }
        Surface surface = remoteSurfaceView.getHolder().getSurface();
        if (null == surface || !surface.isValid()) {
            return;
        }
        PeerConnectionClient.instance().bindVideoSurface(uuid, surface, renderSurfaceOrder, recordCropTop, recordCropHeight);
    }

    /**
     * Saves the current keyframe group to the fallback before clearing, so a later snapshot with
     * fallback allowed still has a frame to decode.
     */
    public void pauseSoftwareSnapshotCapture() {
        if (!needsSoftwareSnapshot()) {
            return;
        }
        saveFallbackSnapshotAccessUnits();
        unregisterSoftwareSnapshotCallback();
        clearSnapshotAccessUnitCache();
    }

    /**
     * Clears stale units before re-registering and requests a keyframe, because the cache ignores
     * units until one arrives.
     */
    public void resumeSoftwareSnapshotCapture() {
        if (!needsSoftwareSnapshot() || destroyed) {
            return;
        }
        clearSnapshotAccessUnitCache();
        registerSoftwareSnapshotCallback();
        PeerConnectionClient.instance().requestVideoKeyframe();
    }

    /**
     * Below API 26 snapshots come from decoding cached access units; from API 26 on they come from
     * the renderer's frame listener.
     */
    private boolean needsSoftwareSnapshot() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * The registered flag makes register and unregister safe to call repeatedly; both do nothing
     * from API 26 on.
     */
    private void registerSoftwareSnapshotCallback() {
        if (!needsSoftwareSnapshot() || softwareSnapshotCallbackRegistered) {
            return;
        }
        PeerConnectionClient.instance().addVideoAccessUnitCallback(snapshotFrameCallbackId, snapshotFrameCallback);
        softwareSnapshotCallbackRegistered = true;
    }

    private void unregisterSoftwareSnapshotCallback() {
        if (!needsSoftwareSnapshot() || !softwareSnapshotCallbackRegistered) {
            return;
        }
        PeerConnectionClient.instance().removeVideoAccessUnitCallback(snapshotFrameCallbackId);
        softwareSnapshotCallbackRegistered = false;
    }

    /**
     * Copies the unit first, so later changes to the passed array do not affect the cache. A JPEG
     * frame or an H.264 unit containing NAL type 5 (an IDR slice) starts a new group and discards
     * the fallback. Other units are dropped until a keyframe is cached. After keyframe plus 47
     * units, the 49th empties the cache, so every later unit is dropped until the next keyframe.
     */
    private void cacheSnapshotAccessUnit(byte[] accessUnitBuffer) {
        if (!needsSoftwareSnapshot() || null == accessUnitBuffer || accessUnitBuffer.length == 0) {
            return;
        }
        byte[] cachedAccessUnit = accessUnitBuffer.clone();
        synchronized (snapshotCacheLock) {
            if (looksLikeJpegFrame(cachedAccessUnit) || containsNalType(cachedAccessUnit, 5)) {
                fallbackSnapshotAccessUnits.clear();
                cachedVideoAccessUnits.clear();
                cachedVideoAccessUnits.addLast(cachedAccessUnit);
                cachedVideoAccessUnitSeq++;
                return;
            }

            if (cachedVideoAccessUnits.isEmpty()) {
                return;
            }
            if (cachedVideoAccessUnits.size() >= MAX_CACHED_VIDEO_ACCESS_UNITS) {
                cachedVideoAccessUnits.clear();
                cachedVideoAccessUnitSeq++;
                return;
            }
            cachedVideoAccessUnits.addLast(cachedAccessUnit);
            cachedVideoAccessUnitSeq++;
        }
    }

    /**
     * Bumps the sequence too, so a poller waiting for fresh data notices the reset.
     */
    private void clearSnapshotAccessUnitCache() {
        synchronized (snapshotCacheLock) {
            cachedVideoAccessUnits.clear();
            cachedVideoAccessUnitSeq++;
        }
    }

    /**
     * An empty live cache leaves the previous fallback untouched, so the last good group survives
     * repeated pauses.
     */
    private void saveFallbackSnapshotAccessUnits() {
        synchronized (snapshotCacheLock) {
            if (cachedVideoAccessUnits.isEmpty()) {
                return;
            }
            fallbackSnapshotAccessUnits.clear();
            for (byte[] accessUnit : cachedVideoAccessUnits) {
                fallbackSnapshotAccessUnits.addLast(accessUnit.clone());
            }
        }
    }

    private long getCachedVideoAccessUnitSeq() {
        synchronized (snapshotCacheLock) {
            return cachedVideoAccessUnitSeq;
        }
    }

    /**
     * Checks for the JPEG start-of-image marker FF D8 at the front and end-of-image FF D9 at the
     * back; at least four bytes are needed.
     */
    private static boolean looksLikeJpegFrame(@NonNull byte[] accessUnitBuffer) {
        if (accessUnitBuffer.length <= 3) {
            return false;
        }
        return (accessUnitBuffer[0] & 0xFF) == 0xFF
                && (accessUnitBuffer[1] & 0xFF) == 0xD8
                && (accessUnitBuffer[accessUnitBuffer.length - 2] & 0xFF) == 0xFF
                && (accessUnitBuffer[accessUnitBuffer.length - 1] & 0xFF) == 0xD9;
    }

    /**
     * Scans for a four-byte start code 00 00 00 01 and compares the low five bits of the following
     * NAL header with nalType; three-byte start codes are not matched.
     */
    private static boolean containsNalType(@NonNull byte[] buffer, int nalType) {
        int index = 0;
        // Stopping at index + 4 < length guarantees the header byte after the start code is inside
        // the array.
        while (index + 4 < buffer.length) {
            if (buffer[index] == 0
                    && buffer[index + 1] == 0
                    && buffer[index + 2] == 0
                    && buffer[index + 3] == 1
                    && (buffer[index + 4] & 0x1F) == nalType) {
                return true;
            }
            index++;
        }
        return false;
    }

    /**
     * Cropped mode uses the fixed layout width of 1280; otherwise the measured frame width, then
     * the view width, then 1280.
     */
    private int resolveSnapshotWidth() {
        if (isRecordCropped()) {
            return DEFAULT_SNAPSHOT_WIDTH;
        }
        if (videoFrameWidth > 0) {
            return videoFrameWidth;
        }
        if (remoteSurfaceView != null && remoteSurfaceView.getWidth() > 0) {
            return remoteSurfaceView.getWidth();
        }
        return DEFAULT_SNAPSHOT_WIDTH;
    }

    private int resolveSnapshotHeight() {
        if (isRecordCropped()) {
            // Cropped height covers the crop band but is never below 720; for example top 700 and
            // height 600 gives 1300.
            return Math.max(DEFAULT_SNAPSHOT_HEIGHT, recordCropTop + recordCropHeight);
        }
        if (videoFrameHeight > 0) {
            return videoFrameHeight;
        }
        if (remoteSurfaceView != null && remoteSurfaceView.getHeight() > 0) {
            return remoteSurfaceView.getHeight();
        }
        return DEFAULT_SNAPSHOT_HEIGHT;
    }

    /**
     * The overloads default to no fallback, the view's own renderer and waiting for a keyframe.
     */
    private void captureFrameBitmap(final FrameBitmapCallback callback) {
        captureFrameBitmap(false, callback);
    }

    private void captureFrameBitmap(final boolean allowFallback, final FrameBitmapCallback callback) {
        captureFrameBitmap(allowFallback, null, callback);
    }

    private void captureFrameBitmap(final boolean allowFallback, @Nullable SurfaceViewWeb captureSurfaceView, final FrameBitmapCallback callback) {
        captureFrameBitmap(allowFallback, captureSurfaceView, true, callback);
    }

    private void captureFrameBitmap(final boolean allowFallback,
                                    @Nullable SurfaceViewWeb captureSurfaceView,
                                    final boolean waitForKeyframe,
                                    final FrameBitmapCallback callback) {
        if (null == callback) {
            return;
        }
        // From API 26 on, the rendered bitmap from the chosen renderer's frame listener is cropped
        // and handed to the callback.
        if (!needsSoftwareSnapshot()) {
            SurfaceViewWeb target = captureSurfaceView != null ? captureSurfaceView : remoteSurfaceView;
            if (target == null) {
                callback.onFrame(null);
                return;
            }
            target.addFrameListener(new SurfaceViewWeb.FrameListener() {
                @Override
                public void onFrame(Bitmap bitmap) {
                    callback.onFrame(cropRenderedSnapshot(bitmap));
                }
            }, 1);
            return;
        }

        captureFrameBitmapFromVideoCache(allowFallback, waitForKeyframe, callback);
    }

    /**
     * Runs on the record task executor, so the callback also fires there. It decodes the cache at
     * once. If that fails and waiting is allowed, it requests a keyframe and polls every 60 ms for
     * up to 1800 ms, decoding only when the sequence has moved. After the timeout it tries the
     * fallback group if allowed, and reports null otherwise.
     */
    private void captureFrameBitmapFromVideoCache(final boolean allowFallback,
                                                  final boolean waitForKeyframe,
                                                  final FrameBitmapCallback callback) {
        ExecutorManager.getInstance().requestRecordTask(() -> {
            Bitmap bitmap = decodeSnapshotFrameBitmap(allowFallback);
            if (null != bitmap) {
                callback.onFrame(cropSoftwareSnapshot(bitmap));
                return;
            }
            if (!waitForKeyframe) {
                callback.onFrame(null);
                return;
            }

            if (destroyed) {
                callback.onFrame(null);
                return;
            }
            long lastSeq = getCachedVideoAccessUnitSeq();
            PeerConnectionClient.instance().requestVideoKeyframe();
            long deadline = SystemClock.elapsedRealtime() + SOFTWARE_SNAPSHOT_TIMEOUT_MS;
            while (!destroyed && SystemClock.elapsedRealtime() < deadline) {
                SystemClock.sleep(SOFTWARE_SNAPSHOT_POLL_INTERVAL_MS);
                long curSeq = getCachedVideoAccessUnitSeq();
                // An unchanged sequence means no new units arrived, so another decode would give
                // the same result.
                if (curSeq == lastSeq) {
                    continue;
                }
                bitmap = decodeCachedVideoFrameBitmap();
                if (null != bitmap) {
                    callback.onFrame(cropSoftwareSnapshot(bitmap));
                    return;
                }
                // The baseline advances only after a failed decode, so each new change to the
                // cache triggers one more attempt.
                lastSeq = curSeq;
            }
            if (allowFallback) {
                bitmap = decodeFallbackSnapshotFrameBitmap();
                if (null != bitmap) {
                    callback.onFrame(cropSoftwareSnapshot(bitmap));
                    return;
                }
            }
            LogUtil.w(TAG, "software snapshot timed out");
            callback.onFrame(null);
        });
    }

    /**
     * Copies the units while holding the lock and decodes after releasing it, so
     * cacheSnapshotAccessUnit can keep appending during the decode. The live cache wins; the
     * fallback is used only when the live cache is empty and allowFallback is true.
     */
    @Nullable
    private Bitmap decodeSnapshotFrameBitmap(boolean allowFallback) {
        List<byte[]> accessUnits = new ArrayList<>();
        synchronized (snapshotCacheLock) {
            if (cachedVideoAccessUnits.isEmpty()) {
                if (!allowFallback || fallbackSnapshotAccessUnits.isEmpty()) {
                    return null;
                }
                for (byte[] accessUnit : fallbackSnapshotAccessUnits) {
                    accessUnits.add(accessUnit.clone());
                }
            } else {
                for (byte[] accessUnit : cachedVideoAccessUnits) {
                    accessUnits.add(accessUnit.clone());
                }
            }
        }

        return SoftwareSnapshotDecoder.decodeFrames(accessUnits, resolveSnapshotWidth(), resolveSnapshotHeight());
    }

    @Nullable
    private Bitmap decodeCachedVideoFrameBitmap() {
        return decodeSnapshotFrameBitmap(false);
    }

    @Nullable
    private Bitmap decodeFallbackSnapshotFrameBitmap() {
        List<byte[]> accessUnits = new ArrayList<>();
        synchronized (snapshotCacheLock) {
            if (fallbackSnapshotAccessUnits.isEmpty()) {
                return null;
            }
            for (byte[] accessUnit : fallbackSnapshotAccessUnits) {
                accessUnits.add(accessUnit.clone());
            }
        }

        return SoftwareSnapshotDecoder.decodeFrames(accessUnits, resolveSnapshotWidth(), resolveSnapshotHeight());
    }

    /**
     * Crops a renderer bitmap. A bitmap wider than 1.25 times its height is returned as is. Crop
     * rows are scaled against a virtual height of max(2 * cropHeight, top + cropHeight). With top
     * 360, crop 720 and a 720-pixel bitmap: virtual 1440, so rows 180 to 539. The input is
     * recycled when a new bitmap is returned.
     */
    private Bitmap cropRenderedSnapshot(@Nullable Bitmap bitmap) {
        if (bitmap == null || !isRecordCropped()) {
            return bitmap;
        }
        if (bitmap.getHeight() > 0 && (float) bitmap.getWidth() / bitmap.getHeight() > 1.25f) {
            return bitmap;
        }

        int virtualHeight = Math.max(recordCropHeight * 2, recordCropTop + recordCropHeight);
        if (virtualHeight <= 0 || bitmap.getHeight() <= 0) {
            return bitmap;
        }

        int top = Math.round(bitmap.getHeight() * ((float) recordCropTop / virtualHeight));
        int height = Math.round(bitmap.getHeight() * ((float) recordCropHeight / virtualHeight));
        // Clamps keep at least one row and stay inside the bitmap, whatever the ratio gives.
        top = Math.max(0, Math.min(top, bitmap.getHeight() - 1));
        height = Math.max(1, Math.min(height, bitmap.getHeight() - top));
        if (top == 0 && height == bitmap.getHeight()) {
            return bitmap;
        }

        try {
            Bitmap cropped = Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), height);
            // Bitmap.createBitmap can hand back the source itself, so the source is recycled only
            // when a distinct bitmap came back.
            if (cropped != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return cropped;
        } catch (Exception e) {
            LogUtil.w(TAG, "crop rendered snapshot failed: " + e.getLocalizedMessage());
            return bitmap;
        }
    }

    /**
     * Crops a decoded bitmap using the crop values directly as pixel rows, matching the layout
     * whose height resolveSnapshotHeight gives. Example: 1280x1080, top 360, crop 720 gives a
     * ratio of 1.185, so rows 360 to 1079 are kept. A top at or below the bottom edge returns the
     * bitmap unchanged.
     */
    private Bitmap cropSoftwareSnapshot(@Nullable Bitmap bitmap) {
        if (bitmap == null || !isRecordCropped()) {
            return bitmap;
        }
        if (bitmap.getHeight() > 0 && (float) bitmap.getWidth() / bitmap.getHeight() > 1.25f) {
            return bitmap;
        }

        int sourceHeight = bitmap.getHeight();
        if (sourceHeight <= 0 || recordCropTop >= sourceHeight) {
            return bitmap;
        }
        int cropHeight = Math.min(recordCropHeight, sourceHeight - recordCropTop);
        if (cropHeight <= 0 || (recordCropTop == 0 && cropHeight == sourceHeight)) {
            return bitmap;
        }

        try {
            Bitmap cropped = Bitmap.createBitmap(bitmap, 0, recordCropTop, bitmap.getWidth(), cropHeight);
            if (cropped != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return cropped;
        } catch (Exception e) {
            LogUtil.w(TAG, "crop software snapshot failed: " + e.getLocalizedMessage());
            return bitmap;
        }
    }

    @Override
    public void onRoiData(int w, int h, int x1, int y1, int x2, int y2) {
        roiW = w;
        roiH = h;
        roiX1 = x1;
        roiY1 = y1;
        roiX2 = x2;
        roiY2 = y2;
    }

    /**
     * Enables frame-size tracking in the renderer listener.
     */
    public void addEvent() {
        rendererLoaded = true;
    }

    public void ScreenShotFrame(String devId, String path) {
        ScreenShotFrame(devId, path, null);
    }

    /**
     * Captures without the fallback but waits for a keyframe, then stores the frame as a base64
     * JPEG album row of type 7 whose file name and timestamps are the given path, and posts an
     * EventBus event carrying that path.
     */
    public void ScreenShotFrame(String devId, String path, @Nullable SurfaceViewWeb debugSurfaceView) {
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)) {
            LogUtil.d(TAG, "非法参数");
            return;
        }
        if (!this.devId.equals(devId)) {
            LogUtil.d(TAG, "设备号不匹配");
            return;
        }
        captureFrameBitmap(false, debugSurfaceView, bitmap -> {

        if (null == bitmap) {
            LogUtil.w(TAG, "roi screenshot capture bitmap failed");
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            byte[] jpegBytes = baos.toByteArray();
            if (jpegBytes.length == 0) {
                return;
            }
            String base64Str = Base64.encodeToString(jpegBytes, Base64.DEFAULT);
            AlbumBean entity = new AlbumBean();
            entity.setActivation(1);
            entity.setDev_id(devId);
            entity.setId(Config.getUserid());
            entity.setFile_type(1);
            entity.setType(7);
            entity.setDuration(0);
            entity.setCoverPath(base64Str);
            entity.setFile_name(path);
            entity.setExtension(".jpg");
            entity.setInsert_timestamp(path);
            entity.setUpdate_timestamp(path);
            MyDbHelper.insertOrUpdateAlbum(entity, 5);

            EventBus.getDefault().post(new AnyEventType("event_device_webrtc_v_roi", 0, 0, path));
        } catch (Exception e) {
            LogUtil.d(TAG, "take last screenshot fail:" + e.getLocalizedMessage());
        } finally {
            // The callback owns the bitmap, so it is recycled here on every exit after a bitmap
            // was obtained.
            if (!bitmap.isRecycled()) bitmap.recycle();
        }

        });
    }

    public String takeScreenShotFrame(String devId, String path, NaxFileToolsListener listener) {
        return takeScreenShotFrame(devId, path, listener, null);
    }

    /**
     * Returns the target path at once; the JPEG is written later, when the capture callback runs,
     * and only then is the listener told about success or failure. An empty string plus a failure
     * call is returned when arguments, device id or file setup are bad.
     */
    public String takeScreenShotFrame(String devId, String path, NaxFileToolsListener listener,
                                      @Nullable SurfaceViewWeb debugSurfaceView) {
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)) {
            LogUtil.d(TAG, "非法参数");
            if (null != listener) {
                listener.onNaxFileFailure("Screenshot failed");
            }
            return "";

        }
        if (!this.devId.equals(devId)) {
            LogUtil.d(TAG, "设备号不匹配");
            if (null != listener) {
                listener.onNaxFileFailure("Screenshot failed");
            }
            return "";
        }

        final File imgFile;
        try {
            File directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            SimpleDateFormat formatter = new SimpleDateFormat(FMT_DATE_TIME, Locale.getDefault());
            Date currentDate = new Date(System.currentTimeMillis());
            String formattedDate = formatter.format(currentDate);
            imgFile = new File(directory, formattedDate + ".jpg");
        } catch (Exception e) {
            if (null != listener) {
                listener.onNaxFileFailure("Screenshot failed");
            }
            return "";
        }

        // The generation is read before capture starts; if destroy() bumps it meanwhile, the
        // callback recycles the bitmap and delivers nothing.
        long listenerGeneration = captureScreenshotListenerGeneration();
        captureFrameBitmap(false, debugSurfaceView, bitmap -> {
            if (!shouldDeliverScreenshotListener(listenerGeneration)) {
                if (null != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return;
            }
            if (null == bitmap) {
                deliverScreenshotFailure(listener, imgFile, listenerGeneration);
                return;
            }
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                byte[] jpegBytes = baos.toByteArray();
                if (jpegBytes.length == 0) {
                    deliverScreenshotFailure(listener, imgFile, listenerGeneration);
                    return;
                }
                // try-with-resources closes the stream even when the write throws, before the
                // IOException is handled below.
                try (FileOutputStream fos = new FileOutputStream(imgFile)) {
                    fos.write(jpegBytes);
                }
                // deliverScreenshotSuccess checks the generation again and deletes the written
                // file if the request was cancelled during the write.
                deliverScreenshotSuccess(listener, imgFile, listenerGeneration);
            } catch (IOException e) {
                LogUtil.d(TAG, "take last screenshot fail:" + e.getLocalizedMessage());
                deliverScreenshotFailure(listener, imgFile, listenerGeneration);
            } finally {
                if (!bitmap.isRecycled()) bitmap.recycle();
            }
        });
        return imgFile.getAbsolutePath();
    }

    public void takeLastScreenShotFrame(String devId, String path) {
        takeLastScreenShotFrame(devId, path, null);
    }

    /**
     * Live-cover capture: waitForKeyframe is false, so below API 26 only the current cache is
     * decoded, without polling. Blank frames are skipped, and the rest are stored as a base64 JPEG
     * album row of type 5, named by timestamp, with the given path.
     */
    public void takeLastScreenShotFrame(String devId, String path, @Nullable SurfaceViewWeb debugSurfaceView) {
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)) {
            LogUtil.d(TAG, "非法参数");
            return;
        }
        if (!this.devId.equals(devId)) {
            LogUtil.d(TAG, "设备号不匹配");
            return;
        }
        long listenerGeneration = captureScreenshotListenerGeneration();
        captureFrameBitmap(false, debugSurfaceView, false, bitmap -> {

        if (!shouldDeliverScreenshotListener(listenerGeneration)) {
            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return;
        }
        if (null == bitmap) {
            LogUtil.w(TAG, "save live cover capture bitmap failed");
            return;
        }
        try {
            if (isLikelyEmptySnapshot(bitmap)) {
                LogUtil.w(TAG, "skip empty live cover capture bitmap");
                return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] jpegBytes = baos.toByteArray();
            if (jpegBytes.length == 0) {
                return;
            }
            try {
                // The generation is checked again before the database write, because compressing
                // at quality 100 takes time and destroy() may have run.
                if (!shouldDeliverScreenshotListener(listenerGeneration)) {
                    return;
                }
                String base64Str = Base64.encodeToString(jpegBytes, Base64.DEFAULT);
                SimpleDateFormat formatter = new SimpleDateFormat(FMT_DATE_TIME, Locale.getDefault());
                Date currentDate = new Date(System.currentTimeMillis());
                String formattedDate = formatter.format(currentDate);
                AlbumBean entity = new AlbumBean();
                entity.setActivation(1);
                entity.setDev_id(devId);
                entity.setId(Config.getUserid());
                entity.setFile_type(1);
                entity.setType(5);
                entity.setDuration(0);
                entity.setCoverPath(base64Str);
                entity.setPath(path);
                entity.setFile_name(formattedDate);
                entity.setExtension(".jpg");
                entity.setInsert_timestamp(formattedDate);
                entity.setUpdate_timestamp(formattedDate);
                MyDbHelper.insertOrUpdateAlbum(entity, 5);
            } catch (Exception e) {
                LogUtil.d(TAG, "take last screenshot fail:" + e.getLocalizedMessage());
            }
        } finally {
            if (!bitmap.isRecycled()) bitmap.recycle();
        }
        });
    }

    /**
     * Read under the lock so it pairs with the increment in invalidateScreenshotListeners.
     */
    private long captureScreenshotListenerGeneration() {
        synchronized (screenshotListenerLock) {
            return screenshotListenerGeneration;
        }
    }

    private boolean shouldDeliverScreenshotListener(long generation) {
        synchronized (screenshotListenerLock) {
            return !destroyed && screenshotListenerGeneration == generation;
        }
    }

    private void invalidateScreenshotListeners() {
        synchronized (screenshotListenerLock) {
            screenshotListenerGeneration++;
        }
    }

    /**
     * When the request is stale, the written file is deleted and the listener is not called.
     */
    private void deliverScreenshotSuccess(NaxFileToolsListener listener, File imgFile, long generation) {
        if (!shouldDeliverScreenshotListener(generation)) {
            deleteScreenshotFile(imgFile);
            return;
        }
        if (null != listener) {
            listener.onNaxFileSuccess(imgFile);
        }
    }

    /**
     * A stale failure also removes any file left behind, so cancelled requests leave nothing on
     * disk.
     */
    private void deliverScreenshotFailure(NaxFileToolsListener listener, File imgFile, long generation) {
        if (!shouldDeliverScreenshotListener(generation)) {
            deleteScreenshotFile(imgFile);
            return;
        }
        if (null != listener) {
            listener.onNaxFileFailure("Screenshot failed");
        }
    }

    private void deleteScreenshotFile(File imgFile) {
        if (null != imgFile && imgFile.exists() && !imgFile.delete()) {
            LogUtil.w(TAG, "delete canceled screenshot file fail: " + imgFile.getAbsolutePath());
        }
    }

    /**
     * Samples a 16x16 grid (256 pixels) and computes integer BT.601 luma. The frame counts as
     * empty at 231 or more transparent samples (alpha up to 8, 90%), 251 or more near-black
     * samples (luma up to 4, 98%), or a luma variance of 1 or less; a uniform grey frame has
     * variance 0 and is rejected.
     */
    private boolean isLikelyEmptySnapshot(@Nullable Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return true;
        }

        int samplesPerAxis = 16;
        int transparentCount = 0;
        int nearBlackCount = 0;
        long sum = 0L;
        long squareSum = 0L;
        for (int row = 0; row < samplesPerAxis; row++) {
            // Integer scaling spreads samples from row 0 towards the bottom, and the min() keeps
            // bitmaps shorter than 16 pixels inside bounds.
            int y = Math.min(bitmap.getHeight() - 1, (bitmap.getHeight() * row) / samplesPerAxis);
            for (int col = 0; col < samplesPerAxis; col++) {
                int x = Math.min(bitmap.getWidth() - 1, (bitmap.getWidth() * col) / samplesPerAxis);
                int color = bitmap.getPixel(x, y);
                int alpha = (color >>> 24) & 0xFF;
                int red = (color >>> 16) & 0xFF;
                int green = (color >>> 8) & 0xFF;
                int blue = color & 0xFF;
                int luma = (red * 299 + green * 587 + blue * 114) / 1000;
                sum += luma;
                squareSum += (long) luma * luma;
                if (alpha <= 8) {
                    transparentCount++;
                } else if (luma <= 4) {
                    nearBlackCount++;
                }
            }
        }

        int sampleCount = samplesPerAxis * samplesPerAxis;
        double mean = (double) sum / sampleCount;
        double variance = ((double) squareSum / sampleCount) - (mean * mean);
        return transparentCount * 100 >= sampleCount * 90
                || nearBlackCount * 100 >= sampleCount * 98
                || variance <= 1.0d;
    }

    /**
     * BitmapFactory returns null for data it cannot decode; thrown exceptions are mapped to null
     * as well.
     */
    @Nullable
    private static Bitmap decodeJpeg(@NonNull byte[] jpegBuffer) {
        try {
            return BitmapFactory.decodeByteArray(jpegBuffer, 0, jpegBuffer.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The recorder is started first, and callbacks are registered only if it succeeds. This view
     * then becomes the access-unit owner, and a keyframe is requested for the new recording.
     */
    public boolean startMediaRecord(String fullFilePath, int width, int height) {
        boolean recording = mediaRecorder.startRecording(fullFilePath, width, height);
        if (!recording) {
            return false;
        }
        PeerConnectionClient.instance().addVideoAccessUnitCallback(uuid, videoAccessUnitCallback);
        PeerConnectionClient.instance().setVideoAccessUnitOwner(uuid);
        PeerConnectionClient.instance().addPlayoutDataCallback(uuid, this);
        PeerConnectionClient.instance().requestVideoKeyframe();
        return true;
    }

    /**
     * Callbacks are removed even when nothing is recording, so nothing keeps feeding the recorder.
     * The stop itself runs on the calling thread.
     */
    public boolean stopMediaRecord() {
        PeerConnectionClient.instance().removeVideoAccessUnitCallback(uuid);
        PeerConnectionClient.instance().clearVideoAccessUnitOwner(uuid);
        PeerConnectionClient.instance().removePlayoutDataCallback(uuid);
        if (!mediaRecorder.isRunning()) {
            return false;
        }
        return mediaRecorder.stopRecording();
    }

    @Override
    public void onPlayoutData(int samplingRateHz, int audioFrameSize, int sampleSize, byte[] pcmBuffer) {
        try {
            mediaRecorder.recordAudioData(samplingRateHz, audioFrameSize, sampleSize, pcmBuffer);
        } catch (Exception e) {
            LogUtil.e(TAG, pcmBuffer.length + " " + e.getMessage());
        }
    }

    /**
     * Runs once. The flag and generation are set first so pending screenshot callbacks drop their
     * results. Recording is stopped asynchronously without deleting the file. Below API 26 the
     * keyframe group is kept as fallback. The surface is unbound from the client before the
     * renderer is released on a separate "NaxViewDestroy" thread.
     */
    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        rendererLoaded = false;
        naxFileToolsListener = null;
        invalidateScreenshotListeners();
        try {
            stopMediaRecordAsync();
            if (needsSoftwareSnapshot()) {
                saveFallbackSnapshotAccessUnits();
                unregisterSoftwareSnapshotCallback();
                clearSnapshotAccessUnitCache();
            }
            PeerConnectionClient.instance().removeRoiDataCallback(uuid);
            final SurfaceViewWeb surfaceViewRenderer = remoteSurfaceView;
            final SurfaceHolder.Callback callback = surfaceCallback;
            surfaceCallback = null;
            PeerConnectionClient.instance().clearVideoSurfaceOwner(uuid);
            PeerConnectionClient.instance().unbindVideoSurface(uuid);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (surfaceViewRenderer != null) {
                            if (callback != null && surfaceViewRenderer != null) {
                                surfaceViewRenderer.getHolder().removeCallback(callback);
                            }
                            if (surfaceViewRenderer != null) {
                                surfaceViewRenderer.release();
                            }
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }, "NaxViewDestroy").start();
        } catch (Exception e) {
            // Any exception during teardown is only logged; destroyed is already true, so a second
            // call does nothing.
            Log.e("-----------", e.getMessage() == null ? "naxWebrtcView destroy error" : e.getMessage());
        }

    }

    /**
     * Forgets the recording state first, then stops and deletes the recorder's file on the
     * executor and reports "Record interrupted". In cropped mode only the temporary "_full" file
     * exists at this point.
     */
    public void abortRecordMediaFile(String devId) {
        if (TextUtils.isEmpty(devId) || !this.devId.equals(devId)) {
            return;
        }
        File fullFile = TextUtils.isEmpty(fileFullPathName) ? null : new File(fileFullPathName);
        NaxFileToolsListener listener = naxFileToolsListener;
        fileFullPathName = "";
        recordBaseName = "";
        recordFinalPathName = "";
        naxFileToolsListener = null;
        stopMediaRecordAsync(fullFile, true);
        if (null != listener) {
            listener.onNaxFileFailure("Record interrupted");
        }
    }

    /**
     * Ignored after destroy(), so a released view never claims the shared surface again.
     */
    public void activateVideoSurface() {
        if (destroyed) {
            return;
        }
        PeerConnectionClient.instance().setVideoSurfaceOwner(uuid);
    }

    public void deactivateVideoSurface() {
        PeerConnectionClient.instance().clearVideoSurfaceOwner(uuid);
    }

    /**
     * Also changes how a recording already running is finished, because stopRecordMediaFile reads
     * the crop again.
     */
    public void setRecordCrop(int recordCropTop, int recordCropHeight) {
        this.recordCropTop = Math.max(0, recordCropTop);
        this.recordCropHeight = Math.max(0, recordCropHeight);
        bindRenderSurface();
    }

    /**
     * The top is clamped to zero or more on assignment, so in practice a crop is active whenever
     * its height is positive.
     */
    private boolean isRecordCropped() {
        return recordCropHeight > 0 && recordCropTop >= 0;
    }

    private void stopMediaRecordAsync() {
        stopMediaRecordAsync(null, false);
    }

    /**
     * Detaches synchronously so no more data reaches the recorder, then stops or aborts on the
     * record executor. With deletion requested, the given file, or else the recorder's output
     * file, is removed even when the stop throws.
     */
    private void stopMediaRecordAsync(@Nullable File recordFile, boolean deleteFileAfterStop) {
        PeerConnectionClient.instance().removeVideoAccessUnitCallback(uuid);
        PeerConnectionClient.instance().clearVideoAccessUnitOwner(uuid);
        PeerConnectionClient.instance().removePlayoutDataCallback(uuid);
        if (!mediaRecorder.isRunning()) {
            return;
        }
        NaxMediaRecorder recorder = mediaRecorder;
        ExecutorManager.getInstance().requestRecordTask(() -> {
            try {
                if (deleteFileAfterStop) {
                    recorder.abortRecording();
                } else {
                    recorder.stopRecording();
                }
            } catch (Exception e) {
                LogUtil.w(TAG, "stop media record async failed: " + e.getLocalizedMessage());
            } finally {
                if (deleteFileAfterStop) {
                    File target = recordFile != null ? recordFile : recorder.getOutputFile();
                    if (target != null && target.exists() && !target.delete()) {
                        LogUtil.w(TAG, "delete interrupted record file fail: " + target.getAbsolutePath());
                    }
                }
            }
        });
    }

    /**
     * Releases the audio payload recorder on the record executor, logging any failure.
     */
    private void stopAudioPayloadRecordAsync() {
        NaxAudioPayloadRecorder recorder = audioPayloadRecorder;
        ExecutorManager.getInstance().requestRecordTask(() -> {
            try {
                recorder.release();
            } catch (Exception e) {
                LogUtil.w(TAG, "stop audio payload record async failed: " + e.getLocalizedMessage());
            }
        });
    }

    @Nullable
    private File buildRecordThumbnail(@Nullable File mediaFile) {
        if (null == mediaFile || !mediaFile.exists()) {
            return null;
        }
        Bitmap frame = null;
        FileOutputStream fos = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mediaFile.getAbsolutePath());
            frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                frame = retriever.getFrameAtTime(-1);
            }
            if (frame == null) {
                LogUtil.w(TAG, "build record thumbnail failed: no frame, durationMs="
                        + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        + " width=" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        + " height=" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        + " path=" + mediaFile.getAbsolutePath());
                return null;
            }

            File thumbnailPath = new File(Config.VideoThumbnailPath);
            // A failed mkdirs is only logged; the FileOutputStream then throws, and null is
            // returned.
            if (!thumbnailPath.exists() && !thumbnailPath.mkdirs()) {
                LogUtil.w(TAG, "create thumbnail path fail");
            }
            String thumbnailName = !TextUtils.isEmpty(recordBaseName)
                    ? recordBaseName
                    : stripExtension(mediaFile.getName());
            File thumbnailFile = new File(thumbnailPath, thumbnailName + ".jpg");

            fos = new FileOutputStream(thumbnailFile, false);
            frame.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            return thumbnailFile;
        } catch (Exception e) {
            LogUtil.w(TAG, "build record thumbnail failed: " + e.getLocalizedMessage());
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            if (frame != null && !frame.isRecycled()) {
                frame.recycle();
            }
        }
    }

    /**
     * Cuts at the last dot: "a.b.mp4" gives "a.b". A name whose only dot is at index 0 is returned
     * unchanged, and an empty or null name gives "".
     */
    private String stripExtension(@Nullable String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        int extensionIndex = fileName.lastIndexOf('.');
        if (extensionIndex <= 0) {
            return fileName;
        }
        return fileName.substring(0, extensionIndex);
    }

    /**
     * Re-encodes the full-height recording into the final file with a full-width crop. The height
     * is at least 2, so top 360 and crop 720 give "crop=iw:720:0:360". On success the temporary
     * file is deleted and the listener gets the thumbnail file, not the video. On failure the
     * temporary file is deleted and "Record fail" is reported.
     */
    private void finishCroppedRecord(@Nullable File fullFile, @Nullable File finalFile, @Nullable NaxFileToolsListener listener) {
        if (fullFile == null || finalFile == null || !fullFile.exists()) {
            if (listener != null) {
                listener.onNaxFileFailure("Record fail");
            }
            return;
        }

        if (finalFile.exists() && !finalFile.delete()) {
            LogUtil.w(TAG, "delete previous cropped record failed: " + finalFile.getAbsolutePath());
        }

        // The crop values are read now, when the command is built, not when FFmpeg finishes.
        String cropFilter = "crop=iw:" + Math.max(2, recordCropHeight) + ":0:" + Math.max(0, recordCropTop);
        String[] command = new String[]{
                "-i", fullFile.getAbsolutePath(),
                "-vf", cropFilter,
                "-c:v", "libx264",
                "-pix_fmt", "yuv420p",
                "-c:a", "aac",
                "-b:a", "128k",
                "-y", finalFile.getAbsolutePath()
        };
        FFmpegKit.executeWithArgumentsAsync(command, session -> {
            // Success needs a success return code and a non-empty output file; the follow-up work
            // moves to the record executor.
            if (ReturnCode.isSuccess(session.getReturnCode()) && finalFile.exists() && finalFile.length() != 0) {
                ExecutorManager.getInstance().requestRecordTask(() -> {
                    if (fullFile.exists() && !fullFile.delete()) {
                        LogUtil.w(TAG, "delete full record temp failed: " + fullFile.getAbsolutePath());
                    }
                    File thumbnailFile = buildRecordThumbnail(finalFile);
                    if (listener != null) {
                        if (thumbnailFile != null) {
                            listener.onNaxFileSuccess(thumbnailFile);
                        } else {
                            listener.onNaxFileFailure("Record fail");
                        }
                    }
                });
                return;
            }

            LogUtil.w(TAG, "crop record failed: " + session.getFailStackTrace());
            if (fullFile.exists() && !fullFile.delete()) {
                LogUtil.w(TAG, "delete failed cropped temp record: " + fullFile.getAbsolutePath());
            }
            if (listener != null) {
                listener.onNaxFileFailure("Record fail");
            }
        });
    }

    public void setTypeParams(String type) {
        this.type = Integer.parseInt(type);
    }

    /**
     * The uuid under which this view's surface and callbacks are registered with
     * PeerConnectionClient.
     */
    public String getVideoSurfaceKey() {
        return uuid;
    }

    /**
     * The listener is stored first so every failure below can report to it; on success nothing is
     * reported until stopRecordMediaFile. Cropped mode records "<stamp>_full.mp4" at 1280 x
     * max(1440, top + crop), which is 1280x1440 for top 360 and crop 720. Otherwise it uses the
     * measured frame size, then the view size, then 1280x720.
     */
    public void startRecordMediaFile(String devId, String path, NaxFileToolsListener listener) {
        naxFileToolsListener = listener;
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)) {
            LogUtil.d(TAG, "非法参数");
            if (null != naxFileToolsListener) {
                naxFileToolsListener.onNaxFileFailure("Record fail");
            }
            return;
        }

        if (!this.devId.equals(devId)) {
            LogUtil.d(TAG, "设备号不匹配");
            if (null != naxFileToolsListener) {
                naxFileToolsListener.onNaxFileFailure("Record fail");
            }
            return;
        }

        File directory = new File(path);
        // A failed mkdirs is only logged; the recorder start then fails and "Record fail" is
        // reported.
        if (!directory.exists() && !directory.mkdirs()) {
            LogUtil.w(TAG, "create record path fail");
        }

        SimpleDateFormat formatter = new SimpleDateFormat(FMT_DATE_TIME, Locale.getDefault());
        Date currentDate = new Date(System.currentTimeMillis());
        String formattedDate = formatter.format(currentDate);

        try {
            String finalFilePath = new File(directory, formattedDate + ".mp4").getAbsolutePath();
            fileFullPathName = isRecordCropped()
                    ? new File(directory, formattedDate + "_full.mp4").getAbsolutePath()
                    : finalFilePath;
            recordFinalPathName = finalFilePath;
            recordBaseName = formattedDate;
            int frameWidth = videoFrameWidth;
            int frameHeight = videoFrameHeight;
            if (isRecordCropped()) {
                frameWidth = DEFAULT_SNAPSHOT_WIDTH;
                frameHeight = Math.max(DEFAULT_SNAPSHOT_HEIGHT * 2, recordCropTop + recordCropHeight);
            } else if (frameWidth <= 0 || frameHeight <= 0) {
                frameWidth = remoteSurfaceView == null ? 0 : remoteSurfaceView.getWidth();
                frameHeight = remoteSurfaceView == null ? 0 : remoteSurfaceView.getHeight();
            }
            if (frameWidth <= 0 || frameHeight <= 0) {
                frameWidth = DEFAULT_SNAPSHOT_WIDTH;
                frameHeight = DEFAULT_SNAPSHOT_HEIGHT;
                LogUtil.w(TAG, "开始录制媒体文件异常: 视频尺寸无效, 使用默认值 "
                        + frameWidth + "x" + frameHeight);
            }
            // The chosen size overwrites the measured frame size, so later snapshots on the
            // software path use it too.
            videoFrameWidth = frameWidth;
            videoFrameHeight = frameHeight;
            recordSourceWidth = frameWidth;
            recordSourceHeight = frameHeight;
            int videoWidth = frameWidth;
            int videoHeight = frameHeight;
            if (startMediaRecord(fileFullPathName, videoWidth, videoHeight)) {
                return;
            } else {
                fileFullPathName = "";
                recordBaseName = "";
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "开始录制媒体文件异常: " + e.getLocalizedMessage());
        }
        if (null != naxFileToolsListener) {
            naxFileToolsListener.onNaxFileFailure("Record fail");
        }
    }

    /**
     * Both file paths are resolved before stopping, because the fields are cleared afterwards.
     * Cropped recordings finish asynchronously in finishCroppedRecord, which keeps its own
     * reference to the listener. The field is cleared at the end either way.
     */
    public void stopRecordMediaFile(String devId) {
        if (TextUtils.isEmpty(devId)) {
            LogUtil.d(TAG, "非法参数");
            if (null != naxFileToolsListener) {
                naxFileToolsListener.onNaxFileFailure("Record fail");
            }
            return;
        }
        if (!this.devId.equals(devId)) {
            LogUtil.d(TAG, "设备号不匹配");
            if (null != naxFileToolsListener) {
                naxFileToolsListener.onNaxFileFailure("Record fail");
            }
            return;
        }

        File fullFile = TextUtils.isEmpty(fileFullPathName) ? null : new File(fileFullPathName);
        // Without a separate final path the recorded file itself is the final file.
        File finalFile = TextUtils.isEmpty(recordFinalPathName) ? fullFile : new File(recordFinalPathName);
        boolean isFileSaved = stopMediaRecord();
        if (isFileSaved && naxFileToolsListener != null) {
            if (isRecordCropped()) {
                finishCroppedRecord(fullFile, finalFile, naxFileToolsListener);
            } else {
                // The thumbnail is built on the calling thread here. If it cannot be built,
                // a failure is reported.
                File thumbnailFile = buildRecordThumbnail(fullFile);
                if (thumbnailFile != null) {
                    naxFileToolsListener.onNaxFileSuccess(thumbnailFile);
                } else {
                    LogUtil.w(TAG, "record thumbnail unavailable: " + (fullFile == null ? "" : fullFile.getAbsolutePath()));
                    naxFileToolsListener.onNaxFileFailure("Record fail");
                }
            }
        } else if (!isFileSaved && naxFileToolsListener != null) {
            naxFileToolsListener.onNaxFileFailure("Record fail");
        }
        // State is cleared on every path that reaches here, so the next startRecordMediaFile
        // begins fresh.
        fileFullPathName = "";
        recordBaseName = "";
        recordFinalPathName = "";
        naxFileToolsListener = null;
    }
}
