/*
 * Shows and changes a device's night-vision (IR LED) mode and its light grade. initData reads the
 * device's DeviceRemarkBean and device code from the intent, and upData renders them into views
 * found in initView, so initView must already have run. Tapping a row opens a
 * DynamicSelectionDialog. A choice goes to setType, which shows a progress dialog and sends a JSON
 * command through the DevicePresenter created in initListener. Push updates for the same device
 * arrive as "event_mqttUpdateDevInfo" events. They are merged into remark and redrawn, and the
 * updated remark is returned to the caller as the activity result.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.dialog.DynamicSelectionDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InfraredLightActivity extends BaseActivity implements View.OnClickListener {

    private TextView infraredTV;
    private RelativeLayout rlInfraredFillLightRL,rl_infrared_lightGrade;
    public DevicePresenter devicePresenter;
    private String devicesCode;
    private TextView tv_infrared_lightGrade;

    private Intent intentResult;
    /**
     * Current device state. It is changed in place by push updates and handed back in the result
     * intent.
     */
    private DeviceRemarkBean remark;


    private void showInfraredGradeDialog() {
        int selectedIndex = 0;

        // lightGrade "0", "1" or "2" is used directly as the dialog index for dark, normal and
        // bright. Without lightGrade, fixedOptLight picks the index as it is displayed. With
        // neither, the dialog starts on dark.
        if (remark.getLightGrade() != null) {
            // Integer.parseInt throws NumberFormatException for a non-numeric lightGrade, and any
            // number is passed on as the index unchanged.
            selectedIndex = Integer.parseInt(remark.getLightGrade());
        } else if (remark.getFixedOptLight() != null) {
            // For example, "1" gives index 1 (normal), while any value other than "0" or "1", such
            // as "7", gives 2 (bright), matching the label upData shows.
            selectedIndex = "0".equals(remark.getFixedOptLight()) ? 0 : "1".equals(remark.getFixedOptLight()) ? 1 : 2;
        } else {
            selectedIndex = 0;
        }

        // 准备选项
        List<String> options = Arrays.asList(
                getString(R.string.setTing_dark),
                getString(R.string.setTing_normal),
                getString(R.string.setTing_bright)
        );

        // 创建并显示对话框
        DynamicSelectionDialog dialog = new DynamicSelectionDialog(
                InfraredLightActivity.this,// Activity
                false,
                getString(R.string.setTing_lightLevel), // 标题
                options,               // 选项列表
                selectedIndex,         // 当前选中项
                new DynamicSelectionDialog.OnSelectedListener() {
                    @Override
                    public void onSelected(int selectedIndex) {


                        // Code 214 makes setType send the index as "lightGrade", so dark, normal
                        // and bright are sent as 0, 1 and 2.
                        setType(214, selectedIndex); // 保存选择的值
                    }
                }
        );
        dialog.show();
    }


    /**
     * Static accessor used by the anonymous dialog listener to read remark at the moment of
     * selection.
     */
    static DeviceRemarkBean getRemark(InfraredLightActivity activity) {
        return activity.remark;
    }

    private void showInfraredLightDialog() {
        String presetT ="";
        // The preselected option is index 1 (close) when irLed is 0 and index 0 for any other
        // value. For example, irLed "2" gives presetT "0".
        if (remark!=null && !TextUtils.isEmpty(remark.getIrLed())){
            int irLed = Integer.parseInt(remark.getIrLed());

            if (irLed==0)
            {
                presetT = "1";
            }
            else
            {
                presetT = "0";
            }
        }else {
            // Without an irLed value the dialog is not shown; a toast appears instead.
            ToaskUtil.show(InfraredLightActivity.this,getString(R.string.NAX_text_283));
            return;
        }



        List<String> options = Arrays.asList(
                getString(R.string.open),
                getString(R.string.close)
        );


        if (this.remark != null)
        {
            // When the device reports lightGrade or fixedOptLight, option 0 is labelled automatic
            // instead of open.
            if (this.remark.getLightGrade() != null || this.remark.getFixedOptLight() != null)
            {
                options = Arrays.asList(
                        getString(R.string.automatic),
                        getString(R.string.close)
                );
            }
        }

        new DynamicSelectionDialog(
                this,
                false,
                getString(R.string.setTing_IrLed),
                options,
                Integer.parseInt(presetT),
                new DynamicSelectionDialog.OnSelectedListener() {
                    @Override
                    public void onSelected(int selectedIndex) {

                        String value = "";
                        boolean isOn = false;

                        // Computed again when the user picks, from remark as it is at that moment,
                        // with the same test that chose the option labels.
                        boolean isAutomatic = !(InfraredLightActivity.getRemark(InfraredLightActivity.this).getLightGrade() ==null && InfraredLightActivity.getRemark(InfraredLightActivity.this).getFixedOptLight() ==null);

                        // Option 0 sends "2" (automatic) on devices with grade fields and "1" (on)
                        // on others; option 1 always sends "0" (off). For example, a device with
                        // lightGrade set that picks option 0 gets setType(202, 2).
                        if (selectedIndex ==0){
                            //1:开
                            //2:自动
                            if (isAutomatic)
                            {
                                value = "2";
                            }else{
                                value = "1";
                            }
                        }else {
                            //0:关
                            value = "0";
                        }
                        setType(202, Integer.parseInt(value));
                    }
                }
        ).show();
    }

    private void upData() {

        // Without device data the screen cannot render, so it shows a toast and closes.
        if (remark == null){
            ToaskUtil.show(InfraredLightActivity.this,getString(R.string.NAX_text_283));
            finish();
            return;
        }
        // irLed 夜视 0:关 1:开 2:自动

        if (remark.getIrLed() != null)
        {
            // irLed 0 shows close. Any other value shows automatic on devices with grade fields
            // and open on the rest. A missing irLed also shows close.
            if (Integer.parseInt(remark.getIrLed()) == 0)
            {
                infraredTV.setText(getString(R.string.close));
            }else {
                if (remark.getLightGrade() != null || remark.getFixedOptLight() != null)
                {
                    infraredTV.setText(getString(R.string.automatic));
                }else {
                    infraredTV.setText(getString(R.string.open));
                }
            }
        }else {
            infraredTV.setText(getString(R.string.close));
        }

        // The grade row is visible only when the device has a grade field and irLed is exactly 2.
        // For example, irLed "1" hides it.
        if (remark.getLightGrade() != null || remark.getFixedOptLight() != null)
        {
            if (remark.getIrLed() != null && Integer.parseInt(remark.getIrLed()) == 2)
            {
                rl_infrared_lightGrade.setVisibility(View.VISIBLE);
            }else {
                rl_infrared_lightGrade.setVisibility(View.GONE);
            }
        }else {
            rl_infrared_lightGrade.setVisibility(View.GONE);
        }



        // Any fixedOptLight value other than "0" or "1" is shown as bright.
        if (remark.getFixedOptLight() != null)
        {
            if (remark.getFixedOptLight().equals("0"))
            {
                tv_infrared_lightGrade.setText(getString(R.string.setTing_dark));
            }
            else if (remark.getFixedOptLight().equals("1"))
            {
                tv_infrared_lightGrade.setText(getString(R.string.setTing_normal));
            }
            else
            {
                tv_infrared_lightGrade.setText(getString(R.string.setTing_bright));
            }

        }



        // This block runs after the fixedOptLight one, so lightGrade decides the label when both
        // are present. With neither set, the label is left as it was.
        if (remark.getLightGrade() != null)
        {
            if (remark.getLightGrade().equals("0"))
            {
                tv_infrared_lightGrade.setText(getString(R.string.setTing_dark));
            }
            else if (remark.getLightGrade().equals("1"))
            {
                tv_infrared_lightGrade.setText(getString(R.string.setTing_normal));
            }
            else
            {
                tv_infrared_lightGrade.setText(getString(R.string.setTing_bright));
            }

        }

        // The same result intent is reused and set again on every redraw, so the caller receives
        // the latest remark whenever the screen closes.
        if (intentResult == null)
        {
            intentResult = new Intent();
        }
        intentResult.putExtra("r","r");
        intentResult.putExtra("remark",remark);
        setResult(RESULT_OK,intentResult);
    }

    @Override
    public void EventBus(AnyEventType anyEventType) {
        super.EventBus(anyEventType);
        // Events without an object are dropped before the switch, timeout events included.
        if (anyEventType.getObj() == null){
            return;
        }
        switch (anyEventType.getCmd()) {
            case "event_loading_timeout":
                // Only a timeout with msg_id 30000 shows a message here.
                if(anyEventType.msg_id == 30000){
                    ToaskUtil.show(InfraredLightActivity.this,getString(R.string.view_video_ap_46));
                }
                break;
            case "event_mqttUpdateDevInfo": {
                WebSocketBean webSocketBean = (WebSocketBean) anyEventType.getObj();

                // Updates for other devices are ignored and leave the progress dialog open.
                if (!webSocketBean.getDevicesCode().equals(devicesCode)){
                    return;
                }
                // The progress dialog closes once an update for this device arrives.
                dismissProgressDialog();

                if (remark == null){
                    return;
                }

                // Only fields present in the update overwrite remark; null fields keep the old
                // values.
                if (webSocketBean.getIrLed() != null){
                    remark.setIrLed(webSocketBean.getIrLed());
                }
                if (webSocketBean.getLightGrade() != null){
                    remark.setLightGrade(webSocketBean.getLightGrade());
                }

                if (webSocketBean.getFixedOptLight() != null){
                    remark.setFixedOptLight(webSocketBean.getFixedOptLight());
                }

                upData();
                break;
            }
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_infrared_light;
    }

    @Override
    public void initData() {
        Intent intent = getIntent();

        // Both extras are cast from Serializable, and remark may be null, which upData handles by
        // closing the screen.
        remark = (DeviceRemarkBean) intent.getSerializableExtra("device");
        devicesCode = (String) intent.getSerializableExtra("devicesCode");

        upData();
    }

    @Override
    public void initListener() {
        // setType depends on this presenter, so it must be created before any dialog choice is
        // made.
        devicePresenter =new DevicePresenter(this);
    }

    @Override
    public void initView() {
        infraredTV = findViewById(R.id.tv_infrared);
        rlInfraredFillLightRL = findViewById(R.id.rl_infrared);
        tv_infrared_lightGrade = (TextView) findView(R.id.tv_infrared_lightGrade);
        rl_infrared_lightGrade = (RelativeLayout) findView(R.id.rl_infrared_lightGrade);


        rlInfraredFillLightRL.setOnClickListener(this);
        rl_infrared_lightGrade.setOnClickListener(this);
        findViewById(R.id.closeWebview).setOnClickListener(this);
        setColorBar(com.welnolor.sdk.R.color.white);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view, int position) {
        switch (view.getId()) {
            case R.id.closeWebview:
                finish();
                break;
            case R.id.rl_infrared:
                // Without a known irLed state, tapping the row does nothing.
                if (remark == null || remark.getIrLed() == null){
                    return;
                }
                showInfraredLightDialog();
                break;
            case R.id.rl_infrared_lightGrade:
                showInfraredGradeDialog();
                break;

        }
    }



    /**
     * Builds the command as JSON, for example setType(202, 2) gives {"code":202,"IrLed":2}, and
     * any other code sends only "code". The progress dialog shown first is closed by the event
     * handler when an update for this device arrives.
     */
    public void setType(int type,int value){

        showProgressDialog(getString(R.string.view_video_ap_45));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code",type);

            if (type == 214)
            {
                jsonObject.put("lightGrade",value);
            }
            else if (type == 202)
            {
                jsonObject.put("IrLed",value);

            }

            devicePresenter.apiMqttSendSetting(Config.getToken(),devicesCode,jsonObject.toString());
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked and is not reported to the user.
            throw new RuntimeException(e);
        }
    }


}
