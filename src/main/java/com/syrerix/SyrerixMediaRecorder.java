/*
 * Records to a file through the native muxer. startRecord opens the muxer with the NaxRecordInfo
 * settings and starts a background HandlerThread. recordAudioData and recordVideoData queue
 * buffers as messages, and the handler pushes them to the muxer on that thread, filtered by
 * audioEnable and videoEnable. stopRecord drops queued messages, waits for the thread to end, then
 * closes the muxer. The first video buffer of each recording is kept as Base64 for
 * getThumbnailBase64.
 */
package com.syrerix;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

/**
 * 录屏
 *
 */
public class SyrerixMediaRecorder {

    /**
     * audioEnable false is passed to the muxer as noAudio true; the other numeric fields go to
     * nativeOpenMuxer as given.
     */
    public static class NaxRecordInfo {
        // true 内窥
        public boolean isEndoscope;

        public boolean videoEnable;

        public boolean audioEnable;

        public String fullFilePath;

        public String fileName;

        public double sampleRate;

        public int bits;

        public int channel;

        public int frameCount;

        public int width;

        public int height;

        public double fps;
    }

    private static SyrerixMediaRecorder mInstance = null;

    /**
     * Creates the shared recorder on first use, rechecking under the class lock before
     * constructing it.
     */
    public static SyrerixMediaRecorder instance() {
        if (mInstance == null) {
            synchronized (SyrerixMediaRecorder.class) {
                if (mInstance == null) {
                    mInstance = new SyrerixMediaRecorder();
                }
            }
        }

        return mInstance;
    }

    //录制句柄
    private HandlerThread recorderThread;
    private RecorderThreadHandler recorderThreadHandler;
    private NaxRecordInfo recordInfo;
    /**
     * Set only after the thread and handler exist and cleared only after the muxer closes; the
     * data methods return early while it is false.
     */
    private boolean recording;
    private boolean thumbnail;
    private String thumbnailBase64;

    private static final int MSG_RECORDER_AUDIO = 0;
    private static final int MSG_RECORDER_VIDEO = 1;

    /**
     * A second start while recording is ignored, so the first recording's settings stay in effect.
     */
    public synchronized void startRecord(NaxRecordInfo recordInfo) {
        if (recording) {
            return;
        }

        // Resets the thumbnail flag so the first video frame of this recording becomes its
        // thumbnail.
        thumbnail = false;
        this.recordInfo = recordInfo;

        //打开录屏muxer
        SyrerixJni.instance().nativeOpenMuxer(recordInfo.fullFilePath, recordInfo.fileName,
                recordInfo.sampleRate, recordInfo.bits, recordInfo.channel, recordInfo.frameCount,
                recordInfo.width, recordInfo.height, recordInfo.fps, !recordInfo.audioEnable);
        if (recorderThread == null) {
            recorderThread = new HandlerThread("MediaRecorderThread");
            recorderThread.start();
        }

        if (recorderThreadHandler == null) {
            recorderThreadHandler = new RecorderThreadHandler(recorderThread.getLooper());
        }

        // Set last so that data methods queue messages only once the handler is ready.
        recording = true;
    }

    public synchronized void stopRecord() {
        if (!recording) {
            return;
        }

        if (recorderThreadHandler != null) {
            // Discards every frame still queued, so those frames are never written.
            recorderThreadHandler.removeCallbacksAndMessages(null);
            recorderThreadHandler = null;
        }

        if (recorderThread != null) {
            // Joining the thread ensures no handler call can push to the muxer after it is closed
            // below.
            recorderThread.quitSafely();
            try {
                recorderThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the thread reference is still cleared and the muxer
                // still closed.
                Thread.currentThread().interrupt();
            }
            recorderThread = null;
        }

        //关本地录屏muxer
        SyrerixJni.instance().nativeCloseMuxer();
        recording = false;
    }


    public void recordAudioData(byte[] data) {
        if (!recording) {
            return;
        }

        // Copies the field because stopRecord may null it concurrently.
        RecorderThreadHandler handler = recorderThreadHandler;
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_RECORDER_AUDIO;
            // The array is queued by reference, so changes made to it before the handler runs
            // reach the muxer.
            msg.obj = data;
            handler.sendMessage(msg);
        }
    }

    public void recordVideoData(byte[] data) {
        if (!recording) {
            return;
        }

        // Only the first frame per recording is encoded; a null first frame still sets the flag
        // and leaves the earlier thumbnail in place.
        if (!thumbnail) {
            // 生成缩略图
            if (data != null) {
                thumbnailBase64 = Base64.encodeToString(data, Base64.DEFAULT);
            }

            // 截取完毕
            thumbnail = true;
        }

        RecorderThreadHandler handler = recorderThreadHandler;
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = MSG_RECORDER_VIDEO;
            msg.obj = data;
            handler.sendMessage(msg);
        }
    }

    private class RecorderThreadHandler extends Handler {

        public RecorderThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on recorderThread, in the order the messages were queued.
            switch (msg.what) {
                case MSG_RECORDER_AUDIO:
                    byte[] aacData = (byte[]) msg.obj;
                    if (recordInfo != null && recordInfo.audioEnable) {
                        //录音
                        SyrerixJni.instance().nativePushG711FrameToMuxer(aacData);
                    }
                    break;
                case MSG_RECORDER_VIDEO:
                    byte[] jpgData = (byte[]) msg.obj;
                    if (recordInfo != null && recordInfo.videoEnable) {
                        //录像
                        SyrerixJni.instance().nativePushMjpegFrameToMuxer(jpgData);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Null until some recording receives a non-null video frame; afterwards it holds the latest
     * captured thumbnail, even after stopRecord.
     */
    public String getThumbnailBase64() {
        return thumbnailBase64;
    }
}
