/*
 * Renders one remote WebRTC video track into a uni-app native view and exposes JS methods that
 * record it or save a JPEG snapshot. Frames reach onFrame from the track found by the trackId
 * attribute. In ROI mode they are cropped to the last rectangle given to onRoiData before display,
 * while the recorder always gets the uncropped frame. Recording audio comes from the shared
 * client's playout callback, registered only while recording. Both client callbacks are keyed by
 * this instance's random uuid, so destroy can unregister them. The record and snapshot methods
 * answer through a code/msg object and reject a devId that differs from the attribute.
 */
package com.syrerix.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.webrtc.EglBaseHelper;
import com.syrerix.webrtc.NaxMediaRecorder;
import com.syrerix.webrtc.PeerConnectionClient;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Acts as the track's VideoSink and as the client's playout-audio and ROI listener, so all three
 * data flows land on this one object.
 */
public class NaxWebRTCComponent extends UniComponent<SurfaceViewRenderer> implements VideoSink,
    PeerConnectionClient.INaxRtcPlayoutData,
    PeerConnectionClient.INaxRtcRoiDataChannel {
    private static final String TAG = "jsLog";
    private SurfaceViewRenderer remoteSurfaceView;
    /**
     * One recorder per component, started by startRecordMediaFile and stopped by
     * stopRecordMediaFile or destroy.
     */
    private final NaxMediaRecorder mediaRecorder = new NaxMediaRecorder();
    /**
     * Set by addEvent; gates the rendererLoaded event in the frame listener installed by
     * initComponentHostView.
     */
    private boolean rendererLoaded = false;
    /**
     * Random per instance and used as the key for the ROI and playout registrations, so several
     * components can share the singleton client without removing each other's entries.
     */
    private final String uuid = UUID.randomUUID().toString();
    private String trackId;
    private String devId;
    //0-裸流，1-ROI流
    private int type;

    /**
     * Last ROI rectangle and the frame size it was measured in, as given to onRoiData; all stay 0
     * until the first call.
     */
    private double roiW;
    private double roiH;
    private double roiX1;
    private double roiY1;
    private double roiX2;
    private double roiY2;
    /**
     * Size of the most recent incoming buffer, used as the recording size when
     * startRecordMediaFile runs; both are 0 before the first frame.
     */
    private int videoFrameWidth;
    private int videoFrameHeight;

    public NaxWebRTCComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        // Registered before the attributes are read, so ROI data can arrive as soon as the
        // component exists; destroy removes it by the same uuid.
        PeerConnectionClient.instance().addRoiDataCallback(uuid, this);
        AbsAttr absAttr = basicComponentData.getAttrs();
        if (absAttr.containsKey("devId")) {
            this.devId = (String) absAttr.get("devId");
        }
        if (absAttr.containsKey("trackId")) {
            this.trackId = (String) absAttr.get("trackId");
        }
        if (absAttr.containsKey("type")) {
            // The attribute is read as a String, so a non-numeric value throws
            // NumberFormatException from the constructor; any nonzero type takes the ROI path in
            // onFrame.
            this.type = Integer.parseInt((String) absAttr.get("type"));
        }
    }

    @Override
    public void addEvent(String type) {
        // Any event registration, whatever its type, enables the rendererLoaded event.
        this.rendererLoaded = true;
        super.addEvent(type);
    }

    @Override
    public void destroy() {
        PeerConnectionClient instance = PeerConnectionClient.instance();
        // Detaches from the track first, so no further onFrame calls reach the renderer after it
        // is released below.
        VideoTrack remoteVideoTrack = instance.getRemoteVideoTrack(trackId);
        if (remoteVideoTrack != null) {
            remoteVideoTrack.removeSink(this);
        }
        // Stopping also removes the playout callback, so audio stops flowing into the recorder.
        this.stopMediaRecord(devId);
        remoteSurfaceView.release();
        instance.removeRoiDataCallback(uuid);
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        final VideoFrame remoteFrame;
        VideoFrame.Buffer buffer = videoFrame.getBuffer();
        // Updated on every frame in both modes, before any cropping.
        videoFrameWidth = buffer.getWidth();
        videoFrameHeight = buffer.getHeight();
        if (this.type == 0) {
            remoteFrame = videoFrame;
        } else {
            long timestampNs = videoFrame.getTimestampNs();
            int rotation = videoFrame.getRotation();
            // ROI coordinates are scaled from roiW x roiH space to buffer pixels. Example: ROI
            // space 1920x1080 with corners (480,270) and (1440,810) on a 1280x720 buffer gives
            // w=960, h=540, cropX = 480/1920*1280 = 320, cropY = 270/1080*720 = 180, outWidth =
            // 960/1.5 - 1 = 639, outHeight = 540/1.5 - 1 = 359.
            int w = (int) (roiX2 - roiX1);
            int h = (int) (roiY2 - roiY1);
            // A zero-sized buffer skips scaling and keeps the raw ROI coordinate.
            int cropX = (int) (buffer.getWidth() == 0 ? roiX1 : roiX1 / roiW * buffer.getWidth());
            int cropY = (int) (buffer.getHeight() == 0 ? roiY1 : roiY1 / roiH * buffer.getHeight());
            int outWidth = w;
            int outHeight = h;
            // ROI坐标换算为缓冲区坐标
            if (buffer.getWidth() != 0) {
                outWidth = (int) (w / (roiW / buffer.getWidth()) - 1);
            }
            if (buffer.getHeight() != 0) {
                outHeight = (int) (h / (roiH / buffer.getHeight()) - 1);
            }
            // Before any ROI data all six values are 0, so 0/0 gives NaN, which the int casts turn
            // into 0; outWidth is then 0 and the full frame is used. The example above passes,
            // since 639 <= 1280 - 320 and 359 <= 720 - 180.
            if (cropX < 0 || cropY < 0 || outWidth <= 0 || outHeight <= 0
                    || outWidth > buffer.getWidth() - cropX || outHeight > buffer.getHeight() - cropY) {
                // ROI区域不在缓冲区范围内，使用完整帧
                remoteFrame = videoFrame;
            } else {
                // Crop size equals output size, so the region is cut out without rescaling; the
                // new frame keeps the source rotation and timestamp.
                VideoFrame.Buffer videoBuffer = buffer.cropAndScale(cropX, cropY, outWidth, outHeight, outWidth, outHeight);
                remoteFrame = new VideoFrame(videoBuffer, rotation, timestampNs);
            }
        }
        //渲染到surfaceview
        this.remoteSurfaceView.onFrame(remoteFrame);
        //添加到媒体文件
        if (this.mediaRecorder.isRunning()) {
            // The recorder receives the original uncropped frame, so ROI mode changes only what is
            // displayed.
            this.mediaRecorder.recordVideoData(videoFrame);
        }
        // Only a frame built here is released; the incoming frame belongs to the caller.
        if (remoteFrame != videoFrame) {
            remoteFrame.release();
        }
    }

    @Override
    public void onPlayoutData(int sampleRate, int channelCount, int bitPerSample, byte[] data) {
        // Arrives only between startMediaRecord and stopMediaRecord; the format arguments are not
        // passed on to the recorder.
        this.mediaRecorder.recordAudioData(data);
    }

    @Override
    public void onRoiData(int w, int h, int x1, int y1, int x2, int y2) {
        // Stored as doubles so the scaling in onFrame divides in floating point.
        this.roiW = w;
        this.roiH = h;
        this.roiX1 = x1;
        this.roiY1 = y1;
        this.roiX2 = x2;
        this.roiY2 = y2;
    }

    @UniJSMethod(uiThread = false)
    public void setTypeParams(JSONObject options) {
        // A missing key or a null value leaves the mode unchanged; a new mode applies from the
        // next frame.
        if (!options.containsKey(KEY_TYPE)) {
            return;
        }
        Integer type = options.getInteger(KEY_TYPE);
        if (type != null) {
            this.type = type;
        }
    }

    @UniJSMethod(uiThread = false)
    public void bindOnVideoFrameSize(JSONObject options, UniJSCallback callback) {
    }

    public void startMediaRecord(String file, int width, int height) {
        // A refused start surfaces as an exception that startRecordMediaFile's catch turns into
        // code -1, and the playout callback is added only after the recorder is running.
        if (!this.mediaRecorder.startRecording(file, width, height)) {
            throw new IllegalStateException("start recording failed: " + file);
        }
        PeerConnectionClient.instance().addPlayoutDataCallback(uuid, this);
    }

    @UniJSMethod(uiThread = false)
    public void startRecordMediaFile(JSONObject params, UniJSCallback jsCallback) {
        // Both devId and path are required and devId must equal the component's attribute; each
        // rejection answers code -1.
        String paramDevId = params.getString(KEY_DEV_ID);
        String paramFilePath = params.getString(KEY_PATH);
        if (TextUtils.isEmpty(paramDevId) || TextUtils.isEmpty(paramFilePath)) {
            UniLogUtils.d(TAG, "");
            if (jsCallback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, -1);
                result.put(KEY_MSG, "");
                jsCallback.invoke(result);
            }
            return;
        }
        if (!devId.equals(paramDevId)) {
            UniLogUtils.d(TAG, "设备号不匹配");
            if (jsCallback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, -1);
                result.put(KEY_MSG, "设备号不匹配");
                jsCallback.invoke(result);
            }
            return;
        }
        int dirIndex = paramFilePath.lastIndexOf('/');
        String pathname = paramFilePath.substring(0, dirIndex);
        try {
            // Uses the size of the last received frame; any exception, including the
            // IllegalStateException from startMediaRecord, answers code -1 with its message.
            this.startMediaRecord(paramFilePath, videoFrameWidth, videoFrameHeight);
            if (jsCallback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, 0);
                result.put(KEY_MSG, "");
                jsCallback.invoke(result);
            }
            return;
        } catch (Exception e) {
            UniLogUtils.w(TAG, "开始录制媒体文件异常: " + e.getLocalizedMessage());
            if (jsCallback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, -1);
                result.put(KEY_MSG, e.getLocalizedMessage());
                jsCallback.invoke(result);
            }
            return;
        }
    }

    public void stopMediaRecord(String paramFilePath) {
        // The callback is removed before the recorder stops, so no audio is pushed into a stopped
        // recorder.
        PeerConnectionClient.instance().removePlayoutDataCallback(uuid);
        this.mediaRecorder.stopRecording();
    }

    @UniJSMethod(uiThread = false)
    public void stopRecordMediaFile(JSONObject params, UniJSCallback jsCallback) {
        // Same devId checks as startRecordMediaFile, but no path is needed; success answers code
        // 0.
        String paramDevId = params.getString(KEY_DEV_ID);
        if (TextUtils.isEmpty(paramDevId)) {
            UniLogUtils.d(TAG, "");
            if (jsCallback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, -1);
                result.put(KEY_MSG, "");
                jsCallback.invoke(result);
            }
            return;
        }
        if (!devId.equals(paramDevId)) {
            UniLogUtils.d(TAG, "设备号不匹配");
            if (jsCallback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, -1);
                result.put(KEY_MSG, "设备号不匹配");
                jsCallback.invoke(result);
            }
            return;
        }
        this.stopMediaRecord(paramDevId);
        if (jsCallback != null) {
            JSONObject result = new JSONObject();
            result.put(KEY_CODE, 0);
            result.put(KEY_MSG, "");
            jsCallback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = false)
    public void takeLastScreenShotFrame(JSONObject params, UniJSCallback jsCallback) {
        String paramDevId = params.getString(KEY_DEV_ID);
        String paramFilePath = params.getString(KEY_PATH);
        if (TextUtils.isEmpty(paramDevId) || TextUtils.isEmpty(paramFilePath)) {
            UniLogUtils.d(TAG, "");
            if (jsCallback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, -1);
                result.put(KEY_MSG, "");
                jsCallback.invoke(result);
            }
            return;
        }
        if (!devId.equals(paramDevId)) {
            UniLogUtils.d(TAG, "设备号不匹配");
            if (jsCallback != null) {
                JSONObject result = new JSONObject();
                result.put(KEY_CODE, -1);
                result.put(KEY_MSG, "设备号不匹配");
                jsCallback.invoke(result);
            }
            return;
        }
        // EglRenderer calls a frame listener once, for the next frame rendered after this call, at
        // full scale (1f) on the renderer thread, so the callback answers only when another frame
        // is drawn.
        remoteSurfaceView.addFrameListener(new EglRenderer.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // An empty JPEG at quality 100 answers code -2.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] data = baos.toByteArray();
                if (data.length == 0) {
                    if (jsCallback != null) {
                        JSONObject result = new JSONObject();
                        result.put(KEY_CODE, -2);
                        result.put(KEY_MSG, "");
                        jsCallback.invoke(result);
                    }
                    return;
                }
                try {
                    // An existing file is deleted and rewritten; a write failure answers -3 with
                    // the exception message, and success answers 0.
                    File file = new File(paramFilePath);
                    if (file.exists()){
                        file.delete();
                    }
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(data);
                    }
                } catch (IOException e) {
                    UniLogUtils.d(TAG, "take last screenshot fail:" + e.getLocalizedMessage());
                    if (jsCallback != null) {
                        JSONObject result = new JSONObject();
                        result.put(KEY_CODE, -3);
                        result.put(KEY_MSG, e.getLocalizedMessage());
                        jsCallback.invoke(result);
                    }
                    return;
                }
                if (jsCallback != null) {
                    JSONObject result = new JSONObject();
                    result.put(KEY_CODE, 0);
                    result.put(KEY_MSG, "");
                    jsCallback.invoke(result);
                }
            }
        },1f);
    }

    @Override
    protected SurfaceViewRenderer initComponentHostView(@NonNull Context context) {
        UniLogUtils.d(TAG, "");
        final EglBase.Context eglContext = EglBaseHelper.getSharedEglBase().getEglBaseContext();
        remoteSurfaceView = new SurfaceViewRenderer(context);
        // The renderer is initialized here, before the track sink is added at the end of this
        // method, so no frame arrives at an uninitialized view.
        remoteSurfaceView.init(eglContext, null);
        remoteSurfaceView.setKeepScreenOn(true);
        // Runs once, on the first frame rendered after this point; if addEvent has not run by
        // then, it returns and no rendererLoaded event is sent for this view.
        remoteSurfaceView.addFrameListener(new EglRenderer.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap) {
                if (!rendererLoaded) {
                    return;
                }
                int frameWidth = bitmap.getWidth();
                int frameHeight = bitmap.getHeight();
                UniLogUtils.d(TAG, "trackId=" + trackId + " frameWidth=" + frameWidth + " frameHeight=" + frameHeight);
                final Map<String, Object> params = new HashMap<>();
                Map<String, Object> detail = new HashMap<>();
                detail.put("", frameWidth);
                detail.put("", frameHeight);
                params.put("detail", detail);
                // The listener runs on the renderer thread, so the event is posted to the UI
                // thread of the instance's context, which is cast to Activity.
                Activity activity = (Activity) NaxWebRTCComponent.this.mUniSDKInstance.getContext();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NaxWebRTCComponent.this.fireEvent("rendererLoaded", params);
                    }
                });
            }
        }, 1.0f);
        final PeerConnectionClient instance = PeerConnectionClient.instance();
        // If no track exists yet for trackId, no sink is added and this view receives no frames;
        // destroy uses the same lookup to detach.
        VideoTrack remoteVideoTrack = instance.getRemoteVideoTrack(trackId);
        if (remoteVideoTrack != null) {
            remoteVideoTrack.addSink(this);
        }
        return remoteSurfaceView;
    }

    /**
     * Keys of the result object given to the JS callbacks: code 0 on success and negative on
     * failure, with msg carrying detail.
     */
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
    private static final String KEY_DEV_ID = "devId";
    private static final String KEY_PATH = "path";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TRACK_ID = "trackId";
}
