/*
 * Shows one device's live video in a uni-app TextureView, turning each frame by the latest
 * G-sensor angle, and gives JS methods for decoding, recording and screenshots. The constructor
 * reads the device id, video size, frame rate, track id and rotation from the component
 * attributes. initComponentHostView registers the shared player for the device's packets, and
 * setDisplay registers this component for decoded frames. Each RGBA frame reaches onVideoFrame and
 * is posted to the main thread. There it is drawn onto a Surface that exists only between
 * onSurfaceTextureAvailable and onSurfaceTextureDestroyed, using the angle fields that the
 * G-sensor callback writes. destroy undoes these registrations.
 */
package com.syrerix.uniplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.media.NaxPlayer;
import com.syrerix.rtc.INaxGSensorListener;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.video.SmoothRotator;
import com.taobao.weex.utils.WXLogUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as both the surface listener of its own TextureView and the frame callback registered with
 * the player for videoTrackId, so surface state and frame delivery meet in the same fields.
 */
public class NaxRotateVideoComponent extends UniComponent<TextureView> implements TextureView.SurfaceTextureListener, NaxPlayer.INaxVideoFrameCallback {
    private static final String FMT_DATE_TIME = "yyyyMMddHHmmss";
    private static final String TAG = "jsLog";
    private static final String ENDOSCOPE = "5e";

    /**
     * Degrees added to every drawn rotation, so an angle of 0 draws the frame turned a quarter
     * turn.
     */
    private static final int ROTATE_OFFSET = 90;

    private String devId;
    private int videoTrackId;
    private int videoType;
    private int videoWidth = 480;
    private int videoHeight = 480;
    private int videoFps = 15;
    /**
     * Passed unchanged to openVideoDecoder; set only from the "rotate" attribute.
     */
    private float rotate = 0.0f;
    private boolean oldEndoscope = false;
    /**
     * One player instance, obtained once and used by every method here, including registration and
     * removal of the frame callback.
     */
    private final NaxPlayer playerRef = NaxPlayer.getInstance();

    private TextureView renderView;
    private Surface surface;
    private int surfaceWidth;
    private int surfaceHeight;
    private Handler mainHandler;
    private SmoothRotator smoothRotator;
    /**
     * Latest G-sensor angle accepted by the listener in setGSensorListen; read by each posted
     * draw.
     */
    private double angle;
    /**
     * Angle used by the previous RGBA draw; both the draw and the sensor filter measure against
     * it.
     */
    private double oldAngle;
    /**
     * Base name of the current recording, set by openRecordHandle and reported by
     * closeRecordHandle; null until a recording is opened.
     */
    private String fileName;


    private int nunL = 0;
    private long local;
    private int num = 0;

    public NaxRotateVideoComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        smoothRotator = new SmoothRotator();

        AbsAttr attr = basicComponentData.getAttrs();

        // The "params" attribute is a JSON string; without it devId stays null, and the listener
        // calls made with devId later get null.
        if (attr.containsKey("params")) {
            String params = (String) attr.get("params");
            WXLogUtils.d(TAG, "native-接收uni-js传过来的参数:" + params);
            JSONObject paramsJson = JSON.parseObject(params);
            devId = paramsJson.getString("devicesCode");

            if (devId != null && devId.length() >= 2) {
                String deviceTypeCode = devId.substring(0, 2);
            }
            if (paramsJson.containsKey("deviceInfo")) {
                JSONObject deviceInfo = (JSONObject) paramsJson.get("deviceInfo");
                // fastjson's getIntValue yields 0 for a missing key, so a missing key keeps its
                // 480/480/15 default instead.
                videoWidth = deviceInfo.containsKey("video_send_width") ? deviceInfo.getIntValue("video_send_width") : videoWidth;
                videoHeight = deviceInfo.containsKey("video_send_height") ? deviceInfo.getIntValue("video_send_height") : videoHeight;
                videoFps = deviceInfo.containsKey("video_send_fps") ? deviceInfo.getIntValue("video_send_fps") : videoFps;
            }
        }

        if (attr.containsKey("videoType")) {
            String videoTypeStr = (String) attr.get("videoType");
            WXLogUtils.d(TAG, "native-接收uni-js传过来的参数:" + videoTypeStr);
            if (!TextUtils.isEmpty(videoTypeStr)) {
                // Integer.parseInt throws NumberFormatException here for a non-numeric string,
                // which fails construction; the same holds for the track id and for rotate below.
                videoType = Integer.parseInt(videoTypeStr);
            }
        }

        if (attr.containsKey("videoTrackId")) {
            String videoTrackIdStr = (String) attr.get("videoTrackId");
            if (!TextUtils.isEmpty(videoTrackIdStr)) {
                videoTrackId = Integer.parseInt(videoTrackIdStr);
            }
        }

        if (attr.containsKey("rotate")) {
            String rotateStr = (String) attr.get("rotate");
            if (!TextUtils.isEmpty(rotateStr)) {
                rotate = Float.parseFloat(rotateStr);
            }
        }
    }

    /**
     * Draws an encoded image (used for the cover) scaled to fill the whole surface, with no
     * clearing and no rotation.
     */
    private void postJpegToRender(byte[] data) {
        // mainHandler exists only while the surface is available, so images sent before that or
        // after destruction are dropped.
        if (mainHandler == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because the surface can be destroyed between
                // posting and running.
                if (surface == null) {
                    return;
                }

                if (surfaceWidth == 0 || surfaceHeight == 0) {
                    WXLogUtils.d(TAG, String.format(Locale.getDefault(), "surfaceWidth == %d, surfaceHeight == %d", surfaceWidth, surfaceHeight));
                    return;
                }

                // Returns null for bytes that cannot be decoded; the frame is then skipped without
                // drawing.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    return;
                }
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawBitmap(
                        Bitmap.createScaledBitmap(bitmap, surfaceWidth, surfaceHeight, true),
                        0, 0, null
                );
                surface.unlockCanvasAndPost(canvas);
            }
        });
    }

    /**
     * Turns a raw RGBA buffer of width*height*4 bytes into a bitmap, stretches it to the surface
     * size and draws it rotated about the surface centre.
     */
    private void postRGBAToRender(final int width, final int height, byte[] data) {
        if (mainHandler == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "角度 angle 设置成功-----------" + angle);
                if (surface == null) {
                    return;
                }

                if (surfaceWidth == 0 || surfaceHeight == 0) {
                    WXLogUtils.d(TAG, String.format(Locale.getDefault(), "surfaceWidth == %d, surfaceHeight == %d", surfaceWidth, surfaceHeight));
                    return;
                }

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // copyPixelsFromBuffer needs at least width*height*4 bytes; a shorter buffer makes
                // it throw on the main thread.
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
                bitmap = Bitmap.createScaledBitmap(bitmap, surfaceWidth, surfaceHeight, true);
                Canvas canvas = surface.lockCanvas(null);
                // Clears first because the rotated bitmap does not cover the corners, which would
                // otherwise keep the previous frame.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                // shortest-turn deviation from the last drawn angle
                double deviation = (angle - oldAngle + 180.0) % 360.0 - 180.0;
                // Example: oldAngle 10 and angle 350 give (350-10+180)%360-180 = -20, so target
                // -10, the same direction as 350 reached by a small turn.
                double targetAngle = oldAngle + deviation;
                canvas.save();
                // Moves the origin to the surface centre, rotates, then shifts back by half the
                // bitmap so it turns about its own centre.
                canvas.translate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
                canvas.rotate((float) (targetAngle + ROTATE_OFFSET));
                canvas.translate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
                canvas.drawBitmap(bitmap, 0, 0, null);
                canvas.restore();
                surface.unlockCanvasAndPost(canvas);
                // Stores the raw angle, not targetAngle, so the next deviation and the sensor
                // filter both compare against the sensor's value.
                oldAngle = angle;
            }
        });
    }


    /**
     * Stops muxing first, then takes a frame shot as thumbnail; Base64.DEFAULT inserts line breaks
     * into the thumbnail text.
     */
    @UniJSMethod(uiThread = false)
    public void closeRecordHandle(UniJSCallback callback) {
        NaxPlayer.getInstance().stopMux();
        String thumbnail = "";
        byte[] picData = NaxPlayer.getInstance().takeVideoFrameShot();
        if (picData != null) {
            thumbnail = Base64.encodeToString(picData, Base64.DEFAULT);
        }

        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", 0);
            data.put("thumbnail", thumbnail);
            // Reports the name from the last openRecordHandle; the extension is sent separately,
            // matching the ".mp4" added in startMux.
            data.put("fileName", fileName); //文件名
            data.put("fileExtension", ".mp4");
            callback.invoke(data);
        }
    }

    @Override
    public TextureView initComponentHostView(@NonNull Context context) {
        // Listens to its own surface so rendering can start and stop with the TextureView's
        // SurfaceTexture.
        renderView = new TextureView(context);
        renderView.setSurfaceTextureListener(this);
        // Routes the device's video packets to the player; frames come back only after setDisplay
        // adds this component as callback.
        SyrerixRtcEngine.instance().setVideoPacketListener(devId, playerRef);
        return renderView;
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        Log.i("Syrerix", String.format(Locale.getDefault(), "Surface width=%d, height=%d", width, height));
        surface = new Surface(surfaceTexture);
        surfaceWidth = width;
        surfaceHeight = height;
        // Created last, so posting begins only once surface and size are set.
        mainHandler = new Handler(Looper.getMainLooper());
        Log.e("Syrerix", "创建视频解码器");
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        // Later draws scale to the new size; draws already posted read the fields when they run.
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        Log.e("Syrerix", "释放视频解码器");
        // Cleared before the surface is released so no new draws are posted; draws already queued
        // return on the null surface.
        mainHandler = null;
        if (surface != null) {
            surface.release();
        }
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {

    }

    /**
     * Called by the player for every decoded frame; queues the draw, then fires a global
     * "onVideoFrame" event carrying devId and the current time in milliseconds.
     */
    @Override
    public void onVideoFrame(int width, int height, byte[] rgba) {
        postRGBAToRender(width, height, rgba);
        long dateTime = System.currentTimeMillis();

        JSONObject resMap = new JSONObject();
        resMap.put("devId", devId);
        resMap.put("timestamp", dateTime);
        if (mUniSDKInstance!=null) {
            mUniSDKInstance.fireGlobalEventCallback("onVideoFrame", resMap);
        }
    }


    /**
     * Local devId, videoWidth, videoHeight and videoFps shadow the fields, so recording uses the
     * caller's values and leaves live rendering unchanged.
     */
    @UniJSMethod(uiThread = false)
    public void openRecordHandle(JSONObject data) {
        String devId = data.getString("devId");
        String path = data.getString("path");
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)) {
            WXLogUtils.d(TAG, "非法参数");
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            // mkdirs also creates missing parent folders; a failure is logged, but muxing is still
            // started.
            if (!file.mkdirs()) {
                WXLogUtils.w(TAG, "create record path fail");
            }
        }
        // Unlike the constructor, these reads have no fallback, so any absent key passes 0 to
        // startMux.
        int audioChannel = data.getIntValue("audioChannel");
        int audioSampleRate = data.getIntValue("audioSampleRate");
        int audioBits = data.getIntValue("audioBits");
        int videoWidth = data.getIntValue("videoWidth");
        int videoHeight = data.getIntValue("videoHeight");
        int videoFps = data.getIntValue("videoFps");


        //录制文件名
        fileName = new SimpleDateFormat(FMT_DATE_TIME, Locale.getDefault()).format(new Date(System.currentTimeMillis()));

        // Stays 0 when the caller omits it.
        long streamDuration = 0;
        if (data.containsKey("streamDuration")) {
            streamDuration = data.getLongValue("streamDuration");
        }

        //如果是内窥镜旋转画面
        boolean isRotate = false;
        // Rotation in the recording is chosen by the first two characters of devId, compared with
        // ENDOSCOPE.
        String deviceTypeCode = devId.substring(0, 2);
        if (deviceTypeCode.equals(ENDOSCOPE)) {
            isRotate = true;
        }


        NaxPlayer.getInstance().startMux(path, fileName + ".mp4", streamDuration, audioSampleRate, audioBits, audioChannel, 1024, videoWidth, videoHeight, videoFps, isRotate);

    }

    @UniJSMethod(uiThread = true)
    public void openVideoDecoder(JSONObject data, UniJSCallback callback) {
        // Uses the size, frame rate and rotation taken from the attributes in the constructor; the
        // data argument is not read.
        playerRef.openVideoDecoder(videoWidth, videoHeight, videoFps, rotate);
        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("msg", "");
            callback.invoke(res);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setCover(JSONObject data) {
        WXLogUtils.d(TAG, "native-setCover");
        String devId = data.getString("devId");
        String cover = data.getString("cover");
        int camId = data.getIntValue("camId");
        // The cover is Base64 image bytes; it is drawn once and stays on the surface until the
        // next frame draws over it.
        byte[] coverByte = Base64.decode(cover, Base64.DEFAULT);

        postJpegToRender(coverByte);
    }

    @UniJSMethod(uiThread = true)
    public void setDisplay(JSONObject data, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-setDisplay");
        String devId = data.getString("devId");
        // From here on the player calls onVideoFrame for videoTrackId, so rendering starts only
        // after this call.
        playerRef.addMjpegFrameCallback(videoTrackId, this);
        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("code", 0);
            callback.invoke(res);
        }
    }


    @UniJSMethod(uiThread = true)
    public void setGSensorListen(JSONObject data, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-setGSensorListen -------");
        String devId = data.getString("devId");

        // Result codes: -1 for a missing devId, -2 when the host view has not been created yet, 0
        // on success.
        if (TextUtils.isEmpty(devId)) {
            if (callback != null) {
                JSONObject res = new JSONObject();
                res.put("code", -1);
                res.put("msg", "非法参数");
                callback.invoke(res);
            }
            return;
        }

        if (renderView == null) {
            if (callback != null) {
                JSONObject res = new JSONObject();
                res.put("code", -2);
                res.put("msg", "渲染器实例未初始化");
                callback.invoke(res);
            }
            return;
        }

        SyrerixRtcEngine.instance().setGSensorListener(devId, new INaxGSensorListener() {
            @Override
            public void onDataCallback(int events, int repeat, int deltaTime, double angle) {
                // Compares with the last drawn angle, not the last sensor reading.
                double deviation = Math.abs(angle - oldAngle);
                // The field changes when smoothRotator.process returns false or the change is at
                // least 1 degree; NaN also passes, since !(NaN < 1) is true. Example: oldAngle 30,
                // reading 30.5 is taken only if process returns false.
                if (!smoothRotator.process(angle) || !(deviation < 1)) {
                    NaxRotateVideoComponent.this.angle = angle;
                }
                Log.e(TAG, "角度 angle-------" + angle);
            }
        });
        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("msg", "");
            callback.invoke(res);
        }
    }


    /**
     * 获取最后一帧截图
     */
    @UniJSMethod(uiThread = true)
    public void takeLastScreenShotFrame(JSONObject data, UniJSCallback callback) {
        String devId = data.getString("devId");
        String path = data.getString("path");
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)) {
            WXLogUtils.d(TAG, "非法参数");
            if (callback != null) {
                JSONObject res = new JSONObject();
                res.put("code", -1);
                res.put("msg", "非法参数");
                callback.invoke(res);
            }
            return;
        }

        // Result codes: -1 bad arguments, -2 no frame available, -3 write failure, 0 success.
        byte[] picData = playerRef.takeVideoFrameShot();
        if (picData == null) {
            if (callback != null) {
                JSONObject res = new JSONObject();
                res.put("code", -2);
                res.put("msg", "数据不合法");
                callback.invoke(res);
            }
            return;
        }
        try {
            // The file receives Base64 text without line breaks, not raw image bytes.
            byte[] base64 = Base64.encode(picData, Base64.NO_WRAP);
            File file = new File(path);
            // Deleting first means a shorter new image leaves no tail of an older, longer file,
            // because writing at offset 0 does not truncate.
            if (file.exists()) {
                file.delete();
            }

            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                raf.seek(0);
                //写入base64数据
                raf.write(base64);
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            WXLogUtils.d(TAG, "take last screenshot fail:" + e.getLocalizedMessage());
            if (callback != null) {
                JSONObject res = new JSONObject();
                res.put("code", -3);
                res.put("msg", e.getLocalizedMessage());
                callback.invoke(res);
            }
            return;
        }

        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("msg", "获取直播流截图成功");
            callback.invoke(res);
        }

    }

    @UniJSMethod(uiThread = true)
    public void takeVideoScreenShot() {
        // Unlike takeLastScreenShotFrame, this sends the Base64 picture as a component event, not
        // a callback, with empty data when no frame exists.
        WXLogUtils.d(TAG, "native-直播视频截图");

        String pictureB64Data = "";
        byte[] picData = playerRef.takeVideoFrameShot();
        if (picData != null) {
            pictureB64Data = Base64.encodeToString(picData, Base64.DEFAULT);
        }

        Map<String, Object> result = new HashMap<>();

        Map detail = new HashMap();
        detail.put("devId", devId);
        detail.put("data", pictureB64Data);
        result.put("detail", detail);
        // Listeners receive detail.devId and detail.data as event fields.
        this.fireEvent("onScreenShot", result);
    }

    @UniJSMethod(uiThread = true)
    public void closeVideoDecoder(JSONObject params, UniJSCallback callback) {
        // Leaves the frame callback registered; frames stop only if the player stops sending them.
        playerRef.closeVideoDecoder();
        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("msg", "");
            callback.invoke(res);
        }
    }

    @Override
    public void destroy() {
        // The player and the engine let go of the frame callback, packet listener and G-sensor
        // listener.
        playerRef.removeMjpegFrameCallback(videoTrackId, this);
        SyrerixRtcEngine.instance().setVideoPacketListener(devId, null);
        SyrerixRtcEngine.instance().setGSensorListener(devId, null);
        // Runs after the unregistering, so the component is torn down only once nothing holds it
        // as a listener.
        super.destroy();
    }
}
