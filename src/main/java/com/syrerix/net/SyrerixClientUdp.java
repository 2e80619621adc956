/*
 * Implements the device client by handing its operations to the SyrerixRtcEngine singleton
 * returned by engine(). connect first registers the device and installs the video, audio, live and
 * playback listeners through reqConnect, then opens the engine connection. Those listeners forward
 * engine callbacks to the callback fields inherited from SyrerixClient, counting video bytes on
 * the way. SD-card playback commands build a date-hour-minute file name with fileName, and
 * settings commands pass the device id and a value. The p2pType value, which subclasses override,
 * is sent at registration.
 */
package com.syrerix.net;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.event.SyrerixDeviceEvent;
import com.syrerix.rtc.ISyrerixAudioData;
import com.syrerix.rtc.ISyrerixLiveListener;
import com.syrerix.rtc.ISyrerixPlaybackListener;
import com.syrerix.rtc.SyrerixRtcEngine;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Non-AP client (P2P over the server, UDP media): its session runs on the rtc engine, which holds the
 * P2P server, relay and probe handling for the device.
 */
public class SyrerixClientUdp extends SyrerixClient {
    /**
     * Passed to the engine's connect call as its timeout argument.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    protected SyrerixClientUdp(String cliId, String cliToken, String domain) {
        super(cliId, cliToken, domain);
    }

    /** Function P2P协议类型: 0 UDP, 1 TCP */
    protected int p2pType() {
        // Read on each reqConnect call, so a subclass override takes effect at registration;
        // SyrerixClientTcp returns 1.
        return 0;
    }

    protected SyrerixRtcEngine engine() {
        // Each call fetches SyrerixRtcEngine.instance(), so every client shares one engine whose
        // per-device calls take the device id.
        return SyrerixRtcEngine.instance();
    }

    /**
     * Function 通过服务器连接设备: 注册会话, 转接音视频帧, 设备上线时发出 SyrerixDeviceEvent(1)
     */
    @Override
    public void connect(String host, int port) {
        // Registers the session and installs the listeners before the engine connects, so
        // callbacks that arrive once connected find them in place.
        reqConnect(devId, devToken);
        // The trailing 1f is the same factor value that beginForwardProbe later passes to
        // updateFactor.
        engine().connect(host, port, devId, CONNECT_TIMEOUT, 1f);
    }

    public void reqConnect(String dId, String dToken) {
        // The map sent with registration holds a single entry: p2p mapped to 0 here, or to 1 for
        // the TCP subclass.
        Map<String, Object> info = new HashMap<>();
        info.put("p2p", p2pType());
        engine().registerDevice(info, cliId, cliToken, dId, dToken, false, domain);
        // Each video packet adds its length to bytesPerSecond before it is handed on, so the count
        // grows even when no videoDataCallback is set.
        engine().setVideoPacketListener(dId, (id, data) -> {
            bytesPerSecond += data.length;
            if (null != videoDataCallback) {
                videoDataCallback.onMjpegPacket(id, data);
            }
        });
        // Audio passes through unchanged in both PCM and G711 forms; a frame is dropped when
        // audioDataCallback is null at that moment.
        engine().setAudioPacketListener(dId, new ISyrerixAudioData() {
            @Override
            public void onAudioPcm(String id, byte[] data) {
                if (null != audioDataCallback) {
                    audioDataCallback.onAudioPcm(id, data);
                }
            }

            @Override
            public void onAudioG711(String id, byte[] data) {
                if (null != audioDataCallback) {
                    audioDataCallback.onAudioG711(id, data);
                }
            }
        });
        // The live listener forwards stream start and stop, device messages and errors to
        // liveOutputListener, checking it for null on every call.
        engine().setLiveListener(dId, new ISyrerixLiveListener() {
            @Override
            public void onDeviceAddress(String id) {
                // The engine reporting the device address is taken as the device coming online,
                // which posts the online event through sendDeviceOnline.
                sendDeviceOnline(id, dToken);
            }

            @Override
            public void onLiveStreamStart(String id) {
                if (null != liveOutputListener) {
                    liveOutputListener.onLiveStreamStart(id);
                }
            }

            @Override
            public void onLiveStreamStop(String id) {
                if (null != liveOutputListener) {
                    liveOutputListener.onLiveStreamStop(id);
                }
            }

            @Override
            public void onDeviceMessage(Map<String, Object> map, String id) {
                if (null != liveOutputListener) {
                    // The engine's plain map is wrapped in a fastjson JSONObject, the type the
                    // live listener takes.
                    liveOutputListener.onDeviceMessage(new com.alibaba.fastjson.JSONObject(map), id);
                }
            }

            // Playback channel registration and playback photo data get no handling from this
            // client.
            @Override
            public void onDevicePlaybackChannelRegister() {
            }

            @Override
            public void onDevicePlaybackPhotoData(int result, String url, String id) {
            }

            @Override
            public void onError(int code) {
                if (null != liveOutputListener) {
                    liveOutputListener.onError(code);
                }
            }
        });
        engine().setPlaybackListener(dId, new ISyrerixPlaybackListener() {
            @Override
            public void onDevicePlaybackMediaStreamData(String id, byte[] data, short channel) {
                if (null != playbackOutputListener) {
                    // Forwards the whole packet at offset 0 with its full length; the channel
                    // argument is not passed on.
                    playbackOutputListener.onMediaStreamData(id, data, 0, data.length);
                }
            }

            @Override
            public void onDevicePlaybackFileNameList(String date, List<String> list) {
                if (null != playbackOutputListener) {
                    playbackOutputListener.onFileNameList(date, list);
                }
            }

            @Override
            public void onDevicePlaybackMessage(Map<String, Object> map, String id) {
                // the engine's map holds org.json values: read its JSON text, as the AP client reads the camera's
                processSdcardReply(JSONObject.parseObject(new org.json.JSONObject(map).toString()));
            }

            @Override
            public void onDevicePlaybackError(int code) {
                if (null != playbackOutputListener) {
                    playbackOutputListener.onError(code);
                }
            }
        });
    }

    /** Function 设备上线 */
    public void sendDeviceOnline(String dId, String dToken) {
        // p2pMode is refreshed from the engine before the event is posted, so it is already set at
        // that point.
        p2pMode = engine().getDeviceP2pMode(dId);
        SyrerixDeviceEvent online = new SyrerixDeviceEvent();
        online.code = SyrerixDeviceEvent.CODE_ONLINE;
        online.obj = dId;
        EventBus.getDefault().post(online);
    }

    /** Function 转发探测: 引擎的会话在连接后自行经服务器转发 */
    public void beginForwardProbe() {
        // Forward probing here only sets the engine factor for devId back to 1f, the value connect
        // used.
        engine().updateFactor(devId, 1f);
    }

    /** Function 直连探测: 断开旧连接后由引擎重新探测 */
    public void beginProbe() {
        // Called with no device id, unlike the other engine calls in this class.
        engine().disOldConnect();
    }

    @Override
    public void disconnect() {
        // disconnect calls the engine's disconnect for devId, while closeConnection calls
        // unregisterDevice, the counterpart of reqConnect's registerDevice.
        engine().disconnect(devId);
    }

    @Override
    public void closeConnection() {
        engine().unregisterDevice(devId);
    }

    @Override
    public void connectPlayback(String dId) {
        engine().connectPlayback(dId);
    }

    @Override
    public void disconnectPlayback(String dId) {
        engine().disconnectPlayback(dId);
    }

    @Override
    public int cacheElementCount() {
        return engine().cacheElementCount(devId);
    }

    @Override
    public void sendRecordData(byte[] data, short cmd) {
        // A cmd of 4 selects G711; any other value sends the bytes as PCM.
        engine().sendLiveRecord(data, devId, 4 == cmd ? SyrerixRtcEngine.AUDIO_FRAME_TYPE_G711 : SyrerixRtcEngine.AUDIO_FRAME_TYPE_PCM);
    }

    @Override
    public void reqBaseInfo(String dId) {
        // The engine syncs the time only when the server reports the device online; the device answers a time
        // sync (code 4, local time in seconds) with its base info, so it is sent again here, forwarded (301)
        JSONObject sync = new JSONObject();
        sync.put("code", 4);
        // Local wall time in seconds, built as UTC seconds plus the zone offset at this instant;
        // at UTC+8 the offset adds 28800 to the UTC value.
        sync.put("unixTimer", System.currentTimeMillis() / 1000 + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
        JSONObject json = new JSONObject();
        json.put("code", 301);
        json.put("target", dId);
        json.put("content", sync);
        // Sent as fastjson text through the engine's device-message call for dId.
        engine().sendDeviceMessage(dId, json.toJSONString());
    }

    private static String fileName(int date, int hour, int minute) {
        // Joins the date unpadded with the hour and minute padded to two digits: date 15, hour 7
        // and minute 5 give "150705". Locale.ROOT keeps ASCII digits in any device locale.
        return String.format(Locale.ROOT, "%d%02d%02d", date, hour, minute);
    }

    @Override
    public void getSdcardMediaDateList(String dId) {
        engine().getDeviceSdcardMediaDateList(dId);
    }

    @Override
    public void getSdcardMediaFileNameList(int date, String dId) {
        // The file list is requested per date, which is sent as the decimal text of the int.
        engine().getDeviceSdcardMediaFileNameList(dId, String.valueOf(date));
    }

    @Override
    public void getSdcardMediaFileInfo(int date, int hour, int minute, String dId) {
        engine().getDeviceSdcardMediaFileInfo(dId, fileName(date, hour, minute));
    }

    @Override
    public void delSdcardMediaFile(int date, int hour, int minute, String dId) {
        engine().delDeviceSdcardMediaFile(dId, fileName(date, hour, minute));
    }

    @Override
    public void setSdcardStartMediaStream(int date, int hour, int minute, Integer px, Integer bt, String dId) {
        engine().startDeviceSdcardMediaStream(dId, fileName(date, hour, minute), px, bt);
    }

    @Override
    public void setPlaybackFromLive(String dId) {
        engine().setPlaybackFromLive(dId);
    }

    @Override
    public void setSdcardStopMediaFileStream(int date, int hour, int minute, String dId) {
        engine().stopDeviceSdcardMediaStream(dId, fileName(date, hour, minute));
    }

    @Override
    public void setSdcardMediaStreamPause(int date, int hour, int minute, String dId) {
        engine().pauseDeviceSdcardMediaStream(dId, fileName(date, hour, minute));
    }

    @Override
    public void setSdcardMediaStreamResume(int date, int hour, int minute, String dId) {
        engine().resumeDeviceSdcardMediaStream(dId, fileName(date, hour, minute));
    }

    @Override
    public void setSdcardMediaStreamPlayMultiple(int date, int hour, int minute, int speed, String dId) {
        // These engine methods take the file name first and the device id last, unlike the
        // neighbouring calls.
        engine().setDeviceMediaStreamPlayMultiple(fileName(date, hour, minute), speed, dId);
    }

    @Override
    public void setSdcardMediaStreamOffset(int date, int hour, int minute, int offset, String dId) {
        engine().setDeviceMediaStreamOffset(fileName(date, hour, minute), offset, dId);
    }

    @Override
    public void getSdcardStatus(String dId) {
        engine().getDeviceSdcardStatus(dId);
    }

    @Override
    public void setSdcardRecordMode(String dId, int mode) {
        // The engine setters from here on take the value before the device id.
        engine().setDeviceSdcardRecordMode(mode, dId);
    }

    @Override
    public void setSdcardFormat(String dId) {
        engine().setDeviceSdcardFormat(dId);
    }

    @Override
    public void setIrLed(String dId, int state) {
        engine().setDeviceIrLed(state, dId);
    }

    @Override
    public void setReboot(String dId) {
        engine().setDeviceReboot(dId);
    }

    @Override
    public void setApMode(String dId) {
        engine().setDeviceApMode(dId);
    }

    @Override
    public void setWifiScan(String dId) {
        engine().setDeviceWifiScan(dId);
    }

    @Override
    public void setWifiBindUser(String ssid, String password, String uid) {
        // The Wi-Fi setup calls use devId from the session rather than an id passed in.
        engine().setDeviceWifiBindUser(ssid, password, uid, devId);
    }

    @Override
    public void setWifiNotBindUser(String ssid, String password) {
        engine().setDeviceWifiNotBindUser(ssid, password, devId);
    }

    @Override
    public void setApPwd(String dId, String pwd) {
        engine().setDeviceApPwd(dId, pwd);
    }

    @Override
    public void setMotorState(String dId, int state) {
        engine().setDevicePtzStatus(state, dId);
    }

    @Override
    public void setInstLed(String dId, int state) {
        engine().setDeviceInstLed(state, dId);
    }

    @Override
    public void setRf433MStatus(String dId, int state) {
        engine().setDeviceRf433MStatus(state, dId);
    }

    @Override
    public void setSdcardMoveAlert(String dId, int state) {
        engine().setDeviceSdcardActionDetectStatus(state, dId);
    }

    @Override
    public void setSdcardMoveAlertGrade(String dId, int grade) {
        engine().setDeviceSdcardActionDetectGrade(grade, dId);
    }

    @Override
    public void setLedEIStatus(String dId, int state) {
        engine().setDeviceLedEI(state, dId);
    }

    @Override
    public void setRetransmission(String dId) {
        // Sends nothing: it only copies the engine's current retransmission mode for dId into
        // rMode.
        rMode = engine().getDeviceRetransmissionMode(dId);
    }

    @Override
    public void setStreamMode(String dId, int mode) {
        engine().setDeviceLiveStreamMode(mode, dId);
    }

    @Override
    public void setVideoHDGrade(String dId, int grade) {
        engine().setDeviceVideoHD(grade, dId);
    }

    @Override
    public void setVideoFlip(String dId, int mode) {
        engine().setDeviceVideoFlipUpDown(mode, dId);
    }
}
