/*
 * Implements the AP-mode device client on top of SyrerixClient. Each command method builds a JSON
 * object with "devTarget" and a numeric "code" and sends it through SyrerixApChannel; incoming
 * packets come back through the channel callbacks. Opening the channel starts three
 * HandlerThreads. onApChannelData posts every packet to the AP thread, which handles JSON, AVI and
 * XML payloads itself and forwards MJPEG to the video thread and G711a/PCM to the audio thread.
 * Closing tears the threads down in reverse order of creation. The XML list state is reset by
 * getSdcardMediaFileNameList, sized by the 403 reply and filled chunk by chunk.
 */
package com.syrerix.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixLog;
import com.syrerix.event.SyrerixDeviceEvent;

import org.greenrobot.eventbus.EventBus;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Passes itself to SyrerixApChannel as the callback listener, so channel open, close and data
 * events all land in the on* methods below.
 */
public class SyrerixClientAp extends SyrerixClient implements SyrerixApChannel.IP2pUdpApChannel {
    private static final String THREAD_SYRERIX_AP = "SyrerixApThread";
    private static final String THREAD_SYRERIX_VIDEO = "SyrerixVideoThread";
    private static final String THREAD_SYRERIX_AUDIO = "SyrerixAudioThread";
    private static final String TAG = "Syrerix";
    /**
     * Token sent on the reconnect request that a command-115 packet triggers.
     */
    private static final String DEFAULT_DEVICE_TOKEN = "This is TEST token";
    /**
     * Fixed 1 MiB buffer that collects the chunks of one XML file list; a list that would overflow
     * it is rejected with error -2 instead of being parsed.
     */
    private final byte[] xmlBuf = new byte[1024*1024];
    /**
     * Write position in xmlBuf; also the running count that is compared against xmlFileSize.
     */
    private int xmlFileOffset;//已接收的xml数据长度
    /**
     * Expected total XML length, taken from the 403 reply; 0 until that reply arrives.
     */
    private int xmlFileSize;//只局限一个日期 一次接收一个日期里的所有文件
    /**
     * Date from the last successful 403 reply; cleared by clearXmlVars.
     */
    private int curDate;
    /**
     * Event loop owned by this client and shared with apChannel for its network I/O.
     */
    private final EventLoopGroup eventLoopGroup;
    private final SyrerixApChannel apChannel;
    /**
     * The thread and handler fields are set when the channel opens and nulled when it closes, so
     * code that posts to a handler must check it for null first.
     */
    private HandlerThread apThread;
    private ApThreadHandler apThreadHandler;
    private HandlerThread videoThread;
    private VideoThreadHandler videoThreadHandler;
    private HandlerThread audioThread;
    private AudioThreadHandler audioThreadHandler;


    /**
     * Only builds the event loop and the channel; nothing connects until connect is called.
     */
    protected SyrerixClientAp(String ipAddr, String container, String id) {
        super(ipAddr, container, id);
        this.eventLoopGroup = new NioEventLoopGroup();
        this.apChannel = new SyrerixApChannel(eventLoopGroup, this);
    }

    @Override
    public void connect(String masterDeviceId, int port) {
        apChannel.connect(masterDeviceId, port);
    }

    @Override
    public void disconnect() {
        apChannel.disconnect();
    }

    public void reqConnect(String devId, String devToken) {
        apChannel.reqConnect(devId, devToken);
    }

    @Override
    public void connectPlayback(String devTarget) {
        // Opening playback only asks for the SD card date list; the stream itself starts later
        // through setSdcardStartMediaStream.
        apChannel.reqSdcardDateList(devTarget);
    }

    @Override
    public void disconnectPlayback(String devTarget) {
        // The listener is cleared before the stop request, so any AVI packets still arriving are
        // dropped by the null check in processAviStream.
        this.playbackOutputListener = null;
        apChannel.reqAviFileStreamStop(devTarget);
    }

    @Override
    public void setPlaybackFromLive(String devTarget) {
        // Switching from live to playback is sent as stream mode 0.
        setStreamMode(devTarget,0);
    }
    /**
     * 设置推流类型
     * @param code 推流类型码
     */
    @Override
    public void setStreamMode(String masterDeviceId, int code) {
        // Every command here has the same shape: devTarget plus a code, with any extra fields per
        // command, sent as one AP JSON command.
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", code);//接口码
        this.apChannel.sendApCommand(json);
    }

    /**
     * 获取设备基本信息
     */
    @Override
    public void reqBaseInfo(String masterDeviceId) {
        // getOffset includes daylight saving. At UTC+8 the offset is 28,800,000 ms, so
        // 28,800 s is added to the UTC seconds.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        // The device gets local wall-clock seconds, not UTC; with 1,000,000 UTC seconds at UTC+8
        // it receives 1,028,800.
        long timer = System.currentTimeMillis() / 1000 + offset;
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        // This request is also sent automatically when a 501 reply with status 200 arrives.
        json.put("code", 4);
        json.put("unixTimer", timer);//本地时区的unix时间戳（秒）
        this.apChannel.sendApCommand(json);
    }

    /**
     * 设置高清视频流标清视频流及调整码率
     *
     * @param speedGrade 0高 1低
     */
    @Override
    public void setVideoHDGrade(String masterDeviceId, int speedGrade) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 201);//接口码
        json.put("speedGrade", speedGrade);//0高清，1标清/普清
        this.apChannel.sendApCommand(json);
    }

    @Override
    public void setRetransmission(String masterDeviceId) {
        /* AP模式没有丢包重传协议 */
    }

    /**
     * 设置红外
     *
     * @param irLed 0开 1关 2自动（默认）
     */
    @Override
    public void setIrLed(String masterDeviceId, int irLed) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 202);//接口码
        json.put("IrLed", irLed);//红外状态指令 0开 1关 2自动（默认）
        this.apChannel.sendApCommand(json);
    }

    /**
     * 设置SD卡录制模式
     *
     * @param sdMoveMode 0 循环录制，1不循环录制
     */
    @Override
    public void setSdcardRecordMode(String masterDeviceId, int sdMoveMode) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 203);//接口码
        json.put("sdMoveMode", sdMoveMode);//0 循环录制，1不循环录制
        this.apChannel.sendApCommand(json);
    }

    /**
     * 将设备的wifi连接至指定热点
     *
     * @param s wifi名称
     * @param p 密码
     */
    @Override
    public void setWifiNotBindUser(String s, String p) {
        JSONObject json = new JSONObject();
        // There is no target parameter, so the command is addressed to this client's own devId.
        json.put("devTarget", devId);
        json.put("code", 204);//接口码
        json.put("s", s);//wifi名称
        json.put("p", p);//密码
        this.apChannel.sendApCommand(json);
    }

    /**
     * 将设备的wifi连接至指定热点，并绑定账号
     *
     * @param s wifi名称
     * @param p 密码
     * @param u 账号
     */
    @Override
    public void setWifiBindUser(String s, String p, String u) {
        JSONObject json = new JSONObject();
        json.put("devTarget", devId);
        // Uses the same code 204 as setWifiNotBindUser; the only difference is the extra "u"
        // field.
        json.put("code", 204);//接口码
        json.put("s", s);//wifi名称
        json.put("p", p);//密码
        json.put("u", u);//推送的账号
        this.apChannel.sendApCommand(json);
    }

    /**
     * 设置SD卡移动报警
     *
     * @param moveAlert 移动侦测 0关 1开
     */
    @Override
    public void setSdcardMoveAlert(String masterDeviceId, int moveAlert) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 205);//接口码
        json.put("moveAlert", moveAlert);//移动侦测 0关 1开
        this.apChannel.sendApCommand(json);
    }

    /**
     * 设置SD卡移动侦测灵敏度
     *
     * @param moveGrade 移动侦测灵敏度
     */
    @Override
    public void setSdcardMoveAlertGrade(String masterDeviceId, int moveGrade) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 206);//接口码
        json.put("moveGrade", moveGrade);//移动侦测灵敏度
        this.apChannel.sendApCommand(json);
    }

    /**
     * 格式化sd卡
     */
    @Override
    public void setSdcardFormat(String masterDeviceId) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 207);//接口码
        this.apChannel.sendApCommand(json);
    }

    /**
     * 设置设备至AP模式
     */
    @Override
    public void setApMode(String masterDeviceId) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 208);//接口码
        this.apChannel.sendApCommand(json);
    }

    /**
     * 重启设备
     */
    @Override
    public void setReboot(String masterDeviceId) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 299);//接口码
        this.apChannel.sendApCommand(json);
    }

    /**
     * 设置指示灯
     */
    @Override
    public void setInstLed(String masterDeviceId, int instLed) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 210);//接口码
        json.put("instLed", instLed);
        this.apChannel.sendApCommand(json);
    }

    /**
     * 设备wifi扫描指令
     */
    @Override
    public void setWifiScan(String masterDeviceId) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 211);//接口码
        this.apChannel.sendApCommand(json);
    }

    /**
     * 设置马达状态
     */
    @Override
    public void setMotorState(String masterDeviceId, int motorState) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 212);//接口码
        json.put("motorState", motorState);
        this.apChannel.sendApCommand(json);
    }

    @Override
    public void setVideoFlip(String masterDeviceId, int mirrorFlip){
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 216);//接口码
        json.put("mirrorFlip", mirrorFlip);
        this.apChannel.sendApCommand(json);
    }

    @Override
    public void getSdcardStatus(String masterDeviceId) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 218);//接口码
        this.apChannel.sendApCommand(json);
    }

    @Override
    public void setRf433MStatus(String masterDeviceId, int setRf433Dev) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 219);//接口码
        json.put("setRf433Dev", setRf433Dev);
        this.apChannel.sendApCommand(json);
    }

    @Override
    public void setLedEIStatus(String masterDeviceId, int ledEI) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 220);//接口码
        json.put("ledEI", ledEI);
        this.apChannel.sendApCommand(json);
    }

    @Override
    public void setApPwd(String masterDeviceId, String apPwd) {
        JSONObject json = new JSONObject();
        json.put("devTarget", masterDeviceId);
        json.put("code", 221);//接口码
        json.put("setApPwd", apPwd);
        this.apChannel.sendApCommand(json);
    }

    /* ******************** 录像回放相关逻辑 ******************** */

    @Override
    public void getSdcardMediaDateList(String masterDeviceId) {
        apChannel.reqSdcardDateList(masterDeviceId);
    }

    @Override
    public void getSdcardMediaFileNameList(int date, String masterDeviceId) {
        // Resets offset and size before the request, so the reply's XML chunks are written from
        // the start of xmlBuf; the expected size is set later by the 403 reply.
        clearXmlVars();
        apChannel.reqFileNameList(masterDeviceId, date);
    }

    @Override
    public void getSdcardMediaFileInfo(int date, int time, int alarmType, String masterDeviceId) {
        apChannel.reqAviFileInfo(date, time, alarmType, masterDeviceId);
    }

    @Override
    public void setSdcardStartMediaStream(int date, int time, int alarmType, Integer startTime, Integer endTime, String masterDeviceId) {
        // startTime and endTime are not sent; the AP request carries only date, time, alarmType
        // and target.
        apChannel.reqAviFileStreamStart(date, time, alarmType, masterDeviceId);
    }

    @Override
    public void setSdcardStopMediaFileStream(int date, int time, int alarmType, String masterDeviceId) {
        // Only the target is used to stop the stream; date, time and alarmType are ignored.
        apChannel.reqAviFileStreamStop(masterDeviceId);
    }

    @Override
    public void delSdcardMediaFile(int date, int fileIndex, int alarmType, String masterDeviceId) {
        apChannel.reqDeleteMediaFile(masterDeviceId, date, fileIndex, alarmType);
    }

    @Override
    public void setSdcardMediaStreamPause(int date, int time, int alarmType, String masterDeviceId) {
        /* AP模式没有暂停协议 */
    }

    @Override
    public void setSdcardMediaStreamResume(int date, int time, int alarmType, String masterDeviceId) {
        /* AP模式没有恢复协议 */
    }

    @Override
    public void setSdcardMediaStreamPlayMultiple(int date, int time, int alarmType, int multiple, String masterDeviceId) {
        /* AP模式没有倍数播放协议 */
    }

    @Override
    public void setSdcardMediaStreamOffset(int date, int time, int alarmType, int offset, String masterDeviceId) {
        /* AP模式没有偏移量播放协议 */
    }

    /**
     * Always reports an empty cache.
     */
    @Override
    public int cacheElementCount() {
        /* AP模式暂无码流缓冲队列功能 */
        return 0;
    }

    @Override
    public void sendRecordData(byte[] stream, short frameSize) {
        // Recorded audio is silently dropped when the channel is missing or inactive.
        if (apChannel != null && apChannel.isActive()) {
            apChannel.sendRecordData(stream, frameSize);
        }
    }

    @Override
    public void onApChannelOpened(SocketAddress localAddr, SocketAddress remoteAddr) {
        // Marks the client as being in AP mode (p2pMode 4) before any stream is requested.
        p2pMode = 4;
        // onApChannelData posts to apThreadHandler directly, so this handler has to exist before
        // any data is asked for.
        newApThreadHandler();
        newAudioHandler();
        newVideoHandler();
        // Live media is requested only after all three handlers exist, so the first MJPEG and
        // audio packets have somewhere to go.
        apChannel.reqLiveMotion();
    }

    @Override
    public void onApChannelClosed() {
        // Video and audio are stopped before the AP thread that feeds them; then the live listener
        // gets error 9.
        deleteVideoHandler();
        deleteAudioHandler();
        deleteApThreadHandler();
        if (liveOutputListener != null) {
            liveOutputListener.onError(9);
        }
    }

    @Override
    public void onApChannelData(SyrerixProtocol protocol) {
        // 负载长度加20字节包头
        int packetBytes = protocol.getPayloadLen() + 20;
        // Counts header plus payload; a 1,000-byte payload adds 1,020.
        bytesPerSecond += packetBytes;
        // Decoding is handed to the AP thread, so the channel's event-loop thread only queues
        // messages.
        Message msg = Message.obtain();
        msg.obj = protocol;
        apThreadHandler.sendMessage(msg);
    }

    /* ******************** 创建  ******************** */

    private void newApThreadHandler() {
        //创建子线程
        if (apThread == null) {
            // The thread is created only when absent, so a repeated open reuses the running thread
            // instead of starting another.
            apThread = new HandlerThread(THREAD_SYRERIX_AP);
            apThread.start();
        }
        //创建子线程的Handler
        if (apThreadHandler == null) {
            // getLooper waits until the freshly started thread has prepared its looper.
            apThreadHandler = new ApThreadHandler(apThread.getLooper());
        }
    }

    private void deleteApThreadHandler() {
        if (apThreadHandler != null) {
            // Pending messages are discarded first, so quitting does not deliver stale packets.
            apThreadHandler.removeCallbacksAndMessages(null);
            apThreadHandler = null;
        }
        if (apThread != null) {
            apThread.quitSafely();
            apThread = null;
        }
    }

    private void newVideoHandler() {
        //创建子线程
        if (videoThread == null) {
            videoThread = new HandlerThread(THREAD_SYRERIX_VIDEO);
            videoThread.start();
        }
        //创建子线程的Handler
        if (videoThreadHandler == null) {
            videoThreadHandler = new VideoThreadHandler(videoThread.getLooper());
        }
        // An empty message (what 0, null obj) is sent after 100 ms; VideoThreadHandler's default
        // branch ignores it.
        videoThreadHandler.sendMessageDelayed(Message.obtain(), 100);
    }

    private void deleteVideoHandler() {
        if (videoThreadHandler != null) {
            videoThreadHandler.removeCallbacksAndMessages(null);
            videoThreadHandler = null;
        }
        if (videoThread != null) {
            videoThread.quitSafely();
            videoThread = null;
        }
    }

    private void newAudioHandler() {
        //创建子线程
        if (audioThread == null) {
            audioThread = new HandlerThread(THREAD_SYRERIX_AUDIO);
            audioThread.start();
        }
        //创建子线程的Handler
        if (audioThreadHandler == null) {
            audioThreadHandler = new AudioThreadHandler(audioThread.getLooper());
        }
    }

    private void deleteAudioHandler() {
        if (audioThreadHandler != null) {
            audioThreadHandler.removeCallbacksAndMessages(null);
            audioThreadHandler = null;
        }
        if (audioThread != null) {
            audioThread.quitSafely();
            audioThread = null;
        }
    }

    /* ******************** 处理  ******************** */

    private class ApThreadHandler extends Handler {
        public ApThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages without a protocol object are ignored.
            SyrerixProtocol protocol = (SyrerixProtocol) msg.obj;
            if (protocol == null) {
                return;
            }
            short cmd = protocol.getCmd();
            byte[] payload = protocol.getPayload();
            // Routes by protocol command. Media payloads go to the other threads, using the
            // command number as msg.what; control and list data are handled here.
            switch (cmd) {
                case 0:
                    // One AP-JSON Data Packet
                    processJsonData(payload);
                    break;
                case 1:
                    // One video packet of MJPEG
                    if (videoThreadHandler != null) {
                        Message msgMjpeg = Message.obtain();
                        msgMjpeg.what = 1;
                        msgMjpeg.obj = payload;
                        videoThreadHandler.sendMessage(msgMjpeg);
                    }
                    break;
                case 4:
                    // One voice packet of G711a
                    if (audioThreadHandler != null) {
                        Message msgG711a = Message.obtain();
                        msgG711a.what = 4;
                        msgG711a.obj = protocol.getPayload();
                        audioThreadHandler.sendMessage(msgG711a);
                    }
                    break;
                case 115:
                    /* 重新连接AP设备 */
                    apChannel.reqConnect(devId, SyrerixClientAp.DEFAULT_DEVICE_TOKEN);
                    break;
                case 6:
                    // One voice packet of PCM
                    if (audioThreadHandler != null) {
                        Message msgPcm = Message.obtain();
                        msgPcm.what = 6;
                        msgPcm.obj = protocol.getPayload();
                        audioThreadHandler.sendMessage(msgPcm);
                    }
                    break;
                case 7:
                    // One video and audio packet of AVI format
                    processAviStream(payload);
                    break;
                case 8:
                    // One xml file packet
                    processXmlFileStream(payload, protocol.getPayloadLen());
                    break;
                // Command 100 is accepted and ignored, so it is not logged as unknown.
                case 100:
                    break;
                case 101:
                    // AP keep alive
                    apChannel.rspPong();
                    break;
                default:
                    // Any other command is only logged.
                    SyrerixLog.e(TAG, "AP\u901a\u9053\u672a\u77e5\u6307\u4ee4: " + cmd);
                    break;
            }
        }
    }

    private class VideoThreadHandler extends Handler {
        public VideoThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The callback is checked for each message, so frames that arrive while no callback is
            // set are dropped.
            if (videoDataCallback != null) {
                int what = msg.what;
                byte[] payload = ((byte[]) msg.obj);
                switch (what) {
                    case 1:
                        videoDataCallback.onMjpegPacket(devId, payload);
                        break;
                    default:
                        // unknown message
                        break;
                }
            }
        }
    }

    private class AudioThreadHandler extends Handler {
        public AudioThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Same drop rule as video: audio is delivered only while a callback is set, and
            // msg.what selects G711a (4) or PCM (6).
            if (audioDataCallback != null) {
                int what = msg.what;
                byte[] payload = ((byte[]) msg.obj);
                switch (what) {
                    case 4:
                        audioDataCallback.onAudioG711(devId, payload);
                        break;
                    case 6:
                        audioDataCallback.onAudioPcm(devId, payload);
                        break;
                    default:
                        // unknown message
                        break;
                }
            }
        }
    }

    private void processJsonData(byte[] data) {
        // Decoded with the platform's default charset.
        String content = new String(data);
        JSONObject json;
        Integer code;
        try {
            json = JSONObject.parseObject(content);
            // A null parse result is treated like a missing code; invalid JSON and a missing code
            // both return after logging, before the content itself is logged.
            code = json == null ? null : json.getInteger("code");
        } catch (RuntimeException e) {
            SyrerixLog.e(TAG, "tcp processJsonData invalid JSON");
            return;
        }
        if (code == null) {
            SyrerixLog.e(TAG, "tcp processJsonData JSON not contain 'code' property");
            return;
        }
        SyrerixLog.i(TAG, String.format(Locale.getDefault(), "json<--%s", content));
        switch (code) {
            case 501:
                Integer status = json.getInteger("status");
                // Only status 200 counts as success for the channel-setup reply.
                if (200 == status) {
                    /* AP通道建立成功 */
                    reqBaseInfo(json.getString("target"));
                    // The device is online: the plug-in's AV module waits for code 1.
                    SyrerixDeviceEvent online = new SyrerixDeviceEvent();
                    online.code = SyrerixDeviceEvent.CODE_ONLINE;
                    online.obj = json.getString("target");
                    // The online event carries the device target string as its obj.
                    EventBus.getDefault().post(online);
                } else {
                    /* AP设备连接失败 */
                    SyrerixLog.e(TAG, "AP\u8fde\u63a5\u5931\u8d25 status:" + status);
                }
                break;
            case 500:
                Integer status2 = json.getInteger("status");
                if (200 == status2) {
                    /* AP模式密码验证通过 */
                } else {
                    /* AP模式密码验证不通过 */
                    SyrerixLog.e(TAG, "AP\u6a21\u5f0f\u5bc6\u7801\u9a8c\u8bc1\u4e0d\u901a\u8fc7");
                }
                break;
            case 502:
                // 推流请求或断开反馈
                JSONObject info = json.getJSONObject("content");
                processContent(info);
                break;
            case 401:
            case 405:
            case 407:
            case 409:
            case 411:
            case 413:
                // All of these SD card reply codes share one handler.
                processSdcardReply(json);
                break;
            case 403:
                // 请求指定SD卡上指定日期的录像详细信息
                Integer status5 = json.getInteger("status");
                if (200 == status5) {
                    // On success the date and expected XML size are stored. With fileSize 3000 and
                    // chunks of 1024, 1024 and 952 bytes, the third chunk brings the offset to
                    // exactly 3000 and parsing starts.
                    Integer date = json.getInteger("date");
                    Integer xmlFileSize = json.getInteger("fileSize");
                    this.curDate = date;
                    this.xmlFileSize = xmlFileSize;
                } else {
                    /* 获取SD卡日期范围配置失败 */
                    SyrerixLog.e(TAG, "\u83b7\u53d6SD\u5361\u65e5\u671f\u8303\u56f4\u914d\u7f6e\u5931\u8d25");
                    if (playbackOutputListener != null) {
                        // The playback listener receives error 2 when the detail request fails.
                        playbackOutputListener.onError(2);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void processContent(JSONObject info) {
        // Inner code 3 starts live, 0 stops it, 1 and 2 are only logged, and any other code is
        // forwarded raw with devId.
        Integer code = info.getInteger("code");
        switch (code) {
            case 3:
                if (liveOutputListener != null) {
                    String stream = info.getString("devTarget");
                    liveOutputListener.onLiveStreamStart(stream);
                }
                break;
            case 1:
                SyrerixLog.d(TAG, "OPEN_A_CLOSE_V");
                break;
            case 2:
                SyrerixLog.d(TAG, "CLOSE_A_OPEN_V");
                break;
            case 0:
                if (liveOutputListener != null) {
                    String stream = info.getString("devTarget");
                    liveOutputListener.onLiveStreamStop(stream);
                }
                break;
            default:
                if (liveOutputListener != null) {
                    liveOutputListener.onDeviceMessage(info, devId);
                }
                break;
        }
    }

    private void processAviStream(byte[] payload) {
        if (playbackOutputListener != null) {
            // Each AVI packet is passed whole: offset 0 and its full length.
            playbackOutputListener.onMediaStreamData(devId, payload, 0, payload.length);
        }
    }

    private void processXmlFileStream(byte[] xmlContent, int len) {
        // A null chunk or a negative length is ignored without an error.
        if (xmlContent != null && len >= 0) {
            // Three bounds: len must fit in the chunk, the offset must not be negative, and xmlBuf
            // must have room. At offset 1,048,000, only 576 bytes are left, so a 1,000-byte chunk
            // is rejected with -2.
            if (len > xmlContent.length || xmlFileOffset < 0 || len > xmlBuf.length - xmlFileOffset) {
                SyrerixLog.e(TAG, "xml chunk out of range, offset:" + xmlFileOffset + " len:" + len);
                if (playbackOutputListener != null) {
                    playbackOutputListener.onError(-2);
                }
                return;
            }
            // Only the first len bytes of the chunk are copied; the chunk array may be longer.
            System.arraycopy(xmlContent, 0, xmlBuf, xmlFileOffset, len);
            xmlFileOffset += len;
            SyrerixLog.i(TAG, "\u63a5\u6536\u5230SD\u5361xml\u6587\u4ef6\u5207\u5757 " + len);
            // Parsing starts only when the offset equals the expected size exactly; an offset that
            // passes the size never matches again until clearXmlVars resets it.
            if (xmlFileOffset == xmlFileSize) {
                // Parses the collected bytes with the configParser held by the base class; on
                // failure the listener gets -2 and no list is sent.
                boolean parseStat = readXmlData(xmlBuf, xmlFileOffset, configParser);
                if (!parseStat) {
                    if (playbackOutputListener != null) {
                        playbackOutputListener.onError(-2);
                    }
                    return;
                }
                // Only the first date in the parsed list and its time entries are reported to the
                // listener.
                String date = getFirstDate();
                List<String> dateTimeList = getFirstDateTimeList(date);
                if (playbackOutputListener != null) {
                    playbackOutputListener.onFileNameList(date, dateTimeList);
                }
            } else {
                // Logged for each chunk that does not yet complete the file.
                SyrerixLog.w(TAG, "xml\u6570\u636e\u957f\u5ea6\u4e0d\u5339\u914d \u6536\u5230:" + xmlFileOffset +
                        " \u6587\u4ef6\u5927\u5c0f:" + xmlFileSize + " \u5185\u5bb9=" + new String(xmlBuf));
            }
        }
    }

    /**
     * 清除xml缓存变量
     */
    private void clearXmlVars() {
        // All three are reset together, so a new list request never continues an earlier partial
        // transfer.
        this.curDate = 0;
        this.xmlFileSize = 0;
        this.xmlFileOffset = 0;
    }
}
