/*
 * Wraps a native media library: the create calls return a long handle that is passed back to the
 * matching push, pull and delete calls for pitch/tempo processing and noise suppression. Other
 * native entry points open muxers, decoders and a Surface renderer, and a few thin Java methods
 * delegate to them. Incoming MJPEG and PCM buffers arrive through jniCallbackMJPEGData and
 * jniCallbackPcmData, which forward them to registered listeners. All of this is reached through
 * one lazily created instance.
 */
package com.syrerix;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * so库的NDK BRIDGE
 *
 */
@SuppressWarnings({"unused", "MismatchedJniSignature", "RedundantSuppression", "SameParameterValue"})
public class SyrerixJni {

    static {
        // Runs once when the class is initialized; if the library cannot be loaded, loadLibrary
        // throws UnsatisfiedLinkError, the class fails to initialize, and no native method here
        // can be reached.
        System.loadLibrary("naxplayer");

    }

    //创建激动音频处理SoundTouch
    public native long newSoundTouchInstance(int sampleRate, int channels,
                                             float pitch, double rate,
                                             double tempo);

    //销毁激动音频处理SoundTouch
    public native void deleteSoundTouchInstance(long instance);

    //推送需要激动音频处理SoundTouch pcm原始数据
    public native void pushSoundTouchData(long instance, byte[] data);

    //提取pcm的激动数据
    public native byte[] pullSoundTouchData(long instance);

    //创建噪音处理
    public native long createNoiseSuppressHandle(int maxProbability);

    //销毁噪音处理
    public native void destroyNoiseSuppress(long instance);

    //pcm噪音处理
    public native byte[] noiseSuppress(long instance, byte[] pcm);

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //录屏Muxer
    public native int nativeOpenMuxer(String fullFilePath, String fileName, double sampleRate, int bits, int channel,
                                      int frameCount, int width, int height, double fps, boolean noAudio);

    public native void nativeCloseMuxer();

    //推送视频帧
    public native void nativePushMjpegFrameToMuxer(byte[] data);

    //推送音频帧
    public native void nativePushG711FrameToMuxer(byte[] data);

    //录像Remuxer
    public native int nativeOpenRemuxer(String fullFilePath);

    public native void nativeCloseRemuxer();

    //实时音视频解码器
    public native void nativeOpenLiveStreamVideoDecoder(int screenCatType, int screenUse, int mirrorCatUse);

    public native void nativeCloseLiveStreamVideoDecoder();

    public native void nativeOpenLiveStreamAudioDecoder(int sampleRate, int bitRate, int channelNum);

    public native void nativeCloseLiveStreamAudioDecoder();

    //绑定OpenGlRender
    public native void nativeBindRenderer(Surface surface);

    public native void nativeUnBindRenderer();

    //推送实时音视频数据
    public native void nativePushLiveVideoData(byte[] videoFrameData);

    public native void nativePushLiveAudioData(byte[] aacData, int dataNum);

    //实时音视频录制
    public native boolean nativeOpenFiFo(String fileFullPath);

    public native void nativeCloseFiFo();

    // Returns the native result unchanged, so a false value comes straight from the native side.
    public boolean openAviFifo(String fileFullPath) {
        return nativeOpenFiFo(fileFullPath);
    }

    public void closeAviFifo() {
        nativeCloseFiFo();
    }

    //本地AVI录像: 打开文件后设置音视频参数, 再逐帧写入
    public int openAviOutputFile(String fullFilePath) {
        // Passes the native status code through untouched.
        return nativeOpenRemuxer(fullFilePath);
    }

    public void closeAviOutputFile() {
        nativeCloseRemuxer();
    }

    public native void setAviVideoParams(int width, int height, int fps);

    public native void setAviAudioParams(int channel, int sampleRate, int bits);

    public native void writeMjpegData(byte[] data);

    public native void writePcmData(byte[] data);

    //测试: 在绑定的Surface上画一帧, 渲染帧率, RGB24转YUV420
    public native void testDrawBitmap(Bitmap bitmap);

    public native int testGetFps();

    public native void testConvertRgb24ToYuv420(byte[] rgb24, int width, int height, byte[] yuv420);

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //单例
    private static SyrerixJni mInstance = null;

    // Creates the shared instance on first use, rechecking under the class lock before
    // constructing it.
    public static SyrerixJni instance() {
        if (mInstance == null) {
            synchronized (SyrerixJni.class) {
                if (mInstance == null) {
                    mInstance = new SyrerixJni();
                }
            }
        }

        return mInstance;
    }

    // Private, so instance() is the only way to get an object.
    private SyrerixJni() {
    }

    //MJPEG数据回调
    public interface INaxJniMjpegDataCallback {
        void onJniMjpegData(byte[] mjpegData);
    }

    // Keyed by a caller-chosen string, so each key holds at most one MJPEG listener; the map may
    // also hold null values, which dispatch skips.
    private final Map<String, INaxJniMjpegDataCallback> jniMjpegCallbacks = Collections.synchronizedMap(new HashMap<>());

    // After this call the key maps to the new callback, replacing any earlier one.
    public void addJniMjpegCallback(String key, INaxJniMjpegDataCallback callback) {
        jniMjpegCallbacks.remove(key);
        jniMjpegCallbacks.put(key, callback);
    }

    // Removing a key that was never added does nothing.
    public void removeJniMjpegCallback(String key) {
        if (!jniMjpegCallbacks.containsKey(key)) {
            return;
        }

        jniMjpegCallbacks.remove(key);
    }

    public void removeAllJniMjpegCallbacks() {
        jniMjpegCallbacks.clear();
    }

    // Reads the addition buffer as little-endian: one leading byte is skipped, then a 4-byte frame
    // length. For example, the bytes 0x00 0x10 0x00 0x00 0x00 give length 16, so data must be
    // exactly 16 bytes or the frame is dropped. A length of 0 disables the check, and an addition
    // shorter than 5 bytes is logged and dropped.
    @SuppressWarnings("unused")
    public void jniCallbackMJPEGData(byte[] data, byte[] addition) {
        try {
            ByteBuffer extraBuffer = ByteBuffer.wrap(addition);
            extraBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // 跳过首字节, 其后为帧长度
            extraBuffer.get();
            int len1 = extraBuffer.getInt();
            if (len1 != 0 && data.length != len1) {
                // 非法帧数据
                return;
            }
        } catch (BufferUnderflowException ex) {
            Log.w("Syrerix", "jni回调jpg帧附加数据为空");
            return;
        }
        List<INaxJniMjpegDataCallback> callbacks;
        // Iterating a synchronized map's values requires holding its lock; copying them first lets
        // listeners run without the lock and add or remove registrations during dispatch.
        synchronized (jniMjpegCallbacks) {
            callbacks = new ArrayList<>(jniMjpegCallbacks.values());
        }
        for (INaxJniMjpegDataCallback callback : callbacks) {
            if (callback != null) {
                callback.onJniMjpegData(data);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //PCM数据回调
    public interface INaxJniPcmDataCallback {
        void onJniPcmData(byte[] data);
    }

    // Only one PCM listener is kept at a time.
    private INaxJniPcmDataCallback jniPcmDataCallback = null;

    // The key is ignored: each call replaces the current listener, and passing null stops PCM
    // delivery.
    public void addJniPcmCallback(String key, INaxJniPcmDataCallback jniPcmDataCallback) {
        this.jniPcmDataCallback = jniPcmDataCallback;
    }

    @SuppressWarnings("unused")
    public void jniCallbackPcmData(byte[] data) {
        // Reads the field once, so a concurrent replacement cannot turn it null between the check
        // and the call.
        INaxJniPcmDataCallback callback = jniPcmDataCallback;
        if (callback != null) {
            callback.onJniPcmData(data);
        }
    }
}
