/*
 * Shows a device's recording settings and changes them: storage card, cloud recording, recording
 * mode and definition. The caller passes a DeviceRemarkBean and a device code through start,
 * initData reads them back, and upData sets which rows and tick marks are visible from remark,
 * then stores remark as the RESULT_OK result. A tap goes through onClick to setType, which opens a
 * progress dialog and sends a JSON setting through devicePresenter. An event_mqttUpdateDevInfo
 * event for this device copies its non-null fields into remark and runs upData again. remark is
 * the state that both paths read and write.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NonConstantResourceId")
public class RecordingSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tick marks that upData shows or hides to mark the current choice; iv_cloud_select and
     * full_cloud are always switched together.
     */
    private ImageView highDefinitionIV, standardDefinitionTV, full_day_recording,
            detection_recording, iv_no_sd, iv_cloud_select, detection_pir, iv_sd_select, full_cloud;
    private RelativeLayout full_day_recording_layout, detection_recording_layout, cloud_layout, sd_card_layout,
            detection_pir_layout, full_cloud_layout, standardDefinitionRL, highDefinitionRL;
    private TextView percentage, tv_no_sd, tv_full_cloud, tv_full_day;
    private Button format_sd_card;
    private CircularProgressIndicator progressIndicator;
    /**
     * Device state taken from the launching Intent and changed in place by update events; when it
     * is null, upData shows a toast and finishes.
     */
    private DeviceRemarkBean remark;
    /**
     * Sent with every setting request and used to filter update events; a code starting with "62"
     * hides the cloud rows and makes taps on them do nothing.
     */
    private String devicesCode;
    /**
     * Created once and reused, so each upData call overwrites the same result extras.
     */
    private Intent intentResult;
    private LinearLayout ll_has_sd, ll_has_sd_show;
    /**
     * Holds the prompt dialog opened last; each new prompt replaces it.
     */
    private TipHomeCommonDialog tipHomeCommonDialog;
    /**
     * Starts the screen with request code 1; the extra keys "device" and "devicesCode" must match
     * the ones initData reads.
     */
    public static void start(Activity activity, DeviceRemarkBean remark, String devicesCode) {
        Intent intent = new Intent();
        intent.putExtra("device", remark);
        intent.putExtra("devicesCode", devicesCode);
        intent.setClass(activity, RecordingSettingsActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Set in upData to 1 only when recoVersion is 1 and cloudStorageReco is 1, otherwise 0; a
     * value of 1 forces the cloud rows on and decides the three card-mode rows again.
     */
    private int setType = 0;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_recording_settings;
    }

    /**
     * Binds the views and sends taps on every row, the format button and the close button to this
     * listener.
     */
    @Override
    public void initView() {
        percentage = findViewById(R.id.percentage);
        highDefinitionIV = findViewById(R.id.high_definition);
        standardDefinitionTV = findViewById(R.id.standard_definition);
        progressIndicator = findViewById(R.id.progress_indicator);
        highDefinitionRL = findViewById(R.id.high_definition_layout);
        standardDefinitionRL = findViewById(R.id.standard_definition_layout);

        detection_recording = findViewById(R.id.detection_recording);
        full_day_recording = findViewById(R.id.full_day_recording);
        full_day_recording_layout = findViewById(R.id.full_day_recording_layout);
        detection_recording_layout = findViewById(R.id.detection_recording_layout);
        ll_has_sd = findView(R.id.ll_has_sd);
        iv_no_sd = findView(R.id.iv_no_sd);
        tv_no_sd = findView(R.id.tv_no_sd);
        cloud_layout = findView(R.id.cloud_layout);
        sd_card_layout = findView(R.id.sd_card_layout);
        iv_cloud_select = findView(R.id.iv_cloud_select);
        iv_sd_select = findView(R.id.iv_sd_select);
        detection_pir_layout = findView(R.id.detection_pir_layout);
        detection_pir = findView(R.id.detection_pir);
        format_sd_card = findView(R.id.format_sd_card);
        full_cloud = findView(R.id.full_cloud);
        full_cloud_layout = findView(R.id.full_cloud_layout);
        ll_has_sd_show = findView(R.id.ll_has_sd_show);

        tv_full_cloud = findView(R.id.tv_full_cloud);
        tv_full_day = findView(R.id.tv_full_day);

        setColorBar(com.welnolor.sdk.R.color.white);

        highDefinitionRL.setOnClickListener(this);
        standardDefinitionRL.setOnClickListener(this);
        full_day_recording_layout.setOnClickListener(this);
        detection_recording_layout.setOnClickListener(this);
        cloud_layout.setOnClickListener(this);
        sd_card_layout.setOnClickListener(this);
        format_sd_card.setOnClickListener(this);
        findViewById(R.id.closeWebview).setOnClickListener(this);
        full_cloud_layout.setOnClickListener(this);
        detection_pir_layout.setOnClickListener(this);
    }

    /**
     * Turns each row into a code and value pair for setType. The tick marks are not touched here;
     * they move only when the device sends its new state back through EventBus.
     */
    @Override
    public void onClick(View view,int type) {
        // Drops the tap when Config.notDoubleChickS() returns false.
        if (!Config.notDoubleChickS()) {
            return;
        }
        switch (view.getId()) {
            case R.id.closeWebview:
                finish();
                break;
            // The SD row and the full-day row send the same request, code 203 with sdMoveMode 0.
            case R.id.sd_card_layout:
            case R.id.full_day_recording_layout://全天录制
                setType(203,0);
                break;
            case R.id.full_cloud_layout://全天云录
                // upData already hides the cloud rows for codes starting with "62", and this check
                // ignores a tap on them as well.
                if (!TextUtils.isEmpty(devicesCode) && devicesCode.startsWith("62")) {
                    return;
                }
                setType(225,1);
                break;
            case R.id.detection_recording_layout://检测录制
                setType(203,1);
                break;
            case R.id.detection_pir_layout://PIR录制
                setType(203,4);
                break;
            case R.id.high_definition_layout://高清
                setType(209,1);
                break;
            case R.id.standard_definition_layout://标清
                setType(209,0);
                break;
            case R.id.format_sd_card://格式化
                showBack();
                break;
            case R.id.cloud_layout:
                if (!TextUtils.isEmpty(devicesCode) && devicesCode.startsWith("62")) {
                    return;
                }
                // When cloudStorage is "0", prompt "23" opens and its confirm button opens
                // PurchaseCloudActivity instead of sending a setting; a non-numeric string makes
                // parseInt throw.
                if (remark != null && remark.getCloudStorage() != null && Integer.parseInt(remark.getCloudStorage()) == 0) {
                    tipHomeCommonDialog = new TipHomeCommonDialog(mContext, "23");
                    tipHomeCommonDialog.show();
                    tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
                        @Override
                        public void clickCancel() {

                        }

                        @Override
                        public void clickRight() {
                            // The purchase screen gets a bean that holds only the type "monitor2"
                            // and this device code, under the key "device".
                            DeviceListBean.DeviceDataBean data = new DeviceListBean.DeviceDataBean();
                            data.setDevicesType("monitor2");
                            data.setDevicesCode(devicesCode);

                            Intent mIntent = new Intent();
                            mIntent.putExtra("device", data);
                            mIntent.setClass(mContext, PurchaseCloudActivity.class);

                            startActivity(mIntent); //此行代码为启动该Activity
                        }
                    });
                    // Returning here skips the setType call below, so nothing is sent while the
                    // purchase prompt is open.
                    return;
                }
                // 已开通云存储时与全天云录相同
                setType(225,1);
                break;
        }
    }

    /**
     * Asks for confirmation with prompt "13" before sending code 207, which carries no value key;
     * cancel only closes the dialog.
     */
    private void showBack() {
        tipHomeCommonDialog = new TipHomeCommonDialog(this, "13");
        tipHomeCommonDialog.show();
        Window window = tipHomeCommonDialog.getWindow();
        // Throws NullPointerException at once if the dialog has no window, before the calls below
        // size it, center it and clear its background.
        Objects.requireNonNull(window);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
        tipHomeCommonDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // A tap outside the dialog does not close it, so the user has to choose cancel or confirm.
        tipHomeCommonDialog.setCanceledOnTouchOutside(false);
        tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
            @Override
            public void clickCancel() {
                tipHomeCommonDialog.cancel();
            }

            @Override
            public void clickRight() {
                setType(207,1);
            }
        });
    }

    /**
     * Builds {"code": huoQu} and adds one value key that depends on the code: 225 adds
     * cloudStorageReco, 203 adds sdMoveMode and 209 adds sdCardReco. Any other code, such as 207,
     * is sent with the code alone. Example: setType(209,1) sends {"code":209,"sdCardReco":1}. The
     * progress dialog opened here is dismissed in EventBus when an update event arrives.
     */
    public void setType(int huoQu,int type) {
        showProgressDialog(getString(R.string.view_video_ap_45));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", huoQu);
            if (huoQu == 225){
                jsonObject.put("cloudStorageReco", type);
            }else if(huoQu == 203){
                jsonObject.put("sdMoveMode", type);
            }else if(huoQu == 209){
                jsonObject.put("sdCardReco", type);
            }
            // Needs devicePresenter, which initListener creates; the payload is sent as a string
            // together with the token and the device code.
            devicePresenter.apiMqttSendSetting(Config.getToken(), devicesCode, jsonObject.toString());
        } catch (JSONException e) {
            // The checked JSONException is rethrown as an unchecked exception.
            throw new RuntimeException(e);
        }

    }


    /**
     * Created in initListener and used by setType on every request.
     */
    public DevicePresenter devicePresenter;

    /**
     * Reads the extras written by start, casting devicesCode from Serializable to String, then
     * renders, or finishes if remark is missing.
     */
    @Override
    public void initData() {
        Intent intent = getIntent();
        remark = (DeviceRemarkBean) intent.getSerializableExtra("device");
        devicesCode = (String) intent.getSerializableExtra("devicesCode");
        upData();
    }

    /**
     * Handles device update events and loading timeouts. An event with a null object is ignored
     * before the switch, so a timeout event without an object shows no toast.
     */
    @Override
    public void EventBus(AnyEventType anyEventType) {
        super.EventBus(anyEventType);
        if (anyEventType.getObj() == null) {
            return;
        }
        switch (anyEventType.getCmd()) {
            // The progress dialog is dismissed before the device code is checked, so an update for
            // any device closes it.
            case "event_mqttUpdateDevInfo"://更新设备信息
                dismissProgressDialog();
                WebSocketBean arguments = (WebSocketBean) anyEventType.getObj();
                // Updates for other devices stop here; getDevicesCode() is called on the event
                // without a null check.
                if (!arguments.getDevicesCode().equals(devicesCode)) {
                    return;
                }
                if (remark == null) {
                    return;
                }
                // Only fields present in the message overwrite remark, so a partial update keeps
                // earlier values; sdCardReco below is copied without a null check.
                if (arguments.getSdCapacity() != null) {
                    remark.setSdCapacity(arguments.getSdCapacity());
                }
                if (arguments.getSdMoveMode() != null) {
                    remark.setSdMoveMode(arguments.getSdMoveMode());
                }
                if (arguments.getCloudStorage() != null) {
                    remark.setCloudStorage(arguments.getCloudStorage());
                }
                if (arguments.getCloudStorageReco() != null) {
                    remark.setCloudStorageReco(arguments.getCloudStorageReco());
                }
                if (arguments.getCloudRecoModu() != null) {
                    remark.setCloudRecoModu(arguments.getCloudRecoModu());
                }
                //高清存储
                remark.setSdCardReco(arguments.getSdCardReco());
                if (arguments.getPirSysMode() != null) {
                    remark.setPirSysMode(arguments.getPirSysMode());
                }
                if (arguments.getPriDevice() != null) {
                    remark.setPriDevice(arguments.getPriDevice());
                }
                if (arguments.getPirAlert() != null) {
                    remark.setPirAlert(arguments.getPirAlert());
                }
                if (arguments.getMoveAlert() != null) {
                    remark.setMoveAlert(arguments.getMoveAlert());
                }
                if (arguments.getSdMoveMode() != null) {
                    remark.setSdMoveMode(arguments.getSdMoveMode());
                }
                if (arguments.getRecoVersion() != null) {
                    remark.setRecoVersion(arguments.getRecoVersion());
                }
                // Renders again from the merged remark, which also refreshes the activity result.
                upData();

                break;
            case "event_loading_timeout":
                int msg_id = anyEventType.msg_id;
                // Only message id 30000 shows the timeout toast; other ids do nothing.
                if (msg_id == 30000) {
                    ToaskUtil.show(this, getString(R.string.view_video_ap_46));
                }
                break;
        }
    }

    /**
     * Recomputes visibility from remark in this order: storage ring, SD row and tick, cloud rows,
     * definition, mode rows, mode ticks. Later blocks can override earlier ones: the full-cloud
     * block hides detection_recording_layout, and the setType == 1 block decides the three
     * card-mode rows again. Each numeric field is stored as a string and parsed again with
     * Integer.parseInt wherever it is checked.
     */
    @SuppressLint("SetTextI18n")
    public void upData() {
        // With no remark there is nothing to show, so the screen closes.
        if (remark == null) {
            ToaskUtil.show(this, getString(R.string.NAX_text_283));
            finish();
            return;
        }
        // TF卡
        if ((remark.getSdCapacity() != null && Integer.parseInt(remark.getSdCapacity()) > 0)
                || (remark.getCloudStorage() != null && Integer.parseInt(remark.getCloudStorage()) > 0)) {
            // The capacity is used directly as the percentage. Example: sdCapacity "40" gives a
            // ring at 40 with the text "40%". sdCapacity null with cloudStorage "2" gives 0, and
            // the check below then switches to the no-card view.
            int sd = remark.getSdCapacity() != null ? Integer.parseInt(remark.getSdCapacity()) : 0;
            progressIndicator.setProgressCompat(sd, true);
            percentage.setText(sd + "%");
            progressIndicator.setVisibility(View.VISIBLE);
            ll_has_sd.setVisibility(View.VISIBLE);
            iv_no_sd.setVisibility(View.GONE);
            tv_no_sd.setVisibility(View.GONE);
            ll_has_sd_show.setVisibility(View.VISIBLE);
            // The branch was entered because of cloud storage alone, so the card part goes back to
            // the no-card view while ll_has_sd_show stays visible.
            if (remark.getSdCapacity() == null || sd <= 0) {
                progressIndicator.setVisibility(View.GONE);
                ll_has_sd.setVisibility(View.GONE);
                iv_no_sd.setVisibility(View.VISIBLE);
                tv_no_sd.setVisibility(View.VISIBLE);
            }
        } else {
            //显示内存 储存类型
            if (remark.getSdCapacity() != null && Integer.parseInt(remark.getSdCapacity()) == -1) {
                // sdCapacity "-1", with cloudStorage absent or not above 0, shows the SDError text
                // and prompt "18": confirm sends code 207 and cancel closes the screen. upData
                // runs after every update event, so the prompt opens again each time while the
                // value stays -1.
                tv_no_sd.setText(getString(R.string.SDError));

                tipHomeCommonDialog = new TipHomeCommonDialog(mContext, "18");
                tipHomeCommonDialog.show();
                tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
                    @Override
                    public void clickCancel() {
                        finish();
                    }

                    @Override
                    public void clickRight() {
                        setType(207,1);
                    }
                });
            }
            // Neither the card capacity nor cloud storage is above 0, so the ring and the card
            // details are hidden.
            progressIndicator.setVisibility(View.GONE);
            ll_has_sd.setVisibility(View.GONE);
            iv_no_sd.setVisibility(View.VISIBLE);
            tv_no_sd.setVisibility(View.VISIBLE);
            ll_has_sd_show.setVisibility(View.GONE);
        }


        //tf显示卡
        if (remark.getSdCapacity() != null && Integer.parseInt(remark.getSdCapacity()) > 0) {
            // The SD row is shown only when the capacity parses to a number above 0.
            sd_card_layout.setVisibility(View.VISIBLE);
        } else {
            sd_card_layout.setVisibility(View.GONE);
        }
        //tf卡勾选
        if (remark.getSdMoveMode() != null && Integer.parseInt(remark.getSdMoveMode()) != 3) {
            // The SD tick is shown for any sdMoveMode except 3; a null value hides it.
            iv_sd_select.setVisibility(View.VISIBLE);
        } else {
            iv_sd_select.setVisibility(View.GONE);
        }


        //判断云录版本是老版还是新版
        if (remark.getRecoVersion() != null && Integer.parseInt(remark.getRecoVersion()) == 1) {
            //新版
            if (remark.getCloudStorageReco() != null && Integer.parseInt(remark.getCloudStorageReco()) == 1) {
                setType = 1;
            } else {
                setType = 0;
            }
        } else {
            setType = 0;
        }
        boolean isSri = false;
        // isSri is true for codes starting with "62" and hides every cloud row below, whatever the
        // other fields hold.
        if (!TextUtils.isEmpty(devicesCode) && devicesCode.startsWith("62")) {
            isSri = true;
        }
        //云录
        if (isSri == false && ((remark.getCloudStorage() != null && Integer.parseInt(remark.getCloudStorage()) >= 0)
                || setType == 1)) {
            // The cloud row is shown when cloudStorage parses to 0 or more, or when setType is 1.
            // Example: cloudStorage "0" shows the row, and a tap on it opens the purchase prompt.
            cloud_layout.setVisibility(View.VISIBLE);
        } else {
            cloud_layout.setVisibility(View.GONE);
        }
        //勾选
        if (isSri == false && ((remark.getCloudStorageReco() != null && Integer.parseInt(remark.getCloudStorageReco()) == 1) || setType == 1)) {
            // Both cloud ticks are shown while cloud recording is on, meaning cloudStorageReco is
            // 1.
            iv_cloud_select.setVisibility(View.VISIBLE);
            full_cloud.setVisibility(View.VISIBLE);
        } else {
            iv_cloud_select.setVisibility(View.GONE);
            full_cloud.setVisibility(View.GONE);
        }

        // 高清存储
        if (remark.getSdCardReco() == 3) {
            // sdCardReco 3 shows only the high-definition choice, ticked, and hides the standard
            // row. 0 ticks standard definition. Any other value ticks high definition with both
            // rows shown.
            standardDefinitionTV.setVisibility(View.GONE);
            highDefinitionIV.setVisibility(View.VISIBLE);
            standardDefinitionRL.setVisibility(View.GONE);
        } else if (remark.getSdCardReco() == 0) {
            standardDefinitionTV.setVisibility(View.VISIBLE);
            highDefinitionIV.setVisibility(View.GONE);
            standardDefinitionRL.setVisibility(View.VISIBLE);
        } else {
            standardDefinitionTV.setVisibility(View.GONE);
            highDefinitionIV.setVisibility(View.VISIBLE);
            standardDefinitionRL.setVisibility(View.VISIBLE);
        }


        //全天录制和检测录制布局
        if ((remark.getCloudStorageReco() != null && Integer.parseInt(remark.getCloudStorageReco()) == 1) ||
                (remark.getPirSysMode() != null && Integer.parseInt(remark.getPirSysMode()) == 2)) {
            // The full-day row is hidden when cloud recording is on or pirSysMode is 2; the
            // setType block below can show it again.
            full_day_recording_layout.setVisibility(View.GONE);
        } else {
            full_day_recording_layout.setVisibility(View.VISIBLE);
        }

        //PIR
        if (remark.getPriDevice() != null) {
            // The PIR row depends only on priDevice being present, whatever its value.
            detection_pir_layout.setVisibility(View.VISIBLE);
        } else {
            detection_pir_layout.setVisibility(View.GONE);
        }

        //检测录制
        if (remark.getCloudRecoModu() == null && remark.getSdCapacity() != null && Integer.parseInt(remark.getSdCapacity()) > 0 &&
                (remark.getPirAlert() != null || remark.getMoveAlert() != null)) {
            // The detection row needs cloudRecoModu to be absent, a capacity above 0 and at least
            // one alert field present.
            detection_recording_layout.setVisibility(View.VISIBLE);
        } else {
            detection_recording_layout.setVisibility(View.GONE);
        }

        //全天云录
        if (isSri == false && ((remark.getCloudRecoModu() != null && remark.getSdMoveMode() != null && Integer.parseInt(remark.getSdMoveMode()) != 0) ||
                (remark.getCloudStorageReco() != null && Integer.parseInt(remark.getCloudStorageReco()) == 1) || setType == 1)) {
            // Outside "62" codes, the full-cloud row is shown when cloudRecoModu is present with
            // an sdMoveMode other than 0, or when cloud recording is on. Showing it hides the
            // detection row.
            full_cloud_layout.setVisibility(View.VISIBLE);
            tv_full_cloud.setVisibility(View.VISIBLE);
            detection_recording_layout.setVisibility(View.GONE);
        } else {
            full_cloud_layout.setVisibility(View.GONE);
            tv_full_cloud.setVisibility(View.GONE);
        }

        // sdMoveMode chooses which of the three mode ticks is shown: 0 full day, 1 detection, 4
        // PIR. Other values, such as 3, leave the ticks as they were.
        if (remark.getSdMoveMode() != null) {
            if (Integer.parseInt(remark.getSdMoveMode()) == 0) {
                full_day_recording.setVisibility(View.VISIBLE);
                detection_recording.setVisibility(View.GONE);
                detection_pir.setVisibility(View.GONE);
            } else if (Integer.parseInt(remark.getSdMoveMode()) == 1) {
                full_day_recording.setVisibility(View.GONE);
                detection_recording.setVisibility(View.VISIBLE);
                detection_pir.setVisibility(View.GONE);
            } else if (Integer.parseInt(remark.getSdMoveMode()) == 4) {
                full_day_recording.setVisibility(View.GONE);
                detection_recording.setVisibility(View.GONE);
                detection_pir.setVisibility(View.VISIBLE);
            }
        }
        // With new-version cloud recording on, the three card-mode rows are decided from the card
        // alone. Each row needs a capacity above 0, plus, in turn, pirSysMode not 2, an alert
        // field, or priDevice. This overrides any hiding done in the blocks above.
        if (setType == 1) {
            if (remark.getSdCapacity() != null && Integer.parseInt(remark.getSdCapacity()) > 0 && (remark.getPirSysMode() == null || Integer.parseInt(remark.getPirSysMode()) != 2)) {
                full_day_recording_layout.setVisibility(View.VISIBLE);
            } else {
                full_day_recording_layout.setVisibility(View.GONE);
            }
            if (remark.getSdCapacity() != null && Integer.parseInt(remark.getSdCapacity()) > 0 && (remark.getPirAlert() != null || remark.getMoveAlert() != null)) {
                detection_recording_layout.setVisibility(View.VISIBLE);
            } else {
                detection_recording_layout.setVisibility(View.GONE);
            }
            if (remark.getSdCapacity() != null && Integer.parseInt(remark.getSdCapacity()) > 0 && remark.getPriDevice() != null) {
                detection_pir_layout.setVisibility(View.VISIBLE);
            } else {
                detection_pir_layout.setVisibility(View.GONE);
            }
        }
        // The heading tv_full_day is hidden only when all three mode rows ended up hidden, so this
        // check has to come after every block above.
        if (full_day_recording_layout.getVisibility() == View.GONE && detection_recording_layout.getVisibility() == View.GONE && detection_pir_layout.getVisibility() == View.GONE) {
            tv_full_day.setVisibility(View.GONE);
        } else {
            tv_full_day.setVisibility(View.VISIBLE);
        }
        // The result is set on every render, so the caller gets the remark state current at
        // closing with RESULT_OK, under "remark" together with the marker "r".
        if (intentResult == null) {
            intentResult = new Intent();
        }
        intentResult.putExtra("r", "r");
        intentResult.putExtra("remark", remark);
        setResult(RESULT_OK, intentResult);
    }

    @Override
    public void initListener() {
        // devicePresenter exists only after this runs; setType depends on it.
        devicePresenter = new DevicePresenter(this);
    }
}
