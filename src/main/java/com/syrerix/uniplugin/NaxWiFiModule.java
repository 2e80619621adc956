/*
 * Exposes WiFi operations to the uni-app JavaScript layer: location-permission checks, scanning,
 * connecting, reading the current connection and removing a network. Each operation answers
 * through a UniJSCallback with a JSON object or array. startScan fills the shared scanResults
 * cache. connectWifi needs an exact match in that cache, connectWifiX falls back on it below
 * Android R, and disconnectWifi empties it. connectWifiX runs a one-second Timer whose ticks go
 * through mHandler and report code 500 once elapsedTicks passes the timeout in seconds; cancel()
 * stops that timer on every exit after it starts and on destroy. System services are fetched
 * lazily from the SDK instance context and cached.
 */
package com.syrerix.uniplugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.utils.WXLogUtils;
import com.thanosfisherman.wifiutils.ConnectorUtils;
import com.thanosfisherman.wifiutils.WeakHandler;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.DisconnectCallbackHolder;
import com.thanosfisherman.wifiutils.wifiConnect.WifiConnectionCallback;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveErrorCode;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveSuccessListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NaxWiFiModule extends UniDestroyableModule {

    private static final String TAG = "jsLog";
    /**
     * Tags the location permission request so onRequestPermissionsResult ignores results that
     * belong to other requests.
     */
    private static final int REQUEST_CODE = 1;
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
    private static final String KEY_WIFI_NAME = "wifiName";
    private static final String KEY_WIFI_SSID = "ssid";
    private static final String KEY_FREQ = "freq";
    /**
     * Callback of the running connectWifiX attempt; the timeout path reports to it and then nulls
     * it, so a timeout is reported at most once per callback.
     */
    private UniJSCallback callbackScanX;
    /**
     * Whole seconds counted by mHandler since the current connectWifiX timer started; cancel()
     * resets it to 0.
     */
    private int elapsedTicks;
    /**
     * Connect timeout in milliseconds for connectWifiX; it is 6000 unless the JS params carry
     * their own value.
     */
    private long timeout;
    private Timer timerWifi;

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Last scan list fetched by startScan or findScanResultX; it is null until one of them runs,
     * and disconnectWifi empties it.
     */
    private List<ScanResult> scanResults;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                elapsedTicks++;
                // Integer division gives the limit in seconds. With 6000 ms the limit is 6, so the
                // report fires on the seventh tick, about 7 s after the start. A timeout under
                // 1000 ms gives 0 and fires on the first tick.
                if (elapsedTicks > (timeout / 1000)) {
                    if (callbackScanX != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(KEY_CODE, 500);
                        jsonObject.put(KEY_MSG, "连接超时");
                        callbackScanX.invoke(jsonObject);
                        callbackScanX = null;
                        cancel();
                        // On Android 10 and later, the library's disconnect holder is also told to
                        // unbind the process from the requested network and to disconnect.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            DisconnectCallbackHolder.getInstance().unbindProcessFromNetwork();
                            DisconnectCallbackHolder.getInstance().disconnect();
                        }
                    }

                }
            }
        }
    };

    /**
     * Drops queued ticks, stops the timer and zeroes the count; it is harmless when nothing is
     * running, which is how destroy and the start of connectWifiX call it.
     */
    public void cancel() {
        if (mHandler != null) {
            mHandler.removeMessages(0);
        }
        if (timerWifi != null) {
            timerWifi.cancel();
            timerWifi = null;
        }
        elapsedTicks = 0;
    }

    /**
     * Both location permissions are requested together, but getWiFiScanResult and the connect
     * methods check only the fine one.
     */
    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private UniJSCallback callbackPermission;

    static {
        // Set once at class load, before any JSON.parseObject into WifiBean runs.
        TypeUtils.compatibleWithFieldName = true;
    }

    /**
     * 请求定位权限
     * {code: -1} code为0代表权限申请成功
     */
    @UniJSMethod(uiThread = true)
    public void checkLocationPermission(UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-WiFi check location permission");
        Context context = mUniSDKInstance.getContext();
        // The cast needs the SDK instance context to be an Activity, because the permission APIs
        // below take one.
        Activity activity = (Activity) context;

        // 0 means every permission is already granted; -1 means the system wants a rationale
        // shown, so no request is made and -1 is reported at once.
        int code = 0;
        for (String item : NEEDED_PERMISSIONS) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, item)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, item)) {
                    //应该提示，用户可能选择不申请权限了，这里去执行自己需要做的事
                    code = -1;
                    break;
                } else {
                    // Requests both permissions at once and parks the callback;
                    // onRequestPermissionsResult answers it later, so this path returns without
                    // invoking it.
                    ActivityCompat.requestPermissions(activity, NEEDED_PERMISSIONS, REQUEST_CODE);
                    callbackPermission = callback;
                    return;
                }
            }
        }

        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_CODE, code);
            callback.invoke(jsonObject);
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean isWiFiEnable() {
        return getWiFiManager().isWifiEnabled();
    }


    /**
     * Without fine location permission this returns an empty list rather than touching
     * WifiManager.
     */
    private List<ScanResult> getWiFiScanResult() {
        List<ScanResult> scanResults = new ArrayList<>();
        if (PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            scanResults = getWiFiManager().getScanResults();
        }
        return scanResults;
    }

    /**
     * 开始搜索wifi
     * 搜索结果：WifiBean列表（SSID、BSSID、capabilities、level、frequency、wifiName）
     */
    @UniJSMethod(uiThread = false)
    public void startScan(final UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-开始搜索附近WiFi");
        // 先注册广播收集WiFi扫描结果
        // Receiver类继承BroadcastReceiver，registerReceiver要反注册
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WXLogUtils.d(TAG, "native-接收器返回搜索消息");
                boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                if (success) {
                    WXLogUtils.d(TAG, "native-搜索附近WiFi，有更新");
                    // Stores the list in the shared cache that connectWifi and connectWifiX search
                    // later.
                    NaxWiFiModule.this.scanResults = getWiFiScanResult();
                    List<WifiBean> wifiList = sortScanResult(NaxWiFiModule.this.scanResults);
                    // JSON.toJSON turns the bean list into a JSONArray of objects keyed by the
                    // bean field names.
                    JSONArray jsonArray = (JSONArray) JSON.toJSON(wifiList);
                    if (callback != null) {
                        callback.invoke(jsonArray);//回调给uniapp层
                    }
                } else {
                    WXLogUtils.d(TAG, "native-搜索附近WiFi，不成功");
                    NaxWiFiModule.this.scanResults = getWiFiScanResult();
                    List<WifiBean> wifiList = sortScanResult(NaxWiFiModule.this.scanResults);
                    JSONArray jsonArray = (JSONArray) JSON.toJSON(wifiList);
                    if (callback != null) {
                        callback.invoke(jsonArray);
                    }
                }
                //反注册广播接收器
                getApplicationContext().unregisterReceiver(this);
            }
        };

        //注册
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before startScan is called, so the result broadcast cannot arrive before the
        // receiver exists.
        getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);

        boolean scan = getWiFiManager().startScan();//内部会发送broadcast
        // When the system refuses the scan, no broadcast will come. The receiver is removed here
        // and the cached system results are reported at once instead.
        if (!scan) {
            WXLogUtils.d(TAG, "native-搜索附近WiFi，调用失败");
            getApplicationContext().unregisterReceiver(broadcastReceiver);
            scanResults = getWiFiScanResult();
            List<WifiBean> wifiList = sortScanResult(scanResults);
            //回调
            JSONArray jsonArray = (JSONArray) JSON.toJSON(wifiList);
            if (callback != null) {
                callback.invoke(jsonArray);
            }
        }
    }

    /**
     * 连接指定wifi
     * js层传入：SSID + password
     * 回调信息：
     * {
     *  code: 0/code: 1000+,
     *  msg: "",
     * }
     */
    @UniJSMethod(uiThread = false)
    public void connectWifi(JSONObject jsonObject, final UniJSCallback callback) {
        WXLogUtils.d(TAG, "native-开始连接WiFi");
        //开始连接WiFi
        if (jsonObject == null) {
            if (callback != null) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put(KEY_CODE, -1);
                jsonResult.put(KEY_MSG, "params invalid");
                callback.invoke(jsonResult);
            }
            return;
        }
        // Re-parses the JS object into WifiBean so that fields are read by name; missing numeric
        // fields stay 0 and missing strings stay null.
        WifiBean wifiBean = JSON.parseObject(jsonObject.toJSONString(), WifiBean.class);

        if (TextUtils.isEmpty(wifiBean.SSID)) {
            if (callback != null) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put(KEY_CODE, -1);
                jsonResult.put(KEY_MSG, "SSID empty");
                callback.invoke(jsonResult);
            }
            return;
        }

        Long timeout = wifiBean.timeout;
        if (timeout != null) {
            timeout.longValue();
        }
        // Needs an exact match on SSID, BSSID, level, capabilities and frequency against the last
        // startScan list, so JS must pass back a scan entry unchanged.
        ScanResult scanResult = findScanResult(wifiBean);
        if (scanResult == null) {
            if (callback != null) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put(KEY_CODE, -1);
                jsonResult.put(KEY_MSG, "WiFi not found in scan results");
                callback.invoke(jsonResult);
            }
            return;
        }
        WeakHandler handler = new WeakHandler();
        if (PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            // ConnectorUtils drives the connection and later answers through one of the two
            // callback methods below; the false flag and the SSID are passed straight through to
            // it.
            ConnectorUtils.connectToWifi(getApplicationContext(), getWiFiManager(), getConnectivityManager(), handler, scanResult, wifiBean.password, new WifiConnectionCallback() {
                @Override
                public void errorConnect(@NonNull ConnectionErrorCode errorCode) {
                    JSONObject jsonResult = new JSONObject();
                    // Error codes are 1000 plus the enum position; for example, the third
                    // ConnectionErrorCode constant gives 1002, so reordering that enum changes the
                    // codes JS sees.
                    jsonResult.put(KEY_CODE, 1000 + errorCode.ordinal());
                    jsonResult.put(KEY_MSG, errorCode.toString());
                    //如果这里出错，返回，错误信息
                    callback.invoke(jsonResult);
                }

                @Override
                public void successfulConnect() {
                    JSONObject jsonResult = new JSONObject();
                    jsonResult.put(KEY_CODE, 0);
                    jsonResult.put(KEY_MSG, "");
                    //连接成功回调
                    callback.invoke(jsonResult);
                }
            }, false, wifiBean.SSID);
        } else {
            // 提醒用户定位服务
            JSONObject jsonResult = new JSONObject();
            // -2 marks missing fine location permission, kept apart from the -1 parameter and
            // lookup errors.
            jsonResult.put(KEY_CODE, -2);
            jsonResult.put(KEY_MSG, "没有定位权限");
            callback.invoke(jsonResult);
        }
    }

    /**
     * Works like connectWifi but adds a timeout and a looser scan lookup. Only one attempt is
     * tracked at a time, because the callback, timeout and timer live in fields that the next call
     * overwrites.
     */
    @UniJSMethod(uiThread = false)
    public void connectWifiX(JSONObject jsonObject, final UniJSCallback jsCallback) {
        // 开始连接WiFi
        WXLogUtils.d(TAG, "native-开始连接WiFi");
        if (jsonObject == null) {
            if (jsCallback != null) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put(KEY_CODE, -1);
                jsonResult.put(KEY_MSG, "params invalid");
                jsCallback.invoke(jsonResult);
            }
            return;
        }
        WifiBean wifiBean = JSON.parseObject(jsonObject.toJSONString(), WifiBean.class);

        if (TextUtils.isEmpty(wifiBean.SSID)) {
            if (jsCallback != null) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put(KEY_CODE, -1);
                jsonResult.put(KEY_MSG, "SSID empty");
                jsCallback.invoke(jsonResult);
            }
            return;
        }
        // Stored before the timer starts so that the timeout handler can find it.
        this.callbackScanX = jsCallback;
        this.timeout = 6000;
        Long timeout = wifiBean.timeout;
        if (timeout != null) {
            this.timeout = timeout;
        }
        // Stops any timer left by an earlier call before a new one replaces it.
        cancel();
        this.elapsedTicks = 0;
        this.timerWifi = new Timer();
        // First tick after 1 s, then every 1 s. The TimerTask runs on the Timer's own thread and
        // hands each tick to mHandler, so elapsedTicks is only changed in handleMessage.
        this.timerWifi.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 0;
                message.obj = "";
                mHandler.sendMessage(message);
            }
        }, 1000, 1000);
        //找到扫描
        ScanResult scanResult = findScanResultX(wifiBean);
        if (scanResult == null) {
            cancel();
            if (jsCallback != null) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put(KEY_CODE, -1);
                jsonResult.put(KEY_MSG, "WiFi not found in scan results");
                jsCallback.invoke(jsonResult);
            }
            return;
        }
        WeakHandler handler = new WeakHandler();
        if (PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            ConnectorUtils.connectToWifi(getApplicationContext(), getWiFiManager(), getConnectivityManager(),
                    handler, scanResult, wifiBean.password,
                    new WifiConnectionCallback() {
                        @Override
                        public void errorConnect(@NonNull ConnectionErrorCode errorCode) {
                            JSONObject jsonResult = new JSONObject();
                            jsonResult.put(KEY_CODE, 1000 + errorCode.ordinal());
                            jsonResult.put(KEY_MSG, errorCode.toString());
                            //如果这里出错，返回，错误信息
                            jsCallback.invoke(jsonResult);
                            // Each terminal path cancels the timer, so no timeout report follows a
                            // result that has already been delivered.
                            cancel();
                        }

                        @Override
                        public void successfulConnect() {
                            JSONObject jsonResult = new JSONObject();
                            jsonResult.put(KEY_CODE, 0);
                            jsonResult.put(KEY_MSG, "");
                            //连接成功回调
                            jsCallback.invoke(jsonResult);
                            cancel();
                        }
                    }, false, wifiBean.SSID);
        } else {
            // 提醒用户定位服务
            JSONObject jsonResult = new JSONObject();
            jsonResult.put(KEY_CODE, -2);
            jsonResult.put(KEY_MSG, "没有定位权限");
            jsCallback.invoke(jsonResult);
            cancel();
        }
    }

    /**
     * 查找所连接的WiFi信息
     * 返回结果：{wifiName: "wifiName", freq: 频率(MHz)}
     */
    @UniJSMethod(uiThread = false)
    public void connectedWifiInfo(UniJSCallback callback) {
        // getConnectionInfo is read even when no network is joined; the SSID null case is handled
        // below.
        WifiInfo wifiInfo = getWiFiManager().getConnectionInfo();
        WXLogUtils.d(TAG, "native-WiFi connect info: " + wifiInfo.toString());
        JSONObject jsonObject = new JSONObject();
        // Frequency is in MHz, as WifiInfo reports it.
        jsonObject.put(KEY_FREQ, wifiInfo.getFrequency());
        if (wifiInfo.getSSID() != null) {
            // Strips the double quotes Android puts around UTF-8 SSIDs, so a quoted HomeNet comes
            // back as plain HomeNet.
            jsonObject.put(KEY_WIFI_NAME, wifiInfo.getSSID().replace("\"", "").replace("\"", ""));
        } else {
            jsonObject.put(KEY_WIFI_NAME, "<<None>>");
        }
        if (callback != null) {
            callback.invoke(jsonObject);
        }
    }

    /**
     * 断开WiFi连接
     * 传入：{ssid: "wifiName"}
     */
    @UniJSMethod(uiThread = false)
    public void disconnectWifi(JSONObject jsonObject, final UniJSCallback callback) {
        if (jsonObject == null) {
            if (callback != null) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put(KEY_CODE, -1);
                jsonResult.put(KEY_MSG, "params invalid");
                callback.invoke(jsonResult);
            }
            return;
        }
        // Key presence and emptiness are checked separately and answered as params invalid or SSID
        // empty.
        if (!jsonObject.containsKey(KEY_WIFI_SSID)) {
            if (callback != null) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put(KEY_CODE, -1);
                jsonResult.put(KEY_MSG, "params invalid");
                callback.invoke(jsonResult);
            }
            return;
        }
        String ssid = jsonObject.getString(KEY_WIFI_SSID);
        if (TextUtils.isEmpty(ssid)) {
            if (callback != null) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put(KEY_CODE, -1);
                jsonResult.put(KEY_MSG, "SSID empty");
                callback.invoke(jsonResult);
            }
            return;
        }

        // Asks WifiUtils to remove the network with this SSID; the outcome arrives through success
        // or failed below.
        WifiUtils.withContext(getApplicationContext()).remove(ssid, new RemoveSuccessListener() {
            @Override
            public void success() {
                // Clearing the cache on either outcome means connectWifi reports not found until
                // startScan runs again. Below Android R, connectWifiX then sees an empty list and
                // also reports not found.
                if (NaxWiFiModule.this.scanResults != null) {
                    NaxWiFiModule.this.scanResults.clear();
                }
                if (callback != null) {
                    JSONObject jsonResult = new JSONObject();
                    jsonResult.put(KEY_CODE, 0);
                    jsonResult.put(KEY_MSG, "");
                    callback.invoke(jsonResult);
                }
            }

            @Override
            public void failed(@NonNull RemoveErrorCode errorCode) {
                if (NaxWiFiModule.this.scanResults != null) {
                    NaxWiFiModule.this.scanResults.clear();
                }
                if (callback != null) {
                    JSONObject jsonResult = new JSONObject();
                    jsonResult.put(KEY_CODE, -1);
                    jsonResult.put(KEY_MSG, "WiFi disconnect failed:" + errorCode);
                    callback.invoke(jsonResult);
                }
            }
        });
    }


    @Override
    public void destroy() {
        WXLogUtils.w(TAG, "native-WiFi模块销毁");
        // Stops the connect timer so that no tick is handled after the module is destroyed.
        cancel();
    }

    /**
     * Returns the SDK instance context, not Context.getApplicationContext(), and throws if the
     * instance has none.
     */
    private Context getApplicationContext() {
        Context applicationContext = mUniSDKInstance.getContext();
        if (applicationContext == null) {
            throw new RuntimeException("please init first");
        }
        return applicationContext;
    }

    private ConnectivityManager getConnectivityManager() {

        // Created on first use and cached in the field.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    private WifiManager getWiFiManager() {
        if (wifiManager == null) {
            // Created on first use and cached in the field.
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    /**
     * Buckets RSSI by magnitude, from 1 for strongest to 4 for weakest: -45 dBm gives 1, -60 gives
     * 2, -80 gives 3 and -95 gives 4.
     */
    private int getSignalLevel(int rssi) {
        if (Math.abs(rssi) < 50) {
            return 1;
        } else if (Math.abs(rssi) < 75) {
            return 2;
        } else if (Math.abs(rssi) < 90) {
            return 3;
        } else {
            return 4;
        }
    }


    /**
     * True if any entry with a non-empty SSID equals the given one exactly; case and quotes are
     * compared as they are.
     */
    private boolean containName(List<ScanResult> wifiList, String SSID) {
        for (ScanResult item : wifiList) {
            if (TextUtils.isEmpty(item.SSID)) continue;
            if (item.SSID.equals(SSID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no scan is cached yet or when no entry matches all five fields; a signal
     * level that changed since the scan is enough to miss.
     */
    private ScanResult findScanResult(WifiBean wifiBean) {

        if (scanResults == null) {
            return null;
        }

        for (ScanResult result : scanResults) {
            if (result.SSID.equals(wifiBean.SSID)) {
                if (result.BSSID.equals(wifiBean.BSSID)) {
                    if (result.level == wifiBean.level) {
                        if (result.capabilities.equals(wifiBean.capabilities)) {
                            if (result.frequency == wifiBean.frequency) {
                                return result;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @SuppressLint("SuspiciousIndentation")
    private ScanResult findScanResultX(WifiBean wifiBean) {

        // On Android 11 and later, builds a new ScanResult from the JS-supplied fields alone
        // without consulting the cache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ScanResult scanResult = ScanResultFactory.newScanResult();
            scanResult.capabilities = wifiBean.capabilities;
            scanResult.SSID = wifiBean.SSID;
            scanResult.BSSID = wifiBean.BSSID;
            scanResult.level = wifiBean.level;
            scanResult.frequency = wifiBean.frequency;
            return scanResult;
        } else {
            // Below Android 11, the cache is filled on demand if startScan has not run.
            if (scanResults == null) {
                scanResults = getWiFiScanResult();
            }

            // The first entry with the same SSID wins, regardless of BSSID or frequency.
            for (ScanResult item : this.scanResults) {
                if (item.SSID.equals(wifiBean.SSID)) {
                    return item;
                }
            }
            if (scanResults.isEmpty()) {
                return null;
            }
            // With no SSID match, the first cached entry is overwritten in place with the JS
            // fields and returned, so the cache afterwards holds that changed entry.
            ScanResult result = scanResults.get(0);
            result.capabilities = wifiBean.capabilities;
            result.SSID = wifiBean.SSID;
            result.BSSID = wifiBean.BSSID;
            result.level = wifiBean.level;
            result.frequency = wifiBean.frequency;
            return result;
        }

    }

    /**
     * Keeps every entry with a non-empty SSID in its original order; entries that share an SSID
     * all stay.
     */
    private List<ScanResult> noSameName(List<ScanResult> wifiList) {
        List<ScanResult> temp = new ArrayList<>();
        for (ScanResult result : wifiList) {
            if (TextUtils.isEmpty(result.SSID)) continue;
            temp.add(result);
        }
        return temp;
    }

    /**
     * 将扫描结果转换为WifiBean列表
     *
     * @return WifiBean列表（SSID、BSSID、capabilities、level、frequency、wifiName）
     */
    private List<WifiBean> sortScanResult(List<ScanResult> wifiList) {
        // Copies entries one for one in input order. SSID and wifiName get the same value, while
        // password and timeout stay null.
        List<WifiBean> temp = new ArrayList<>();
        for (ScanResult scanResult : wifiList) {
            WifiBean bean = new WifiBean();
            bean.wifiName = bean.SSID = scanResult.SSID;
            bean.BSSID = scanResult.BSSID;
            bean.capabilities = scanResult.capabilities;
            bean.level = scanResult.level;
            bean.frequency = scanResult.frequency;
            temp.add(bean);
        }
        return temp;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Answers a callback parked by checkLocationPermission: 0 if every permission was granted,
        // or -1 at the first denied one.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (REQUEST_CODE != requestCode) {
            return;
        }
        int code = 0;

        for (int i = 0; i < permissions.length; i++) {
            int grantResult = grantResults[i];
            // -1 is the value of PackageManager.PERMISSION_DENIED.
            if (-1 == grantResult) {
                code = grantResult;
                break;
            }
        }

        if (callbackPermission != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_CODE, code);
            callbackPermission.invoke(jsonObject);
            // Cleared so that a repeated result does not invoke the same callback twice.
            callbackPermission = null;
        }

    }

    /**
     * wifi bean
     */
    public static class WifiBean {
        /**
         * Fields are public and named like those of ScanResult, so fastjson maps them to and from
         * the JS objects; level is RSSI in dBm and frequency is in MHz, as copied from ScanResult.
         */
        public String SSID;
        public String BSSID;
        public String capabilities;
        public String password;
        public int level;
        public int frequency;
        /**
         * Boxed so that an absent timeout stays null and connectWifiX keeps its 6000 ms default;
         * the value is in milliseconds.
         */
        public Long timeout;
        public String wifiName;

        private WifiBean() {
        }
    }

}
