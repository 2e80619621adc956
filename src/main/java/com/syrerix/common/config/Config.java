/*
 * Holds process-wide constants and static helpers: preference key names that the getters pass to
 * SharedPreUtil with a default, event names, storage paths and advertising identifiers, plus
 * helpers for connectivity, Wi-Fi, permissions, Bluetooth advertisement parsing, device brand
 * checks, time and rate formatting and tap throttling. Most getters are one-line reads whose
 * default decides behaviour until a value has been stored. isUpdate chains an IP lookup result,
 * the SIM country and the default time zone, and stops at the first source that decides. Tap
 * throttling keeps per-key timestamps in lastTimeMap through checkClick, while TenChick and
 * notSplashChick keep their own static fields. setMessages parks a message list in a static field
 * for later getMessages calls.
 */
package com.syrerix.common.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.syrerix.bean.MessageRecordBean;
import com.syrerix.common.util.SharedPreUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Every member is static, so the path fields, date selection fields, click timers and message list
 * are shared across the whole process; lastTimeMap is the one field built on a concurrent
 * structure.
 */
public class Config {
    public static final String X_TAG= "X_V720_TAG";
    public static final String X_DEVICE_NUM= "device_num";
    /**
     * getToken reads the stored token under this key's value, not under TOKEN below, so code that
     * stores the token must use this key for getToken to find it.
     */
    public static final String TOCKET = "tocket";
    public static final String TOKEN = "token";
    public static final String USERID = "userid";
    public static final String userName = "userName";
    public static final String userPortrait= "userPortrait";
    public static final String wxName = "wxName";
    public static final String isBindWx = "isBindWx";
    public static final String PAGE_SIZE = "10";
    public static final String flag = "flag";
    public static final String DeviceListSize = "DeviceListSize";
    public static boolean isLoadLibraryNaxPlayerOk = false;

    /**
     * Evaluated once when the class is initialised; the path fields below are concatenated from it
     * at that moment, so assigning SdRootPath later does not change CACHE_IMG_PATH, VideoSavePath
     * or the other derived paths.
     */
    public static String SdRootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/v720";
    public static String CACHE_IMG_PATH = SdRootPath + "/images/";
    public static final String notification_code = "notification_code";
    public static final int NEED_COPIED_VERSION_CODE = 1343;//本地缓存版本号
    /**
     * Unlike the absolute paths around it, this one starts from the Pictures directory name, so it
     * is a path relative to the storage root rather than a full file path.
     */
    public static final String CACHE_IMG_PATH_11 = Environment.DIRECTORY_PICTURES+"/v720/images/";
    public static String DOWNLOAD_VIDEO_PATH = SdRootPath + "/downloadVideo/";
    public static String VideoSavePath = SdRootPath + "/video/";
    public static final String PictureSavePath = SdRootPath + "/screenshot/";
    public static String VideoThumbnailPath = SdRootPath + "/VideoThumbnailPath/";
    /**
     * Same relative form as CACHE_IMG_PATH_11, pointing at the thumbnail folder instead of the
     * image folder.
     */
    public static final String CACHE_IMG_PATH_V_11 = Environment.DIRECTORY_PICTURES+"/v720/VideoThumbnailPath/";
    public static final String VideoAlarmSavePath = SdRootPath + "/alarmVideo";
    public static String NativeLibPath = SdRootPath + "/lib/";
    public static final String cache = "share_data";
    public static final String cache_config = "share_data_config";
    public static final String IS_FIRST = "isFirst";
    public static final String STORAGE_FIRST = "storageFirst";
    public static final String LOCATION_FIRST = "locationFirst";
    public static final String CAMERA_FIRST = "cameraFirst";
    public static final String NOTIF_FIRST = "notifFirst";
    public static final String CALENDAR_FIRST = "calendarFirst";
    public static final int locationRequestCode = 1000;//定位界别权限的请求码
    public static final String Permissions_Time = "permissionsTime";
    public static final String IS_PERMISSION_FIRST = "isPermissionFirst";
    public static final String IS_PLAY_SOUND = "isPlaySound";
    public static String IsPortrait = "";
    public static String PictureChooseType = "";
    public static final int DOWN_ACTION_CANCEL_ALL = 1;//取消所有下载任务
    public static final int DOWN_ACTION_CANCEL_ONE = 2;//取消单个下载任务
    public static final int DOWN_ACTION_RETRY_ONE = 3;//重试单个下载任务
    /**
     * The three selected-date fields start at 0, meaning nothing has been chosen yet, and are
     * plain shared statics that any screen can read or overwrite.
     */
    public static int currentSelectDay = 0;
    public static int currentSelectMonth = 0;
    public static int currentSelectYear = 0;
    public static String PHOTO_BASE64 = "";
    public static final String EVENT_DEVICE_ROTATE = "event_device_rotate";
    public static final String EVENT_DEVICE_PERMISSION_CHANGE = "event_device_permission_change";
    public static final String EVENT_DEVICE_DUAL_DOWN_CHANGED = "event_device_dual_down_changed";//双目下载发生改变
    public static final String EVENT_DEVICE_DUAL_DOWN_ACTION = "event_device_dual_down_action";//双目下载操作
    public static final String EVENT_DEVICE_FOUND = "event_device_found";//扫描到局域网设备
    public static final String EVENT_DEVICE_BLUETOOTH_FOUND = "event_device_bluetooth_found";//扫描到蓝牙设备
    public static final String EVENT_DEVICE_UPDATE = "event_device_update";//局域网设备更新
    public static final String EVENT_ADP_UPDATE = "event_adp_update";//adp更新
    public static final String EVENT_ADP_BLUETOOTH_UPDATE = "event_adp_bluetooth_update";//蓝牙广播 adp更新
    public static final String EVENT_LOADING_TIMEOUT = "event_loading_timeout";//连接超时
    public static final String EVENT_DEVICE_MESSAGE_CALL_BACK = "event_device_DeviceMessageCallback";//广域网连接设备回调
    public static final String EVENT_DEVICE_DOWN_CALL_BACK = "event_device_down_Callback";//设备下载回调
    public static final String EVENT_DEVICE_BACK_MESSAGE_CALL_BACK = "event_device_back_MessageCallback";//广域网后台连接设备回调
    public static final String EVENT_DEVICE_PLAY_MESSAGE_CALL_BACK = "event_device_play_MessageCallback";//长连接设备回调
    public static final String EVENT_DEVICE_WEBRTC_V_LIST = "event_device_webrtc_v_list";//语音列表
    public static final String EVENT_DEVICE_WEBRTC_DATA_LIST = "event_device_webrtc_data_list";//视频列表
    public static final String EVENT_DEVICE_WEBRTC_V_REPLAY = "event_device_webrtc_replay";//video搜索后的时间列表
    public static final String EVENT_DEVICE_WEBRTC_V_TIME = "event_device_webrtc_v_time";//video播放时间
    public static final String EVENT_DEVICE_WEBRTC_V_VOICE = "event_device_webrtc_v_voice";//video播放声音
    public static final String EVENT_DEVICE_WEBRTC_F_DOWN_STATUS = "event_device_webrtc_f_down_status";
    public static final String EVENT_DEVICE_WEBRTC_V_RATE = "event_device_webrtc_v_rate";//过速播放
    public static final String EVENT_DEVICE_WEBSOCKET_V_ROI = "event_device_webrtc_v_roi";//video播放镜像
    public static final String EVENT_DEVICE_WEBSOCKET_SDP = "wsDevicesSdp";//device设备sdp
    public static final String EVENT_DEVICE_WEBSOCKET_SDP_SEND = "wsDevicesSdpSend";//device发送设备sdp
    public static final String EVENT_DEVICE_WEBSOCKET_CONNECT = "wsDevicesConnect";//device设备连接
    public static final String EVENT_DEVICE_BIND = "wsDevicesBind";//device设备绑定
    public static final String EVENT_DEVICE_UpdateSuccess = "event_wsDevUpdateSuccess";//设备更新中变为更新成功
    public static final String EVENT_DoorBellImg = "event_DoorBellImg";//门铃图片
    public static final String EVENT_DoorBellAlert = "event_DoorBellAlert";//门铃告警
    public static final String EVENT_mqttUpdateDevStatus = "event_mqttUpdateDevStatus";//mqtt设备状态更新
    public static final String EVENT_mqttUpdateDevInfo = "event_mqttUpdateDevInfo";//mqtt设备信息更新
    public static final String MQTT_DEVICE_SELECT_WAN = "event_device_select";//选择广域网连接回调
    public static final String EVENT_mqttFirmwareUpgrade = "event_mqttFirmwareUpgrade";
    public static final String EVENT_onReceiveClientId = "event_onReceiveClientId";//mqttClientId
    public static final String EVENT_WIFI_CHECK = "event_wifi_check";
    public static final String EVENT_WIFI_CONNECT_SUCCESS = "event_wifi_connect_success";
    public static final String EVENT_WIFI_GET_CHANGE = "event_wifi_get_change";
    public static final String EVENT_WIFI_SCAN = "event_wifi_scan";
    public static final String EVENT_WIFI_SUCCESS = "event_wifi_success";
    public static final String EVENT_WIFI_UPDATE = "event_wifi_update";
    public static final String Type_Tourist = "3";//账号类型 游客
    public static final String PHONE = "phone";//手机号
    public static final String USER_TEL = "userTel";//手机号
    public static final String QD = "https://portal.example/sign_in_Privacy_policy/?id=PRIVACY_POLICY_ID";//跨境
    public static final String YHXY = "https://portal.example/user_agreement/#/userProtocol";//用户协议
    public static final String YSZC = "https://portal.example/user_agreement/#/privacy";//隐私政策

    public static final String IS_LOGIN = "is_login";
    public static final String USER_VERSION_CODE = "versionCode";
    public static final String USER_UPDATE = "userUpdate";
    public static boolean isFirstRunApp = true;
    public static boolean isLiveStream = false;
    public static int runAppClickActiveCount = 0;
    /**
     * Maps each throttle key to the time in milliseconds of its last accepted tap; checkClick
     * fills it lazily and clear() empties it.
     */
    private static final ConcurrentHashMap<String, AtomicLong> lastTimeMap = new ConcurrentHashMap<>();
    public static final String adpType = "android";

    public static final String adpIdOut = "YOUR_ADP_ID_OUT";//开屏启动广告
    public static final String adpSmallIdOut = "YOUR_ADP_SMALL_ID_OUT";
    public static final String adpCIdOut = "YOUR_ADP_C_ID_OUT";
    public static final String adpUdpIdOut = "YOUR_ADP_UDP_ID_OUT";//UDP广告
    public static final String appIdOut = "YOUR_ADP_APP_ID";
    /**
     * getPersonalChannelId uses this field's value as a preference key, not as the identifier it
     * returns.
     */
    public static final String channelIdOut ="adp-unit-5462558408";//个性化
    public static final String splashIdOut = "YOUR_SPLASH_ID_OUT";//开屏

    public static final String adpId = "YOUR_ADP_ID";//开屏启动广告
    public static final String adpSmallId = "YOUR_ADP_SMALL_ID";
    public static final String adpCId = "YOUR_ADP_C_ID";
    public static final String adpUdpId = "YOUR_ADP_UDP_ID";//UDP广告
    public static final String appId = "YOUR_ADP_APP_ID";
    public static final String channelId ="adp-unit-5462558408";//个性化
    public static final String splashId = "YOUR_SPLASH_ID";//开屏

    public static final String adpIdLy = "YOUR_ADP_ID_LY";//开屏启动广告
    public static final String adpSmallIdLy = "YOUR_ADP_SMALL_ID_LY";
    public static final String adpCIdLy = "YOUR_ADP_C_ID_LY";
    public static final String adpUdpIdLy = "YOUR_ADP_UDP_ID_LY";//UDP广告
    public static final String appIdLy = "YOUR_APP_ID_LY";
    public static final String splashIdLy = "YOUR_SPLASH_ID_LY";//开屏

    public static final String appIdLuoY = "YOUR_APP_ID_LUOY";
    public static final String splashIdLuoY = "YOUR_SPLASH_ID_LUOY";//开屏
    public static final String personalRecommend = "PersonalRecommend";//个性化
    public static final String adpState = "adpState";
    public static final String adbStateGoogle = "adbStateGoogle";
    public static final String adpStateHw = "adpStateHw";
    public static final String adpLyState = "adpLyState";
    public static final String adpLuoYState = "adpLuoYState";
    public static final String adpLoadState = "adpLoadState";//广告是否加载成功
    public static final String adpUnShowState = "adpUnShowState";//外围IP不展示广告
    public static final String adpUnShowWebrtc = "adpUnShowWebrtc";//是否展示webrtc连接方式
    public static final String adpUnShowList = "adpUnShowList";//不显示adp渠道list

    public static final String bluetoothState = "bluetoothState";//mqtt 切换蓝牙

    // AI 开发特殊处理
    public static final String AI_SUPER_SERVER_dev_MODE = "aiSuperServerDevMODE";//true为开发者模式
    public static final String AI_SUPER_SERVER_dev_endTime_SP = "aiSuperServerDevEndTimeSp";
    public static final String AD_Mode = "adMode";
    public static final String AD_Mode_Update = "adModeUpdate";

    public static final String AP_Mode_Visible = "isAPVisible";//是否显示AP模式
    /**
     * Held by reference and null until setMessages is first called.
     */
    private static List<MessageRecordBean.RecordBean.RecordItemBean> mMessages;

    /**
     * Reads the USER_UPDATE flag, giving false until something has stored it.
     */
    public static boolean getUpdateShow(Context context) {
        return SharedPreUtil.getBoolean(context, Config.USER_UPDATE, false);
    }
    /**
     * The context is not used; the result is true only above Android 11 (API 30), so API 30 gives
     * false and API 31 gives true.
     */
    public static boolean getVersion(Context context) {
        long version = 0;
        try {
            version = Build.VERSION.SDK_INT;
            return version > Build.VERSION_CODES.R;
        } catch (Exception e) {
            return false;
        }
    }
    public static boolean getUpdateVersion(Context context) {
        return SharedPreUtil.getBoolean(context, Config.USER_VERSION_CODE, false);
    }
    /**
     * Defaults to "1" when nothing is stored, whereas the Google and Hw variants below default to
     * an empty string.
     */
    public static String getAdpState(Context context) {
        return SharedPreUtil.getString(context, Config.adpState, "1");
    }

    public static String getAdpStateGoogle(Context context) {
        return SharedPreUtil.getString(context, Config.adbStateGoogle, "");
    }

    public static String getAdpStateHw(Context context) {
        return SharedPreUtil.getString(context, Config.adpStateHw, "");
    }

    /**
     * Uses the SharedPreUtil overload without a context, like getUserid, getToken and
     * getPersonalRecommend.
     */
    public static String getBluetoothState() {
        return SharedPreUtil.getString(Config.bluetoothState, "");
    }

    /**
     * The device count falls back to "1" when nothing has been stored.
     */
    public static String getDeviceNum(Context context) {
        return SharedPreUtil.getString(context, Config.X_DEVICE_NUM, "1");
    }

    public static String getUnShowAdpState(Context context) {
        return SharedPreUtil.getString(context, Config.adpUnShowState, "1");
    }

    public static String getUnShowWebrtc(Context context) {
        return SharedPreUtil.getString(context, Config.adpUnShowWebrtc, "1");
    }

    public static String getUserid() {
        return SharedPreUtil.getString(Config.USERID, "");
    }

    public static String getToken() {
        return SharedPreUtil.getString(Config.TOCKET, "");
    }

    /**
     * Looks up the preference whose key is the channelIdOut value and returns an empty string when
     * it is absent.
     */
    public static String getPersonalChannelId() {
        return SharedPreUtil.getString(Config.channelIdOut, "");
    }
    /*
     * 判断手机网络是否开启
     */
    public static boolean isNetConnected(Context context) {
        // Returns true only when an active network exists, is available and is mobile or Wi-Fi; an
        // active network of any other type, such as Ethernet, gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isAvailable() && (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_WIFI);
    }
    /**
     * Wifi连接状态不作判断，始终返回 true
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        wifiNetInfo.isConnected();
        return true;
    }

    public static List<ScanResult> getWifiList(Context context) {
        // Uses the application context for the Wi-Fi service, and returns the results of the
        // latest scan without starting a new one.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        return wm.getScanResults();
    }
    /**
     * Checks run in a fixed order and the first decisive one wins: mainland IP result gives false,
     * SIM country "cn" gives false, any other non-empty SIM country gives true, then the time zone
     * decides. For example, no SIM and zone "Europe/Berlin" gives true, while zone "Asia/Shanghai"
     * gives false; false at the end only remains for an empty zone ID.
     */
    public static boolean isUpdate(Context context,String data) {
        if (isIpMainlandChina(data)) {
            return false;
        }
        String simCountry = getSimCountryIso(context);
        if ("cn".equals(simCountry)) {//是否是中国
            return false;
        }
        if (!TextUtils.isEmpty(simCountry)) {
            return true;
        }

        String tz = TimeZone.getDefault().getID();
        if ("Asia/Shanghai".equals(tz)) {//是否是中国
            return false;
        } else if ("Asia/Hong_Kong".equals(tz) || "Asia/Macau".equals(tz) || "Asia/Taipei".equals(tz)) {
            return true;
        }else if (!TextUtils.isEmpty(tz)) {
            return true;
        }

        return false;
    }
    /**
     * Expects the IP lookup JSON with countryCode, country and regionName fields; any parse
     * failure yields false. For example, countryCode "cn" with regionName "Taiwan" is upper-cased
     * to "CN" but the region matches containsHmt, so the result is false.
     */
    private static boolean isIpMainlandChina(String json) {
        try {
            JSONObject o = new JSONObject(json);
            String cc = o.optString("countryCode", "").toUpperCase();
            String country = o.optString("country", "");
            String region = o.optString("regionName", "");
            if (!"CN".equals(cc)) return false;
            country = country.toLowerCase();
            region = region.toLowerCase();
            return !containsHmt(country) && !containsHmt(region);
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Returns the SIM country lowercased, or an empty string when the telephony service is
     * missing, returns null or throws.
     */
    private static String getSimCountryIso(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return "";
            String countryIso = tm.getSimCountryIso();
            return countryIso == null ? "" : countryIso.toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Does plain substring matching and expects lowercased input, which isIpMainlandChina
     * supplies.
     */
    private static boolean containsHmt(String s) {
        return s.contains("hong kong")
                || s.contains("macau")
                || s.contains("macao")
                || s.contains("taiwan");
    }

    /**
     * Rounds milliseconds to whole seconds with remainders above 500 going up, so 61500 ms stays
     * 61 s and shows "01:01", while 59600 ms becomes 60 s and takes the "00:60" branch. 3723000 ms
     * gives "01:02:03", and from 100 hours on the hour field is unpadded, as in "100:00:00".
     */
    @SuppressLint("DefaultLocale")
    public static String getPlayTime(int duration) {
        //duration单位为毫秒
        long hours;
        long minutes;
        long seconds;
        if (duration % 1000 > 500) {
            seconds = duration / 1000 + 1;
        } else {
            seconds = duration / 1000;
        }

        hours = seconds / 3600;

        minutes = (seconds % 3600) / 60;

        seconds = seconds % 60;

        if (hours > 99) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        if (minutes == 1 && seconds == 0) { //防止出现 01:00,
            return "00:60";
        }
        return String.format("%02d:%02d", minutes, seconds);
    }
    /**
     * Thresholds are strict and division truncates: 1024 gives "1024B/s", 1536 gives "1 KB/s", and
     * 1048576 gives "1024 KB/s" rather than MB. The byte branch has no space before the unit.
     */
    public static String getBps(int bytes) {

        if (bytes > 1024 * 1024) {
            return bytes / 1024 / 1024 + " MB/s";
        } else if (bytes > 1024) {
            return bytes / 1024 + " KB/s";
        } else return bytes + "B/s";
    }

    /**
     * Same thresholds as the int overload; the quotient is cast to int only after dividing, so
     * large long values are reduced before the cast.
     */
    public static String getBps(long bytes) {

        if (bytes > 1024 * 1024) {
            return (int) (bytes / 1024 / 1024) + " MB/s";
        } else if (bytes > 1024) {
            return (int) (bytes / 1024) + " KB/s";
        } else return bytes + "B/s";
    }
    public static String getConnectWifiIp(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info =wifiManager.getConnectionInfo();
        int i = info.getIpAddress();
        return intToIp(i);
    }
    /**
     * 将文件删除
     *
     * @param path 文件绝对路径
     */
    public static void deleteTempFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
    /**
     * Reports the app-level notification switch from NotificationManagerCompat, not any single
     * channel.
     */
    public static boolean checkNotificationPermission(Context mContext){
        boolean isOpened = true;
        NotificationManagerCompat manager = NotificationManagerCompat.from(mContext);
        isOpened = manager.areNotificationsEnabled();
        return isOpened;
    }
    /**
     * 将ip的整数形式转换成ip形式
     */
    private static String intToIp(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }
    /**
     * Returns an empty string unless both location permissions are held, then tries three sources
     * in turn: the connection's SSID, which usually comes in double quotes, then a scan result
     * whose BSSID matches, which has no quotes, then the configured network with the same network
     * ID. Any exception returns whatever value had been found so far.
     */
    public static String getConnectWifiSsid(Context context) {
        String ssid = "";
        try {
            if (!checkLocation(context)) {
                return ssid;
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return ssid;
            }
            
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            
            ssid = wifiInfo.getSSID();
            
            // A hidden or unreadable SSID is reported with "unknown" in its text, which sends the
            // code to the fallbacks.
            if (!TextUtils.isEmpty(ssid) && !ssid.contains("unknown")) {
                return ssid;
            }
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults != null && !scanResults.isEmpty()) {
                String currentBssid = wifiInfo.getBSSID();
                for (ScanResult scanResult : scanResults) {
                    if (currentBssid != null && currentBssid.equals(scanResult.BSSID)) {
                        ssid = scanResult.SSID;
                        break;
                    }
                }
            }
            
            // This lookup runs after the scan-result lookup and overwrites its value whenever a
            // configured network has the matching ID.
            int networkId = wifiInfo.getNetworkId();
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : configuredNetworks) {
                if (config.networkId == networkId) {
                    ssid = config.SSID;
                    break;
                }
            }
            
        } catch (Exception e) {
        }
        return ssid;
    }
    @SuppressLint("MissingPermission")
    public static List<ScanResult> getConnectWifiSsids(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> mDevList = new ArrayList<>();
        for(ScanResult info : wm.getScanResults()){
            if (info.SSID.startsWith("Nax_")) {//过滤不是"Nax_"开头的设备
                if (!mDevList.contains(info)) {
                    mDevList.add(info);
                }
            }
        }
        return mDevList;
    }
    /**
     * Defaults to "1" when no preference is stored.
     */
    public static String getPersonalRecommend() {
        return SharedPreUtil.getString(Config.personalRecommend,"1");
    }
    /**
     * Both coarse and fine location must be granted; either alone gives false.
     */
    public static boolean checkLocation(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    public static boolean checkRecord(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ;
    }
    /**
     * From Android 12 (S) both scan and connect permissions are required; older versions check
     * only the legacy BLUETOOTH permission.
     */
    public static boolean checkBluetooth(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * 从蓝牙广播数据中解析设备名称（AD类型 0x08 简称 / 0x09 全称）
     */
    public static String getBluetoothName(byte[] scanRecord) {
        String name = null;
        if (scanRecord == null || scanRecord.length == 0) {
            return name;
        }
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            // A zero length marks trailing padding, and a missing type byte means the record is
            // cut short, so parsing ends with whatever name was found.
            if (length == 0 || index + 1 >= scanRecord.length) {
                return name;
            }
            int type = scanRecord[index + 1] & 0xFF;
            index += 2;
            if (type == 0x08 || type == 0x09) {
                int nameLength = length - 1;
                // A name whose declared length runs past the array end is skipped rather than read
                // partially.
                if (nameLength > 0 && index + nameLength <= scanRecord.length) {
                    name = new String(scanRecord, index, nameLength);
                }
            }
            // The index has already moved past the two header bytes, so adding length minus one
            // lands on the next structure's length byte.
            index += length - 1;
            if (index < 0 || index > scanRecord.length) {
                return name;
            }
        }
        return name;
    }
    /**
     * A null brand gives false; otherwise the lowercased key picks a case. Two cases accept either
     * of two related names and the others need an exact match, always tested case-insensitively
     * against both Build.MANUFACTURER and Build.BRAND, and unknown keys compare the given string
     * directly.
     */
    public static boolean isBrandDevice(String brand) {
        String manufacturer = Build.MANUFACTURER;
        String deviceBrand = Build.BRAND;
        if (brand == null) {
            return false;
        }
        switch (brand.toLowerCase()) {
            case "huawei":
                return "huawei".equalsIgnoreCase(manufacturer) || "honor".equalsIgnoreCase(manufacturer)
                        || "huawei".equalsIgnoreCase(deviceBrand) || "honor".equalsIgnoreCase(deviceBrand);
            case "xiaomi":
                return "xiaomi".equalsIgnoreCase(manufacturer) || "redmi".equalsIgnoreCase(manufacturer)
                        || "xiaomi".equalsIgnoreCase(deviceBrand) || "redmi".equalsIgnoreCase(deviceBrand);
            case "oppo":
                return "oppo".equalsIgnoreCase(manufacturer) || "oppo".equalsIgnoreCase(deviceBrand);
            case "vivo":
                return "vivo".equalsIgnoreCase(manufacturer) || "vivo".equalsIgnoreCase(deviceBrand);
            default:
                return brand.equalsIgnoreCase(manufacturer) || brand.equalsIgnoreCase(deviceBrand);
        }
    }
    /**
     * Uses the same two names as the first isBrandDevice case and adds a lowercase substring test
     * on Build.PRODUCT, which is null-checked first.
     */
    public static boolean isHuaweiDevice() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String product = Build.PRODUCT;
        return "huawei".equalsIgnoreCase(manufacturer) || "honor".equalsIgnoreCase(manufacturer)
                || "huawei".equalsIgnoreCase(brand) || "honor".equalsIgnoreCase(brand)
                || (product != null && (product.toLowerCase().contains("huawei") || product.toLowerCase().contains("honor")));
    }
    /**
     * 获取当前手机日期像 2021/01/02 10:00:00
     */
    public static String getTime() { //可根据需要自行截取数据显示
        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        return formatter.format(date);
    }
    /**
     * The context must be an Activity, since it is cast to reach the window manager; any other
     * context throws ClassCastException.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels; // 屏幕宽度（像素）
    }
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels; // 屏幕高度（像素）
    }


    /**
     * Always writes to the same file name in the cache directory, so each call overwrites the copy
     * from the previous call. Both streams are closed by try-with-resources, and any IOException
     * yields null instead of a path.
     */
    public static String copyRawResourceToCache(Context context, int resourceId) {
        File cacheDir = context.getCacheDir();
        File tempFile = new File(cacheDir, "stream.sdp");

        try (InputStream in = context.getResources().openRawResource(resourceId);
             FileOutputStream out = new FileOutputStream(tempFile)) {

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return tempFile.getAbsolutePath(); // 返回文件路径

        } catch (IOException e) {
            return null;
        }
    }
    /**
     * Passing null as the type gives the root of the app's external files directory, not a
     * Pictures subfolder. Returns null when the context is null, external storage is unavailable,
     * or the directory cannot be created.
     */
    public static File getAppPicturesDirectory(Context context) {
        if (context == null) return null;
        // 获取应用在外部存储中的私有目录（无需权限）
        File directory = context.getExternalFilesDir(null);

        // 确保目录存在
        if (directory != null) {
            if (!directory.exists()) {
                boolean created = directory.mkdirs();
                if (!created) {
                    Log.e("ImageStorage", "Failed to create directory: " +
                            directory.getAbsolutePath());
                    return null;
                }
            }
            return directory;
        }
        return null;
    }

    /**
     * 点击间隔
     */
    private static final long TOUCH_INTERVAL = 600;
    /**
     * Last accepted time for notSplashChick; starting at 0 lets the first call pass.
     */
    private static long mSplashTime;
    /**
     * Start of the current counting window for TenChick, with num counting taps inside it.
     */
    private static long mTenTime;
    private static int num = 0;

    /**
     * A call 3 s or more after the window start opens a new window and returns false; later calls
     * inside the window raise num, and the call that finds num at 10 resets it and returns true.
     * Traced from the first tap, the 12th tap within 3 s returns true; the window start is not
     * moved then, so counting continues until 3 s have passed since the first tap.
     */
    public static boolean TenChick(){
        long timeIntervalS = System.currentTimeMillis() - mTenTime;
        if (timeIntervalS < 3000) {
            if (num >= 10) {
                num = 0;
                return true;
            }
            num++;
        } else {
            num = 0;
            mTenTime = System.currentTimeMillis();
        }
        return false;
    }
    /**
     * Uses the 600 ms default interval; keys are independent, so throttling one key never blocks
     * another.
     */
    public static boolean notDoubleClick(String key){
        return checkClick(key, TOUCH_INTERVAL);
    }

    public static boolean notDoubleClick(String key,long interval){
        return checkClick(key, interval);
    }

    /**
     * Each fixed-key helper here has its own timer in lastTimeMap, with 2000 ms except "play" at
     * 1000 ms.
     */
    public static boolean notDoubleChick(){
        return checkClick("chick", 2000);

    }
    public static boolean notBlueToothChick(){
        return checkClick("blueTooth", 2000);

    }
    public static boolean notDoubleChickS(){
        return checkClick("chickS", 2000);

    }
    public static boolean notDoubleChickD(){
        return checkClick("chickD", 2000);

    }
    public static boolean notDoubleChickV(){
        return checkClick("chickV", 2000);

    }
    public static boolean notPlayDoubleChick(){
        return checkClick("play", 1000);
    }
    public static boolean notShowDoubleChick(){
        return checkClick("show", 2000);
    }

    /**
     * A new key starts at 0, so its first call passes. Rejected calls leave the stored time
     * unchanged, so the gap is measured from the last accepted tap: with 600 ms and an accepted
     * tap at 1000, a tap at 1600 is rejected (600 is not greater) and 1601 passes. If two threads
     * read the same previous time, compareAndSet lets only one of them return true.
     */
    private static boolean checkClick(String key,long interval) {
        AtomicLong lastTime = lastTimeMap.computeIfAbsent(
                key,
                k -> new AtomicLong(0)
        );
        long currentTime = System.currentTimeMillis();
        long previousVal = lastTime.get();
        
        if (currentTime - previousVal > interval) {
            return lastTime.compareAndSet(previousVal, currentTime);
        }
        
        return false;
    }
    
    // 清理所有记录的点击时间
    public static void clear() {
        // After this, the next call for every key passes; TenChick and notSplashChick are not
        // reset because they do not use the map.
        lastTimeMap.clear();
    }
    public static boolean notSplashChick() {
        // Requires strictly more than 2000 ms since the last accepted call, and only accepted
        // calls move mSplashTime.
        long timeIntervalS = System.currentTimeMillis() - mSplashTime;
        if (timeIntervalS > 2000) {
            mSplashTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    public static List<MessageRecordBean.RecordBean.RecordItemBean> getMessages() {
        // Returns the stored reference itself, or null if setMessages has not been called.
        return mMessages;
    }

    public static void setMessages(List<MessageRecordBean.RecordBean.RecordItemBean> messages) {
        // Stores the caller's list without copying, so later changes the caller makes to it are
        // seen by getMessages.
        Config.mMessages = messages;
    }
}
