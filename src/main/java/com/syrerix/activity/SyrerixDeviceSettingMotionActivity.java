/*
 * Motion alert settings page with an on/off switch and a frequency label, both filled from device
 * manager values for params.devId. Toggling the switch shows the loading dialog and sends the new
 * state. The device's confirmation, code 1004, or a server timeout, code 103, closes the dialog,
 * and 1004 resets the switch to the state the device reports. Code 1005 updates the frequency
 * text. The frequency cell opens its own page for a result.
 */
package com.syrerix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixLog;
import com.syrerix.event.SyrerixDeviceEvent;
import com.syrerix.event.SyrerixServerEvent;
import com.syrerix.sdk.BaseActivity;
import com.syrerix.sdk.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyrerixDeviceSettingMotionActivity extends BaseActivity {
  private static final String TAG = "Syrerix";

  /**
   * This request code is sent to the frequency page, but this class does not override
   * onActivityResult.
   */
  private static final int REQUEST_CODE_MOTION_FREQ = 4;

  private TextView btnBack;
  private TextView btnFinish;

  private SwitchButton switchActionDetect;
  private TextView cellMotionFreq;

  private Context context;

  public static void intentTo(Activity activity, int request_code) {
    SyrerixLog.d(TAG, "intentTo设备移动侦测警报设置页面");
    Intent intent = new Intent(activity, SyrerixDeviceSettingMotionActivity.class);
    activity.startActivityForResult(intent, request_code);
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_syrerix_device_setting_motion);
    context = this;

    EventBus.getDefault().register(this);

    initViews();
    initViewListener();
  }

  protected void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  private void initViews() {
    btnBack = findViewById(R.id.btn_back);
    btnFinish = findViewById(R.id.btn_finish);
    switchActionDetect = findViewById(R.id.switch_action_detect);
    cellMotionFreq = findViewById(R.id.motion_freq_set);

    // The switch and the frequency label start from values the device manager already holds, with
    // no request sent when the page opens.
    int picalertVal = SyrerixDeviceManager.instance().getDeviceMoveAlert(params.devId);
    int picgradeVal = SyrerixDeviceManager.instance().getDeviceMoveGrade(params.devId);
    uiSetMoveAlertStatus(picalertVal);
    uiSetMoveGradeFrequency(picgradeVal);
  }

  private void initViewListener() {
    btnBack.setOnClickListener(v -> {
      setResult(Activity.RESULT_OK, new Intent());
      finish();
    });

    btnFinish.setOnClickListener(v -> {
      setResult(Activity.RESULT_OK, new Intent());
      finish();
    });

    switchActionDetect.setOnCheckedChangeListener(listener);

    cellMotionFreq.setOnClickListener(v -> SyrerixDeviceSettingMotionFreqActivity.intentTo(SyrerixDeviceSettingMotionActivity.this, REQUEST_CODE_MOTION_FREQ));
  }

  /**
   * The field initializer runs before onCreate, so the listener is already set when initViews
   * calls uiSetMoveAlertStatus.
   */
  private final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isOpen) {
      // Each toggle shows the loading dialog and sends 1 or 0; the dialog closes when code 1004
      // or a 103 timeout arrives.
      SyrerixLog.i(TAG, "点击了切换移动侦测警报开关 " + isOpen);
      showLoadDialog();
      SyrerixDeviceManager.instance().setDeviceSdcardActionDetectStatus(isOpen ? 1 : 0, params.devId);
    }
  };

  private void uiSetMoveAlertStatus(int status) {
    boolean isOpen = 1 == status;
    // The listener is detached while setChecked runs, so showing a value from the device does not
    // send it back as a new command or open the loading dialog again.
    switchActionDetect.setOnCheckedChangeListener(null);
    switchActionDetect.setChecked(isOpen);
    switchActionDetect.setOnCheckedChangeListener(listener);
  }

  private void uiSetMoveGradeFrequency(int grade) {
    String[] freqs = getResources().getStringArray(R.array.frequency_type);
    // grade is used directly as an index, so it must fall within the frequency_type array or this
    // throws.
    String freqText = freqs[grade];
    cellMotionFreq.setText(freqText);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onServerEvent(SyrerixServerEvent event) {
    switch (event.code) {
      case 103: { // 请求超时
        SyrerixLog.d(TAG, "请求超时");
        hideLoadDialog();
        // A timeout leaves the switch in its toggled position, because only code 1004 moves it
        // back.
        showShortToast(context.getString(R.string.common_request_timeout));
        break;
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onDeviceEvent(final SyrerixDeviceEvent event) {
    switch (event.code) {
      case 1004: { // 设置设备SD卡移动侦测警报开关
        hideLoadDialog();
        // obj must hold an Integer, because this cast unboxes it and fails on any other type.
        int status = (int) event.obj;
        SyrerixLog.i(TAG, "设置设备SD卡移动侦测警报开关 " + status);
        uiSetMoveAlertStatus(status);
        break;
      }
      case 1005: { // 设置设备SD卡移动侦测警报频率
        hideLoadDialog();
        int grade = (int) event.obj;
        SyrerixLog.i(TAG, "设置设备SD卡移动侦测警报频率 " + grade);
        // The loading dialog is hidden here too, although this page never opens it for a frequency
        // change.
        uiSetMoveGradeFrequency(grade);
        break;
      }
    }
  }
}
