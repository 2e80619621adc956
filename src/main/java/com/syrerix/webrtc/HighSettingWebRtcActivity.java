/*
 * Screen for a device's advanced settings. It reads a DeviceRemarkBean and a device code from the
 * launching intent, then shows or hides the speaker-volume and time rows according to which remark
 * fields are non-null. Its dialogs send JSON setting commands through DevicePresenter. Replies
 * arrive as "event_mqttUpdateDevInfo" events; those for this device merge non-null fields into
 * remark, dismiss the progress dialog and redraw. Each redraw also stores remark in the result
 * intent with RESULT_OK, so the caller gets the current bean back.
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

/**
 * 高级设置（WebRTC）
 */
public class HighSettingWebRtcActivity extends BaseActivity implements View.OnClickListener {
    public DevicePresenter devicePresenter;
    private String devicesCode;
    private DeviceRemarkBean remark;
    private TipHomeCommonDialog tipHomeCommonDialog;
    /**
     * Reused across redraws, so each putExtra replaces the previous remark.
     */
    private Intent intentResult;

    private TextView tv_basic_setting_header;
    private RelativeLayout rl_setSpkVol;
    private TextView tv_setSpkVol;
    private RelativeLayout rl_time;
    private RelativeLayout rl_time_zone;
    private TextView tv_time_zone;
    private TextView tv_time_1;

    private void showInfraredLightDialog() {
        if (remark == null || remark.getIrLighting() == null) {
            ToaskUtil.show(this, getString(R.string.NAX_text_283));
            return;
        }
        String title = getString(R.string.NAX_text_404);
        int cur = Integer.parseInt(remark.getIrLighting());
        List<String> options = Arrays.asList(getString(R.string.NAX_text_400),
                getString(R.string.native_irled), getString(R.string.NAX_text_401),
                getString(R.string.NAX_text_402));
        // Maps the stored level to an option: 1, 2 and 3 pick the matching entry, and any other
        // number picks the first.
        String selected = cur == 1 ? getString(R.string.native_irled) :
                cur == 2 ? getString(R.string.NAX_text_401) :
                        cur == 3 ? getString(R.string.NAX_text_402) :
                                getString(R.string.NAX_text_400);
        DynamicSelectionWebRtcDialog dialog = new DynamicSelectionWebRtcDialog(this, true, title, options, selected, new DynamicSelectionWebRtcDialog.OnSelectedListener() {
            @Override
            public void onSelected(String selectedOption) {
                // 选择后暂不下发红外灯设置
                if (!Objects.equals(selectedOption, getString(R.string.native_irled))
                        && !Objects.equals(selectedOption, getString(R.string.NAX_text_401))) {
                    Objects.equals(selectedOption, getString(R.string.NAX_text_402));
                }
            }
        }) ;
        dialog.show();
    }

    /**
     * 选择时区
     */
    private void showTimeZoneDialog() {
        // Only the offset text is forwarded and the city name is dropped; code 245 carries it as
        // setTimeZone.
        TimeZoneSelectionWebRtcDialog dialog = new TimeZoneSelectionWebRtcDialog(this, (cityName, offsetText) -> setType(245, offsetText));
        dialog.show();
    }

    /**
     * 设置音量
     */
    private void showVolumeDialog() {
        // A missing or non-numeric volume starts the slider at 0; out-of-range numbers are clamped
        // by the dialog.
        int currentVolume = 0;
        if (remark.getSetSpkVol() != null) {
            try {
                currentVolume = Integer.parseInt(remark.getSetSpkVol());
            } catch (NumberFormatException ignore) {
                currentVolume = 0;
            }
        }
        // The lambda's int argument selects the int overload of setType, so the percent goes out
        // as setSpkVol.
        DeviceVolumeWebRtcDialog dialog = new DeviceVolumeWebRtcDialog(this, currentVolume, percent -> setType(251, percent));
        dialog.show();
    }

    private void upData() {
        // Without a remark there is nothing to show, so the screen closes after the toast.
        if (remark == null) {
            ToaskUtil.show(this, getString(R.string.NAX_text_283));
            finish();
            return;
        }
        // Both the section header and the row depend on the volume field, so a device without it
        // shows no basic-setting block.
        if (remark.getSetSpkVol() != null) {
            tv_basic_setting_header.setVisibility(View.VISIBLE);
            rl_setSpkVol.setVisibility(View.VISIBLE);
            // The stored text is shown with a percent sign appended, so "42" becomes 42%.
            tv_setSpkVol.setText(remark.getSetSpkVol() + "%");
        } else {
            tv_basic_setting_header.setVisibility(View.GONE);
            rl_setSpkVol.setVisibility(View.GONE);
        }
        if (remark.getSetTimeZone() != null) {
            rl_time.setVisibility(View.VISIBLE);
            rl_time_zone.setVisibility(View.VISIBLE);
            tv_time_zone.setText(remark.getSetTimeZone());
            tv_time_1.setVisibility(View.VISIBLE);
        } else {
            rl_time.setVisibility(View.GONE);
            rl_time_zone.setVisibility(View.GONE);
            tv_time_1.setVisibility(View.GONE);
        }
        if (intentResult == null) {
            intentResult = new Intent();
        }
        // The result is refreshed on every redraw, so closing without changes still returns
        // RESULT_OK with the current remark.
        intentResult.putExtra("r", "r");
        intentResult.putExtra("remark", this.remark);
        this.setResult(RESULT_OK, intentResult);
    }

    @Override
    public void EventBus(AnyEventType event) {
        super.EventBus(event);
        // Events with no payload are ignored for every command, including timeouts.
        if (event.getObj() == null) return;
        switch (event.getCmd()) {
            case "event_mqttUpdateDevInfo": {
                WebSocketBean bean = (WebSocketBean) event.getObj();
                // Updates for other devices are dropped, and the progress dialog stays up.
                if (!bean.getDevicesCode().equals(devicesCode)) return;
                if (remark == null) return;
                dismissProgressDialog();
                // Only non-null fields overwrite remark, so a partial update keeps earlier values.
                if (bean.getSetTimeZone() != null) remark.setSetTimeZone(bean.getSetTimeZone());
                if (bean.getSetSpkVol() != null) remark.setSetSpkVol(bean.getSetSpkVol());
                if (bean.getTracker() != null) remark.setTracker(bean.getTracker());
                if (bean.getInferModuType() != null) remark.setInferModuType(bean.getInferModuType());
                if (bean.getAiModuDownStat() != null) remark.setAiModuDownStat(bean.getAiModuDownStat());
                upData();
                break;
            }
            case "event_loading_timeout":
                // Only timeout id 30000 shows the toast; other ids pass silently.
                if (event.msg_id == 30000) {
                    ToaskUtil.show(this, getString(R.string.view_video_ap_46));
                }
                break;
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_high_setting_webrtc;
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        // Both extras are read by key. A missing "device" extra leaves remark null, and upData
        // then closes the screen.
        remark = (DeviceRemarkBean) intent.getSerializableExtra("device");
        devicesCode = (String) intent.getSerializableExtra("devicesCode");
        upData();
    }

    @Override
    public void initListener() {
        // setType uses this presenter, so it must exist before any dialog sends a setting.
        devicePresenter = new DevicePresenter(this);
    }

    @Override
    public void initView() {
        rl_setSpkVol = findViewById(R.id.rl_setSpkVol);
        tv_setSpkVol = findViewById(R.id.tv_setSpkVol);
        rl_time_zone = findView(R.id.rl_time_zone);
        tv_time_zone = findView(R.id.tv_time_zone);
        tv_time_1 = findView(R.id.tv_time_1);
        rl_time = findView(R.id.rl_time);
        tv_basic_setting_header = findView(R.id.tv_basic_setting_header);

        findViewById(R.id.closeWebview).setOnClickListener(this);

        rl_setSpkVol.setOnClickListener(this);
        rl_time_zone.setOnClickListener(this);

        setColorBar(com.welnolor.sdk.R.color.white);
        rl_time.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view, int id) {
        // Each row except close acts only when remark exists, since its path reads remark.
        switch (view.getId()) {
            case R.id.closeWebview:
                finish();
                break;
            case R.id.rl_setSpkVol:
                if (remark == null) return;
                showVolumeDialog();
                break;
            case R.id.rl_time:
                if (remark == null) return;
                // The time row asks for confirmation first. Its right-hand button sends
                // TimeZoneSelectionWebRtcDialog.currentSystemDeviceValue with code 245, the same
                // command a zone choice sends.
                if (remark.getSetTimeZone() != null) {
                    /** 设时间 */
                    tipHomeCommonDialog = new TipHomeCommonDialog(mContext, "30");
                    tipHomeCommonDialog.show();
                    tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
                        @Override
                        public void clickRight() {
                            setType(245, TimeZoneSelectionWebRtcDialog.currentSystemDeviceValue());
                        }
                        @Override
                        public void clickCancel() { }
                    });
                }
                break;
            case R.id.rl_time_zone:
                if (remark == null) return;
                showTimeZoneDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the progress dialog, then sends code plus setTimeZone only when type is 245;
     * setType(245, "X") sends code 245 with setTimeZone X. A matching update event dismisses the
     * progress dialog.
     */
    public void setType(int type, String timezone) {
        showProgressDialog(getString(R.string.view_video_ap_45));
        JSONObject object = new JSONObject();
        try {
            object.put("code", type);
            if (type == 245) {
                object.put("setTimeZone", timezone);
            }
            devicePresenter.apiMqttSendSetting(Config.getToken(), devicesCode, object.toString());
        } catch (Exception ignore) {
        }
    }

    /**
     * Int counterpart of the method above: it adds setSpkVol only for type 251, so setType(251,
     * 42) sends code 251 with setSpkVol 42.
     */
    public void setType(int type, int spkVol) {
        showProgressDialog(getString(R.string.view_video_ap_45));
        JSONObject object = new JSONObject();
        try {
            object.put("code", type);
            if (type == 251) {
                object.put("setSpkVol", spkVol);
            }
            devicePresenter.apiMqttSendSetting(Config.getToken(), devicesCode, object.toString());
        } catch (Exception ignore) {
        }
    }
}
