/*
 * Bridges device playback data into a local FIFO that the video view reads, and reports player
 * events and progress through EventBus. setDeviceMessageCallback registers a listener with the RTC
 * engine, and both stream-data callbacks go through handlePlaybackMediaStreamData. That method
 * passes every packet to the caller and writes it to the FIFO only while writing is allowed. reset
 * closes and reopens the FIFO, hands its input stream to the view, then allows writing; stop,
 * prepareForStreamSwitch and releasePlayer stop writing. streamDataLock guards the gate, the
 * generation counter, fileSeq, isApMode and the FIFO streams.
 */
package com.syrerix.common.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.MessageBackBean;
import com.syrerix.common.util.LogUtil;
import com.syrerix.media.NaxPlayer;
import com.syrerix.media.player.IMediaPlayer;
import com.syrerix.rtc.ISyrerixPlaybackListener;
import com.syrerix.rtc.SyrerixRtcEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * jsLog: 回放模块
 */
public class NaxMediaView2 {
    private static final String TAG = "jsLog";

    private Context context;
    private RtspVideoView videoView;
    /**
     * Message code handled by ControlHandler; reset starts the progress loop with it and
     * releasePlayer removes it.
     */
    private static final int MSG_UPDATE_SEEK = 10086;

    /**
     * Scale of the progress value: position 30000 with duration 120000 gives 30000 * 100 / 120000
     * = 25.
     */
    private static final int MAX_SEEK = 100;
    private static final int METHOD_BASE = 20000;
    private static final int METHOD_ERROR = METHOD_BASE + 1;
    private static final int METHOD_FILENAME_LIST = METHOD_BASE + 2;
    /**
     * Put in the "method" field of the JSON handed to the listener for playback messages, giving
     * 20003.
     */
    private static final int METHOD_MESSAGE = METHOD_BASE + 3;

    /**
     * Both streams are opened on the same FIFO path: the output side receives device packets, and
     * the input side is handed to the video view as its source.
     */
    private FileInputStream fifoInputStream;
    private FileOutputStream fifoOutputStream;
    /**
     * Set only after nativeOpenFiFo succeeds, so closeLocalFifo still closes the native FIFO when
     * the Java streams failed to open.
     */
    private boolean localFifoOpened;
    /**
     * -1 disables filtering; otherwise, outside AP mode, packets whose seq differs from this value
     * are not written.
     */
    private short fileSeq;
    private boolean isApMode;
    private final Object streamDataLock = new Object();
    /**
     * Gate for FIFO writes, set true only at the end of reset when the generation and streams are
     * still the ones that reset created.
     */
    private boolean acceptingStreamData;
    /**
     * Incremented by stop, prepareForStreamSwitch, releasePlayer and reset, so work that captured
     * an older value can tell it is stale.
     */
    private long streamGeneration;

    /**
     * Set to null in releasePlayer, so a reset after release does not restart the progress loop.
     */
    private ControlHandler controlHandler = new ControlHandler();

    /**
     * Installs the same four listeners that restoreDefaultPlayerListeners reapplies, and starts
     * with fileSeq -1 so no packet is filtered.
     */
    public NaxMediaView2(Context context, RtspVideoView videoView) {
        this.context = context;
        this.videoView = videoView;
        this.videoView.setOnErrorListener(errorListener);
        this.videoView.setOnInfoListener(infoListener);
        this.videoView.setOnPreparedListener(preparedListener);
        this.videoView.setOnCompletionListener(completionListener);
        this.videoView.toggleAspectRatio();
        this.isApMode = false;
        this.fileSeq = -1;
    }

    /**
     * Clears the fields before closing, so readers under streamDataLock see null at once. Close
     * failures are only logged. The output stream is closed first, then the input stream, then the
     * native FIFO.
     */
    private void closeLocalFifo() {
        FileInputStream inputStream = fifoInputStream;
        FileOutputStream outputStream = fifoOutputStream;
        boolean closeNative = localFifoOpened;
        fifoInputStream = null;
        fifoOutputStream = null;
        localFifoOpened = false;
        // Returns early only when no Java stream and no native FIFO is open.
        if (inputStream == null && outputStream == null && !closeNative) {
            LogUtil.d(TAG, "fifo文件输入或输出流对象为null");
            return;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "关闭fifo输出流失败:" + e.getLocalizedMessage());
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "关闭fifo输入流失败:" + e.getLocalizedMessage());
            }
        }
        if (closeNative) {
            NaxPlayer.getInstance().nativeCloseFiFo();
        }
    }

    /**
     * An IOException is logged and swallowed, so a write to a broken or closed FIFO just drops
     * that packet.
     */
    private void feedOutputFileStreams(FileOutputStream streamToFeed, byte[] remoteData) {
        if (streamToFeed != null) {
            try {
                streamToFeed.write(remoteData);
            } catch (IOException e) {
                LogUtil.e(TAG, "写入文件流失败:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Null data is ignored. Any other packet reaches the callback, whether or not it is written to
     * the FIFO.
     */
    private void handlePlaybackMediaStreamData(INaxPlaybackListener callback, String devId, byte[] data, short seq, Integer backId, Integer otherId) {
        if (data == null) {
            return;
        }
        if (callback != null) {
            callback.onDevicePlaybackMediaStreamData(devId, data, seq, backId, otherId);
        }
        FileOutputStream targetStream;
        synchronized (streamDataLock) {
            if (!acceptingStreamData) {
                return;
            }
            // With fileSeq 5, a packet with seq 6 is dropped; in AP mode, or with fileSeq -1,
            // every packet passes.
            if (!isApMode && this.fileSeq != -1 && seq != this.fileSeq) {
                LogUtil.d(TAG, String.format(Locale.getDefault(), "回放流数据:设备fileSeq[%d]与客户端fileSeq[%d]不匹配", seq, this.fileSeq));
                return;
            }
            // The stream is read under the lock, but the write happens after the lock is released,
            // so a slow FIFO write does not block stop or reset. A stream closed in between makes
            // the write fail and get logged.
            targetStream = fifoOutputStream;
        }
        feedOutputFileStreams(targetStream, data);
    }

    /**
     * A Number becomes an int, so a Long or Double value is narrowed (a Double is truncated); any
     * other value, including null, is returned unchanged.
     */
    private static Object normalizeDateValue(Object dateValue) {
        return dateValue instanceof Number ? ((Number) dateValue).intValue() : dateValue;
    }

    /**
     * The FIFO lives in the app data directory, and an old file is deleted first. If the native
     * open fails, both streams stay null and localFifoOpened stays false, so reset takes its
     * delayed branch.
     */
    private void openLocalFifo() {
        closeLocalFifo();
        String avi_fifoPath = context.getApplicationInfo().dataDir + File.separator + "fifo_avi";
        File aviFifoFile = new File(avi_fifoPath);
        if (aviFifoFile.exists()) {
            if (!aviFifoFile.delete()) {
                Log.w(TAG, "delete() fail");
            }
        }
        if (!NaxPlayer.getInstance().nativeOpenFiFo(avi_fifoPath)) {
            LogUtil.e(TAG, "创建AVI_FIFO失败");
            return;
        }
        localFifoOpened = true;
        File fifoFile = new File(avi_fifoPath);
        try {
            fifoInputStream = new FileInputStream(fifoFile);
            fifoOutputStream = new FileOutputStream(fifoFile);
        } catch (IOException e) {
            LogUtil.e(TAG, "打开流失败:" + e.getLocalizedMessage());
            // If either stream fails to open, this releases whatever was opened, including the
            // native FIFO.
            closeLocalFifo();
        }
    }

    private class ControlHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_SEEK) {
                updateProgress();
                // Each handled message schedules the next one 1000 ms later, so a single message
                // keeps the loop running until it is removed.
                sendMessageDelayed(obtainMessage(MSG_UPDATE_SEEK), 1000);
            }
        }
    }

    /**
     * Position is clamped to duration, and progress stays 0 while duration is not positive.
     * EventBus code 104 carries progress as method, duration as msg and the clamped position as
     * code.
     */
    private int updateProgress() {
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        int progress = 0;
        if (duration > 0) {
            if (position > duration) {
                position = duration;
            }
            progress = position * MAX_SEEK / duration;
        }
        int progressBuffered = videoView.getBufferPercentage();

        JSONObject msgObject = new JSONObject();
        msgObject.put("position", position);
        msgObject.put("percent", progressBuffered);
        msgObject.put("duration", duration);

        MessageBackBean bean = new MessageBackBean();
        bean.setMethod(progress);
        bean.setMsg(String.valueOf(duration));
        bean.setCode(position);
        EventBus.getDefault().post(new AnyEventType("event_device_play_MessageCallback", 104, bean));
        return position;
    }

    /**
     * Reports player errors as EventBus code 100, with what as method and extra as msg, and
     * returns false.
     */
    private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer videoPlayer, int what, int extra) {
            LogUtil.d(TAG, "native-onError()-->what=" + what + ",extra=" + extra);
            JSONObject msgObject = new JSONObject();
            msgObject.put("what", what);
            msgObject.put("extra", extra);

            MessageBackBean bean = new MessageBackBean();
            bean.setMethod(what);
            bean.setMsg(String.valueOf(extra));
            EventBus.getDefault().post(new AnyEventType("event_device_play_MessageCallback", 100, bean));
            return false;
        }
    };

    /**
     * Reports player info as code 101 in the same layout as errors, and returns true.
     */
    private final IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer videoPlayer, int what, int extra) {
            LogUtil.d(TAG, "native-onInfo()-->what=" + what + ",extra=" + extra);
            JSONObject msgObject = new JSONObject();
            msgObject.put("what", what);
            msgObject.put("extra", extra);

            MessageBackBean bean = new MessageBackBean();
            bean.setMethod(what);
            bean.setMsg(String.valueOf(extra));
            EventBus.getDefault().post(new AnyEventType("event_device_play_MessageCallback", 101, bean));
            return true;
        }
    };

    /**
     * Posts code 102 with an empty bean once the player is prepared.
     */
    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer videoPlayer) {
            LogUtil.d(TAG, "native-onPrepared()-->");
            MessageBackBean bean = new MessageBackBean();
            EventBus.getDefault().post(new AnyEventType("event_device_play_MessageCallback", 102, bean));
        }
    };

    /**
     * Posts code 103 with an empty bean when playback completes.
     */
    private final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer videoPlayer) {
            LogUtil.d(TAG, "native-onCompletion()-->播放完毕");
            MessageBackBean bean = new MessageBackBean();
            EventBus.getDefault().post(new AnyEventType("event_device_play_MessageCallback", 103, bean));
        }
    };

    public boolean isPlaybackRequested() {
        return videoView.isPlaybackRequested();
    }

    public void pause() {
        LogUtil.d(TAG, "native-ijkplayer pause");
        videoView.pause();
    }

    /**
     * Closes the gate and bumps the generation before the view switches, so packets from the old
     * stream are not written and a pending delayed attach from reset does nothing.
     */
    public void prepareForStreamSwitch() {
        LogUtil.d(TAG, "native-切换回放流，停止接收旧流数据");
        synchronized (streamDataLock) {
            acceptingStreamData = false;
            streamGeneration++;
        }
        videoView.prepareForStreamSwitch();
    }

    /**
     * The FIFO is closed under the lock, so a packet handler gets either the old stream or null.
     * Nulling the handler keeps later resets from restarting progress updates.
     */
    public void releasePlayer() {
        LogUtil.d(TAG, "native-ijkplayer releasePlayer");
        synchronized (streamDataLock) {
            acceptingStreamData = false;
            streamGeneration++;
            closeLocalFifo();
        }
        videoView.release(true);
        if (controlHandler != null) {
            controlHandler.removeMessages(MSG_UPDATE_SEEK);
            controlHandler = null;
        }
    }

    /**
     * Runs in order: close the gate, store the new filter, close the old FIFO, restart the view,
     * open a new FIFO, attach its input stream, then reopen the gate.
     */
    public void reset(short fileSeq, boolean isApMode) {
        LogUtil.d(TAG, "native-ijkplayer reset");
        final long resetGeneration;
        synchronized (streamDataLock) {
            acceptingStreamData = false;
            // The generation captured here lets the later steps detect a stop, switch, release or
            // newer reset that ran in between.
            resetGeneration = ++streamGeneration;
            this.fileSeq = fileSeq;
            this.isApMode = isApMode;
            closeLocalFifo();
        }
        videoView.stopPlayback();
        videoView.start();
        FileInputStream resetStream;
        synchronized (streamDataLock) {
            openLocalFifo();
            resetStream = fifoInputStream;
        }
        // When no input stream was opened, attaching is retried after 500 ms on the view's thread,
        // but only if the generation is still unchanged.
        if (resetStream == null) {
            videoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FileInputStream delayedStream;
                    synchronized (streamDataLock) {
                        delayedStream = streamGeneration == resetGeneration ? fifoInputStream : null;
                    }
                    if (delayedStream == null) {
                        return;
                    }
                    videoView.setVideoFd(delayedStream);
                    // After the delayed attach, playback starts only if the view reports that
                    // playback was requested.
                    if (videoView.isPlaybackRequested()) {
                        videoView.start();
                    }
                    synchronized (streamDataLock) {
                        // The gate reopens only if no other call bumped the generation, the
                        // attached stream is still current and the output side exists.
                        acceptingStreamData = streamGeneration == resetGeneration
                                && fifoInputStream == delayedStream
                                && fifoOutputStream != null;
                    }
                }
            }, 500); // 0.5s
        } else {
            videoView.setVideoFd(resetStream);
            videoView.start();
            synchronized (streamDataLock) {
                acceptingStreamData = streamGeneration == resetGeneration
                        && fifoInputStream == resetStream
                        && fifoOutputStream != null;
            }
        }
        // Pending updates are removed before one is sent, so only one progress loop runs at a
        // time.
        if (controlHandler != null) {
            try {
                controlHandler.removeMessages(MSG_UPDATE_SEEK);
            } catch (Exception e) {
            }
            controlHandler.sendEmptyMessage(MSG_UPDATE_SEEK);
        }
    }

    public void restoreDefaultPlayerListeners() {
        videoView.setOnErrorListener(errorListener);
        videoView.setOnInfoListener(infoListener);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
    }

    public void seekTo(int sec) {
        LogUtil.d(TAG, "native-ijkplayer set position:" + sec);
        videoView.seekTo(sec);
    }

    /**
     * Wraps the caller's listener for this device. Errors and file-name lists are passed straight
     * on, and both stream-data overloads share the FIFO path; the three-argument one passes null
     * ids.
     */
    public void setDeviceMessageCallback(String devId, INaxPlaybackListener INaxPlaybackListener) {
        SyrerixRtcEngine.instance().setPlaybackListener(devId, new ISyrerixPlaybackListener() {

            @Override
            public void onDevicePlaybackError(int errorCode) {
                INaxPlaybackListener.onDevicePlaybackError(errorCode);
            }

            @Override
            public void onDevicePlaybackFileNameList(String date, List<String> list) {
                LogUtil.i(TAG, "收到文件名列表 日期：" + date);
                LogUtil.i(TAG, "收到文件名列表 列表：" + list);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("date", date);
                jsonObject.put("list", list);
                jsonObject.put("method", METHOD_FILENAME_LIST);
                INaxPlaybackListener.onDevicePlaybackFileNameList(date, list);
            }

            @Override
            public void onDevicePlaybackMediaStreamData(String devId, byte[] remoteData, short seq) {
                handlePlaybackMediaStreamData(INaxPlaybackListener, devId, remoteData, seq, null, null);
            }

            @Override
            public void onDevicePlaybackMessage(Map<String, Object> paramsMap, String devId) {
                // Copies the params map, rebuilds "dates" as a fastjson array from an org.json
                // array, an Iterable or a Java array, and leaves it empty for any other type or
                // null. devId and method overwrite any keys of the same name.
                JSONObject jsonObject = new JSONObject(paramsMap);
                if (paramsMap.containsKey("dates")) {
                    JSONArray dateList = new JSONArray();
                    Object datesObject = paramsMap.get("dates");
                    if (datesObject instanceof org.json.JSONArray) {
                        org.json.JSONArray datesArray = (org.json.JSONArray) datesObject;
                        for (int i = 0; i < datesArray.length(); i++) {
                            dateList.add(normalizeDateValue(datesArray.opt(i)));
                        }
                    } else if (datesObject instanceof Iterable) {
                        for (Object dateValue : (Iterable<?>) datesObject) {
                            dateList.add(normalizeDateValue(dateValue));
                        }
                    } else if (datesObject != null && datesObject.getClass().isArray()) {
                        int length = Array.getLength(datesObject);
                        for (int i = 0; i < length; i++) {
                            dateList.add(normalizeDateValue(Array.get(datesObject, i)));
                        }
                    }
                    jsonObject.put("dates", dateList);
                }
                jsonObject.put("devId", devId);
                jsonObject.put("method", METHOD_MESSAGE);
                INaxPlaybackListener.onDevicePlaybackMessage(jsonObject, devId);
            }

            @Override
            public void onDevicePlaybackMediaStreamData(String devId, byte[] remoteData, short seq, Integer backId, Integer otherId) {
                handlePlaybackMediaStreamData(INaxPlaybackListener, devId, remoteData, seq, backId, otherId);
            }
        });
    }

    public void setPlaybackMuted(boolean muted) {
        videoView.setPlaybackMuted(muted);
    }

    public void start() {
        LogUtil.d(TAG, "native-ijkplayer start");
        videoView.start();
    }

    /**
     * Stops writing and bumps the generation but leaves the FIFO open; the next reset or
     * releasePlayer closes it.
     */
    public void stop() {
        LogUtil.d(TAG, "native-ijkplayer stop");
        synchronized (streamDataLock) {
            acceptingStreamData = false;
            streamGeneration++;
        }
        videoView.stopPlayback();
    }
}
