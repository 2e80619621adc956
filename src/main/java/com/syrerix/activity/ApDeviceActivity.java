/*
 * Shows a device reached over its own access point and opens the matching live-view screen for it.
 * initData turns the JSON in the "data" extra into a DeviceDataBean, fills the labels and battery
 * icon, loads a cover image from the local album table and sets the "isAPVisible" flag to 1. Wi-Fi
 * snapshots from onResume and from EventBus go through finishIfApDisconnected, which clears the
 * flag, sets result 112 and finishes when the device network is gone; the end button does the
 * same. isMain limits EventBus snapshots to the resumed state, and onDestroy disconnects from the
 * configured SSID.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.gson.Gson;
import com.syrerix.bean.AlbumBean;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.db.MyDbHelper;
import com.syrerix.common.sdk.NaxPlayerCompat;
import com.syrerix.common.sdk.NaxWiFiUtil;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.WifiStateUtil;
import com.syrerix.v720.R;
import com.syrerix.webrtc.UdpDeviceActivityWebRtc;
import com.syrerix.webrtc.UdpDeviceActivityWebRtcDual;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ApDeviceActivity extends BaseActivity {

    private TextView tv_device_ap_3;
    private TextView tv_device_ap_6;
    private TextView tv_device_ap_8;
    private TextView tv_device_ap_9;
    private TextView tv_device_ap_12;
    private ImageView bt_start;
    private TextView bt_end;
    private ImageView img_battery;
    private ImageView nax_ap;

    private String devId = "";
    private String devName = "";
    private String devModel = "";
    private String battery = "";
    /**
     * Created only once the device data has parsed; onDestroy takes its presence as the sign that
     * a Wi-Fi disconnect is due.
     */
    private NaxWiFiUtil naxWiFiUtil;
    private DeviceListBean.DeviceDataBean deviceDataBean;
    private ActivityResultLauncher launcher;
    /**
     * True between onResume and onPause. EventBus snapshots are ignored while it is false, and
     * onResume rechecks the latest snapshot to cover that gap.
     */
    private boolean isMain = true;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects only when initData got far enough to create naxWiFiUtil, using the SSID
        // stored in Config.
        if (naxWiFiUtil != null) {
            String ssid = Config.getConnectWifiSsid(getActivity());
            naxWiFiUtil.disconnectWifi(this, ssid);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isMain = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isMain = true;
        finishIfApDisconnected(WifiStateUtil.latestSnapshot());
    }

    private void finishIfApDisconnected(WifiStateUtil.Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // A network counts as external only when its SSID is confirmed and it is not a nax
        // network, so an unconfirmed SSID alone never finishes the screen. Example: wifiUp true,
        // wifiLost false and ssidConfirmed false keeps the screen open; ssidConfirmed true with
        // nax false finishes it.
        boolean isExternalNetwork = snapshot.ssidConfirmed && !snapshot.nax;
        if (snapshot.wifiLost || !snapshot.wifiUp || isExternalNetwork) {
            SharedPreUtil.saveInt(this, "isAPVisible", 0);
            // Matches the end button: the flag is reset to 0, result 112 is set and the screen
            // finishes.
            setResult(112, new Intent());
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void EventBus(AnyEventType anyEventType) {
        if (anyEventType.getObj() == null)
            return;
        String cmdId = anyEventType.getCmd();
        switch (cmdId) {
            case "event_wifi_update":
                if (isMain && anyEventType.getObj() instanceof WifiStateUtil.Snapshot) {
                    finishIfApDisconnected((WifiStateUtil.Snapshot) anyEventType.getObj());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_ap_device;
    }

    @Override
    public void initData() {
        String stringExtra = getIntent().getStringExtra("data");
        // A missing or blank extra, or a blank devId below, finishes the screen before any view is
        // filled.
        if (stringExtra == null || stringExtra.trim().isEmpty()) {
            finish();
            return;
        }
        // Stays 0 when battery is empty or not numeric, which later hides the battery views.
        int batteryValue = 0;
        try {
            JSONObject jsonObject = new JSONObject(stringExtra);
            devId = jsonObject.optString("devId");
            devName = jsonObject.optString("devName");
            devModel = jsonObject.optString("devModel");
            battery = jsonObject.optString("battery");
            if (devId.trim().isEmpty()) {
                finish();
                return;
            }

            LogUtil.i("TAG", "------------" + devId + devName + devModel + battery);
            naxWiFiUtil = new NaxWiFiUtil();

            deviceDataBean = new DeviceListBean.DeviceDataBean();
            deviceDataBean.setDevicesName(devName);
            if (!battery.isEmpty()) {
                try {
                    batteryValue = Integer.parseInt(battery);
                } catch (NumberFormatException e) {
                    LogUtil.w("ApDeviceActivity invalid battery: " + battery);
                }
            }
            deviceDataBean.setBattery(batteryValue);
            deviceDataBean.setId(devId);
            deviceDataBean.setDevicesCode(devId);
            deviceDataBean.setDevicesType(devModel);
            // camPixelX and camPixelY are parsed together. If X parses and Y does not, X is
            // already set when the exception is swallowed.
            try {
                if (!jsonObject.optString("camPixelX").isEmpty()) {
                    deviceDataBean.setCamPixelX(Integer.parseInt(jsonObject.optString("camPixelX")));
                    deviceDataBean.setCamPixelY(Integer.parseInt(jsonObject.optString("camPixelY")));
                }
            } catch (Exception e) {
            }
            try {
                if (!jsonObject.optString("vaitualRecoInfo").isEmpty()) {
                    deviceDataBean.setVaitualRecoInfo(jsonObject.optString("vaitualRecoInfo"));
                }
            } catch (Exception e) {
            }
            try {
                if (!jsonObject.optString("liveStrInterType").isEmpty()) {
                    deviceDataBean.setLiveStrInterType(jsonObject.optString("liveStrInterType"));
                }
            } catch (Exception e) {
            }

            // Apply ViseCam info (viseCam and liveStrInterType) from remark if available
            String viseCam = jsonObject.optString("viseCam", "");
            // A top-level viseCam wins, and the remark JSON only fills viseCam and
            // liveStrInterType when they are still empty. The remark is stored on the bean only if
            // it parses as JSON; a malformed remark is ignored.
            String remark = jsonObject.optString("remark", "");
            if (!remark.trim().isEmpty()) {
                try {
                    JSONObject remarkObj = new JSONObject(remark);
                    if (viseCam.trim().isEmpty()) 
                        viseCam = remarkObj.optString("viseCam", "");
                    if (deviceDataBean.getLiveStrInterType() == null || 
                        deviceDataBean.getLiveStrInterType().trim().isEmpty()) {
                        String lsShrType = remarkObj.optString("liveStrInterType", "");
                        if (!lsShrType.trim().isEmpty()) 
                            deviceDataBean.setLiveStrInterType(lsShrType);
                    }
                    deviceDataBean.setRemark(remark);
                } catch (JSONException ignored) {
                }
            }
            if (!viseCam.trim().isEmpty()) {
                deviceDataBean.setViseCam(viseCam.trim());
            }
        } catch (JSONException | RuntimeException e) {
            LogUtil.w("ApDeviceActivity invalid device data: " + e.getMessage());
            finish();
            return;
        }

        tv_device_ap_3.setText(devId);
        tv_device_ap_6.setText(devModel);
        tv_device_ap_12.setText(devName);
        tv_device_ap_8.setVisibility(View.VISIBLE);
        tv_device_ap_9.setVisibility(View.VISIBLE);
        img_battery.setVisibility(View.VISIBLE);
        // Thresholds are checked from the top: 100 gives battery_100, 80-99 battery_80, and 60-79,
        // 40-59 and 20-39 their own icons. 1-19 gives battery_0, and 0 or less hides the icon and
        // both battery labels. A value above 100, such as 120, falls to battery_80; 45 shows
        // battery_40.
        if (batteryValue == 100) {
            img_battery.setImageResource(R.mipmap.battery_100);
        } else if (batteryValue >= 80) {
            img_battery.setImageResource(R.mipmap.battery_80);
        } else if (batteryValue >= 60) {
            img_battery.setImageResource(R.mipmap.battery_60);
        } else if (batteryValue >= 40) {
            img_battery.setImageResource(R.mipmap.battery_40);
        } else if (batteryValue >= 20) {
            img_battery.setImageResource(R.mipmap.battery_20);
        } else if (batteryValue > 0) {
            img_battery.setImageResource(R.mipmap.battery_0);
        } else {
            img_battery.setVisibility(View.GONE);
            tv_device_ap_8.setVisibility(View.GONE);
            tv_device_ap_9.setVisibility(View.GONE);
        }
        // The percentage text is set even when its label was hidden above.
        tv_device_ap_9.setText(batteryValue + "%");
        upMap();
        // Set last, after the views are filled; both exit paths reset it to 0.
        SharedPreUtil.saveInt(this, "isAPVisible", 1);
    }

    @Override
    public void initListener() {
        setColorBar(R.color.white);
        // A RESULT_OK from the live-view screen reloads the cover image; other results leave it as
        // it is.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == RESULT_OK) {
                            upMap();
                        }
                    }
                });
    }

    @Override
    public void initView() {
        nax_ap = findView(R.id.nax_ap);
        bt_start = findView(R.id.bt_start);
        bt_end = findView(R.id.bt_end);

        tv_device_ap_3 = findView(R.id.tv_device_ap_3);
        tv_device_ap_6 = findView(R.id.tv_device_ap_6);
        tv_device_ap_8 = findView(R.id.tv_device_ap_8);
        tv_device_ap_9 = findView(R.id.tv_device_ap_9);
        tv_device_ap_12 = findView(R.id.tv_device_ap_12);
        img_battery = findView(R.id.battery);

        // bt_start and nax_ap share one click branch in onClick.
        bt_start.setOnClickListener(this);
        bt_end.setOnClickListener(this);
        nax_ap.setOnClickListener(this);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v, int action) {
        switch (v.getId()) {
            case R.id.bt_end:
                SharedPreUtil.saveInt(this, "isAPVisible", 0);
                setResult(112, new Intent());
                finish();
                break;
            case R.id.bt_start:
            case R.id.nax_ap:

                // Proceeds only when Config.notDoubleChick() returns true.
                if (Config.notDoubleChick()) {
                    boolean isWebRtcDual = false;
                    // Check for a webrtc dual camera if device data is available
                    if (deviceDataBean != null && 
                            deviceDataBean.getLiveStrInterType() != null && 
                            deviceDataBean.getLiveStrInterType().contains("webrtc") && 
                            "200".equals(deviceDataBean.getViseCam())) {
                        isWebRtcDual = true;
                    }

                    // Gate 62* models behind the multi-track support check.
                    if (devId != null && devId.startsWith("62")) {
                        // A 62-prefixed device is blocked with a toast only when it is not WebRTC
                        // dual and multi-track support is missing; the support status is logged.
                        if (!isWebRtcDual && !NaxPlayerCompat.isMultiTrackSupported()) {
                            LogUtil.e("ApDeviceActivity", "62 device blocked: " + NaxPlayerCompat.getMultiTrackSupportStatus());
                            Toast.makeText(this, getString(R.string.NAX_text_472), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // The screen is chosen by first match. WebRTC dual (liveStrInterType contains
                    // webrtc and viseCam is 200) comes first, then UdpDeviceActivityDual for
                    // 62-prefixed ids with multi-track support, then UdpDeviceActivityWebRtc for
                    // any other webrtc type, else UdpDeviceActivity. Example: a 62-prefixed id
                    // with no webrtc and multi-track supported gets UdpDeviceActivityDual.
                    Intent intent;
                    if (isWebRtcDual) {
                        intent = new Intent(getActivity(), UdpDeviceActivityWebRtcDual.class);
                    } else if (devId.startsWith("62") && NaxPlayerCompat.isMultiTrackSupported()) {
                        intent = new Intent(getActivity(), UdpDeviceActivityDual.class);
                    } else if (deviceDataBean != null && 
                            deviceDataBean.getLiveStrInterType() != null && 
                            deviceDataBean.getLiveStrInterType().contains("webrtc")) {
                        intent = new Intent(getActivity(), UdpDeviceActivityWebRtc.class);
                    } else {
                        intent = new Intent(getActivity(), UdpDeviceActivity.class);
                    }
                    // The whole bean goes as Gson JSON under "data" with apMode set. The launch
                    // goes through launcher so that RESULT_OK reloads the cover.
                    intent.putExtra("data", new Gson().toJson(deviceDataBean));
                    intent.putExtra("apMode", true);
                    launcher.launch(intent);
                }
                break;
            default:
                break;
        }
    }

    public void upMap() {
        // The album entry's cover path holds Base64 image data, which is decoded to bytes and then
        // to a bitmap. A missing entry, a missing cover or an unbound view leaves the image
        // unchanged. If the bytes are not a decodable image, BitmapFactory returns null and the
        // view is cleared.
        AlbumBean albumById = MyDbHelper.getAlbumPath(devId, 5);
        if (albumById != null && albumById.getCoverPath() != null && nax_ap != null) {
            byte[] decode = Base64.decode(albumById.getCoverPath(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            nax_ap.setImageBitmap(bitmap);
        }
    }
}
