/*
 * Shows and edits the settings of one device. It takes a device record from the launching intent,
 * loads the device's remark JSON and its per-user settings through DevicePresenter and
 * SettingPresenter, and shows or hides each settings row depending on which remark fields are
 * present. Network results arrive in onHttpSuccess, keyed by action number, and live device
 * updates arrive through the EventBus handler; both end in upData, which finishes by running
 * upAirData to decide whether the super-resolution row appears. Changes are sent to the device
 * with setType as an MQTT JSON command. Sub-pages are opened through launcher, whose result extras
 * replace remark, deviceBean or deviceSettingBean and refresh the view.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.gson.Gson;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CloudStorageBean;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DevSerBean;
import com.syrerix.bean.DeviceBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.DeviceSettingBean;
import com.syrerix.bean.DeviceSettingDataBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.config.ConfigDevice;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.common.view.MySwitch;
import com.syrerix.common.view.PasswordView;
import com.syrerix.dialog.CustomPickerDialog;
import com.syrerix.dialog.PasswordDialog;
import com.syrerix.dialog.SetSysModeDialog;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.media.NaxPlayer;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.presenter.SettingPresenter;
import com.syrerix.v720.R;
import com.syrerix.webrtc.HighSettingWebRtcActivity;
import com.syrerix.webrtc.HumanOsdSettingsActivity;
import com.syrerix.webrtc.IrLightWebRtcActivity;
import com.syrerix.webrtc.MotorWebRtcActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks reach onClick(View, int) only for views that hasManager or initView gave a listener, so a
 * row left without a listener does nothing when tapped.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rlDeviceManage, rlCloudStorage, rlRecordingSettings,
            rlPoliceSettings, rlInfraredFillLight, rlPushSetting, rlShareDevice, rl_high_setting;
    private LinearLayout llNetworkSwitch;
    private Button restartDevice;
    /**
     * date holds the cloud-storage expiry text built in the action-203 branch and is passed to the
     * alarm settings page; passId is the id of the password setting entry found by upSetData and
     * is sent with paramSettingModify.
     */
    private String date, passId;
    public DevicePresenter devicePresenter;
    /**
     * Read from the "deviceBean" extra in initData, and replaced when a sub-page returns a
     * "devices" extra.
     */
    private DeviceListBean.DeviceDataBean deviceBean;
    private SettingPresenter settingPresenter;
    /**
     * Built in initData from deviceBean; its device id is the target of every setType command, and
     * the bean is passed whole to the network-change and share pages.
     */
    private DeviceBean myDeviceBean = new DeviceBean();
    private TipHomeCommonDialog tipHomeCommonDialog;
    private TextView tv_cloud_storage_status, tv_common_tittle, ivWifiName, tv_ledDisp;
    private TextView tvInfraredFillLight;
    private TextView tv_sys_mode_status;
    private RelativeLayout rl_lighting, rl_lighting_net, rl_ledDisp, rl_password, rl_sys_mode, rl_AiSuperServer, rl_humanOsd, rl_motor;
    private MySwitch switch_lighting, switch_lighting_net, passwordStatus;
    private LinearLayout ll_device_setting;
    private TextView tv_device_manage;
    /**
     * Per-user settings list from the action-108 response or a launcher result; upSetData reads
     * the push and password entries from it.
     */
    private DeviceSettingBean deviceSettingBean;
    /**
     * Device remark parsed from JSON in the action-104 branch, then patched field by field by MQTT
     * update events; it stays null until that first parse succeeds.
     */
    private DeviceRemarkBean remark;
    private TextView ivPushSettingStatus;
    private TextView tv_AiSuperServer_status;
    /**
     * Created on first use in showSysDialog and kept, so upData can refresh it while it is
     * showing.
     */
    private SetSysModeDialog setSysModeDialog;
    /**
     * Per-device config map from ConfigDevice, overlaid in upAirData with the camera pixel size
     * and live stream type.
     */
    private Map<String, Object> deviceInfo;
    /**
     * isAiSuperModeDevice decides whether the super-resolution row is shown; isOpenAiSuperServer
     * decides whether its status reads opened or not opened.
     */
    private boolean isAiSuperModeDevice, isOpenAiSuperServer = false;
    /**
     * A single thread, so native super-resolution checks from repeated upAirData calls run one
     * after another rather than in parallel.
     */
    private ExecutorService airExecutor = Executors.newSingleThreadExecutor();


    /**
     * Started for result with request code 1; initData reads the same "deviceBean" extra back, and
     * a rename returned from a sub-page sets RESULT_OK for the caller.
     */
    public static void start(Activity activity, DeviceListBean.DeviceDataBean dataBean) {
        Intent intent = new Intent();
        intent.putExtra("deviceBean", dataBean);
        intent.setClass(activity, SettingsActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public void EventBus(AnyEventType anyEventType) {
        super.EventBus(anyEventType);
        // Events without a payload are dropped before the command is even checked.
        if (anyEventType.getObj() == null) return;
        switch (anyEventType.getCmd()) {
            case "event_mqttUpdateDevInfo":
                // Runs before the device-code check, so an update for any device closes the
                // progress dialog opened in the action-114 branch.
                dismissProgressDialog();
                WebSocketBean bean = (WebSocketBean) anyEventType.getObj();
                // Updates for other devices are ignored, as are all updates until remark has been
                // loaded.
                if (!bean.getDevicesCode().equals(deviceBean.getDevicesCode())) return;
                if (remark == null) return;

                // Each field is copied only when the update carries it, so fields missing from a
                // partial update keep their earlier value.
                if (bean.getSdCapacity() != null) {
                    remark.setSdCapacity(bean.getSdCapacity());
                }
                if (bean.getSdMoveMode() != null) {
                    remark.setSdMoveMode(bean.getSdMoveMode());
                }
                if (bean.getCloudStorage() != null) {
                    remark.setCloudStorage(bean.getCloudStorage());
                }
                if (bean.getCloudStorageReco() != null) {
                    remark.setCloudStorageReco(bean.getCloudStorageReco());
                }
                // Unlike the fields around it, sdCardReco is copied even when the update's value
                // is null.
                remark.setSdCardReco(bean.getSdCardReco());
                if (bean.getPirSysMode() != null) {
                    remark.setPirSysMode(bean.getPirSysMode());
                }
                if (bean.getPriDevice() != null) {
                    remark.setPriDevice(bean.getPriDevice());
                }
                if (bean.getPirAlert() != null) {
                    remark.setPirAlert(bean.getPirAlert());
                }
                if (bean.getMoveAlert() != null) {
                    remark.setMoveAlert(bean.getMoveAlert());
                }
                if (bean.getSdMoveMode() != null) {
                    remark.setSdMoveMode(bean.getSdMoveMode());
                }
                if (bean.getPirGrade() != null) {
                    remark.setPirGrade(bean.getPirGrade());
                }
                if (bean.getMoveGrade() != null) {
                    remark.setMoveGrade(bean.getMoveGrade());
                }
                // devPower is also copied unconditionally; upData treats -1 as having no power
                // value when deciding the alarm row.
                remark.setDevPower(bean.getDevPower());
                if (bean.getIrLed() != null) {
                    remark.setIrLed(bean.getIrLed());
                }
                if (bean.getLightGrade() != null) {
                    remark.setLightGrade(bean.getLightGrade());
                }
                if (bean.getFixedOptLight() != null) {
                    remark.setFixedOptLight(bean.getFixedOptLight());
                }
                if (bean.getInstLed() != null) {
                    remark.setInstLed(bean.getInstLed());
                }
                if (bean.getLedEI() != null) {
                    remark.setLedEI(bean.getLedEI());
                }
                if (bean.getApStatus() != null) {
                    remark.setApStatus(bean.getApStatus());
                }
                if (bean.getWifiName() != null) {
                    remark.setWifiName(bean.getWifiName());
                }
                if (bean.getRecoVersion() != null) {
                    remark.setRecoVersion(bean.getRecoVersion());
                }
                if (bean.getLedDisp() != null) {
                    remark.setLedDisp(bean.getLedDisp());
                }
                if (bean.getHumanOsd() != null) {
                    remark.setHumanOsd(bean.getHumanOsd());
                }
                if (bean.getBatteryCharing() != null) {
                    remark.setBatteryCharing(bean.getBatteryCharing());
                }
                if (bean.getTracker() != null) {
                    remark.setTracker(bean.getTracker());
                }
                if (bean.getInferModuType() != null) {
                    remark.setInferModuType(bean.getInferModuType());
                }
                // Redraws every row from the merged remark and re-runs the super-resolution check.
                upData();
                break;
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_device_setting;
    }

    /**
     * Sets the page's access level: 0 is full access and attaches every row listener; 1 hides
     * sharing and password and dims the list but changes no listeners; any other value dims the
     * list and detaches the listeners of eleven rows.
     */
    public void hasManager(int has) {
        if (has == 0) {
            rl_password.setVisibility(View.VISIBLE);
            tv_common_tittle.setVisibility(View.VISIBLE);
            ll_device_setting.setAlpha(1);
            rlDeviceManage.setOnClickListener(this);
            rlCloudStorage.setOnClickListener(this);
            rl_AiSuperServer.setOnClickListener(this);
            rlRecordingSettings.setOnClickListener(this);
            rlPoliceSettings.setOnClickListener(this);
            rlInfraredFillLight.setOnClickListener(this);
            llNetworkSwitch.setOnClickListener(this);
            rlPushSetting.setOnClickListener(this);
            rlShareDevice.setOnClickListener(this);
            restartDevice.setOnClickListener(this);
            passwordStatus.setOnClickListener(this);
            switch_lighting_net.setOnClickListener(this);
            rl_sys_mode.setOnClickListener(this);
            switch_lighting.setOnClickListener(this);
            rl_ledDisp.setOnClickListener(this);
            rl_humanOsd.setOnClickListener(this);
            rl_motor.setOnClickListener(this);
            rl_high_setting.setOnClickListener(this);

            // The cloud-storage lookup is skipped for device codes starting with "62"; a null
            // deviceBean still triggers it.
            if (deviceBean == null || TextUtils.isEmpty(deviceBean.getDevicesCode()) || !deviceBean.getDevicesCode().startsWith("62")) {
                settingPresenter.getDevCloudStorage("device-cloud.example", myDeviceBean.getDeviceId());
            }

        } else if (has == 1) {
            // When called from initData for a non-manager, no row listeners were ever attached, so
            // the dimmed rows stay inert.
            rlShareDevice.setVisibility(View.GONE);
            rl_password.setVisibility(View.GONE);
            tv_common_tittle.setVisibility(View.GONE);
            ll_device_setting.setAlpha(0.5f);
        } else {
            // Used with 3 when the remark cannot be parsed; device info, AI service, network,
            // push, share, restart and password keep whatever listeners they already had.
            ll_device_setting.setAlpha(0.5f);
            rlCloudStorage.setOnClickListener(null);
            rlRecordingSettings.setOnClickListener(null);
            rlPoliceSettings.setOnClickListener(null);
            rlInfraredFillLight.setOnClickListener(null);
            switch_lighting_net.setOnClickListener(null);
            rl_sys_mode.setOnClickListener(null);
            switch_lighting.setOnClickListener(null);
            rl_ledDisp.setOnClickListener(null);
            rl_humanOsd.setOnClickListener(null);
            rl_motor.setOnClickListener(null);
            rl_high_setting.setOnClickListener(null);
        }
    }

    @Override
    public void initData() {
        // initData depends on devicePresenter from initListener, so initListener must already have
        // run.
        buildDialog();
        // deviceBean is dereferenced straight away, so the activity needs the "deviceBean" extra
        // that start puts in.
        deviceBean = (DeviceListBean.DeviceDataBean) getIntent().getSerializableExtra("deviceBean");
        myDeviceBean.setDeviceName(deviceBean.getDevicesName());
        myDeviceBean.setDeviceId(deviceBean.getDevicesCode());
        myDeviceBean.setStatus(deviceBean.getDevicesStates());
        myDeviceBean.setBackgroundImage(deviceBean.getDevicesImg());
        myDeviceBean.setBatteryLevel(deviceBean.getBattery());
        // Loads the per-user settings list, which comes back as action 108 and fills the push and
        // password states.
        devicePresenter.getSettingList(Config.getToken(), deviceBean.getDevicesCode());
        //管理员
        if (Config.getUserid().equals(deviceBean.getDevicesManageId())) {
            //分享设备
            hasManager(0);
            // The signed-in user is the device's manager, so full access is given at once.
            rlShareDevice.setVisibility(View.VISIBLE);
        } else {
            // Other users wait for this permission lookup; the action-120 branch then calls
            // hasManager(0) or hasManager(1).
            devicePresenter.getSettingByUser(Config.getToken(), deviceBean.getDevicesCode(), "设备管理权限");
            rlShareDevice.setVisibility(View.GONE);
        }
        if (null != deviceBean.getDevicesName()) {
            tv_device_manage.setText(deviceBean.getDevicesName());
        }
        // Fetches the device record, whose remark comes back as action 104 and drives upData.
        devicePresenter.getDeviceByCode(Config.getToken(), deviceBean.getDevicesCode());
    }

    /**
     * Must be registered in initListener, before the activity starts, because
     * registerForActivityResult may only be called before then.
     */
    private ActivityResultLauncher launcher;

    @Override
    public void initListener() {
        // Both presenters take this activity as their callback target, so their results come back
        // through onHttpSuccess and onHttpError.
        devicePresenter = new DevicePresenter(this);
        settingPresenter = new SettingPresenter(this);
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // The sub-page marks what it returns with flag extras: "r" for a new
                        // remark, "d" for a new device record, "ds" for new settings; several can
                        // come back at once.
                        if (result.getResultCode() == RESULT_OK) {
                            Intent mIntent = result.getData();
                            String r = mIntent.getStringExtra("r");
                            String d = mIntent.getStringExtra("d");
                            String ds = mIntent.getStringExtra("ds");
                            // A returned remark replaces the whole field, not only the changed
                            // parts, then upData redraws.
                            if (!TextUtils.isEmpty(r)) {
                                DeviceRemarkBean data = (DeviceRemarkBean) mIntent.getSerializableExtra("remark");
                                if (null != data) {
                                    remark = data;
                                    upData();
                                }
                            }
                            // Only the name is copied into myDeviceBean; its id and other fields
                            // keep the values set in initData.
                            if (!TextUtils.isEmpty(d)) {
                                DeviceListBean.DeviceDataBean devices = (DeviceListBean.DeviceDataBean) mIntent.getSerializableExtra("devices");
                                if (null != devices) {
                                    deviceBean = devices;
                                    myDeviceBean.setDeviceName(deviceBean.getDevicesName());
                                    if (null != deviceBean.getDevicesName()) {
                                        tv_device_manage.setText(deviceBean.getDevicesName());
                                    }
                                    // Passes the change back to the screen that started this one,
                                    // so it can refresh its device list.
                                    setResult(RESULT_OK);
                                }
                            }
                            // Returned settings replace deviceSettingBean and refresh only the
                            // push and password rows.
                            if (!TextUtils.isEmpty(ds)) {
                                DeviceSettingBean data = (DeviceSettingBean) mIntent.getSerializableExtra("deviceSetting");
                                if (null != data) {
                                    deviceSettingBean = data;
                                    upSetData();
                                }
                            }
                        } else if (result.getResultCode() == 358) {
                            // A sub-page result code of 358 asks for the super-resolution state to
                            // be checked again.
                            upAirData();
                        }
                    }
                });
    }

    @Override
    public void initView() {
        rlDeviceManage = findView(R.id.rl_device_manage);
        rlCloudStorage = findView(R.id.rl_cloud_storage);
        rlRecordingSettings = findView(R.id.rl_recording_settings);
        rlPoliceSettings = findView(R.id.rl_police_settings);
        rlInfraredFillLight = findView(R.id.rl_infrared_fill_light);
        tvInfraredFillLight = findView(R.id.tv_infrared_fill_light);
        llNetworkSwitch = findView(R.id.ll_network_switch);
        rlPushSetting = findView(R.id.rl_push_setting);
        rlShareDevice = findView(R.id.rl_share_device);
        restartDevice = findView(R.id.restart_device);
        passwordStatus = findView(R.id.password_status);
        ivPushSettingStatus = findView(R.id.iv_push_setting_status);
        ivWifiName = findView(R.id.iv_wifiname);
        switch_lighting = findView(R.id.switch_lighting);
        rl_lighting = findView(R.id.rl_lighting);
        rl_password = findView(R.id.rl_password);
        tv_common_tittle = findView(R.id.tv_common_tittle);

        tv_cloud_storage_status = findView(R.id.tv_cloud_storage_status);

        switch_lighting_net = findView(R.id.switch_lighting_net);
        rl_lighting_net = findView(R.id.rl_lighting_net);
        rl_sys_mode = findView(R.id.rl_sys_mode);
        tv_sys_mode_status = findView(R.id.tv_sys_mode_status);
        ll_device_setting = findView(R.id.ll_device_setting);
        tv_device_manage = findView(R.id.tv_device_manage);
        rl_ledDisp = findView(R.id.rl_ledDisp);
        tv_ledDisp = findView(R.id.tv_ledDisp);
        rl_AiSuperServer = findView(R.id.rl_AiSuperServer);
        tv_AiSuperServer_status = findView(R.id.tv_AiSuperServer_status);

        findViewById(R.id.closeWebview).setOnClickListener(this);
        rl_humanOsd = findView(R.id.rl_humanOsd);
        rl_high_setting = findView(R.id.rl_high_setting);
        rl_motor = findView(R.id.rl_motor);
        // Uses a colour resource from another library's R class rather than this app's.
        setColorBar(com.welnolor.sdk.R.color.white);
    }


    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view, int postion) {
        // Drops the click when Config.notDoubleChickS() returns false.
        if (!Config.notDoubleChickS()) return;
        switch (view.getId()) {
            case R.id.rl_device_manage:
                // Opens the device info page with the current remark and device record; a rename
                // returns through launcher with the "d" flag.
                Intent intent = new Intent(getActivity(), DeviceInfoActivity.class);
                intent.putExtra("device", remark);
                intent.putExtra("devices", deviceBean);
                launcher.launch(intent);
                break;
            case R.id.rl_cloud_storage:
                // Devices whose code starts with "62" get a toast instead of the cloud-storage
                // page.
                if (deviceBean != null && !TextUtils.isEmpty(deviceBean.getDevicesCode()) &&
                        deviceBean.getDevicesCode().startsWith("62")) {
                    showToast(getString(R.string.index_devStore));
                    return;
                }
                Intent intent1 = new Intent();
                // Goes by the status label text set in the action-203 branch: the opened label
                // leads to the storage page, any other text to the purchase page.
                if (tv_cloud_storage_status.getText().equals(getResources().getString(R.string.deviceInfo_haveOpened))) {
                    intent1.putExtra("device", deviceBean);
                    intent1.setClass(mContext, CloudStorageActivity.class);
                } else {
                    intent1.putExtra("device", deviceBean);
                    intent1.setClass(mContext, PurchaseCloudActivity.class);
                }
                startActivity(intent1);
                break;
            case R.id.rl_recording_settings:
                Intent intent2 = new Intent(getActivity(), RecordingSettingsActivity.class);
                intent2.putExtra("device", remark);
                intent2.putExtra("devicesCode", myDeviceBean.getDeviceId());
                launcher.launch(intent2);
                break;
            case R.id.rl_police_settings:
                Intent intent4 = new Intent(getActivity(), AlarmSettingsActivity.class);
                intent4.putExtra("remark", remark);
                intent4.putExtra("deviceSettingBean", deviceSettingBean);
                intent4.putExtra("devicesCode", myDeviceBean.getDeviceId());
                intent4.putExtra("devicesType", deviceBean.getDevicesType());
                intent4.putExtra("date", date);
                launcher.launch(intent4);
                break;
            case R.id.rl_infrared_fill_light:
                Intent intent5 = new Intent(getActivity(), InfraredLightActivity.class);
                // The webrtc IR page is used only when the stream type contains "webrtc" and the
                // remark has irLighting; otherwise the classic infrared page opens.
                if (remark != null && remark.getLiveStrInterType() != null &&
                        remark.getLiveStrInterType().contains("webrtc") && remark.getIrLighting() != null) {
                    intent5 = new Intent(getActivity(), IrLightWebRtcActivity.class);
                }
                intent5.putExtra("device", remark);
                intent5.putExtra("devicesCode", myDeviceBean.getDeviceId());
                launcher.launch(intent5);
                break;
            case R.id.rl_push_setting:
                Intent intent6 = new Intent(getActivity(), NotificationSettingsActivity.class);
                intent6.putExtra("deviceSettingBean", deviceSettingBean);
                intent6.putExtra("devicesCode", myDeviceBean.getDeviceId());
                launcher.launch(intent6);
                break;
            case R.id.rl_ledDisp:
                // Without a remark the picker is not shown; upData shows this row only when
                // ledDisp is non-null.
                if (remark == null) return;
                List<CustomPickerDialog.Item> timeList = new ArrayList<>();
                timeList.add(new CustomPickerDialog.Item("0", "12"));
                timeList.add(new CustomPickerDialog.Item("1", "24"));
                // A stored "12" preselects the first wheel item, and any other value preselects
                // the second.
                showPickerDialog(timeList, remark.getLedDisp().equals("12") ? 0 : 1);
                break;
            case R.id.rl_humanOsd:
                Intent osdIntent = new Intent(mContext, HumanOsdSettingsActivity.class);
                osdIntent.putExtra("device", remark);
                osdIntent.putExtra("devicesCode", myDeviceBean.getDeviceId());
                launcher.launch(osdIntent);
                break;
            case R.id.ll_network_switch:
                NetworkChangeActivity.start(this, myDeviceBean);
                break;
            case R.id.rl_motor:
                Intent motorIntent = new Intent(mContext, MotorWebRtcActivity.class);
                motorIntent.putExtra("device", remark);
                motorIntent.putExtra("devicesCode", myDeviceBean.getDeviceId());
                launcher.launch(motorIntent);
                break;
            case R.id.rl_high_setting:
                Intent setIntent = new Intent(mContext, HighSettingWebRtcActivity.class);
                setIntent.putExtra("device", remark);
                setIntent.putExtra("devicesCode", myDeviceBean.getDeviceId());
                launcher.launch(setIntent);
                break;
            case R.id.rl_sys_mode:
                showSysDialog();
                break;

            case R.id.password_status:
                showPasswordDialog();
                break;

            case R.id.rl_share_device:
                ShareDeviceActivity.start(this, myDeviceBean);
                break;

            case R.id.switch_lighting:
                // Sends 1 when the switch reads unchecked at click time and 0 otherwise; upData
                // later sets the switch from remark.ledEI.
                setType(220, !switch_lighting.isChecked() ? 1 : 0);
                break;
            case R.id.switch_lighting_net:
                // Same inverted-state rule as the switch above, sent as type 210 under "instLed".
                setType(210, !switch_lighting_net.isChecked() ? 1 : 0);
                break;
            case R.id.restart_device:
                showBack();
                break;
            case R.id.closeWebview:
                finish();
                break;
            case R.id.rl_AiSuperServer:
                // Same "62" prefix guard as the cloud-storage row.
                if (deviceBean != null && !TextUtils.isEmpty(deviceBean.getDevicesCode()) &&
                        deviceBean.getDevicesCode().startsWith("62")) {
                    showToast(getString(R.string.index_devStore));
                    return;
                }
                Intent intent3 = new Intent();
                // Checks whether the opened string starts with the current label, which holds when
                // showAir set that exact text; this leads to the order details page, otherwise to
                // the purchase page.
                if (getResources().getString(R.string.deviceInfo_haveOpened).startsWith(tv_AiSuperServer_status.getText().toString())) {
                    intent3.putExtra("device", deviceBean);
                    intent3.setClass(mContext, AirOrderDetailsActivity.class);
                } else {
                    intent3.putExtra("device", deviceBean);
                    intent3.setClass(mContext, PurchaseSuperResolutionActivity.class);
                }
                startActivity(intent3);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once shut down, the executor rejects new work; upAirData's try/catch around execute
        // absorbs the rejection.
        if (!airExecutor.isShutdown()) {
            airExecutor.shutdown();
        }
    }

    @Override
    public void onHttpError(int action, String error_code, Object object) {
        super.onHttpError(action, error_code, object);
        hideLoading();
        // Action 111 is the permission-dependent request, so its failure is reported as a missing
        // permission.
        if (action == 111) {
            ToaskUtil.show(this, this.getString(R.string.index_doPermission));
        }
    }

    @Override
    public void onHttpSuccess(int action, Message message) {
        super.onHttpSuccess(action, message);
        hideLoading();
        // Action 104 carries the device record; its remark is a JSON string parsed into
        // DeviceRemarkBean.
        if (action == 104) {
            DeviceSettingDataBean dataBean = (DeviceSettingDataBean) message.obj;
            if (dataBean != null && dataBean.getCode() == 200 && dataBean.getData() != null) {
                String remarks = dataBean.getData().getRemark();
                // Gson returns null for an empty or null string, which leads into the branch
                // below.
                this.remark = new Gson().fromJson(remarks, DeviceRemarkBean.class);
                if (remark == null) {
                    ToaskUtil.show(this, getString(R.string.NAX_text_283));
                    // Without a remark the page cannot tell which rows apply, so most row
                    // listeners are removed.
                    hasManager(3);
                    return;
                }
                upData();
            } else {
                ToaskUtil.show(this, getString(R.string.devOffline));
            }
        } else if (action == 108) {
            // The setting list is stored even when the code is not 200, but upSetData runs only on
            // a 200 with data.
            deviceSettingBean = (DeviceSettingBean) message.obj;
            if (deviceSettingBean != null && deviceSettingBean.getCode() == 200 && deviceSettingBean.getData() != null) {
                upSetData();
            } else {
                ToaskUtil.show(this, getString(R.string.devOffline));
            }
        } else if (action == 203) {
            // Sets the cloud-storage status label and the expiry text stored in date.
            CloudStorageBean cloudStorageBean = (CloudStorageBean) message.obj;
            if (cloudStorageBean != null && cloudStorageBean.getCode() == 200) {
                CloudStorageBean.CloudBean data = cloudStorageBean.getData();
                // For "62" devices the row is hidden instead of labelled.
                if (deviceBean != null && !TextUtils.isEmpty(deviceBean.getDevicesCode()) &&
                        deviceBean.getDevicesCode().startsWith("62")) {
                    rlCloudStorage.setVisibility(View.GONE);
                } else {
                    // data is used without a null check, so a 200 response needs a data object.
                    if (data.getIsOpen() == 1) {
                        tv_cloud_storage_status.setText(getResources().getString(R.string.deviceInfo_haveOpened));
                        // When cloud storage is open on the server but the remark reports it
                        // missing or "0", a type-221 command with value 1 is sent.
                        if (remark != null && (remark.getCloudStorage() == null || remark.getCloudStorage().equals("0"))) {
                            setType(221, 1);
                        }
                    } else {
                        tv_cloud_storage_status.setText(getResources().getString(R.string.deviceInfo_notOpened));
                    }
                }
                // The expiry text is computed only for devices whose code does not start with
                // "62", so for those devices date stays null.
                if (deviceBean == null || TextUtils.isEmpty(deviceBean.getDevicesCode()) ||
                        !deviceBean.getDevicesCode().startsWith("62")) {
                    // An end time of 0, or a Utils.DayDff result that is not positive, gives the
                    // NAX_text_67 string; a positive result is formatted into view_video_ap_24.
                    if (data.getEndTime() == 0) {
                        date = getResources().getString(R.string.NAX_text_67);
                    } else if (Utils.DayDff(System.currentTimeMillis(), data.getEndTime()) > 0) {
                        date = String.format(getResources().getString(R.string.view_video_ap_24), Utils.DayDff(System.currentTimeMillis(), data.getEndTime()));
                    } else {
                        date = getResources().getString(R.string.NAX_text_67);
                    }
                }
            } else {
                ToaskUtil.show(this, getString(R.string.NAX_text_155));
            }
        } else if (action == 114) {
            CommonBean commonBean = (CommonBean) message.obj;
            if (commonBean != null && commonBean.getCode() == 200) {
                // The command was accepted; the progress dialog stays up until an MQTT update
                // event or action 102 dismisses it.
                showProgressDialog(getString(R.string.view_video_ap_45));
            } else {
                ToaskUtil.show(this, getString(R.string.NAX_text_155));
            }
        } else if (action == 111) {
            CommonBean commonBean = (CommonBean) message.obj;
            if (commonBean != null && commonBean.getCode() == 200) {
                // After a successful change the settings list is reloaded, so the push and
                // password rows show the new state.
                devicePresenter.getSettingList(Config.getToken(), this.deviceBean.getDevicesCode());
            } else if (commonBean != null && !TextUtils.isEmpty(commonBean.getMessage())) {
                showToast(commonBean.getMessage());
            }
        } else if (action == 120) {
            DeviceSettingDataBean dataBean = (DeviceSettingDataBean) message.obj;
            if (dataBean != null && dataBean.getCode() == 200 && dataBean.getData() != null) {
                String data = dataBean.getData().getSettingParam();
                // A setting parameter of "1" or "true" grants full access; any other value, or a
                // failed response, gives the limited view.
                if (data != null && (data.equals("1") || data.equals("true"))) {
                    hasManager(0);
                } else {
                    hasManager(1);
                }
            } else {
                hasManager(1);
            }
        } else if (action == 358) {
            DevSerBean devSerBean = (DevSerBean) message.obj;
            // No service record clears the cached end time, so the next upAirData queries the
            // server again.
            if (null == devSerBean.getData()) {
                isOpenAiSuperServer = false;
                SharedPreUtil.saveString(this, "aiSuperServerDevEndTimeSp" + deviceBean.getDevicesCode(), "");
            } else {
                long t = System.currentTimeMillis();
                // Open means the end time is later than now; only a future end time is cached
                // under the per-device key, so an expired one is cleared.
                isOpenAiSuperServer = devSerBean.getData().getEndTime() > t;
                if (devSerBean.getData().getEndTime() > t) {
                    SharedPreUtil.saveString(this, "aiSuperServerDevEndTimeSp" + deviceBean.getDevicesCode(),
                            devSerBean.getData().getEndTime() + "");
                } else {
                    SharedPreUtil.saveString(this, "aiSuperServerDevEndTimeSp" + deviceBean.getDevicesCode(),
                            "");
                }
            }
            showAir();
        } else if (action == 102) {
            dismissProgressDialog();
            CommonBean commonBean = (CommonBean) message.obj;
            if (commonBean != null && commonBean.getCode() == 200) {
                // Posts a device-update event and closes the page after a successful response.
                EventBus.getDefault().post(new AnyEventType("event_device_update", 0, ""));
                finish();
            } else {
                ToaskUtil.show(mContext, getString(R.string.NAX_text_150));
            }

        }
    }


    /**
     * Turns an optional remark string into an int, giving -1 for null, empty or non-numeric input:
     * "3" gives 3 and "abc" gives -1. The alarm-row rule in upData relies on -1 lying outside
     * every accepted range.
     */
    private int parseRemarkInt(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Sends a setting command over MQTT: the type goes under "code" and the value
     * under the field that belongs to that type.
     */
    public void setType(int type, int value) {
        // The JSON holds "code" plus one value key chosen by type: 220 ledEI, 210 instLed, 299
        // reboot, 212 pirSysMode, 221 cloudStorage, 228 ledDisp. Any other type sends "code"
        // alone.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", type);
            if (type == 220) {
                jsonObject.put("ledEI", value);
            } else if (type == 210) {
                jsonObject.put("instLed", value);
            } else if (type == 299) {
                jsonObject.put("reboot", value);
            } else if (type == 212) {
                jsonObject.put("pirSysMode", value);
            } else if (type == 221) {
                jsonObject.put("cloudStorage", value);
            } else if (type == 228) {
                jsonObject.put("ledDisp", value);
            }
            // The device's reply is not handled here; the new state comes back as an MQTT update
            // event or an action-114 result.
            devicePresenter.apiMqttSendSetting(Config.getToken(), myDeviceBean.getDeviceId(), jsonObject.toString());
        } catch (JSONException e) {
            // JSONObject.put throws only for invalid numbers or a null key, so this rethrow is not
            // expected with int values.
            throw new RuntimeException(e);
        }
    }

    /**
     * The picker reports the chosen item's text, and the listener turns it into the 12 or 24 value
     * for type 228.
     */
    private void showPickerDialog(List<CustomPickerDialog.Item> dataList, int position) {
        CustomPickerDialog.OnItemSelectedListener listener = new CustomPickerDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String text, String value) {
                // Item text "0" sends 12 and "1" sends 24, for example choosing the second item
                // sends {"code":228,"ledDisp":24}.
                if (text.equals("0") || text.equals("1")) {
                    int pos = text.equals("0") ? 12 : 24;
                    setType(228, pos);
                }
            }
        };

        CustomPickerDialog pickerDialog = new CustomPickerDialog(mContext, dataList, listener);
        pickerDialog.show();
        // The current item is set after show(), once the dialog exists on screen.
        pickerDialog.setWheelPickerCurrentItem(position);
    }

    /**
     * Decides whether the super-resolution row appears and what it reads, in three stages: a
     * resolution test on the UI thread, an optional native check on airExecutor, then display and
     * service lookup back on the UI thread.
     */
    public void upAirData() {
        // Without a device code there is no config or cache key, so nothing is checked and the row
        // keeps its current visibility.
        if (deviceBean == null || deviceBean.getDevicesCode() == null) return;
        deviceInfo = ConfigDevice.getDeviceConfig(deviceBean.getDevicesCode());
        // The pixel size first comes from the remark JSON stored inside the device record, not
        // from the remark field.
        if (deviceBean.getRemark() != null) {
            DeviceRemarkBean dataBean = new Gson().fromJson(deviceBean.getRemark(), DeviceRemarkBean.class);
            if (dataBean != null && dataBean.getCamPixelX() != 0) {
                deviceInfo.put("video_send_width", dataBean.getCamPixelX());
            }
            if (dataBean != null && dataBean.getCamPixelY() != 0) {
                deviceInfo.put("video_send_height", dataBean.getCamPixelY());
            }
            if (dataBean != null && dataBean.getLiveStrInterType() != null && dataBean.getLiveStrInterType().contains("webrtc")) {
                deviceInfo.put("liveStrInterType", dataBean.getLiveStrInterType());
            }
        }
        // The device record's own pixel size overrides the remark values; its height is applied
        // only when its width is non-zero.
        if (deviceBean.getCamPixelX() != 0) {
            deviceInfo.put("video_send_width", deviceBean.getCamPixelX());
            if (deviceBean.getCamPixelY() != 0) {
                deviceInfo.put("video_send_height", deviceBean.getCamPixelY());
            }
        }
        if (deviceInfo != null) {
            // Only 640x480 and 640x360 qualify, for example width 640 with height 360 makes the
            // device a candidate.
            if (deviceInfo.get("video_send_width") != null && deviceInfo.get("video_send_height") != null) {
                isAiSuperModeDevice = isAiSuperModeDevice((Integer) deviceInfo.get("video_send_width"), (Integer) deviceInfo.get("video_send_height"));
            }
            // Any stored stream type key rules the device out, even one that passed the resolution
            // test.
            if (deviceInfo.containsKey("liveStrInterType")) {
                isAiSuperModeDevice = false;
            }
        }
        // Devices whose code starts with "62" are never candidates.
        if (deviceBean.getDevicesCode().startsWith("62")) {
            isAiSuperModeDevice = false;
        }
        // Values are copied to finals so the background task does not read fields that a later
        // upData could change.
        final boolean aiCandidate = isAiSuperModeDevice;
        final Object widthOb = deviceInfo != null ? deviceInfo.get("video_send_width") : null;
        final Object heightOb = deviceInfo != null ? deviceInfo.get("video_send_height") : null;
        final String devCode = deviceBean.getDevicesCode();
        try {
            airExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean aiMode = aiCandidate;
                    if (aiCandidate) {
                        if (widthOb instanceof Integer && heightOb instanceof Integer) {
                            Integer videoSendWidth = (Integer) widthOb;
                            Integer videoSendHeight = (Integer) heightOb;
                            // A cached true skips the native check; a cached false does not, so
                            // the check runs again on each call until it succeeds.
                            boolean mode = SharedPreUtil.getBoolean(getActivity(), "aiSuperServerDevMODE" + devCode, false);
                            if (mode) {
                                aiMode = true;
                            } else {
                                // The native check's result is cached under a per-device key for
                                // the next call.
                                aiMode = NaxPlayer.getInstance().isNativeAiSr(videoSendWidth, videoSendHeight, Config.NativeLibPath);
                                SharedPreUtil.saveBoolean(getActivity(), "aiSuperServerDevMODE" + devCode, aiMode);
                            }
                        }
                    }
                    final boolean aiResult = aiMode;
                    // Views and the flag fields are changed on the UI thread only.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isAiSuperModeDevice = aiResult;
                            if (isAiSuperModeDevice) {
                                // A cached future end time is shown as opened without a network
                                // call; a past, empty or unreadable one is cleared and queried
                                // through getDevSer, whose result comes back as action 358.
                                String time = SharedPreUtil.getString(getActivity(), "aiSuperServerDevEndTimeSp" + deviceBean.getDevicesCode(), "");
                                if (!TextUtils.isEmpty(time)) {
                                    try {
                                        long longTime = Long.parseLong(time);
                                        long t = System.currentTimeMillis();
                                        isOpenAiSuperServer = longTime > t;
                                        if (!isOpenAiSuperServer) {
                                            SharedPreUtil.saveString(getActivity(), "aiSuperServerDevEndTimeSp" + deviceBean.getDevicesCode(), "");
                                            getDevSer();
                                        } else {
                                            showAir();
                                        }
                                    } catch (Exception e) {
                                        SharedPreUtil.saveString(getActivity(), "aiSuperServerDevEndTimeSp" + deviceBean.getDevicesCode(), "");
                                        getDevSer();
                                    }
                                } else {
                                    getDevSer();
                                }
                                // The row is shown even before the service query returns; its
                                // status text is set later by showAir.
                                rl_AiSuperServer.setVisibility(View.VISIBLE);
                            } else {
                                rl_AiSuperServer.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * The answer arrives as action 358 and ends in showAir.
     */
    private void getDevSer() {
        devicePresenter.getDevSer(Config.getToken(), deviceBean.getDevicesCode(), "");
    }

    /**
     * Reads only isOpenAiSuperServer, so that flag must be set before this is called.
     */
    private void showAir() {
        tv_AiSuperServer_status.setText(isOpenAiSuperServer ? getResources().getString(R.string.deviceInfo_haveOpened) :
                getResources().getString(R.string.deviceInfo_notOpened));
    }

    /**
     * Redraws every row from remark; with a null remark no row changes, but the super-resolution
     * check still runs.
     */
    public void upData() {
        if (remark != null) {
            boolean isUpSuperServer = false;
            // Devices whose code starts with "62" never show the cloud-storage row.
            if (deviceBean != null && !TextUtils.isEmpty(deviceBean.getDevicesCode()) &&
                    deviceBean.getDevicesCode().startsWith("62")) {
                isUpSuperServer = true;
            }
            if (isUpSuperServer) {
                rlCloudStorage.setVisibility(View.GONE);
            } else if (remark.getCloudStorage() == null) {
                rlCloudStorage.setVisibility(View.GONE);
            } else {
                rlCloudStorage.setVisibility(View.VISIBLE);
                // Each redraw with a cloud-storage field repeats the cloud lookup, so every MQTT
                // update for such a device triggers one.
                settingPresenter.getDevCloudStorage("device-cloud.example", myDeviceBean.getDeviceId());
            }


            // pirSysMode "0" shows powerSupply, "1" shows deepSleep and any other value shows
            // lowPowerLongConnect.
            if (remark.getPirSysMode() == null) {
                rl_sys_mode.setVisibility(View.GONE);
            } else {
                rl_sys_mode.setVisibility(View.VISIBLE);
                if (remark.getPirSysMode().equals("0")) {
                    tv_sys_mode_status.setText(getString(R.string.deviceInfo_powerSupply));
                } else if (remark.getPirSysMode().equals("1")) {
                    tv_sys_mode_status.setText(getString(R.string.deviceInfo_deepSleep));
                } else {
                    tv_sys_mode_status.setText(getString(R.string.deviceInfo_lowPowerLongConnect));
                }

                // An open mode dialog is refreshed too; Integer.parseInt here expects a numeric
                // mode string.
                if (setSysModeDialog != null && setSysModeDialog.isShowing()) {
                    setSysModeDialog.upData(Integer.parseInt(remark.getPirSysMode()));
                }
            }

            // && binds tighter than ||, so the row shows for a non-"62" device that has cloud
            // storage, or for any device that has SD capacity.
            if (!isUpSuperServer && remark.getCloudStorage() != null || remark.getSdCapacity() != null) {
                rlRecordingSettings.setVisibility(View.VISIBLE);
            } else {
                rlRecordingSettings.setVisibility(View.GONE);
            }

            // The alarm row shows for pirAlert 0 or 1, moveAlert 0 to 7, or any devPower other
            // than -1; with pirAlert null, moveAlert "8" and devPower -1 it is hidden.
            int pirAlertValue = parseRemarkInt(remark.getPirAlert());
            int moveAlertValue = parseRemarkInt(remark.getMoveAlert());
            boolean hasPowerAlert = pirAlertValue == 0 || pirAlertValue == 1
                    || moveAlertValue >= 0 && moveAlertValue <= 7
                    || remark.getDevPower() != -1;
            if (hasPowerAlert) {
                rlPoliceSettings.setVisibility(View.VISIBLE);
            } else {
                rlPoliceSettings.setVisibility(View.GONE);
            }

            if (remark.getIrLed() == null) {
                rlInfraredFillLight.setVisibility(View.GONE);
            } else {
                rlInfraredFillLight.setVisibility(View.VISIBLE);
            }

            if (remark.getLedEI() == null) {
                rl_lighting.setVisibility(View.GONE);
                switch_lighting.setChecked(false);
            } else {
                rl_lighting.setVisibility(View.VISIBLE);

                switch_lighting.setChecked(remark.getLedEI().equals("1"));
            }

            // For webrtc devices the IR row follows irLighting first and irLed second, and the row
            // title changes to match.
            if (remark.getLiveStrInterType() != null && remark.getLiveStrInterType().contains("webrtc")) {

                if (remark.getIrLighting() != null) {
                    rlInfraredFillLight.setVisibility(View.VISIBLE);
                    tvInfraredFillLight.setText(R.string.NAX_text_552);
                } else if (remark.getIrLed() != null) {
                    rlInfraredFillLight.setVisibility(View.VISIBLE);
                    tvInfraredFillLight.setText(R.string.setTing_IrLed);
                } else {
                    rlInfraredFillLight.setVisibility(View.GONE);
                }
                // AI module settings count only with a tracker value other than null or "-1" and
                // non-null aiModuSupport and inferModuType.
                boolean hasAiModuType = !(remark.getTracker() == null ||
                        "-1".equals(remark.getTracker()) ||
                        remark.getAiModuSupport() == null ||
                        remark.getInferModuType() == null);
                if ((remark.getSetTimeZone() != null) || (remark.getSetSpkVol() != null) || hasAiModuType) {
                    rl_high_setting.setVisibility(View.VISIBLE);
                } else {
                    rl_high_setting.setVisibility(View.GONE);
                }
                // Webrtc devices never show the alarm row, overriding the choice made above.
                rlPoliceSettings.setVisibility(View.GONE);
            }

            if (remark.getInstLed() == null) {
                rl_lighting_net.setVisibility(View.GONE);
            } else {
                rl_lighting_net.setVisibility(View.VISIBLE);
                switch_lighting_net.setChecked(remark.getInstLed().equals("1"));
            }

            remark.getRf433Dev();

            // An apStatus of "1" shows the AP-mode label in place of the Wi-Fi name, and a missing
            // name shows an empty label.
            if (remark.getApStatus() != null && remark.getApStatus().equals("1")) {
                ivWifiName.setText(getResources().getString(R.string.setTing_APmode));
            } else {
                if (remark.getWifiName() == null) {
                    ivWifiName.setText("");
                } else {
                    ivWifiName.setText(remark.getWifiName());
                }
            }
            if (remark.getLedDisp() == null) {
                rl_ledDisp.setVisibility(View.GONE);
            } else {
                rl_ledDisp.setVisibility(View.VISIBLE);
                // The raw ledDisp value is shown, for example "24".
                tv_ledDisp.setText(remark.getLedDisp());
            }
            if (remark.getHumanOsd() == null) {
                rl_humanOsd.setVisibility(View.GONE);
            } else {
                rl_humanOsd.setVisibility(View.VISIBLE);
            }
            if (remark.getMotorCruis() == null) {
                rl_motor.setVisibility(View.GONE);
            } else {
                rl_motor.setVisibility(View.VISIBLE);
            }
        }
        // Runs on every redraw, including each live update, so the super-resolution state is
        // re-checked each time.
        upAirData();
    }

    /**
     * Only the two 640-wide sizes qualify, 640x480 and 640x360, so 1280x720 returns false.
     */
    private boolean isAiSuperModeDevice(int videoSendWidth, int videoSendHeight) {
        return (videoSendWidth == 640 && videoSendHeight == 480) ||
                (videoSendWidth == 640 && videoSendHeight == 360);
    }

    /**
     * Walks the settings list and uses two entries by their settingType literals: the first sets
     * the push status text and the second the password switch and passId.
     */
    public void upSetData() {
        if (deviceSettingBean != null && deviceSettingBean.getData() != null) {
            for (DeviceSettingBean.DeviceDataBean bean : deviceSettingBean.getData()) {
                // getSettingType() is dereferenced, so each entry needs a non-null type.
                if (bean.getSettingType().equals("app推送")) {
                    if (bean.isAlert()) {
                        ivPushSettingStatus.setText(getResources().getString(R.string.open));
                    } else {
                        ivPushSettingStatus.setText(getResources().getString(R.string.close));
                    }
                } else if (bean.getSettingType().equals("设置密码")) {
                    // Saved for paramSettingModify in showPasswordDialog; it stays null until this
                    // entry has been seen.
                    passId = bean.getId();
                    if (bean.isAlert()) {
                        passwordStatus.setChecked(true);
                    } else {
                        passwordStatus.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * The dialog is created once, but its confirm listener is set again on every opening.
     */
    private void showSysDialog() {
        if (setSysModeDialog == null) {
            setSysModeDialog = new SetSysModeDialog(this, 0);
        }
        // Confirming shows the loading indicator and sends the chosen mode as type 212.
        setSysModeDialog.setOnConfirmListener(new SetSysModeDialog.OnConfirmListener() {
            @Override
            public void onConfirm(int pos) {
                showLoading();
                setType(212, pos);
            }
        });
        setSysModeDialog.show();
        // The current remark is passed after show(), so the dialog starts on the device's present
        // mode.
        setSysModeDialog.setSysDeviceMode(remark);
    }

    /**
     * Restart confirmation; a new dialog is built on each click and the old reference is dropped.
     */
    private void showBack() {
        tipHomeCommonDialog = new TipHomeCommonDialog(this, "14");
        tipHomeCommonDialog.show();
        Window dialogWindow = tipHomeCommonDialog.getWindow();
        Objects.requireNonNull(dialogWindow);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitting the content.
        dialogWindow.setLayout(-1, -2);
        tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
        tipHomeCommonDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        tipHomeCommonDialog.setCanceledOnTouchOutside(false);
        tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
            @Override
            public void clickCancel() {
                tipHomeCommonDialog.cancel();
            }

            @Override
            public void clickRight() {
                // Confirming sends {"code":299,"reboot":1}.
                setType(299, 1);
            }
        });
    }

    /**
     * Password prompt; submitting the entered code changes the password setting on the server, and
     * the action-111 result reloads the settings.
     */
    private void showPasswordDialog() {
        final PasswordDialog dialog = new PasswordDialog(this);
        dialog.setPasswordOld("123456");
        dialog.getPayViewPass()
                .setRandomNumber(false)
                .setPayClickListener(new PasswordView.OnPayClickListener() {
                    @Override
                    public void onPassFinish(String passContent) {
                    }

                    @Override
                    public void onSubmit(String passContent) {
                        // Sends 1 when the switch reads unchecked at submit time and 0 otherwise,
                        // along with passId from upSetData.
                        int i = !passwordStatus.isChecked() ? 1 : 0;
                        devicePresenter.paramSettingModify(Config.getToken(), passId, i, passContent, deviceBean.getDevicesCode());
                        dialog.dismiss();
                    }

                    @Override
                    public void onClose() {
                        dialog.dismiss();
                    }
                });
    }
}
