/*
 * Renders device playback streams in a video view that reads from a local pipe file. reset closes
 * any old pipe, has NaxPlayer create a fresh fifo under the app data directory, opens an input
 * stream for the view and an output stream kept here, starts the view and begins a once-per-second
 * progress tick. setDeviceMessageCallback registers a listener with the RTC engine. Its
 * stream-data callback writes chunks into the output stream, filtered by fileSeq, and its message,
 * error and file-list callbacks go back to JS tagged with a method code. Player events and
 * progress reach JS as global events, and releasePlayer and destroy stop the tick and close the
 * pipe.
 */
package com.syrerix.uniplugin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixVideoView;
import com.syrerix.media.NaxPlayer;
import com.syrerix.media.player.IMediaPlayer;
import com.syrerix.rtc.ISyrerixPlaybackListener;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.taobao.weex.utils.WXLogUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Hosts a SyrerixVideoView that reads playback data from a local fifo. Stream chunks from the RTC
 * engine are written into that fifo.
 */
public class NaxMediaComponent extends UniComponent<SyrerixVideoView> {
    /**
     * Scale factor that maps position over duration onto 0..100 in updateProgress.
     */
    private static final int MAX_SEEK = 100;

    private static final String TAG = "jsLog";
    private SyrerixVideoView videoView;
    /**
     * When true, every stream chunk is written whatever its fileSeq.
     */
    private boolean isApMode;
    /**
     * The two ends of the same fifo: the view reads the input stream while stream callbacks write
     * the output stream; closeLocalFifo acts only when both are set.
     */
    private FileInputStream fifoInputStream;
    private FileOutputStream fifoOutputStream;
    /**
     * Expected playback file sequence, where -1 accepts any chunk; reset narrows the JS integer
     * with shortValue, so 40000 would be stored as -25536.
     */
    private short fileSeq;



    public NaxMediaComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        super(instance, parent, componentData);

        // attrs.get is cast to String, so params must arrive as a JSON string; a component without
        // the key skips parsing.
        AbsAttr attrs = componentData.getAttrs();
        if (attrs.containsKey("params")) {
            String paramsText = (String) attrs.get("params");
            WXLogUtils.d(TAG, "native-media接收uni-js传过来的参数:" + paramsText);
            JSONObject params = JSON.parseObject(paramsText);
            String devicesCode = params.getString("devicesCode");
        }
        // Starting values: filtering applies outside AP mode, but fileSeq -1 lets every chunk
        // through until reset supplies a sequence.
        this.isApMode = false;
        this.fileSeq = -1;
    }

    private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            WXLogUtils.d(TAG, "native-onError()-->what=" + what + ",extra=" + extra);
            JSONObject eventData = new JSONObject();
            eventData.put("what", what);
            eventData.put("extra", extra);
            mUniSDKInstance.fireGlobalEventCallback("onPlayerError", eventData);
            return false;
        }
    };

    private final IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            WXLogUtils.d(TAG, "native-onInfo()-->what=" + what + ",extra=" + extra);
            JSONObject eventData = new JSONObject();
            eventData.put("what", what);
            eventData.put("extra", extra);
            mUniSDKInstance.fireGlobalEventCallback("onPlayerInfo", eventData);
            return true;
        }
    };

    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            WXLogUtils.d(TAG, "native-onPrepared()-->");
            mUniSDKInstance.fireGlobalEventCallback("onPlayerPrepared", null);
        }
    };

    private final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            WXLogUtils.d(TAG, "native-onCompletion()-->播放完毕");
            mUniSDKInstance.fireGlobalEventCallback("onPlayerCompletion", null);
        }
    };

    @Override
    public void destroy() {
        // The handler is null if releasePlayer already ran; removing the pending tick keeps
        // updateProgress from reaching the view after destroy.
        if (controlHandler != null) {
            controlHandler.removeMessages(MSG_UPDATE_SEEK);
        }
        closeLocalFifo();
        super.destroy();
    }

    @UniJSMethod
    public void pause() {
        WXLogUtils.d(TAG, "native-ijkplayer pause");

        videoView.pause();
    }

    @UniJSMethod
    public void releasePlayer() {
        WXLogUtils.d(TAG, "native-ijkplayer releasePlayer");

        // Once the fifo is closed, later stream callbacks find a null output stream and drop their
        // data instead of writing.
        closeLocalFifo();
        videoView.release(true);

        if (controlHandler != null) {
            controlHandler.removeMessages(MSG_UPDATE_SEEK);

            // Nulling the handler is undone by reset, which creates a new one when it finds null.
            controlHandler = null;
        }
    }

    @UniJSMethod
    public void reset(JSONObject options, UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-ijkplayer reset");

        // Each option changes only when present, so a reset without them keeps the previous mode
        // and fileSeq.
        if (options != null) {
            if (options.containsKey("isApMode")) {
                isApMode = options.getBooleanValue("isApMode");
            }
            if (options.containsKey("fileSeq")) {
                fileSeq = options.getInteger("fileSeq").shortValue();
            }
        }

        closeLocalFifo();

        // Playback stops before the view gets the new input stream; setVideoFd and start then play
        // from the fresh fifo.
        videoView.stopPlayback();

        openLocalFifo();

        videoView.setVideoFd(fifoInputStream);
        videoView.start();

        if (controlHandler == null) {
            controlHandler = new ControlHandler();
        }
        // Removing any pending tick before sending one keeps exactly one one-second chain running;
        // otherwise each reset would add another loop.
        controlHandler.removeMessages(MSG_UPDATE_SEEK);
        controlHandler.sendEmptyMessage(MSG_UPDATE_SEEK);

        // Code 0 is sent right after start is called; readiness comes later through
        // onPlayerPrepared.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", (Object) 0);
            result.put("msg", "player reset success");
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void seekTo(int seek) {
        WXLogUtils.d(TAG, "native-ijkplayer set position:" + seek);

        videoView.seekTo(seek);
    }

    @UniJSMethod
    public void start() {
        WXLogUtils.d(TAG, "native-ijkplayer start");

        videoView.start();
    }

    @UniJSMethod
    public void stop() {
        WXLogUtils.d(TAG, "native-ijkplayer stop");

        videoView.stopPlayback();
    }

    @UniJSMethod(uiThread = false)
    public void setDeviceMessageCallback(JSONObject options, final UniJSCallback callback) {
        // Without devId, the callback receives method -1 once and no listener is registered.
        if (!options.containsKey("devId")) {
            if (callback != null) {
                JSONObject result = new JSONObject();

                result.put("method", -1);
                result.put("msg", "param invalid");

                callback.invoke(result);
            }
            return;
        }
        String devId = options.getString("devId");

        // The listener is registered per devId and writes into whichever fifo this component has
        // open when a chunk arrives.
        SyrerixRtcEngine.instance().setPlaybackListener(devId, new ISyrerixPlaybackListener() {
            @Override
            public void onDevicePlaybackMediaStreamData(String devId, byte[] data, short fileSeq) {
                // 写入fifo文件 触发视频渲染
                if (data != null) {
                    // The fileSeq parameter shadows the field, so the field is read through
                    // NaxMediaComponent.this; with expected sequence 3, a chunk tagged 2 is logged
                    // and dropped while one tagged 3 is written.
                    if (isApMode || -1 == NaxMediaComponent.this.fileSeq || fileSeq == NaxMediaComponent.this.fileSeq) {
                        feedOutputFileStreams(data);
                    } else {
                        WXLogUtils.d(TAG, String.format(Locale.getDefault(),
                                "回放流数据:设备fileSeq[%d]与客户端fileSeq[%d]不匹配", fileSeq, NaxMediaComponent.this.fileSeq));
                    }
                }
            }

            @Override
            public void onDevicePlaybackMessage(Map<String, Object> msg, String devId) {
                // The map is copied into a fastjson object, but dates arrives as an org.json array
                // and is rebuilt as a fastjson array; each element must be an Integer or the cast
                // throws.
                JSONObject result = new JSONObject(msg);
                if (msg.containsKey("dates")) {
                    JSONArray resolutions = new JSONArray();
                    org.json.JSONArray jsonArray = (org.json.JSONArray) msg.get("dates");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Integer value = (Integer) jsonArray.opt(i);
                        resolutions.add(value);
                    }
                    result.put("dates", resolutions);
                }

                result.put("devId", devId);
                result.put("method", METHOD_MESSAGE);
                if (callback != null) {
                    // invokeAndKeepAlive keeps the JS callback valid for every later event,
                    // whereas invoke would allow a single call.
                    callback.invokeAndKeepAlive(result);
                }
            }

            @Override
            public void onDevicePlaybackError(int error) {
                JSONObject result = new JSONObject();
                result.put("error", error);
                result.put("method", METHOD_ERROR);
                if (callback != null) {
                    callback.invokeAndKeepAlive(result);
                }
            }

            @Override
            public void onDevicePlaybackFileNameList(String date, List<String> nameList) {
                WXLogUtils.i(TAG, "收到文件名列表 日期：" + date);
                JSONObject result = new JSONObject();
                result.put("date", date);
                result.put("list", nameList);
                result.put("method", METHOD_FILENAME_LIST);
                if (callback != null) {
                    callback.invokeAndKeepAlive(result);
                }
            }
        });

        if (callback != null) {
            JSONObject result = new JSONObject();

            result.put("method", 0);
            result.put("msg", "");

            // The registration acknowledgement also keeps the callback alive, so the listener's
            // later events can still reach it.
            callback.invokeAndKeepAlive(result);
        }
    }

    /** 初始化组件方法，创建View */
    @Override
    public SyrerixVideoView initComponentHostView(@NonNull Context context) {
        // The view is held in a field because the JS methods such as start, pause and seekTo act
        // on it, so they expect this method to have run.
        videoView = new SyrerixVideoView(context);

        videoView.setOnErrorListener(errorListener);
        videoView.setOnInfoListener(infoListener);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.toggleAspectRatio();

        return videoView;
    }

    private void closeLocalFifo() {
        // Both streams are non-null only after both opened successfully, so the native close below
        // runs only for a fully opened pipe.
        if (fifoInputStream == null || fifoOutputStream == null) {
            WXLogUtils.d(TAG, "fifo文件输入或输出流对象为null");
            return;
        }

        // 关闭fifo文件流
        try {
            fifoInputStream.close();
            fifoOutputStream.close();
        } catch (IOException e) {
            WXLogUtils.e(TAG, "关闭fifo流失败:" + e.getLocalizedMessage());
        } finally {
            fifoInputStream = null;
            fifoOutputStream = null;
            NaxPlayer.getInstance().nativeCloseFiFo();
        }
    }

    private void feedOutputFileStreams(byte[] buffer) {
        try {
            // A null stream (no open fifo) drops the chunk without logging; an IOException is
            // logged and that chunk is lost.
            if (fifoOutputStream != null) {
                fifoOutputStream.write(buffer);
            }
        } catch (IOException e) {
            WXLogUtils.e(TAG, "写入文件流失败:" + e.getLocalizedMessage());
        }
    }

    private void openLocalFifo() {
        // Any open pair is closed before the file at the same path is deleted and recreated.
        closeLocalFifo();

        String dataDir = mUniSDKInstance.getContext().getApplicationInfo().dataDir;
        // The path is fixed, so every reset replaces the same file under the app's data directory.
        String fifoPath = dataDir + File.separator + "fifo_avi";
        File fifoFile = new File(fifoPath);
        // A leftover file is removed so that nativeOpenFiFo creates it fresh; a failed delete is
        // only logged.
        if (fifoFile.exists()) {
            boolean deleteRet = fifoFile.delete();
            if (!deleteRet) {
                Log.w(TAG, "delete() fail");
            }
        }

        boolean openRet = NaxPlayer.getInstance().nativeOpenFiFo(fifoPath);
        // On failure both stream fields stay null, so later writes are dropped and closeLocalFifo
        // returns early.
        if (!openRet) {
            WXLogUtils.e(TAG, "创建AVI_FIFO失败");
            // 创建FIFO文件失败
            return;
        }

        fifoFile = new File(fifoPath);
        try {
            // Both streams open the same path, so bytes written to fifoOutputStream are what the
            // view reads from fifoInputStream.
            fifoInputStream = new FileInputStream(fifoFile);
            fifoOutputStream = new FileOutputStream(fifoFile);
        } catch (IOException e) {
            WXLogUtils.e(TAG, "打开流失败:" + e.getLocalizedMessage());
        }
    }

    // EVENT
    private static final int METHOD_BASE = 20000;
    /**
     * Method codes are 20001 for errors, 20002 for file-name lists and 20003 for messages; they
     * stay apart from the 0 and -1 that setDeviceMessageCallback uses for registration.
     */
    private static final int METHOD_ERROR = METHOD_BASE + 1;
    private static final int METHOD_FILENAME_LIST = METHOD_BASE + 2;
    private static final int METHOD_MESSAGE = METHOD_BASE + 3;

    /**
     * The only message code the handler acts on; any other code is ignored.
     */
    private static final int MSG_UPDATE_SEEK = 10086;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * handler.
     */
    private ControlHandler controlHandler = new ControlHandler();

    /**
     * Each MSG_UPDATE_SEEK runs updateProgress before queueing the next tick.
     */
    public class ControlHandler extends Handler {
        private ControlHandler() {}

        @Override
        public void handleMessage(Message msg) {
            int pos = 0;
            switch (msg.what) {
                case MSG_UPDATE_SEEK:
                    pos = updateProgress();
                    Message newMsg = obtainMessage(MSG_UPDATE_SEEK);
                    // The message reschedules itself every 1000 ms until releasePlayer or destroy removes it.
                    sendMessageDelayed(newMsg, 1000);
                    break;
                default:
                    break;
            }
        }
    }

    // return current position
    private int updateProgress() {
        // Position and duration come from the view and go to JS unchanged; a duration of 0 or less
        // skips the scaling but is still reported.
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        if (duration > 0) {
            // use long to avoid overflow
            long pos = MAX_SEEK * (long) position / duration;
        }
        // The event fires on every tick, whether or not anything is playing.
        int percent = videoView.getBufferPercentage();

        JSONObject eventData = new JSONObject();
        eventData.put("position", position);
        eventData.put("percent", percent);
        eventData.put("duration", duration);
        mUniSDKInstance.fireGlobalEventCallback("onPlayerSeek", eventData);

        return position;
    }
}
