/*
 * Represents one camera device on top of a SyrerixClient. createDevice reads a two-character
 * identifier from the device id, looks up that device's capability record, opens the audio graph
 * and builds the client with the record's stream settings. Most public methods forward straight to
 * the client. Two listener objects turn the client's live and playback callbacks into
 * SyrerixDeviceEvent and SyrerixAviDataEvent posts on the default EventBus. The instance
 * subscribes to that same bus, so the device events it posts come back to onDeviceEvent and keep
 * baseInfo current, and UDP or AP client events drive its connection handshake. Local AVI
 * recording runs on its own HandlerThread, which startAviRecord creates and the handler's close
 * message tears down.
 */
package com.syrerix.product;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.ISyrerixLiveListener;
import com.syrerix.ISyrerixPlaybackListener;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixJni;
import com.syrerix.SyrerixLog;
import com.syrerix.SyrerixUtils;
import com.syrerix.audio.SyrerixAudioManager;
import com.syrerix.bean.SyrerixDeviceBaseInfoBean;
import com.syrerix.bean.SyrerixRequestBean;
import com.syrerix.bean.SyrerixSdcardAviInfoBean;
import com.syrerix.bean.SyrerixXmlConfigBean;
import com.syrerix.event.SyrerixAviDataEvent;
import com.syrerix.event.SyrerixClientApEvent;
import com.syrerix.event.SyrerixClientUdpEvent;
import com.syrerix.event.SyrerixDeviceEvent;
import com.syrerix.net.SyrerixClient;
import com.syrerix.net.SyrerixClientAp;
import com.syrerix.net.SyrerixClientApNew;
import com.syrerix.net.SyrerixClientUdp;
import com.syrerix.net.SyrerixProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * createDevice is the shown path that fills client and deviceInfo. An instance made with the
 * constructor alone has neither, and most delegating methods below call client without a null
 * check.
 */
public class SyrerixDevice {

    private static final String TAG = "Syrerix";
    /**
     * Name given to the HandlerThread that runs AviRecordHandler, so recording work stays off the
     * caller's thread.
     */
    private static final String THREAD_AVI_RECORD = "AviRecordThread";

    public static final int UNSET = -1;

    // 视频数据类型
    public static final int VIDEO_DATA_TYPE_JPEG = 100;
    public static final int VIDEO_DATA_TYPE_H264 = 101;
    // 音频数据类型
    public static final int AUDIO_DATA_TYPE_PCM = 1000;
    public static final int AUDIO_DATA_TYPE_AAC = 1001;
    public static final int AUDIO_DATA_TYPE_G711 = 1002;
    public static final int AUDIO_DATA_TYPE_MP3 = 1003;
    // video数据字节数
    public static final int VIDEO_DATA_SIZE_640x480 = 640 * 480;
    public static final int VIDEO_DATA_SIZE_720P = 1280 * 720;
    public static final int VIDEO_DATA_SIZE_1080P = 1920 * 1080;
    /**
     * The negative sign marks the portrait layout. 480x640 and 640x480 both have 307200 pixels, so
     * the sign is the only difference between the two constants; the 240x320 and 320x240 pair
     * works the same way with 76800.
     */
    public static final int VIDEO_DATA_SIZE_480x640 = -(640 * 480);
    public static final int VIDEO_DATA_SIZE_320x240 = 320 * 240;
    public static final int VIDEO_DATA_SIZE_240x320 = -(320 * 240);

    // 地区
    public static final int LOCATION_UNKNOWN = -1;
    public static final int LOCATION_CN = 0;
    public static final int LOCATION_JP = 1;
    public static final int LOCATION_US = 2;


    // 读写avi写入的类型
    public static final int AVI_RECORD_MSG_OPEN = 0;
    public static final int AVI_RECORD_MSG_CLOSE = 1;
    public static final int AVI_RECORD_MSG_AUDIO_DATA = 2;
    public static final int AVI_RECORD_MSG_VIDEO_DATA = 3;
    /**
     * Private once-a-second tick the handler sends to itself while recording; unlike the four
     * public codes, it is used only inside this class.
     */
    private static final int AVI_RECORD_MSG_SEC = 4;

    // 播放器类型
    public final static int MEDIA_PLAYER_TYPE_RAW = 10;
    public final static int MEDIA_PLAYER_TYPE_RTMP = 11;
    public final static int MEDIA_PLAYER_TYPE_RTSP = 12;

    /**
     * devId and devToken are sent again by the UDP and AP handshake subscribers; devId also labels
     * playback stream events and saved recordings.
     */
    protected String devId;
    protected String devToken;
    /**
     * Starts as an empty bean. It is replaced by a clone on each base-info event and patched field
     * by field by the other device events.
     */
    protected SyrerixDeviceBaseInfoBean baseInfo;
    protected Context context;

    /**
     * Capability record found by the id's first two characters. It supplies decoder sizes, AVI
     * video and audio parameters, audio flags and the getters near the end of the class.
     */
    private NaxDeviceInfo deviceInfo;
    protected SyrerixClient client;
    /**
     * Created lazily by startAviRecord and set back to null by the CLOSE handling, so each
     * recording after a stop gets a fresh thread and handler.
     */
    private HandlerThread aviRecordThread;
    private AviRecordHandler aviRecordHandler;
    /**
     * Written on the record thread: the handler constructor clears it, OPEN sets it and CLOSE
     * clears it; startAviRecord itself never sets it.
     */
    private boolean recording;

    protected SyrerixDevice(String did, String dToken) {
        devId = did;
        devToken = dToken;
        baseInfo = new SyrerixDeviceBaseInfoBean();
        // Registration lets onDeviceEvent, onUdpClientEvent and onApClientEvent receive posts;
        // releaseDevice is the matching unregister.
        EventBus.getDefault().register(this);
    }

    public static SyrerixDevice createDevice(Context context, String cid, String cToken, String did, String dToken, boolean isApMode) {
        // The identifier is the first two characters of the device id, so a did shorter than two
        // characters makes substring throw before any check runs.
        String aa = did.substring(0, 2);

        // An empty byte array from hex2Bytes rejects the id, and null is returned before any
        // device, bus registration or audio graph exists.
        if (0 == SyrerixUtils.hex2Bytes(aa).length) {
            return null;
        }

        SyrerixDevice dev = new SyrerixDevice(did, dToken);
        // The subscribers below branch on the runtime class of the built client, so isApMode and
        // this record's p2p type decide which handshake events get a response.
        dev.deviceInfo = SyrerixDeviceManager.instance().getDeviceInfoByIdentifier(aa);
        SyrerixAudioManager.instance().openAudioGraph(context, dev.deviceInfo.isAudioPlayEnable, dev.deviceInfo.isAudioSendEnable);
        // When the record asks for immediate audio, capture starts here, before the client exists.
        if (dev.deviceInfo.isAudioPlayNow) {
            SyrerixAudioManager.instance().startRecord();
        }
        dev.client = new SyrerixClient
                .Builder(isApMode)
                .setP2pType(dev.deviceInfo.p2p)
                .setClientId(cid)
                .setClientToken(cToken)
                .setDeviceId(did)
                .setDeviceToken(dToken)
                .setAudioType(dev.deviceInfo.audioSendType)
                .setVideoType(dev.deviceInfo.videoSendType)
                .build();
        // The live listener must be set before any connection is opened so that status and
        // settings replies become events.
        dev.client.setLiveOutputListener(dev.liveOutputListener);
        dev.client.openAudioDecoder();

        return dev;
    }

    public void releaseDevice() {
        // stopAviRecord only queues CLOSE, so the file is closed later on the record thread; that
        // handling still uses client, which is not cleared here.
        stopAviRecord();
        // Unregistering next stops this instance from reacting to later bus events while the
        // decoders and audio graph are being closed.
        EventBus.getDefault().unregister(this);
        SyrerixAudioManager.instance().closeAudioGraph();
        if (null != client) {
            client.closeAudioDecoder();
            client.closeVideoDecoder();
        }
    }

    public void bindRender(Context context, Surface sf) {
        if (null == client) return;
        // Decoder size comes from the capability record, not from the surface, so the device's
        // send resolution sets the frame size.
        client.openVideoDecoder(context, sf, deviceInfo.videoSendWidth, deviceInfo.videoSendHeight);
    }

    public void unbindRender() {
        if (null == client) return;
        client.closeVideoDecoder();
    }

    /**
     * Synchronized on the device, which CLOSE also locks while it nulls the thread and handler, so
     * a start never reuses a handler that is being torn down.
     */
    public synchronized void startAviRecord(String filePath) {
        // recording only turns true once OPEN has run, so a quick second call gets past this
        // check; the OPEN handler then returns early on the same flag.
        if (recording) return;

        if (null == aviRecordThread) {
            aviRecordThread = new HandlerThread(THREAD_AVI_RECORD);
            aviRecordThread.start();
        }

        if (null == aviRecordHandler) {
            aviRecordHandler = new AviRecordHandler(aviRecordThread.getLooper());
        }
        if (null != client) {
            // Passing the handler to the client gives it a target for AVI_RECORD_MSG_AUDIO_DATA
            // and AVI_RECORD_MSG_VIDEO_DATA messages, which the handler writes only while
            // recording.
            client.setAviRecordHandler(aviRecordHandler);
        }

        Message msg = Message.obtain();
        msg.what = AVI_RECORD_MSG_OPEN;
        // filePath is the base folder. OPEN appends "thumbnail" and "video" to it directly, so it
        // must end with a separator.
        msg.obj = filePath;
        aviRecordHandler.sendMessage(msg);
    }

    public void stopAviRecord() {
        // Before OPEN has been handled nothing is sent, so a stop issued right after a start is
        // ignored and recording still begins.
        if (!recording) return;

        aviRecordHandler.sendEmptyMessage(AVI_RECORD_MSG_CLOSE);
    }

    public boolean isAviRecording() {
        return recording;
    }

    public int getAviRecordDuration() {
        // Returns whole seconds counted by the record thread's ticks, or 0 when not recording.
        if (recording && null != aviRecordHandler) {
            return aviRecordHandler.getDuration();
        }

        return 0;
    }

    /**
     * These delegates rely on client having been set by createDevice.
     */
    public void openClientConnect() {
        client.openConnection();
    }

    public void closeClientConnect() {
        client.closeConnection();
    }

    public void startConnect(String host, int port) {
        client.connect(host, port);
    }

    public void stopConnect() {
        client.disconnect();
    }

    public void setLiveStreamStart(String dID) {
        client.startLiveStream(dID);
    }

    public void setLiveStreamStop(String dID) {
        client.stopLiveStream(dID);
    }

    public void setPlaybackFromLive(String dID) {
        client.setPlaybackFromLive(dID);
    }

    public void loadPlayback(SyrerixRequestBean reqBean) {
        // unloadPlayback clears the client's playback listener, so each load hands it on again.
        client.setPlaybackOutputListener(playbackOutputListener);
        client.loadPlayback(reqBean);
    }

    public void unloadPlayback(String dID) {
        client.unloadPlayback(dID);
    }

    public void setAVMode(String dID, int mode, int adjust) {
        client.setStreamMode(dID, mode, adjust);
    }

    public void reqBaseInfo(String dID) {
        client.reqBaseInfo(dID);
    }

    public void setVideoHDGrade(String dID, int grade) {
        client.setVideoHDGrade(dID, grade);
    }

    public void setIrLed(String dID, int flag) {
        client.setIrLed(dID, flag);
    }

    public void setSdcardRecordMode(String dID, int mode) {
        client.setSdcardRecordMode(dID, mode);
    }

    public void setWifiNotBindUser(String account, String pwd) {
        client.setWifiNotBindUser(account, pwd);
    }

    public void setWifiBindUser(String account, String pwd, String uid) {
        client.setWifiBindUser(account, pwd, uid);
    }

    public void setSdcardMoveAlert(String dID, int enable) {
        client.setSdcardMoveAlert(dID, enable);
    }

    public void setSdcardMoveAlertGrade(String dID, int grade) {
        client.setSdcardMoveAlertGrade(dID, grade);
    }

    public void setSdcardFormat(String dID) {
        client.setSdcardFormat(dID);
    }

    public void setApMode(String dID) {
        client.setApMode(dID);
    }

    public void setInstLed(String dID, int flag) {
        client.setInstLed(dID, flag);
    }

    public void setWifiScan(String dID) {
        client.setWifiScan(dID);
    }

    public void setMotorState(String dID, int state) {
        client.setMotorState(dID, state);
    }

    public void setVideoFlipUpDown(String dID) {
        // Toggles between modes 0 and 4. If the cached mirrorFlip is 4, it sends 0; any other
        // value, such as 0, sends 4. The cache changes only when the device answers with a
        // video-flip message, so two calls before that answer send the same mode twice.
        int mode = 0;
        if (null == baseInfo || 4 == baseInfo.getMirrorFlip()) {
            mode = 0;
        } else {
            mode = 4;
        }
        client.setVideoFlip(dID, mode);
    }

    public void setReboot(String dID) {
        client.setReboot(dID);
    }

    public void getSdcardDateList(String dID) {
        client.getSdcardDateList(dID);
    }

    public void getSdcardDateFileNameList(int date, String dID) {
        client.getSdcardDateFileNameList(date, dID);
    }

    public void getSdcardAviFileInfo(int d, int h, int m, String dID) {
        client.getSdcardAviFileInfo(d, h, m, dID);
    }

    public void setDeviceSdcardAviFileStream(int d, int h, int m, String dID) {
        client.setDeviceSdcardAviFileStream(d, h, m, dID);
    }

    public void setSdcardStopAviFileStream(String dID) {
        client.setSdcardStopAviFileStream(dID);
    }

    public byte[] getLastJpgFrame() {
        return client.getLastJpgFrameData();
    }

    public boolean isPatrolling() {
        return client.isPatrolling();
    }

    /**
     * Posted to the default bus with no device id, so every SyrerixDevice still registered
     * receives it in onDeviceEvent.
     */
    private static void postDeviceEvent(int code, Object obj) {
        SyrerixDeviceEvent event = new SyrerixDeviceEvent();
        event.code = code;
        event.obj = obj;
        EventBus.getDefault().post(event);
    }

    private static SyrerixSdcardAviInfoBean aviInfo(Integer fileSize, String fileName) {
        SyrerixSdcardAviInfoBean bean = new SyrerixSdcardAviInfoBean();
        // A missing size becomes 0, so subscribers always receive a number.
        bean.fileSize = null == fileSize ? 0 : fileSize;
        bean.fileName = fileName;
        return bean;
    }

    // 设备回传: 直播流状态与设置应答转为设备事件
    private final ISyrerixLiveListener liveOutputListener = new ISyrerixLiveListener() {
        @Override
        public void onDeviceAddress(String url) {
        }

        @Override
        public void onDeviceMessage(JSONObject json, String name) {
            // fastjson's getIntValue returns 0 for a missing key, and codes not listed here fall
            // to default and are dropped.
            switch (json.getIntValue("code")) {
                case SyrerixProtocol.CODE_FORWARD_DEV_BASE_INFO:
                    // The JSON is mapped into a new bean; onDeviceEvent stores a clone of it, not
                    // this object.
                    postDeviceEvent(SyrerixDeviceEvent.CODE_BASE_INFO, json.toJavaObject(SyrerixDeviceBaseInfoBean.class));
                    break;
                case SyrerixProtocol.CODE_FORWARD_DEV_SPEED_GRADE:
                    postDeviceEvent(SyrerixDeviceEvent.CODE_SPEED_GRADE, json.getInteger("speedGrade"));
                    break;
                case SyrerixProtocol.CODE_FORWARD_DEV_IR_LED:
                    postDeviceEvent(SyrerixDeviceEvent.CODE_IR_LED, json.getInteger("IrLed"));
                    break;
                case SyrerixProtocol.CODE_FORWARD_DEV_MOVE_MODE:
                    postDeviceEvent(SyrerixDeviceEvent.CODE_MOVE_MODE, json.getInteger("sdMoveMode"));
                    break;
                case SyrerixProtocol.CODE_FORWARD_DEV_SET_WIFI:
                    // The reply's "s" field holds the network name; onDeviceEvent writes it into
                    // baseInfo's WiFi name.
                    postDeviceEvent(SyrerixDeviceEvent.CODE_SET_WIFI, json.getString("s"));
                    break;
                case SyrerixProtocol.CODE_FORWARD_DEV_MOVE_ALERT:
                    postDeviceEvent(SyrerixDeviceEvent.CODE_MOVE_ALERT, json.getInteger("moveAlert"));
                    break;
                case SyrerixProtocol.CODE_FORWARD_DEV_MOVE_GRADE:
                    postDeviceEvent(SyrerixDeviceEvent.CODE_MOVE_GRADE, json.getInteger("moveGrade"));
                    break;
                case SyrerixProtocol.CODE_FORWARD_DEV_INST_LED:
                    postDeviceEvent(SyrerixDeviceEvent.CODE_INST_LED, json.getInteger("instLed"));
                    break;
                case SyrerixProtocol.CODE_FORWARD_DEV_VIDEO_FLIP:
                    postDeviceEvent(SyrerixDeviceEvent.CODE_VIDEO_FLIP, json.getInteger("mirrorFlip"));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLiveStreamStop(String name) {
            // name is passed through unchanged as the event object.
            postDeviceEvent(SyrerixDeviceEvent.CODE_STREAM_STOP, name);
        }

        @Override
        public void onLiveStreamStart(String name) {
            postDeviceEvent(SyrerixDeviceEvent.CODE_STREAM_START, name);
        }

        @Override
        public void onDevicePlaybackPhotoData(String jpgBase64, String filename) {
        }

        @Override
        public void onDevicePlaybackChannelRegister() {
        }

        @Override
        public void onError(int code) {
        }
    };

    // SD卡回放: 日期、文件名、AVI信息与文件流转为设备事件, 流数据转为AVI数据事件
    private final ISyrerixPlaybackListener playbackOutputListener = new ISyrerixPlaybackListener() {
        @Override
        public void onDateList(List<String> dates) {
            postDeviceEvent(SyrerixDeviceEvent.CODE_SD_DATE_LIST, dates);
        }

        @Override
        public void onFileNameList(String date, List<String> fileNames) {
            SyrerixXmlConfigBean bean = new SyrerixXmlConfigBean();
            // A null date becomes 0; any other value must be a decimal number, or Integer.parseInt
            // throws on the callback's thread.
            bean.date = null == date ? 0 : Integer.parseInt(date);
            bean.list = fileNames;
            postDeviceEvent(SyrerixDeviceEvent.CODE_SD_FILE_NAME_LIST, bean);
        }

        @Override
        public void onAviInfo(Integer fileSize, String fileName) {
            postDeviceEvent(SyrerixDeviceEvent.CODE_SD_AVI_INFO, aviInfo(fileSize, fileName));
        }

        @Override
        public void onMediaInfo(String fileName, int durationS, Integer totalFrames, Integer videoFps, Integer audioFrameSize) {
        }

        @Override
        public void onMediaStreamOffsetChange(Integer playTime, String fileName) {
        }

        @Override
        public void onMediaStreamStart(String fileName) {
            // Start and stop events carry devId rather than the file name, so subscribers tell
            // devices apart by id.
            postDeviceEvent(SyrerixDeviceEvent.CODE_SD_AVI_STREAM_START, devId);
        }

        @Override
        public void onMediaStreamStop(String fileName) {
            postDeviceEvent(SyrerixDeviceEvent.CODE_SD_AVI_STREAM_STOP, devId);
        }

        @Override
        public void onMediaStreamPause(String fileName) {
        }

        @Override
        public void onMediaStreamResume(String fileName) {
        }

        @Override
        public void onMediaStreamFinish(Integer fileSize, String fileName) {
            // The finish event reuses aviInfo, so a null size arrives as 0.
            postDeviceEvent(SyrerixDeviceEvent.CODE_SD_AVI_STREAM_FINISH, aviInfo(fileSize, fileName));
        }

        @Override
        public void onMediaStreamData(String dID, byte[] data, int offset, int length) {
            SyrerixAviDataEvent event = new SyrerixAviDataEvent();
            // Only the slice is copied: with offset 4 and length 100, the event gets a new
            // 100-byte array holding bytes 4 to 103, separate from the caller's buffer.
            event.data = Arrays.copyOfRange(data, offset, offset + length);
            EventBus.getDefault().post(event);
        }

        @Override
        public void onMediaFileDelete(Integer status) {
        }

        @Override
        public void onError(int code) {
        }
    };

    /**
     * POSTING runs these handlers on the thread that posted the event, so the client calls below
     * happen on that thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUdpClientEvent(SyrerixClientUdpEvent event) {
        switch (event.code) {
            // The four handled codes each trigger one SyrerixClientUdp call with this device's
            // credentials or probes; other codes are ignored, and non-UDP clients never react.
            case 21:

                if (client instanceof SyrerixClientUdp) {
                    ((SyrerixClientUdp) client).reqConnect(devId, devToken);
                }

                break;
            case 51:

                if (client instanceof SyrerixClientUdp) {
                    ((SyrerixClientUdp) client).sendDeviceOnline(devId, devToken);
                }

                break;
            case 31:

                if (client instanceof SyrerixClientUdp) {
                    ((SyrerixClientUdp) client).beginForwardProbe();
                }

                break;
            case 13:

                if (client instanceof SyrerixClientUdp) {
                    ((SyrerixClientUdp) client).beginProbe();
                }

                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onApClientEvent(SyrerixClientApEvent event) {
        // Any AP event, whatever it holds, makes an AP-style client resend its connect request
        // with this device's id and token.
        if (client instanceof SyrerixClientAp) {
            ((SyrerixClientAp) client).reqConnect(devId, devToken);
        }

        if (client instanceof SyrerixClientApNew) {
            ((SyrerixClientApNew) client).reqConnect(devId, devToken);
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onDeviceEvent(SyrerixDeviceEvent event) {
        switch (event.code) {
            case SyrerixDeviceEvent.CODE_BASE_INFO:

                SyrerixDeviceBaseInfoBean bean = (SyrerixDeviceBaseInfoBean) event.obj;
                // Cloning keeps baseInfo separate from the bean carried by the event, which every
                // other registered device also receives.
                baseInfo = (SyrerixDeviceBaseInfoBean) bean.clone();

                break;
            case SyrerixDeviceEvent.CODE_IR_LED:

                // The remaining cases patch single fields of the cached bean in place, using the
                // value extracted in onDeviceMessage.
                baseInfo.setIrLed((Integer) event.obj);

                break;
            case SyrerixDeviceEvent.CODE_SPEED_GRADE:

                baseInfo.setSpeedGrade((Integer) event.obj);

                break;
            case SyrerixDeviceEvent.CODE_MOVE_MODE:

                baseInfo.setSdMoveMode((Integer) event.obj);

                break;
            case SyrerixDeviceEvent.CODE_MOVE_ALERT:

                baseInfo.setMoveAlert((Integer) event.obj);

                break;
            case SyrerixDeviceEvent.CODE_MOVE_GRADE:

                baseInfo.setMoveGrade((Integer) event.obj);

                break;
            case SyrerixDeviceEvent.CODE_INST_LED:

                baseInfo.setInstLed((Integer) event.obj);

                break;
            case SyrerixDeviceEvent.CODE_SET_WIFI:

                baseInfo.setWifiName((String) event.obj);

                break;
            case SyrerixDeviceEvent.CODE_VIDEO_FLIP:

                baseInfo.setMirrorFlip((Integer) event.obj);

                break;
        }
    }

    public boolean isExistPtz() {
        // Each capability check answers false when no capability record is present.
        return null != deviceInfo && deviceInfo.isPtzExist;
    }

    public boolean isAudioRecordMute() {
        return null != deviceInfo && deviceInfo.audioRecordMute;
    }

    public boolean isAllowSdcardReview() {
        return null != deviceInfo && deviceInfo.allowSdcardReview;
    }

    public String getBaseInfoVersion() {
        // The base-info getters fall back to "" for text and -1 for numbers when baseInfo is null.
        if (null == baseInfo) {
            return "";
        } else {
            return baseInfo.getVersion();
        }
    }

    public int getBaseInfoPower() {
        if (null == baseInfo) {
            return -1;
        } else {
            return baseInfo.getDevPower();
        }
    }

    public String getBaseInfoWiFiName() {
        if (null == baseInfo) {
            return "";
        } else {
            return baseInfo.getWifiName();
        }
    }

    public int getBaseInfoIrLed() {
        if (null == baseInfo) {
            return -1;
        } else {
            return baseInfo.getIrLed();
        }
    }

    public int getBaseInfoSpeedGrade() {
        if (null == baseInfo) {
            return -1;
        } else {
            return baseInfo.getSpeedGrade();
        }
    }

    public int getBaseInfoSdMoveMode() {
        if (null == baseInfo) {
            return -1;
        } else {
            return baseInfo.getSdMoveMode();
        }
    }

    public int getBaseInfoMoveAlert() {
        if (null == baseInfo) {
            return -1;
        } else {
            return baseInfo.getMoveAlert();
        }
    }

    public int getBaseInfoMoveGrade() {
        if (null == baseInfo) {
            return -1;
        } else {
            return baseInfo.getMoveGrade();
        }
    }

    public int getBaseInfoInstLed() {
        if (null == baseInfo) {
            return -1;
        } else {
            return baseInfo.getInstLed();
        }
    }

    public int getBaseInfoSdDevStatus() {
        if (null == baseInfo) {
            return -1;
        } else {
            return baseInfo.getSdDevStatus();
        }
    }

    public int getBaseInfoMirrorFlipCode() {
        if (null == baseInfo) {
            return -1;
        } else {
            return baseInfo.getMirrorFlip();
        }
    }

    // AVI录制处理
    private class AviRecordHandler extends Handler {
        /**
         * Reset by OPEN and set after the first video frame, so only that first frame becomes the
         * thumbnail.
         */
        private boolean thumbnail;
        /**
         * Seconds elapsed, raised by each tick and reset to 0 by OPEN.
         */
        private int duration;
        private String fileName;
        private String thumbnailFilePathName;

        public AviRecordHandler(Looper looper) {
            super(looper);
            // Sets the outer recording flag, not a handler field, so a new handler always starts
            // in the not-recording state.
            recording = false;
            fileName = "";
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AVI_RECORD_MSG_AUDIO_DATA:

                    // Data that arrives before OPEN or after CLOSE is dropped.
                    if (!recording) return;

                    byte[] adata = (byte[]) msg.obj;
                    SyrerixJni.instance().writePcmData(adata);

                    break;
                case AVI_RECORD_MSG_OPEN:

                    // Guards against a second OPEN queued by a repeated startAviRecord.
                    if (recording) return;

                    // A 14-digit local timestamp from year to second names the .avi and .jpg
                    // files, so two recordings started in the same second share a name.
                    fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
                    String aviFile = fileName + ".avi";
                    thumbnail = false;
                    String path = (String) msg.obj;
                    // With path "/rec/", this gives "/rec/thumbnail/" and "/rec/video/"; checkPath
                    // then prepares both folders.
                    String thumbnailPath = path + "thumbnail" + File.separator;
                    String videoPath = path + "video" + File.separator;
                    thumbnailFilePathName = thumbnailPath + fileName + ".jpg";
                    SyrerixUtils.checkPath(thumbnailPath);
                    SyrerixUtils.checkPath(videoPath);

                    // The native file is opened and its video and audio parameters are set from
                    // the capability record before recording is marked true, so no data is written
                    // to an unconfigured file.
                    SyrerixJni.instance().openAviOutputFile(videoPath + aviFile);
                    SyrerixJni.instance().setAviVideoParams(deviceInfo.videoSendWidth, deviceInfo.videoSendHeight, deviceInfo.videoSendFps);
                    SyrerixJni.instance().setAviAudioParams(deviceInfo.audioSendChannel, deviceInfo.audioSendSampleRate, deviceInfo.audioSendBits);

                    duration = 0;
                    recording = true;
                    // The first tick arrives one second after OPEN and reports a duration of 1.
                    sendEmptyMessageDelayed(AVI_RECORD_MSG_SEC, 1000);

                    break;
                case AVI_RECORD_MSG_CLOSE:

                    // Locks the same monitor as startAviRecord so that a new start sees either the
                    // old handler and thread or nulls, never a half-cleared pair.
                    synchronized (SyrerixDevice.this) {
                        recording = false;
                        thumbnailFilePathName = null;
                        SyrerixJni.instance().closeAviOutputFile();
                        if (null != aviRecordHandler) {
                            // Clears this handler's queue, including the pending tick and any
                            // duplicate CLOSE from repeated stop calls.
                            aviRecordHandler.removeCallbacksAndMessages(null);
                            aviRecordHandler = null;
                        }
                        if (null != aviRecordThread) {
                            // quitSafely lets the message now running finish, so the save and the
                            // post below still run on this thread.
                            aviRecordThread.quitSafely();
                            aviRecordThread = null;
                        }
                        // Detaches the client from the handler being closed; the next
                        // startAviRecord passes it a new one.
                        client.setAviRecordHandler(null);
                    }

                    // Saved with the name and final count, e.g. a stop after 3.5 s records 3
                    // seconds.
                    SyrerixDeviceManager.instance().saveAviRecord(fileName, duration, devId);

                    SyrerixAviDataEvent event = new SyrerixAviDataEvent();
                    // type AVI_RECORD_MSG_CLOSE separates this final event from the per-second
                    // ticks.
                    event.type = AVI_RECORD_MSG_CLOSE;
                    event.fileName = fileName;
                    event.aviRecordDuration = duration;
                    EventBus.getDefault().post(event);

                    break;
                case AVI_RECORD_MSG_SEC:

                    duration ++;
                    SyrerixAviDataEvent evt = new SyrerixAviDataEvent();
                    // Ticks are posted with type AVI_RECORD_MSG_AUDIO_DATA and the running
                    // duration; only the close event uses AVI_RECORD_MSG_CLOSE.
                    evt.type = AVI_RECORD_MSG_AUDIO_DATA;
                    evt.aviRecordDuration = duration;
                    EventBus.getDefault().post(evt);

                    // Reschedules itself without checking recording; only the queue clearing in
                    // CLOSE ends the cycle.
                    sendEmptyMessageDelayed(AVI_RECORD_MSG_SEC, 1000);

                    break;
                case AVI_RECORD_MSG_VIDEO_DATA:

                    if (!recording) return;

                    byte[] vdata = (byte[]) msg.obj;
                    // The frame bytes are saved unchanged as the .jpg thumbnail and then passed to
                    // writeMjpegData.
                    if (!thumbnail) {
                        writeThumbnail(vdata);
                        thumbnail = true;
                    }
                    SyrerixJni.instance().writeMjpegData(vdata);

                    break;
                default:
                    SyrerixLog.w(TAG, "unknown msg type " + msg.what);
                    break;
            }
        }

        private void writeThumbnail(byte[] data) {
            try {
                File file = new File(thumbnailFilePathName);
                // Any existing file of the same name is deleted first, then written from scratch.
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream outStream = new FileOutputStream(file);
                try {
                    outStream.write(data);
                } finally {
                    outStream.close();
                }
            } catch (IOException e) {
                // The error is only printed. OPEN has already set the thumbnail flag, and
                // recording goes on without a thumbnail.
                e.printStackTrace();
            }
        }

        /**
         * Read from the caller's thread while ticks update it on the record thread.
         */
        public int getDuration() {
            return duration;
        }
    }
}
