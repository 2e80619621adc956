/*
 * Embeds a GLSurfaceView in a uni-app page and exposes methods that JavaScript calls to drive a
 * NaxPlayer: opening and closing the video decoder, starting and stopping MP4 recording, and
 * taking frame snapshots. The constructor parses string attributes into size, frame rate, track
 * and rotation fields. initComponentHostView then builds the GL surface with a NaxGLRender for
 * that track and registers the player as the RTC engine's video packet listener for devId.
 * setDisplay adds this component as a frame callback, so each frame fires a global onVideoFrame
 * event, and setGSensorListen rotates the view from sensor tilt. destroy pauses rendering and
 * removes the callback and both engine listeners.
 */
package com.syrerix.uniplugin;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.media.NaxPlayer;
import com.syrerix.rtc.INaxGSensorListener;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.video.NaxGLRender;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the player's frame callback, so onVideoFrame runs only after setDisplay has
 * registered this component under videoTrackId, and stops once destroy removes it.
 */
public class NaxVideoComponent extends UniComponent<GLSurfaceView> implements NaxPlayer.INaxVideoFrameCallback {
      private static final String FMT_DATE_TIME = "yyyyMMddHHmmss";
      private static final String TAG = "jsLog";
      /**
       * Width, height and fps start at 640x480 at 15 fps, may be replaced from params.deviceInfo
       * in the constructor, and are read only by openVideoDecoder.
       */
      private int videoWidth = 640;
      private int videoHeight = 480;
      private int videoFps = 15;
      private String devId;
      /**
       * Set by openRecordHandle and returned by closeRecordHandle, so it stays null if closing
       * comes before any recording was started.
       */
      private String fileName;
      /**
       * Added in degrees to the sensor tilt angle; a tilt of 15.5 gives a view rotation of 105.5.
       */
      private static final int ROTATE_OFFSET = 90;

      /**
       * Keys both the renderer created in initComponentHostView and the frame callback pair added
       * in setDisplay and removed in destroy; it stays 0 when the attribute is absent or empty.
       */
      private int videoTrackId;
      private static final String ENDOSCOPE = "5e";
      private long local;

      /**
       * Stays 0 unless the rotate attribute or a later openVideoDecoder call supplies a value; it
       * is passed to the decoder when it opens.
       */
      private float rotate = 0.0f;
      private int videoType;

      private boolean oldEndoscope = false;

      /**
       * Obtained once when the component is built; the recording methods call
       * NaxPlayer.getInstance() directly instead.
       */
      private final NaxPlayer playerRef = NaxPlayer.getInstance();
      /**
       * Null until initComponentHostView runs; setGSensorListen reports code -2 while it is null.
       */
      private GLSurfaceView renderView;
      private NaxGLRender naxGLRender;
      private int unusedCount = 0;

      /**
       * Attributes arrive as strings and are parsed here, before initComponentHostView reads
       * videoTrackId and devId. A non-numeric videoType, videoTrackId or rotate makes the parse
       * throw.
       */
      public NaxVideoComponent(UniSDKInstance uniSDKInstance, AbsVContainer parent, AbsComponentData componentData) {
            super(uniSDKInstance, parent, componentData);
            AbsAttr attr = componentData.getAttrs();
            if (attr.containsKey("params")) {
                  // params must be a JSON string; the cast fails for any other attribute type, and
                  // malformed JSON makes parseObject throw.
                  String params = (String) attr.get("params");
                  WXLogUtils.d(TAG, "native-接收uni-js传过来的参数:" + params);
                  JSONObject jsonObject = JSON.parseObject(params);
                  // devId may stay null here, and initComponentHostView and destroy then pass null
                  // to the engine.
                  this.devId = jsonObject.getString("devicesCode");
                  if (devId != null && devId.length() >= 2) {
                        String group = devId.substring(0, 2);
                  }
                  if (jsonObject.containsKey("deviceInfo")) {
                        // deviceInfo is taken as a nested object; each of its three keys is
                        // applied on its own, so a partial object overrides only the keys it
                        // holds.
                        JSONObject deviceInfo = (JSONObject) jsonObject.get("deviceInfo");
                        // fastjson's getIntValue yields 0 for a missing key, so a missing key
                        // keeps its 640x480 at 15 fps default instead.
                        videoWidth = deviceInfo.containsKey("video_send_width") ? deviceInfo.getIntValue("video_send_width") : videoWidth;
                        videoHeight = deviceInfo.containsKey("video_send_height") ? deviceInfo.getIntValue("video_send_height") : videoHeight;
                        videoFps = deviceInfo.containsKey("video_send_fps") ? deviceInfo.getIntValue("video_send_fps") : videoFps;
                  }
            }
            if (attr.containsKey("videoType")) {
                  String videoTypeStr = (String) attr.get("videoType");
                  WXLogUtils.d(TAG, "native-接收uni-js传过来的参数:" + videoTypeStr);
                  if (!TextUtils.isEmpty(videoTypeStr)) {
                        this.videoType = Integer.parseInt(videoTypeStr);
                  }
            }
            if (attr.containsKey("videoTrackId")) {
                  String videoTrackIdStr = (String) attr.get("videoTrackId");
                  if (!TextUtils.isEmpty(videoTrackIdStr)) {
                        this.videoTrackId = Integer.parseInt(videoTrackIdStr);
                  }
            }
            if (attr.containsKey("rotate")) {
                  String rotateStr = (String) attr.get("rotate");
                  if (!TextUtils.isEmpty(rotateStr)) {
                        this.rotate = Float.parseFloat(rotateStr);
                  }
            }
      }

      /**
       * 释放录像
       *
       * @param jsCallback js回调
       *
       */
      @UniJSMethod(uiThread = true)
      public void closeRecordHandle(UniJSCallback jsCallback) {
            // Muxing stops before the snapshot is taken, so the thumbnail is the last frame the
            // player holds once recording has ended.
            NaxPlayer.getInstance().stopMux();
            byte[] shot = NaxPlayer.getInstance().takeVideoFrameShot();
            String cover = "";
            if (shot != null) {
                  // Base64.DEFAULT inserts line breaks into the text; when no frame is available
                  // the thumbnail stays an empty string.
                  cover = Base64.encodeToString(shot, Base64.DEFAULT);
            }

            if (jsCallback != null) {
                  JSONObject result = new JSONObject();
                  result.put("code", 0);
                  result.put("thumbnail", cover);
                  // The name has no extension, which is sent separately, and the callback reports
                  // code 0 whatever stopMux did.
                  result.put("fileName", fileName);
                  result.put("fileExtension", ".mp4");
                  jsCallback.invoke(result);
            }
      }


      /**
       * 释放解码器
       *
       * @param jsonObject js传入到view层的参数
       * @param jsCallback js回调
       *
       */
      @UniJSMethod(uiThread = true)
      public void closeVideoDecoder(JSONObject jsonObject, UniJSCallback jsCallback) {
            // The argument object is not read; the callback always reports code 0.
            playerRef.closeVideoDecoder();
            if (null != jsCallback) {
                  JSONObject result = new JSONObject();
                  result.put("code", 0);
                  result.put("msg", "");
                  jsCallback.invoke(result);
            }
      }

      @Override
      public void destroy() {
            // This pairs with renderView.onResume in initComponentHostView and pauses the GL
            // render thread before the component is torn down. The player and the engine then
            // let go of the frame callback, packet listener and G-sensor listener.
            renderView.onPause();
            playerRef.removeMjpegFrameCallback(this.videoTrackId, this);
            SyrerixRtcEngine.instance().setVideoPacketListener(devId, null);
            SyrerixRtcEngine.instance().setGSensorListener(devId, null);
            super.destroy();
      }

      @Override
      public void onVideoFrame(int width, int height, byte[] bytes) {
            // Neither the frame size nor its bytes are forwarded: the event carries only devId and
            // the wall-clock time in milliseconds.
            long timestamp = System.currentTimeMillis();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("devId", this.devId);
            jsonObject.put("timestamp", timestamp);
            if (mUniSDKInstance != null) {
                  // The event goes to every global listener on the instance, not just to this
                  // component, so listeners tell views apart by devId.
                  mUniSDKInstance.fireGlobalEventCallback("onVideoFrame", jsonObject);
            }
      }

      /**
       * 开启录像功能
       *
       * @param jsonObject js传入到view层的参数
       *
       */
      @UniJSMethod(uiThread = true)
      public void openRecordHandle(JSONObject jsonObject) {
            // The devId taken from the argument, not the field, decides the endoscope flag below.
            String devId = jsonObject.getString("devId");
            String filePath = jsonObject.getString("path");
            if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(filePath)) {
                  WXLogUtils.d(TAG, "非法参数");
            } else {
                  File mFile = new File(filePath);
                  if (!mFile.exists()) {
                        // mkdirs also creates any missing parent folders. Failure is only logged,
                        // and startMux is still called with the path.
                        if (!mFile.mkdirs()) {
                              WXLogUtils.w(TAG, "create record path fail");
                        }
                  }
                  // getIntValue yields 0 for any missing key, so omitted audio or video settings
                  // reach startMux as 0.
                  int channelCnt = jsonObject.getIntValue("audioChannel");
                  int sampleRate = jsonObject.getIntValue("audioSampleRate");
                  int bits = jsonObject.getIntValue("audioBits");
                  int width = jsonObject.getIntValue("videoWidth");
                  int height = jsonObject.getIntValue("videoHeight");
                  int fps = jsonObject.getIntValue("videoFps");
                  // The pattern yields a 14-digit name with one-second resolution, so two
                  // recordings started in the same second in the same folder get the same name.
                  fileName = new SimpleDateFormat(FMT_DATE_TIME, Locale.getDefault()).format(new Date(System.currentTimeMillis()));
                  // With no streamDuration key the duration passed on is 0.
                  long duration = jsonObject.containsKey("streamDuration") ? jsonObject.getLongValue("streamDuration") : 0;
                  // devId must have at least two characters here, since substring(0, 2) throws
                  // otherwise; only the first two are compared with ENDOSCOPE.
                  boolean isEndoscope = devId.substring(0, 2).equals(ENDOSCOPE);
                  NaxPlayer.getInstance().startMux(filePath, fileName + ".mp4", duration, sampleRate,
                      bits, channelCnt, 1024, width, height, fps, isEndoscope);
            }
      }

      /**
       * 启动解码器
       *
       * @param jsonObject js传入到view层的参数
       * @param jsCallback js回调
       *
       */
      @UniJSMethod(uiThread = true)
      public void openVideoDecoder(JSONObject jsonObject, UniJSCallback jsCallback) {
            // rotate is optional; when it is absent or empty, the value from the constructor or an
            // earlier call is kept.
            if (jsonObject != null && jsonObject.containsKey("rotate")) {
                  String rotateStr = jsonObject.getString("rotate");
                  if (!TextUtils.isEmpty(rotateStr)) {
                        this.rotate = Float.parseFloat(rotateStr);
                  }
            }
            // Size and frame rate come from the constructor's deviceInfo, not from this call's
            // argument.
            playerRef.openVideoDecoder(videoWidth, videoHeight, videoFps, rotate);
            if (null != jsCallback) {
                  JSONObject result = new JSONObject();
                  result.put("code", 0);
                  result.put("msg", "");
                  jsCallback.invoke(result);
            }
      }

      @UniJSMethod(uiThread = true)
      public void setCover(JSONObject jsonObject) {
            WXLogUtils.d(TAG, "native-setCover");
            String devId = jsonObject.getString("devId");
            String cover = jsonObject.getString("cover");
            int camId = jsonObject.getIntValue("camId");
            // The cover string is decoded from Base64 and the raw bytes are pushed into the player
            // as packet data.
            byte[] frame = Base64.decode(cover, Base64.DEFAULT);
            playerRef.pushPacketData(frame, 0);
      }

      /**
       * 设置直播流显示、监听以及渲染视频数据的
       *
       * @param jsonObject js传入到view层的参数
       * @param jsCallback js回调
       *
       */
      @UniJSMethod(uiThread = true)
      public void setDisplay(JSONObject jsonObject, UniJSCallback jsCallback) {
            WXLogUtils.d(TAG, "native-setDisplay");
            String devId = jsonObject.getString("devId");
            // renderingTrackId is static, so it is shared by every NaxGLRender and the last
            // setDisplay call decides which track is rendered.
            NaxGLRender.renderingTrackId = this.videoTrackId;

            //加视频帧回调
            playerRef.addMjpegFrameCallback(this.videoTrackId, this);
            if (null != jsCallback) {
                  JSONObject result = new JSONObject();
                  result.put("code", 0);
                  jsCallback.invoke(result);
            }
      }

      @UniJSMethod(uiThread = true)
      public void setGSensorListen(JSONObject jsonObject, UniJSCallback jsCallback) {
            WXLogUtils.d(TAG, "native-setGSensorListen");
            String devId = jsonObject.getString("devId");
            if (TextUtils.isEmpty(devId)) {
                  WXLogUtils.d(TAG, "非法参数");
                  if (jsCallback != null) {
                        JSONObject result = new JSONObject();
                        result.put("code", -1);
                        result.put("msg", "非法参数");
                        jsCallback.invoke(result);
                  }
            } else {
                  // The listener rotates renderView, so it is installed only once the view exists;
                  // otherwise code -2 is returned and nothing is registered.
                  if (renderView == null) {
                        if (jsCallback != null) {
                              JSONObject result = new JSONObject();
                              result.put("code", -2);
                              result.put("msg", "渲染器实例未初始化");
                              jsCallback.invoke(result);
                        }
                  } else {
                        SyrerixRtcEngine.instance().setGSensorListener(devId,
                            new INaxGSensorListener() {
                                  @Override
                                  public void onDataCallback(int coorX, int coorY, int coorZ, double tiltAngle) {
                                        // 旋转视图需在主线程执行
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.post(new Runnable() {
                                              @Override
                                              public void run() {
                                                    // The view is read when the Runnable runs, not when
                                                    // the reading arrived.
                                                    if (renderView == null) {
                                                          return;
                                                    }
                                                    if (null != renderView) {
                                                          // Only tiltAngle is used; for example, a tilt of 30
                                                          // sets a rotation of 120 degrees.
                                                          renderView.setRotation((float) (tiltAngle + ROTATE_OFFSET));
                                                    }
                                              }
                                        });
                                  }
                            });
                        if (jsCallback != null) {
                              JSONObject result = new JSONObject();
                              result.put("code", 0);
                              result.put("msg", "");
                              jsCallback.invoke(result);
                        }
                  }
            }
      }

      /**
       * 截取最后一帧视频，以base64写入指定文件
       *
       * @param jsonObject js传入到view层的参数
       * @param jsCallback 回调
       *
       */
      @UniJSMethod(uiThread = true)
      public void takeLastScreenShotFrame(JSONObject jsonObject, UniJSCallback jsCallback) {
            String devId = jsonObject.getString("devId");
            String path = jsonObject.getString("path");
            if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)) {
                  WXLogUtils.d(TAG, "非法参数");
                  if (jsCallback != null) {
                        JSONObject result = new JSONObject();
                        result.put("code", -1);
                        result.put("msg", "非法参数");
                        jsCallback.invoke(result);
                  }
            } else {
                  // A null result means no frame is available and is reported as code -2 without
                  // touching the file.
                  byte[] data = playerRef.takeVideoFrameShot();
                  if (data == null) {
                        if (jsCallback != null) {
                              JSONObject result = new JSONObject();
                              result.put("code", -2);
                              result.put("msg", "数据不合法");
                              jsCallback.invoke(result);
                        }
                        return;
                  }
                  try {
                        // NO_WRAP writes the image as one line of Base64 text, not as binary image
                        // bytes.
                        byte[] base64 = Base64.encode(data, Base64.NO_WRAP);
                        File mFile = new File(path);
                        // Opening in "rw" mode does not truncate, so the old file is deleted
                        // first; otherwise a shorter new snapshot would leave the old file's
                        // trailing bytes behind it.
                        if (mFile.exists()) {
                              mFile.delete();
                        }
                        RandomAccessFile randomAccessFile = new RandomAccessFile(mFile, "rw");
                        try {
                              randomAccessFile.seek(0);
                              randomAccessFile.write(base64);
                        } finally {
                              // The finally block closes the file even when the write throws, and
                              // that IOException still reaches the catch below.
                              randomAccessFile.close();
                        }
                  } catch (IOException e) {
                        WXLogUtils.d(TAG, "take last screenshot fail:" + e.getLocalizedMessage());
                        if (jsCallback != null) {
                              JSONObject result = new JSONObject();
                              result.put("code", -3);
                              result.put("msg", e.getLocalizedMessage());
                              jsCallback.invoke(result);
                        }
                        return;
                  }
                  if (jsCallback != null) {
                        JSONObject result = new JSONObject();
                        result.put("code", 0);
                        result.put("msg", "获取直播流截图成功");
                        jsCallback.invoke(result);
                  }
            }
      }

      /**
       * 截图视频帧回调，回调参数：base64
       */
      @UniJSMethod(uiThread = true)
      public void takeVideoScreenShot() {
            WXLogUtils.d(TAG, "native-直播视频截图");
            // The result goes out as the component event onScreenShot with devId and data in its
            // detail, not through a callback; data is an empty string when no frame exists.
            byte[] shot = playerRef.takeVideoFrameShot();
            String cover = "";
            if (shot != null) {
                  cover = Base64.encodeToString(shot, Base64.DEFAULT);
            }
            Map<String, Object> data = new HashMap<>();
            Map<String, String> detail = new HashMap<>();
            detail.put("devId", devId);
            detail.put("data", cover);
            data.put("detail", detail);
            fireEvent("onScreenShot", data);

      }

      @Override
      public GLSurfaceView initComponentHostView(@NonNull Context context) {
            renderView = new GLSurfaceView(context);
            // An OpenGL ES 2.0 context is requested, and it must be set before setRenderer.
            renderView.setEGLContextClientVersion(2);
            // videoTrackId was already parsed in the constructor, which runs before this method.
            naxGLRender = new NaxGLRender(this.videoTrackId);
            renderView.setRenderer(naxGLRender);
            // This call pairs with renderView.onPause in destroy.
            renderView.onResume();
            // The player receives video packets for devId from here on, before setDisplay has
            // added any frame callback.
            SyrerixRtcEngine.instance().setVideoPacketListener(devId, playerRef);
            return renderView;
      }
}
