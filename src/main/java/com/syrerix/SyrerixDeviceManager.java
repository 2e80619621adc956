/*
 * Keeps the per-device SyrerixDevice objects in one map keyed by device id and also owns several
 * shared resources that are not tied to any one device. These are a Room device-info database
 * copied from the app's assets, a Room album database placed under a caller-given path, a native
 * AVI FIFO exposed as an input stream, and one direct P2P client whose replies are posted on the
 * default EventBus. Audio record and play calls take no device id and go straight to
 * SyrerixAudioManager. openDeviceInfoDb must succeed before getDeviceInfoByIdentifier is used, and
 * setAlbumPath must run before either album-record save.
 */
package com.syrerix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Surface;

import androidx.room.Room;

import com.syrerix.album.AlbumDatabase;
import com.syrerix.album.AlbumRecord;
import com.syrerix.album.AlbumRecordDao;
import com.syrerix.audio.SyrerixAudioManager;
import com.syrerix.bean.SyrerixRequestBean;
import com.syrerix.event.SyrerixDeviceEvent;
import com.syrerix.net.SyrerixClientDirect;
import com.syrerix.product.NaxDeviceInfo;
import com.syrerix.product.NaxDeviceInfoDao;
import com.syrerix.product.NaxDeviceInfoDb;
import com.syrerix.product.SyrerixDevice;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide entry point that routes every per-device call by device id to its registered
 * SyrerixDevice. Calls for an unregistered id do nothing or return a default value.
 */
@SuppressWarnings({"StatementWithEmptyBody", "ResultOfMethodCallIgnored"})
public class SyrerixDeviceManager {
    private static final String TAG = "Syrerix";

    // Used twice: as the asset name to copy from, and as the file name under the app's database
    // directory. openDeviceInfoDb overwrites that file on every call.
    private static final String DB_NAME_DEVICE_INFO = "nax_device_info.db";
    // Appended directly to the caller's album path with no separator added, so that path must
    // already end with one.
    private static final String DB_NAME_ALBUM = "album.db";
    // File name of the debug output created in the app's external files directory by
    // testWriteLocalTestFile.
    private static final String TEST_AVI_FILE = "test.avi";

    // Set once by instance() and never cleared, so the same manager and its device map live for
    // the whole process.
    private static SyrerixDeviceManager mInstance;

    // Holds at most one device per id. registerDevice adds entries, unregisterDevice removes and
    // releases them, and every per-device method looks its device up here first.
    private final Map<String, SyrerixDevice> devices = new HashMap<>();
    // The single direct-connection client used by connectDirect and disconnectDirect, independent
    // of the registered devices.
    private final SyrerixClientDirect deviceDirect = new SyrerixClientDirect();

    // FIFO stream pair: openLocalFifo assigns the two streams below, and closeFifo closes and
    // nulls them.
    private FileDescriptor inFd, outFd;
    private FileOutputStream fifoOutputStream;
    private FileInputStream fifoInputStream;

    public static int bytesPerSecond;
    public static String p2pConnectMode = "";

    // Stays null until openDeviceInfoDb completes the asset copy and builds the database.
    private NaxDeviceInfoDb deviceInfoDb;
    private NaxDeviceInfoDao deviceInfoDao;

    // Assigned by initAlbumStorage; both album-record save methods dereference the DAO below
    // without a null check.
    private AlbumDatabase albumDb;
    private AlbumRecordDao albumRecordDao;

    // Opened lazily on the first test write and then reused for every later write.
    private OutputStream testFileOs;

    private SyrerixDeviceManager() {
    }

    // The first null check skips locking once the manager exists. The second check, done under the
    // class lock, makes sure two threads that both saw null still construct only one manager.
    public static SyrerixDeviceManager instance() {
        if (mInstance == null) {
            synchronized (SyrerixDeviceManager.class) {
                if (mInstance == null) {
                    mInstance = new SyrerixDeviceManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 注册设备到管理，通过本方法来构建 SyrerixDevice 对象
     * <p>
     * 注意，已经存于管理的对象无法再次注册
     *
     * @param devId    设备id
     * @param devToken 设备token
     * @param isApMode 是否AP模式
     */
    public void registerDevice(Context context, String cliId, String cliToken, String devId
            , String devToken, boolean isApMode) {
        // A duplicate id is logged and ignored, so the existing device keeps its original tokens
        // and AP flag. To change them, call unregisterDevice first and then register again.
        if (devices.containsKey(devId)) {
            SyrerixLog.w(TAG, "注册设备失败,已存在设备对象:" + devId);
            return;
        }
        // The device is built from the client credentials plus the device's own id, token and
        // AP-mode flag, and only then stored under devId.
        SyrerixDevice newDevice = SyrerixDevice.createDevice(context, cliId, cliToken, devId, devToken, isApMode);
        devices.put(devId, newDevice);
    }

    // An unknown id is only logged at debug level. After a successful call, the same id can be
    // registered again and gets a freshly built device.
    public void unregisterDevice(String devId) {
        if (!devices.containsKey(devId)) {
            SyrerixLog.d(TAG, "解绑失败,不存在设备对象:" + devId);
            return;
        }
        // The containsKey check above is what allows the removed value to be dereferenced. The
        // entry leaves the map before releaseDevice runs, so later lookups for this id already
        // miss.
        SyrerixDevice removeDevice = devices.remove(devId);
        //noinspection ConstantConditions,ConstantConditions
        removeDevice.releaseDevice();
    }

    /**
     * 为渲染器绑定Surface
     */
    public void bindSurface(Context context, Surface surface, String devId) {
        // Unlike most lookups here, a miss is logged as a warning, because a surface left unbound
        // means nothing will be drawn.
        if (!devices.containsKey(devId)) {
            SyrerixLog.w(TAG, "渲染器绑定失败,不存在设备对象:" + devId);
            return;
        }
        SyrerixDevice forwardDevice = devices.get(devId);
        //noinspection ConstantConditions
        forwardDevice.bindRender(context, surface);
    }

    /**
     * 解绑渲染函数
     */
    public void unbindSurface(String devId) {
        // Silent on an unknown id, so unbinding after unregisterDevice is harmless.
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.unbindRender();
    }

    /**
     * 开始录音
     */
    public void startAudioRecord() {
        // Not keyed by device: the call goes to the process-wide audio manager whatever devices
        // are registered.
        SyrerixAudioManager.instance().startRecord();
    }

    /**
     * 结束录音
     */
    public void stopAudioRecord() {
        SyrerixAudioManager.instance().stopRecord();
    }

    /**
     * 开始播放
     */
    public void startAudioPlay() {
        SyrerixAudioManager.instance().startPlay();
    }

    /**
     * 结束播放
     */
    public void stopAudioPlay() {
        SyrerixAudioManager.instance().stopPlay();
    }

    /**
     * 获取某个设备的JPEG帧数据
     *
     * @param devId 设备ID
     * @return JPG数据
     */
    public byte[] getDeviceLastJpgFrame(String devId) {
        // Returns null for an unknown id, so callers must handle null as well as any empty result
        // the device itself returns.
        if (!devices.containsKey(devId)) {
            return null;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.getLastJpgFrame();
    }

    /**
     * 打开设备客户端连接
     */
    public void openConnection(String devId) {
        // Takes no address, whereas connectDevice passes a host and port to the device's
        // startConnect.
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.openClientConnect();
    }

    /**
     * 关闭设备客户端连接
     */
    public void closeConnection(String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.closeClientConnect();
    }

    /**
     * 连接设备端
     *
     * @param host  地址
     * @param port  端口
     * @param devId 设备ID
     */
    public void connectDevice(String host, int port, String devId) {
        // Rejects a null or empty host or id, and a port of exactly 0, before the lookup. Any
        // other port value, including a negative one, is passed on unchecked.
        if (TextUtils.isEmpty(host) || port == 0 || TextUtils.isEmpty(devId)) {
            return;
        }
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.startConnect(host, port);
    }

    /**
     * 断开设备连接
     */
    public void disconnectDevice(String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.stopConnect();
    }

    /**
     * 开始设备直播流模式
     */
    public void startDeviceLiveStream(String devId) {
        // The id is sent again inside the device call as well as being used as the map key.
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setLiveStreamStart(devId);
    }

    /**
     * 结束设备直播流模式
     */
    public void stopDeviceLiveStream(String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setLiveStreamStop(devId);
    }

    // Forwards only the id; the switch from live to playback is handled entirely by the device.
    public void setPlaybackFromLive(String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setPlaybackFromLive(devId);
    }

    /**
     * 装载/替换回放文件
     *
     * @param reqParams 请求参数
     */
    public void loadPlayback(SyrerixRequestBean reqParams) {
        // Guards against a null bean and a null id inside it. The whole bean, not just its id, is
        // then handed to the device.
        if (reqParams == null || reqParams.devId == null) {
            return;
        }
        if (!devices.containsKey(reqParams.devId)) {
            return;
        }
        SyrerixDevice device = devices.get(reqParams.devId);
        //noinspection ConstantConditions
        device.loadPlayback(reqParams);
    }

    /**
     * 卸载回放文件
     *
     * @param devId 设备ID
     */
    public void unloadPlayback(String devId) {
        // Mirrors loadPlayback but is keyed by a plain id string.
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.unloadPlayback(devId);
    }

    /**
     * 开始设备单纯音频流模式
     */
    public void setDeviceOnlyAudioStream(String devId) {
        // The verbose log line runs before the lookup, so it also appears for unregistered ids.
        SyrerixLog.v(TAG, "发送设置设备单纯音频流命令");
        if (!devices.containsKey(devId)) {
            return;
        }
        // The only-audio and only-video methods differ only in the second argument sent (1 versus
        // 2); the third argument is always 0.
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setAVMode(devId, 1, 0);
    }

    /**
     * 开始设备单纯视频流模式
     */
    public void setDeviceOnlyVideoStream(String devId) {
        SyrerixLog.v(TAG, "发送设置设备单纯视频流命令");
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setAVMode(devId, 2, 0);
    }

    /**
     * 开始/结束设备音视频流模式
     */
    public void setDeviceAVStreamStart(String devId) {
        // Sends the same device call as startDeviceLiveStream, and setDeviceAVStreamStop below
        // matches stopDeviceLiveStream.
        SyrerixLog.v(TAG, "请求开始设备音视频流模式");
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setLiveStreamStart(devId);
    }

    public void setDeviceAVStreamStop(String devId) {
        SyrerixLog.v(TAG, "请求停止设备音视频流模式");
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setLiveStreamStop(devId);
    }

    /**
     * 获取SD卡AVI录像日期列表
     */
    public void getDeviceSdcardAviDateList(String devId) {
        // Only sends the request; the date list does not come back through this method's return
        // value.
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.getSdcardDateList(devId);
    }

    /**
     * 获取某天SD卡AVI文件名列表
     * <p>
     * 这里是根据某天来获取SD卡内的AVI文件列表，字符串需为数字形式的年月日
     */
    public void getDeviceSdcardAviFileNameList(String devId, String dateStr) {
        if (!devices.containsKey(devId)) {
            return;
        }
        // The lookup happens before parsing, so an unknown id returns silently even when dateStr
        // is malformed.
        SyrerixDevice device = devices.get(devId);
        int date;
        try {
            // A null or non-numeric dateStr raises NumberFormatException, which is logged and
            // stops the request. Leading zeros are dropped, so "0101" becomes 101.
            date = Integer.parseInt(dateStr);
        } catch (NumberFormatException e) {
            SyrerixLog.e(TAG, "请求SD卡所有AVI文件名列表是出错 " + e.getLocalizedMessage());
            return;
        }
        //noinspection ConstantConditions
        device.getSdcardDateFileNameList(date, devId);
    }

    /**
     * 获取SD卡AVI文件信息
     * <p>
     * 字符串根据某天某分来请求资源文件
     */
    public void getDeviceSdcardAviFileInfo(String devId, String dateTimeString) {
        // Null is checked explicitly here, because substring on null would throw
        // NullPointerException, which neither catch clause handles.
        if (dateTimeString == null) {
            SyrerixLog.e(TAG, "日期时间字符串为空");
            return;
        }
        int date, hour, min;
        try {
            // The string is split by fixed position: characters 0–7 are the date, 8–9 the hour and
            // 10–11 the minute. For eight date digits followed by "0930", hour is 9 and minute is
            // 30. Anything after the twelfth character is ignored.
            String str = dateTimeString.substring(0, 8);
            String sHour = dateTimeString.substring(8, 10);
            String sMin = dateTimeString.substring(10, 12);
            date = Integer.parseInt(str);
            hour = Integer.parseInt(sHour);
            min = Integer.parseInt(sMin);
            // The device is looked up only after all three parts parse, so a malformed string is
            // logged even for an unknown id.
            if (!devices.containsKey(devId)) {
                return;
            }
            SyrerixDevice device = devices.get(devId);
            //noinspection ConstantConditions
            device.getSdcardAviFileInfo(date, hour, min, devId);
        } catch (IndexOutOfBoundsException e) {
            // Reached when the string is shorter than 12 characters, for example when only the
            // date part is given.
            SyrerixLog.e(TAG, "请求文件信息日期字符串不合法 " + dateTimeString);
        } catch (NumberFormatException e) {
            SyrerixLog.e(TAG, "请求文件信息日期字符串解析失败 " + e.getLocalizedMessage());
        }
    }

    /**
     * 开始请求SD卡AVI文件流
     * <p>
     * 从指定时间开始播放AVI
     */
    public void startDeviceSdcardAviStream(String devId, String fileName) {
        // Uses the same fixed slicing as getDeviceSdcardAviFileInfo. A name made of eight date
        // digits, then "1405", then any suffix such as an extension, gives hour 14 and minute 5.
        int date, hour, min;
        try {
            String str = fileName.substring(0, 8);
            String sHour = fileName.substring(8, 10);
            String sMin = fileName.substring(10, 12);
            date = Integer.parseInt(str);
            hour = Integer.parseInt(sHour);
            min = Integer.parseInt(sMin);
            if (!devices.containsKey(devId)) {
                return;
            }
            SyrerixDevice device = devices.get(devId);
            //noinspection ConstantConditions
            device.setDeviceSdcardAviFileStream(date, hour, min, devId);
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            // Both a name that is too short and a non-numeric slice end here with the same log
            // line, and nothing is sent.
            SyrerixLog.e(TAG, "文件名不合法:" + fileName);
        }
    }

    /**
     * 停止请求SD卡AVI文件流
     */
    public void stopDeviceSdcardAviFileStream(String devId) {
        // Takes no time parameters; it just ends whatever file stream the device is sending.
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setSdcardStopAviFileStream(devId);
    }

    /**
     * 请求设备基础信息
     */
    public void getDeviceBaseInfo(String devId) {
        // Only sends the request; the values are read later through the getDevice… getters, which
        // return the device's stored base-info fields.
        SyrerixLog.d(TAG, "请求设备基础信息");
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.reqBaseInfo(devId);
    }

    /**
     * 设置设备视频 HD 等级
     *
     * @param grade 等级
     * @param devId 设备ID
     */
    public void setDeviceVideoHD(int grade, String devId) {
        // The grade is passed through without any range check.
        SyrerixLog.v(TAG, "请求设置设备视频HD");
        if (!devices.containsKey(devId)) {
            return;
        }
        // The public method takes (value, id), but the device method takes (id, value). The
        // setters below follow the same swap.
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setVideoHDGrade(devId, grade);
    }

    /**
     * 设置设备视频红外灯状态
     *
     * @param val   参数值
     * @param devId 设备ID
     */
    public void setDeviceIrLed(int val, String devId) {
        // Forwarded unchecked, like the other LED and mode setters.
        SyrerixLog.v(TAG, "请求设置设备视频红外灯状态");
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setIrLed(devId, val);
    }

    /**
     * 设置设备状态灯状态
     *
     * @param val   参数值
     * @param devId 设备ID
     */
    public void setDeviceInstLed(int val, String devId) {
        // Same pattern as setDeviceIrLed, but targets the status LED through setInstLed.
        SyrerixLog.v(TAG, "请求设置设备状态灯状态");
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setInstLed(devId, val);
    }

    /**
     * SDCard 录像模式
     *
     * @param val   录像模式
     * @param devId 设备ID
     */
    public void setDeviceSdcardRecordMode(int val, String devId) {
        // The mode value is forwarded as is; getDeviceSdMoveMode reads the device's reported mode
        // back.
        SyrerixLog.v(TAG, "请求设置设备录像模式");
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setSdcardRecordMode(devId, val);
    }

    /**
     * 设置设备wifi，不绑定用户
     *
     * @param wifiName wifi名称
     * @param wifiPwd  wifi密码
     * @param devId    设备ID
     */
    public void setDeviceWifiNotBindUser(String wifiName, String wifiPwd, String devId) {
        // devId is used only for the lookup. The device call receives just the Wi-Fi name and
        // password, forwarded unchecked, even if null or empty.
        SyrerixLog.v(TAG, "请求设置设备wifi名称");
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setWifiNotBindUser(wifiName, wifiPwd);
    }

    /**
     * 设置设备wifi，并绑定用户
     *
     * @param wifiName wifi名称
     * @param wifiPwd  wifi密码
     * @param cliId    客户端ID
     * @param devId    设备ID
     */
    public void setDeviceWifiBindUser(String wifiName, String wifiPwd, String cliId
            , String devId) {
        // Differs from the not-bind variant only by also passing cliId to the device.
        SyrerixLog.v(TAG, "请求设置设备wifi名称");
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setWifiBindUser(wifiName, wifiPwd, cliId);
    }

    /**
     * 设备进入AP模式
     *
     * @param devId 设备ID
     */
    public void setApMode(String devId) {
        // Sends the request through the device's current connection; the registered AP flag in the
        // map is not changed here.
        SyrerixLog.v(TAG, "请求设置设备进入AP模式");
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setApMode(devId);
    }

    /**
     * 设置移动侦测警报
     *
     * @param val   参数值
     * @param devId 设备ID
     */
    public void setDeviceSdcardActionDetectStatus(int val, String devId) {
        // setSdcardMoveAlert receives the value unchanged; getDeviceMoveAlert reads back what the
        // device reports.
        SyrerixLog.v(TAG, "请求设置设备移动侦测警报");
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setSdcardMoveAlert(devId, val);
    }

    /**
     * 设置移动侦测警报灵敏度
     *
     * @param val   灵敏度
     * @param devId 设备ID
     */
    public void setDeviceSdcardActionDetectGrade(int val, String devId) {
        // The sensitivity value is forwarded without a range check; getDeviceMoveGrade reports the
        // device's value.
        SyrerixLog.v(TAG, "请求设置设备移动侦测警报灵敏度");
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setSdcardMoveAlertGrade(devId, val);
    }

    /**
     * 格式化设备的SD卡存储
     *
     * @param devId 设备ID
     */
    public void setDeviceSdcardFormat(String devId) {
        // Forwarded with no confirmation step in this class, so any guard against accidental
        // formatting must sit with the caller.
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setSdcardFormat(devId);
    }

    /**
     * 对设备进行WIFI SSID列表的请求
     *
     * @param devId 设备ID
     */
    public void setDeviceWifiScan(String devId) {
        // Only starts the scan request; the SSID list does not come back through this method.
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setWifiScan(devId);
    }

    /**
     * 0 初始化校准
     * 1 水平朝右转动
     * 2 水平朝左转动
     * 3 垂直朝上转动
     * 4 垂直朝下转动
     */
    public void setDeviceMotorCalibrate(String devId) {
        // Sends motor code 0, calibration in the code list above. Each direction method below
        // sends a single fixed code from 1 to 4.
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setMotorState(devId, 0);
    }

    // Sends code 1.
    public void setDeviceMotorHorizontalRight(String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setMotorState(devId, 1);
    }

    // Sends code 2.
    public void setDeviceMotorHorizontalLeft(String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setMotorState(devId, 2);
    }

    // Sends code 3.
    public void setDeviceMotorVerticalUp(String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setMotorState(devId, 3);
    }

    // Sends code 4.
    public void setDeviceMotorVerticalDown(String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setMotorState(devId, 4);
    }

    // Takes no target value; which orientation results is decided by the device call.
    public void setDeviceVideoFlipUpDown(String devId) {
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setVideoFlipUpDown(devId);
    }

    /**
     * 重启设备
     *
     * @param devId 设备ID
     */
    public void setDeviceReboot(String devId) {
        // Forwarded like the other commands; this class keeps no reboot state.
        if (!devices.containsKey(devId)) {
            return;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.setReboot(devId);
    }

    /**
     * 判断设备是否正在巡航
     *
     * @param devId 设备ID
     */
    public boolean isPatrolling(String devId) {
        // Returns false for an unknown id as well, so false does not by itself mean the device is
        // registered and idle.
        if (!devices.containsKey(devId)) {
            return false;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.isPatrolling();
    }

    /**
     * 开始录制AVI文件
     *
     * @param path  存储路径
     * @param devId 设备ID
     * @return 是否可以录制
     */
    public boolean startLocalRecord(String path, String devId) {
        // true means only that the device was found and the call was forwarded; it does not report
        // the outcome of startAviRecord.
        if (!devices.containsKey(devId)) {
            return false;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.startAviRecord(path);
        return true;
    }

    /**
     * 结束录制AVI
     *
     * @return 是否完成结束操作
     */
    public boolean stopLocalRecord(String devId) {
        // As with startLocalRecord, true means only that the id was registered.
        if (!devices.containsKey(devId)) {
            return false;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        device.stopAviRecord();
        return true;
    }

    /**
     * 是否正在录制
     *
     * @return 是否正在录制
     */
    public boolean isLocalRecording(String devId) {
        // Returns the device's own flag, or false for an unknown id.
        if (!devices.containsKey(devId)) {
            return false;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.isAviRecording();
    }

    /**
     * 获取本地录制时长
     *
     * @return 录制时长
     */
    public int getLocalRecordDuration(String devId) {
        // An unknown id yields 0.
        if (!devices.containsKey(devId)) {
            return 0;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.getAviRecordDuration();
    }

    /**
     * 将assets中的设备信息数据库复制到数据库目录并打开
     */
    public void openDeviceInfoDb(Context context) {
        // An existing copy is deleted so that each open reinstalls the asset version, which
        // discards anything written to the previous file.
        File oldDbFile = context.getDatabasePath(DB_NAME_DEVICE_INFO);
        if (oldDbFile.exists()) {
            oldDbFile.delete();
        }

        // Both streams are managed by try-with-resources. The copy uses a 1 KiB buffer and stops
        // when read returns -1 at end of asset.
        try (InputStream is = context.getAssets().open(DB_NAME_DEVICE_INFO);
             OutputStream os = new FileOutputStream(oldDbFile)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            os.flush();
            os.close();
            is.close();
        } catch (IOException e) {
            // On a copy failure the method returns before building Room, so the database and DAO
            // fields keep their earlier values, which are null on the first call.
            e.printStackTrace();
            return;
        }

        // The absolute path string is passed as the database name, so Room opens the copied file
        // itself. allowMainThreadQueries lets getDeviceInfoByIdentifier run on the UI thread.
        deviceInfoDb = Room.databaseBuilder(context, NaxDeviceInfoDb.class, oldDbFile.toString())
                .allowMainThreadQueries()
                .build();
        deviceInfoDao = deviceInfoDb.getNaxDeviceInfoDao();
    }

    /**
     * 关闭数据库
     */
    public void closeDeviceInfoDb() {
        // Safe to call before any open. It closes an open database but leaves both fields set.
        if (deviceInfoDb == null) {
            return;
        }
        if (deviceInfoDb.isOpen()) {
            deviceInfoDb.close();
        }
    }

    /**
     * 根据标识获取设备信息
     *
     * @param identifier 标识
     * @return 设备信息
     */
    public NaxDeviceInfo getDeviceInfoByIdentifier(String identifier) {
        // Dereferences the DAO directly, so openDeviceInfoDb must have completed the copy first.
        return deviceInfoDao.getByIdentifier(identifier);
    }

    /**
     * 获取设备固件版本
     *
     * @param devId 设备ID
     * @return 固件版本
     */
    public String getDeviceVersion(String devId) {
        // An unknown id gives an empty string rather than null.
        if (!devices.containsKey(devId)) {
            return "";
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.getBaseInfoVersion();
    }

    /**
     * 获取设备电量
     *
     * @param devId 设备ID
     * @return 设备电量
     */
    public int getDevicePower(String devId) {
        // -1 is the fallback for an unknown id here and in the integer getters that follow.
        if (!devices.containsKey(devId)) {
            return -1;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.getBaseInfoPower();
    }

    /**
     * 获取设备连接WIFI名称
     *
     * @param devId 设备ID
     * @return wifi名称
     */
    public String getDeviceWiFiName(String devId) {
        // An empty string is returned for an unknown id.
        if (!devices.containsKey(devId)) {
            return "";
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.getBaseInfoWiFiName();
    }

    /**
     * 获取设备摄像头红外灯状态
     *
     * @param devId 设备ID
     * @return 设备红外灯状态
     */
    public int getDeviceIrLed(String devId) {
        // -1 for an unknown id, as with the other integer getters.
        if (!devices.containsKey(devId)) {
            return -1;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.getBaseInfoIrLed();
    }

    /**
     * 获取设备速度等级
     *
     * @param devId 设备ID
     * @return 速度等级
     */
    public int getDeviceSpeedGrade(String devId) {
        if (!devices.containsKey(devId)) {
            return -1;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.getBaseInfoSpeedGrade();
    }

    /**
     * 获取SD卡录像模式
     *
     * @param devId 设备ID
     * @return 录像模式
     */
    public int getDeviceSdMoveMode(String devId) {
        if (!devices.containsKey(devId)) {
            return -1;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.getBaseInfoSdMoveMode();
    }

    /**
     * 获取设备移动侦测警报
     *
     * @param devId 设备ID
     * @return 侦测警报
     */
    public int getDeviceMoveAlert(String devId) {
        if (!devices.containsKey(devId)) {
            return -1;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.getBaseInfoMoveAlert();
    }

    /**
     * 获取设备移动侦测灵敏度
     *
     * @param devId 设备ID
     * @return 移动侦测灵敏度
     */
    public int getDeviceMoveGrade(String devId) {
        if (!devices.containsKey(devId)) {
            return -1;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.getBaseInfoMoveGrade();
    }

    /**
     * 获取设备指示灯状态
     *
     * @param devId 设备ID
     * @return 指示灯状态
     */
    public int getDeviceInstLed(String devId) {
        if (!devices.containsKey(devId)) {
            return -1;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.getBaseInfoInstLed();
    }

    /**
     * 获取设备SD状态
     *
     * @param devId 设备ID
     * @return SD状态
     */
    public int getDeviceSdDevStatus(String devId) {
        if (!devices.containsKey(devId)) {
            return -1;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.getBaseInfoSdDevStatus();
    }

    /**
     * 设备获取镜像状态
     *
     * @param devId 设备ID
     * @return 镜像状态
     */
    public int getDeviceMirrorFlipCode(String devId) {
        if (!devices.containsKey(devId)) {
            return -1;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.getBaseInfoMirrorFlipCode();
    }

    /**
     * 设备是否存在云台
     *
     * @param devId 设备ID
     * @return 是否存在云台
     */
    public boolean getDevicePtzFlag(String devId) {
        // This boolean getter and the two below return false for an unknown id.
        if (!devices.containsKey(devId)) {
            return false;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.isExistPtz();
    }

    /**
     * 设备录制声音是否静音
     *
     * @param devId 设备ID
     * @return 是否静音
     */
    public boolean getDeviceRecordMute(String devId) {
        if (!devices.containsKey(devId)) {
            return false;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.isAudioRecordMute();
    }

    /**
     * SD 卡是否可回看
     *
     * @param devId 设备ID
     * @return 是否可回看
     */
    public boolean getDeviceAllowSDCard(String devId) {
        if (!devices.containsKey(devId)) {
            return false;
        }
        SyrerixDevice device = devices.get(devId);
        //noinspection ConstantConditions
        return device.isAllowSdcardReview();
    }

    /**
     * P2P连接设备
     *
     * @param host 目标设备地址
     * @param port 目标设备端口
     * @param p2p  P2P参数
     */
    public void connectDirect(String host, int port, int p2p) {
        // There is one direct client shared by all devices, so a new connect goes through the same
        // object as any earlier one.
        // The device's JSON reply is posted as a discovery event (code 9999) for the plug-in.
        deviceDirect.startConnect(host, port, p2p, new com.syrerix.rtc.SyrerixRtcEngine.DirectConnectCallback() {
            @Override
            public void onError(int code) {
                // Errors are only logged; no event is posted, so EventBus subscribers get no
                // notice of a failed connect.
                SyrerixLog.w(TAG, "connectDirect error " + code);
            }

            @Override
            public void onSuccess(String json) {
                // A new event object is built for each reply, carrying the raw JSON string in obj.
                SyrerixDeviceEvent event = new SyrerixDeviceEvent();
                event.code = SyrerixDeviceEvent.CODE_DIRECT_MOTION;
                event.obj = json;
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * 断开 P2P 连接
     */
    public void disconnectDirect() {
        deviceDirect.disconnect();
    }

    /**
     * 检查缓存文件夹是否存在
     */
    private String checkCacheDirExist(String uid) {
        // Builds the path external-cache-dir/uid, for example ending in "/d1" for uid "d1".
        SyrerixSdk sdk = SyrerixSdk.instance();
        Context context = sdk.getApplicationContext();
        String cacheDirName = context.getExternalCacheDir() + File.separator + uid;
        File cacheDir = new File(cacheDirName);
        try {
            // mkdir creates only the last level, so the external cache directory must already
            // exist. A failure or an exception returns null, and callers treat null as "no path".
            if (!cacheDir.exists() && !cacheDir.mkdir()) {
                SyrerixLog.e(TAG, "创建缓存文件夹失败" + cacheDir.toString());
                return null;
            }
        } catch (Exception e) {
            SyrerixLog.e(TAG, e.getLocalizedMessage());
            return null;
        }
        return cacheDir.toString();
    }

    private void openLocalFifo() {
        // Any previous stream pair is closed first, because the same path is deleted and recreated
        // below.
        closeFifo();

        SyrerixSdk sdk = SyrerixSdk.instance();
        Context context = sdk.getApplicationContext();
        // The FIFO lives in the app's private data directory under a fixed name, so at most one
        // exists at a time.
        String fifoPath = context.getApplicationInfo().dataDir + File.separator + "fifo_avi";
        File fifoFile = new File(fifoPath);
        // A leftover file is removed so the native call can create the FIFO at this path.
        if (fifoFile.exists()) {
            // noinspection ResultOfMethodCallIgnored
            fifoFile.delete();
        }

        // If native creation fails, the method returns with both stream fields still null from
        // closeFifo.
        if (!SyrerixJni.instance().openAviFifo(fifoPath)) {
            SyrerixLog.e(TAG, "创建AVI_FIFO失败");
            return;
        }

        // 打开FIFO的读写流
        File pipeFile = new File(fifoPath);
        // The input end is opened before the output end. If the output open throws,
        // fifoInputStream stays set while fifoOutputStream is null, which closeFifo accepts.
        try {
            fifoInputStream = new FileInputStream(pipeFile);
            fifoOutputStream = new FileOutputStream(pipeFile);
        } catch (IOException e) {
            SyrerixLog.e(TAG, "打开流失败" + e.getLocalizedMessage());
        }
    }

    private void closeFifo() {
        // This acts when either end is open. Once it proceeds, the fields are nulled and the
        // native FIFO is closed in finally, even if closing a stream throws.
        if (fifoInputStream == null && fifoOutputStream == null) {
            return;
        }
        try {
            if (fifoInputStream != null) {
                fifoInputStream.close();
            }
            if (fifoOutputStream != null) {
                fifoOutputStream.close();
            }
        } catch (IOException e) {
            SyrerixLog.w(TAG, "关闭fifo流失败:" + e.getLocalizedMessage());
        } finally {
            fifoInputStream = null;
            fifoOutputStream = null;
            SyrerixJni.instance().closeAviFifo();
        }
    }

    // Each call tears down and rebuilds the FIFO, so a stream returned earlier is closed. The
    // result is null if native creation failed.
    public FileInputStream getMediaLiveInputStream() {
        // This makes the closeFifo inside openLocalFifo a no-op, since both fields are already
        // null by then.
        closeFifo();
        openLocalFifo();
        return fifoInputStream;
    }

    // The directory is created first, then the database. The database is built even if directory
    // creation failed, since checkAlbumPath only logs.
    public void setAlbumPath(Context context, String localPath) {
        checkAlbumPath(localPath);
        initAlbumStorage(context, localPath);
    }

    // Screenshot rows use fileType 1, a ".jpg" extension and duration 0. The caller-supplied time
    // is used for both the insert and update timestamps.
    public void saveScreenShotRecord(String fileName, String devId, long now) {
        AlbumRecord albumRecord = new AlbumRecord();
        albumRecord.isActive = true;
        albumRecord.fileType = 1;
        albumRecord.duration = 0;
        albumRecord.devId = devId;
        albumRecord.fileName = fileName;
        albumRecord.extension = ".jpg";
        albumRecord.insertTimestamp = now;
        albumRecord.updateTimestamp = now;
        // Requires setAlbumPath to have run, because albumRecordDao is set only there.
        albumRecordDao.insertAll(albumRecord);
    }

    // Video rows use fileType 2 and ".avi", with the time taken here rather than supplied by the
    // caller.
    public void saveAviRecord(String fileName, int duration, String devId) {
        long now = System.currentTimeMillis();

        AlbumRecord albumRecord = new AlbumRecord();
        albumRecord.isActive = true;
        albumRecord.fileType = 2;
        albumRecord.duration = duration;
        albumRecord.devId = devId;
        albumRecord.fileName = fileName;
        albumRecord.extension = ".avi";
        albumRecord.insertTimestamp = now;
        albumRecord.updateTimestamp = now;
        albumRecordDao.insertAll(albumRecord);
    }

    // With localPath "base/", the directory is "base/album". mkdir creates only that last level,
    // so "base/" must exist. A failure is logged and not reported to the caller.
    private void checkAlbumPath(String localPath) {
        SyrerixLog.d(TAG, "local path:" + localPath);
        String albumRecordPathName = localPath + "album";
        try {
            File albumRecordPath = new File(albumRecordPathName);
            if (!albumRecordPath.exists()) {
                if (!albumRecordPath.mkdir()) {
                    SyrerixLog.w(TAG, "create album path fail");
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    // With localPath "base/", the database file is "base/album.db". Each call replaces both album
    // fields with a newly built database.
    private void initAlbumStorage(Context context, String localPath) {
        String dbPath = localPath + DB_NAME_ALBUM;
        albumDb = Room.databaseBuilder(context, AlbumDatabase.class, dbPath)
                .allowMainThreadQueries()
                .build();
        albumRecordDao = albumDb.getAlbumRecordDao();
    }

    // The first call creates test.avi in external files storage. Later calls write through the
    // same stream, and IO failures are logged rather than thrown.
    private void testWriteLocalTestFile(byte[] data, int off, int len) {
        SyrerixLog.i(TAG, "写入文件信息" + len);
        try {
            if (testFileOs == null) {
                SyrerixSdk sdk = SyrerixSdk.instance();
                Context context = sdk.getApplicationContext();
                File file = new File(context.getExternalFilesDir(null), TEST_AVI_FILE);
                testFileOs = new FileOutputStream(file);
            }
            testFileOs.write(data, off, len);
        } catch (IOException e) {
            SyrerixLog.e(TAG, "写入测试文件失败 " + e.getLocalizedMessage());
        }
    }

    /**
     * 关闭已经打开的文件
     */
    private void testCloseLocalPcmFile() {
        // Flushes before closing so buffered bytes reach the file; does nothing if no test file
        // was opened.
        try {
            if (testFileOs != null) {
                testFileOs.flush();
                testFileOs.close();
            }
        } catch (IOException e) {
            SyrerixLog.e(TAG, "关闭测试文件失败 " + e.getLocalizedMessage());
        }
    }

    /**
     * 检查SD卡媒体文件是否存在
     *
     * @param uid      设备ID
     * @param fileName 文件名
     * @return 文件路径
     */
    public String checkSdCardMediaFileExist(String uid, String fileName) {
        // A null from checkCacheDirExist means the cache directory could not be ensured, and null
        // is passed straight on.
        String cacheDir = checkCacheDirExist(uid);
        if (cacheDir == null) {
            return null;
        }
        // The ".avi" extension is added here, so fileName is given without it: uid "d1" and name
        // "clip" give cache/d1/clip.avi.
        String filePath = cacheDir + File.separator + fileName + ".avi";
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
        } catch (Exception e) {
            SyrerixLog.e(TAG, e.getLocalizedMessage());
            return null;
        }
        return filePath;
    }

    /**
     * 解析 JPEG 帧数据
     *
     * @param jpegData JPEG 帧数据
     */
    private void decodeJpegFrameData(byte[] jpegData) {
        // Decodes the JPEG to a Bitmap only to get its size and to hand it to the native test draw
        // call.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
        SyrerixJni.instance().testDrawBitmap(bitmap);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        SyrerixLog.d(TAG, "w=" + width + " h=" + height);
        // Sized for YUV 4:2:0, where the chroma planes add half the luma size: 640×480 gives
        // 640*480*3/2 = 460800 bytes.
        byte[] yuvArray = new byte[width * height * 3 / 2];
        // The original JPEG bytes, not the decoded pixels, are passed along with the dimensions.
        // The filled yuvArray is not kept after the method returns.
        SyrerixJni.instance().testConvertRgb24ToYuv420(jpegData, width, height, yuvArray);
    }

    // Returns the native layer's frame-rate value unchanged.
    public int testFps() {
        return SyrerixJni.instance().testGetFps();
    }
}
