/*
 * Shows a device's name, type, code and firmware version, and offers renaming, copying the code, a
 * firmware check and removal. initView binds the views. initData fills them from two extras: a
 * remark under "device" and device data under "devices". Requests go through DevicePresenter, and
 * results return in onHttpSuccess by action number. A successful action 103 hands the renamed
 * device back through setResult. A successful action 102 posts an update event and returns to
 * MainActivity.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DeviceBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.DeviceVersionBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.db.MyDbHelper;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout closeWebview;
    private TextView deviceNameTV;
    private TextView deviceTypeTV;
    private TextView deviceNoTV;
    private TextView deviceUpdateTV;
    public DevicePresenter devicePresenter;
    /**
     * Only its version string is shown; nothing else from the remark is used here.
     */
    private DeviceRemarkBean remark;
    /**
     * Kept from the action 107 response so the update screen receives it.
     */
    private DeviceVersionBean version;
    private DeviceListBean.DeviceDataBean devices;
    /**
     * Local copy built from the device extra; setType takes the device id from it. Its fields stay
     * unset when no device extra is given.
     */
    private final DeviceBean myDeviceBean = new DeviceBean();
    private LinearLayout deviceNameLL;
    private LinearLayout deviceNoLL;

    private Button deleteDevice;

    /**
     * Holds the typed name until action 103 succeeds, because that response is not used for the
     * name.
     */
    private String deviceNameInputString;

    private TipHomeCommonDialog tipHomeCommonDialog;

    @Override
    public void initData() {

        // Relies on initView having bound the text views first.
        Intent intent = getIntent();
        remark = (DeviceRemarkBean) intent.getSerializableExtra("device");
        devices = (DeviceListBean.DeviceDataBean) intent.getSerializableExtra("devices");
        if(devices != null) {
            deviceNameTV.setText(devices.getDevicesName());
            deviceTypeTV.setText(devices.getDevicesType());
            deviceNoTV.setText(devices.getDevicesCode());

            myDeviceBean.setDeviceName(devices.getDevicesName());
            myDeviceBean.setDeviceId(devices.getDevicesCode());
            myDeviceBean.setStatus(devices.getDevicesStates());
            myDeviceBean.setBackgroundImage(devices.getDevicesImg());
            myDeviceBean.setBatteryLevel(devices.getBattery());
        }
        if(remark != null) {
            deviceUpdateTV.setText(remark.getVersion());
        }
    }

    @Override
    public void initListener() {
        devicePresenter = new DevicePresenter(DeviceInfoActivity.this);
    }

    @Override
    public void initView() {
        closeWebview = findView(R.id.closeWebview);
        deviceNameLL = findViewById(R.id.ll_device_name);
        deviceNameTV = findViewById(R.id.tv_device_name);
        deviceTypeTV = findViewById(R.id.tv_device_type);
        deviceNoTV = findViewById(R.id.tv_device_no);
        deviceNoLL = findViewById(R.id.ll_device_no);
        deviceUpdateTV = findViewById(R.id.tv_device_update);
        deleteDevice = findView(R.id.delete_device);
        deviceNameLL.setOnClickListener(this);
        deviceNoLL.setOnClickListener(this);
        deviceUpdateTV.setOnClickListener(this);
        closeWebview.setOnClickListener(this);
        deleteDevice.setOnClickListener(this);
        findViewById(R.id.iv_device_no).setOnClickListener(this);

        setColorBar(com.welnolor.sdk.R.color.white);
    }

    /**
     * Puts the text on the clipboard as a plain-text clip labelled "label", replacing the current
     * clip.
     */
    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v, int position) {
        switch (v.getId()) {
            case R.id.closeWebview:
                finish();
                break;
            case R.id.ll_device_name:
                showCustomDialog(this, deviceNameTV.getText().toString());
                break;
            case R.id.ll_device_no:
                // Copies silently. The icon below copies the same text and also shows a toast.
                copyToClipboard(deviceNoTV.getText().toString());

                break;
            case R.id.tv_device_update:
                devicePresenter.getNewVersion(Config.getToken(), devices.getDevicesCode());
                break;
            case R.id.delete_device:
                // Config.notDoubleChick gates repeated taps so one tap opens one confirmation
                // dialog.
                if (Config.notDoubleChick()) delete(devices);
                break;
            case R.id.iv_device_no:
                copyToClipboard(deviceNoTV.getText().toString());
                showToast(getString(R.string.NAX_text_94));
                break;
            default:
                break;
        }
    }

    private void delete(DeviceListBean.DeviceDataBean devices) {


        // The positive button carries the cancel label and does nothing. The negative button
        // carries the confirm label and runs the removal.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.setTing_Remove));
        builder.setMessage(getResources().getString(R.string.setTing_confirmRemove));
        builder.setPositiveButton(getResources().getString(R.string.cancel), (dialog, which) -> {
        });
        builder.setNegativeButton(getResources().getString(R.string.confirm), (dialog, which) -> {
            // The local record is deleted first, whatever the outcome of the server requests that
            // follow.
            MyDbHelper.delIpcByid(devices.getDevicesCode());

            try{
                // Only the device's manager sends the MQTT unbinding command. Any exception here
                // is swallowed, so the server unbind still goes out.
                if(Config.getUserid().equals(devices.getDevicesManageId())){
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("code", 222);
                        jsonObject.put("unbinding", 0);
                    } catch (JSONException e) {
                        // A JSON error returns from the whole click handler, so the unbind request
                        // and the progress dialog are skipped as well.
                        return;
                    }
                    devicePresenter.apiMqttSendSetting(Config.getToken(), devices.getDevicesCode(), jsonObject.toString());
                }

            } catch (Exception ignored){
            }


            // The unbind request uses the token stored in shared preferences under "tocket" and
            // the device's id, not its code.
            devicePresenter.unbindDevices(SharedPreUtil.getString("tocket", ""), devices.getId());


            // This dialog is closed by action 102 or by an MQTT update event.
            showProgressDialog(getString(R.string.view_video_ap_45));
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false); // 点击外部区域不关闭，默认true
        dialog.show();
    }

    @Override
    public void onHttpError(int action, String msg, Object obj) {
        super.onHttpError(action, msg, obj);
        // Failures of actions 103 and 107 share one toast. Other failures get only the base
        // handling.
        switch (action) {
            case 103:
            case 107:
                ToaskUtil.show(this, getString(R.string.view_video_ap_46));
                break;
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_device_info;
    }

    @Override
    public void onHttpSuccess(int action, Message msg) {
        super.onHttpSuccess(action, msg);
        CommonBean commonBean;
        switch (action) {
            case 103: {
                commonBean = (CommonBean) msg.obj;
                // The new name is applied to the label and the device only when the response code
                // is 200.
                if(commonBean != null && 200 == commonBean.getCode()){
                    deviceNameTV.setText(deviceNameInputString);
                    devices.setDevicesName(deviceNameInputString);
                    Intent intent = new Intent();
                    // The caller receives a "d" marker and the device with its updated name.
                    intent.putExtra("d", "d");
                    intent.putExtra("devices", devices);

                    setResult(RESULT_OK,intent);
                }
            }
            break;
            case 107: {
                version = (DeviceVersionBean) msg.obj;

                if (version != null) {
                    if (200 == version.getCode()) {
                        // A 200 response must carry data, because isUpdate is read without a null
                        // check.
                        if (version.getData().isUpdate()) {
                            showBack();
                        } else {
                            ToaskUtil.show(this, getString(R.string.setTing_newest));
                        }
                    }
                }
            }

            break;
            case 114:
                commonBean = (CommonBean) msg.obj;
                // Shows a toast when the response is missing or its code is not 200.
                if (commonBean == null || commonBean.getCode() != 200) {
                    ToaskUtil.show(this, getString(R.string.NAX_text_155));
                }
                break;
            case 102:
                // Example: code 200 posts event_device_update with id 0, then opens MainActivity
                // with CLEAR_TOP and SINGLE_TOP, reusing that instance and closing the screens
                // above it. Any other result shows a failure toast.
                dismissProgressDialog();
                commonBean = (CommonBean) msg.obj;
                if (commonBean != null && commonBean.getCode() == 200) {
                    EventBus.getDefault().post(new AnyEventType("event_device_update",0,""));
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    ToaskUtil.show(mContext, getString(R.string.NAX_text_150));
                }
        }
    }

    @Override
    public void EventBus(AnyEventType eventType) {
        super.EventBus(eventType);
        // Events with a null payload are ignored.
        if (eventType.getObj() == null) {
            return;
        }
        switch (eventType.getCmd()) {
            case "event_mqttUpdateDevInfo"://接收到mqtt的指令操作
                // Any device's update closes the dialog; the device code is not checked here.
                dismissProgressDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Only code 299 adds a "reboot" field. The command targets myDeviceBean's id, and JSON errors
     * are rethrown unchecked.
     */
    public void setType(int code, int cid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            if(code == 299){
                jsonObject.put("reboot", cid);
            }
            devicePresenter.apiMqttSendSetting(Config.getToken(), myDeviceBean.getDeviceId(), jsonObject.toString());

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void showBack() {
        tipHomeCommonDialog = new TipHomeCommonDialog(this, "15");
        tipHomeCommonDialog.show();
        // The window exists only after show(); requireNonNull throws if it is missing. The dialog
        // is then stretched to full width, centred and given a transparent background.
        Objects.requireNonNull(tipHomeCommonDialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
                Intent intent = new Intent();
                // The update screen receives both the version response and the device.
                intent.putExtra("device", version);
                intent.putExtra("devices", devices);
                intent.setClass(mContext, DeviceUpdateMdfActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Inflates the rename layout, prefills the current name and wires two buttons. Cancel only
     * dismisses. Confirm sends the typed text as entered and dismisses at once, without waiting
     * for action 103.
     */
    public void showCustomDialog(Context context, String currentName) {
        // 加载自定义布局
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_device_name_update, null);

        // 获取控件
        EditText deviceNameInput = dialogView.findViewById(R.id.device_name_input);
        TextView cancelButton = dialogView.findViewById(R.id.cancel_button);
        TextView confirmButton = dialogView.findViewById(R.id.confirm_button);

        // 创建Dialog
        Dialog dialog = new Dialog(context);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);

        // 设置设备名称
        deviceNameInput.setText(currentName);

        // 取消按钮点击事件
        cancelButton.setOnClickListener(v -> dialog.dismiss());

        // 确定按钮点击事件
        confirmButton.setOnClickListener(v -> {
            // Stored before the request so action 103 can apply it when the server confirms.
            deviceNameInputString = deviceNameInput.getText().toString();
            devicePresenter.reNameDevice(Config.getToken(), devices.getDevicesCode(), deviceNameInputString);
            dialog.dismiss();
        });

        dialog.show();
    }
}
