/*
 * Adapts the generic client API to one AP-mode channel and turns the packets it receives into
 * listener and callback events. Most request methods forward straight to a channel request and
 * ignore the device id. Incoming packets are queued by onApChannelData on the channel's side, and
 * a polling handler thread removes them one at a time. That thread routes each one by command to a
 * video thread, an audio thread, JSON handling or playback XML reassembly. onApChannelOpened
 * starts these threads and the frame-control ticker, and onApChannelClosed stops them in reverse
 * order. Playback XML needs its size from JSON code 423 before chunks (command 1006) can complete
 * it in xmlBuf.
 */
package com.syrerix.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixLog;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.SocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AP模式新指令连接
 */
public class SyrerixClientApNew extends SyrerixClient
        implements SyrerixApNewChannel.IP2pTcpApChannel {

    private static final String TAG = "Syrerix";
    /**
     * Packet queue shared by two threads: onApChannelData appends and NewApThreadHandler takes
     * from index 0. A copy-on-write list lets both touch it without an outer lock, at the cost of
     * copying the backing array on each add or remove.
     */
    private final List<SyrerixPPProtocol> protoBuf =
            new CopyOnWriteArrayList<>();
    /**
     * Fixed 1 MiB (1048576 bytes) buffer for reassembling one playback XML file; processXmlData
     * refuses any chunk that would run past its end.
     */
    private final byte[] xmlBuf = new byte[1024 * 1024];
    private final ByteBuf jpgFrameBuffer = Unpooled.buffer();
    /**
     * Frame queue drained by FrameControlThreadHandler at most one entry per tick; it is cleared
     * whenever frame control is opened or closed.
     */
    private final List<byte[]> frameBuf =
            new CopyOnWriteArrayList<>();
    /**
     * The channel gets this object as its callback, so its open, close and data events come back
     * through the onApChannel methods below.
     */
    private final SyrerixApNewChannel channel =
            new SyrerixApNewChannel(this);
    private static final boolean PING = false;
    /**
     * Expected XML length, taken from JSON code 423; processXmlData treats the file as complete
     * only when xmlFileOffset equals it exactly.
     */
    private int xmlFileSize;
    /**
     * Number of XML bytes already copied into xmlBuf, which is also the write position for the
     * next chunk.
     */
    private int xmlFileOffset;
    private int curDate;
    private HandlerThread newApThread;
    private static final String THREAD_SYRERIX_NEW_AP =
            "SyrerixNewApThread";
    private NewApThreadHandler newApThreadHandler;
    private HandlerThread audioThread;
    private AudioThreadHandler audioThreadHandler;
    private static final String THREAD_SYRERIX_AUDIO =
            "SyrerixAudioThread";
    private HandlerThread videoThread;
    private VideoThreadHandler videoThreadHandler;
    private static final String THREAD_SYRERIX_VIDEO =
            "SyrerixVideoThread";
    private HandlerThread fcThread;
    private static final String THREAD_FRAME_CONTROL =
            "ThreadFc";
    /**
     * Integer division gives 66 ms rather than 66.67, so the ticker runs slightly above 15 times a
     * second.
     */
    private static final long FRAME_CONTROL_INTERVAL =
            1000 / 15;
    private FrameControlThreadHandler fcHandler;
    private byte[] jpgFrameData;

    /**
     * Only stores credentials through the superclass; no threads exist until the channel reports
     * it is open.
     */
    protected SyrerixClientApNew(String devId, String user, String pass) {
        super(devId, user, pass);
    }

    @Override
    public void connect(String host, int port) {
        // Threads are not started here; they are created in onApChannelOpened.
        channel.connect(host, port);
    }

    @Override
    public void disconnect() {
        channel.disconnect();
    }

    @Override
    public void setPlaybackFromLive(String devId) {
        // Asks the channel for the AV stream with argument 0; devId is not used.
        channel.reqAvMediaStream(0);
    }

    @Override
    public void connectPlayback(String devId) {
        // A date list reply is handled in processJsonData as code 421, which passes the dates to
        // onDateList.
        channel.reqPlaybackDateList();
    }

    /**
     * Empty overrides in this class, such as this one, have no matching request on this channel
     * and do nothing.
     */
    @Override
    public void disconnectPlayback(String devId) {

    }

    @Override
    public void reqBaseInfo(String devId) {
        channel.reqDeviceBaseInfo();
    }

    @Override
    public void setVideoHDGrade(String devId, int grade) {
        channel.reqSpeedGrade(grade);
    }

    @Override
    public void setIrLed(String devId, int ledStatus) {
        channel.reqIrLed(ledStatus);
    }

    @Override
    public void setLedEIStatus(String devId, int ledEIStatus) {

    }

    @Override
    public void setSdcardRecordMode(String devId, int recordMode) {
        channel.reqSdcardRecordMode(recordMode);
    }

    @Override
    public void getSdcardStatus(String devId) {

    }

    @Override
    public void setSdcardMoveAlert(String devId, int sdcardMoveAlert) {
        channel.reqSdcardMoveAlert(sdcardMoveAlert);
    }

    @Override
    public void setSdcardMoveAlertGrade(String devId, int sdcardMoveAlertGrade) {
        channel.reqSdcardMoveAlertGrade(sdcardMoveAlertGrade);
    }

    @Override
    public void setSdcardFormat(String devId) {
        channel.reqSdcardFormat();
    }

    @Override
    public void setApMode(String devId) {
        channel.reqApMode();
    }

    @Override
    public void setInstLed(String devId, int instLed) {
        channel.reqInstLed(instLed);
    }

    /**
     * Only devId is sent; devToken is ignored.
     */
    public void reqConnect(String devId, String devToken) {
        channel.reqConnect(devId);
    }

    @Override
    public void setRf433MStatus(String devId, int state) {
        /* PP协议没有433M射频指令 */
    }

    @Override
    public void setApPwd(String devId, String pwd) {
        /* PP协议没有AP密码指令 */
    }

    @Override
    public void setMotorState(String devId, int motorState) {
        channel.reqMotorState(motorState);
    }

    @Override
    public void setRetransmission(String devId) {

    }

    @Override
    public void setStreamMode(String devId, int streamMode) {

    }

    @Override
    public void setVideoFlip(String devId, int videoFlip) {
        channel.reqVideoFlip(videoFlip);
    }

    @Override
    public void setWifiScan(String devId) {

    }

    @Override
    public void setWifiBindUser(String devId, String ssid, String pass) {

    }

    @Override
    public void setWifiNotBindUser(String devId, String ssid) {

    }

    @Override
    public void setReboot(String devId) {
        channel.reqReboot();
    }

    @Override
    public void getSdcardMediaDateList(String devId) {
        channel.reqPlaybackDateList();
    }

    @Override
    public void getSdcardMediaFileNameList(int date, String devId) {
        // The offset and size are reset before the request so that chunks of the new file are
        // written from offset 0 and are not added to the tail of a previous file.
        clearXmlVars();
        channel.reqPlaybackXml(date);
    }

    @Override
    public void getSdcardMediaFileInfo(int date, int fileType, int file, String devId) {
        channel.reqMediaFileInfo(date, fileType, file);
    }

    @Override
    public void setSdcardStartMediaStream(int date, int fileType, int file, Integer startOffset, Integer speed, String devId) {
        // startOffset and speed are not forwarded; only date, file type and file reach the
        // channel.
        channel.reqMediaStreamStart(date, fileType, file);
    }

    @Override
    public void setSdcardStopMediaFileStream(int date, int fileType, int file, String devId) {
        channel.reqMediaStreamStop(date, fileType, file);
    }

    @Override
    public void setSdcardMediaStreamOffset(int date, int fileType, int file, int avTimeS, String devId) {
        channel.reqMediaStreamOffset(date, fileType, file, avTimeS);
    }

    @Override
    public void setSdcardMediaStreamResume(int date, int fileType, int file, String devId) {
        // Resume sends 1 and pause below sends 0, matching the playbackState values read back in
        // JSON code 433.
        channel.reqMediaStreamPauseStatus(date, fileType, file, 1);
    }

    @Override
    public void setSdcardMediaStreamPause(int date, int fileType, int file, String devId) {
        channel.reqMediaStreamPauseStatus(date, fileType, file, 0);
    }

    @Override
    public void setSdcardMediaStreamPlayMultiple(int date, int fileType, int file, int multiple, String devId) {
        channel.reqMediaStreamPlayMultiple(date, fileType, file, multiple);
    }

    @Override
    public void delSdcardMediaFile(int date, int file, int playbackDownloadFileCount, String fileNames) {

    }

    @Override
    public void sendRecordData(byte[] data, short dataLen) {
        // When the channel is not active the recorded data is dropped silently; dataLen is not
        // used, so the whole array is sent.
        if (null != channel && channel.isActive()) {
            channel.sendRecordData(data);
        }
    }

    @Override
    public int cacheElementCount() {
        // Always reports 0 cached elements.
        return 0;
    }

    @Override
    public void onApChannelOpened(SocketAddress local, SocketAddress remote) {
        // Dropping leftover packets first keeps the new dispatcher from processing data from an
        // earlier connection.
        protoBuf.clear();
        // The dispatcher's first run is delayed 200 ms, and the audio and video handlers are
        // created right after it; media packets dispatched while either handler is null are
        // dropped.
        newNewApHandler();
        newAudioHandler();
        newVideoHandler();
        openFrameControlThread();
        // The live request is sent only after every worker thread has been set up.
        channel.reqLiveMotion();
    }

    @Override
    public void onApChannelClosed() {
        // Teardown runs in reverse order of setup, and the queue is cleared last so that packets
        // added during shutdown are discarded.
        closeFrameControlThread();
        deleteVideoHandler();
        deleteAudioHandler();
        deleteNewApHandler();
        protoBuf.clear();
    }

    @Override
    public void onApChannelData(SyrerixPPProtocol data) {
        // Inherited byte counter that adds a fixed 20 to each payload length; a 1000-byte payload
        // counts as 1020.
        bytesPerSecond += (data.getDataLen() + 20);
        // Runs on the channel's side and only queues the packet; all decoding happens on the
        // dispatcher thread.
        protoBuf.add(data);
    }

    /**
     * Decodes one JSON reply and dispatches on its integer "code". Replies with status 200 go to
     * the playback or live listener, and other statuses go to processSdcardError.
     */
    private void processJsonData(byte[] data) {
        // Decodes with the platform default charset.
        String s = new String(data);
        JSONObject json;
        try {
            // A parse exception is caught so that malformed text takes the same path as JSON
            // without a code: an error log and an early return.
            json = JSONObject.parseObject(s);
        } catch (RuntimeException e) {
            json = null;
        }
        Integer code = null == json ? null : json.getInteger("code");
        if (null == code) {
            SyrerixLog.e(TAG,
                    "tcp processJsonData " +
                            "JSON not contain 'code' property");
            return;
        }
        SyrerixLog.i(TAG, String.format(
                Locale.getDefault(), "json<--%s", s));
        switch (code) {
            case 115:
                // Code 115 is answered by requesting the device base info.
                channel.reqDeviceBaseInfo();
                break;
            case 213:  // 直播推流状态
                if (null != liveOutputListener) {
                    Integer status = json.getInteger("avSwitch");
                    String devId = json.getString("target");
                    // avSwitch 0 reports a stop and 3 reports a start; any other value is ignored.
                    if (status == 0) {
                        liveOutputListener.onLiveStreamStop(devId);
                    } else if (3 == status) {
                        liveOutputListener.onLiveStreamStart(devId);
                    }
                }
                break;
            case 421:  // 日期列表
                Integer err2 = json.getInteger("status");
                if (200 == err2) {
                    if (null != playbackOutputListener) {
                        // The dates array is written back to text and parsed as a String list, so
                        // each element reaches onDateList in its string form.
                        JSONArray jsonArray = json.getJSONArray("dates");
                        String dateListJson = jsonArray.toJSONString();
                        List<String> dateList = JSON.parseArray(
                                dateListJson, String.class);
                        playbackOutputListener.onDateList(dateList);
                    }
                } else {
                    processSdcardError(err2);
                }
                break;
            case 423:  // xml文件大小
                // Must arrive before the last XML chunk, because processXmlData compares the
                // running offset against this value.
                xmlFileSize = json.getInteger("xmlSize");
                break;
            case 425: {  // 媒体文件信息
                Integer err3 = json.getInteger("status");
                if (200 == err3) {
                    if (null != playbackOutputListener) {
                        Integer av_timeS = json.getInteger("av_timeS");
                        int timeS = 0;
                        // A zero or negative duration is reported as 0.
                        if (av_timeS > 0) {
                            timeS = av_timeS;
                        }
                        Integer av_d = json.getInteger("d");
                        Integer av_h = json.getInteger("h");
                        Integer av_m = json.getInteger("m");
                        Integer av_totalFrames =
                                json.getInteger("av_totalFrames");
                        Integer av_vFps = json.getInteger("av_vFps");
                        Integer av_aFraSize = json.getInteger("av_aFraSize");
                        // Builds the file name from day, hour and minute, with hour and minute
                        // padded to two digits and day unpadded: d=12, h=5, m=7 gives "120507",
                        // while d=3, h=14, m=0 gives "31400".
                        String fN = String.format(
                                Locale.getDefault(),
                                "%d%02d%02d",
                                av_d,
                                av_h,
                                av_m
                        );
                        playbackOutputListener.onMediaInfo(
                                fN, timeS, av_totalFrames, av_vFps, av_aFraSize);
                    }
                } else {
                    processSdcardError(err3);
                }
            }
            break;
            case 427: {  // 开始媒体流
                Integer status = json.getInteger("status");
                if (200 == status) {
                    if (null != playbackOutputListener) {
                        Integer av_d = json.getInteger("d");
                        Integer av_h = json.getInteger("h");
                        Integer av_m = json.getInteger("m");
                        String fN = String.format(
                                Locale.getDefault(),
                                "%d%02d%02d",
                                av_d,
                                av_h,
                                av_m
                        );
                        playbackOutputListener.onMediaStreamStart(fN);
                    }
                } else {
                    processSdcardError(status);
                }
            }
            break;
            case 429:  // 停止媒体流
                if (null != playbackOutputListener) {
                    Integer av_d = json.getInteger("d");
                    Integer av_h = json.getInteger("h");
                    Integer av_m = json.getInteger("m");
                    String fN = String.format(
                            Locale.getDefault(),
                            "%d%02d%02d",
                            av_d,
                            av_h,
                            av_m
                    );
                    playbackOutputListener.onMediaStreamStop(fN);
                }
                break;
            case 431: {  // 媒体流偏移
                Integer status = json.getInteger("status");
                if (200 == status) {
                    if (null != playbackOutputListener) {
                        Integer av_d = json.getInteger("d");
                        Integer av_h = json.getInteger("h");
                        Integer av_m = json.getInteger("m");
                        Integer playTime = json.getInteger("playTime");
                        String fN = String.format(
                                Locale.getDefault(),
                                "%d%02d%02d",
                                av_d,
                                av_h,
                                av_m
                        );
                        playbackOutputListener.onMediaStreamOffsetChange(
                                playTime, fN);
                    }
                } else {
                    processSdcardError(status);
                }
            }
            break;
            case 433: {  // 暂停/继续媒体流
                Integer status = json.getInteger("status");
                if (200 == status) {
                    if (null != playbackOutputListener) {
                        Integer av_d = json.getInteger("d");
                        Integer av_h = json.getInteger("h");
                        Integer av_m = json.getInteger("m");
                        Integer av_playbackState = json.getInteger("playbackState");
                        String fN = String.format(
                                Locale.getDefault(),
                                "%d%02d%02d",
                                av_d,
                                av_h,
                                av_m
                        );
                        // playbackState 0 means paused; any other value is reported as resumed.
                        if (av_playbackState == 0) {
                            playbackOutputListener.onMediaStreamPause(fN);
                        } else {
                            playbackOutputListener.onMediaStreamResume(fN);
                        }
                    }
                } else {
                    processSdcardError(status);
                }
            }
            break;
            case 435:  // 播放倍数
                // Code 435 is only logged, with no listener call.
                SyrerixLog.i(TAG, "收到回复调整播放倍数");
                break;
            case 437: {  // 媒体文件播放结束
                Integer status = json.getInteger("status");
                if (200 == status) {
                    if (null != playbackOutputListener) {
                        // Reports a fixed 0 and the literal "fileName" rather than values taken
                        // from the reply.
                        playbackOutputListener.onMediaStreamFinish(
                                0, "fileName");
                    }
                } else {
                    processSdcardError(status);
                }
            }
            break;
            default:
                // Unknown codes are logged and otherwise ignored.
                SyrerixLog.w(TAG,
                        "p2p-new-ap 未知的PP指令:" + code);
                break;
        }
    }

    /**
     * Maps codes 1 to 5 to log text, and any other code to "Unknown p2p code:" followed by the
     * value. In every case the live listener then receives onError(3).
     */
    private void processError(int errCode) {
        StringBuilder sb = new StringBuilder();
        switch (errCode) {
            case 1:
                sb.append("TCP Illegal user");
                break;
            case 2:
                sb.append("TCP Register timeout");
                break;
            case 3:
                sb.append("TCP P2p timeout");
                break;
            case 4:
                sb.append("TCP Device offline");
                break;
            case 5:
                sb.append("TCP Parameter illegal");
                break;
            default:
                sb.append("Unknown p2p code:").append(errCode);
                break;
        }
        SyrerixLog.w(TAG, sb.toString());
        if (null != liveOutputListener) {
            liveOutputListener.onError(3);
        }
    }

    /**
     * Translates SD card statuses into playback errors: -1 becomes onError(0), -2 becomes
     * onError(-1) and -3 becomes onError(-3). Any other value, such as a positive status other
     * than 200, produces neither a log nor a callback.
     */
    private void processSdcardError(int err) {
        if (-1 == err) {
            SyrerixLog.w(TAG, "无SD卡");
            if (null != playbackOutputListener) {
                playbackOutputListener.onError(
                        0
                );
            }
        } else if (-2 == err) {
            SyrerixLog.w(TAG, "SD出错");
            if (null != playbackOutputListener) {
                playbackOutputListener.onError(
                        -1
                );
            }
        } else if (-3 == err) {
            SyrerixLog.w(TAG, "SD卡无该文件");
            if (null != playbackOutputListener) {
                playbackOutputListener.onError(
                        -3
                );
            }
        }
    }

    /**
     * Creates the dispatcher thread and handler only when each is missing, so a repeat call does
     * not start a second polling loop. Only a newly created handler receives the first message,
     * 200 ms later, and from then on it reschedules itself.
     */
    private void newNewApHandler() {
        if (null == newApThread) {
            newApThread = new HandlerThread(THREAD_SYRERIX_NEW_AP);
            newApThread.start();
        }
        if (null == newApThreadHandler) {
            newApThreadHandler = new NewApThreadHandler(
                    newApThread.getLooper());
            newApThreadHandler.sendEmptyMessageDelayed(0, 200);
        }
    }

    private void deleteNewApHandler() {
        if (null != newApThreadHandler) {
            // Removing the pending messages breaks the self-rescheduling loop; quitSafely then
            // lets messages already due finish and drops later ones.
            newApThreadHandler.removeCallbacksAndMessages(null);
            newApThreadHandler = null;
        }
        if (null != newApThread) {
            newApThread.quitSafely();
            newApThread = null;
        }
    }

    /**
     * Unlike the video and dispatcher setup, this always replaces the thread and handler. The old
     * thread is stopped with quit, which discards its pending messages immediately.
     */
    private synchronized void newAudioHandler() {
        if (null != audioThreadHandler) {
            audioThreadHandler.removeCallbacksAndMessages(null);
        }
        if (null != audioThread) {
            audioThread.quit();
        }
        audioThread = new HandlerThread(THREAD_SYRERIX_AUDIO);
        audioThread.start();
        audioThreadHandler = new AudioThreadHandler(
                audioThread.getLooper());
    }

    private synchronized void deleteAudioHandler() {
        if (null != audioThreadHandler) {
            audioThreadHandler.removeCallbacksAndMessages(null);
            audioThreadHandler = null;
        }
        if (null != audioThread) {
            audioThread.quitSafely();
            audioThread = null;
        }
    }

    /**
     * The handler is created only together with a new thread, so a thread that already exists
     * keeps whatever handler field is currently set.
     */
    private synchronized void newVideoHandler() {
        if (null == videoThread) {
            videoThread = new HandlerThread(THREAD_SYRERIX_VIDEO);
            videoThread.start();
            if (null == videoThreadHandler) {
                videoThreadHandler = new VideoThreadHandler(
                        videoThread.getLooper());
            }
        }
    }

    private synchronized void deleteVideoHandler() {
        if (null != videoThreadHandler) {
            videoThreadHandler.removeCallbacksAndMessages(null);
            videoThreadHandler = null;
        }
        if (null != videoThread) {
            videoThread.quitSafely();
            videoThread = null;
        }
    }

    /**
     * Polling loop over protoBuf in which each message handles at most one packet. An empty queue
     * is checked again after 2 ms, and after each packet the next message is posted with no delay,
     * so a backlog drains back to back.
     */
    private class NewApThreadHandler extends Handler {

        public NewApThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (0 == protoBuf.size()) {
                sendEmptyMessageDelayed(0, 2);
                return;
            }
            SyrerixPPProtocol ppProto = protoBuf.remove(0);
            // A null entry is skipped and polling resumes after 2 ms.
            if (null == ppProto) {
                sendEmptyMessageDelayed(0, 2);
                return;
            }
            int cmd = ppProto.getCmd();
            byte[] data = ppProto.getData();
            // The do-while(false) block runs exactly once; each break leaves only the switch, so
            // the loop always continues below.
            do {
                switch (cmd) {
                    case 115:  // 设备连接
                        // Command 115 is answered by sending a connect request with this client's
                        // devId.
                        channel.reqConnect(devId);
                        break;
                    case 1003:
                        // Command 1003 goes to the video thread as what 1, which
                        // VideoThreadHandler hands to onMjpegPacket; the array is passed on
                        // without a copy.
                        if (null != videoThreadHandler) {
                            Message videoMsg = new Message();
                            videoMsg.what = 1;
                            videoMsg.obj = data;
                            videoThreadHandler.sendMessage(videoMsg);
                        }
                        break;
                    case 1001:
                        // Command 1001 goes to the video thread as what 101.
                        if (null != videoThreadHandler) {
                            Message videoMsg = new Message();
                            videoMsg.what = 101;
                            videoMsg.obj = data;
                            videoThreadHandler.sendMessage(videoMsg);
                        }
                        break;
                    case 1002:  // 音频
                        // Command 1002 goes to the audio thread as what 1000, which
                        // AudioThreadHandler treats as PCM.
                        if (null != audioThreadHandler) {
                            Message audioMsg = new Message();
                            audioMsg.what = 1000;
                            audioMsg.obj = data;
                            audioThreadHandler.sendMessage(audioMsg);
                        }
                        break;
                    case 8:  // json
                        processJsonData(data);
                        break;
                    case 10:  // 忽略
                        break;
                    case 1006:  // SD卡回放xml
                        // The length passed is the protocol's data length rather than the array
                        // length; processXmlData rejects a length larger than the array.
                        processXmlData(
                                data,
                                ppProto.getDataLen()
                        );
                        break;
                    default:
                        SyrerixLog.w(TAG,
                                "p2p-new-ap 未知指令: " + cmd);
                        break;
                }
            } while (false);
            // Posted with no delay so that the next queued packet is handled right away.
            sendEmptyMessage(0);
        }
    }

    /**
     * Delivers audio arrays on a separate thread: what 1000 goes to onAudioPcm and what 1002 to
     * onAudioG711. Messages are dropped when audioDataCallback is null at the moment they are
     * handled.
     */
    private class AudioThreadHandler extends Handler {
        public AudioThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null != audioDataCallback) {
                int what = msg.what;
                byte[] byteArray = (byte[]) msg.obj;
                switch (what) {
                    case 1000:  // pcm数据
                        audioDataCallback.onAudioPcm(devId, byteArray);
                        break;
                    case 1002:  // G711数据
                        audioDataCallback.onAudioG711(devId, byteArray);
                        break;
                }
            }
        }
    }

    /**
     * Delivers only what 1 as MJPEG to videoDataCallback; any other what value, and any message
     * handled while the callback is null, is ignored.
     */
    private class VideoThreadHandler extends Handler {
        public VideoThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null != videoDataCallback) {
                int what = msg.what;
                byte[] byteArray = (byte[]) msg.obj;
                switch (what) {
                    case 1:  // mjpeg
                        videoDataCallback.onMjpegPacket(devId, byteArray);
                        break;
                }
            }
        }
    }

    /**
     * The queue is cleared on every call, but the thread, the handler and the first 66 ms tick are
     * created only when no thread exists yet.
     */
    private synchronized void openFrameControlThread() {
        frameBuf.clear();
        if (null == fcThread) {
            fcThread = new HandlerThread(THREAD_FRAME_CONTROL);
            fcThread.start();
            if (null == fcHandler) {
                fcHandler = new FrameControlThreadHandler(
                        fcThread.getLooper());
                fcHandler.sendEmptyMessageDelayed(
                        0, FRAME_CONTROL_INTERVAL);
            }
        }
    }

    private synchronized void closeFrameControlThread() {
        if (null != fcHandler) {
            fcHandler.removeCallbacksAndMessages(null);
            fcHandler = null;
        }
        if (null != fcThread) {
            fcThread.quitSafely();
            fcThread = null;
        }
        frameBuf.clear();
    }

    /**
     * Each tick removes and discards the oldest queued frame, then schedules the next tick, so at
     * most one frame leaves the queue per 66 ms.
     */
    private class FrameControlThreadHandler extends Handler {

        public FrameControlThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (frameBuf.size() > 0) {
                // 取出并丢弃缓存帧
                byte[] frame = frameBuf.remove(0);
            }
            sendEmptyMessageDelayed(
                    0, FRAME_CONTROL_INTERVAL);
        }
    }

    /**
     * Appends one XML chunk at xmlFileOffset and parses the buffer once the offset reaches exactly
     * xmlFileSize. For a 3000-byte file sent as 1024, 1024 and 952 bytes, the first two chunks
     * leave offsets 1024 and 2048 and each logs a length mismatch, and the third reaches 3000 and
     * triggers parsing.
     */
    private void processXmlData(byte[] data, int dataLen) {
        if (null == data) return;
        if (dataLen < 0) return;
        // Rejects a chunk longer than its array, which would make arraycopy throw, or longer than
        // the space left in xmlBuf. With the offset at 1048000 a 1000-byte chunk is refused,
        // because only 576 bytes remain, and the offset stays unchanged.
        if (dataLen > data.length
                || dataLen > xmlBuf.length - xmlFileOffset) {
            SyrerixLog.w(TAG,
                    "xml数据超出缓冲区 已收到:" + xmlFileOffset
                            + " 切块:" + dataLen);
            return;
        }
        System.arraycopy(data, 0,
                xmlBuf, xmlFileOffset, dataLen);
        xmlFileOffset += dataLen;
        SyrerixLog.i(TAG, "接收到SD卡xml文件切块 " + dataLen);
        // Only exact equality completes the file; if the received bytes pass the announced size,
        // parsing never happens until clearXmlVars resets the counters.
        if (xmlFileOffset == xmlFileSize) {
            boolean readCfg = readXmlData(
                    xmlBuf, xmlFileOffset,
                    configParser);
            // When readXmlData returns false, the playback listener gets onError(-1) and no file
            // list is sent.
            if (!readCfg) {
                if (null != playbackOutputListener) {
                    playbackOutputListener.onError(
                            -1
                    );
                }
                return;
            }
            // The first date and its time list come from the inherited helpers and are reported
            // together through onFileNameList.
            String firstDate = getFirstDate();
            List<String> pbFirstDateList =
                    getFirstDateTimeList(firstDate);
            if (null != playbackOutputListener) {
                playbackOutputListener.onFileNameList(firstDate,
                        pbFirstDateList);
            }
        } else {
            // This branch also runs after every chunk except the last, and each time it decodes
            // all 1 MiB of xmlBuf into the log text.
            SyrerixLog.w(TAG,
                    "xml数据长度不匹配 收到:" + xmlFileOffset
                            + " 文件大小:" + xmlFileSize
                            + " 内容=" + new String(xmlBuf)
            );
        }
    }

    /**
     * Resets the XML counters, and also curDate, before a new file list request.
     */
    private void clearXmlVars() {
        curDate = 0;
        xmlFileSize = 0;
        xmlFileOffset = 0;
    }
}
