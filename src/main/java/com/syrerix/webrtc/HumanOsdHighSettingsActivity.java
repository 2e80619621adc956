/*
 * Settings screen for a device's detection overlay, tracker and detection model, with three modes:
 * frame, human and pet. Device state comes from the launching intent as a DeviceRemarkBean, is
 * merged with MQTT device-info events, and is redrawn by upData, which also copies it into the
 * result intent. Two kinds of request are tracked: a simple setting (tracker or overlay) and a
 * model switch. New requests are refused while either is pending. Human and pet switches first
 * query model metadata and then send a download command, frame sends its command directly, and a
 * matching device update or a 60-second timer ends the switch.
 */
package com.syrerix.webrtc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerix.activity.BaseActivity;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.InferModuBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.view.MySwitch;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HumanOsdHighSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values for the "code" field of the JSON payload passed to apiMqttSendSetting.
     * Pending-setting matching only recognises the tracker and overlay codes.
     */
    private static final int SETTING_CODE_INFER = 0x000000F7;
    private static final int SETTING_CODE_TRACKER = 0x000000F8;
    private static final int SETTING_CODE_HUMAN_OSD = 0x000000F4;
    /**
     * Detection mode ids, compared as strings with the device's inferModuType. For example, frame
     * mode counts as applied only when the device reports "17".
     */
    private static final int DETECTION_MODE_HUMAN = 0;
    private static final int DETECTION_MODE_PET = 12;
    private static final int DETECTION_MODE_FRAME = 17;
    /**
     * Operation ids that modelRequestToken combines with the attempt number, so each reply can be
     * tied to one step of one switch attempt.
     */
    private static final int MODEL_REQUEST_QUERY = 1;
    private static final int MODEL_REQUEST_DOWNLOAD = 2;
    private static final int NO_PENDING_SETTING = -1;
    /**
     * MIN_VALUE is the sentinel because 0 is a real mode (human) and cannot mean "nothing
     * pending".
     */
    private static final int NO_PENDING_DETECTION_MODE = Integer.MIN_VALUE;
    /**
     * Timeout for a detection model switch.
     */
    private static final long MODEL_SWITCH_TIMEOUT_MS = 60000L;
    private RelativeLayout rl_humanOsd;
    private MySwitch switch_humanOsd;
    private RelativeLayout rl_tracker;
    private TextView tv_tracker_header;
    private RelativeLayout rl_detection;
    private MySwitch switch_tracker;
    private LinearLayout modeFrame;
    private LinearLayout modeHuman;
    private LinearLayout modePet;
    private TextView previewStatus;
    private TextView previewDetectionBox;
    private TextView previewTitle;
    private TextView previewDescription;
    /**
     * Reused across setIntentResult calls, so the latest remark is always the one returned to the
     * caller.
     */
    private Intent intentResult;
    private String devicesCode;
    private DeviceRemarkBean remark;
    private TipHomeCommonDialog tipHomeCommonDialog;
    public DevicePresenter devicePresenter;
    /**
     * Starts as frame mode; upData overwrites it from the device only when model info is present.
     */
    private int selectedDetectionMode = DETECTION_MODE_FRAME;
    /**
     * Drives the preview detection box. The overlay click sets it before the device confirms, and
     * upData later resets it from the device value.
     */
    private boolean previewFrameEnabled = true;
    /**
     * A pending setting is the pair of code and value. It is considered pending only while both
     * are set (see hasPendingSettingRequest).
     */
    private int pendingSettingCode = NO_PENDING_SETTING;
    /**
     * Incremented on every setting request and only read by the submission log line.
     */
    private int pendingSettingRequestSeq = 0;
    private String pendingSettingValue;
    /**
     * Holds the mode being switched to, or the sentinel when no switch is in progress.
     */
    private int pendingDetectionMode = NO_PENDING_DETECTION_MODE;
    /**
     * modelSwitchAttemptSeq only grows. activeModelSwitchAttempt holds the number of the current
     * attempt and is not reset when a switch ends.
     */
    private int modelSwitchAttemptSeq = 0;
    private int activeModelSwitchAttempt = 0;
    /**
     * Stays false until the download or frame command is sent, so device updates that arrive
     * earlier are ignored.
     */
    private boolean modelSwitchCommandSent = false;
    /**
     * Posts to the main looper, so the timeout runs on the same thread as the click and event
     * handlers that share this state.
     */
    private final Handler modelSwitchTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Held in a field so removeCallbacks can cancel exactly the instance that was posted.
     */
    private final Runnable modelSwitchTimeoutRunnable = this::handleModelSwitchTimeout;

    /**
     * Records the value the device must later report before the progress dialog is dismissed.
     */
    private void beginPendingSettingRequest(int code, String value) {
        pendingSettingCode = code;
        pendingSettingValue = value;
        pendingSettingRequestSeq++;
    }

    /**
     * Cancels the timer first so a leftover callback cannot fail a later switch.
     */
    private void clearModelSwitchRequest() {
        modelSwitchTimeoutHandler.removeCallbacks(modelSwitchTimeoutRunnable);
        pendingDetectionMode = NO_PENDING_DETECTION_MODE;
        modelSwitchCommandSent = false;
    }

    private void clearPendingSettingRequest() {
        pendingSettingCode = NO_PENDING_SETTING;
        pendingSettingValue = null;
    }

    /**
     * Shared failure exit for a model switch: used by the timeout, request errors, bad metadata
     * and a non-zero download status. It clears both kinds of pending state and both loading
     * indicators, then shows a failure toast.
     */
    private void finishModelSwitchFailure() {
        clearModelSwitchRequest();
        clearPendingSettingRequest();
        hideLoading();
        dismissProgressDialog();
        showToast(getString(R.string.NAX_text_484));
    }

    /**
     * Ends a setting request with the server's message, or a fallback string when that message is
     * empty.
     */
    private void finishPendingSettingRequest(String msg) {
        dismissProgressDialog();
        clearPendingSettingRequest();
        if (!TextUtils.isEmpty(msg)) {
            showToast(msg);
        } else {
            showToast(getString(R.string.NAX_text_155));
        }
    }

    private void handleModelSwitchTimeout() {
        // The timer can still fire after the switch has already finished, so it only acts while a
        // switch is pending.
        if (!isModelSwitchPending()) {
            return;
        }
        finishModelSwitchFailure();
    }

    /**
     * Decides whether a device update finishes the current model switch. Frame mode succeeds as
     * soon as the device reports type "17", whatever its status. Human and pet succeed on status
     * "0". For any mode, status null, empty or "-2" means keep waiting, and any other status ends
     * the switch as a failure.
     */
    private void handleModelSwitchUpdate(WebSocketBean e) {
        if (!modelSwitchCommandSent) {
            /*
             * The model metadata request is still in flight. Avoid consuming stale
             * device state before the download/MQTT command has been issued.
             */
            return;
        }

        String stat = e.getAiModuDownStat();
        // Example: pending 17 and an update with inferModuType "17" and status "-2" skips the
        // status checks and completes the switch.
        boolean frameSwitchCompleted = pendingDetectionMode == DETECTION_MODE_FRAME
                && TextUtils.equals(String.valueOf(DETECTION_MODE_FRAME), e.getInferModuType());

        if (!frameSwitchCompleted) {
            if (TextUtils.isEmpty(stat) || "-2".equals(stat)) {
                /*
                 * Keep waiting only for transient states. Anything else ends the pending
                 * request.
                 */
                return;
            }
            if (!"0".equals(stat)) {
                finishModelSwitchFailure();
                return;
            }
            // For frame mode, status "0" alone is not enough; it keeps waiting until the type
            // itself reads "17".
            if (pendingDetectionMode == DETECTION_MODE_FRAME) {
                return;
            }
        }

        // The mode is copied here because clearModelSwitchRequest resets pendingDetectionMode to
        // the sentinel.
        int pendingMode = pendingDetectionMode;

        if (e.getTracker() != null) {
            remark.setTracker(e.getTracker());
        }
        // On success the remark records the requested mode rather than the update's type field,
        // then upData redraws the screen and refreshes the result intent.
        remark.setAiModuDownStat("0");
        remark.setInferModuType(String.valueOf(pendingMode));
        selectedDetectionMode = pendingMode;
        clearModelSwitchRequest();
        hideLoading();
        dismissProgressDialog();
        upData();
    }

    /**
     * Model support means both the support flag and the current type are present. This gates the
     * overlay row, the tracker row and the mode chips.
     */
    private boolean hasModelInfo() {
        return remark != null
                && remark.getAiModuSupport() != null
                && remark.getInferModuType() != null;
    }

    private boolean hasPendingSettingRequest() {
        // setType always passes "0" or "1", so an empty value only occurs after the request has
        // been cleared.
        return pendingSettingCode != NO_PENDING_SETTING && !TextUtils.isEmpty(pendingSettingValue);
    }

    /**
     * Error tags carry a RequestError whose generation must equal the current token. Example:
     * during attempt 3 the download token is 32, so an error carrying 22 from attempt 2 is
     * ignored.
     */
    private boolean isCurrentModelError(Object tag, int operation) {
        return tag instanceof DevicePresenter.RequestError
                && ((DevicePresenter.RequestError) tag).requestGeneration == modelRequestToken(operation);
    }

    /**
     * Successful replies carry the token in msg.what. They count only while a switch is pending,
     * so replies to a finished attempt are dropped.
     */
    private boolean isCurrentModelRequest(Message msg, int operation) {
        return isModelSwitchPending()
                && msg != null
                && msg.what == modelRequestToken(operation);
    }

    /**
     * A mode is treated as applied only when the local selection and the device-reported type both
     * agree.
     */
    private boolean isDetectionModeApplied(int mode) {
        return selectedDetectionMode == mode
                && remark != null
                && TextUtils.equals(String.valueOf(mode), remark.getInferModuType());
    }

    private boolean isModelSwitchPending() {
        return pendingDetectionMode != NO_PENDING_DETECTION_MODE;
    }

    /**
     * Only tracker and overlay codes produce a value to compare. For any other code the value
     * stays null and the check returns false.
     */
    private boolean isPendingSettingMatched(WebSocketBean e) {
        if (!hasPendingSettingRequest() || e == null) {
            return false;
        }
        String actualValue = null;
        if (pendingSettingCode == SETTING_CODE_TRACKER) {
            actualValue = e.getTracker();
        } else if (pendingSettingCode == SETTING_CODE_HUMAN_OSD) {
            actualValue = e.getHumanOsd();
        }
        return !TextUtils.isEmpty(actualValue) && TextUtils.equals(actualValue, pendingSettingValue);
    }

    /**
     * The tracker row is shown only when the tracker value is present and not "-1", and model info
     * exists.
     */
    private boolean isTrackerSupported() {
        return remark != null
                && remark.getTracker() != null
                && !"-1".equals(remark.getTracker())
                && hasModelInfo();
    }

    private int modelRequestToken(int operation) {
        // Example: for attempt 4, the query token is 41 and the download token is 42. Operations
        // stay below 10, so tokens from different attempts never collide.
        return activeModelSwitchAttempt * 10 + operation;
    }

    /**
     * Any value other than "12" or "17", including null, falls back to human mode.
     */
    private int parseDetectionMode(String mode) {
        if ("12".equals(mode)) {
            return DETECTION_MODE_PET;
        }
        if (String.valueOf(DETECTION_MODE_FRAME).equals(mode)) {
            return DETECTION_MODE_FRAME;
        }
        return DETECTION_MODE_HUMAN;
    }

    private void refreshDetectionModeUi() {
        // Returns early when the views are not bound yet.
        if (modeFrame == null) {
            return;
        }
        setModeChipState(modeFrame, selectedDetectionMode == DETECTION_MODE_FRAME);
        setModeChipState(modeHuman, selectedDetectionMode == DETECTION_MODE_HUMAN);
        setModeChipState(modePet, selectedDetectionMode == DETECTION_MODE_PET);

        if (previewStatus == null) {
            return;
        }
        boolean frameMode = selectedDetectionMode == DETECTION_MODE_FRAME;
        if (selectedDetectionMode == DETECTION_MODE_PET) {
            previewStatus.setText(R.string.NAX_text_452);
            previewTitle.setText(R.string.NAX_text_456);
            previewDescription.setText(R.string.NAX_text_458);
        } else if (selectedDetectionMode == DETECTION_MODE_HUMAN) {
            previewStatus.setText(R.string.NAX_text_451);
            previewTitle.setText(R.string.NAX_text_455);
            previewDescription.setText(R.string.NAX_text_457);
        } else {
            previewTitle.setText(R.string.NAX_text_450);
        }

        previewDescription.setVisibility(frameMode ? View.GONE : View.VISIBLE);
        // The status label needs model info, tracker "1" and a non-frame mode.
        boolean showStatus = hasModelInfo()
                && "1".equals(remark.getTracker())
                && !frameMode;
        previewStatus.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        previewDetectionBox.setVisibility(previewFrameEnabled ? View.VISIBLE : View.GONE);
    }

    private void refreshDetectionUi() {
        // Without model info, the whole detection section and all three chips are hidden.
        if (remark == null) {
            return;
        }

        boolean supportModel = hasModelInfo();
        modeFrame.setVisibility(supportModel ? View.VISIBLE : View.GONE);
        modeHuman.setVisibility(supportModel ? View.VISIBLE : View.GONE);
        modePet.setVisibility(supportModel ? View.VISIBLE : View.GONE);
        rl_detection.setVisibility(supportModel ? View.VISIBLE : View.GONE);
    }

    /**
     * Human and pet switches go through a confirmation dialog first. The select methods repeat the
     * pending checks because state can change while the dialog is open.
     */
    private void requestDetectionModeSwitch(final int mode) {
        if (hasPendingSettingRequest() || isModelSwitchPending()) {
            return;
        }
        if (isDetectionModeApplied(mode)) {
            refreshDetectionModeUi();
            return;
        }

        // Any dialog still showing is dismissed so only one confirmation is open at a time.
        if (tipHomeCommonDialog != null && tipHomeCommonDialog.isShowing()) {
            tipHomeCommonDialog.dismiss();
        }
        tipHomeCommonDialog = new TipHomeCommonDialog(this, mode == DETECTION_MODE_PET ? "32" : "31");
        tipHomeCommonDialog.show();
        tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
            @Override
            public void clickRight() {
                if (mode == DETECTION_MODE_PET) {
                    selectPetDetectionMode();
                } else {
                    selectHumanDetectionMode();
                }
            }

            @Override
            public void clickCancel() {
            }
        });
    }

    /**
     * Frame mode needs no model metadata, so the command flag is set straight away and the next
     * device update is evaluated.
     */
    private void selectFrameDetectionMode() {
        if (hasPendingSettingRequest() || isModelSwitchPending()) {
            return;
        }
        if (isDetectionModeApplied(DETECTION_MODE_FRAME)) {
            refreshDetectionModeUi();
            return;
        }

        pendingDetectionMode = DETECTION_MODE_FRAME;
        // A new attempt number changes the tokens, so replies from earlier attempts no longer
        // match.
        activeModelSwitchAttempt = ++modelSwitchAttemptSeq;
        modelSwitchCommandSent = true;
        // The timer starts before the request is sent, so it also covers a request that never
        // answers.
        startModelSwitchTimeout();
        showLoading();
        JSONObject data = new JSONObject();
        try {
            data.put("code", SETTING_CODE_INFER);
            data.put("moduType", DETECTION_MODE_FRAME);
        } catch (JSONException e) {
            finishModelSwitchFailure();
            return;
        }
        // Only the code and the mode are sent; there are no URL or file fields.
        devicePresenter.apiMqttSendSetting(Config.getToken(), devicesCode, data.toString(),
                modelRequestToken(MODEL_REQUEST_DOWNLOAD));
    }

    /**
     * The first step queries model metadata with "0". The download command follows in
     * onHttpSuccess for tag 390.
     */
    private void selectHumanDetectionMode() {
        if (hasPendingSettingRequest() || isModelSwitchPending()) {
            return;
        }
        if (isDetectionModeApplied(DETECTION_MODE_HUMAN)) {
            refreshDetectionModeUi();
            return;
        }

        pendingDetectionMode = DETECTION_MODE_HUMAN;
        activeModelSwitchAttempt = ++modelSwitchAttemptSeq;
        // Device updates are ignored until the metadata returns and the download command is sent.
        modelSwitchCommandSent = false;
        startModelSwitchTimeout();
        showLoading();
        devicePresenter.getModle(Config.getToken(), remark.getChipType(), "0",
                modelRequestToken(MODEL_REQUEST_QUERY));
    }

    /**
     * Same flow as the human switch, but the metadata query uses "12".
     */
    private void selectPetDetectionMode() {
        if (hasPendingSettingRequest() || isModelSwitchPending()) {
            return;
        }
        if (isDetectionModeApplied(DETECTION_MODE_PET)) {
            refreshDetectionModeUi();
            return;
        }

        pendingDetectionMode = DETECTION_MODE_PET;
        activeModelSwitchAttempt = ++modelSwitchAttemptSeq;
        modelSwitchCommandSent = false;
        startModelSwitchTimeout();
        showLoading();
        devicePresenter.getModle(Config.getToken(), remark.getChipType(), "12",
                modelRequestToken(MODEL_REQUEST_QUERY));
    }

    /**
     * Runs after every render, so the caller receives the latest remark whenever the screen
     * closes.
     */
    private void setIntentResult() {
        if (intentResult == null) {
            intentResult = new Intent();
        }
        intentResult.putExtra("r", "r");
        intentResult.putExtra("remark", remark);
        setResult(RESULT_OK, intentResult);
    }

    /**
     * Unselected chips are dimmed to 32% opacity.
     */
    private void setModeChipState(View view, boolean selected) {
        view.setSelected(selected);
        view.setAlpha(selected ? 1f : 0.32f);
    }

    private void startModelSwitchTimeout() {
        // Any existing timer is removed before posting, so at most one is queued.
        modelSwitchTimeoutHandler.removeCallbacks(modelSwitchTimeoutRunnable);
        modelSwitchTimeoutHandler.postDelayed(modelSwitchTimeoutRunnable,
                MODEL_SWITCH_TIMEOUT_MS);
    }

    @Override
    public void EventBus(AnyEventType anyEventType) {
        super.EventBus(anyEventType);
        if (anyEventType.getObj() == null) {
            return;
        }
        String cmd = anyEventType.getCmd();
        switch (cmd) {
            case "event_mqttUpdateDevInfo":
                WebSocketBean e = (WebSocketBean) anyEventType.getObj();
                if (e == null) {
                    return;
                }
                // Updates for other devices are ignored.
                if (!TextUtils.equals(e.getDevicesCode(), devicesCode)) {
                    return;
                }
                if (remark == null) {
                    return;
                }

                boolean updatePendingSetting;
                // While a switch is in progress, updates go only to the switch logic and none of
                // their fields are merged into the remark.
                if (isModelSwitchPending()) {
                    handleModelSwitchUpdate(e);
                    return;
                }

                // Whether the pending setting matched is decided from the incoming values alone.
                updatePendingSetting = isPendingSettingMatched(e);

                // Only non-null fields are copied, so a partial update keeps the other stored
                // values.
                if (e.getTracker() != null) {
                    remark.setTracker(e.getTracker());
                }
                if (e.getHumanOsd() != null) {
                    remark.setHumanOsd(e.getHumanOsd());
                }
                if (e.getAiModuDownStat() != null) {
                    remark.setAiModuDownStat(e.getAiModuDownStat());
                }
                if (e.getInferModuType() != null) {
                    remark.setInferModuType(e.getInferModuType());
                }
                if (e.getPirAlert() != null) {
                    remark.setPirAlert(e.getPirAlert());
                }
                if (e.getMoveAlert() != null) {
                    remark.setMoveAlert(e.getMoveAlert());
                }
                if (e.getMoveGrade() != null) {
                    remark.setMoveGrade(e.getMoveGrade());
                }
                if (e.getModelDeteSens() != null) {
                    remark.setModelDeteSens(e.getModelDeteSens());
                }
                if (e.getAlerTimeSlot() != null) {
                    remark.setAlerTimeSlot(e.getAlerTimeSlot());
                }
                upData();
                // The progress dialog closes only once the device reports the requested value.
                // Otherwise it stays until an error or the timeout event.
                if (updatePendingSetting) {
                    dismissProgressDialog();
                    clearPendingSettingRequest();
                }
                break;
            case "event_loading_timeout":
                // Only this msg_id is handled here.
                if (anyEventType.msg_id != 30000) {
                    return;
                }
                if (!hasPendingSettingRequest() && !isModelSwitchPending()) {
                    return;
                }
                if (isModelSwitchPending()) {
                    // Model switches are ended by their own timeout.
                    return;
                }
                // The pending setting is dropped so new requests are accepted again.
                clearPendingSettingRequest();
                ToaskUtil.show(this, getString(R.string.view_video_ap_46));
                break;
        }
    }

    @Override
    public void initData() {
        Intent intentGet = getIntent();
        // If remark is missing, upData shows a toast and finishes the screen.
        remark = (DeviceRemarkBean) intentGet.getSerializableExtra("device");
        devicesCode = (String) intentGet.getSerializableExtra("devicesCode");
        upData();
        buildDialog();
    }

    @Override
    public void initListener() {
        // Every network request on this screen goes through this presenter.
        devicePresenter = new DevicePresenter(this);
    }

    @Override
    public void initView() {
        rl_humanOsd = findView(R.id.rl_humanOsd);
        switch_humanOsd = findView(R.id.switch_humanOsd);
        switch_humanOsd.setOnClickListener(this);
        rl_tracker = findView(R.id.rl_tracker);
        tv_tracker_header = findView(R.id.tv_tracker_header);
        switch_tracker = findView(R.id.switch_tracker);
        switch_tracker.setOnClickListener(this);
        rl_detection = findView(R.id.rl_detection);
        modeFrame = findView(R.id.mode_frame);
        modeHuman = findView(R.id.mode_human);
        modePet = findView(R.id.mode_pet);
        previewStatus = findView(R.id.preview_status);
        previewDetectionBox = findView(R.id.preview_detection_box);
        previewTitle = findView(R.id.preview_title);
        previewDescription = findView(R.id.preview_description);
        modeFrame.setOnClickListener(this);
        modeHuman.setOnClickListener(this);
        modePet.setOnClickListener(this);
        findViewById(R.id.closeWebview).setOnClickListener(this);

        setColorBar(com.welnolor.sdk.R.color.white);
    }

    /**
     * Frame is selected directly, while human and pet go through the confirmation dialog. Both
     * setting switches are blocked while any request is pending.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v, int id) {
        switch (v.getId()) {
            case R.id.closeWebview:
                finish();
                break;
            case R.id.mode_frame:
                selectFrameDetectionMode();
                break;
            case R.id.mode_human:
                requestDetectionModeSwitch(DETECTION_MODE_HUMAN);
                break;
            case R.id.mode_pet:
                requestDetectionModeSwitch(DETECTION_MODE_PET);
                break;
            case R.id.switch_tracker:
                if (hasPendingSettingRequest() || isModelSwitchPending()) {
                    return;
                }
                showLoading();
                // Sends 1 when the switch is currently unchecked and 0 when it is checked.
                setType(SETTING_CODE_TRACKER, !switch_tracker.isChecked() ? 1 : 0);
                break;
            case R.id.switch_humanOsd:
                if (hasPendingSettingRequest() || isModelSwitchPending()) {
                    return;
                }
                // The preview updates before the device confirms. upData later resets it from the
                // value the device reports.
                boolean nextEnabled = !switch_humanOsd.isChecked();
                previewFrameEnabled = nextEnabled;
                refreshDetectionModeUi();
                showLoading();
                setType(SETTING_CODE_HUMAN_OSD, !switch_humanOsd.isChecked() ? 1 : 0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the timer keeps the callback from running after destroy.
        modelSwitchTimeoutHandler.removeCallbacks(modelSwitchTimeoutRunnable);
        super.onDestroy();
    }

    @Override
    public void onHttpError(int tag, String msg, Object obj) {
        super.onHttpError(tag, msg, obj);
        // While a switch is pending, the loading view belongs to the switch and is left showing.
        if (!isModelSwitchPending()) {
            hideLoading();
        }
        // MQTT setting request
        if (tag == 114) {
            // A failure on this tag ends the pending request, with a model switch taking
            // priority; errors from earlier switch attempts are ignored.
            if (isModelSwitchPending()) {
                // Only an error from the current attempt's download ends the switch.
                if (isCurrentModelError(obj, MODEL_REQUEST_DOWNLOAD)) {
                    finishModelSwitchFailure();
                }
            } else if (hasPendingSettingRequest()) {
                finishPendingSettingRequest(msg);
            }
            return;
        }
        // model query request
        if (tag == 390) {
            // Only an error from the current attempt's metadata query ends the switch.
            if (isCurrentModelError(obj, MODEL_REQUEST_QUERY) && isModelSwitchPending()) {
                finishModelSwitchFailure();
            }
            return;
        }
        // For other tags, the loading view is hidden and any message is shown.
        hideLoading();
        if (!TextUtils.isEmpty(msg)){
            showToast(msg);
        }
    }

    @Override
    public void onHttpSuccess(int tag, Message msg) {
        super.onHttpSuccess(tag, msg);
        if (!isModelSwitchPending()) {
            hideLoading();
        }
        // MQTT setting request
        if (tag == 114) {
            // During a switch, tag 114 replies are ignored unless they carry the current download
            // token.
            if (isModelSwitchPending() && (msg == null || msg.what != modelRequestToken(MODEL_REQUEST_DOWNLOAD))) {
                return;
            }
            CommonBean result = msg != null ? (CommonBean) msg.obj : null;
            // Code 200 only means the command was submitted. Completion still waits for a device
            // update.
            if (result != null && result.getCode() == 200) {
                LogUtil.i("HumanOsdSettings", "mqtt setting submitted, seq=" + pendingSettingRequestSeq);
                return;
            }
            if (isModelSwitchPending()) {
                finishModelSwitchFailure();
            } else if (hasPendingSettingRequest()) {
                finishPendingSettingRequest(result != null ? result.getMessage() : null);
            }
            return;
        }
        // On code 200 the settings list is reloaded; otherwise the server message is shown.
        if (tag == 109) {
            hideLoading();
            CommonBean p = msg != null ? (CommonBean) msg.obj : null;
            if (p != null && p.getCode() == 200) {
                devicePresenter.getSettingList(Config.getToken(), devicesCode);
            } else if (p != null && !TextUtils.isEmpty(p.getMessage())) {
                showToast(p.getMessage());
            }
            return;
        }
        // model query request
        if (tag == 390) {
            // Stale query replies and replies that arrive after the switch ended are dropped.
            if (!isCurrentModelRequest(msg, MODEL_REQUEST_QUERY)) {
                return;
            }
            InferModuBean p = msg != null ? (InferModuBean) msg.obj : null;
            if (p != null && p.getCode() == 200) {
                InferModuBean.InferBean data = p.getData();
                // The download command needs both a URL and a file name.
                if (data == null
                        || TextUtils.isEmpty(data.getUrl())
                        || TextUtils.isEmpty(data.getFileName())) {
                    finishModelSwitchFailure();
                    return;
                }
                JSONObject object = new JSONObject();
                try {
                    object.put("code", SETTING_CODE_INFER);
                    object.put("url", data.getUrl());
                    object.put("urlPort", data.getUrlPort());
                    object.put("fileName", data.getFileName());
                    // The mode comes from pendingDetectionMode, so it is 0 for human and 12 for
                    // pet.
                    object.put("moduType", pendingDetectionMode);
                    // The flag is set before sending, so device updates from this point on are
                    // evaluated.
                    modelSwitchCommandSent = true;
                    devicePresenter.apiMqttSendSetting(Config.getToken(), devicesCode, object.toString(),
                            modelRequestToken(MODEL_REQUEST_DOWNLOAD));
                } catch (JSONException e) {
                    finishModelSwitchFailure();
                }
            } else if (p != null && p.getMessage() != null) {
                finishModelSwitchFailure();
            } else {
                finishModelSwitchFailure();
            }
        }
    }

    /**
     * Builds a payload of the code plus a "tracker" or "humanOsd" field and records the pending
     * value before sending. Example: tracker code with data 1 stays pending until an update
     * reports tracker "1".
     */
    public void setType(int type, int data) {
        JSONObject object = new JSONObject();
        try {
            object.put("code", type);
            if (type == SETTING_CODE_TRACKER) {
                object.put("tracker", data);
            } else if (type == SETTING_CODE_HUMAN_OSD) {
                object.put("humanOsd", data);
            }
            beginPendingSettingRequest(type, String.valueOf(data));
            devicePresenter.apiMqttSendSetting(Config.getToken(), devicesCode, object.toString());
            showProgressDialog(getString(R.string.view_video_ap_45));
        } catch (JSONException e) {
            hideLoading();
            dismissProgressDialog();
            clearPendingSettingRequest();
        }
    }

    /**
     * Redraws the switches, rows and preview from remark. A null remark shows a toast and finishes
     * the screen.
     */
    public void upData() {
        try {
            if (remark == null) {
                ToaskUtil.show(this, getString(R.string.NAX_text_283));
                finish();
                return;
            }
            // Without an overlay value or model info, the overlay row is hidden and the preview
            // box is turned off.
            if (remark.getHumanOsd() == null || !hasModelInfo()) {
                rl_humanOsd.setVisibility(View.GONE);
                previewFrameEnabled = false;
            } else {
                rl_humanOsd.setVisibility(View.VISIBLE);
                switch_humanOsd.setChecked(this.remark.getHumanOsd().equals("1"));
                previewFrameEnabled = switch_humanOsd.isChecked();
            }
            if (isTrackerSupported()) {
                tv_tracker_header.setVisibility(View.VISIBLE);
                rl_tracker.setVisibility(View.VISIBLE);
                switch_tracker.setChecked("1".equals(this.remark.getTracker()));
            } else {
                tv_tracker_header.setVisibility(View.GONE);
                rl_tracker.setVisibility(View.GONE);
            }
            if (hasModelInfo()) {
                // Without model info, the previous selection is kept.
                selectedDetectionMode = parseDetectionMode(this.remark.getInferModuType());
            }
            refreshDetectionModeUi();
            refreshDetectionUi();
            setIntentResult();
        } catch (Exception e) {
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_human_high_settings;
    }

}
