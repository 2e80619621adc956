/*
 * Manual fallback flow, in which the user joins the device hotspot in system settings and the page
 * then runs device discovery against the access-point gateway. Discovery starts either when the
 * settings screen returns or when an event_wifi_update snapshot reports a Nax hotspot whose SSID
 * has not been tried yet. apDiscoveryInFlight and apDiscoverySsid stop duplicate starts, and a
 * failed discovery retries after 2 s through apDiscoveryRetry while the snapshot still reports
 * that hotspot. A successful result routes by devModel, broadcasts event_wifi_success and
 * finishes.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.syrerix.bean.AnyEventType;
import com.syrerix.common.sdk.NaxWiFiUtil;
import com.syrerix.common.sdk.SyrerixSdkUtil;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.WifiStateUtil;
import com.syrerix.dialog.LoadingDialog;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.v720.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手动打开系统 Wi-Fi 连接设备热点后，根据 Wi-Fi 状态发起设备发现。
 */
public class WiFiDirectConnectionActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_title;
    private Button btn_go_connect;
    /**
     * Registered in initListener; startConfigWifi needs it registered before the button is
     * pressed.
     */
    protected ActivityResultLauncher launcher;

    private SyrerixSdkUtil ncSdk;
    private NaxWiFiUtil naxWiFiUtil;
    private LoadingDialog progressDialog;
    /**
     * SSID for which discovery was last started from a snapshot; a repeat snapshot with the same
     * SSID does not restart discovery until clearApDiscovery resets it.
     */
    private String apDiscoverySsid = "";
    /**
     * True between startDiscovery and its failure or success event, and it blocks snapshot starts
     * and retries meanwhile.
     */
    private boolean apDiscoveryInFlight = false;
    /**
     * Bound to the main looper, so the retry runs on the same thread as the MAIN-mode event
     * handler.
     */
    private final Handler apDiscoveryHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 2000 ms after a failed discovery; it reads the latest snapshot at run time rather
     * than the one at failure.
     */
    private final Runnable apDiscoveryRetry = new Runnable() {
        @Override
        public void run() {
            // 仍连着设备热点且没有进行中的发现时，再发起一次设备发现
            if (wifiSnapshot != null && wifiSnapshot.nax && !apDiscoveryInFlight) {
                beginApDiscovery(wifiSnapshot.ssid);
            }
        }
    };
    /**
     * Latest Wi-Fi state, null until the first event_wifi_update; the retry needs it non-null.
     */
    private WifiStateUtil.Snapshot wifiSnapshot;


    @Override
    public int getLayoutRes() {
        return R.layout.activity_wifi_direct_connection;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initListener() {
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Runs on every return from settings whatever the result code, and opens a
                        // new loading dialog each time.
                        startConfigNet();
                        // A pending retry is cancelled and the flag is set first, so no snapshot
                        // or retry starts a second discovery alongside this one.
                        apDiscoveryHandler.removeCallbacks(apDiscoveryRetry);
                        apDiscoveryInFlight = true;
                        ncSdk.startDiscovery(SyrerixRtcEngine.apGatewayHost, SyrerixRtcEngine.apGatewayPort);
                    }
                }
        );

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
        int id = v.getId();
        if (id == R.id.btn_go_connect) {
            // 使用系统 wifi设置
            startConfigWifi();
        } else if (id == R.id.iv_back) {
            finish();
        }
    }

    public boolean isVisible = true;

    @Override
    protected void onDestroy() {
        // A null token removes every pending retry.
        apDiscoveryHandler.removeCallbacksAndMessages(null);
        // Stops discovery only while a request is still outstanding.
        if (ncSdk != null && apDiscoveryInFlight) {
            ncSdk.stopDiscovery();
            apDiscoveryInFlight = false;
        }
        endConfigNet();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }


    private void startConfigNet() {
        progressDialog = new LoadingDialog(mContext, getString(R.string.ADD_progress));
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDialog.show();
    }

    private void endConfigNet() {
        // Works even before any dialog exists or after it has closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) endConfigNet();
        return super.onKeyDown(keyCode, event);
    }


    private void startConfigWifi() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        launcher.launch(intent);
    }

    private void beginApDiscovery(String ssid) {
        // Null before initView has run.
        if (ncSdk == null) {
            return;
        }
        apDiscoveryInFlight = true;
        // A null SSID is stored as "".
        apDiscoverySsid = ssid == null ? "" : ssid;
        ncSdk.startDiscovery(SyrerixRtcEngine.apGatewayHost, SyrerixRtcEngine.apGatewayPort);
    }

    private void clearApDiscovery() {
        apDiscoveryInFlight = false;
        // Clearing the SSID lets the same hotspot trigger discovery again on its next snapshot.
        apDiscoverySsid = "";
        apDiscoveryHandler.removeCallbacks(apDiscoveryRetry);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void EventBus(AnyEventType type) {
        if (type.getObj() == null) {
            return;
        }
        switch (type.getCmd()) {
            case "event_wifi_update":
                if (type.getObj() instanceof WifiStateUtil.Snapshot) {
                    WifiStateUtil.Snapshot s = (WifiStateUtil.Snapshot) type.getObj();
                    wifiSnapshot = s;
                    // Losing Wi-Fi, or a confirmed non-Nax SSID, clears the flag and the pending
                    // retry but does not call stopDiscovery.
                    if (s.wifiLost || (s.ssidConfirmed && !s.nax)) {
                        clearApDiscovery();
                        return;
                    }
                    // Example: snapshot "Nax_A" with apDiscoverySsid "" starts discovery; a later
                    // "Nax_A" snapshot is ignored even after a failure, so repeats then come only
                    // from the retry runnable.
                    if (s.nax && !apDiscoveryInFlight && !s.ssid.equals(apDiscoverySsid)) {
                        beginApDiscovery(s.ssid);
                    }
                }
                break;
            case "event_device_found":
                // A negative msg_id marks failure; the retry is scheduled only if the last
                // snapshot still reports a Nax hotspot.
                if (type.msg_id < 0) {
                    apDiscoveryInFlight = false;
                    apDiscoveryHandler.removeCallbacks(apDiscoveryRetry);
                    // 发现失败：仍连着设备热点时延迟重试
                    if (wifiSnapshot != null && wifiSnapshot.nax) {
                        apDiscoveryHandler.postDelayed(apDiscoveryRetry, 2000);
                    }
                    return;
                }
                // A non-negative msg_id with a non-zero code does nothing, and the in-flight flag
                // stays set.
                if (type.code == 0) {
                    apDiscoveryInFlight = false;
                    apDiscoveryHandler.removeCallbacks(apDiscoveryRetry);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // While paused, the dialog closes but no page opens and the activity stays.
                    if (!isVisible) {
                        return;
                    }
                    String data = (String) type.getObj();
                    String devModel = "";
                    try {
                        JSONObject js = new JSONObject(data);
                        // A missing key leaves devModel as "", which opens ApDeviceActivity.
                        devModel = js.getString("devModel");
                    } catch (JSONException e) {
                        LogUtil.e("WiFiDirectConnectionActivity device info parse failed: " + e.getMessage());
                    }
                    // KH04, KH_04 and A7 models open no page but still finish; here "S8" must be a
                    // prefix.
                    if (!devModel.startsWith("KH04") && !devModel.startsWith("KH_04") && !devModel.startsWith("A7")) {
                        Intent it;
                        if (devModel.startsWith("S8")) {
                            it = new Intent(this, ApRotateDeviceActivity.class);
                        } else {
                            it = new Intent(this, ApDeviceActivity.class);
                        }
                        it.putExtra("data", data);
                        startActivity(it);
                    }
                    ncSdk.stopDiscovery();
                    // Broadcast to every event_wifi_success subscriber before this page closes.
                    EventBus.getDefault().post(new AnyEventType("event_wifi_success", 0, ""));
                    finish();
                }
                break;
        }
    }
}
