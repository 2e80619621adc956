/*
 * Shows and edits one device's human and motion detection settings: the master alert switch, the
 * detection interval, the sensitivity level and the alarm time slot. The device state lives in the
 * DeviceRemarkBean from the launch intent, and upData renders it into the rows and also stores it
 * as the activity result. Each edit is sent through DevicePresenter as a JSON command with a
 * numeric code and recorded as the single pending setting. The UI changes only when an
 * event_mqttUpdateDevInfo echo for the same device carries the requested value. While a setting is
 * pending, the switch, interval, sensitivity and alarm period rows ignore taps, and a failed
 * submit or the loading-timeout event clears the pending state.
 */
package com.syrerix.webrtc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.syrerix.activity.BaseActivity;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.view.MySwitch;
import com.syrerix.dialog.CustomPickerDialog;
import com.syrerix.dialog.MotionSensitivityDialog;
import com.syrerix.dialog.TimeRangePickerDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人体识别设置页
 *
 * 包含：
 * 1. 人型检测主开关
 * 2. 检测间隔
 * 3. 人体灵敏度
 * 4. 报警时段
 * 以及高级设置入口。
 *
 * 所有下发命令都走统一 pending 设置流程，等设备回报后再更新 UI。
 */
public class HumanOsdSettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Keys for the three alarm-slot choices. alarmSlotKey holds one of them, and they are also the
     * option keys handed to the slot dialog.
     */
    private static final String ALARM_SLOT_ALL_DAY = "all_day";
    private static final String ALARM_SLOT_DAYTIME = "daytime";
    private static final String ALARM_SLOT_CUSTOM = "custom";
    /**
     * Slot times are HHMM integers, so 800 is 08:00 and 2359 is 23:59. The all-day choice sends
     * the range 0..2359.
     */
    private static final int ALARM_SLOT_ALL_DAY_START = 0;
    private static final int ALARM_SLOT_ALL_DAY_END = 2359;
    /**
     * The daytime choice is 08:00 to 20:00, and refreshAlarmPeriodUi recognises it only on an
     * exact 800/2000 match.
     */
    private static final int ALARM_SLOT_DAYTIME_START = 800;
    private static final int ALARM_SLOT_DAYTIME_END = 2000;
    /**
     * Fallback text for the custom range, used until the device reports a custom slot and whenever
     * pickerRange cannot parse the stored range.
     */
    private static final String ALARM_SLOT_DEFAULT_CUSTOM_RANGE = "23:00-07:00";
    /**
     * Values put under the "code" key of each outgoing JSON command. isPendingSettingMatched
     * switches on the same values to pick which echo field to compare.
     */
    private static final int SETTING_CODE_ALARM_TIME_SLOT = 255;
    private static final int SETTING_CODE_PIR_ALERT = 213;
    private static final int SETTING_CODE_MOVE_ALERT = 205;
    private static final int SETTING_CODE_MOVE_GRADE = 206;
    private static final int SETTING_CODE_MODEL_DETE_SENS = 254;
    /**
     * Highest sensitivity level accepted from the device; showMotionSensitivityDialog falls back
     * to 2 outside 0..2.
     */
    private static final int MODEL_DETE_SENS_MAX = 2;
    /**
     * Sentinel for pendingSettingCode meaning that no setting is waiting for a device echo.
     */
    private static final int NO_PENDING_SETTING = -1;

    private RelativeLayout rl_detection;
    private RelativeLayout rl_motion_interval;
    private RelativeLayout rl_motion_sensitivity;
    private RelativeLayout rl_alarm_period;
    private RelativeLayout rl_human_osd_high;
    private MySwitch switch_motion_detection;
    private TextView tv_motion_interval;
    private TextView tv_motion_sensitivity;
    private TextView tv_alarm_period;
    /**
     * Local copy of the device state. Every matching echo is merged into it and upData renders it,
     * so the page stays open only while it is non-null.
     */
    private DeviceRemarkBean remark;
    public DevicePresenter devicePresenter;
    private ActivityResultLauncher<Intent> launcher;
    /**
     * Reused result intent, refreshed by setIntentResult on each upData so the caller receives the
     * latest remark.
     */
    private Intent intentResult;
    private String devicesCode;
    /**
     * Slot choice derived from the device by refreshAlarmPeriodUi; it also pre-selects the option
     * when the slot dialog opens.
     */
    private String alarmSlotKey = ALARM_SLOT_ALL_DAY;
    /**
     * Custom range last reported by the device, formatted as HH:mm-HH:mm, for example 23:00-07:00.
     */
    private String alarmSlotCustomRange = ALARM_SLOT_DEFAULT_CUSTOM_RANGE;
    /**
     * Working copy edited in the slot dialog and its picker. Only applyAlarmSlotSelection reads it
     * back, so a pick that is never confirmed does not change alarmSlotCustomRange.
     */
    private String alarmSlotDialogCustomRange = ALARM_SLOT_DEFAULT_CUSTOM_RANGE;
    /**
     * Code and stringified value of the one setting awaiting a device echo. Both must be set for
     * hasPendingSettingRequest to report a pending request.
     */
    private int pendingSettingCode = NO_PENDING_SETTING;
    private String pendingSettingValue;
    /**
     * Incremented for each request and only written to the log when a submit succeeds; matching
     * does not use it.
     */
    private int pendingSettingRequestSeq = 0;

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        // Both extras are read back with getSerializableExtra. A missing device extra leaves
        // remark null, which makes upData show a message and finish the activity.
        Intent intent = getIntent();
        remark = (DeviceRemarkBean) intent.getSerializableExtra("device");
        devicesCode = (String) intent.getSerializableExtra("devicesCode");

        upData();
        buildDialog();

    }

    /**
     * Merges device echoes for this devicesCode into remark and ends the pending request when an
     * echo confirms it; it also handles the loading-timeout event.
     */
    @Override
    public void EventBus(AnyEventType action) {
        super.EventBus(action);
        // Returns before the switch for any event without an object, and that includes timeout
        // events.
        if (action.getObj() == null) return;

        switch (action.getCmd()) {
            case "event_mqttUpdateDevInfo": {
                WebSocketBean webSocketBean = (WebSocketBean) action.getObj();
                // 只处理当前设备的回传，其他设备的回报直接忽略。
                if (webSocketBean == null || !TextUtils.equals(webSocketBean.getDevicesCode(), devicesCode))
                    return;
                // 没有可合并的本地缓存时不处理。
                if (remark == null)
                    return;

                // Checked against the echo itself before merging, so only a value carried by this
                // echo can confirm the request, not one already stored in remark.
                boolean pendingMatched = isPendingSettingMatched(webSocketBean);
                // 只合并设备回报中非空的字段。
                if (webSocketBean.getTracker() != null)
                    remark.setTracker(webSocketBean.getTracker());
                if (webSocketBean.getHumanOsd() != null)
                    remark.setHumanOsd(webSocketBean.getHumanOsd());
                if (webSocketBean.getAiModuDownStat() != null)
                    remark.setAiModuDownStat(webSocketBean.getAiModuDownStat());
                if (webSocketBean.getInferModuType() != null)
                    remark.setInferModuType(webSocketBean.getInferModuType());
                if (webSocketBean.getPirAlert() != null)
                    remark.setPirAlert(webSocketBean.getPirAlert());
                if (webSocketBean.getMoveAlert() != null)
                    remark.setMoveAlert(webSocketBean.getMoveAlert());
                if (webSocketBean.getMoveGrade() != null)
                    remark.setMoveGrade(webSocketBean.getMoveGrade());
                if (webSocketBean.getModelDeteSens() != null)
                    remark.setModelDeteSens(webSocketBean.getModelDeteSens());
                if (webSocketBean.getAlerTimeSlot() != null)
                    remark.setAlerTimeSlot(webSocketBean.getAlerTimeSlot());
                // Re-renders after the merge whether or not the echo matched, so unrelated echoes
                // still refresh the rows while the progress dialog stays up.
                upData();
                // Only a matching echo closes the progress dialog and unblocks further edits. A
                // non-matching echo leaves the request pending until an error or the timeout
                // event.
                if (pendingMatched) {
                    dismissProgressDialog();
                    clearPendingSettingRequest();
                }
                break;
            }
            case "event_loading_timeout": {
                // Only timeout id 30000 with a request still pending counts as a failed setting.
                // The pending state is cleared so that taps work again, and a message is shown.
                if (action.msg_id == 30000 && hasPendingSettingRequest()) {
                    clearPendingSettingRequest();
                    ToaskUtil.show(this, getString(R.string.view_video_ap_46));
                }
                break;
            }
        }
    }

    /**
     * 初始化监听器
     */
    @Override
    public void initListener() {
        devicePresenter = new DevicePresenter(this);

        // A result from the advanced settings page replaces remark only when it is OK and carries
        // a non-empty "r" extra plus a remark. These are the same extras setIntentResult writes on
        // this page.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data == null || TextUtils.isEmpty(data.getStringExtra("r"))) {
                                return;
                            }
                            DeviceRemarkBean remarkBean = (DeviceRemarkBean) data.getSerializableExtra("remark");
                            if (remarkBean != null) {
                                remark = remarkBean;
                                upData();
                            }
                        }
                    }
                });
    }

    /**
     * 初始化视图
     */
    @Override
    public void initView() {
        rl_detection = (RelativeLayout) findView(R.id.rl_detection);
        rl_motion_interval = (RelativeLayout) findView(R.id.rl_motion_interval);
        rl_motion_sensitivity = (RelativeLayout) findView(R.id.rl_motion_sensitivity);
        switch_motion_detection = (MySwitch) findView(R.id.switch_motion_detection);
        tv_motion_interval = (TextView) findView(R.id.tv_motion_interval);
        tv_motion_sensitivity = (TextView) findView(R.id.tv_motion_sensitivity);

        switch_motion_detection.setOnClickListener(this);
        rl_motion_interval.setOnClickListener(this);
        rl_motion_sensitivity.setOnClickListener(this);

        rl_alarm_period = (RelativeLayout) findView(R.id.rl_alarm_period);
        tv_alarm_period = (TextView) findView(R.id.tv_alarm_period);
        rl_alarm_period.setOnClickListener(this);

        rl_human_osd_high = (RelativeLayout) findView(R.id.rl_human_osd_high);
        rl_human_osd_high.setOnClickListener(this);

        findViewById(R.id.closeWebview).setOnClickListener(this);

        setColorBar(com.welnolor.sdk.R.color.white);
    }

    /**
     * 设置状态
     */
    public void setType(int type, int gear) {
        // Builds {"code": type, <field>: gear}, where the field name follows the code; an unknown
        // code sends only the code. For example, type 206 with gear 1 gives
        // {"code":206,"moveGrade":1} and the pending value "1".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", type);
            if (type == SETTING_CODE_MOVE_GRADE) {
                jsonObject.put("moveGrade", gear);
            } else if (type == SETTING_CODE_MOVE_ALERT) {
                jsonObject.put("moveAlert", gear);
            } else if (type == SETTING_CODE_PIR_ALERT) {
                jsonObject.put("pirAlert", gear);
            } else if (type == SETTING_CODE_MODEL_DETE_SENS) {
                jsonObject.put("modelDeteSens", gear);
            }
            // The pending state is recorded before sending so that any reply to the send finds it
            // set. The gear is kept as a string because echo fields are compared as strings.
            beginPendingSettingRequest(type, String.valueOf(gear));
            devicePresenter.apiMqttSendSetting(Config.getToken(), devicesCode, jsonObject.toString());
            // The progress dialog stays open until a matching echo or finishPendingSettingRequest
            // closes it.
            showProgressDialog(getString(R.string.view_video_ap_45));
        } catch (JSONException e) {
            // The JSON puts all come before the send, so on this path nothing was sent, and
            // loading, the progress dialog and the pending state are all cleared.
            hideLoading();
            dismissProgressDialog();
            clearPendingSettingRequest();
        }
    }

    private void sendAlarmTimeSlot(int start, int end) {
        // Sends {"code":255,"alerTimeSlot":[start,end]} with HHMM integers and records "start,end"
        // as the pending value. For example, 2300 and 700 give the pending value "2300,700".
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", SETTING_CODE_ALARM_TIME_SLOT);
            JSONArray slotArray = new JSONArray();
            slotArray.put(start);
            slotArray.put(end);
            jsonObject.put("alerTimeSlot", slotArray);
            beginPendingSettingRequest(SETTING_CODE_ALARM_TIME_SLOT, start + "," + end);
            devicePresenter.apiMqttSendSetting(Config.getToken(), devicesCode, jsonObject.toString());
            showProgressDialog(getString(R.string.view_video_ap_45));
        } catch (JSONException e) {
            hideLoading();
            dismissProgressDialog();
            clearPendingSettingRequest();
        }
    }

    private void beginPendingSettingRequest(int code, String value) {
        // 记录当前等待设备回报的设置项。真正的 UI 状态以后设备返回为准。
        pendingSettingCode = code;
        pendingSettingValue = value;
        pendingSettingRequestSeq++;
    }

    private boolean hasPendingSettingRequest() {
        // A request counts as pending only with both a code and a non-empty value;
        // clearPendingSettingRequest resets both.
        return pendingSettingCode != NO_PENDING_SETTING && !TextUtils.isEmpty(pendingSettingValue);
    }

    private boolean isPendingSettingMatched(WebSocketBean webSocketBean) {
        // Compares the echo field for the pending code with the pending value. An echo lacking
        // that field gives an empty value and never matches. For code 255, an echo of
        // ["2300","0700"] normalises to "2300,700", which equals the value sendAlarmTimeSlot
        // recorded.
        if (!hasPendingSettingRequest() || webSocketBean == null)
            return false;
        String effectiveValue = null;
        switch (pendingSettingCode) {
            case SETTING_CODE_MOVE_GRADE:
                effectiveValue = webSocketBean.getMoveGrade();
                break;
            case SETTING_CODE_MOVE_ALERT:
                effectiveValue = webSocketBean.getMoveAlert();
                break;
            case SETTING_CODE_PIR_ALERT:
                effectiveValue = webSocketBean.getPirAlert();
                break;
            case SETTING_CODE_MODEL_DETE_SENS:
                effectiveValue = webSocketBean.getModelDeteSens();
                break;
            case SETTING_CODE_ALARM_TIME_SLOT:
                effectiveValue = alarmSlotPendingValue(webSocketBean.getAlerTimeSlot());
                break;
        }
        return !TextUtils.isEmpty(effectiveValue) && TextUtils.equals(effectiveValue, pendingSettingValue);
    }

    private String alarmSlotPendingValue(String[] values) {
        // Converts a reported slot array to the integer "start,end" form the request used,
        // dropping separators and leading zeros. An unparsable array gives "", so it cannot match.
        int[] range = parseAlarmSlot(values);
        return range == null ? "" : range[0] + "," + range[1];
    }

    private void finishPendingSettingRequest(String message) {
        // Ends a failed request: it closes the progress dialog, unblocks edits and shows the
        // server message, or a generic string when the message is empty.
        dismissProgressDialog();
        clearPendingSettingRequest();
        if (!TextUtils.isEmpty(message)) {
            showToast(message);
        } else {
            showToast(getString(R.string.NAX_text_155));
        }
    }

    private void clearPendingSettingRequest() {
        // The request sequence counter is left unchanged, so its numbers keep increasing across
        // requests.
        pendingSettingCode = NO_PENDING_SETTING;
        pendingSettingValue = null;
    }

    /**
     * 更新数据
     */
    public void upData() {
        // Renders remark and then stores it as the activity result, so the caller sees the state
        // after every merge. A null remark ends the page instead.
        try {
            if (remark == null) {
                ToaskUtil.show(this, getString(R.string.NAX_text_283));
                finish();
                return;
            }

            refreshMotionDetectionUi();
            refreshAlarmPeriodUi();
            setIntentResult();
        } catch (Exception e) {
        }
    }

    private void refreshMotionDetectionUi() {
        if (remark == null) {
            return;
        }

        // masterVisible means pirAlert is 0 or 1, or otherwise that moveAlert is 0 or 1.
        // motionEnabled means pirAlert is 1, or else that moveAlert is 1. For example, pirAlert
        // "0" with moveAlert "1" shows the row with the switch on.
        boolean motionEnabled = false;
        boolean masterVisible = false;
        boolean updateVisible = false;
        boolean sensitivityVisible = false;
        // A non-numeric value throws inside the try and keeps the flags set so far. For example,
        // pirAlert "x" leaves both flags false and hides the master row.
        try {
            if (remark.getPirAlert() != null && (Integer.parseInt(remark.getPirAlert()) == 0 || Integer.parseInt(remark.getPirAlert()) == 1)) {
                masterVisible = true;
            } else if (remark.getMoveAlert() != null) {
                if (Integer.parseInt(remark.getMoveAlert()) == 0) {
                    masterVisible = true;
                } else if (Integer.parseInt(remark.getMoveAlert()) == 1) {
                    masterVisible = true;
                }
            }
            if (remark.getPirAlert() != null && Integer.parseInt(remark.getPirAlert()) == 1) {
                motionEnabled = true;
            } else if (remark.getMoveAlert() != null && Integer.parseInt(remark.getMoveAlert()) == 1) {
                motionEnabled = true;
            }
        } catch (Exception ignored) {
        }

        switch_motion_detection.setChecked(motionEnabled);
        rl_detection.setVisibility(masterVisible ? View.VISIBLE : View.GONE);

        // 没有主开关时，或主开关已开启时，才显示灵敏度和报警时段。
        boolean detectionSettingsVisible = !masterVisible || motionEnabled;

        // 检测间隔仅在开关开启且设备回报了间隔时显示。
        updateVisible = motionEnabled && remark.getMoveGrade() != null;
        if (updateVisible) {
            tv_motion_interval.setText(moveGradeText(remark.getMoveGrade()));
        }
        rl_motion_interval.setVisibility(updateVisible ? View.VISIBLE : View.GONE);

        // Unlike the interval row, sensitivity also shows when the device reports no master switch
        // at all.
        sensitivityVisible = detectionSettingsVisible && remark.getModelDeteSens() != null;
        // The text maps "0" to low, "1" to middle and any other value to high. This matches the
        // level 2 default that showMotionSensitivityDialog uses.
        if (sensitivityVisible) {
            String sensitivityText = getString(R.string.setTing_high);
            if (remark.getModelDeteSens().equals("0")) {
                sensitivityText = getString(R.string.setTing_Low);
            } else if (remark.getModelDeteSens().equals("1")) {
                sensitivityText = getString(R.string.setTing_middle);
            }
            tv_motion_sensitivity.setText(sensitivityText);
        }
        rl_motion_sensitivity.setVisibility(sensitivityVisible ? View.VISIBLE : View.GONE);

        // 报警时段只在设备支持时显示。
        rl_alarm_period.setVisibility(detectionSettingsVisible && isAlerTimeSupported() ? View.VISIBLE : View.GONE);
    }

    private boolean isAlerTimeSupported() {
        // Support is inferred only from the device having reported some alerTimeSlot value.
        return remark != null && remark.getAlerTimeSlot() != null;
    }

    private void refreshAlarmPeriodUi() {
        if (rl_alarm_period == null || tv_alarm_period == null || remark == null) {
            return;
        }

        // Classifies the reported slot. A missing or unparsable slot counts as all day, start 0
        // with end 0 or at least 2359 is all day, exactly 800-2000 is daytime, and anything else
        // is custom. For example, [2300, 700] becomes "23:00-07:00".
        int[] range = parseAlarmSlot(remark.getAlerTimeSlot());
        if (range == null) {
            alarmSlotKey = ALARM_SLOT_ALL_DAY;
        } else if ((range[0] == ALARM_SLOT_ALL_DAY_START && (range[1] >= ALARM_SLOT_ALL_DAY_END || range[1] == 0))) {
            // 0000-0000 is treated as all day as well.
            alarmSlotKey = ALARM_SLOT_ALL_DAY;
        } else if (range[0] == ALARM_SLOT_DAYTIME_START && range[1] == ALARM_SLOT_DAYTIME_END) {
            alarmSlotKey = ALARM_SLOT_DAYTIME;
        } else {
            alarmSlotKey = ALARM_SLOT_CUSTOM;
            // alarmSlotCustomRange is overwritten only on the custom branch, so a device switch to
            // all day or daytime keeps the previous custom range for the dialog.
            alarmSlotCustomRange = formatAlarmSlot(range[0]) + "-" + formatAlarmSlot(range[1]);
        }

        tv_alarm_period.setText(alarmSlotLabel());
    }

    private String alarmSlotLabel() {
        // Any key other than daytime or custom, including all day, gets the all-day label.
        if (ALARM_SLOT_DAYTIME.equals(alarmSlotKey)) {
            return getString(R.string.NAX_text_514);
        }
        if (ALARM_SLOT_CUSTOM.equals(alarmSlotKey)) {
            return alarmSlotCustomRange;
        }
        return getString(R.string.NAX_text_512);
    }

    private int[] parseAlarmSlot(String[] values) {
        // Needs at least two entries and uses only the first two. Any parse failure yields null,
        // which callers treat as all day or as no match.
        if (values == null || values.length < 2) {
            return null;
        }
        try {
            return new int[]{alarmSlotValue(values[0]), alarmSlotValue(values[1])};
        } catch (Exception ignored) {
            return null;
        }
    }

    private int alarmSlotValue(String value) {
        if (value == null) {
            throw new NumberFormatException("empty alarm slot value");
        }
        // Keeps only digits, so "08:00" becomes "0800" and parses as 800. A value with no digits
        // throws just like a null one.
        String normalized = value.trim().replaceAll("[^0-9]", "");
        if (normalized.isEmpty()) {
            throw new NumberFormatException("empty alarm slot value");
        }
        return Integer.parseInt(normalized);
    }

    private String formatAlarmSlot(int value) {
        // Splits an HHMM integer into hours and minutes, so 700 gives "07:00" and 2359 gives
        // "23:59".
        return String.format(Locale.US, "%02d:%02d", value / 100, value % 100);
    }

    private int[] parseAlarmSlotRange(String rangeText) {
        if (TextUtils.isEmpty(rangeText)) {
            return null;
        }
        // Splits at the first '-'. A missing separator, a separator at index 0 (an empty start) or
        // a malformed time yields null. For example, "23:00-07:00" gives [2300, 700].
        int separator = rangeText.indexOf('-');
        if (separator <= 0) {
            return null;
        }
        try {
            int start = alarmTimeToSlot(rangeText.substring(0, separator));
            int end = alarmTimeToSlot(rangeText.substring(separator + 1));
            return new int[]{start, end};
        } catch (Exception ignored) {
            return null;
        }
    }

    private int alarmTimeToSlot(String time) {
        // Reads "H:mm" or a bare hour, so "7" gives 700 and "23:30" gives 2330. Extra colon parts
        // are ignored, and bad numbers throw to the caller.
        String[] parts = time.trim().split(":");
        int hour = Integer.parseInt(parts[0].trim());
        int minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
        return hour * 100 + minute;
    }

    private String pickerRange(String customRange) {
        // The picker works in whole hours, so the minutes are dropped.
        int[] range = parseAlarmSlotRange(customRange);
        // An unparsable range falls back to the default; otherwise "23:30-07:15" becomes
        // "23:00-07:00".
        if (range == null) {
            return ALARM_SLOT_DEFAULT_CUSTOM_RANGE;
        }
        return String.format(Locale.US, "%02d:00-%02d:00", range[0] / 100, range[1] / 100);
    }

    private void applyAlarmSlotSelection(String key) {
        // Confirm handler of the slot dialog. It does nothing while another setting is pending,
        // and a custom range that cannot be parsed sends nothing.
        if (remark == null || hasPendingSettingRequest()) {
            return;
        }
        int[] range;
        if (ALARM_SLOT_DAYTIME.equals(key)) {
            range = new int[]{ALARM_SLOT_DAYTIME_START, ALARM_SLOT_DAYTIME_END};
        } else if (ALARM_SLOT_CUSTOM.equals(key)) {
            // Uses the dialog's working range, which the custom picker may have changed, not the
            // range the device reported.
            range = parseAlarmSlotRange(alarmSlotDialogCustomRange);
        } else {
            // All day and any unknown key send 0..2359.
            range = new int[]{ALARM_SLOT_ALL_DAY_START, ALARM_SLOT_ALL_DAY_END};
        }
        if (range == null) {
            return;
        }
        sendAlarmTimeSlot(range[0], range[1]);
    }

    private void setIntentResult() {
        if (intentResult == null) {
            intentResult = new Intent();
        }
        // The "r" marker and remark extras match what this page's own launcher callback expects
        // back from the advanced settings page.
        intentResult.putExtra("r", "r");
        intentResult.putExtra("remark", remark);
        setResult(Activity.RESULT_OK, intentResult);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_human_settings;
    }

    private String moveGradeText(String grade) {
        // Grade "0" is shown as 1min, "1" as 3min, and any other value as 5min.
        if ("0".equals(grade)) {
            return "1min";
        }
        if ("1".equals(grade)) {
            return "3min";
        }
        return "5min";
    }

    private void showMotionIntervalDialog() {
        if (remark == null) {
            return;
        }
        // Item values are the grade strings, parsed back into the moveGrade command. The
        // preselected row uses the same mapping as moveGradeText, so an unknown grade starts at
        // 5min.
        List<CustomPickerDialog.Item> gears = new ArrayList<>();
        gears.add(new CustomPickerDialog.Item("0", "1min"));
        gears.add(new CustomPickerDialog.Item("1", "3min"));
        gears.add(new CustomPickerDialog.Item("2", "5min"));
        int checkedPosition = "0".equals(remark.getMoveGrade()) ? 0 : ("1".equals(remark.getMoveGrade()) ? 1 : 2);
        CustomPickerDialog customPickerDialog = new CustomPickerDialog(mContext, gears, new CustomPickerDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String value, String label) {
                try {
                    // Sends code 206 with the chosen grade; a non-numeric value is dropped without
                    // sending.
                    setType(SETTING_CODE_MOVE_GRADE, Integer.parseInt(value));
                } catch (Exception ignored) {
                }
            }
        });
        customPickerDialog.show();
        customPickerDialog.setWheelPickerCurrentItem(checkedPosition);
    }

    private void showAlarmSlotDialog() {
        if (remark == null) return;
        // Each time the dialog opens, the working range is reset from the device's custom range
        // rounded to whole hours, so an earlier pick that was never confirmed is discarded.
        alarmSlotDialogCustomRange = pickerRange(alarmSlotCustomRange);
        List<AlarmTimeSlotWebRtcDialog.Option> options = new ArrayList<>();
        options.add(new AlarmTimeSlotWebRtcDialog.Option(ALARM_SLOT_ALL_DAY, getString(R.string.NAX_text_512),
                getString(R.string.NAX_text_513)));
        options.add(new AlarmTimeSlotWebRtcDialog.Option(ALARM_SLOT_DAYTIME, getString(R.string.NAX_text_514),
                getString(R.string.NAX_text_515)));
        options.add(new AlarmTimeSlotWebRtcDialog.Option(ALARM_SLOT_CUSTOM, getString(R.string.NAX_text_516),
                alarmSlotDialogCustomRange));
        // Pre-selects the current alarmSlotKey, and the confirm callback sends the choice through
        // applyAlarmSlotSelection.
        AlarmTimeSlotWebRtcDialog dialog = new AlarmTimeSlotWebRtcDialog(this, getString(R.string.NAX_text_510),
                getString(R.string.NAX_text_511), options, alarmSlotKey, key -> applyAlarmSlotSelection(key));
        // Tapping "custom" opens the time range picker on top of this dialog.
        dialog.setOnOptionSelectedListener(key -> {
            if (ALARM_SLOT_CUSTOM.equals(key)) {
                showAlarmSlotCustomPicker(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Opens the time range picker for the "custom" option and shows the
     * chosen range as that option's subtitle in the still-open dialog.
     */
    private void showAlarmSlotCustomPicker(AlarmTimeSlotWebRtcDialog dialog) {
        // Starts from the working range and writes the pick back as fromTime-toTime, which
        // parseAlarmSlotRange later splits at the first '-'.
        TimeRangePickerDialog picker =
                new TimeRangePickerDialog(
                        this,
                        alarmSlotDialogCustomRange,
                        getString(R.string.NAX_text_510),
                        getString(R.string.cancel),
                        new TimeRangePickerDialog.OnTimeRangeSelectedListener() {
                            @Override public void onTimeRangeSelected(String fromTime, String toTime) {
                                alarmSlotDialogCustomRange = fromTime + "-" + toTime;
                                // Only update the subtitle here; the dialog's
                                // confirm action submits the setting.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.updateOptionSubtitle(ALARM_SLOT_CUSTOM,
                                            alarmSlotDialogCustomRange);
                                }
                            }

                            @Override public void close() { }
                        });
        picker.show();
    }

    private void showMotionSensitivityDialog() {
        if (remark == null) return;
        // Starts at level 2 when the reported value is missing, non-numeric or outside 0..2. The
        // saved level is sent as code 254.
        int current = 2;
        try {
            current = Integer.parseInt(remark.getModelDeteSens());
        } catch (Exception ignored) {
        }
        if (current < 0 || current > MODEL_DETE_SENS_MAX) current = 2;

        MotionSensitivityDialog dialog = new MotionSensitivityDialog(this, current);
        dialog.setOnSaveListener(level -> setType(SETTING_CODE_MODEL_DETE_SENS, level));
        dialog.show();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v, int id) {
        switch (v.getId()) {
            case R.id.switch_motion_detection:
                if (hasPendingSettingRequest()) return;
                showLoading();
                // When the switch reads checked, it sends 0, otherwise 1, targeting pirAlert when
                // the device reports it and else moveAlert. The switch itself is redrawn only from
                // the device echo.
                if (switch_motion_detection.isChecked()) {
                    if (remark.getPirAlert() != null) {
                        setType(SETTING_CODE_PIR_ALERT, 0);
                    } else if (remark.getMoveAlert() != null) {
                        setType(SETTING_CODE_MOVE_ALERT, 0);
                    }
                } else {
                    if (remark.getPirAlert() != null) {
                        setType(SETTING_CODE_PIR_ALERT, 1);
                    } else if (remark.getMoveAlert() != null) {
                        setType(SETTING_CODE_MOVE_ALERT, 1);
                    }
                }
                break;
            case R.id.rl_motion_interval:
                if (hasPendingSettingRequest()) return;
                showMotionIntervalDialog();
                break;
            case R.id.rl_motion_sensitivity:
                if (hasPendingSettingRequest()) return;
                showMotionSensitivityDialog();
                break;
            case R.id.rl_human_osd_high: {
                // Opens the advanced page with the same extras initData reads, and its result
                // returns through launcher. This row is not blocked by a pending request.
                Intent intent = new Intent(this, HumanOsdHighSettingsActivity.class);
                intent.putExtra("device", remark);
                intent.putExtra("devicesCode", devicesCode);
                launcher.launch(intent);
                break;
            }
            case R.id.rl_alarm_period:
                if (hasPendingSettingRequest()) return;
                showAlarmSlotDialog();
                break;
            case R.id.closeWebview:
                // Finishing here keeps the result set by the last upData.
                finish();
                break;
        }
    }

    @Override
    public void onHttpSuccess(int what, Message message) {
        super.onHttpSuccess(what, message);
        hideLoading();
        switch (what) {
            // Code 114 is handled as the reply to a submitted setting. Success keeps the request
            // pending for the device echo, and any other reply ends it with the server message.
            case 114: {
                CommonBean commonBean = message != null ? (CommonBean) message.obj : null;
                if (commonBean != null && commonBean.getCode() == 200) {
                    // MQTT setting has been submitted. The UI waits for the
                    // device echo event_mqttUpdateDevInfo before updating state.
                    LogUtil.i("HumanOsdSettings", "mqtt setting submitted, seq=" + pendingSettingRequestSeq);
                } else if (hasPendingSettingRequest()) {
                    finishPendingSettingRequest(commonBean != null ? commonBean.getMessage() : null);
                }
                break;
            }
            case 109: {
                hideLoading();
                CommonBean commonBean = message != null ? (CommonBean) message.obj : null;
                // For code 109, success reloads the setting list for this device, and a failure
                // only shows a non-empty server message.
                if (commonBean != null && commonBean.getCode() == 200) {
                    devicePresenter.getSettingList(Config.getToken(), devicesCode);
                } else if (commonBean != null && !TextUtils.isEmpty(commonBean.getMessage())) {
                    showToast(commonBean.getMessage());
                }
                break;
            }
        }
    }

    @Override
    public void onHttpError(int what, String error, Object object) {
        super.onHttpError(what, error, object);
        hideLoading();
        // A failed setting submit ends the pending request with the error text or the generic
        // message. Other errors are shown only when their text is non-empty.
        if (what == 114) {
            if (hasPendingSettingRequest()) {
                finishPendingSettingRequest(error);
            }
        } else if (!TextUtils.isEmpty(error)) {
            showToast(error);
        }
    }
}
