/*
 * Keeps one process-wide engine that maps device ids to Device objects and forwards app requests
 * to them. registerDevice builds a CloudDevice or DirectDevice from the "p2p" entry in config and
 * stores it under devId. Every other per-device method looks the id up in devices and returns
 * without acting (or returns a default) when it is missing, so registration must come first and
 * unregisterDevice ends all of them. Methods that take a yyyyMMddHHmmss file name split it into an
 * int date, hour and minute before the lookup. Apart from the map, a single DirectConnector driven
 * by connectDirect and disconnectDirect holds one Netty channel, and the class publishes the int
 * codes used for p2p types, modes, errors and device states.
 */
package com.syrerix.sdk;

import OooO00o.NaxLogger;

import OooO0O0.Device;
import OooO0O0.CloudDevice;
import OooO0O0.DirectConnector;
import OooO0O0.DirectDevice;

import android.text.TextUtils;

import io.netty.channel.Channel;

import java.util.HashMap;
import java.util.Map;

/**
 * 模块引擎
 * <p>
 * 创建实例
 * instance = SyrerixRtcEngine.instance()
 * <p>
 * 初始化
 * instance.connect(host, port, deviceId, p2pType, senseTime);
 * <p>
 * 注销
 * instance.disconnect(deviceId);
 * <p>
 * 释放
 * instance = null;
 */

public class SyrerixRtcEngine {
    /**
     * Callback for the direct connection. connectDirect only stores it on the shared connector,
     * and this class never calls onSuccess or onError itself, so each connectDirect call replaces
     * whichever callback was stored before.
     */
    public interface DirectConnectCallback {
        void onSuccess(String deviceId);

        /**
         * @param error 错误码
         */
        void onError(int error);
    }

    /**
     * Raw map keyed by devId, so every get is cast back to Device. Within this class only
     * registerDevice puts entries and only unregisterDevice removes them. Each per-device method
     * checks containsKey before get, so an id that was never registered, or has been removed,
     * reaches no Device.
     */
    public final HashMap devices = new HashMap<String, Device>();
    /**
     * One connector for the whole engine. connectDirect and disconnectDirect work on its channel
     * and group, not on any Device in devices.
     */
    public final DirectConnector connector = new DirectConnector();

    /**
     * ip is not looked up in devices here. The direct connector is one shared connection,
     * separate from registered devices, and only P2P_TYPE_UDP starts it.
     */
    public void connectDirect(String ip, int port, int p2pType, DirectConnectCallback callback) {
        // The callback is replaced before the branch, so even the call that only closes an active
        // channel swaps in the new callback.
        connector.callback = callback;
        // Toggle behaviour: with an active channel this call only closes it and clears the field,
        // and no new connection starts. A second call then connects. A channel that exists but is
        // inactive falls to the else branch, and connect runs over it.
        if (connector.channel != null && connector.channel.isActive()) {
            NaxLogger.w("channel handler context not null");
            connector.channel.close();
            connector.channel = null;
        } else {
            if (p2pType == P2P_TYPE_UDP) {
                // The connector takes the port first and then the ip, the reverse of this method's
                // parameters.
                connector.connect(port, ip);
            } else {
                // P2P_TYPE_TCP and P2P_TYPE_UNSET end here with a warning only. The stored
                // callback is not notified by this class.
                NaxLogger.w("未知p2p类型" + p2pType);
            }
        }
    }

    public void disconnectDirect() {
        // The channel is read once into a local so the null check, the close and the group
        // shutdown all act on the same reference, even though the field is cleared in finally.
        Channel future = connector.channel;
        try {
            if (future != null) {
                // await blocks the calling thread until Netty finishes closing the channel. If the
                // thread is interrupted, the stack trace is printed, and finally still clears the
                // channel field.
                future.close().await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            connector.channel = null;
        }
        // The event loop group is shut down only when a channel existed. A second disconnectDirect
        // finds the field null and neither closes nor shuts anything down again.
        if (future != null) {
            connector.group.shutdownGracefully();
        }
    }

    public static int frameComplete;
    public static int frameFail;

    /**
     * Read-and-reset: the device's counter is returned and zeroed, so the result is the bytes
     * counted since the previous call. Polling once per second gives a per-second rate, and two
     * quick calls give the full count and then near 0. An unknown id also returns 0.
     */
    public int getDeviceBytesPerSecond(String deviceId) {
        if (!devices.containsKey(deviceId)) {
            return 0;
        }
        Device device = (Device) devices.get(deviceId);
        // containsKey has just passed and registerDevice never stores null, so this assert only
        // guards the lookup when assertions are enabled. The same pattern repeats in every method
        // below.
        assert device != null;
        int bytesPerSecond = device.bytesPerSecond;
        device.bytesPerSecond = 0;
        return bytesPerSecond;
    }

    /**
     * Unknown ids return P2P_MODE_UNKNOWN (0). Otherwise the device's current p2pMode is returned
     * as is, without a reset.
     */
    public int getDeviceP2pMode(String deviceId) {
        if (!devices.containsKey(deviceId)) {
            return P2P_MODE_UNKNOWN;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        return device.p2pMode;
    }

    /**
     * Returns 0 both for an unknown id and for a device whose retransmissionMode is 0.
     */
    public int getDeviceRetransmissionMode(String deviceId) {
        if (!devices.containsKey(deviceId)) {
            return 0;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        return device.retransmissionMode;
    }

    /**
     * 登录 初始化注册id
     *
     * @param config   设备的值
     * @param uid      uid
     * @param nickName 设备昵称
     * @param devId    设备id
     */
    public void registerDevice(Map<String, Object> config, String uid, String nickName, String devId, String devModel, boolean mUseCloudForward, String password) {
        // A duplicate devId returns before config is read. Registering again with another
        // password, model or p2p value has no effect until unregisterDevice removes the old entry.
        if (devices.containsKey(devId)) {
            return;
        }
        int p2pType = P2P_TYPE_UNSET;
        Device device = null;
        if (config.containsKey("p2p")) {
            // The value must be an Integer, or the cast throws ClassCastException. When the "p2p"
            // key is absent, p2pType stays P2P_TYPE_UNSET, and no device is created below.
            Integer localFoo = (Integer) config.get("p2p");
            assert localFoo != null;
            p2pType = localFoo;
        }
        // mUseCloudForward picks CloudDevice over DirectDevice. Both paths accept only
        // P2P_TYPE_UDP, so P2P_TYPE_TCP and P2P_TYPE_UNSET leave device null.
        if (mUseCloudForward) {
            if (p2pType == P2P_TYPE_UDP) {
                device = new CloudDevice(uid, nickName, password);
            }
        } else {
            if (p2pType == P2P_TYPE_UDP) {
                device = new DirectDevice(uid, nickName, password);
            }
        }
        // When no device was built, nothing is stored and nothing is logged. Every later call with
        // this devId is then ignored, as if registration never happened.
        if (device != null) {
            device.deviceId = devId;
            // The model string is stored as the device's deviceKey.
            device.deviceKey = devModel;
            devices.put(devId, device);
        }
    }

    /**
     * The listener is stored on the registered device. Before registerDevice, or after
     * unregisterDevice, it is dropped without notice. A later call replaces the earlier listener,
     * and passing null stores null.
     */
    public void setAudioFrameListener(
            String deviceId,
            ISyrerixAudioData iSyrerixAudioData
    ) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.audioFrameListener = iSyrerixAudioData;
    }

    /**
     * Same storage rule as the other listener setters: one gSensorListener per device, replaced by
     * each call, and ignored for an unregistered id.
     */
    public void setGSensorListener(
            String deviceId,
            INaxGSensorListener listener
    ) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.gSensorListener = listener;
    }

    /**
     * Sets the device's liveListener. It can be set before or after connect, but only while the id
     * is registered.
     */
    public void setLiveListener(
            String deviceId,
            ISyrerixLiveListener iSyrerixLiveListener
    ) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.liveListener = iSyrerixLiveListener;
    }

    /**
     * Sets the device's playbackListener. Only registered devices keep it.
     */
    public void setPlaybackListener(
            String deviceId,
            ISyrerixPlaybackListener iSyrerixPlaybackListener
    ) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.playbackListener = iSyrerixPlaybackListener;
    }

    /**
     * Sets the device's videoFrameListener. Like the other setters, it must follow registerDevice
     * for the same devId.
     */
    public void setVideoFrameListener(
            String deviceId,
            ISyrerixVideoData iSyrerixVideoData
    ) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.videoFrameListener = iSyrerixVideoData;
    }

    /**
     * Public and mutable. Assigning null makes the next instance() call build a fresh engine with
     * an empty devices map and a new DirectConnector.
     */
    public static SyrerixRtcEngine instance;

    /**
     * Lazily creates the engine. The class lock is taken only while the field is still null, and
     * the inner check stops two threads that both saw null from creating two engines.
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
     * Returns the device's cacheSize. An unknown id gives 0, the same as an empty cache.
     */
    public int cacheElementCount(String deviceId) {
        if (!devices.containsKey(deviceId)) {
            return 0;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        return device.cacheSize();
    }

    /**
     * Asks the registered device to clear its cache. An unknown id does nothing.
     */
    public void clearCache(String deviceId) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.clearCache();
    }

    public void connect(String ip, int port, String deviceId, int connectType, float senseTime) {
        // An empty ip or deviceId, or a port of exactly 0, is dropped without logging; a
        // negative port passes. deviceId is the map key, and ip is handed to Device.connect.
        if (TextUtils.isEmpty(ip) || port == 0 || TextUtils.isEmpty(deviceId)) {
            return;
        }
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        // The p2p value from config only chose the Device class at registration. The device's own
        // p2pType is written here on each connect, before device.connect reads its state.
        device.p2pType = connectType;
        device.connect(ip, port, senseTime);
    }

    /**
     * Passes the id back to the device it was looked up by.
     */
    public void connectPlayback(String deviceId) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.connectPlayback(deviceId);
    }

    /**
     * 删除设备SD卡相册单页图片
     */
    public void delDeviceSdcardAlbumPagePictures(
            String deviceId,
            int lastPicId
    ) {
        // The debug log is written before the lookup, so it appears even for unregistered ids.
        NaxLogger.d("请求删除设备SD卡相册单页图片");
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        // Page deletion takes lastPicId first and the id second.
        device.delSdcardAlbumPagePictures(lastPicId, deviceId);
    }

    /**
     * 删除设备SD卡相册单张图片
     */
    public void delDeviceSdcardAlbumSinglePicture(
            String deviceId,
            int id,
            int mode
    ) {
        NaxLogger.d("请求删除设备SD卡相册单张图片");
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        // Forwards the picture id and mode unchanged, with the id in front.
        device.delSdcardAlbumSinglePicture(deviceId, id, mode);
    }

    /**
     * 删除指定媒体文件
     *
     * @param fileName 文件名YYYYMMDDHHMMSS "20230531002652"
     */
    public void delDeviceSdcardMediaFile(
            String deviceId,
            String fileName
    ) {
        // Empty or null names are logged and rejected before any parsing.
        if (TextUtils.isEmpty(fileName)) {
            NaxLogger.e("请求设备SD卡删除指定媒体文件 文件名字符串为空");
            return;
        }
        try {
            // Worked example: for "20230531002652", chars 0-7 give date 20230531, chars 8-9 give
            // 0, and chars 10-11 give 26. The last two digits ("52") are never read, so any name
            // of at least 12 characters passes, and a shorter one throws here.
            String yyyyMMdd = fileName.substring(0, 8);
            String HHmm = fileName.substring(8, 10);
            String ss = fileName.substring(10, 12);
            // A non-digit in any part throws NumberFormatException, which the second catch logs.
            int date = Integer.parseInt(yyyyMMdd);
            int HH = Integer.parseInt(HHmm);
            int mm = Integer.parseInt(ss);
            // Parsing runs before the lookup, so a malformed name is logged even when the device
            // is unknown, while a valid name for an unknown device returns silently.
            if (!devices.containsKey(deviceId)) {
                return;
            }
            Device device = (Device) devices.get(deviceId);
            assert device != null;
            device.delSdcardMediaFile(date, HH, mm, deviceId);
        } catch (IndexOutOfBoundsException e) {
            NaxLogger.e("请求设备SD卡删除指定媒体文件 " + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            NaxLogger.e("请求设备SD卡删除指定媒体文件 stringToInteger解析失败 " + e.getLocalizedMessage());
        }
    }

    /**
     * Only the device's connection is closed. The entry stays in devices, so connect can be called
     * again, and listeners set earlier remain stored.
     */
    public void disconnect(String deviceId) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.disconnect();
    }

    /**
     * Ends playback for this id. The live connection opened by connect is left to disconnect.
     */
    public void disconnectPlayback(String deviceId) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.disconnectPlayback(deviceId);
    }


    /**
     * The battery request carries no id. The result does not come back through this method, which
     * returns void.
     */
    public void getDeviceBattery(String deviceId) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.getBattery();
    }


    /**
     * 获取设备SD卡相册信息
     */
    public void getDeviceSdcardAlbumInfo(String deviceId) {
        // Logs first, then forwards the request when the id is registered.
        NaxLogger.d("请求获取设备SD卡相册信息");
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.getSdcardAlbumInfo(deviceId);
    }


    /**
     * 获取设备SD卡相册页所有图片
     */
    public void getDeviceSdcardAlbumPictures(String deviceId, int pageId) {
        // pageId goes to the device ahead of the id.
        NaxLogger.d("请求获取设备SD卡相册页所有图片");
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.getSdcardAlbumPictures(pageId, deviceId);
    }


    /**
     * 获取设备SD卡有媒体文件的日期列表
     */
    public void getDeviceSdcardMediaDateList(String deviceId) {
        // The date list is requested from the device; nothing is returned here.
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.getSdcardMediaDateList(deviceId);
    }


    /**
     * 获取设备SD卡指定媒体文件信息
     *
     * @param fileName 文件名YYYYMMDDHHMMSS "20230531002652"
     */
    public void getDeviceSdcardMediaFileInfo(
            String deviceId,
            String fileName
    ) {
        // Same 12-character split as delDeviceSdcardMediaFile: "20230531002652" gives 20230531, 0
        // and 26, and the device receives them in that order with the id last.
        if (TextUtils.isEmpty(fileName)) {
            NaxLogger.e("请求设备SD卡指定媒体文件信息 文件名字符串为空");
            return;
        }
        try {
            String yyyyMMdd = fileName.substring(0, 8);
            String HHmm = fileName.substring(8, 10);
            String ss = fileName.substring(10, 12);
            int date = Integer.parseInt(yyyyMMdd);
            int HH = Integer.parseInt(HHmm);
            int mm = Integer.parseInt(ss);
            if (!devices.containsKey(deviceId)) {
                return;
            }
            Device device = (Device) devices.get(deviceId);
            assert device != null;
            device.getSdcardMediaFileInfo(date, HH, mm, deviceId);
        } catch (IndexOutOfBoundsException e) {
            NaxLogger.e("请求设备SD卡指定媒体文件信息 " + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            NaxLogger.e("请求设备SD卡指定媒体文件信息 stringToInteger解析失败 " + e.getLocalizedMessage());
        }
    }


    /**
     * 获取设备SD卡指定日期的媒体文件名
     *
     * @param date yyyyMMdd
     */
    public void getDeviceSdcardMediaFileNameList(
            String deviceId,
            String date
    ) {
        // Here the lookup runs before the date is checked, so an unknown id returns without
        // logging even when date is empty or non-numeric.
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        if (!TextUtils.isEmpty(date)) {
            int intDate;
            try {
                // "20230531" parses to 20230531. Letters make parseInt throw, and the method logs
                // and returns before contacting the device.
                intDate = Integer.parseInt(date);
            } catch (NumberFormatException e) {
                NaxLogger.e("请求设备SD卡对应日期文件名列表是出错 " + e.getLocalizedMessage());
                return;
            }
            device.getSdcardMediaFileNameList(intDate, deviceId);
        } else {
            NaxLogger.e("请求设备SD卡对应日期文件名列表是出错 日期字符串为空");
        }
    }


    /**
     * 获取设备SD卡状态
     */
    public void getDeviceSdcardStatus(String deviceId) {
        // Status is requested from the device; this method returns nothing.
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.getSdcardStatus(deviceId);
    }


    /**
     * 暂停设备SD卡指定媒体文件放流
     *
     * @param fileName 文件名 yyyyMMddHHmmss
     */
    public void pauseDeviceSdcardMediaStream(
            String deviceId,
            String fileName
    ) {
        // The only visible outcome of this method is an error log when the name is empty, shorter
        // than 12 characters or non-numeric in its first 12.
        if (TextUtils.isEmpty(fileName)) {
            NaxLogger.e("请求设备SD卡指定媒体文件暂停放流 文件名字符串为空");
            return;
        }
        try {
            String yyyyMMdd = fileName.substring(0, 8);
            String HH = fileName.substring(8, 10);
            String mm = fileName.substring(10, 12);
            Integer intyyyyMMdd = Integer.parseInt(yyyyMMdd);
            Integer intHH = Integer.parseInt(HH);
            Integer intmm = Integer.parseInt(mm);
            if (!devices.containsKey(deviceId)) {
                return;
            }
            Device device = (Device) devices.get(deviceId);
            assert device != null;
            // 设备端无对应操作,仅校验文件名
        } catch (IndexOutOfBoundsException e) {
            NaxLogger.e("请求设备SD卡指定媒体文件暂停放流 " + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            NaxLogger.e("请求设备SD卡指定媒体文件暂停放流 stringToInteger解析失败 " + e.getLocalizedMessage());
        }
    }


    /**
     * 恢复设备SD卡指定媒体文件放流
     *
     * @param fileName 文件名 yyyyMMddHHmmss
     */
    public void resumeDeviceSdcardMediaStream(
            String deviceId,
            String fileName
    ) {
        // Validates the name exactly as pauseDeviceSdcardMediaStream does. For a valid name and a
        // registered id, nothing further happens.
        if (TextUtils.isEmpty(fileName)) {
            NaxLogger.e("请求设备SD卡指定媒体文件恢复放流 文件名字符串为空");
            return;
        }
        try {
            String yyyyMMdd = fileName.substring(0, 8);
            String HH = fileName.substring(8, 10);
            String mm = fileName.substring(10, 12);
            Integer intyyyyMMdd = Integer.parseInt(yyyyMMdd);
            Integer intHH = Integer.parseInt(HH);
            Integer intmm = Integer.parseInt(mm);
            if (!devices.containsKey(deviceId)) {
                return;
            }
            Device device = (Device) devices.get(deviceId);
            assert device != null;
            // 设备端无对应操作,仅校验文件名
        } catch (IndexOutOfBoundsException e) {
            NaxLogger.e("请求设备SD卡指定媒体文件恢复放流 " + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            NaxLogger.e("请求设备SD卡指定媒体文件恢复放流 stringToInteger解析失败 " + e.getLocalizedMessage());
        }
    }


    /**
     * 透传消息
     */
    public void sendDeviceMessage(String json, String deviceId) {
        // The json string goes to the device unchanged. No parsing or validation is done here.
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.sendMessage(json);
    }

    /**
     * @param data   frame data
     * @param type   frame type
     */
    public void sendLiveRecord(byte[] data, String deviceId, int type) {
        // The device is looked up before the type is checked, so an unknown id returns even for a
        // supported type.
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        short frameType;
        // Maps the public audio code to the wire frame type: PCM (1000) becomes 6 and G711 (1002)
        // becomes 4. AAC (1001), MP3 (1003) and any other value are dropped without a log.
        if (AUDIO_FRAME_TYPE_PCM == type) {
            frameType = 6;
        } else if (AUDIO_FRAME_TYPE_G711 == type) {
            frameType = 4;
        } else {
            return;
        }
        device.sendLiveRecord(data, frameType);
    }


    /**
     * 设置设备进入AP模式
     */
    public void setDeviceApMode(String deviceId) {
        // Logs, looks the device up, and forwards the AP-mode request with the id.
        NaxLogger.d("请求设置设备进入AP模式");
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setApMode(deviceId);
    }

    /**
     * The device receives the id first and then the password, the reverse of this method's
     * argument order.
     */
    public void setDeviceApPwd(String pwd, String deviceId) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setApPwd(deviceId, pwd);
    }


    /**
     * 设置设备状态灯状态
     */
    public void setDeviceInstLed(int onoff, String deviceId) {
        // The onoff value is forwarded unchecked. Its range is left to the device.
        NaxLogger.d("请求设置设备状态灯状态");
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setInstLed(onoff, deviceId);
    }


    /**
     * 设置设备视频红外灯状态
     */
    public void setDeviceIrLed(int mode, String deviceId) {
        // The IR mode is forwarded unchecked.
        NaxLogger.d("请求设置设备视频红外灯状态");
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setIrLed(mode, deviceId);
    }

    /**
     * The mode is passed on to setLedEI unchanged.
     */
    public void setDeviceLedEI(int mode, String deviceId) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setLedEI(mode, deviceId);
    }

    /**
     * 设置设备直播流模式
     */
    public void setDeviceLiveStreamMode(int mode, String deviceId) {
        // The requested mode is logged before the lookup, so it appears even for unregistered ids.
        // The LIVE_MEDIA_TYPE_* constants list the values this parameter is compared with.
        NaxLogger.d("请求设置设备直播流模式" + mode);
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setLiveStreamMode(mode, deviceId);
    }


    /**
     * 设置设备回放媒体文件放流画面偏移量
     *
     * @param fileName 文件名YYYYMMDDHHMMSS "20230531002652"
     */
    public void setDeviceMediaStreamOffset(
            String fileName,
            int offset,
            String deviceId
    ) {
        // Unlike the other file-name methods, there is no empty check. An empty name makes
        // substring throw StringIndexOutOfBoundsException, a subclass of
        // IndexOutOfBoundsException, so it lands in the catch and logs the name.
        try {
            String yyyyMMdd = fileName.substring(0, 8);
            String HHmm = fileName.substring(8, 10);
            String ss = fileName.substring(10, 12);
            Integer date = Integer.parseInt(yyyyMMdd);
            Integer HH = Integer.parseInt(HHmm);
            Integer mm = Integer.parseInt(ss);
            if (!devices.containsKey(deviceId)) {
                return;
            }
            Device device = (Device) devices.get(deviceId);
            assert device != null;
            // 设备端无对应操作,仅校验文件名
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            NaxLogger.e("文件名不合法:" + fileName);
        }
    }


    /**
     * 设置设备回放媒体文件放流播放倍数
     *
     * @param fileName  文件名YYYYMMDDHHMMSS "20230531002652"
     */
    public void setDeviceMediaStreamPlayMultiple(
            String fileName,
            int multiple,
            String deviceId
    ) {
        // Validates the name with the same split and single catch as setDeviceMediaStreamOffset.
        try {
            String yyyyMMdd = fileName.substring(0, 8);
            String HHmm = fileName.substring(8, 10);
            String ss = fileName.substring(10, 12);
            Integer date = Integer.parseInt(yyyyMMdd);
            Integer HH = Integer.parseInt(HHmm);
            Integer mm = Integer.parseInt(ss);
            if (!devices.containsKey(deviceId)) {
                return;
            }
            Device device = (Device) devices.get(deviceId);
            assert device != null;
            // 设备端无对应操作,仅校验文件名
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            NaxLogger.e("文件名不合法:" + fileName);
        }
    }


    /**
     * 设置设备播放模式
     */
    public void setDevicePlayMode(String deviceId, int mode) {
        // Only the id is looked up here.
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        // 设备端无对应操作
    }


    /**
     * 设置设备关机
     */
    public void setDevicePowerOff(String deviceId) {
        // The power-off request carries no id.
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.powerOff();
    }


    /**
     * 设置设备PTZ变动
     */
    public void setDevicePtzStatus(int mode, String deviceId) {
        // The mode is forwarded as is. The PTZ_STATUS_* constants list the directions and
        // calibration codes.
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setPtzStatus(mode, deviceId);
    }


    /**
     * 设置设备重启
     */
    public void setDeviceReboot(String deviceId) {
        // Reboot is sent with the id. The entry stays registered afterwards.
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.reboot(deviceId);
    }


    /**
     * 设置设备433M射频配对状态
     */
    public void setDeviceRf433MStatus(int mode, String deviceId) {
        // The RF_433M_STATUS_* constants list the codes this mode is compared with. It is
        // forwarded unchecked.
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setRf433MStatus(mode, deviceId);
    }


    /**
     * 设置设备SD卡移动侦测警报灵敏度
     */
    public void setDeviceSdcardActionDetectGrade(int mode, String deviceId) {
        // Logs, then forwards the sensitivity grade unchanged.
        NaxLogger.d("请求设置设备移动侦测警报灵敏度");
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setSdcardActionDetectGrade(mode, deviceId);
    }


    /**
     * 设置设备SD卡移动侦测警报
     */
    public void setDeviceSdcardActionDetectStatus(int onoff, String deviceId) {
        // Forwards the on/off value for motion-detect alarms unchanged.
        NaxLogger.d("请求设置设备移动侦测警报");
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setSdcardActionDetectStatus(onoff, deviceId);
    }


    /**
     * 设置停止设备SD卡相册展示
     */
    public void setDeviceSdcardAlbumStopShow(String deviceId) {
        // Logs, then asks the device to stop the album display.
        NaxLogger.d("请求设置停止设备SD卡相册展示");
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.stopSdcardAlbumShow(deviceId);
    }

    /**
     * 设置设备SD卡格式化
     */
    public void setDeviceSdcardFormat(String deviceId) {
        // Formatting is requested with only the id. No confirmation step exists at this level.
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.formatSdcard(deviceId);
    }


    /**
     * 设置设备录像模式
     */
    public void setDeviceSdcardRecordMode(int mode, String deviceId) {
        // Logs, then forwards the recording mode unchanged.
        NaxLogger.d("请求设置设备录像模式");
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setSdcardRecordMode(mode, deviceId);
    }


    /**
     * The camera index is forwarded without a range check.
     */
    public void setDeviceSwitchCamera(int index, String deviceId) {
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.switchCamera(index, deviceId);
    }


    /**
     * 设置设备视频翻转
     */
    public void setDeviceVideoFlipUpDown(int mode, String deviceId) {
        // Forwards the flip mode unchanged.
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setVideoFlipUpDown(mode, deviceId);
    }


    /**
     * 设置设备视频HD
     */
    public void setDeviceVideoHD(int onoff, String deviceId) {
        // Logs, then forwards the HD on/off value.
        NaxLogger.d("请求设置设备视频HD");
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setVideoHD(onoff, deviceId);
    }


    /**
     * 设置设备连接wifi 在设备没有绑定账户时
     */
    public void setDeviceWifiBindUser(String wifiSsid, String wifiPwd, String mail, String deviceId) {
        // The device receives ssid, password and mail, but not the id.
        NaxLogger.d("请求设置设备wifi名称");
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setWifiBindUser(wifiSsid, wifiPwd, mail);
    }


    /**
     * 设置设备连接wifi 在设备绑定账户时
     */
    public void setDeviceWifiNotBindUser(String wifiSsid, String wifiPwd, String deviceId) {
        // Like setDeviceWifiBindUser, but no mail is passed.
        NaxLogger.d("请求设置设备wifi名称");
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setWifiNotBindUser(wifiSsid, wifiPwd);
    }


    /**
     * 设置设备扫描wifi列表
     */
    public void setDeviceWifiScan(String deviceId) {
        // Starts a scan. Any results are not returned by this void method.
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.wifiScan(deviceId);
    }


    /**
     * 设置设备从回放到直播
     */
    public void setPlaybackFromLive(String deviceId) {
        // Forwards the switch request with the id.
        if (!devices.containsKey(deviceId)) {
            return;
        }
        Device device = (Device) devices.get(deviceId);
        assert device != null;
        device.setPlaybackFromLive(deviceId);
    }


    /**
     * 开始设备SD卡指定媒体文件放流
     *
     * @param fileName 文件名 yyyyMMddHHmmss
     */
    public void startDeviceSdcardMediaStream(
            String deviceId,
            String fileName,
            Integer offset,
            Integer multiple
    ) {
        // Rejects an empty name before parsing, like the other SD-card stream methods.
        if (TextUtils.isEmpty(fileName)) {
            NaxLogger.e("请求设备SD卡指定媒体文件放流 文件名字符串为空");
            return;
        }
        try {
            String yyyyMMdd = fileName.substring(0, 8);
            String HHmm = fileName.substring(8, 10);
            String ss = fileName.substring(10, 12);
            int date = Integer.parseInt(yyyyMMdd);
            int HH = Integer.parseInt(HHmm);
            int mm = Integer.parseInt(ss);
            if (!devices.containsKey(deviceId)) {
                return;
            }
            Device device = (Device) devices.get(deviceId);
            assert device != null;
            // offset and multiple are boxed Integers passed through untouched after the parsed
            // date, hour and minute.
            device.startSdcardMediaStream(date, HH, mm, offset, multiple, deviceId);
        } catch (IndexOutOfBoundsException e) {
            NaxLogger.e("请求设备SD卡指定媒体文件放流 " + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            NaxLogger.e("请求设备SD卡指定媒体文件放流 stringToInteger解析失败 " + e.getLocalizedMessage());
        }
    }


    /**
     * 停止设备SD卡指定媒体文件放流
     *
     * @param fileName 文件名 yyyyMMddHHmmss
     */
    public void stopDeviceSdcardMediaStream(
            String deviceId,
            String fileName
    ) {
        // Rejects an empty name before parsing.
        if (TextUtils.isEmpty(fileName)) {
            NaxLogger.e("请求设备SD卡指定媒体文件停流 文件名字符串为空");
            return;
        }
        try {
            String yyyyMMdd = fileName.substring(0, 8);
            String HHmm = fileName.substring(8, 10);
            String ss = fileName.substring(10, 12);
            int date = Integer.parseInt(yyyyMMdd);
            int HH = Integer.parseInt(HHmm);
            int mm = Integer.parseInt(ss);
            if (!devices.containsKey(deviceId)) {
                return;
            }
            Device device = (Device) devices.get(deviceId);
            assert device != null;
            // The parsed date, hour and minute only validate the name. The device is told to stop
            // using the id alone.
            device.stopSdcardMediaStream(deviceId);
        } catch (IndexOutOfBoundsException e) {
            NaxLogger.e("请求设备SD卡指定媒体文件停流 " + e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            NaxLogger.e("请求设备SD卡指定媒体文件停流 stringToInteger解析失败 " + e.getLocalizedMessage());
        }
    }


    /**
     * 注销 反初始化uid
     */
    public void unregisterDevice(String deviceId) {
        // Removal does not call disconnect or disconnectPlayback. Call disconnect(deviceId) before
        // this, because afterwards every method, including disconnect, finds no entry for the id.
        if (!devices.containsKey(deviceId)) {
            NaxLogger.i("解绑失败,不存在设备对象:" + deviceId);
            return;
        }
        Device dev = (Device) devices.remove(deviceId);
        assert dev != null;
    }

    /**
     * registerDevice and connectDirect act only on P2P_TYPE_UDP. P2P_TYPE_TCP and P2P_TYPE_UNSET
     * leave them without a device or connection.
     */
    public static final int P2P_TYPE_UNSET = -1;
    public static final int P2P_TYPE_UDP = 0;
    public static final int P2P_TYPE_TCP = 1;

    /**
     * P2P_MODE_UNKNOWN is also what getDeviceP2pMode returns for an unregistered id.
     */
    public static final int P2P_MODE_UNKNOWN = 0;
    public static final int P2P_MODE_DIRECT = 1;
    public static final int P2P_MODE_NAT = 2;
    public static final int P2P_MODE_FORWARD = 3;
    public static final int P2P_MODE_AP = 4;

    /**
     * CODE_NO_ERROR is 0, and codes 1 to 13 each name a distinct failure.
     */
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
     * Play mode codes, with 0 meaning unknown.
     */
    public static final int PLAY_MODE_UNKNOWN = 0;
    public static final int PLAY_MODE_LIVE = 1;
    public static final int PLAY_MODE_PLAYBACK = 2;

    /**
     * Location codes, with -1 meaning unknown.
     */
    public static final int LOCATION_UNKNOWN = -1;
    public static final int LOCATION_CN = 0;
    public static final int LOCATION_JP = 1;
    public static final int LOCATION_US = 2;


    /**
     * 音频帧 PCM
     */
    public static final int AUDIO_FRAME_TYPE_PCM = 1000;

    /**
     * 音频帧 AAC
     */
    public static final int AUDIO_FRAME_TYPE_AAC = 1001;

    /**
     * 音频帧 G711
     */
    public static final int AUDIO_FRAME_TYPE_G711 = 1002;

    /**
     * 音频帧 MP3
     */
    public static final int AUDIO_FRAME_TYPE_MP3 = 1003;


    /**
     * 视频帧 JPEG
     */
    public static final int VIDEO_TYPE_JPEG = 100;


    /**
     * 视频帧 H264
     */
    public static final int VIDEO_TYPE_H264 = 101;


    /**
     * 视频帧大小 240X320
     */
    public static final int VIDEO_DATA_SIZE_240x320 = -320 * 240;


    /**
     * 视频帧大小 480X640
     */
    public static final int VIDEO_DATA_SIZE_480x640 = -480 * 640;


    /**
     * 视频帧大小 320X240
     */
    public static final int VIDEO_DATA_SIZE_320x240 = 320 * 240;


    /**
     * 视频帧大小 640X480
     */
    public static final int VIDEO_DATA_SIZE_640x480 = 640 * 480;


    /**
     * 视频帧大小 720P
     */
    public static final int VIDEO_DATA_SIZE_720P = 1280 * 720;


    /**
     * 视频帧大小 1080P
     */
    public static final int VIDEO_DATA_SIZE_1080P = 1920 * 1080;


    /**
     * 云台状态 校准
     */
    public static final int PTZ_STATUS_CALIBRATE = 0;


    /**
     * 云台状态 水平右动
     */
    public static final int PTZ_STATUS_HORIZONTAL_RIGHT = 1;


    /**
     * 云台状态 水平左动
     */
    public static final int PTZ_STATUS_HORIZONTAL_LEFT = 2;


    /**
     * 云台状态 垂直上动
     */
    public static final int PTZ_STATUS_VERTICAL_UP = 3;


    /**
     * 云台状态 垂直下动
     */
    public static final int PTZ_STATUS_VERTICAL_DOWN = 4;


    /**
     * RF433M状态 电源
     */
    public static final int RF_433M_STATUS_POWER = 0;


    /**
     * RF433M状态 加
     */
    public static final int RF_433M_STATUS_INCREASE = 1;


    /**
     * RF433M状态 减
     */
    public static final int RF_433M_STATUS_REDUCE = 2;


    /**
     * RF433M状态 配对
     */
    public static final int RF_433M_STATUS_PAIR = 3;


    /**
     * 直播流模式 音频
     */
    public static final int LIVE_MEDIA_TYPE_A = 1;


    /**
     * 直播流模式 视频
     */
    public static final int LIVE_MEDIA_TYPE_V = 2;


    /**
     * 直播流模式 音视频
     */
    public static final int LIVE_MEDIA_TYPE_AV = 3;


    /**
     * 直播流模式 无数据
     */
    public static final int LIVE_MEDIA_TYPE_N = 0;


    /**
     * SD卡错误
     */
    public static final int SDCARD_ERROR = -1;

    /**
     * SD卡不存在
     */
    public static final int SDCARD_NOT_EXIST = 0;


    /**
     * SD卡不支持文件系统
     */
    public static final int SDCARD_NOT_SUPPORT_FILE_SYSTEM = -2;


    /**
     * SD卡文件不存在
     */
    public static final int SDCARD_FILE_NOT_EXIST = -3;


    /**
     * SD卡文件已损坏
     */
    public static final int SDCARD_FILE_CRACK = -4;

    /**
     * 视频文件解码播放器
     */
    public static final int MEDIA_PLAYER_TYPE_RAW = 10;

    /**
     * RTMP流媒体服务
     */
    public static final int MEDIA_PLAYER_TYPE_RTMP = 11;

    /**
     * RTSP流媒体服务
     */
    public static final int MEDIA_PLAYER_TYPE_RTSP = 12;

}
