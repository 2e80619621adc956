/*
 * Scans for nearby device hotspots, joins one, and then runs device discovery against the
 * access-point gateway before opening a device page. initView must run before initData, because
 * the scan started in initData uses the helpers that initView creates. A scan with one result
 * connects at once, several results open a pick list whose choice returns as event_wifi_check, and
 * an empty list falls back to the manual WiFiDirectConnectionActivity. A connect-success event
 * starts discovery only when the joined SSID contains "Nax_", and the device-found event routes by
 * devModel and then finishes. Lifecycle callbacks cancel any pending connect, and apHandoffStarted
 * decides how that cancel treats the session on Android 10.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.WifiInfoBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.sdk.NaxWiFiUtil;
import com.syrerix.common.sdk.SyrerixSdkUtil;
import com.syrerix.common.util.LogUtil;
import com.syrerix.dialog.LoadingDialog;
import com.syrerix.dialog.WifiNaxDialog;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WiFiDirectActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_title;
    private Button btn_go_connect;
    protected ActivityResultLauncher launcher;
    private SyrerixSdkUtil ncSdk;
    private NaxWiFiUtil naxWiFiUtil;
    private ScanResult selScanResult;
    private LoadingDialog progressDialog;
    /**
     * Replaced by openWifiList and searched by SSID when the user picks an entry from the list
     * dialog.
     */
    private List<ScanResult> scanList = new ArrayList<>();
    private WifiNaxDialog wifiListDialog;
    /**
     * Minimum gap, measured with elapsedRealtime, between two connect requests for the same SSID.
     */
    private static final long CONNECT_RETRY_GAP_MS = 3000L;
    /**
     * Time and SSID of the last connect request; start compares against both to drop repeats.
     */
    private long lastStartConnectAtMs = 0L;
    private String lastStartConnectSsid = "";
    /**
     * Set once a device page has been started, or on API 29 for KH04/KH_04/A7 models; while true,
     * the lifecycle cancel uses plain cancel() and keeps the connected session.
     */
    private boolean apHandoffStarted = false;


    @Override
    public int getLayoutRes() {
        return R.layout.activity_wifi_direct;
    }

    @Override
    public void initData() {
        // Results are passed to scan(), which re-checks whether the activity is finishing, because
        // the callback can arrive late.
        naxWiFiUtil.startScanNew(this, new NaxWiFiUtil.ScanCallback() {
            @Override
            public void onSuccess(List<ScanResult> list) {
                scan(list);
            }
        });
    }

    @Override
    public void initListener() {
        // The loading dialog opened here stays up through a single-result connect, and scan()
        // dismisses it for the list and empty cases.
        startConfigNet();
    }

    @Override
    public void initView() {
        tv_title = findView(R.id.tv_title);
        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_title.setText(R.string.addDevice_blueDevice_iosConnectingWifiTitle);
        btn_go_connect = findView(R.id.btn_go_connect);
        btn_go_connect.setOnClickListener(this);
        setColorBar(com.welnolor.sdk.R.color.white);
        ncSdk = new SyrerixSdkUtil();
        naxWiFiUtil = new NaxWiFiUtil();

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v, int i) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void EventBus(AnyEventType type) {
        // A null payload drops the event for every command, including success events.
        if (type.getObj() == null) {
            return;
        }
        switch (type.getCmd()) {
            case "event_wifi_connect_success":
                LogUtil.e("--------------    wifi" + type.msg_id);
                if (type.msg_id == 0) {
                    // Discovery continues only while the joined SSID contains "Nax_"; otherwise
                    // the event ends with no fallback page.
                    if (!Config.getConnectWifiSsid(this).contains("Nax_")) {
                        return;
                    }
                    // The outcome arrives later as event_device_found.
                    ncSdk.startDiscovery(SyrerixRtcEngine.apGatewayHost, SyrerixRtcEngine.apGatewayPort);
                } else {
                    searchRotate();
                }
                break;
            case "event_wifi_check":
                WifiInfoBean wifiInfo = (WifiInfoBean) type.getObj();
                // The first entry matching the chosen name starts a connect and a new dialog. start()
                // skips a repeat of the same SSID within CONNECT_RETRY_GAP_MS.
                for (ScanResult result : this.scanList) {
                    if (result.SSID.equals(wifiInfo.getWifiName())) {
                        start(result);
                        // Replaces the progressDialog reference with a new dialog; the previous
                        // one was dismissed in scan() before the list opened.
                        startConfigNet();
                        break;
                    }
                }
                // The list dialog closes even when no scanned entry matched the chosen name.
                if (this.wifiListDialog != null && this.wifiListDialog.isShowing()) {
                    this.wifiListDialog.dismiss();
                }
                break;
            case "event_device_found":

                if (type.msg_id == 0) {
                    // 成功连上设备wifi再获取到设备信息
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // While paused, the loading dialog is closed but no page opens and the
                    // activity stays alive.
                    if (!isVisible) {
                        return;
                    }
                    if (!Config.getConnectWifiSsid(this).contains("Nax_")) {
                        return;
                    }

                    // The payload must be a JSON string here, because the cast is unchecked.
                    String data = (String) type.getObj();
                    String devModel = "";
                    try {
                        JSONObject js = new JSONObject(data);
                        // A missing key throws JSONException and leaves devModel as "", which
                        // falls to the else branch and opens ApDeviceActivity, since "" does not
                        // contain "S8".
                        devModel = js.getString("devModel");
                    } catch (JSONException e) {
                        LogUtil.e("WiFiDirectActivity device info parse failed: " + e.getMessage());
                    }
                    // These models get no device page here, but the activity still posts
                    // event_wifi_success and finishes; on API 29 the handoff flag keeps the
                    // connection alive through onDestroy.
                    if (devModel.startsWith("KH04")
                            || devModel.startsWith("KH_04")
                            || devModel.startsWith("A7")) {
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                            apHandoffStarted = true;
                        }
                    } else {
                        Intent it;
                        // Matches "S8" anywhere in the model, so "XS8-1" also opens
                        // ApRotateDeviceActivity.
                        if (devModel.contains("S8")) {
                            it = new Intent(this, ApRotateDeviceActivity.class);
                        } else {
                            it = new Intent(this, ApDeviceActivity.class);
                        }
                        it.putExtra("data", data);
                        // Set before startActivity so that the cancel in the following onPause and
                        // onDestroy keeps the session on Android 10.
                        apHandoffStarted = true;
                        startActivity(it);
                    }
                    ncSdk.stopDiscovery();
                    EventBus.getDefault().post(new AnyEventType("event_wifi_success", 0, ""));
                    finish();
                } else {
                    searchRotate();
                }
                break;
            default:
                break;
        }
    }

    private void endConfigNet() {
        // No null check, so startConfigNet (called from initListener) must have run before any
        // back key, scan result or destroy reaches this method.
        progressDialog.dismiss();
    }

    private void openWifiList(List<ScanResult> nearbyAps) {
        this.scanList = nearbyAps;
        wifiListDialog = new WifiNaxDialog(this, nearbyAps);
        wifiListDialog.show();
    }

    private void startConfigNet() {
        // Each call builds a new dialog and overwrites the reference, so only the latest one is
        // dismissed later.
        progressDialog = new LoadingDialog(mContext, getString(R.string.addDevice_blueDevice_connectingApDeviceReconnecting));
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Closes the loading dialog, then leaves the key to the default handling.
            endConfigNet();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cleared in onPause and set in onResume; the device-found handler reads it to skip navigation
     * while the activity is hidden.
     */
    public boolean isVisible = true;

    @Override
    protected void onDestroy() {
        // The pending connect is cancelled before super.onDestroy, and the dialog is closed
        // afterwards.
        cancelPendingWifiConnectForLifecycle();
        super.onDestroy();
        endConfigNet();
    }

    /**
     * 取消进行中的 Wi-Fi 连接。
     * <p>
     * <b>Android 10（API 29）：</b>在尚未交接给设备页面（apHandoffStarted 为 false）时，
     * 停止 discovery 并断开已建立的连接会话；其它情况调用 {@link NaxWiFiUtil#cancel()}。
     */
    private void cancelPendingWifiConnectForLifecycle() {
        // Null when initView never ran, so there is nothing to cancel.
        if (naxWiFiUtil == null) {
            return;
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                && !apHandoffStarted) {
            if (ncSdk != null) {
                ncSdk.stopDiscovery();
            }
            naxWiFiUtil.cancelAndDisconnectSuccessfulSessionOnAndroid10();
            return;
        }
        naxWiFiUtil.cancel();
    }

    @Override
    protected void onPause() {
        // Android 10 及以下在 onPause 时取消连接
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            cancelPendingWifiConnectForLifecycle();
        }
        super.onPause();
        // Cleared only after the cancel and super.onPause; on versions above Q, only onDestroy
        // cancels.
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    public void scan(List<ScanResult> list) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // A null list returns with the loading dialog still showing and with no fallback.
        if (list == null) {
            return;
        } else if (!list.isEmpty()) {
            // A single hotspot connects without showing the list, and the loading dialog stays up.
            if (list.size() == 1) {
                start(list.get(0));
                return;
            }
            endConfigNet();
            openWifiList(list);
            return;
        }
        // An empty list sends the user to the manual connection page.
        endConfigNet();
        searchRotate();
    }

    public void searchRotate() {
        try {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // This activity finishes after the manual page starts; any exception here is
            // swallowed.
            startActivity(new Intent(this, WiFiDirectConnectionActivity.class));
            finish();
        } catch (Exception ignored) {

        }
    }

    public void start(ScanResult selScanResult) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // A null result yields an empty SSID and is still passed to connectWifiX.
        String targetSsid = selScanResult == null ? "" : selScanResult.SSID;
        long now = SystemClock.elapsedRealtime();
        // Example: a start for "Nax_1" at 10000 ms and another at 12000 ms differ by 2000 < 3000,
        // so the second is skipped, while one at 13500 ms proceeds.
        if (targetSsid != null
                && targetSsid.equals(lastStartConnectSsid)
                && now - lastStartConnectAtMs < CONNECT_RETRY_GAP_MS) {
            LogUtil.w("WiFiDirectActivity skip duplicate connect request ssid=" + targetSsid);
            return;
        }
        lastStartConnectAtMs = now;
        lastStartConnectSsid = targetSsid == null ? "" : targetSsid;
        this.selScanResult = selScanResult;
        // A false return means the connect failed immediately, so the flow falls back to the
        // manual page.
        if (!this.naxWiFiUtil.connectWifiX(this, selScanResult, "")) {
            // Avoid sticky dedupe blocking next retry when immediate connect attempt fails.
            lastStartConnectSsid = "";
            searchRotate();
        }
    }


}
