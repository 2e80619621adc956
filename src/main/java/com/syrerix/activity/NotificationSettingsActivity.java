/*
 * Shows and edits a device's app push alert and its do-not-disturb period. initData reads
 * DeviceSettingBean and devicesCode from the intent, and updateInfo finds the "app推送" entry, keeps
 * its id in pushId and fills the switch, the period row and its text. Toggling the switch, or
 * choosing or closing a period in the picker, sends a change through DevicePresenter. A reply with
 * tag 111 or 112 triggers getSettingList, and its tag 108 reply refreshes the screen and stores
 * the new settings as the activity result. devicePresenter is created in initListener, so every
 * request depends on that having run.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DeviceSettingBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.view.MySwitch;
import com.syrerix.dialog.TimeRangePickerDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsActivity extends BaseActivity implements View.OnClickListener {
    private Intent intentResult;
    private DeviceSettingBean deviceSettingBean;
    public DevicePresenter devicePresenter;
    private RelativeLayout doNotDisturbPeriodRL;
    private String pushId;
    private String devicesCode;
    /**
     * Period in "HH:mm-HH:mm" form, given to the picker as its starting range and reset to this
     * default when no period is stored.
     */
    private String time = "00:00-06:00";
    private TextView doNotDisturbPeriodTV;
    private MySwitch apppushSwitch;

    /**
     * Reuses one Intent and sets RESULT_OK with the latest bean, so the caller sees the updated
     * settings when this screen closes.
     */
    private void setIntentResult() {
        if (intentResult == null) {
            intentResult = new Intent();
        }
        intentResult.putExtra("ds", "ds");
        intentResult.putExtra("deviceSetting", deviceSettingBean);
        setResult(RESULT_OK, intentResult);
    }

    private void showInfraredLightDialog() {
        // Choosing a range sends isNoDisturb 1 with startTime and endTime; closing the picker
        // sends isNoDisturb 0, and both use pushId from updateInfo. A JSON error is rethrown as a
        // RuntimeException.
        new TimeRangePickerDialog(mContext, time, new TimeRangePickerDialog.OnTimeRangeSelectedListener() {
            @Override
            public void onTimeRangeSelected(String startTime, String endTime) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("isNoDisturb", 1);
                    jsonObject.put("startTime", startTime);
                    jsonObject.put("endTime", endTime);
                    devicePresenter.paramSettingModify(Config.getToken(), pushId, 1, jsonObject.toString(),
                            devicesCode);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void close() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("isNoDisturb", 0);
                    devicePresenter.paramSettingModify(Config.getToken(), pushId, 1, jsonObject.toString(),
                            devicesCode);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }).show();
    }

    private void updateInfo() {
        if (deviceSettingBean != null && deviceSettingBean.getData() != null) {
            List<DeviceSettingBean.DeviceDataBean> list = deviceSettingBean.getData();
            for (DeviceSettingBean.DeviceDataBean ds: list) {
                // Only entries whose type is "app推送" are used; if several match, the last one
                // decides the shown state and pushId.
                if (ds.getSettingType().equals("app推送")) {
                    pushId = ds.getId();
                    // The alert flag drives both the switch and whether the period row is shown,
                    // so the period is hidden while push is off.
                    if (ds.isAlert()) {
                        apppushSwitch.setChecked(true);
                        doNotDisturbPeriodRL.setVisibility(View.VISIBLE);
                    } else {
                        apppushSwitch.setChecked(false);
                        doNotDisturbPeriodRL.setVisibility(View.GONE);
                    }
                    if (ds.getSettingParam() == null) {
                        doNotDisturbPeriodTV.setText(getResources().getString(R.string.close));
                        time = "00:00-06:00";
                    } else {
                        String s = ds.getSettingParam();
                        // Reads the times by text offsets rather than parsing JSON: i + 12 skips
                        // `startTime":"` and j + 10 skips `endTime":"`, each then taking five
                        // characters; for example {"startTime":"22:00","endTime":"07:00"} gives
                        // "22:00-07:00" when there are no spaces around the colons.
                        int i = s.indexOf("startTime");
                        int j = s.indexOf("endTime");
                        if (i < 0 || j < 0) {
                            doNotDisturbPeriodTV.setText(getResources().getString(R.string.close));
                            time = "00:00-06:00";
                        } else {
                            time = s.substring(i + 12, i + 17) + "-" + s.substring(j + 10, j + 15);
                            doNotDisturbPeriodTV.setText(time);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        deviceSettingBean = (DeviceSettingBean) intent.getSerializableExtra("deviceSettingBean");
        // devicesCode comes from a serializable extra cast to String and is sent with every
        // request as the device key.
        devicesCode = (String) intent.getSerializableExtra("devicesCode");
        updateInfo();
    }

    @Override
    public void initListener() {
        devicePresenter = new DevicePresenter(this);
    }

    @Override
    public void initView() {
        doNotDisturbPeriodTV = findViewById(R.id.tv_do_not_disturb_period);
        doNotDisturbPeriodRL = findViewById(R.id.rl_do_not_disturb_period);
        apppushSwitch = findViewById(R.id.apppush_switch);
        doNotDisturbPeriodRL.setOnClickListener(this);
        apppushSwitch.setOnClickListener(this);
        findViewById(R.id.closeWebview).setOnClickListener(this);
        setColorBar(com.welnolor.sdk.R.color.white);

    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_notification_settings;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view, int sn) {
        switch (view.getId()) {
            case R.id.closeWebview:
                finish();
                break;
            case R.id.rl_do_not_disturb_period:
                showInfraredLightDialog();
                break;
            case R.id.apppush_switch:
                // The value sent is 0 when the switch reads checked and 1 when it reads unchecked;
                // the screen changes only after the reload that follows a successful reply.
                devicePresenter.alertSettingModify(Config.getToken(), pushId, apppushSwitch.isChecked() ? 0 : 1, devicesCode);
                break;

        }
    }

    @Override
    public void onHttpError(int tag, String err, Object exception) {
        super.onHttpError(tag, err, exception);
        if (!TextUtils.isEmpty(err)) {
            showToast(err);
        }
    }

    @Override
    public void onHttpSuccess(int tag, Message message) {
        super.onHttpSuccess(tag, message);
        switch (tag) {
            // The screen and the result are refreshed only for code 200 with data; otherwise the
            // server message is shown if there is one.
            case 108:
                deviceSettingBean = (DeviceSettingBean) message.obj;
                if (deviceSettingBean != null && deviceSettingBean.getCode() == 200 && deviceSettingBean.getData() != null) {
                    updateInfo();
                    setIntentResult();
                } else {
                    if (deviceSettingBean != null && !TextUtils.isEmpty(deviceSettingBean.getMessage())) {
                        showToast(deviceSettingBean.getMessage());
                    }
                }
                break;
            // Both change replies are handled the same way: on code 200 the full setting list is
            // fetched again so the screen shows what the server stored.
            case 111:
            case 112:
                CommonBean commonBean = (CommonBean) message.obj;
                if (commonBean!= null && commonBean.getCode() == 200) {
                    devicePresenter.getSettingList(Config.getToken(), devicesCode);
                } else {
                    if (commonBean != null && !TextUtils.isEmpty(commonBean.getMessage())) {
                        showToast(commonBean.getMessage());
                    }
                }
                break;
        }
    }
}
