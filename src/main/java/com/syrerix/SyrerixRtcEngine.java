/*
 * Keeps one shared engine that maps device ids to OooOOO device objects and forwards each id-based
 * request to the matching device. Callers get the engine from instance(), call registerDevice to
 * build and store a device, then attach listeners and issue live, playback, SD card, Wi-Fi, LED,
 * PTZ and 433M commands by id. Id-based methods return early when the id is not in the map;
 * getters return 0 in that case, and unregisterDevice also logs. Apart from the map, connectDirect
 * and disconnectDirect drive a Netty client channel whose callback, event loop group and channel
 * live in the shared connection object. SD card media-file methods check the file name's leading
 * 12 characters before forwarding anything.
 */
package com.syrerix;

import OooO00o.OooO00o_2;

import OooO0O0.OooOOO;
import OooO0O0.o00000;
import OooO0O0.o00O0O;
import OooO0O0.o00Oo0;
import OooO0O0.o00oO0o;
import OooO0O0.o0Oo0oo;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.HashMap;

public class SyrerixRtcEngine {

    /**
     * Reports the outcome of connectDirect; the callback is stored in connection.OooO00o at the
     * start of every connectDirect call, so each call replaces the previous one.
     */
    public interface DirectConnectCallback {
        void onSuccess(String reply);

        void onError(int code);
    }

    /**
     * Assigned the first time instance() runs; as a public static field it can also be read or
     * replaced directly.
     */
    public static SyrerixRtcEngine instance;

    public static int frameComplete;
    public static int frameFail;

    /**
     * Raw map from device id to OooOOO: registerDevice adds, unregisterDevice removes, and every
     * other id-based method looks up here, so values must be cast to OooOOO on each read.
     */
    public final HashMap devices = new HashMap<>();
    /**
     * Shared state for the direct Netty link: OooO00o holds the DirectConnectCallback, OooO0O0 the
     * event loop group, and OooO0OO is checked with isActive() and closed by disconnectDirect.
     */
    public final o0Oo0oo connection = new o0Oo0oo();

    public static final int LOCATION_UNKNOWN = -1; //未知
    public static final int LOCATION_CN = 0; //中国
    public static final int LOCATION_JP = 1; //日本
    public static final int LOCATION_US = 2; //美国

    public static final int CODE_NO_ERROR = 0;
    public static final int CODE_SERVER_CANT_CONNECT = 1;
    public static final int CODE_DEVICE_ERROR = 2;
    public static final int CODE_P2P_REGISTER_FAIL = 3;
    public static final int CODE_DEVICE_OFFLINE = 4;
    public static final int CODE_FORWARD_REGISTER_FAIL = 5;
    public static final int CODE_DEVICE_PROBE_FAIL = 6;
    public static final int CODE_CHANNEL_ERROR = 7;
    public static final int CODE_DEVICE_FULL = 8;
    public static final int CODE_DEVICE_AP_DISCONNECTED = 9;

    public static final int CODE_PLAYBACK_REGISTER_FAIL = 10;
    public static final int CODE_PLAYBACK_CONNECT_FAILED = 11;
    public static final int CODE_PLAYBACK_GET_CONFIG_FAILED = 12;
    public static final int CODE_PLAYBACK_CONFIG_ERROR = 13;

    /**
     * registerDevice builds a device only when the JSON "p2p" value equals P2P_MODE_UNKNOWN (0).
     */
    public static final int P2P_MODE_UNKNOWN = 0; //未知
    public static final int P2P_MODE_DIRECT = 1; //局域网直连
    public static final int P2P_MODE_NAT = 2; //NAT打洞
    public static final int P2P_MODE_FORWARD = 3; //p2p转发
    public static final int P2P_MODE_AP = 4; //AP

    /**
     * connectDirect only opens a link for P2P_TYPE_UDP (0); P2P_TYPE_UNSET, P2P_TYPE_TCP and any
     * other value fall into its unknown-type branch.
     */
    public static final int P2P_TYPE_UNSET = -1;
    public static final int P2P_TYPE_UDP = 0;
    public static final int P2P_TYPE_TCP = 1;

    public static final int PLAY_MODE_UNKNOWN = 0;
    public static final int PLAY_MODE_LIVE = 1;
    public static final int PLAY_MODE_PLAYBACK = 2;

    /**
     * Values passed to setDeviceRf433MStatus, which forwards them as given.
     */
    public static final int RF_433M_STATUS_POWER = 0;     //电源键
    public static final int RF_433M_STATUS_INCREASE = 1;  //上调键
    public static final int RF_433M_STATUS_REDUCE = 2;    //下调键
    public static final int RF_433M_STATUS_PAIR = 3;      //配对按键

    public static final int MEDIA_PLAYER_TYPE_RAW = 10;     //媒体播放器原始类型
    public static final int MEDIA_PLAYER_TYPE_RTMP = 11;    //rtmp
    public static final int MEDIA_PLAYER_TYPE_RTSP = 12;    //rtsp

    /**
     * sendLiveRecord accepts only PCM (1000) and G711 (1002); AAC and MP3 make it return without
     * sending.
     */
    public static final int AUDIO_FRAME_TYPE_PCM = 1000; //未对PCM进行编码的数据
    public static final int AUDIO_FRAME_TYPE_AAC = 1001; //AAC格式数据
    public static final int AUDIO_FRAME_TYPE_G711 = 1002; //G711格式数据
    public static final int AUDIO_FRAME_TYPE_MP3 = 1003; //MP3格式数据

    public static final int VIDEO_TYPE_JPEG = 100; //jpeg格式数据
    public static final int VIDEO_TYPE_H264 = 101; //H264格式数据

    /**
     * The 240x320 and 480x640 sizes are negated products (-76800 and -307200), which keeps them
     * distinct from 320x240 and 640x480, whose pixel counts are the same positive 76800 and
     * 307200.
     */
    public static final int VIDEO_DATA_SIZE_240x320 = -240 * 320;    //240*320
    public static final int VIDEO_DATA_SIZE_480x640 = -480 * 640;    //480*640
    public static final int VIDEO_DATA_SIZE_320x240 = 320 * 240;    //320*240
    public static final int VIDEO_DATA_SIZE_640x480 = 640 * 480;    //640*480
    public static final int VIDEO_DATA_SIZE_720P = 1280 * 720;    //720p
    public static final int VIDEO_DATA_SIZE_1080P = 1920 * 1080;    //1080p

    public static final int SDCARD_ERROR = -1;  //返回值： -1 SD卡获取出错
    public static final int SDCARD_NOT_EXIST = 0;  //返回值：  0 SD卡不存在
    public static final int SDCARD_NOT_SUPPORT_FILE_SYSTEM = -2;  //返回值： -2 SD卡不支持该文件系统
    public static final int SDCARD_FILE_NOT_EXIST = -3;  //返回值： -3 指定媒体文件不存在
    public static final int SDCARD_FILE_CRACK = -4;  //返回值： -4 指定媒体文件不完整

    /**
     * Values for setDevicePtzStatus: 0 calibrates, 1 and 2 are the horizontal directions, 3 and 4
     * the vertical ones.
     */
    public static final int PTZ_STATUS_CALIBRATE = 0; //校准
    public static final int PTZ_STATUS_HORIZONTAL_RIGHT = 1; //水平向右
    public static final int PTZ_STATUS_HORIZONTAL_LEFT = 2; //水平向左
    public static final int PTZ_STATUS_VERTICAL_UP = 3; //垂直向上
    public static final int PTZ_STATUS_VERTICAL_DOWN = 4; //垂直向下

    public static final int LIVE_MEDIA_TYPE_N = 0; //None
    public static final int LIVE_MEDIA_TYPE_A = 1; //Audio
    public static final int LIVE_MEDIA_TYPE_V = 2; //Video
    public static final int LIVE_MEDIA_TYPE_AV = 3; //Both audio and video

    /**
     * 连接设备
     *
     * @param ip       ip地址
     * @param port     端口号
     * @param p2pType  p2p协议类型
     * @param callback 连接回调
     */
    public void connectDirect(String ip, int port, int p2pType, final DirectConnectCallback callback) {
        // Stored before the active-channel check, so even a call that is turned away below
        // replaces the earlier callback.
        connection.OooO00o = callback;
        // Only one live channel at a time: while the previous channel is still active the request
        // is reported through OooO00o_2.OooO0o0 and dropped, and the callback is not invoked here.
        if (connection.OooO0OO != null && connection.OooO0OO.isActive()) {
            String msg = "channel handler context not null";
            OooO00o_2.OooO0o0(msg);
            return;
        }
        // Only type 0 builds a connection; every other value is reported together with the type
        // number and nothing else happens.
        if (p2pType == P2P_TYPE_UDP) {
            // A new event loop group is made per attempt and kept in the connection so
            // disconnectDirect can shut it down later.
            connection.OooO0O0 = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            // TCP_NODELAY sends small writes without Nagle batching, and a connect that hasn't
            // finished within 3000 ms fails; the o00oO0o handler is given the shared connection
            // state.
            bootstrap.group(connection.OooO0O0)
                    .channel(NioSocketChannel.class)//指定Channel类型
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000)
                    .handler(new o00oO0o(connection));

            // connect is asynchronous, so this method returns before the link is up; the o00Oo0
            // listener receives the connection, ip and port and handles the result.
            ChannelFuture future = bootstrap.connect(ip, port);
            future.addListener(new o00Oo0(connection, ip, port));
        } else {
            String msg = "未知p2p类型" + p2pType;
            OooO00o_2.OooO0o0(msg);
        }
    }

    /**
     * Closes the stored channel and waits for the close to complete, then shuts down the event
     * loop group; with no stored channel nothing happens.
     */
    public void disconnectDirect() {
        if (connection.OooO0OO != null) {
            try {
                connection.OooO0OO.close().await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Cleared in finally so that even after an interrupted wait the field is null and
                // a later connectDirect passes its active-channel check.
                connection.OooO0OO = null;
            }
            // Runs only after the channel field is cleared; the future returned by
            // shutdownGracefully is not waited on.
            connection.OooO0O0.shutdownGracefully();
        }
    }

    /**
     * Double-checked creation: the outer check skips the lock once the engine exists, and the
     * inner check stops two threads that both saw null from each creating an engine.
     */
    public static SyrerixRtcEngine instance() {
        if (instance == null) {
            synchronized (SyrerixRtcEngine.class) {
                if (instance == null) {
                    instance = new SyrerixRtcEngine();
                }
            }
        }
        return instance;
    }

    /**
     * 注册设备（直连、局域网）
     * 同一设备只允许注册一次
     *
     * @param ip       ip
     * @param password 登录密码
     */
    public void registerDevice(JSONObject device, String ip, String password,
                               String id, String name, boolean isModule, final String hasDefinePassword) {
        // Duplicate ids are ignored, so the device built by the first registration stays in place
        // and later arguments for that id have no effect.
        if (devices.containsKey(id)) {
            return;
        }

        OooOOO rtcDevice = null;
        // fastjson's getIntValue yields 0 when "p2p" is missing, so a missing value also counts as
        // P2P_MODE_UNKNOWN; any other mode leaves rtcDevice null and nothing is stored.
        int p2p = device.getIntValue("p2p");
        // isModule picks the type: false builds o00000, true builds o00O0O, both from the same ip,
        // password and hasDefinePassword.
        if (!isModule) {
            if (p2p == P2P_MODE_UNKNOWN) {
                rtcDevice = new o00000(ip, password, hasDefinePassword);
            }
        } else {
            if (p2p == P2P_MODE_UNKNOWN) {
                rtcDevice = new o00O0O(ip, password, hasDefinePassword);
            }
        }
        // The id and name are set, and the device stored, only when a device was actually built.
        if (rtcDevice != null) {
            rtcDevice.OooO0oo = id;
            rtcDevice.OooO = name;
            // Stored under the same id checked at the top, so every later id-based call finds this
            // device.
            devices.put(id, rtcDevice);
        }
    }

    /**
     * 设置设备视频帧监听
     * 多次设置时会覆盖
     *
     * @param devId    设备id
     * @param callback 设备码流连接回调
     */
    public void setVideoFrameListener(String devId, @NonNull ISyrerixVideoData callback) {
        // Unknown ids are ignored without a log, so a listener set before registerDevice is simply
        // lost; register the device first.
        if (!devices.containsKey(devId)) {
            return;
        }

        // The cast is required because devices is a raw HashMap.
        OooOOO device = (OooOOO) devices.get(devId);
        assert device != null;
        device.OooOO0 = callback;
    }

    /**
     * 设置设备音频帧监听
     * 多次设置时会覆盖
     *
     * @param devId    devId
     * @param callback 回调接口
     */
    public void setAudioFrameListener(String devId, @NonNull ISyrerixAudioData callback) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO device = (OooOOO) devices.get(devId);
        assert device != null;
        // Each listener kind has its own device field (video OooOO0, audio OooOO0O, live OooOO0o,
        // playback OooOOO0), so setting one leaves the others untouched.
        device.OooOO0O = callback;
    }

    /**
     * 设置设备直播码流监听
     * 多次设置时会覆盖
     *
     * @param devId    设备id
     * @param callback 设备音视频码流连接回调
     */
    public void setLiveListener(String devId, @NonNull ISyrerixLiveListener callback) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO device = (OooOOO) devices.get(devId);
        assert device != null;
        device.OooOO0o = callback;
    }

    /**
     * 设置设备回放码流监听
     * 多次设置时会覆盖
     *
     * @param devId    设备id
     * @param callback 设备回放码流连接回调
     */
    public void setPlaybackListener(String devId, @NonNull ISyrerixPlaybackListener callback) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO device = (OooOOO) devices.get(devId);
        assert device != null;
        device.OooOOO0 = callback;
    }

    public void connect(String ip, int port, String devId, int flag, float ratio) {
        // An empty ip or id, or port 0, returns before the map lookup and without any report.
        if (TextUtils.isEmpty(ip) || port == 0 || TextUtils.isEmpty(devId)) {
            return;
        }
        if (!devices.containsKey(devId)) {
            return;
        }
        OooOOO device = (OooOOO) devices.get(devId);
        assert device != null;
        // The flag is written on the device before OooO00o(ip, port, ratio) is called, so it is
        // already in place when that call runs.
        device.OooO00o_3 = flag;
        device.OooO00o(ip, port, ratio);
    }

    /**
     * 发送实时对讲音频数据
     *
     * @param data       音频数据
     * @param devId      设备id
     * @param inputIndex 音频帧类型
     * @Link {@link #AUDIO_FRAME_TYPE_PCM}
     * @Link {@link #AUDIO_FRAME_TYPE_G711}
     */
    public void sendLiveRecord(byte[] data, @NonNull String devId, int inputIndex) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO device = (OooOOO) devices.get(devId);
        assert device != null;

        // Turns the frame type into a command value: AUDIO_FRAME_TYPE_PCM (1000) gives 6 and
        // AUDIO_FRAME_TYPE_G711 (1002) gives 4; other types leave the method before the device is
        // called.
        short cmd;
        if (AUDIO_FRAME_TYPE_PCM == inputIndex) {
            cmd = 6;
        } else if (AUDIO_FRAME_TYPE_G711 == inputIndex) {
            cmd = 4;
        } else {
            //不支持
            return;
        }

        device.OooO00o(data, cmd);
    }

    /**
     * 连接设备回放
     *
     * @param devId    设备id
     */
    public void connectPlayback(@NonNull String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO device = (OooOOO) devices.get(devId);
        assert device != null;
        device.OooO00o(devId);
    }

    /**
     * 断开与设备的连接
     *
     * @param devId 设备id
     */
    public void disconnect(String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO device = (OooOOO) devices.get(devId);
        assert device != null;
        // The device is told to disconnect but stays in the map, so the same id can connect again
        // without registering.
        device.OooO0OO();
    }

    /**
     * 断开设备播放连接
     *
     * @param devId 设备id
     */
    public void disconnectPlayback(@NonNull String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO device = (OooOOO) devices.get(devId);
        assert device != null;
        // Ends playback only; the live connection ended by disconnect is a separate call.
        device.OooO0O0(devId);
    }

    /**
     * 取消注册设备
     *
     * @param devId 设备 ID
     */
    public void unregisterDevice(String devId) {
        // Unlike the other id-based methods, a missing id is reported through OooO00o_2.OooO00o
        // before returning.
        if (!devices.containsKey(devId)) {
            OooO00o_2.OooO00o("解绑失败,不存在设备对象:" + devId);
            return;
        }
        // Only the map entry is removed and the device gets no call; once it is gone,
        // disconnect(devId) can no longer reach it, so any connection must be ended before
        // unregistering.
        OooOOO device = (OooOOO) devices.remove(devId);
        assert device != null;
    }

    /**
     * 设置设备清晰度
     *
     * @param level    清晰度
     * @param devId    设备id
     */
    public void setDeviceVideoHD(int level, @NonNull String devId) {
        // The request is logged before the id check, so an unknown id still produces this log
        // line; the same order holds in the other methods that log first.
        OooO00o_2.OooO0Oo("请求设置设备视频HD");
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        r.OooOOOO(level, devId);
    }

    /**
     * 设置设备实时码流数据流转方式
     *
     * @param mediaType 直播媒体类型
     * @param devId     设备id
     * @Link {@link #LIVE_MEDIA_TYPE_N}
     * @Link {@link #LIVE_MEDIA_TYPE_A}
     * @Link {@link #LIVE_MEDIA_TYPE_V}
     * @Link {@link #LIVE_MEDIA_TYPE_AV}
     */
    public void setDeviceLiveStreamMode(int mediaType, String devId) {
        OooO00o_2.OooO0Oo("请求设置设备直播流模式" + mediaType);
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        r.OooOO0o(mediaType, devId);
    }

    /**
     * 请求获取设备SD卡相册信息
     *
     * @param devId 设备id
     */
    public void getDeviceSdcardAlbumInfo(@NonNull String devId) {
        OooO00o_2.OooO0Oo("请求获取设备SD卡相册信息");
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO d = (OooOOO) devices.get(devId);
        assert d != null;
        d.OooO0Oo(devId);
    }

    /**
     * 请求获取设备SD相册页所有图片
     *
     * @param devId 设备id
     * @param page  相册页
     */
    public void getDeviceSdcardAlbumPictures(@NonNull String devId, int page) {
        OooO00o_2.OooO0Oo("请求获取设备SD卡相册页所有图片");
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        // Page-based album calls: fetching a page goes to OooO0O0(page, devId), deleting a page to
        // OooO00o(page, devId), and deleting one picture to the three-argument OooO00o(page,
        // photoId, devId).
        r.OooO0O0(page, devId);
    }

    /**
     * 请求删除设备SD卡相册单页图片
     *
     * @param devId 设备id
     * @param page  相册页
     */
    public void delDeviceSdcardAlbumPagePictures(@NonNull String devId, int page) {
        OooO00o_2.OooO0Oo("请求删除设备SD卡相册单页图片");
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        r.OooO00o(page, devId);
    }

    /**
     * 请求删除设备SD卡相册单张图片
     *
     * @param devId   设备id
     * @param page    页
     * @param photoId 图片ID
     */
    public void delDeviceSdcardAlbumSinglePicture(@NonNull String devId, int page, int photoId) {
        OooO00o_2.OooO0Oo("请求删除设备SD卡相册单张图片");
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        r.OooO00o(page, photoId, devId);
    }

    /**
     * 请求停止设备SD卡相册展示
     *
     * @param devId 设备id
     */
    public void setDeviceSdcardAlbumStopShow(@NonNull String devId) {
        OooO00o_2.OooO0Oo("请求设置停止设备SD卡相册展示");
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        r.OooOO0(devId);
    }

    /**
     * 请求设置设备移动侦测警报开关
     *
     * @param status 开关状态
     * @param devId  设备id
     */
    public void setDeviceSdcardActionDetectStatus(int status, @NonNull String devId) {
        OooO00o_2.OooO0Oo("请求设置设备移动侦测警报");
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        r.OooO(status, devId);
    }

    /**
     * 请求设置设备移动侦测警报灵敏度
     *
     * @param grade 设备移动侦测警报灵敏度等级
     * @param devId 设备id
     */
    public void setDeviceSdcardActionDetectGrade(int grade, String devId) {
        OooO00o_2.OooO0Oo("请求设置设备移动侦测警报灵敏度");
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        r.OooOO0(grade, devId);
    }

    /**
     * 请求获取设备 SD 卡当前状态
     *
     * @param devId 设备id
     */
    public void getDeviceSdcardStatus(@NonNull String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        r.OooO0o(devId);
    }

    /**
     * 设置设备SD卡录像方式
     *
     * @param recordMode 录像方式
     * @param devId      设备id
     */
    public void setDeviceSdcardRecordMode(int recordMode, @NonNull String devId) {
        OooO00o_2.OooO0Oo("请求设置设备录像模式");
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        r.OooOO0O(recordMode, devId);
    }

    /**
     * 设置设备SD卡媒体文件倍速
     *
     * @param mediaFileName 媒体文件名
     * @param multiple      文件播放倍速
     * @param devId         设备id
     */
    public void setDeviceMediaStreamPlayMultiple(String mediaFileName, int multiple, @NonNull String devId) {
        try {
            // The name must be at least 12 characters long, with characters 0-7, 8-9 and 10-11
            // each parsing as an int; an 11-character name throws IndexOutOfBoundsException at
            // substring(10, 12), and "ab" in positions 8-9 throws NumberFormatException, both
            // ending in the catch below.
            String year = mediaFileName.substring(0, 8);
            String month = mediaFileName.substring(8, 10);
            String day = mediaFileName.substring(10, 12);
            // Parsing only checks the format here; the call below takes no arguments, and a
            // malformed name means nothing is sent.
            Integer.parseInt(year);
            Integer.parseInt(month);
            Integer.parseInt(day);

            // The name is checked before the id lookup, so a malformed name is logged even for an
            // unregistered device.
            if (!devices.containsKey(devId)) {
                return;
            }

            OooOOO rtcDevice = (OooOOO) devices.get(devId);
            assert rtcDevice != null;
            rtcDevice.OooO0oO();
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            OooO00o_2.OooO0O0("文件名不合法:" + mediaFileName);
        }
    }

    /**
     * 请求设置设备 SD 卡格式化
     *
     * @param devId 设备id
     */
    public void setDeviceSdcardFormat(@NonNull String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        r.OooOO0O(devId);
    }

    /**
     * 获取设备SD卡媒体文件时间列表
     *
     * @param devId 设备id
     */
    public void getDeviceSdcardMediaDateList(@NonNull String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        r.OooO0o0(devId);
    }

    /**
     * 获取设备SD卡指定日期媒体文件名列表
     *
     * @param devId          设备id
     * @param dateFileString 日期字符串
     */
    public void getDeviceSdcardMediaFileNameList(@NonNull String devId, String dateFileString) {
        if (!devices.containsKey(devId)) {
            return;
        }
        OooOOO rtcDevice = (OooOOO) devices.get(devId);
        assert rtcDevice != null;
        // The whole string must parse as a single int, so "123" gives 123, while "12a" or a value
        // beyond int range logs and returns; an empty or null string takes the else branch with
        // its own message.
        if (!TextUtils.isEmpty(dateFileString)) {
            int ymd = 0;
            try {
                ymd = Integer.parseInt(dateFileString);
            } catch (NumberFormatException e) {
                OooO00o_2.OooO0O0("请求设备SD卡对应日期文件名列表是出错 " + e.getLocalizedMessage());
                return;
            }
            rtcDevice.OooO0OO(ymd, devId);
        } else {
            OooO00o_2.OooO0O0("请求设备SD卡对应日期文件名列表是出错 日期字符串为空");
        }
    }

    /**
     * 获取设备SD卡指定媒体文件信息
     *
     * @param devId         设备id
     * @param mediaFileName 媒体文件名
     */
    public void getDeviceSdcardMediaFileInfo(@NonNull String devId, String mediaFileName) {
        // Empty names are turned away before substring so they get their own message instead of an
        // index error.
        if (TextUtils.isEmpty(mediaFileName)) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件信息 文件名字符串为空");
            return;
        }

        try {
            String year = mediaFileName.substring(0, 8);
            String month = mediaFileName.substring(8, 10);
            String day = mediaFileName.substring(10, 12);
            // Leading zeros are dropped by parseInt: a name starting "00000001" "02" "03" gives y
            // = 1, M = 2, d = 3.
            int y = Integer.parseInt(year);
            int M = Integer.parseInt(month);
            int d = Integer.parseInt(day);

            if (!devices.containsKey(devId)) {
                return;
            }
            OooOOO rtcDevice = (OooOOO) devices.get(devId);
            assert rtcDevice != null;
            // The three parsed parts and the id go to OooO0O0(y, M, d, devId); deletion in the
            // next method uses the same parts with OooO00o(y, M, d, devId).
            rtcDevice.OooO0O0(y, M, d, devId);
        } catch (IndexOutOfBoundsException e) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件信息 " + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件信息 stringToInteger解析失败 " + e.getLocalizedMessage());
        }
    }

    /**
     * 请求设备SD卡删除指定媒体文件
     *
     * @param devId         设备id
     * @param mediaFileName 媒体文件名
     */
    public void delDeviceSdcardMediaFile(@NonNull String devId, String mediaFileName) {
        // Same validation order as getDeviceSdcardMediaFileInfo: empty check, then the 8/2/2 split
        // and parse, then the id lookup.
        if (TextUtils.isEmpty(mediaFileName)) {
            OooO00o_2.OooO0O0("请求设备SD卡删除指定媒体文件 文件名字符串为空");
            return;
        }

        try {
            String year = mediaFileName.substring(0, 8);
            String month = mediaFileName.substring(8, 10);
            String day = mediaFileName.substring(10, 12);
            int y = Integer.parseInt(year);
            int M = Integer.parseInt(month);
            int d = Integer.parseInt(day);

            if (!devices.containsKey(devId)) {
                return;
            }
            OooOOO rtcDevice = (OooOOO) devices.get(devId);
            assert rtcDevice != null;
            rtcDevice.OooO00o(y, M, d, devId);
        } catch (IndexOutOfBoundsException e) {
            OooO00o_2.OooO0O0("请求设备SD卡删除指定媒体文件 " + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            OooO00o_2.OooO0O0("请求设备SD卡删除指定媒体文件 stringToInteger解析失败 " + e.getLocalizedMessage());
        }
    }

    /**
     * 请求设备SD卡设备指定媒体文件放流
     *
     * @param devId               设备id
     * @param mediaFileName       媒体文件名
     * @param startPositionSecond 开始放流时间戳
     * @param endPositionSecond   结束放流时间戳
     */
    public void startDeviceSdcardMediaStream(@NonNull String devId, String mediaFileName, Integer startPositionSecond,
                                             Integer endPositionSecond) {
        if (TextUtils.isEmpty(mediaFileName)) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件放流 文件名字符串为空");
            return;
        }

        try {
            String year = mediaFileName.substring(0, 8);
            String month = mediaFileName.substring(8, 10);
            String day = mediaFileName.substring(10, 12);
            int y = Integer.parseInt(year);
            int M = Integer.parseInt(month);
            int d = Integer.parseInt(day);
            if (!devices.containsKey(devId)) {
                return;
            }
            OooOOO rtcDevice = (OooOOO) devices.get(devId);
            assert rtcDevice != null;
            // The start and end seconds are passed on unchanged after the parsed date parts.
            rtcDevice.OooO00o(y, M, d, startPositionSecond, endPositionSecond, devId);
        } catch (IndexOutOfBoundsException e) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件放流 " + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件放流 stringToInteger解析失败 " + e.getLocalizedMessage());
        }
    }

    /**
     * 请求设备SD卡设备指定媒体文件停流
     *
     * @param devId         设备id
     * @param mediaFileName 媒体文件名
     */
    public void stopDeviceSdcardMediaStream(@NonNull String devId, String mediaFileName) {
        if (TextUtils.isEmpty(mediaFileName)) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件停流 文件名字符串为空");
            return;
        }

        try {
            String year = mediaFileName.substring(0, 8);
            String month = mediaFileName.substring(8, 10);
            String day = mediaFileName.substring(10, 12);
            int y = Integer.parseInt(year);
            int M = Integer.parseInt(month);
            int d = Integer.parseInt(day);
            if (!devices.containsKey(devId)) {
                return;
            }
            OooOOO rtcDevice = (OooOOO) devices.get(devId);
            assert rtcDevice != null;
            // Stopping uses only the id; the name still has to pass the same format check or
            // nothing is sent.
            rtcDevice.OooOO0o(devId);
        } catch (IndexOutOfBoundsException e) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件停流 " + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件停流 stringToInteger解析失败 " + e.getLocalizedMessage());
        }
    }

    /**
     * 请求设备SD卡设备指定媒体文件暂停放流
     *
     * @param devId         设备id
     * @param mediaFileName 媒体文件名
     */
    public void pauseDeviceSdcardMediaStream(@NonNull String devId, String mediaFileName) {
        if (TextUtils.isEmpty(mediaFileName)) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件暂停放流 文件名字符串为空");
            return;
        }

        try {
            String year = mediaFileName.substring(0, 8);
            String month = mediaFileName.substring(8, 10);
            String day = mediaFileName.substring(10, 12);
            int y = Integer.parseInt(year);
            int M = Integer.parseInt(month);
            int d = Integer.parseInt(day);
            if (!devices.containsKey(devId)) {
                return;
            }
            OooOOO rtcDevice = (OooOOO) devices.get(devId);
            assert rtcDevice != null;
            // Pausing sends through OooO0o() with no arguments, after the same empty and format
            // checks.
            rtcDevice.OooO0o();
        } catch (IndexOutOfBoundsException e) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件暂停放流 " + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件暂停放流 stringToInteger解析失败 " + e.getLocalizedMessage());
        }
    }

    /**
     * 请求设备SD卡设备指定媒体文件恢复放流
     *
     * @param devId         设备id
     * @param mediaFileName 媒体文件名
     */
    public void resumeDeviceSdcardMediaStream(@NonNull String devId, String mediaFileName) {
        if (TextUtils.isEmpty(mediaFileName)) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件恢复放流 文件名字符串为空");
            return;
        }

        try {
            String year = mediaFileName.substring(0, 8);
            String month = mediaFileName.substring(8, 10);
            String day = mediaFileName.substring(10, 12);
            int y = Integer.parseInt(year);
            int M = Integer.parseInt(month);
            int d = Integer.parseInt(day);
            if (!devices.containsKey(devId)) {
                return;
            }
            OooOOO rtcDevice = (OooOOO) devices.get(devId);
            assert rtcDevice != null;
            // Resuming sends through OooO0oo() with no arguments, after the same empty and format
            // checks.
            rtcDevice.OooO0oo();
        } catch (IndexOutOfBoundsException e) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件恢复放流 " + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            OooO00o_2.OooO0O0("请求设备SD卡指定媒体文件恢复放流 stringToInteger解析失败 " + e.getLocalizedMessage());
        }
    }

    /**
     * 请求设备SD卡设备指定媒体时间文件放流进度调节
     *
     * @param devId         设备id
     * @param timeStampSec  时间戳
     * @param mediaFileName 媒体文件名
     */
    public void setDeviceMediaStreamOffset(String mediaFileName, int timeStampSec, @NonNull String devId) {

        // There is no empty check here; an empty name throws IndexOutOfBoundsException at the
        // first substring and is logged by the shared catch.
        try {
            String year = mediaFileName.substring(0, 8);
            String month = mediaFileName.substring(8, 10);
            String day = mediaFileName.substring(10, 12);
            int y = Integer.parseInt(year);
            int M = Integer.parseInt(month);
            int d = Integer.parseInt(day);
            if (!devices.containsKey(devId)) {
                return;
            }
            OooOOO rtcDevice = (OooOOO) devices.get(devId);
            assert rtcDevice != null;
            // Like the other no-argument playback calls, OooO0o0() receives neither the timestamp
            // nor the id.
            rtcDevice.OooO0o0();
        } catch (IndexOutOfBoundsException |
                 NumberFormatException e) {
            OooO00o_2.OooO0O0("文件名不合法:" + mediaFileName);
        }
    }

    /**
     * 请求设备扫描wifi
     *
     * @param devId 设备id
     */
    public void setDeviceWifiScan(@NonNull String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        // The Wi-Fi scan request passes the id to OooOOO0(devId).
        r.OooOOO0(devId);
    }

    /**
     * 设置设备wifi名称
     *
     * @param wifiName 无线网络名
     * @param wifiPwd  无线网络密码
     * @param wifiAuth 认证信息
     * @param devId    设备id
     */
    public void setDeviceWifiBindUser(String wifiName, String wifiPwd, String wifiAuth, @NonNull String devId) {
        OooO00o_2.OooO0Oo("请求设置设备wifi名称");
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        // The three-string OooO00o(wifiName, wifiPwd, wifiAuth) receives no id; the device object
        // looked up here is the only target.
        r.OooO00o(wifiName, wifiPwd, wifiAuth);
    }

    /**
     * 设置设备wifi名称
     *
     * @param wifiName 无线网络名
     * @param wifiPwd  无线网络密码
     * @param devId    设备id
     */
    public void setDeviceWifiNotBindUser(String wifiName, String wifiPwd,
                                         @NonNull String devId) {
        OooO00o_2.OooO0Oo("请求设置设备wifi名称");
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        // Without the auth string, the name and password go to the two-argument OooO0O0 instead.
        r.OooO0O0(wifiName, wifiPwd);
    }

    /**
     * 设置设备红外灯状态
     *
     * @param status 状态
     * @param devId  设备id
     */
    public void setDeviceIrLed(int status, @NonNull String devId) {
        OooO00o_2.OooO0Oo("请求设置设备视频红外灯状态");
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        // The status goes through as given; the id is passed along as well.
        r.OooO0o0(status, devId);
    }

    /**
     * 设置设备状态灯状态
     *
     * @param status 状态
     * @param devId  设备id
     */
    public void setDeviceInstLed(int status, @NonNull String devId) {
        OooO00o_2.OooO0Oo("请求设置设备状态灯状态");
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        // The status-light value goes through as given, to OooO0Oo(status, devId).
        r.OooO0Oo(status, devId);
    }


    /**
     * 请求设置设备处在AP模式
     *
     * @param devId 设备id
     */
    public void setDeviceApMode(@NonNull String devId) {
        OooO00o_2.OooO0Oo("请求设置设备进入AP模式");
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        // Entering AP mode takes only the id, through OooO0oO(devId).
        r.OooO0oO(devId);
    }

    /**
     * 设置设备AP模式下密码
     *
     * @param passwd AP密码
     * @param devId  设备id
     */
    public void setDeviceApPwd(String passwd, @NonNull String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        // The argument order is devId then passwd, the reverse of this method's own parameter
        // order.
        r.OooO00o(devId, passwd);
    }

    /**
     * 设置设备重启
     *
     * @param devId 设备id
     */
    public void setDeviceReboot(@NonNull String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        // The reboot goes through OooO(devId) with nothing but the id.
        r.OooO(devId);
    }

    /**
     * 校准
     *
     * @param ptzStatus 校准（此时参数为0），左右校准(此时参数为方向1、2)，上下校准(此时参数为方向3、4)
     *                  0(校准) 1 2 3 4
     * @param devId     设备id
     * @Link {@link #PTZ_STATUS_CALIBRATE}
     * @Link {@link #PTZ_STATUS_HORIZONTAL_RIGHT}
     * @Link {@link #PTZ_STATUS_HORIZONTAL_LEFT}
     * @Link {@link #PTZ_STATUS_VERTICAL_UP}
     * @Link {@link #PTZ_STATUS_VERTICAL_DOWN}
     */
    public void setDevicePtzStatus(int ptzStatus, @NonNull String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        // ptzStatus is forwarded as given; the PTZ_STATUS constants cover 0 to 4.
        r.OooO0oO(ptzStatus, devId);
    }

    /**
     * 设置设备LED状态
     *
     * @param status 状态
     * @param devId  设备id
     */
    public void setDeviceLedEI(int status, @NonNull String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        // The LED status value is passed through to OooO0o(status, devId).
        r.OooO0o(status, devId);
    }

    /**
     * 设置摄像头切换
     *
     * @param index 摄像头编号
     * @param devId 设备id
     */
    public void setDeviceSwitchCamera(int index, @NonNull String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        // The camera index is passed through to OooOOO0(index, devId).
        r.OooOOO0(index, devId);
    }

    /**
     * 设置实时视频画面翻转
     *
     * @param index 翻转状态
     * @param devId 设备id
     */
    public void setDeviceVideoFlipUpDown(int index, @NonNull String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        // The flip value is passed through to OooOOO(index, devId).
        r.OooOOO(index, devId);
    }

    /**
     * 设置433M状态
     *
     * @param status 0 电源键 1 上调键 2 下调键 3 配对按键
     * @param devId  设备id
     */
    public void setDeviceRf433MStatus(int status, @NonNull String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO r = (OooOOO) devices.get(devId);
        assert r != null;
        // The 433M value is passed through; the RF_433M_STATUS constants cover 0 to 3.
        r.OooO0oo(status, devId);
    }

    /**
     * 设备每秒字节数，读取后清零
     *
     * @param devId 设备id
     */
    public int getDeviceBytesPerSecond(String devId) {
        if (!devices.containsKey(devId)) {
            // An unknown id returns 0, the same as a device that has received nothing.
            return 0;
        }

        OooOOO rtcDevice = (OooOOO) devices.get(devId);
        assert rtcDevice != null;
        // Read and reset: with 50000 bytes counted in OooO0Oo this returns 50000 and sets the
        // field to 0, so calling once per second gives a per-second figure and an immediate second
        // call returns only bytes added since.
        int targetBytes = rtcDevice.OooO0Oo;
        rtcDevice.OooO0Oo = 0;
        return targetBytes;
    }

    /**
     * 设备重传模式
     */
    public int getDeviceRetransmissionMode(String devId) {
        if (!devices.containsKey(devId)) {
            return 0;
        }

        OooOOO rtcDevice = (OooOOO) devices.get(devId);
        assert rtcDevice != null;
        // Read straight from the device field OooO0OO without resetting it.
        return rtcDevice.OooO0OO;
    }

    /**
     * 设备p2p模式
     *
     * @param devId 设备id
     */
    public int getDeviceP2pMode(String devId) {
        if (!devices.containsKey(devId)) {
            // Returning 0 for an unknown id matches P2P_MODE_UNKNOWN, so callers can't tell a
            // missing device from an unknown mode.
            return 0;
        }

        OooOOO rtcDevice = (OooOOO) devices.get(devId);
        assert rtcDevice != null;
        // Unlike the two getters above, the mode comes from a method call on the device rather
        // than a field.
        return rtcDevice.OooO0Oo();
    }

    public int cacheElementCount(String devId) {
        if (!devices.containsKey(devId)) {
            return 0;
        }

        OooOOO rtcDevice = (OooOOO) devices.get(devId);
        assert rtcDevice != null;
        // The count comes from the device's OooO00o(); 0 is returned for an unregistered id as
        // well as for an empty cache.
        return rtcDevice.OooO00o();
    }

    public void clearCache(String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO rtcDevice = (OooOOO) devices.get(devId);
        assert rtcDevice != null;
        // Clearing goes through the device's OooO0O0() and does nothing for an unregistered id.
        rtcDevice.OooO0O0();
    }

    public void setPlaybackFromLive(String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO device = (OooOOO) devices.get(devId);
        assert device != null;
        // Forwards the id to OooO0oo(devId); an unregistered id returns early like the other
        // setters.
        device.OooO0oo(devId);
    }

    /**
     * 设置设备播放模式(直播、回放)
     *
     * @param devId 设备id
     * @Link {@link #PLAY_MODE_LIVE}
     * @Link {@link #PLAY_MODE_PLAYBACK}
     */
    public void setDevicePlayMode(@NonNull String devId, int playMode) {
        if (!devices.containsKey(devId)) {
            return;
        }

        OooOOO device = (OooOOO) devices.get(devId);
        assert device != null;
    }

}
