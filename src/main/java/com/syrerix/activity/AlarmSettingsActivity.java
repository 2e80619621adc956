/*
 * Shows and edits a device's alarm settings. It reads the device's current values (`remark`), its
 * setting list, code, type and a date from the launching intent. `upData` decides which rows are
 * visible and what they show. Clicks open picker dialogs, and one shared listener turns the chosen
 * value into a `setType` message or a low-power `settingModify` request, both sent through
 * `devicePresenter`. Pushed updates arrive through `EventBus`, are merged into `remark` and
 * re-rendered, and each render stores `remark` and the setting bean as the activity result.
 * `upData` touches views bound in `initView`, so views must be bound before `initData` runs.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.DeviceSettingBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.view.MySwitch;
import com.syrerix.dialog.CustomPickerDialog;
import com.syrerix.dialog.MotionSensitivityDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报警
 */
public class AlarmSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Rows that `upData` shows or hides; most of them are wired to `onClick` in `initView`.
     */
    private RelativeLayout rl_push_setting, rl_motion_detection, rl_infrared, rl_lighting, rl_lowPower_alert, rl_motion_detection_2, rl_infrared_2, rl_move_lane, rl_lowPower, rl_modelDeteSens;
    /**
     * Text views that show the current value of each row.
     */
    private TextView pushSettingTV, pushSettingDaysTV, motionDetectionTV, infraredTV, tv_lighting, tv_lowPower_alert, tv_motion_detection_2, tv_infrared_2, tv_move_lane, tv_modelDeteSens;
    private MySwitch switchLighting, switch_lowPower;
    /**
     * `lowAlert` and `lowId` come from the low-power entry found in `upSetData`. The low-power
     * switch and picker read them, so they stay null until a matching entry has been seen.
     */
    private String date, lowAlert, lowId;
    private LinearLayout alarmSettingsRL;
    /**
     * Every request this class makes goes through this presenter, so it must exist before any
     * click or render sends one.
     */
    public DevicePresenter devicePresenter;
    /**
     * Filled from the intent and then replaced by each request-code 108 response.
     */
    private DeviceSettingBean deviceSettingBean;
    /**
     * Created once and reused, so repeated `setResult` calls update one intent.
     */
    private Intent intentResult;
    private String devicesCode, devicesType;
    /**
     * Holds the device's current alarm values as strings. It is the source for every row in
     * `upData` and for the initial picker positions, and MQTT updates change it in place.
     */
    private DeviceRemarkBean remark;
    /**
     * Chooses the three-item interval list (1min/3min/5min) instead of the four-item one, and
     * enables the sensitivity row in `upData`.
     */
    private boolean isWebrtc = false;
    /**
     * Highest sensitivity level; `showModelDeteSensDialog` uses it as both the upper bound and the
     * fallback.
     */
    private static final int MODEL_DETE_SENS_MAX = 2;

    @Override
    public int getLayoutRes() {
        // Layout whose ids are looked up in `initView`.
        return R.layout.activity_alarm_settings;
    }

    @Override
    public void initData() {
        // All five extras are read by key; a missing extra leaves its field null.
        Intent intent = getIntent();
        remark = (DeviceRemarkBean) intent.getSerializableExtra("remark");
        deviceSettingBean = (DeviceSettingBean) intent.getSerializableExtra("deviceSettingBean");
        devicesCode = (String) intent.getSerializableExtra("devicesCode");
        date = (String) intent.getSerializableExtra("date");
        devicesType = (String) intent.getSerializableExtra("devicesType");
        // True only when `remark` and its stream type are non-null and the type contains "webrtc";
        // a null `remark` gives false.
        isWebrtc = remark != null && remark.getLiveStrInterType() != null
                && remark.getLiveStrInterType().contains("webrtc");
        // With a null `remark`, `upData` shows a toast and finishes the activity, but the two
        // lines after it still run.
        upData();

        pushSettingDaysTV.setText(date);
        buildDialog();
    }

    @Override
    public void initListener() {
        devicePresenter = new DevicePresenter(this);
    }

    @Override
    public void initView() {
        alarmSettingsRL = (LinearLayout) findViewById(R.id.ll_alarm_settings);

        switchLighting = (MySwitch) findViewById(R.id.switch_lighting);

        pushSettingDaysTV = (TextView) findViewById(R.id.tv_push_setting_days);
        motionDetectionTV = (TextView) findViewById(R.id.tv_motion_detection);
        infraredTV = (TextView) findViewById(R.id.tv_infrared);

        rl_push_setting = (RelativeLayout) findViewById(R.id.rl_push_setting);
        rl_motion_detection = (RelativeLayout) findViewById(R.id.rl_motion_detection);
        rl_infrared = (RelativeLayout) findViewById(R.id.rl_infrared);

        // `findView` is used here without a cast, unlike the `findViewById` calls around it.
        rl_lowPower = findView(R.id.rl_lowPower);
        switch_lowPower = findView(R.id.switch_lowPower);

        rl_lighting = findView(R.id.rl_lighting);
        tv_lighting = findView(R.id.tv_lighting);
        rl_lowPower_alert = findView(R.id.rl_lowPower_alert);
        tv_lowPower_alert = findView(R.id.tv_lowPower_alert);

        rl_motion_detection_2 = (RelativeLayout) findViewById(R.id.rl_motion_detection_2);
        rl_infrared_2 = (RelativeLayout) findViewById(R.id.rl_infrared_2);
        tv_motion_detection_2 = (TextView) findViewById(R.id.tv_motion_detection_2);
        tv_infrared_2 = (TextView) findViewById(R.id.tv_infrared_2);
        rl_move_lane = (RelativeLayout) findViewById(R.id.rl_move_lane);
        tv_move_lane = (TextView) findViewById(R.id.tv_move_lane);
        rl_modelDeteSens = findView(R.id.rl_modelDeteSens);
        tv_modelDeteSens = findView(R.id.tv_modelDeteSens);

        // Every clickable row and both switches report to `onClick`, which dispatches by view id.
        switchLighting.setOnClickListener(this);
        rl_push_setting.setOnClickListener(this);
        rl_infrared.setOnClickListener(this);
        rl_motion_detection.setOnClickListener(this);
        switch_lowPower.setOnClickListener(this);
        rl_lowPower_alert.setOnClickListener(this);
        rl_infrared_2.setOnClickListener(this);
        rl_motion_detection_2.setOnClickListener(this);
        rl_move_lane.setOnClickListener(this);
        rl_modelDeteSens.setOnClickListener(this);
        // The close control simply finishes the activity.
        findViewById(R.id.closeWebview).setOnClickListener(this);
        setColorBar(com.welnolor.sdk.R.color.white);

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v, int position) {

        // Each picker case builds its item list and an initial index from `remark`; the actual
        // change is sent only when an item is chosen.
        switch (v.getId()) {
            case R.id.closeWebview:
                finish();
                break;
            case R.id.rl_push_setting:
                // Opens the cloud purchase screen only for "monitor2" devices whose code is empty
                // or does not start with "62", the same test that makes this row visible in
                // `upData`.
                if (devicesType != null && devicesType.equals("monitor2") && (TextUtils.isEmpty(devicesCode) || !devicesCode.startsWith("62"))) {
                    // A minimal device bean carrying only the code and type is passed on.
                    DeviceListBean.DeviceDataBean bean = new DeviceListBean.DeviceDataBean();
                    bean.setDevicesCode(devicesCode);
                    bean.setDevicesType("monitor2");
                    Intent intent = new Intent(getActivity(), PurchaseCloudActivity.class);
                    intent.putExtra("device", bean);
                    startActivity(intent);
                }
                break;
            case R.id.rl_motion_detection: {
                // Item values are the grade numbers themselves, so the listener forwards them as
                // `setType(206, n)`; the webrtc list has no 30s option.
                List<CustomPickerDialog.Item> items = new ArrayList<>();
                if (isWebrtc) {
                    items.add(new CustomPickerDialog.Item("0", "1min"));
                    items.add(new CustomPickerDialog.Item("1", "3min"));
                    items.add(new CustomPickerDialog.Item("2", "5min"));
                } else {
                    items.add(new CustomPickerDialog.Item("0", "30s"));
                    items.add(new CustomPickerDialog.Item("1", "1min"));
                    items.add(new CustomPickerDialog.Item("2", "3min"));
                    items.add(new CustomPickerDialog.Item("3", "5min"));
                }
                // Grades "0" to "2" select the same index; any other grade selects the last item,
                // e.g. grade "3" gives 2 on webrtc and 3 otherwise.
                int pos = 0;
                    if (remark.getMoveGrade().equals("0"))
                        pos = 0;
                    else if (remark.getMoveGrade().equals("1"))
                        pos = 1;
                    else if (remark.getMoveGrade().equals("2")) {
                        pos = 2;
                    } else {
                        if (isWebrtc) {
                            pos = 2;
                        } else {
                            pos = 3;
                        }
                    }
                showPickerDialog(items, pos);
            }
            break;
            case R.id.rl_move_lane: {
                // The listener sends these values as lane 1 or 2 through `setType(250, …)`.
                List<CustomPickerDialog.Item> items = new ArrayList<>();
                items.add(new CustomPickerDialog.Item("a_leane", getString(R.string.NAX_text_485)));
                items.add(new CustomPickerDialog.Item("b_leane", getString(R.string.NAX_text_486)));
                int pos = 0;
                // A lane of 2 preselects the second item; 1, any other number, null or text that
                // does not parse leaves the first.
                try {
                    int val = Integer.parseInt(remark.getMoveLane());
                    pos = val == 2 ? 1 : 0;
                } catch (Exception e) {
                }
                showPickerDialog(items, pos);
            }
            break;
            case R.id.rl_infrared: {
                List<CustomPickerDialog.Item> items = new ArrayList<>();
                // Values "11" to "17" cannot clash with the other pickers' values; the listener
                // subtracts 10 and sends `setType(205, 1..7)`.
                items.add(new CustomPickerDialog.Item("11", "1"));
                items.add(new CustomPickerDialog.Item("12", "2"));
                items.add(new CustomPickerDialog.Item("13", "3"));
                items.add(new CustomPickerDialog.Item("14", "4"));
                items.add(new CustomPickerDialog.Item("15", "5"));
                items.add(new CustomPickerDialog.Item("16", "6"));
                items.add(new CustomPickerDialog.Item("17", "7"));
                // `moveAlert` "2" to "7" selects the index one lower; "1", "0" or anything else
                // selects the first item.
                int index = 0;
                if (remark.getMoveAlert().equals("2"))
                    index = 1;
                else if (remark.getMoveAlert().equals("3"))
                    index = 2;
                else if (remark.getMoveAlert().equals("4"))
                    index = 3;
                else if (remark.getMoveAlert().equals("5"))
                    index = 4;
                else if (remark.getMoveAlert().equals("6"))
                    index = 5;
                else if (remark.getMoveAlert().equals("7"))
                    index = 6;
                // This is the only picker that passes hint text.
                showPickerDialog(items, index, getString(R.string.NAX_text_553));
            }
            break;
            case R.id.rl_lowPower_alert:
                // Value "7" means a threshold of "20" and "8" means "0"; the listener sends them
                // through `settingModify` rather than `setType`.
                List<CustomPickerDialog.Item> lowPowerItems = new ArrayList<>();
                lowPowerItems.add(new CustomPickerDialog.Item("7", "20"));
                lowPowerItems.add(new CustomPickerDialog.Item("8", "0"));
                // A `lowAlert` that is null or "0" preselects the "0" item; any other value
                // preselects "20".
                int index = 1;
                if(lowAlert != null && !lowAlert.equals("0")){
                    index = 0;
                }
                showPickerDialog(lowPowerItems, index);
                break;
            case R.id.rl_modelDeteSens:
                showModelDeteSensDialog();
                break;
            case R.id.switch_lowPower:

                // `onHttpSuccess` and `onHttpError` both hide this loading indicator.
                showLoading();
                // Sends "0" when the switch reports checked at click time and "1" otherwise, using
                // `lowId` from `upSetData`.
                devicePresenter.settingModify(Config.getToken(),lowId,devicesCode,"1",switch_lowPower.isChecked()?"0":"1",null,null,null);
                break;
            case R.id.rl_infrared_2: {
                // Values "4" to "6" become PIR grades 0 to 2 in the listener.
                List<CustomPickerDialog.Item> items = new ArrayList<>();
                items.add(new CustomPickerDialog.Item("4", getString(R.string.setTing_Low)));
                items.add(new CustomPickerDialog.Item("5", getString(R.string.setTing_middle)));
                items.add(new CustomPickerDialog.Item("6", getString(R.string.setTing_high)));
                // `pirGrade` "0" selects low, "1" selects middle, and anything else selects high.
                int pos = 0;
                if (remark.getPirGrade().equals("0"))
                    pos = 0;
                else if (remark.getPirGrade().equals("1"))
                    pos = 1;
                else
                    pos = 2;
                showPickerDialog(items, pos);
            }
            break;
            case R.id.rl_motion_detection_2: {
                // Same list and mapping as the first interval row; `upData` shows at most one of
                // the two interval rows.
                List<CustomPickerDialog.Item> items = new ArrayList<>();
                if (isWebrtc) {
                    items.add(new CustomPickerDialog.Item("0", "1min"));
                    items.add(new CustomPickerDialog.Item("1", "3min"));
                    items.add(new CustomPickerDialog.Item("2", "5min"));
                } else {
                    items.add(new CustomPickerDialog.Item("0", "30s"));
                    items.add(new CustomPickerDialog.Item("1", "1min"));
                    items.add(new CustomPickerDialog.Item("2", "3min"));
                    items.add(new CustomPickerDialog.Item("3", "5min"));
                }
                // Grades "0" to "2" select the same index; other values select the last item.
                int pos = 0;
                if (remark.getMoveGrade().equals("0"))
                    pos = 0;
                else if (remark.getMoveGrade().equals("1"))
                    pos = 1;
                else if (remark.getMoveGrade().equals("2"))
                    pos = 2;
                else {
                    if (isWebrtc) {
                        pos = 2;
                    } else {
                        pos = 3;
                    }
                }
                showPickerDialog(items, pos);
            }
            break;

            case R.id.switch_lighting:

                showLoading();

                // The PIR field takes precedence over the movement field. A checked switch sends 0
                // and an unchecked one sends 1, and if both fields are null no request is sent.
                if (switchLighting.isChecked()) {
                    if (remark.getPirAlert() != null) {
                        setType(213, 0);
                    } else if (remark.getMoveAlert() != null) {
                        setType(205, 0);
                    }
                } else {
                    if (remark.getPirAlert() != null) {
                        setType(213, 1);
                    } else if (remark.getMoveAlert() != null) {
                        setType(205, 1);
                    }
                }
                break;
        }
    }

    @Override
    public void onHttpError(int requestCode, String errorMsg, Object errorData) {

        super.onHttpError(requestCode, errorMsg, errorData);
        // Every response hides the loading indicator, whatever the request code.
        hideLoading();
        if (!TextUtils.isEmpty(errorMsg)) {
            showToast(errorMsg);
        }
    }

    @Override
    public void onHttpSuccess(int requestCode, Message message) {

        super.onHttpSuccess(requestCode, message);
        hideLoading();
        // Request code 114 only logs on success.
        if (requestCode == 114) {
            CommonBean bean = (CommonBean) message.obj;
            if (bean != null && bean.getCode() == 200) {
                LogUtil.e("-----------------");
            }
        }
        else if (requestCode == 109) {
            CommonBean bean = (CommonBean) message.obj;
            if (bean != null && bean.getCode() == 200) {
                // After a successful modify, the setting list is fetched again so the low-power
                // rows can reflect the change.
                devicePresenter.getSettingList(Config.getToken(), devicesCode);
            } else if (!TextUtils.isEmpty(bean.getMessage())) {
                showToast(bean.getMessage());
            }
        } else if (requestCode == 108) {
            // The field is replaced even when the response is not 200; `upSetData` runs only for a
            // 200 response that has data.
            deviceSettingBean = (DeviceSettingBean) message.obj;
            if (deviceSettingBean != null && deviceSettingBean.getCode() == 200) {
                if (deviceSettingBean.getData() != null) {
                    upSetData();
                }
            }
        }
    }

    @Override
    public void EventBus(AnyEventType event) {
        super.EventBus(event);
        // Events without a payload are ignored before the command is checked.
        if (event.getObj() == null)
            return;
        switch (event.getCmd()) {
            case "event_mqttUpdateDevInfo":
                // Dismisses the progress dialog shown by `setType` before the device-code filter,
                // so an update for any device dismisses it.
                dismissProgressDialog();
                WebSocketBean socketBean = (WebSocketBean) event.getObj();
                // Updates for other devices are dropped.
                if (!socketBean.getDevicesCode().equals(devicesCode))
                    return;
                if (remark == null)
                    return;
                // Fields absent from the update keep their previous values, so partial updates
                // merge into `remark`.
                if (socketBean.getPirAlert() != null) {
                    remark.setPirAlert(socketBean.getPirAlert());
                }
                if (socketBean.getMoveAlert() != null) {
                    remark.setMoveAlert(socketBean.getMoveAlert());
                }
                if (socketBean.getPirGrade() != null) {
                    remark.setPirGrade(socketBean.getPirGrade());
                }
                if (socketBean.getMoveGrade() != null) {
                    remark.setMoveGrade(socketBean.getMoveGrade());
                }
                if (socketBean.getMoveLane() != null) {
                    remark.setMoveLane(socketBean.getMoveLane());
                }
                if (socketBean.getModelDeteSens() != null) {
                    remark.setModelDeteSens(socketBean.getModelDeteSens());
                }

                // `devPower` is copied on every update without a null check, unlike the string
                // fields above.
                remark.setDevPower(socketBean.getDevPower());
                // Re-rendering also refreshes the activity result.
                upData();
                break;
            case "event_loading_timeout":
                // Only a timeout whose `msg_id` is 30000 shows the toast.
                if (event.msg_id == 30000) {
                    ToaskUtil.show(this, getString(R.string.view_video_ap_46));
                }
                break;
        }
    }

    /**
     * 设置选择
     */
    private void setIntentResult() {
        // The result intent is created lazily and reused.
        if (intentResult == null) {
            intentResult = new Intent();
        }
        // Fixed marker extras are sent alongside the data.
        intentResult.putExtra("r", "r");
        intentResult.putExtra("ds", "ds");
        // The caller gets the current setting bean and `remark`; `upData` and `upSetData` both end
        // here, so the result tracks every render.
        intentResult.putExtra("deviceSetting", deviceSettingBean);
        intentResult.putExtra("remark", remark);
        setResult(RESULT_OK, intentResult);
    }

    // Shows the sensitivity dialog; level 0..2 is low/middle/high, out-of-range falls back to the maximum
    private void showModelDeteSensDialog() {
        // Without `remark` there is nothing to show, so no dialog opens.
        if (remark == null) return;
        // Starts at the maximum so a null or non-numeric value ends at level 2; e.g. "5" or "-1"
        // is also clamped to 2.
        int cur = 2;
        try {
            cur = Integer.parseInt(remark.getModelDeteSens());
        } catch (Exception ignored) {
        }
        if (cur < 0 || cur > MODEL_DETE_SENS_MAX) cur = MODEL_DETE_SENS_MAX;
        MotionSensitivityDialog dialog = new MotionSensitivityDialog(this, cur);
        // Saving sends the chosen level as code 254.
        dialog.setOnSaveListener(level -> setType(254, level));
        dialog.show();
    }

    private void showPickerDialog(List<CustomPickerDialog.Item> items, int initialSelected) {
        // A null hint is passed through to `setHintText`.
        showPickerDialog(items, initialSelected, null);
    }

    private void showPickerDialog(List<CustomPickerDialog.Item> items, int initialSelected, String hint) {
        // One listener serves every picker; the value sets "0"-"3", "4"-"6", "7"-"8", "11"-"17"
        // and the two lane strings do not overlap, so the value alone identifies the picker.
        CustomPickerDialog.OnItemSelectedListener listener = new CustomPickerDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String value, String text) {
                // Interval values "0" to "3" are sent unchanged as the grade with code 206.
                if (value.equals("0")) {
                    setType(206, 0);
                } else if (value.equals("1")) {
                    setType(206, 1);
                } else if (value.equals("2")) {
                    setType(206, 2);
                } else if (value.equals("3")) {
                    setType(206, 3);
                } else if (value.equals("11") || value.equals("12") || value.equals("13") || value.equals("14") ||
                        value.equals("15") || value.equals("16") || value.equals("17")) {
                    // Maps "11" to 1 through "17" to 7, i.e. the value minus 10.
                    int pos = 1;
                    if (value.equals("11"))
                        pos = 1;
                    else if (value.equals("12"))
                        pos = 2;
                    else if (value.equals("13"))
                        pos = 3;
                    else if (value.equals("14"))
                        pos = 4;
                    else if (value.equals("15"))
                        pos = 5;
                    else if (value.equals("16"))
                        pos = 6;
                    else if (value.equals("17"))
                        pos = 7;
                    setType(205, pos);
                } else if (value.equals("4") || value.equals("5")
                        || value.equals("6")) {
                    // Maps "4" to 0, "5" to 1 and "6" to 2.
                    int pos = 2;
                    if (value.equals("4"))
                        pos = 0;
                    else if (value.equals("5"))
                        pos = 1;
                    setType(215, pos);
                } else if (value.equals("7") || value.equals("8")) {
                    // "7" becomes a threshold of "20" and "8" becomes "0". No loading indicator is
                    // shown on this path, and the fifth argument is always "1", where the switch
                    // path sends "0" or "1".
                    String val = "20";
                    if (value.equals("8")){
                        val = "0";
                    }
                    devicePresenter.settingModify(Config.getToken(),lowId,devicesCode,"1","1",null,null,val);
                }else if (value.equals("a_leane") || value.equals("b_leane") ) {
                    // "a_leane" becomes 1 and "b_leane" becomes 2, matching how `upData` decodes
                    // the lane.
                    setType(250, value.equals("a_leane")?1:2);
                }
            }
        };
        CustomPickerDialog pickerDialog = new CustomPickerDialog(
                mContext,
                items,
                listener);
        pickerDialog.setHintText(hint);
        pickerDialog.show();
        // The initial selection is applied after the dialog is shown.
        pickerDialog.setWheelPickerCurrentItem(initialSelected);
    }

    /**
     * 发送设置报警
     */
    public void setType(int code, int val) {
        // The message always carries "code"; the code picks the one payload key, and an unknown
        // code sends only the code. E.g. `setType(206, 2)` sends {"code":206,"moveGrade":2}.
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            if (code == 206) {//移动侦测 灵敏度
                obj.put("moveGrade", val);
            } else if (code == 215) {//红外 灵敏度
                obj.put("pirGrade", val);
            } else if (code == 205) {//移动侦测
                obj.put("moveAlert", val);
            } else if (code == 213) {
                obj.put("pirAlert", val);
            } else if (code == 250) {
                obj.put("moveLane", val);//移动侦测车道
            } else if (code == 254) {
                obj.put("modelDeteSens", val);
            }
            // The payload goes out as a JSON string; the progress dialog stays until an
            // `event_mqttUpdateDevInfo` event dismisses it.
            devicePresenter.apiMqttSendSetting(Config.getToken(), devicesCode, obj.toString());
            String msg = getString(R.string.view_video_ap_45);
            showProgressDialog(msg);
        } catch (JSONException e) {
            // A `JSONException` from `put` is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * 更新数据
     */
    public void upData() {
        // Any exception in this block is swallowed; rows set before it keep their state, and the
        // final `setIntentResult` is skipped.
        try {
            if (remark == null) {
                ToaskUtil.show(this, getString(R.string.NAX_text_283));
                finish();
                return;
            }
            // Missing or non-numeric values become -1, so they fail every range test below.
            int pirAlert = parseRemarkInt(remark.getPirAlert());
            int moveAlert = parseRemarkInt(remark.getMoveAlert());
            // Movement counts as active only for levels 1 to 7.
            boolean moveActive = moveAlert >= 1 && moveAlert <= 7;

            // 布防车道
            if (moveActive && remark.getMoveLane() != null) {
                // The lane row is visible only for device codes starting with "620000"; otherwise
                // the label is still set but the row stays hidden.
                rl_move_lane.setVisibility(!TextUtils.isEmpty(devicesCode) && devicesCode.startsWith("620000") ? View.VISIBLE : View.GONE);
                String laneText = "";
                try {
                    // Lane 1 and lane 2 get their labels; any other value, or one that does not
                    // parse, leaves the text blank.
                    int laneVal = Integer.parseInt(remark.getMoveLane());
                    if (laneVal == 1) {
                        laneText = getString(R.string.NAX_text_485);
                    } else if (laneVal == 2) {
                        laneText = getString(R.string.NAX_text_486);
                    }
                } catch (Exception e) {
                }
                tv_move_lane.setText(laneText);
            } else {
                rl_move_lane.setVisibility(View.GONE);
            }
            // 显示 报警开关
            if (pirAlert == 0 || pirAlert == 1 || (moveAlert >= 0 && moveAlert <= 7)) {
                rl_lighting.setVisibility(View.VISIBLE);
            } else {
                rl_lighting.setVisibility(View.GONE);
            }

            // 报警开启状态
            boolean switchEnabled = (remark.getPirAlert() != null) ? (pirAlert == 1) : moveActive;
            if (switchEnabled) {
                switchLighting.setChecked(true);
                // The push row visibility set here is overwritten by the device-type check below.
                rl_push_setting.setVisibility(View.VISIBLE);
            } else {
                switchLighting.setChecked(false);
                rl_push_setting.setVisibility(View.GONE);
            }

            // 推送
            if (devicesType != null && devicesType.equals("monitor2")  && (TextUtils.isEmpty(devicesCode) || !devicesCode.startsWith("62"))) {
                rl_push_setting.setVisibility(View.VISIBLE);
            } else {
                rl_push_setting.setVisibility(View.GONE);
            }

            // 红外开启时 -> 显示 motion_detection
            if (remark.getPirAlert() != null && pirAlert == 1 && remark.getMoveGrade() != null) {
                rl_motion_detection.setVisibility(View.VISIBLE);
                String gradeLabel;
                switch (remark.getMoveGrade()) {
                    case "0":
                        gradeLabel = isWebrtc ? "1min" : "30s";
                        break;
                    case "1":
                        gradeLabel = isWebrtc ? "3min" : "1min";
                        break;
                    case "2":
                        gradeLabel = isWebrtc ? "5min" : "3min";
                        break;
                    default:
                        // Any other grade shows "5min" for both list kinds.
                        gradeLabel = isWebrtc ? "5min" : "5min";
                        break;
                }
                motionDetectionTV.setText(gradeLabel);
            } else {
                rl_motion_detection.setVisibility(View.GONE);
            }

            // 移动侦测开启 -> 显示 infrared 灵敏度 (rl_infrared) 即 moveAlert level
            if (remark.getMoveAlert() != null && moveAlert >= 1 && remark.getPirGrade() != null) {
                rl_infrared.setVisibility(View.VISIBLE);
                infraredTV.setText(String.valueOf(moveAlert));
            } else {
                rl_infrared.setVisibility(View.GONE);
            }

            // 红外未开启且移动侦测开启时 -> rl_motion_detection_2
            if (pirAlert != 1 && moveActive && remark.getMoveGrade() != null) {
                rl_motion_detection_2.setVisibility(View.VISIBLE);
                String gradeLabel;
                if (remark.getMoveGrade().equals("0"))
                    gradeLabel = isWebrtc ? "1min" : "30s";
                else if (remark.getMoveGrade().equals("1"))
                    gradeLabel = isWebrtc ? "3min" : "1min";
                else if (remark.getMoveGrade().equals("2"))
                    gradeLabel = isWebrtc ? "5min" : "3min";
                else
                    gradeLabel = "5min";
                tv_motion_detection_2.setText(gradeLabel);
            } else {
                rl_motion_detection_2.setVisibility(View.GONE);
            }

            // PIR sensitivity label: "0" is low, "1" is middle, and anything else is high.
            if (remark.getPirAlert() != null && pirAlert == 1 && remark.getPirGrade() != null) {
                rl_infrared_2.setVisibility(View.VISIBLE);
                String pirLabel = getString(R.string.setTing_high);
                if (remark.getPirGrade().equals("0")) {
                    pirLabel = getString(R.string.setTing_Low);
                } else if (remark.getPirGrade().equals("1")) {
                    pirLabel = getString(R.string.setTing_middle);
                }
                tv_infrared_2.setText(pirLabel);
            } else {
                rl_infrared_2.setVisibility(View.GONE);
            }

            // A non-negative `devPower` shows the low-power row and loads its state from the
            // setting list; a negative one hides both low-power rows.
            if (remark.getDevPower() >= 0) {
                rl_lowPower.setVisibility(View.VISIBLE);
                upSetData();
            } else {
                rl_lowPower.setVisibility(View.GONE);
                rl_lowPower_alert.setVisibility(View.GONE);
            }

            // Runs after the other blocks, so on webrtc devices with a sensitivity value it hides
            // both infrared rows set above. Non-webrtc devices leave the sensitivity row as the
            // layout sets it.
            if (isWebrtc) {
                if (remark.getModelDeteSens() != null) {
                    rl_modelDeteSens.setVisibility(View.VISIBLE);
                    rl_infrared.setVisibility(View.GONE);
                    rl_infrared_2.setVisibility(View.GONE);
                    String level = getString(R.string.setTing_high);
                    // "0" is low, "1" is middle, and anything else is high, the same as the PIR
                    // label.
                    if ( remark.getModelDeteSens().equals("0")) {
                        level = getString(R.string.setTing_Low);
                    }else if ( remark.getModelDeteSens().equals("1")) {
                        level = getString(R.string.setTing_middle);
                    }
                    tv_modelDeteSens.setText(level);
                }else {
                    rl_modelDeteSens.setVisibility(View.GONE);
                }
            }
            // Stores the rendered state as the activity result.
            setIntentResult();
        }catch (Exception e){

        }
    }

    /**
     * E.g. "3" gives 3, while null, "" or "x" give -1.
     */
    private int parseRemarkInt(String value) {
        if (TextUtils.isEmpty(value)) return -1;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * 更新设置
     */
    @SuppressLint("SetTextI18n")
    public void upSetData() {
        // Scans the setting entries for the one whose type equals the fixed low-power label.
        if (deviceSettingBean != null && deviceSettingBean.getData() != null) {
            for (DeviceSettingBean.DeviceDataBean bean : deviceSettingBean.getData()) {
                if (bean.getSettingType().equals("低电警报")) {
                    // The entry's alert flag sets the switch and shows or hides the threshold row.
                    if (bean.isAlert()){
                        switch_lowPower.setChecked(true);
                        rl_lowPower_alert.setVisibility(View.VISIBLE);
                    }else{
                        switch_lowPower.setChecked(false);
                        rl_lowPower_alert.setVisibility(View.GONE);
                    }
                    // If several entries match, the last one's param and id are kept.
                    lowAlert = bean.getSettingParam();
                    lowId = bean.getId();
                    // Any param other than null or "0" displays "20", not the stored number.
                    if (lowAlert != null && !lowAlert.equals("0")) {
                        tv_lowPower_alert.setText("20");
                    }else{
                        tv_lowPower_alert.setText("0");
                    }


                }
            }
        }

        // The result is refreshed even when there is no setting list.
        setIntentResult();
    }
}
