/*
 * Shows a camera device's cloud-storage screen: the service end date and rolling-cycle days, the
 * recording mode read from the device's JSON remark, and a switch for cloud detection recording.
 * initView reads the device from the serialized "device" extra and rejects unsupported devices.
 * initData and initListener depend on that field and on the views bound there. Switch taps send an
 * MQTT setting through DevicePresenter. The switch and the remark change only when the same device
 * echoes the new value back through the event bus. Server results arrive in onHttpSuccess and
 * onHttpError, keyed by action number.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CloudStorageBean;
import com.syrerix.bean.DevServiceDaysBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.DeviceSettingDataBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.SysLanguageHelper;
import com.syrerix.common.util.Utils;
import com.syrerix.common.view.MySwitch;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.presenter.SettingPresenter;
import com.syrerix.v720.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudStorageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Last response cast from action 227. Its cloud-storage part drives the service labels and the
     * auto-enable check.
     */
    private DevServiceDaysBean devServiceDaysBean;

    private TextView tvTitle;

    private ImageView ivBarRight;
    /**
     * Set in initView and shared by every handler. Its remark string is rewritten when the MQTT
     * echo changes cloudStorageReco, so screens started from here get the current value.
     */
    private DeviceListBean.DeviceDataBean deviceBean;
    private TextView tvRecordingMethod, tvServiceTime, tvDeviceName, tvDeviceId;
    private MySwitch swt;
    public DevicePresenter devicePresenter;
    private SettingPresenter presenter;
    private Intent intent;
    /**
     * Local copy of the device's cloud recording flag. initData writes only 0 or 1, but the MQTT
     * echo can store any integer. The switch is checked only for 1.
     */
    private int cloudStorageReco = 0;
    private TextView tvRollingCycleDays;
    /**
     * Parsed remark. It is null when the remark string is null or empty, and then remark
     * write-back, the auto-enable check and the sdMoveMode labels are all skipped.
     */
    private DeviceRemarkBean objectRemark;
    /**
     * Stays false until the user matches the device's manage id or action 120 grants the right.
     * While false, switch taps only show a permission toast.
     */
    private boolean hasManage = false;
    private final SysLanguageHelper sysLanguageHelper = new SysLanguageHelper();

    @Override
    public int getLayoutRes() {
        return R.layout.activity_cloud_storage;
    }

    private void initViews() {
        findViewById(R.id.btn_to_purchase).setOnClickListener(this);
        ivBarRight = findViewById(R.id.iv_bar_right);
        ivBarRight.setImageResource(R.mipmap.order_black);
        ivBarRight.setVisibility(ImageView.VISIBLE);
        ivBarRight.setOnClickListener(this);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.deviceInfo_cloudStorage);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.ll_view_replay).setOnClickListener(this);
        findViewById(R.id.ll_cloud_agreement_user).setOnClickListener(this);
        findViewById(R.id.ll_cloud_agreement_renew).setOnClickListener(this);


        swt = findViewById(R.id.swt1);
        swt.setOnClickListener(this);
        tvRollingCycleDays = findView(R.id.tv_rolling_cycle_days);
        tvRecordingMethod = findView(R.id.tv_recording_method);
        tvServiceTime = findView(R.id.tv_service_time);
        tvDeviceName = findView(R.id.tv_device_name);
        tvDeviceId = findView(R.id.tv_device_id);

    }

    /**
     * Sends {"code":cmd,"cloudStorageReco":value} for this device. The loading indicator shown
     * here is hidden by either HTTP callback. The switch is not updated here; it waits for the
     * device's echo.
     */
    private void setCloudStorageReco(int cmd, int value) {
        showLoading();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", cmd);
            jsonObject.put("cloudStorageReco", value);
            String token = Config.getToken();
            devicePresenter.apiMqttSendSetting(token, deviceBean.getDevicesCode(), jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void EventBus(AnyEventType eventType) {
        super.EventBus(eventType);
        // Any event with a null payload is dropped before its command is read, including
        // loading-timeout events.
        if (eventType.getObj() == null) {
            return;
        }
        switch (eventType.getCmd()) {
            case "event_mqttUpdateDevInfo":
                dismissProgressDialog();
                // The progress dialog is dismissed before the device check, so updates for any
                // device close it.
                WebSocketBean ws = (WebSocketBean) eventType.getObj();
                String devicesCode = ws.getDevicesCode();
                // Updates for other devices stop here, leaving the switch and the remark
                // untouched.
                if (!devicesCode.equals(deviceBean.getDevicesCode())) {
                    return;
                }

                if (ws.getCloudStorageReco() != null) {
                    // A non-numeric value makes parseInt throw NumberFormatException.
                    cloudStorageReco = Integer.parseInt(ws.getCloudStorageReco());
                    if (objectRemark != null) {
                        // The remark is written back into deviceBean so later intents carry the
                        // new flag. This only happens when the original remark parsed.
                        objectRemark.setCloudStorageReco(cloudStorageReco + "");
                        deviceBean.setRemark(objectRemark.toString());
                    }
                    swt.setChecked(cloudStorageReco == 1);
                    showRecord();
                }
                break;
            case "event_loading_timeout":
                dismissProgressDialog();
                int msg = eventType.msg_id;
                // Only msg_id 30000 shows a toast. Other values just close the dialog and fall
                // through to the default break.
                if (msg == 30000) {
                    showToast(getString(R.string.view_video_ap_46));
                    return;
                }
            default:
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void initData() {
        if (isFinishing()) return;
        tvDeviceName.setText(getString(R.string.NAX_text_45) + deviceBean.getDevicesName());
        tvDeviceId.setText(getString(R.string.NAX_text_46) + deviceBean.getDevicesCode());

        Gson gson = new Gson();
        // Gson returns null for a null or empty remark, which leads to the all-off branch below.
        DeviceRemarkBean deviceRemarkBean = gson.fromJson(deviceBean.getRemark(), DeviceRemarkBean.class);
        objectRemark = deviceRemarkBean;
        // Example: a remark of {"cloudStorageReco":"1"} gives a checked switch and
        // cloudStorageReco 1. "0", "2" or a missing key give an unchecked switch and 0. A
        // non-numeric value throws.
        if (deviceRemarkBean != null && deviceRemarkBean.getCloudStorageReco() != null) {
            if (Integer.parseInt(deviceRemarkBean.getCloudStorageReco()) == 1) {
                swt.setChecked(true);
                cloudStorageReco = 1;
            } else {
                cloudStorageReco = 0;
                swt.setChecked(false);
            }
        } else {
            cloudStorageReco = 0;
            swt.setChecked(false);
        }
        showRecord();
        buildDialog();
    }

    @Override
    public void initListener() {
        // The presenter is created before the isFinishing check, so it exists even when initView
        // rejected the device.
        devicePresenter = new DevicePresenter(this);
        if (isFinishing()) return;

        // The owner gets the right at once. Anyone else triggers a server lookup under a fixed
        // setting key, and its answer arrives as action 120.
        if (Config.getUserid().equals(deviceBean.getDevicesManageId())) {
            hasManage = true;
        } else {
            devicePresenter.getSettingByUser(Config.getToken(), deviceBean.getDevicesCode(), "设备管理权限");
        }
    }

    @Override
    public void initView() {

        DeviceListBean.DeviceDataBean deviceDataBean = (DeviceListBean.DeviceDataBean) getIntent().getSerializableExtra("device");
        deviceBean = deviceDataBean;

        // Rejects a missing device, any type other than "monitor2", and any code starting with
        // "62". Views are then never bound, which is why initData and initListener return early
        // when finishing.
        if (deviceBean == null || !deviceBean.getDevicesType().equals("monitor2") || (!TextUtils.isEmpty(deviceBean.getDevicesCode()) && deviceBean.getDevicesCode().startsWith("62"))) {
            showToast(getString(R.string.index_devStore));
            finish();
            return;
        }

        setColorBar(com.welnolor.sdk.R.color.white);
        initViews();
    }

    /**
     * Only code 221 adds a "cloudStorage" field; other codes send the code alone. Unlike
     * setCloudStorageReco, this shows no loading and rethrows JSON errors unchecked.
     */
    public void setType(int cmd, int value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", cmd);
            if (cmd == 221) {
                jsonObject.put("cloudStorage", value);
            }
            devicePresenter.apiMqttSendSetting(Config.getToken(), deviceBean.getDevicesCode(), jsonObject.toString());

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onClick(View v, int position) {
        // Each branch tests a separate view id, so one click runs only one branch.
        if (v.getId() == R.id.btn_to_purchase) {
            Intent intent = new Intent();
            intent.putExtra("device", deviceBean);
            intent.setClass(mContext, PurchaseCloudActivity.class);
            startActivity(intent);
        }
        if (v.getId() == R.id.iv_bar_right) {
            Intent intent = new Intent();
            intent.putExtra("device", deviceBean);
            intent.setClass(mContext, CloudOrderActivity.class);
            startActivity(intent);
        }
        if (v.getId() == R.id.iv_back) {
            // The back icon returns RESULT_OK with an empty intent, the same as the hardware back
            // key in onKeyDown.
            setResult(RESULT_OK, new Intent());
            finish();
        }
        if (v.getId() == R.id.ll_view_replay) {
            Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
            intent.putExtra("device", deviceBean);
            startActivity(intent);
        }
        if (v.getId() == R.id.ll_cloud_agreement_user) {
            // The title has its 《 》 brackets stripped. The page address comes from
            // SysLanguageHelper.
            WebViewActivity.start(mContext, getString(R.string.NAX_text_132).replace("《", "").replace("》", ""), sysLanguageHelper.getCloudUserAgreement());
        }
        if (v.getId() == R.id.ll_cloud_agreement_renew) {
            WebViewActivity.start(mContext, getString(R.string.NAX_text_133).replace("《", "").replace("》", ""), sysLanguageHelper.getCloudServiceAgreement());
        }
        if (v.getId() == R.id.swt1) {
            if (hasManage) {
                int cmd = 225;
                // Toggles the current state: 0 sends 1, 1 sends 0, and any other stored value
                // sends 0.
                int value = (cloudStorageReco == 0) ? 1 : 0;
                setCloudStorageReco(cmd, value);
            } else {
                showToast(getString(R.string.index_doPermission));
            }

        }
    }


    @Override
    public void onHttpError(int action, String message, Object obj) {
        super.onHttpError(action, message, obj);
        hideLoading();
        switch (action) {
            // Failures of action 114 are silent. Every other failure shows the server message,
            // unless that message is empty.
            case 114:
                break;

            default:
                if(TextUtils.isEmpty(message)) break;
                showToast(message);
                break;
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onHttpSuccess(int action, Message msg) {
        super.onHttpSuccess(action, msg);
        hideLoading();
        CloudStorageBean cloudStorageBean;
        switch (action) {
            case 227:
                DeviceSettingDataBean deviceSettingDataBean;
                devServiceDaysBean = (DevServiceDaysBean) msg.obj;
                // Both labels are filled only when spaceTotal is non-null; otherwise they keep
                // their previous text.
                if (devServiceDaysBean.getCloudStorage().getSpaceTotal() != null) {
                    tvRollingCycleDays.setText(devServiceDaysBean.getData() + getString(R.string.day));
                    // A positive end time is formatted by Utils with mode 1. Zero or a negative
                    // value shows a fallback string instead.
                    if (devServiceDaysBean.getCloudStorage().getEndTime() > 0) {
                        tvServiceTime.setText(Utils.transformTimestampToDate(devServiceDaysBean.getCloudStorage().getEndTime(), 1));
                    } else {
                        tvServiceTime.setText(getString(R.string.NAX_text_247));
                    }
                }

                // Example: the server reports isOpen 1 while the remark's cloudStorage is missing
                // or "0", so the device is sent code 221 with cloudStorage 1. Nothing is sent when
                // the remark did not parse.
                if (devServiceDaysBean.getCloudStorage().getIsOpen() == 1) {
                    if (objectRemark != null) {
                        if (objectRemark.getCloudStorage() == null || objectRemark.getCloudStorage().equals("0")) {
                            setType(221, 1);
                        }
                    }
                }
                break;
            case 114:
                // This dialog closes when an MQTT update or loading-timeout event arrives.
                showProgressDialog(getString(R.string.view_video_ap_45));
                break;
            case 203:
                cloudStorageBean = (CloudStorageBean) msg.obj;
                // Same auto-enable rule as action 227, applied only when the response code is 200.
                if (cloudStorageBean != null && cloudStorageBean.getCode() == 200) {
                    if (cloudStorageBean.getData().getIsOpen() == 1) {
                        if (objectRemark != null) {
                            if (objectRemark.getCloudStorage() == null || objectRemark.getCloudStorage().equals("0")) {
                                setType(221, 1);
                            }
                        }
                    }
                }
                break;
            case 120:
                deviceSettingDataBean = (DeviceSettingDataBean) msg.obj;
                if (deviceSettingDataBean != null && deviceSettingDataBean.getCode() == 200 && deviceSettingDataBean.getData() != null) {
                    String settingParam = deviceSettingDataBean.getData().getSettingParam();
                    // Only "1" or "true" grant the right. Any other value, a non-200 code or
                    // missing data revokes it.
                    if (settingParam != null && (settingParam.equals("1") || settingParam.equals("true"))) {
                        hasManage = true;
                    } else {
                        hasManage = false;
                    }
                } else {
                    hasManage = false;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sets the result before the base class handles the key, so the caller sees RESULT_OK.
            setResult(RESULT_OK, new Intent());
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The settings presenter is created once. Service days are fetched again on every resume,
        // so the screen refreshes after returning from purchase. A missing device sends an empty
        // code.
        if (presenter == null) presenter = new SettingPresenter(this);
        presenter.getDevServiceDays(Config.getToken(), (deviceBean != null ? deviceBean.getDevicesCode() : ""));
    }

    /**
     * Cloud recording takes priority. Otherwise sdMoveMode 0, 1 and 4 each pick a label, and any
     * other value, a missing value or a missing remark leaves the current text. A non-numeric
     * sdMoveMode throws.
     */
    public void showRecord() {
        if (cloudStorageReco == 1) {
            tvRecordingMethod.setText(getString(R.string.tapeSet_cloudStorageDetectionRecording));
            return;
        }
        if (objectRemark == null) return;
        if (objectRemark.getSdMoveMode() != null) {
            if (Integer.parseInt(objectRemark.getSdMoveMode()) == 0) {
                tvRecordingMethod.setText(getString(R.string.NAX_text_109));
            } else if (Integer.parseInt(objectRemark.getSdMoveMode()) == 1) {
                tvRecordingMethod.setText(getString(R.string.setTing_Detect));
            } else if (Integer.parseInt(objectRemark.getSdMoveMode()) == 4) {
                tvRecordingMethod.setText(getString(R.string.NAX_text_113));
            }
        }
    }
}
