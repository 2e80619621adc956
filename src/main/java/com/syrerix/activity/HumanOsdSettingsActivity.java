/*
 * Settings screen for a device's humanOsd switch and its detection mode. A tap sends a setting
 * command through DevicePresenter and records one pending request (code, string value, sequence).
 * Further taps are refused until that request is cleared. It is cleared when a matching
 * "event_mqttUpdateDevInfo" update arrives, when a failure comes back for the reply tags, or by a
 * loading timeout. Choosing human or pet also fetches a model for the chip type, sends an infer
 * command with the returned download location, and commits the mode only after the device reports
 * its model download status. Confirmed values are written into remark, which upData renders and
 * returns to the caller as the activity result.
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
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.InferModuBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.view.MySwitch;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人形识别
 */

public class HumanOsdSettingsActivity extends BaseActivity implements View.OnClickListener {


    /**
     * 人形识别
     */
    private RelativeLayout rl_humanOsd;
    /**
     * 宠物检测
     */
    private RelativeLayout rl_detection;
    /**
     * 设备信息
     */
    private DeviceRemarkBean remark;
    private String devicesCode;
    public DevicePresenter devicePresenter;
    private Intent intentResult;

    /**
     * Values sent in the JSON "code" field. 244 carries a "humanOsd" key, 248 carries a "tracker"
     * key, and 247 is used only for the model command with url, urlPort and fileName.
     */
    private static final int SETTING_CODE_HUMAN_OSD = 244;
    private static final int SETTING_CODE_TRACKER = 248;
    private static final int SETTING_CODE_INFER = 247;
    /**
     * Mode values. Human (0) and pet (12) are also sent as the model type string to getModle and
     * stored as inferModuType after a successful switch.
     */
    private static final int DETECTION_MODE_OFF = -1;
    private static final int DETECTION_MODE_HUMAN = 0;
    private static final int DETECTION_MODE_PET = 12;
    /**
     * Sentinel chosen to differ from every mode, including DETECTION_MODE_OFF (-1).
     */
    private static final int NO_PENDING_DETECTION_MODE = Integer.MIN_VALUE;
    private static final int NO_PENDING_SETTING = -1;
    private MySwitch switch_humanOsd;
    private LinearLayout modeOff, modeHuman, modePet;
    private TextView radioOff, radioHuman, radioPet;
    private TextView previewStatus, previewDetectionBox, previewTitle, previewDescription;
    /**
     * Derived from the device state in upData and set by handleModelSwitchUpdate after the device
     * reports success, never by the tap itself.
     */
    private int selectedDetectionMode = DETECTION_MODE_HUMAN;
    private boolean previewFrameEnabled = true;
    /**
     * The pending request counts as open only while the code is not -1 and the value is non-empty;
     * clearing resets both.
     */
    private int pendingSettingCode = NO_PENDING_SETTING;
    private String pendingSettingValue;
    /**
     * Increases with every request and is never reset. It is only written to the log.
     */
    private int pendingSettingRequestSeq = 0;
    /**
     * Set by the human and pet taps before any request goes out, so the reply handlers already
     * treat the replies as part of a model switch.
     */
    private int pendingDetectionMode = NO_PENDING_DETECTION_MODE;
    /**
     * Set only once the infer command is sent; until then handleModelSwitchUpdate ignores device
     * updates.
     */
    private boolean modelSwitchCommandSent = false;

    @Override
    public void initView() {
        rl_humanOsd = findView(R.id.rl_humanOsd);
        rl_detection = findView(R.id.rl_detection);
        switch_humanOsd = findView(R.id.switch_humanOsd);
        switch_humanOsd.setOnClickListener(this);
        modeOff = findView(R.id.mode_off);
        modeHuman = findView(R.id.mode_human);
        modePet = findView(R.id.mode_pet);
        radioOff = findView(R.id.radio_off);
        radioHuman = findView(R.id.radio_human);
        radioPet = findView(R.id.radio_pet);
        previewStatus = findView(R.id.preview_status);
        previewDetectionBox = findView(R.id.preview_detection_box);
        previewTitle = findView(R.id.preview_title);
        previewDescription = findView(R.id.preview_description);
        modeOff.setOnClickListener(this);
        modeHuman.setOnClickListener(this);
        modePet.setOnClickListener(this);
        findViewById(R.id.closeWebview).setOnClickListener(this);
        setColorBar(R.color.white);
    }

    @Override
    public void initListener() {
        devicePresenter = new DevicePresenter(this);
    }

    @Override
    public void initData() {
        Intent intent = this.getIntent();
        remark = (DeviceRemarkBean) intent.getSerializableExtra("device");
        devicesCode = (String) intent.getSerializableExtra("devicesCode");


        // upData runs before buildDialog, and when no device remark was passed it finishes the
        // activity.
        upData();

        buildDialog();
    }

    private boolean hasPendingSettingRequest() {
        return pendingSettingCode != NO_PENDING_SETTING && !TextUtils.isEmpty(pendingSettingValue);
    }

    private boolean isModelSwitchPending() {
        return pendingDetectionMode != NO_PENDING_DETECTION_MODE;
    }

    /**
     * The value is kept as a string so it can be compared directly with the string fields of
     * device updates.
     */
    private void beginPendingSettingRequest(int settingCode, int settingValue) {
        pendingSettingCode = settingCode;
        pendingSettingValue = String.valueOf(settingValue);
        pendingSettingRequestSeq++;
    }

    private void clearPendingSettingRequest() {
        pendingSettingCode = NO_PENDING_SETTING;
        pendingSettingValue = null;
    }

    private void clearModelSwitchRequest() {
        pendingDetectionMode = NO_PENDING_DETECTION_MODE;
        modelSwitchCommandSent = false;
    }

    /**
     * An empty or null message falls back to a generic string resource.
     */
    private void finishPendingSettingRequest(String message) {
        dismissProgressDialog();
        clearPendingSettingRequest();
        upData();
        if (!TextUtils.isEmpty(message)) {
            showToast(message);
        } else {
            showToast(getString(R.string.NAX_text_155));
        }
    }

    /**
     * Both pending states are cleared because a mode switch also opens a tracker setting request
     * through setType.
     */
    private void finishModelSwitchFailure() {
        clearModelSwitchRequest();
        clearPendingSettingRequest();
        hideLoading();
        dismissProgressDialog();
        showToast(getString(R.string.NAX_text_484));
    }



    /**
     * Decides the model switch from the reported download status. An empty status or "-2" keeps
     * waiting, "0" commits the mode, and any other value, such as "1", fails the switch.
     */
    private void handleModelSwitchUpdate(WebSocketBean bean) {
        if (!modelSwitchCommandSent) {
            return;
        }

        String modelDownloadStatus = bean.getAiModuDownStat();
        if (TextUtils.isEmpty(modelDownloadStatus) || "-2".equals(modelDownloadStatus)) {
            return;
        }

        if (!"0".equals(modelDownloadStatus)) {
            finishModelSwitchFailure();
            return;
        }

        // On success, tracker is forced to "1" and inferModuType becomes the pending mode. A pet
        // switch stores "12" and selectedDetectionMode becomes 12.
        String selectedModelType = String.valueOf(pendingDetectionMode);
        remark.setTracker("1");
        remark.setInferModuType(selectedModelType);
        remark.setAiModuDownStat(modelDownloadStatus);
        selectedDetectionMode = pendingDetectionMode;
        clearModelSwitchRequest();
        clearPendingSettingRequest();
        hideLoading();
        dismissProgressDialog();
        upData();
    }

    /**
     * Compares only the field that belongs to the pending code. With tracker pending "1", an
     * update reporting tracker "1" matches, while "0" or a missing tracker does not.
     */
    private boolean isPendingSettingMatched(WebSocketBean bean) {
        if (!hasPendingSettingRequest() || bean == null) {
            return false;
        }
        String updatedValue = null;
        if (pendingSettingCode == SETTING_CODE_TRACKER) {
            updatedValue = bean.getTracker();
        } else if (pendingSettingCode == SETTING_CODE_HUMAN_OSD) {
            updatedValue = bean.getHumanOsd();
        }
        return !TextUtils.isEmpty(updatedValue) && TextUtils.equals(updatedValue, pendingSettingValue);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v, int id) {
        switch (v.getId()) {
            case R.id.closeWebview:
                finish();
                break;
            case R.id.switch_humanOsd:
                // Every tap case returns early while either request is pending, so only one change
                // is in flight at a time.
                if (hasPendingSettingRequest() || isModelSwitchPending()) {
                    return;
                }
                // The value sent is the inverse of the switch's current checked state: checked
                // sends 0 and unchecked sends 1. The preview frame is updated ahead of
                // confirmation.
                previewFrameEnabled = !switch_humanOsd.isChecked();
                refreshDetectionModeUi();
                showLoading();
                setType(SETTING_CODE_HUMAN_OSD,
                        !switch_humanOsd.isChecked() ? 1 : 0);
                break;
            // Turning detection off only sends tracker 0. It opens no model switch, and
            // selectedDetectionMode follows the device update.
            case R.id.mode_off:
                if (hasPendingSettingRequest() || isModelSwitchPending()) {
                    return;
                }
                showLoading();
                setType(SETTING_CODE_TRACKER, 0);
                break;
            case R.id.mode_human:
                if (hasPendingSettingRequest() || isModelSwitchPending()) {
                    return;
                }
                pendingDetectionMode = DETECTION_MODE_HUMAN;
                showLoading();
                // The model request and the tracker command go out together. The model reply is
                // handled under tag 390, which then sends the infer command.
                devicePresenter.getModle(Config.getToken(), remark.getChipType(), String.valueOf(DETECTION_MODE_HUMAN));
                setType(SETTING_CODE_TRACKER, 1);
                break;
            case R.id.mode_pet:
                if (hasPendingSettingRequest() || isModelSwitchPending()) {
                    return;
                }
                pendingDetectionMode = DETECTION_MODE_PET;
                showLoading();
                devicePresenter.getModle(Config.getToken(), remark.getChipType(), String.valueOf(DETECTION_MODE_PET));
                setType(SETTING_CODE_TRACKER, 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onHttpError(int tag, String message, Object obj) {
        super.onHttpError(tag, message, obj);
        // During a model switch the loading indicator stays up until the switch finishes or fails.
        if (!isModelSwitchPending()) {
            hideLoading();
        }
        // Failures for tag 114 fail the whole model switch if one is open; otherwise they close
        // just the plain setting request with the server message.
        if (tag == 114) {
            if (hasPendingSettingRequest()) {
                if (isModelSwitchPending()) {
                    finishModelSwitchFailure();
                } else {
                    finishPendingSettingRequest(message);
                }
            }
        } else if (tag == 390) {
            if (isModelSwitchPending()) {
                finishModelSwitchFailure();
            }
        } else {
            hideLoading();
            if (!TextUtils.isEmpty(message))
                showToast(message);
        }
    }

    @Override
    public void onHttpSuccess(int tag, Message message) {
        super.onHttpSuccess(tag, message);
        if (!isModelSwitchPending()) {
            hideLoading();
        }
        // A code of 200 only logs submission. The request stays open until a device update
        // confirms the value or a timeout clears it.
        if (tag == 114) {
            CommonBean object = null;
            if (message != null) {
                object = (CommonBean) message.obj;
            }
            if (object != null && object.getCode() == 200) {
                LogUtil.i("HumanOsdSettings", "mqtt setting submitted, seq=" + pendingSettingRequestSeq);
            } else if (hasPendingSettingRequest()) {
                if (isModelSwitchPending()) {
                    finishModelSwitchFailure();
                } else {
                    finishPendingSettingRequest(object != null ? object.getMessage() : null);
                }
            }
        } else if (tag == 109) {
            hideLoading();
            CommonBean object = null;
            if (message != null) {
                object = (CommonBean) message.obj;
            }
            if (object != null && object.getCode() == 200) {
                devicePresenter.getSettingList(Config.getToken(), devicesCode);
            } else if (object != null && !TextUtils.isEmpty(object.getMessage())) {
                showToast(object.getMessage());
            }
        } else if (tag == 390) {
            // A late 390 reply is ignored once the model switch has been cleared.
            if (!isModelSwitchPending()) {
                return;
            }
            InferModuBean object = null;
            if (message != null) {
                object = (InferModuBean) message.obj;
            }


            // Only a 200 response with data continues the switch; a missing body, a missing data
            // object or any other code all fail it.
            if (object != null && object.getCode() == 200) {
                if (object.getData() == null) {
                    finishModelSwitchFailure();
                    return;
                }
                JSONObject object2 = new JSONObject();
                try {
                    object2.put("code", SETTING_CODE_INFER);
                    object2.put("url", object.getData().getUrl());
                    object2.put("urlPort", object.getData().getUrlPort());
                    object2.put("fileName", object.getData().getFileName());
                    // The flag is set just before the send, so device updates for this command are
                    // processed from that moment.
                    modelSwitchCommandSent = true;
                    devicePresenter.apiMqttSendSetting(Config.getToken(), devicesCode, object2.toString());
                } catch (JSONException exception) {
                    finishModelSwitchFailure();
                }
            } else if (object != null && object.getMessage() != null) {
                finishModelSwitchFailure();
            } else {
                finishModelSwitchFailure();
            }
        }

    }

    /**
     * Builds the command and marks it pending before sending. For example, setType(248, 1) sends
     * {"code":248,"tracker":1} with a pending value of "1". Codes other than 248 and 244 get no
     * value key.
     */
    public void setType(int settingCode, int value) {
        JSONObject object = new JSONObject();
        try {
            object.put("code", settingCode);
            if (settingCode == SETTING_CODE_TRACKER) {
                object.put("tracker", value);
            } else if (settingCode == SETTING_CODE_HUMAN_OSD) {
                object.put("humanOsd", value);
            }
            beginPendingSettingRequest(settingCode, value);
            devicePresenter.apiMqttSendSetting(Config.getToken(), devicesCode, object.toString());
            showProgressDialog(getString(R.string.view_video_ap_45));
        } catch (JSONException exception) {
            // If building the JSON fails, an open model switch is failed as a whole; otherwise
            // only this request is rolled back.
            if (isModelSwitchPending()) {
                finishModelSwitchFailure();
            } else {
                hideLoading();
                dismissProgressDialog();
                clearPendingSettingRequest();
                upData();
            }
        }
    }

    @Override
    public void EventBus(AnyEventType anyEventType) {
        super.EventBus(anyEventType);
        // Events with a null payload are dropped entirely, including timeout events.
        if (anyEventType.getObj() == null) return;
        switch (anyEventType.getCmd()) {
            case "event_loading_timeout": {
                if (anyEventType.msg_id == 30000) {
                    if (!hasPendingSettingRequest() && !isModelSwitchPending()) {
                        break;
                    }
                    // A timeout fails an open model switch; a plain setting request is cleared,
                    // with a toast.
                    if (isModelSwitchPending()) {
                        finishModelSwitchFailure();
                        break;
                    }
                    clearPendingSettingRequest();
                    upData();
                    ToaskUtil.show(this, getString(R.string.view_video_ap_46));
                }
                break;
            }
            case "event_mqttUpdateDevInfo": {
                WebSocketBean webSocketBean = (WebSocketBean) anyEventType.getObj();
                // Updates for other devices are ignored.
                if (webSocketBean == null || !TextUtils.equals(webSocketBean.getDevicesCode(), devicesCode)) {
                    return;
                }
                if (remark == null) {
                    return;
                }
                // While a model switch is open, updates go only to handleModelSwitchUpdate and are
                // not merged into remark here.
                if (isModelSwitchPending()) {
                    handleModelSwitchUpdate(webSocketBean);
                    return;
                }
                boolean pendingSettingMatched = isPendingSettingMatched(webSocketBean);
                // Only non-null fields overwrite remark, so a partial update keeps earlier values.
                if (webSocketBean.getTracker() != null) {
                    remark.setTracker(webSocketBean.getTracker());
                }
                if (webSocketBean.getHumanOsd() != null) {
                    remark.setHumanOsd(webSocketBean.getHumanOsd());
                }
                if (webSocketBean.getAiModuDownStat() != null) {
                    remark.setAiModuDownStat(webSocketBean.getAiModuDownStat());
                }
                if (webSocketBean.getInferModuType() != null) {
                    remark.setInferModuType(webSocketBean.getInferModuType());
                }
                upData();
                // The progress dialog closes only when the update carries the exact value that was
                // sent.
                if (pendingSettingMatched) {
                    dismissProgressDialog();
                    clearPendingSettingRequest();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 更新设备信息
     */
    public void upData() {
        // Any exception here is swallowed and skips setIntentResult, so the caller keeps the
        // previous result.
        try {
            if (remark == null) {
                ToaskUtil.show(this, getString(R.string.NAX_text_283));
                finish();
                return;
            } else {
                if (remark.getHumanOsd() == null) {
                    // A device without humanOsd gets the row hidden and the preview frame turned
                    // off.
                    rl_humanOsd.setVisibility(View.GONE);
                    previewFrameEnabled = false;
                } else {
                    rl_humanOsd.setVisibility(View.VISIBLE);
                    switch_humanOsd.setChecked(remark.getHumanOsd().equals("1"));
                    previewFrameEnabled = switch_humanOsd.isChecked();
                }

                // The detection row is always hidden, whatever the device reports.
                rl_detection.setVisibility(View.GONE);
                if ("0".equals(remark.getTracker())) {
                    selectedDetectionMode = DETECTION_MODE_OFF;
                } else if (String.valueOf(DETECTION_MODE_PET).equals(remark.getInferModuType())) {
                    selectedDetectionMode = DETECTION_MODE_PET;
                } else {
                    selectedDetectionMode = DETECTION_MODE_HUMAN;
                }
                refreshDetectionModeUi();
            }
            setIntentResult();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reuses one Intent, so each upData call replaces the result with the current remark.
     */
    private void setIntentResult() {
        if (null == intentResult)
            intentResult = new Intent();
        intentResult.putExtra("r", "r");
        intentResult.putExtra("remark", remark);
        this.setResult(RESULT_OK, intentResult);}

    private void refreshDetectionModeUi() {
        // Returns early when these views were not found, so the call is harmless before initView.
        if (radioOff == null || previewStatus == null) {
            return;
        }

        setRadioState(radioOff, selectedDetectionMode == DETECTION_MODE_OFF);
        setRadioState(radioHuman, selectedDetectionMode == DETECTION_MODE_HUMAN);
        setRadioState(radioPet, selectedDetectionMode == DETECTION_MODE_PET);
        if (selectedDetectionMode == DETECTION_MODE_PET) {
            previewStatus.setVisibility(View.VISIBLE);
            previewStatus.setText(R.string.NAX_text_452);
            previewTitle.setText(R.string.NAX_text_456);
            previewDescription.setText(R.string.NAX_text_458);
        } else if (selectedDetectionMode == DETECTION_MODE_OFF) {
            previewStatus.setVisibility(View.GONE);
            previewTitle.setText(R.string.NAX_text_455);
            previewDescription.setText(R.string.NAX_text_457);
        } else {
            previewStatus.setVisibility(View.VISIBLE);
            previewStatus.setText(R.string.NAX_text_451);
            previewTitle.setText(R.string.NAX_text_455);
            previewDescription.setText(R.string.NAX_text_457);
        }
        previewDetectionBox.setVisibility(previewFrameEnabled ? View.VISIBLE : View.GONE);
    }

    private void setRadioState(TextView radio, boolean checked) {
        radio.setBackgroundResource(checked
                ? R.drawable.human_detection_radio_checked
                : R.drawable.human_detection_radio_unchecked);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_human_settings;
    }

}
