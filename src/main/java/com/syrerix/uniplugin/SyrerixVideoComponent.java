/*
 * A uni-app native view component that shows a device's live MJPEG video on a TextureView and
 * offers screenshot, cover and rotation calls to JavaScript. The constructor reads the device id,
 * video size and video type from its attributes. It also registers the component under a random
 * uuid so the native layer can hand it decoded JPEG frames. When the view's surface appears, it
 * binds a native renderer and opens a decoder; after setDisplay subscribes to a device,
 * onMjpegPacket pushes each packet into native code. Each decoded frame returns through
 * onJniMjpegData, which keeps it for screenshots, records it and fires onVideoFrame.
 */
package com.syrerix.uniplugin;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixJni;
import com.syrerix.SyrerixMediaRecorder;
import com.syrerix.rtc.INaxGSensorListener;
import com.syrerix.rtc.ISyrerixVideoData;
import com.syrerix.rtc.SyrerixRtcEngine;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 视频组件
 */
public class SyrerixVideoComponent extends UniComponent<TextureView> implements TextureView.SurfaceTextureListener, ISyrerixVideoData, SyrerixJni.INaxJniMjpegDataCallback {
    private static final String TAG = "jsLog";
    /**
     * Added to the sensor angle before the view is rotated; for example, a sensor angle of 30
     * gives a view rotation of 120 degrees.
     */
    private final static int ROTATE_OFFSET = 90;

    /**
     * 唯一ID
     */
    private final String uuid;

    /**
     * 渲染视图
     */
    private TextureView renderView;

    /**
     * 视频宽度和高度
     */
    private int videoWidth = 640, videoHeight = 480;

    /**
     * 设备id
     */
    private String devId;

    /**
     * 视频类型
     */
    private int videoType;

    /**
     * 视频帧数据
     */
    private byte[] jpgFrameData;

    /**
     * Reads the "params" JSON text for devicesCode and the optional deviceInfo size. It also reads
     * an optional numeric "videoType" string. Any key that is absent leaves its default.
     */
    public SyrerixVideoComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        AbsAttr attr = basicComponentData.getAttrs();
        if (attr.containsKey("params")) {
            String params = (String) attr.get("params");
            UniLogUtils.d(TAG, "native-接收uni-js传过来的参数:" + params);
            JSONObject object = JSONObject.parseObject(params);
            devId = object.getString("devicesCode");
            if (devId != null && devId.length() >= 2) {
                devId.substring(0, 2);
            }
            if (object.containsKey("deviceInfo")) {
                JSONObject deviceInfo = (JSONObject) object.get("deviceInfo");
                // fastjson getIntValue returns 0 for a missing key, so a missing key keeps its
                // 640x480 default instead.
                this.videoWidth = deviceInfo.containsKey("video_send_width") ? deviceInfo.getIntValue("video_send_width") : videoWidth; // 设备本身的分辨率
                this.videoHeight = deviceInfo.containsKey("video_send_height") ? deviceInfo.getIntValue("video_send_height") : videoHeight;
            }
        }
        if (attr.containsKey("videoType")) {
            String videoType = (String) attr.get("videoType");
            UniLogUtils.d(TAG, "native-接收uni-js传过来的参数:" + videoType);
            if (!TextUtils.isEmpty(videoType)) {
                // Integer.parseInt throws NumberFormatException on non-numeric text, so a value
                // like "abc" makes construction fail.
                this.videoType = Integer.parseInt(videoType);
            }
        }
        // The uuid is fixed for the component's life, so later calls to addJniMjpegCallback and
        // removeJniMjpegCallback all use the same key.
        uuid = UUID.randomUUID().toString();
        // Each instance registers under its own random key, and setDisplay re-registers with the
        // same key. destroy removes it.
        SyrerixJni.instance().addJniMjpegCallback(uuid, this);
    }

    @Override
    public void destroy() {
        // The page is closed: the engine and the native layer let go of this component.
        SyrerixJni.instance().removeJniMjpegCallback(uuid);
        // These clear listeners keyed by the devId read in the constructor. setDisplay and
        // setGSensorListen register under the devId from their own params, so the two ids must
        // match for these calls to remove those listeners.
        SyrerixRtcEngine.instance().setVideoPacketListener(devId, null);
        SyrerixRtcEngine.instance().setGSensorListener(devId, null);
        super.destroy();
    }

    @Override
    protected TextureView initComponentHostView(Context context) {
        // Setting the listener here lets the surface callbacks below open and close the native
        // decoder together with the view's surface.
        renderView = new TextureView(context);
        renderView.setSurfaceTextureListener(this);
        return renderView;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Surface surfaceAvailable = new Surface(surface);
        SyrerixJni.instance().nativeBindRenderer(surfaceAvailable);
        // The decoder is opened with the size taken from deviceInfo, which defaults to 640x480.
        // The renderer is bound first so decoded output has a surface to draw on.
        SyrerixJni.instance().nativeOpenLiveStreamVideoDecoder(videoWidth, videoHeight, 15);
        Log.e("Syrerix", "创建视频解码器");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The decoder is closed before the renderer is unbound, which is the reverse of the setup
        // order. Returning true lets the TextureView release the SurfaceTexture itself.
        SyrerixJni.instance().nativeCloseLiveStreamVideoDecoder();
        SyrerixJni.instance().nativeUnBindRenderer();
        Log.e("Syrerix", "释放视频解码器");
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /******************************************uni-app 模块方法开始*********************************/
    @UniJSMethod
    public void takeVideoScreenShot() {
        // Copying the field to a local means a frame that arrives in the middle of this call
        // cannot swap the data between the null check and the encoding. Before any frame has
        // arrived, the event carries an empty string. The event has the shape {detail:{devId,
        // data}}.
        UniLogUtils.d(TAG, "native-直播视频截图");
        byte[] frameData = this.jpgFrameData;
        String screenShotBase64 = "";
        if (frameData != null) {
            // Base64.DEFAULT inserts line breaks into long output, unlike the NO_WRAP text
            // written by takeLastScreenShotFrame.
            screenShotBase64 = Base64.encodeToString(frameData, Base64.DEFAULT);
        }
        Map<String, Object> detail = new HashMap<>();
        Map<String, Object> childDetail = new HashMap<>();
        childDetail.put("devId", devId);
        childDetail.put("data", screenShotBase64);
        detail.put("detail", childDetail);
        fireEvent("onScreenShot", detail);
    }

    @UniJSMethod
    public void takeLastScreenShotFrame(JSONObject params, UniJSCallback callback) {
        // The callback receives code -1 if devId or path is empty, -2 if no frame has been decoded
        // yet, -3 with the exception message on an I/O error, and 0 on success.
        String devId = params.getString("devId");
        String path = params.getString("path");
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)) {
            UniLogUtils.d(TAG, "非法参数");
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("msg", "非法参数");
                callback.invoke(result);
            }
            return;
        }
        byte[] frameData = this.jpgFrameData;
        if (frameData == null) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", -2);
                result.put("msg", "数据不合法");
                callback.invoke(result);
            }
            return;
        }
        try {
            // With Base64.NO_WRAP the file gets one line of Base64 text with no line breaks. It
            // holds encoded text, not raw JPEG bytes.
            byte[] base64 = Base64.encode(frameData, Base64.NO_WRAP);
            File file = new File(path);
            // The old file is deleted first because "rw" mode opens an existing file without
            // truncating it. Without the delete, a shorter new text would leave old trailing bytes
            // after it.
            if (file.exists()) {
                file.delete();
            }
            RandomAccessFile rf = new RandomAccessFile(file, "rw");
            try {
                rf.seek(0);
                rf.write(base64);
            } finally {
                // Closing in finally releases the file handle even when the write throws. The
                // IOException then reaches the catch below.
                rf.close();
            }
        } catch (IOException e) {
            UniLogUtils.d(TAG, "take last screenshot fail:" + e.getLocalizedMessage());
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", -3);
                result.put("msg", e.getLocalizedMessage());
                callback.invoke(result);
            }
            return;
        }
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("msg", "获取直播流截图成功");
            callback.invoke(result);
        }
    }

    /**
     * 设置video容器
     */
    @UniJSMethod
    public void setDisplay(JSONObject params, UniJSCallback callback) {
        UniLogUtils.d(TAG, "native-setDisplay");
        String devId = params.getString("devId");
        // Clearing every registered callback, including those of other instances, before re-adding
        // this one means only the component that last called setDisplay receives decoded frames.
        // The callback always gets code 0.
        SyrerixJni.instance().removeAllJniMjpegCallbacks();
        SyrerixJni.instance().addJniMjpegCallback(uuid, this);
        SyrerixRtcEngine.instance().setVideoPacketListener(devId, this);
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            callback.invoke(result);
        }
    }

    /**
     * 设置视频封面
     *
     * @param params 参数
     */
    @UniJSMethod
    public void setCover(JSONObject params) {
        UniLogUtils.d(TAG, "native-setCover");
        String devId = params.getString("devId");
        String coverBase64 = params.getString("cover");
        int camId = params.getIntValue("camId");
        // The cover bytes go through the same native push as live packets, so the cover image is
        // decoded and drawn by the bound renderer.
        byte[] data = Base64.decode(coverBase64, Base64.DEFAULT);
        SyrerixJni.instance().nativePushLiveVideoData(data);
    }

    /**
     * 计算角度(承载容器)
     */
    @UniJSMethod
    public void setGSensorListen(JSONObject params, UniJSCallback callback) {
        // The callback receives code -1 for an empty devId and -2 before the host view exists.
        // Otherwise it receives code 0 once the listener is registered.
        UniLogUtils.d(TAG, "native-setGSensorListen");
        final String devId = params.getString("devId");
        if (TextUtils.isEmpty(devId)) {
            UniLogUtils.d(TAG, "非法参数");
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("msg", "非法参数");
                callback.invoke(result);
            }
            return;
        }
        if (renderView == null) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", -2);
                result.put("msg", "渲染器实例未初始化");
                callback.invoke(result);
            }
            return;
        }
        SyrerixRtcEngine.instance().setGSensorListener(devId, new INaxGSensorListener() {
            @Override
            public void onDataCallback(int gX, int gY, int gZ, double gSensorAngle) {
                // Sensor data may arrive on a thread other than the UI thread, so the rotation is
                // posted to the main looper, since view properties must change on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The view reference is checked again inside the posted task because the
                        // task runs later than the sensor callback.
                        if (renderView == null) {
                            return;
                        }
                        renderView.setRotation((float) (gSensorAngle + ROTATE_OFFSET));
                    }
                });
            }
        });
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("msg", "");
            callback.invoke(result);
        }
    }

    /******************************************uni-app 模块方法结束*********************************/
    /**
     * Mjpeg包回调
     */
    @Override
    public void onMjpegPacket(String Id, byte[] data) {
        // Every packet from the engine is forwarded to the native decoder. The Id argument is not
        // used, so only the device chosen in setDisplay feeds this component.
        SyrerixJni.instance().nativePushLiveVideoData(data);
    }

    @Override
    public void onJniMjpegData(byte[] jpegData) {
        // This replaces the latest frame that both screenshot methods read. Each decoded frame is
        // also handed to the recorder, whatever its own state is.
        jpgFrameData = jpegData;
        SyrerixMediaRecorder.instance().recordVideoData(jpegData);

        long timestamp = System.currentTimeMillis();

        JSONObject params = new JSONObject();
        params.put("devId", devId);
        params.put("timestamp", timestamp);

        if (mUniSDKInstance != null) {
            // A global onVideoFrame event fires for each decoded frame, carrying devId and the
            // time in milliseconds at which the frame reached this callback.
            mUniSDKInstance.fireGlobalEventCallback("onVideoFrame", params);
        }
    }
}
