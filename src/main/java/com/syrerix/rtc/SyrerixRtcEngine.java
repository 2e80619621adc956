/*
 * Keeps one shared engine that turns device requests into queued tasks and holds the per-device
 * sessions those tasks work on. Most methods wrap their arguments in a task object and submit it
 * to a single-thread executor, so they return at once and the tasks run one after another in
 * submission order. A smaller set reads or changes a cached LiveSession directly on the caller's
 * thread: the byte and photo counters, the mode getters, clearCache, sendLiveRecord and the
 * playback lane flags. For these, a device with no cached session gives 0, false or no action.
 * Direct links reuse the engine's one DirectConnection.
 */
package com.syrerix.rtc;

import app.rtc.task.LiveListenerBindTask;
import core.DateParams;
import core.CommandBuilder;
import core.ApCallback;
import core.SendMessageTask;
import core.MediaDateListTask;
import core.MediaFileNameListTask;
import core.StartMediaStreamTask;
import core.StopMediaStreamTask;
import core.ConnectTask;
import core.DeleteMediaFileTask;
import app.rtc.task.SdAlbumInfoQuery;
import app.rtc.task.SdAlbumPagePhotosQuery;
import app.rtc.task.SdPhotoDeleteTask;
import core.UpdateFactorTask;
import core.ReqSdpTask;
import app.rtc.task.SdPageDeleteTask;
import core.SendSdpTask;
import app.rtc.task.DeviceOpenTask;
import app.rtc.task.VideoHdSetTask;
import app.rtc.task.LiveStreamModeSetTask;
import app.rtc.task.InfraredLightSetTask;
import app.rtc.task.RecordModeSetTask;
import app.rtc.task.DeviceStatusLightTask;
import app.rtc.task.WifiNameSetTask;
import app.rtc.task.WifiConfigSetTask;
import app.rtc.task.RecordFileRetryTask;
import app.rtc.task.MotionSensitivitySetTask;
import app.rtc.task.ApModeEnterTask;
import app.rtc.task.MotionAlarmSetTask;
import core.DisOldConnectTask;
import app.rtc.task.DeviceSyncTask;
import app.rtc.task.DeviceCommandTask;
import app.rtc.task.DeviceIntParamSetTask;
import app.rtc.task.DeviceIntCommandTask;
import app.rtc.task.StreamStartTask;
import app.rtc.task.RecordFileCheckTask;
import app.rtc.task.ChannelStopTask;
import app.rtc.task.ChannelSetTask;
import app.rtc.task.StreamStopTask;
import app.rtc.task.DeviceDisconnectTask;
import app.rtc.task.DeviceParamSetTask;
import app.rtc.task.ChannelIdTask;
import app.rtc.task.StreamCloseTask;
import app.rtc.task.StreamFlushTask;
import app.rtc.task.ChannelShutdownTask;
import app.rtc.task.StreamResetTask;
import app.rtc.task.DeviceBindTask;
import app.rtc.task.DeviceUnbindTask;
import app.rtc.task.AudioDataBindTask;
import app.rtc.task.VideoDataBindTask;
import app.rtc.task.ChannelPropertyTask;
import app.rtc.task.SdAlbumStopTask;
import core.MediaFileInfoTask;
import app.rtc.task.SdkLog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import app.p2p.LiveSession;
import com.syrerix.rtc.net.DirectConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyrerixRtcEngine {
    /**
     * sendLiveRecord accepts only 1000 (PCM) and 1002 (G711) of these audio frame types.
     */
    public static final int AUDIO_FRAME_TYPE_AAC = 1001;
    public static final int AUDIO_FRAME_TYPE_G711 = 1002;
    public static final int AUDIO_FRAME_TYPE_MP3 = 1003;
    public static final int AUDIO_FRAME_TYPE_PCM = 1000;
    public static final int CODE_CHANNEL_ERROR = 7;
    public static final int CODE_DEVICE_AP_DISCONNECTED = 9;
    public static final int CODE_DEVICE_ERROR = 2;
    public static final int CODE_DEVICE_FULL = 8;
    public static final int CODE_DEVICE_OFFLINE = 4;
    public static final int CODE_DEVICE_PROBE_FAIL = 6;
    public static final int CODE_FORWARD_REGISTER_FAIL = 5;
    public static final int CODE_NO_ERROR = 0;
    public static final int CODE_P2P_REGISTER_FAIL = 3;
    public static final int CODE_PLAYBACK_CONFIG_ERROR = 13;
    public static final int CODE_PLAYBACK_CONNECT_FAILED = 11;
    public static final int CODE_PLAYBACK_GET_CONFIG_FAILED = 12;
    public static final int CODE_PLAYBACK_REGISTER_FAIL = 10;
    public static final int CODE_SERVER_CANT_CONNECT = 1;
    public static final int LIVE_MEDIA_TYPE_A = 1;
    public static final int LIVE_MEDIA_TYPE_AV = 3;
    public static final int LIVE_MEDIA_TYPE_N = 0;
    public static final int LIVE_MEDIA_TYPE_V = 2;
    public static final int LOCATION_CN = 0;
    public static final int LOCATION_JP = 1;
    public static final int LOCATION_UNKNOWN = -1;
    public static final int LOCATION_US = 2;
    public static final int MEDIA_PLAYER_TYPE_RAW = 10;
    public static final int MEDIA_PLAYER_TYPE_RTMP = 11;
    public static final int MEDIA_PLAYER_TYPE_RTSP = 12;
    /**
     * Set to true in the static block, so every guard written as assertionsDisabled || cacheEntry
     * != null passes and no AssertionError in this class is ever thrown.
     */
    private static final boolean assertionsDisabled;
    /**
     * Public and not final, so it can also be assigned outside instance(); instance() creates an
     * engine only while it is null.
     */
    public static SyrerixRtcEngine sharedInstance;
    public static final int P2P_MODE_AP = 4;
    public static final int P2P_MODE_DIRECT = 1;
    public static final int P2P_MODE_FORWARD = 3;
    public static final int P2P_MODE_NAT = 2;
    public static final int P2P_MODE_UNKNOWN = 0;
    public static final int P2P_TYPE_TCP = 1;
    public static final int P2P_TYPE_UDP = 0;
    public static final int P2P_TYPE_UNSET = -1;
    public static final int PLAY_MODE_LIVE = 1;
    public static final int PLAY_MODE_PLAYBACK = 2;
    public static final int PLAY_MODE_UNKNOWN = 0;
    public static final int PTZ_STATUS_CALIBRATE = 0;
    public static final int PTZ_STATUS_HORIZONTAL_LEFT = 2;
    public static final int PTZ_STATUS_HORIZONTAL_RIGHT = 1;
    public static final int PTZ_STATUS_VERTICAL_DOWN = 4;
    public static final int PTZ_STATUS_VERTICAL_UP = 3;
    public static final int RF_433M_STATUS_INCREASE = 1;
    public static final int RF_433M_STATUS_PAIR = 3;
    public static final int RF_433M_STATUS_POWER = 0;
    public static final int RF_433M_STATUS_REDUCE = 2;
    public static final int SDCARD_ERROR = -1;
    public static final int SDCARD_FILE_CRACK = -4;
    public static final int SDCARD_FILE_NOT_EXIST = -3;
    public static final int SDCARD_NOT_EXIST = 0;
    public static final int SDCARD_NOT_SUPPORT_FILE_SYSTEM = -2;
    /**
     * Each size is width times height, for example 640 × 480 = 307200 and 1920 × 1080 = 2073600;
     * the portrait forms 240x320 and 480x640 use the negated product.
     */
    public static final int VIDEO_DATA_SIZE_1080P = 2073600;
    public static final int VIDEO_DATA_SIZE_240x320 = -76800;
    public static final int VIDEO_DATA_SIZE_320x240 = 76800;
    public static final int VIDEO_DATA_SIZE_480x640 = -307200;
    public static final int VIDEO_DATA_SIZE_640x480 = 307200;
    public static final int VIDEO_DATA_SIZE_720P = 921600;
    public static final int VIDEO_TYPE_H264 = 101;
    public static final int VIDEO_TYPE_JPEG = 100;
    /**
     * The camera's gateway in AP mode, where the screens look for it. Runs and tests point it
     * at another address with the system properties syrerix.ap.host and syrerix.ap.port.
     */
    public static String apGatewayHost = System.getProperty("syrerix.ap.host", "192.168.169.1");
    /**
     * Integer.getInteger falls back to 6123 when the property is missing or cannot be decoded as
     * an integer. Both gateway values are read once, at class initialization, so a property set
     * later has no effect unless the field is assigned directly.
     */
    public static int apGatewayPort = Integer.getInteger("syrerix.ap.port", 6123);
    public static int frameComplete;
    public static int frameFail;
    /**
     * Holds the last listener passed to setVideoPacketListener. It is a single field for the whole
     * engine, whatever deviceId was given.
     */
    public ISyrerixVideoData videoDataListener;
    /**
     * Has a single worker thread, so a task that blocks delays every task queued after it. Because
     * the methods use submit and discard the Future, an exception thrown inside a task never
     * reaches the caller.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by the same string that callers pass as path or deviceId. The direct getters and
     * setters below read it on the caller's thread, not through the executor.
     */
    public final HashMap<String, LiveSession> deviceCaches = new HashMap<>();
    /**
     * One per engine; each connectDirect reuses it, and DirectConnectTask disconnects it before
     * connecting again.
     */
    public final DirectConnection directConnection = new DirectConnection();

    public static SyrerixRtcEngine instance() {
        // The null check is repeated inside the class lock, so a thread that waited for the lock
        // does not replace an engine made by the thread that held it.
        if (sharedInstance == null) {
            synchronized (SyrerixRtcEngine.class) {
                if (sharedInstance == null) {
                    sharedInstance = new SyrerixRtcEngine();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Returns 0 when no session is cached under path; otherwise it returns the session's
     * getState() value.
     */
    public int cacheElementCount(String path) {
        if (!deviceCaches.containsKey(path)) {
            return 0;
        }
        LiveSession cacheEntry = deviceCaches.get(path);
        if (assertionsDisabled || cacheEntry != null) {
            return cacheEntry.getState();
        }
        throw new AssertionError();
    }

    public void clearCache(String path) {
        // An unknown path returns without any effect.
        if (!deviceCaches.containsKey(path)) {
            return;
        }
        LiveSession cacheEntry = deviceCaches.get(path);
        if (assertionsDisabled || cacheEntry != null) {
            // Drops the media still queued; the channels stay open.
            if (cacheEntry instanceof app.p2p.P2pLiveClient) {
                ((app.p2p.P2pLiveClient) cacheEntry).videoPackets.clear();
                ((app.p2p.P2pLiveClient) cacheEntry).ackPackets.clear();
            } else if (cacheEntry instanceof app.p2p.ApClient2) {
                ((app.p2p.ApClient2) cacheEntry).frameQueue.clear();
                ((app.p2p.ApClient2) cacheEntry).sdQueue.clear();
            }
            // A cached session of any other LiveSession type reaches this point with nothing
            // cleared.
            return;
        }
        throw new AssertionError();
    }

    public void connect(String host, int port, String deviceId, int p2pType, float factor) {
        // Only queues the request; the connection starts later on the executor thread, after every
        // task submitted before it.
        executor.submit(new ConnectTask(this, host, port, deviceId, p2pType, factor));
    }

    /**
     * port and p2pType are passed to DirectConnectTask; only type 0 (P2P_TYPE_UDP)
     * leads to a connect.
     */
    public void connectDirect(String ip, int port, int p2pType, DirectConnectCallback cb) {
        // The callback is not called here; DirectConnectTask stores it on directConnection when it
        // runs.
        executor.submit(new DirectConnectTask(this, ip, port, p2pType, cb));
    }

    public void connectPlayback(String deviceId) {
        executor.submit(new DeviceDisconnectTask(this, deviceId));
    }

    public void delDeviceSdcardAlbumPagePictures(String deviceId, int pageId) {
        // SdPageDeleteTask takes pageId before the engine, unlike SdPhotoDeleteTask in the next
        // method.
        executor.submit(new SdPageDeleteTask(pageId, this, deviceId));
    }

    public void delDeviceSdcardAlbumSinglePicture(String deviceId, int pageId, int picId) {
        executor.submit(new SdPhotoDeleteTask(this, deviceId, pageId, picId));
    }

    /**
     * The task receives the arguments in swapped order, fileName before deviceId, like the pause, resume
     * and file-info calls.
     */
    public void delDeviceSdcardMediaFile(String deviceId, String fileName) {
        executor.submit(new DeleteMediaFileTask(this, fileName, deviceId));
    }

    public void disOldConnect() {
        executor.submit(new DisOldConnectTask(this));
    }

    public void disconnect(String deviceId) {
        executor.submit(new DeviceOpenTask(this, deviceId));
    }

    public void disconnectDirect() {
        executor.submit(new ChannelShutdownTask(this));
    }

    public void disconnectPlayback(String deviceId) {
        executor.submit(new StreamResetTask(this, deviceId));
    }

    public void getDeviceBattery(String deviceId) {
        executor.submit(new StreamCloseTask(this, deviceId));
    }

    /**
     * Returns 0 for an unknown path. Each call returns the session's bufferSize and sets it to
     * 0, so two callers polling the same path split the count between them.
     */
    public int getDeviceBytesPerSecond(String path) {
        if (!deviceCaches.containsKey(path)) {
            return 0;
        }
        LiveSession cacheEntry = deviceCaches.get(path);
        if (assertionsDisabled || cacheEntry != null) {
            // read and reset the counter
            int bytesPerSecond = cacheEntry.bufferSize;
            // For example, with 1024 counted since the last call, this call returns 1024 and an
            // immediate second call returns 0.
            cacheEntry.bufferSize = 0;
            return bytesPerSecond;
        }
        throw new AssertionError();
    }

    /**
     * Returns 0, which equals P2P_MODE_UNKNOWN, when no session is cached; otherwise it returns
     * the session's streamType.
     */
    public int getDeviceP2pMode(String path) {
        if (!deviceCaches.containsKey(path)) {
            return P2P_MODE_UNKNOWN;
        }
        LiveSession cacheEntry = deviceCaches.get(path);
        if (assertionsDisabled || cacheEntry != null) {
            return cacheEntry.streamType;
        }
        throw new AssertionError();
    }

    /**
     * Returns 0 for an unknown path; otherwise it returns the session's retransmissionMode.
     */
    public int getDeviceRetransmissionMode(String path) {
        if (!deviceCaches.containsKey(path)) {
            return 0;
        }
        LiveSession cacheEntry = deviceCaches.get(path);
        if (assertionsDisabled || cacheEntry != null) {
            return cacheEntry.retransmissionMode;
        }
        throw new AssertionError();
    }

    public void getDeviceSdcardAlbumInfo(String deviceId) {
        executor.submit(new SdAlbumInfoQuery(this, deviceId));
    }

    public void getDeviceSdcardAlbumPictures(String deviceId, int pageId) {
        executor.submit(new SdAlbumPagePhotosQuery(pageId, this, deviceId));
    }

    /**
     * The plug-in's form with a date: the album request carries no date, so it is the same as the
     * two-argument form.
     */
    public void getDeviceSdcardAlbumPictures(String deviceId, int pageId, String date) {
        getDeviceSdcardAlbumPictures(deviceId, pageId);
    }

    public void getDeviceSdcardMediaDateList(String deviceId) {
        executor.submit(new MediaDateListTask(this, deviceId));
    }

    public void getDeviceSdcardMediaFileInfo(String deviceId, String fileName) {
        // Passes a null channel to the three-argument form.
        getDeviceSdcardMediaFileInfo(deviceId, fileName, null);
    }

    public void getDeviceSdcardMediaFileNameList(String deviceId, String date) {
        // date is passed on as given; nothing here checks it.
        executor.submit(new MediaFileNameListTask(this, deviceId, date));
    }

    public void getDeviceSdcardStatus(String deviceId) {
        executor.submit(new StreamStopTask(this, deviceId));
    }

    /**
     * Returns 0 for an unknown path. The session's photoCount is read and reset to 0, so a second
     * call without new data returns 0.
     */
    public int getPhotoNum(String path) {
        if (!deviceCaches.containsKey(path)) {
            return 0;
        }
        LiveSession cacheEntry = deviceCaches.get(path);
        if (assertionsDisabled || cacheEntry != null) {
            int photoCount = cacheEntry.photoCount;
            cacheEntry.photoCount = 0;
            return photoCount;
        }
        throw new AssertionError();
    }

    public boolean initialize(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Logging turns on only for a debuggable app, and a null ApplicationInfo leaves it off.
        // context itself must not be null, because getApplicationInfo is called on it.
        SdkLog.log.enabled = applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        SdkLog.log("Manufacturer:" + Build.MANUFACTURER);
        SdkLog.log("Brand:" + Build.BRAND);
        SdkLog.log("Model:" + Build.MODEL);
        SdkLog.log("Product:" + Build.PRODUCT);
        // Always true; this method can report failure only by throwing.
        return true;
    }

    public void pauseDeviceSdcardMediaStream(String deviceId, String fileName) {
        // Same task and arguments as resumeDeviceSdcardMediaStream, and the same as
        // setDeviceMediaStreamOffset with an offset of 0.
        executor.submit(new RecordFileCheckTask(this, fileName, deviceId, 0));
    }

    /**
     * The task takes the arguments in a different order (deviceId, isApMode, deviceInfo, uid, pwd, tarPwd, domain) than
     * this method receives them.
     */
    public void registerDevice(Map<String, Object> deviceInfo, String uid, String pwd, String deviceId, String tarPwd, boolean isApMode, String domain) {
        executor.submit(new DeviceBindTask(this, deviceId, isApMode, deviceInfo, uid, pwd, tarPwd, domain));
    }

    public void reqSdpWebRtc(String deviceId) {
        executor.submit(new ReqSdpTask(this, deviceId));
    }

    public void resumeDeviceSdcardMediaStream(String deviceId, String fileName) {
        executor.submit(new RecordFileCheckTask(this, fileName, deviceId, 0));
    }

    public void sendDeviceMessage(String deviceId, String data) {
        // SendMessageTask takes data before deviceId, the reverse of this method's order.
        executor.submit(new SendMessageTask(this, data, deviceId));
    }

    public void sendLiveRecord(byte[] data, String deviceId, int type) {
        short channel;
        // Unlike most calls here, the frame goes straight to the session's sendPacket on the
        // caller's thread, and a device with no cached session drops it without notice.
        if (!deviceCaches.containsKey(deviceId)) {
            return;
        }
        LiveSession cacheEntry = deviceCaches.get(deviceId);
        if (assertionsDisabled || cacheEntry != null) {
            // only PCM and G711 audio can be sent; other types are ignored
            if (AUDIO_FRAME_TYPE_PCM == type) {
                // For example, type 1000 is sent on channel 6, type 1002 on channel 4, and type
                // 1001 (AAC) returns before sendPacket.
                channel = 6;
            } else if (AUDIO_FRAME_TYPE_G711 == type) {
                channel = 4;
            } else {
                return;
            }
            cacheEntry.sendPacket(data, channel);
            return;
        }
        throw new AssertionError();
    }

    public void sendSdpWebRtc(String deviceId, String sdp) {
        executor.submit(new SendSdpTask(this, deviceId, sdp));
    }

    public void setAudioPacketListener(String deviceId, ISyrerixAudioData iSyrerixAudioData) {
        executor.submit(new AudioDataBindTask(this, deviceId, iSyrerixAudioData));
    }

    public void setDeviceApMode(String deviceId) {
        executor.submit(new ApModeEnterTask(this, deviceId));
    }

    public void setDeviceApPwd(String pwd, String deviceId) {
        // DeviceParamSetTask takes deviceId before pwd, the reverse of this method's argument
        // order.
        executor.submit(new DeviceParamSetTask(this, deviceId, pwd));
    }

    public void setDeviceEndoscopeFlip(int mode, String deviceId) {
        // This and the other int-setting tasks below take the value first, then the engine and
        // deviceId.
        executor.submit(new ChannelIdTask(mode, this, deviceId));
    }

    public void setDeviceInstLed(int onoff, String deviceId) {
        executor.submit(new DeviceStatusLightTask(onoff, this, deviceId));
    }

    public void setDeviceIrLed(int mode, String deviceId) {
        executor.submit(new InfraredLightSetTask(mode, this, deviceId));
    }

    public void setDeviceLedEI(int mode, String deviceId) {
        executor.submit(new ChannelStopTask(mode, this, deviceId));
    }

    public void setDeviceLiveStreamMode(int mode, String deviceId) {
        executor.submit(new LiveStreamModeSetTask(mode, this, deviceId));
    }

    public void setDeviceMediaStreamOffset(String fileName, int offset, String deviceId) {
        // offset fills the argument where pause and resume pass 0.
        executor.submit(new RecordFileCheckTask(this, fileName, deviceId, offset));
    }

    public void setDeviceMediaStreamPlayMultiple(String fileName, int speed, String deviceId) {
        // speed is passed on unchanged; no range is checked here.
        executor.submit(new RecordFileRetryTask(this, fileName, deviceId, speed));
    }

    public void setDevicePlayMode(String deviceId, int mode) {
        if (!deviceCaches.containsKey(deviceId)) {
            return;
        }
        LiveSession cacheEntry = deviceCaches.get(deviceId);
        if (assertionsDisabled || cacheEntry != null) {
            cacheEntry.getClass();
            return;
        }
        throw new AssertionError();
    }

    public void setDevicePowerOff(String deviceId) {
        executor.submit(new StreamFlushTask(this, deviceId));
    }

    public void setDevicePtzStatus(int mode, String deviceId) {
        executor.submit(new DeviceIntCommandTask(mode, this, deviceId));
    }

    public void setDeviceReboot(String deviceId) {
        executor.submit(new StreamStartTask(this, deviceId));
    }

    public void setDeviceRf433MStatus(int mode, String deviceId) {
        executor.submit(new ChannelSetTask(mode, this, deviceId));
    }

    public void setDeviceSdcardActionDetectGrade(int mode, String deviceId) {
        executor.submit(new MotionSensitivitySetTask(mode, this, deviceId));
    }

    public void setDeviceSdcardActionDetectStatus(int onoff, String deviceId) {
        executor.submit(new MotionAlarmSetTask(onoff, this, deviceId));
    }

    public void setDeviceSdcardAlbumStopShow(String deviceId) {
        executor.submit(new SdAlbumStopTask(this, deviceId));
    }

    public void setDeviceSdcardFormat(String deviceId) {
        executor.submit(new DeviceSyncTask(this, deviceId));
    }

    public void setDeviceSdcardRecordMode(int mode, String deviceId) {
        executor.submit(new RecordModeSetTask(mode, this, deviceId));
    }

    public void setDeviceSwitchCamera(int index, String deviceId) {
        executor.submit(new ChannelPropertyTask(index, this, deviceId));
    }

    public void setDeviceVideoFlipUpDown(int mode, String deviceId) {
        executor.submit(new DeviceIntParamSetTask(mode, this, deviceId));
    }

    public void setDeviceVideoHD(int onoff, String deviceId) {
        executor.submit(new VideoHdSetTask(onoff, this, deviceId));
    }

    /**
     * The task receives deviceId first, then wifiSsid, wifiPwd and uid.
     */
    public void setDeviceWifiBindUser(String wifiSsid, String wifiPwd, String uid, String deviceId) {
        // Only the task order changes; no argument is checked or changed here.
        executor.submit(new WifiConfigSetTask(this, deviceId, wifiSsid, wifiPwd, uid));
    }

    public void setDeviceWifiNotBindUser(String wifiSsid, String wifiPwd, String deviceId) {
        executor.submit(new WifiNameSetTask(this, deviceId, wifiSsid, wifiPwd));
    }

    public void setDeviceWifiScan(String deviceId) {
        executor.submit(new DeviceCommandTask(this, deviceId));
    }

    public void setGSensorListener(String deviceId, INaxGSensorListener iNaxGSensorListener) {
        executor.submit(new CommandBuilder(this, deviceId, iNaxGSensorListener));
    }

    public void setLiveListener(String deviceId, ISyrerixLiveListener callback) {
        executor.submit(new LiveListenerBindTask(this, deviceId, callback));
    }

    public boolean setPlaybackDualStream(String deviceId, boolean enabled) {
        // Uses get alone, so a key that maps to null also returns false. The flag is set at once,
        // ahead of any tasks still queued.
        LiveSession cacheEntry = deviceCaches.get(deviceId);
        if (cacheEntry != null) {
            cacheEntry.dualStream = enabled;
            return true;
        }
        return false;
    }

    public void setPlaybackFromLive(String deviceId) {
        executor.submit(new ApCallback(this, deviceId));
    }

    public void setPlaybackListener(String deviceId, ISyrerixPlaybackListener iSyrerixPlaybackListener) {
        executor.submit(new DateParams(this, deviceId, iSyrerixPlaybackListener));
    }

    /**
     * Applied right away; returns false when no session is cached for the path.
     */
    public boolean setPlaybackSingleLane(String path, boolean enabled) {
        LiveSession cacheEntry = deviceCaches.get(path);
        if (cacheEntry != null) {
            cacheEntry.singleLane = enabled;
            return true;
        }
        return false;
    }

    public void setVideoPacketListener(String deviceId, ISyrerixVideoData iSyrerixVideoData) {
        // Stored before the task is queued, so this field changes at once while the per-device
        // binding waits its turn on the executor.
        videoDataListener = iSyrerixVideoData;
        executor.submit(new VideoDataBindTask(this, deviceId, iSyrerixVideoData));
    }

    public void startDeviceSdcardMediaStream(String deviceId, String fileName, Integer channel, Integer playbackSeq) {
        // lane is null in this form.
        startDeviceSdcardMediaStream(deviceId, fileName, channel, playbackSeq, null);
    }

    public void stopDeviceSdcardMediaStream(String deviceId, String fileName) {
        // channel and playbackSeq are null in this form.
        stopDeviceSdcardMediaStream(deviceId, fileName, null, null);
    }

    public void unregisterDevice(String deviceId) {
        // A null, empty or all-whitespace ID, for example three spaces, is only logged, and no
        // task is queued.
        if (deviceId == null || deviceId.trim().isEmpty()) {
            SdkLog.log("解绑失败,设备ID为空");
        } else {
            executor.submit(new DeviceUnbindTask(this, deviceId));
        }
    }

    public void updateFactor(String deviceId, float factor) {
        executor.submit(new UpdateFactorTask(this, deviceId, factor));
    }

    public void getDeviceSdcardMediaFileInfo(String deviceId, String fileName, Integer channel) {
        // MediaFileInfoTask takes fileName before deviceId; channel may be null, as it is when
        // called from the two-argument form.
        executor.submit(new MediaFileInfoTask(this, fileName, deviceId, channel));
    }

    public void startDeviceSdcardMediaStream(String deviceId, String fileName, Integer channel, Integer playbackSeq, Integer lane) {
        // fileName goes before deviceId; channel, playbackSeq and lane may each be null.
        executor.submit(new StartMediaStreamTask(this, fileName, deviceId, channel, playbackSeq, lane));
    }

    public void stopDeviceSdcardMediaStream(String deviceId, String fileName, Integer channel, Integer playbackSeq) {
        // Same argument order as the start task, without lane; channel and playbackSeq may be
        // null.
        executor.submit(new StopMediaStreamTask(this, fileName, deviceId, channel, playbackSeq));
    }

    /**
     * Supplied through connectDirect; DirectConnectTask assigns it to directConnection.callback
     * before disconnecting and reconnecting.
     */
    public interface DirectConnectCallback {
        void onError(int code);

        void onSuccess(String reply);
    }

    static {
        // Runs once at class initialization; assertionsDisabled is final, so this is its only
        // value.
        assertionsDisabled = true;
    }
}
