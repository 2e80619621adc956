/*
 * Shows a device's PIR system mode and lets the user pick a new one, then waits for the device to
 * confirm it. initData reads the device remark and code from the launching Intent and draws the
 * mode label. Tapping the motion-detection row opens a picker with the values 0, 1 and 2, and the
 * choice goes through setType to the presenter as a command-212 JSON payload. A progress dialog
 * stays up until an event_mqttUpdateDevInfo event arrives, which refreshes the stored mode and
 * redraws the label. setType depends on devicePresenter, which only initListener creates.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.dialog.CustomPickerDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceModeSettingsActivity extends BaseActivity implements View.OnClickListener{


    private TextView tv_sys_mode_name;
    private RelativeLayout rl_motion_detection;

    public DevicePresenter devicePresenter;
    /**
     * Holds the mode that upData displays, and is updated in place by incoming device events.
     */
    private DeviceRemarkBean remark;

    /**
     * Addresses outgoing commands and filters incoming events, so only this device's updates
     * change the screen.
     */
    private String devicesCode;

    private void showPickerDialog(List<CustomPickerDialog.Item> items) {
        CustomPickerDialog.OnItemSelectedListener listener = new CustomPickerDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String value, String text) {
                // value is the picked item's id string. Choosing "1", for example, sends a payload
                // with code 212 and pirSysMode 1.
                setType(212, Integer.parseInt(value));
            }

        };

        CustomPickerDialog pickerDialog = new CustomPickerDialog(mContext, items, listener);
        pickerDialog.show();

    }

    @Override
    public void EventBus(AnyEventType event) {
        super.EventBus(event);

        // Events without an object are dropped here, including timeout events, before the command
        // is examined.
        if (event.getObj() == null) return;
        switch (event.getCmd()) {

            case "event_loading_timeout":
                // Only msg_id 30000 shows the toast, and any other timeout is ignored.
                if (event.msg_id == 30000) {
                    ToaskUtil.show(this, getString(R.string.view_video_ap_46));
                }
                break;
            case "event_mqttUpdateDevInfo":
                // The dialog is dismissed before the device check below, so an update for any
                // device closes it.
                dismissProgressDialog();
                WebSocketBean webSocketBean = (WebSocketBean) event.getObj();
                if (!webSocketBean.getDevicesCode().equals(devicesCode)) return;
                // A null mode in the event leaves the stored mode unchanged, but the label is
                // still redrawn.
                if (webSocketBean.getPirSysMode() != null) remark.setPirSysMode(webSocketBean.getPirSysMode());
                upData();

                break;


        }
    }

    @Override
    public void initData() {
        Intent it = getIntent();
        remark = (DeviceRemarkBean) it.getSerializableExtra("remark");
        devicesCode = (String) it.getSerializableExtra("devicesCode");
        upData();

    }

    @Override
    public void initListener() {
        devicePresenter = new DevicePresenter(this);

    }

    @Override
    public void initView() {

        tv_sys_mode_name = findView(R.id.tv_sys_mode_name);
        rl_motion_detection = findView(R.id.rl_motion_detection);


        rl_motion_detection.setOnClickListener(this);
        findViewById(R.id.closeWebview).setOnClickListener(this);

        setColorBar(com.welnolor.sdk.R.color.white);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_sys_mode_settings;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view, int position) {
        switch (view.getId()){
            case R.id.closeWebview:
                finish();
                break;
            case R.id.rl_motion_detection:
                List<CustomPickerDialog.Item> items = new ArrayList<>();
                // The ids 0, 1 and 2 line up with the branches in upData, so the picked entry and
                // the shown label use the same string.
                items.add(new CustomPickerDialog.Item("0", getString(R.string.deviceInfo_powerSupply)));
                items.add(new CustomPickerDialog.Item("1", getString(R.string.deviceInfo_deepSleep)));
                items.add(new CustomPickerDialog.Item("2", getString(R.string.deviceInfo_lowPowerLongConnect)));
                showPickerDialog(items);
                break;

        }
    }

    @Override
    public void onHttpError(int what, String errMsg, Object obj) {
        super.onHttpError(what, errMsg, obj);
    }

    @Override
    public void onHttpSuccess(int what, Message msg) {
        super.onHttpSuccess(what, msg);

        switch (what){
            case 114:
                CommonBean com = (CommonBean) msg.obj;
                // A 114 response is only logged, and only when the body is present with code 200.
                if(null != com && com.getCode() == 200){
                    LogUtil.e("-----------------");
                }
                break;



        }

    }

    public void setType(int code, int pirSysMode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            // pirSysMode is added only for code 212, so any other code sends a payload with just
            // "code".
            if(code == 212){
                jsonObject.put("pirSysMode", pirSysMode);
            }
            devicePresenter.apiMqttSendSetting(Config.getToken(), devicesCode, jsonObject.toString());
            // The dialog opens after the request is issued and closes only when a device update
            // event arrives.
            showProgressDialog(getString(R.string.view_video_ap_45));
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so a failure here ends the click
            // handling with an exception.
            throw new RuntimeException(e);
        }
    }

    /*
    0(省电模式)、1(深度睡眠模式)、2(低功耗长连接模式)
     */
    public void upData(){

        // "0" and "1" get their own labels, and any other value, such as "2" or "5", shows the
        // long-connection label.
        if(remark.getPirSysMode().equals("0")){
            tv_sys_mode_name.setText(getString(R.string.deviceInfo_powerSupply));
        }else if(remark.getPirSysMode().equals("1")){
            tv_sys_mode_name.setText(getString(R.string.deviceInfo_deepSleep));
        }else{
            tv_sys_mode_name.setText(getString(R.string.deviceInfo_lowPowerLongConnect));
        }
    }
}
