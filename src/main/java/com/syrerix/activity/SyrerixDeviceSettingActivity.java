/*
 * Device settings screen that stops the device live stream on entry and shows a loading dialog
 * until base information arrives. On a code 3 device event it requests the base information, and
 * the code 1000 reply hides the dialog and refreshes the network cell. From here the user can open
 * the info and network sub-pages for a result. The EventBus registration made in onCreate is
 * removed in onDestroy.
 */
package com.syrerix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixLog;
import com.syrerix.event.SyrerixDeviceEvent;
import com.syrerix.sdk.BaseActivity;
import com.syrerix.sdk.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyrerixDeviceSettingActivity extends BaseActivity {
  private static final String TAG = "Syrerix";

  private static final int REQUEST_CODE_INFO = 1;
  private static final int REQUEST_CODE_NETWORK = 5;

  private TextView btnFinish;
  private TextView cellDeviceInfo;
  private TextView cellNetworkSet; // 网络设置

  private Context context;

  public static void intentTo(Activity activity, int request_code) {
    SyrerixLog.d(TAG, "intentTo设备设置页面");
    Intent intent = new Intent(activity, SyrerixDeviceSettingActivity.class);
    activity.startActivityForResult(intent, request_code);
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_syrerix_device_setting);
    context = this;

    // Registration comes before the stop request, so the events that the request triggers are not
    // missed.
    EventBus.getDefault().register(this);

    initViews();
    initViewListener();

    // 停止设备直播流
    showLoadDialog();
    SyrerixDeviceManager.instance().stopDeviceLiveStream(params.devId);
  }

  protected void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results other than RESULT_OK are dropped here and never reach the base class.
    if (Activity.RESULT_OK != resultCode) {
      return;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    SyrerixLog.d(TAG, "设备设置页面侦测到回退键事件");
    // super.onBackPressed is not called, so closing depends on setCloseResult.
    setCloseResult();
  }

  private void initViews() {
    btnFinish = findViewById(R.id.finish);
    cellDeviceInfo = findViewById(R.id.device_info);
    cellNetworkSet = findViewById(R.id.network_set);

    String networkName;
    // The array needs at least two entries, because entry 1 is the label shown in AP mode in place
    // of the WiFi name.
    String[] names = getResources().getStringArray(R.array.network_type);
    String wifiName = SyrerixDeviceManager.instance().getDeviceWiFiName(params.devId);
    networkName = params.isApMode ? names[1] : wifiName;
    cellNetworkSet.setText(networkName);
  }

  private void initViewListener() {
    // Finish and back both go through setCloseResult, so they close the page the same way.
    btnFinish.setOnClickListener(v -> SyrerixDeviceSettingActivity.this.setCloseResult());
    cellDeviceInfo.setOnClickListener(v -> SyrerixDeviceSettingInfoActivity.intentTo(SyrerixDeviceSettingActivity.this,
        REQUEST_CODE_INFO));

    cellNetworkSet.setOnClickListener(v -> {
      SyrerixDeviceSettingNetworkActivity.intentTo(SyrerixDeviceSettingActivity.this, REQUEST_CODE_NETWORK);
    });
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onDeviceEvent(final SyrerixDeviceEvent event) {
    switch (event.code) {
      case 3: {
        // Code 3 chains into the base-info request, whose reply arrives as code 1000.
        SyrerixDeviceManager.instance().getDeviceBaseInfo(params.devId);
        break;
      }
      case 1000: { // 设备基本信息
        hideLoadDialog();
        SyrerixLog.i(TAG, "设置页——收到设备基本信息");
        // Running initViews again reloads the WiFi name once base info is in; the listeners
        // survive because the same view objects are found again.
        initViews();
        break;
      }
    }
  }
}
