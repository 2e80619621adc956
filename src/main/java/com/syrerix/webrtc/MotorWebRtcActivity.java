/*
 * Shows a settings screen for two values of a DeviceRemarkBean: motorCruis, chosen from a
 * two-option dialog, and motorSelfVal, triggered after a confirmation dialog. Each choice goes
 * through setType as a JSON setting command sent by DevicePresenter, and a progress dialog stays
 * open until the reply. A matching event_mqttUpdateDevInfo event copies the reported values into
 * the bean and calls upData. upData shows or hides each row and refreshes the activity result that
 * carries the bean. initView must run before initData, because upData writes to the row views.
 */
package com.syrerix.webrtc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerix.activity.BaseActivity;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class MotorWebRtcActivity extends BaseActivity implements View.OnClickListener {
    public DevicePresenter devicePresenter;
    /**
     * Settings bean read from the "device" extra, updated in place by push events and returned as
     * the "remark" result extra.
     */
    private DeviceRemarkBean remark;
    /**
     * Used both to address outgoing settings and to filter incoming update events.
     */
    private String devicesCode;
    /**
     * Created once and reused, so each upData call overwrites the same extras before setResult.
     */
    private Intent intentResult;
    private TipHomeCommonDialog tipHomeCommonDialog;
    private TextView tv_motor_switch;
    private TextView tv_motor_calibration;
    private RelativeLayout rl_motor_switch;
    private RelativeLayout rl_motor_calibration;





    /**
     * 显示电机对话框
     */
    private void showMotorDialog() {
        if (remark == null || remark.getMotorCruis() == null) {
            ToaskUtil.show(this, getString(R.string.NAX_text_283));
            return;
        }
        String name = getString(R.string.NAX_text_491);
        int value = Integer.parseInt(remark.getMotorCruis());
        // Two options only: level 1 preselects NAX_text_507, and any other value preselects
        // NAX_text_504.
        List<String> boolValueList = Arrays.asList(getString(R.string.NAX_text_504), getString(R.string.NAX_text_507));
        String currentValue = value == 1 ? getString(R.string.NAX_text_507) : getString(R.string.NAX_text_504);
        DynamicSelectionWebRtcDialog dialog = new DynamicSelectionWebRtcDialog(
                this, true, name, boolValueList, currentValue, new DynamicSelectionWebRtcDialog.OnSelectedListener() {
            @Override
            public void onSelected(String value) {
                // Only the NAX_text_507 label sends 1; any other choice sends 0, posted as
                // {"code":252,"motorCruis":0}.
                int intValue = 0;
                if (Objects.equals(value, MotorWebRtcActivity.this.getString(R.string.NAX_text_507))){
                    intValue = 1;
                }else {
                    intValue = 0;
                }
                setType(252, intValue);
            }
        });
        dialog.show();
    }

    private void upData() {
        // Only a missing bean closes the screen; a missing field just hides its row.
        if (remark == null) {
            ToaskUtil.show(this, getString(R.string.NAX_text_283));
            finish();
            return;
        }
        // The motorCruis row is shown only when the bean has a value; "1" displays NAX_text_507
        // and anything else displays NAX_text_504.
        if (remark.getMotorCruis() != null) {
            rl_motor_switch.setVisibility(View.VISIBLE);
            int property = Integer.parseInt(remark.getMotorCruis());
            if (property == 1) {
                tv_motor_switch.setText(getString(R.string.NAX_text_507));
            } else {
                tv_motor_switch.setText(getString(R.string.NAX_text_504));
            }

        } else {
            rl_motor_switch.setVisibility(View.GONE);
        }
        // Only the visibility of the calibration row follows motorSelfVal; no text is set on it.
        if (remark.getMotorSelfVal() != null) {
            rl_motor_calibration.setVisibility(View.VISIBLE);
        } else {
            rl_motor_calibration.setVisibility(View.GONE);
        }
        // Refreshing the result on every update means the caller gets the latest bean however the
        // screen is closed.
        if (intentResult == null) {
            intentResult = new Intent();
        }
        intentResult.putExtra("r", "r");
        intentResult.putExtra("remark", remark);
        setResult(RESULT_OK, intentResult);
    }

    @Override
    public void EventBus(AnyEventType event) {
        super.EventBus(event);
        if (event.getObj() == null) return;
        switch (event.getCmd()) {
            case "event_mqttUpdateDevInfo":
                // This runs before the device check, so an update from any device closes the
                // progress dialog opened by setType.
                dismissProgressDialog();
                WebSocketBean webSocketBean = (WebSocketBean) event.getObj();
                if (!webSocketBean.getDevicesCode().equals(devicesCode) || remark == null) return;
                // Each field is copied only when present, so an update that omits one keeps the
                // stored value and its row.
                if (webSocketBean.getMotorCruis() != null) {
                    remark.setMotorCruis(webSocketBean.getMotorCruis());
                }
                if (webSocketBean.getMotorSelfVal() != null) {
                    remark.setMotorSelfVal(webSocketBean.getMotorSelfVal());
                }
                upData();
                break;
            case "event_loading_timeout":
                // The toast appears only for a timeout whose msg_id is 30000; events with a null
                // object never get here.
                if (event.msg_id == 30000) {
                    ToaskUtil.show(this, getString(R.string.view_video_ap_46));
                }
                break;
        }
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        remark = (DeviceRemarkBean) intent.getSerializableExtra("device");
        devicesCode = (String) intent.getSerializableExtra("devicesCode");
        upData();
    }

    @Override
    public void initListener() {
        devicePresenter = new DevicePresenter(this);
    }

    @Override
    public void initView() {

        tv_motor_switch = findViewById(R.id.tv_motor_switch);
        tv_motor_calibration = findViewById(R.id.tv_motor_calibration);
        rl_motor_switch = findViewById(R.id.rl_motor_switch);
        rl_motor_calibration = findViewById(R.id.rl_motor_calibration);
        rl_motor_switch.setOnClickListener(MotorWebRtcActivity.this);
        rl_motor_calibration.setOnClickListener(MotorWebRtcActivity.this);
        //关闭
        findViewById(R.id.closeWebview).setOnClickListener(MotorWebRtcActivity.this);
        setColorBar(com.welnolor.sdk.R.color.white);
    }
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v, int id) {
        // Dispatches on the view's own id; the id parameter is not read.
        switch (v.getId()) {
            // 电机
            case R.id.rl_motor_switch:
                if (remark == null) return;
                showMotorDialog();
                break;
            case R.id.rl_motor_calibration:
                if (remark == null) return;
                // motorSelfVal is checked again here, so a click without a value does nothing.
                if (remark.getMotorSelfVal() != null) {
                    // Only clickRight sends the command; cancelling sends nothing and leaves the
                    // progress dialog closed.
                    tipHomeCommonDialog = new TipHomeCommonDialog(mContext, "29");
                    tipHomeCommonDialog.show();
                    tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
                        @Override
                        public void clickRight() {
                            // Always sends 1, posted as {"code":253,"motorSelfVal":1}.
                            setType(253, 1);
                        }

                        @Override
                        public void clickCancel() {

                        }
                    });
                }
                break;
            // 关闭
            case R.id.closeWebview:
                finish();
                break;
        }
    }


    public void setType(int code, int value) {
        // Stays open until an event_mqttUpdateDevInfo event dismisses it.
        showProgressDialog(getString(R.string.view_video_ap_45));
        JSONObject rootObject = new JSONObject();
        try {
            rootObject.put("code", code);
            // Codes 252 and 253 each add their field; any other code is sent with "code" alone.
            // Sending depends on devicePresenter having been set in initListener.
            if (code == 252) {
                rootObject.put("motorCruis", value);
            } else if (code == 253) {
                rootObject.put("motorSelfVal", value);
            }
            String valuePost = rootObject.toString();
            devicePresenter.apiMqttSendSetting(Config.getToken(), devicesCode, valuePost);
        } catch (Exception e) {
            return;
        }
    }


    @Override
    public int getLayoutRes() {
        return R.layout.activity_motor_webrtc;
    }
}
