/*
 * Read-only page showing the device name, model, serial and firmware version, taken from params
 * and from the device manager for params.devId. Both buttons set RESULT_OK with an empty Intent
 * and finish, so the settings page that opened it does not drop the result in onActivityResult.
 */
package com.syrerix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixLog;
import com.syrerix.sdk.BaseActivity;
import com.syrerix.sdk.R;

public class SyrerixDeviceSettingInfoActivity extends BaseActivity {
  private static final String TAG = "Syrerix";

  private TextView btnBack;
  private TextView btnFinish;
  private TextView cellDeviceName;
  private TextView cellDeviceModel;
  private TextView cellDeviceSerial;
  private TextView cellDeviceFirmwareVersion;

  private Context context;

  public static void intentTo(Activity activity, int request_code) {
    SyrerixLog.d(TAG, "intentTo设备信息页面");
    Intent intent = new Intent(activity, SyrerixDeviceSettingInfoActivity.class);
    activity.startActivityForResult(intent, request_code);
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_syrerix_device_setting_info);
    context = this;

    initViews();
    initViewListener();
  }

  protected void onDestroy() {
    super.onDestroy();
  }

  private void initViews() {
    btnBack = findViewById(R.id.btn_back);
    btnFinish = findViewById(R.id.btn_finish);
    cellDeviceName = findViewById(R.id.custom_device_name);
    cellDeviceModel = findViewById(R.id.custom_device_model);
    cellDeviceSerial = findViewById(R.id.custom_device_serial);
    cellDeviceFirmwareVersion = findViewById(R.id.custom_device_firmware_version);

    cellDeviceName.setText(params.deviceName);
    cellDeviceModel.setText(params.deviceType);
    // The serial cell shows params.devId, the same id used for the version lookup below.
    cellDeviceSerial.setText(params.devId);

    // The version string is read once when the page opens and is not refreshed while it stays
    // open.
    String asVer = SyrerixDeviceManager.instance().getDeviceVersion(params.devId);
    cellDeviceFirmwareVersion.setText(asVer);

    getResources();
  }

  private void initViewListener() {
    btnBack.setOnClickListener(v -> {
      // Back and Finish act the same, so either one returns RESULT_OK.
      setResult(Activity.RESULT_OK, new Intent());
      finish();
    });

    btnFinish.setOnClickListener(v -> {
      setResult(Activity.RESULT_OK, new Intent());
      finish();
    });
  }
}
