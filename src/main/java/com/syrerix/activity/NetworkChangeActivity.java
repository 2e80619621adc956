/*
 * Lets the user choose a Wi‑Fi name and password for an already bound device and sends them to
 * that device as a setting command. initView binds the views, registers for EventBus and reads the
 * DeviceBean from the launching intent. The "next" button checks both fields, and after the
 * WifiPasswordDialog is confirmed, setNetworkChangeValue posts a JSON command through
 * DevicePresenter. A successful reply with tag 114 shows a waiting dialog. The screen closes only
 * when an "event_mqttUpdateDevInfo" event reports that this device is now on the entered Wi‑Fi
 * name, while the list dialog and EventBus events fill in the fields.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.DeviceBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.bean.WifiInfoBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.LogUtil;
import com.syrerix.dialog.WifiListDialog;
import com.syrerix.dialog.WifiPasswordDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkChangeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Latest scan list from Config.getWifiList, reloaded each time the list dialog opens and on a
     * loading timeout with msg_id 5000.
     */
    private List<ScanResult> resultList;
    private EditText passwordEditText;
    private ImageView togglePasswordVisibility;

    private void initInfo() {

        //初始密码不可见
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Any input type other than the exact hidden-password combination counts as visible, so
        // one tap always moves to the other of the two states.
        togglePasswordVisibility.setOnClickListener(v -> {
            // Changing the input type can move the cursor, so its offset is read first and
            // restored afterwards.
            int cursorPosition = passwordEditText.getSelectionStart(); // 获取光标位置
            // 切换密码可见性
            if (passwordEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                // 当前为密码不可见状态，切换为可见状态
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // The open-eye icon marks the visible state and the plain eye marks the hidden
                // state, so the icon always matches the field.
                togglePasswordVisibility.setImageResource(R.drawable.ic_eye_open);
            } else {
                // 当前为密码可见状态，切换为不可见状态
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                togglePasswordVisibility.setImageResource(R.drawable.ic_eye);
            }
            // 恢复光标位置
            passwordEditText.setSelection(cursorPosition);
        });

    }

    /**
     * Created on the first openWifiList call and reused afterwards, so later openings only show it
     * again and hand it a fresh list.
     */
    private WifiListDialog dialog;

    private void openWifiList() {
        if (dialog == null) {
            dialog = new WifiListDialog(this);
        }
        dialog.show();
        // The scan list is fetched on every opening and passed to initData, so reopening the
        // dialog shows the current networks rather than the first result.
        resultList = Config.getWifiList(getContext());
        dialog.initData(resultList);

    }

    private EditText wifiNameET;
    private DeviceBean deviceBean;
    /**
     * The DeviceBean goes under the key "deviceBean", which initView reads back, and request code
     * 1 lets the caller receive this screen's result.
     */
    public static void start(Activity c, DeviceBean bean) {
        Intent intent = new Intent();
        intent.putExtra("deviceBean", bean);
        intent.setClass(c, NetworkChangeActivity.class);
        c.startActivityForResult(intent, 1);
    }

    private DevicePresenter devicePresenter;
    /**
     * Builds {"code":204,"s":name,"p":password} and sends it with the token and the device id; the
     * reply comes back through onHttpSuccess or onHttpError.
     */
    private void setNetworkChangeValue() {
        showLoading();
        JSONObject deviceSetB = new JSONObject();
        try {
            deviceSetB.put("code", 204);
            deviceSetB.put("s", wifiNameET.getText());
            deviceSetB.put("p", passwordEditText.getText());
            String token = Config.getToken();
            // The presenter is created on the first send and reused for later attempts.
            if (devicePresenter == null) {
                devicePresenter = new DevicePresenter(this);
            }
            devicePresenter.apiMqttSendSetting( token,
                    deviceBean.getDeviceId(), deviceSetB.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread, and any event without an attached object is dropped before its
     * command is looked at, including refresh and timeout events.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventBus(AnyEventType event) {
        if (event.getObj() == null) {
            return;
        }
        switch (event.getCmd()) {
            case "event_wifi_get_change":
                LogUtil.e("刷新wifi");
                showProgressDialog(getString(R.string.setTing_search));
                break;
            case "event_loading_timeout":
                dismissProgressDialog();
                // The timeout's msg_id picks the reaction: 30000 shows a toast, 5000 reloads the
                // scan list into the list dialog, and any other id only closes the progress
                // dialog.
                if (event.msg_id == 30000) {
                    showToast(getString(R.string.view_video_ap_46));
                } else if (event.msg_id == 5000) {
                    resultList = Config.getWifiList(getContext());
                    dialog.initData(resultList);
                }
                break;
            case "event_wifi_check":
                // A chosen network fills both fields, closes the list if it is open and moves
                // focus to the password so the user can check or edit it.
                WifiInfoBean wifiInfoBean = (WifiInfoBean) event.getObj();
                wifiNameET.setText(wifiInfoBean.getWifiName());
                passwordEditText.setText(wifiInfoBean.getWifiPassword());
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                passwordEditText.requestFocus();
                break;
            case "event_mqttUpdateDevInfo":
                WebSocketBean webSocketBean = (WebSocketBean) event.getObj();
                // Success needs all three: a reported Wi‑Fi name, a device code equal to this
                // device's id, and that name equal to the entered one; otherwise the progress
                // dialog stays up.
                if (webSocketBean.getWifiName() != null) {
                    if (webSocketBean.getDevicesCode().equals(deviceBean.getDeviceId())) {
                        if (webSocketBean.getWifiName().equals(wifiNameET.getText().toString())) {
                            dismissProgressDialog();
                            showToast(getString(R.string.setTing_setSuccess));
                            finish();
                        }
                    }
                }
                break;
        }
    }


    @Override
    public void initView() {
        passwordEditText = findViewById(R.id.passwordEditText);
        wifiNameET = findViewById(R.id.et_num2);
        togglePasswordVisibility = findViewById(R.id.togglePasswordVisibility);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.closeWebview).setOnClickListener(this);
        findViewById(R.id.wifi_list_bottom).setOnClickListener(this);

        setColorBar(com.welnolor.sdk.R.color.white);
        // Registration here is paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        initInfo();
        Intent intent = getIntent();
        // deviceBean is used later by setNetworkChangeValue and by the device-id match in the MQTT
        // update event.
        deviceBean = (DeviceBean) intent.getSerializableExtra("deviceBean");
    }

    @Override
    public void initData() {
    }

    @Override
    public void initListener() {
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_network_change;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view, int sn) {
        switch (view.getId()) {
            case R.id.closeWebview:
                finish();
                break;
            case R.id.next:
                String s = wifiNameET.getText().toString();
                String p = passwordEditText.getText().toString();
                // The dialog is built before the checks but shown only when both fields are
                // non-empty.
                WifiPasswordDialog wifiPasswordDialog = null;
                wifiPasswordDialog = new WifiPasswordDialog(this, wifiNameET.getText().toString(),
                        passwordEditText.getText().toString());
                // The name is checked first, so an empty name and an empty password together
                // produce only the SSID toast.
                if (TextUtils.isEmpty(s)) {
                    showToast(getString(R.string.setTing_SSID));
                    return;
                } else if (TextUtils.isEmpty(p)) {
                    showToast(getString(R.string.setTing_wifiPwd));
                    return;
                }
                // The command is sent only after the user confirms in the dialog.
                wifiPasswordDialog.setOnConfirmListener(()->{
                    setNetworkChangeValue();
                });

                wifiPasswordDialog.show();

                break;
            case R.id.wifi_list_bottom:
                openWifiList();
                break;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WifiInfoBean wifiInfoEvent) {
        if (wifiInfoEvent != null) {
            String wifiName = wifiInfoEvent.getWifiName();
            if (wifiName != null) {
                wifiNameET.setText(wifiName);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                passwordEditText.requestFocus();
            }
        }
    }

    @Override
    public void onHttpError(int tag, String err, Object exception) {
        super.onHttpError(tag, err, exception);
        hideLoading();
        if (!TextUtils.isEmpty(err)) {
            showToast(err);
        }
        switch (tag) {
            case 114:
                Log.i("TYPE_ApiMqttSendSetting", String.valueOf(err));
                break;
        }

    }

    @Override
    public void onHttpSuccess(int tag, Message message) {
        super.onHttpSuccess(tag, message);
        hideLoading();
        switch (tag) {
            case 114:
                showProgressDialog(getString(R.string.view_video_ap_45));
                break;
        }
    }
}
