/*
 * Shows a settings screen for two values of a DeviceRemarkBean: the irLighting level, picked from
 * a four-option dialog, and the camInvertedDev switch. The bean and device code come from intent
 * extras in initData. Each user choice goes through setType as a JSON setting command sent by
 * DevicePresenter, and a progress dialog stays open until the reply. The reply arrives as an
 * event_mqttUpdateDevInfo event, which copies the new values into the bean and calls upData to
 * redraw the screen and refresh the activity result. initView must run before initData, because
 * upData writes to the views that initView looks up.
 */
package com.syrerix.webrtc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syrerix.activity.BaseActivity;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.view.MySwitch;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class IrLightWebRtcActivity extends BaseActivity  implements View.OnClickListener {
    public DevicePresenter devicePresenter;
    /**
     * Settings bean read from the "device" extra, updated in place by push events and returned to
     * the caller as the "remark" result extra.
     */
    private DeviceRemarkBean remark;
    /**
     * Used both to address outgoing settings and to filter incoming update events.
     */
    private String            devicesCode;
    /**
     * Created once and reused, so each upData call overwrites the same extras before setResult.
     */
    private Intent intentResult;
    private MySwitch switch_cam_inverted;
    private TextView infraredTV;


    /**
     * 显示红外灯对话框
     */
    private void showInfraredLightDialog() {
        if (remark == null || remark.getIrLighting() == null) {
            ToaskUtil.show(this, getString(R.string.NAX_text_283));
            return;
        }
        String name = getString(R.string.NAX_text_404);
        int value = Integer.parseInt(remark.getIrLighting());
        // Option order follows the levels 0 to 3: NAX_text_400, native_irled, NAX_text_401,
        // NAX_text_402.
        List<String> boolValueList = Arrays.asList(getString(R.string.NAX_text_400), getString(R.string.native_irled), getString(R.string.NAX_text_401),getString(R.string.NAX_text_402));
        // Any stored level outside 1 to 3 falls back to NAX_text_400; for example, "2" preselects
        // NAX_text_401.
        String currentValue = value == 1 ? getString(R.string.native_irled) : value == 2 ? getString(R.string.NAX_text_401) : value == 3 ? getString(R.string.NAX_text_402): getString(R.string.NAX_text_400);
        DynamicSelectionWebRtcDialog dialog = new DynamicSelectionWebRtcDialog(
                this, true, name, boolValueList, currentValue, new DynamicSelectionWebRtcDialog.OnSelectedListener() {
            @Override
            public void onSelected(String value) {
                // Maps the chosen label back to its level by string equality, and an unmatched
                // label sends 0. Picking NAX_text_402 calls setType(243, 3), which posts
                // {"code":243,"irLighting":3}.
                int intValue = 0;
                if (Objects.equals(value, IrLightWebRtcActivity.this.getString(R.string.native_irled))){
                    intValue = 1;
                } else if (Objects.equals(value, IrLightWebRtcActivity.this.getString(R.string.NAX_text_401))){
                    intValue = 2;
                }else if (Objects.equals(value, IrLightWebRtcActivity.this.getString(R.string.NAX_text_402))){
                    intValue = 3;
                }else {
                    intValue = 0;
                }
                setType(243, intValue);
            }
        });
        dialog.show();
    }


    private void upData() {
        // Without a bean or a level there is nothing to show, so the screen closes.
        if (remark == null || remark.getIrLighting() == null){
            ToaskUtil.show(this, getString(R.string.NAX_text_283));
            finish();
            return;
        }


        int property = Integer.parseInt(remark.getIrLighting());
        if (property == 1) {
            infraredTV.setText(getString(R.string.native_irled));
        } else if (property == 2) {
            infraredTV.setText(getString(R.string.NAX_text_401));
        } else if (property == 3){
            infraredTV.setText(getString(R.string.NAX_text_402));
        }else {
            infraredTV.setText(getString(R.string.NAX_text_400));
        }



        // 可反转~~~~~
        findViewById(R.id.rl_cam_inverted).setVisibility(remark.getCamInvertedDev() == null ? View.GONE : View.VISIBLE);
        // The switch is on only when camInvertedDev equals "1"; a null value leaves it off and
        // hides the row.
        boolean onParam = remark.getCamInvertedDev() != null && remark.getCamInvertedDev().equals("1");
        switch_cam_inverted.setChecked(onParam);

        if (intentResult == null) {
            intentResult = new Intent();
        }
        // Refreshing the result on every update means the caller gets the latest bean however the
        // screen is closed.
        intentResult.putExtra("r", "r");
        intentResult.putExtra("remark", remark);
        setResult(RESULT_OK, intentResult);
    }

    @Override
    public void EventBus(AnyEventType event) {
        super.EventBus(event);
        // Events with a null object are dropped, timeout events included.
        if (event.getObj() == null) return;
        switch (event.getCmd()) {
            case "event_mqttUpdateDevInfo":
                // This runs before the device check, so an update from any device closes the
                // progress dialog opened by setType.
                dismissProgressDialog();
                WebSocketBean webSocketBean = (WebSocketBean) event.getObj();
                if (!webSocketBean.getDevicesCode().equals(devicesCode) || remark == null) return;
                remark.setIrLighting(webSocketBean.getIrLighting());
                // camInvertedDev is copied only when present, so an update without it keeps the
                // earlier value.
                if (webSocketBean.getCamInvertedDev() != null){ remark.setCamInvertedDev(webSocketBean.getCamInvertedDev());}
                upData();
                break;
            case "event_loading_timeout":
                // The toast appears only for a timeout whose msg_id is 30000.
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
        infraredTV = findViewById(R.id.tv_infrared);
        View rlDeviceInfrared = findViewById(R.id.rl_infrared);
        rlDeviceInfrared.setOnClickListener(IrLightWebRtcActivity.this);
        findViewById(R.id.closeWebview).setOnClickListener(IrLightWebRtcActivity.this);
        TextView titleTv = findViewById(R.id.appname_title);
        titleTv.setText(R.string.NAX_text_519);
        switch_cam_inverted = findViewById(R.id.switch_cam_inverted);
        switch_cam_inverted.setOnClickListener(IrLightWebRtcActivity.this);
        setColorBar(com.welnolor.sdk.R.color.white);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v, int id) {
        // Dispatches on the view's own id; the id parameter is not read.
        switch (v.getId()) {
            // 红外灯
            case R.id.rl_infrared:
                if (remark == null) return;
                showInfraredLightDialog();
                break;
            // 关闭
            case R.id.closeWebview:
                finish();
                break;
            // 可反转开关
            case R.id.switch_cam_inverted:
                if (remark == null) return;
                // Flips the switch locally and sends 1 if it is now checked, otherwise 0. The next
                // matching update resets the switch from the reported camInvertedDev.
                switch_cam_inverted.setChecked(!switch_cam_inverted.isChecked());
                setType(256, switch_cam_inverted.isChecked() ? 1 : 0);
                break;
        }
    }

    public void setType(int code, int value) {
        showProgressDialog(getString(R.string.view_video_ap_45));
        JSONObject rootObject = new JSONObject();
        // The payload always carries "code"; only code 243 adds irLighting and only 256 adds
        // camInvertedDev. Sending depends on devicePresenter having been set in initListener.
        try {
            rootObject.put("code", code);
            if (code == 243){
                rootObject.put("irLighting", value);
            }
            if (code == 256){
                rootObject.put("camInvertedDev", value);
            }
            String valuePost = rootObject.toString();
            devicePresenter.apiMqttSendSetting(Config.getToken(), devicesCode, valuePost);
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_infrared_light;
    }
}
