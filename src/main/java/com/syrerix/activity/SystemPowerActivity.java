/*
 * Shows whether location, notification, camera, microphone and Bluetooth permissions are granted,
 * and lets the user request any that are missing. checkPer sets each row's label and colour from
 * the Config and PermissionsUtil checks; it runs in initData and again after every permission
 * result with request code 13 or 14. The language, new-device-discovery and personalization rows
 * open other screens through one ActivityResult launcher, and when one returns with result code 0
 * the discovery switch text is re-read from Config.getBluetoothState().
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syrerix.common.config.Config;
import com.syrerix.common.util.LanguageLocaleManage;
import com.syrerix.common.util.PermissionsUtil;
import com.syrerix.v720.R;

public class SystemPowerActivity extends BaseActivity {

    private LinearLayout llBack;
    private RelativeLayout rlPhoto;
    private RelativeLayout rlMicrophone;
    private RelativeLayout rlLocation;
    private RelativeLayout rlDevice;
    private RelativeLayout rlNotice;
    private TextView tvTitle;
    private TextView tvHint;
    private TextView tvDeviceSwitch;
    private TextView tvNotice;
    private TextView tvPhoto;
    private TextView tvLocation;
    private TextView tvMicrophone;
    private TextView tvSlSwitch;
    private TextView tvFndSwitch; //发现新设备开关
    /**
     * Registered in initListener and used to launch all three sub-screens.
     */
    private ActivityResultLauncher launcher;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_system_power;
    }

    @Override
    public void initView() {
        llBack = findViewById(R.id.iv_back);
        rlDevice = findViewById(R.id.rlDevice);
        rlNotice = findViewById(R.id.rlNotice);
        rlLocation = findViewById(R.id.rlLocation);
        rlPhoto = findViewById(R.id.rlPhoto);
        rlMicrophone = findViewById(R.id.rlMicrophone);
        tvTitle = findViewById(R.id.tv_title);
        tvHint = findViewById(R.id.tvHint);
        tvDeviceSwitch = findViewById(R.id.tvDeviceSwitch);
        tvNotice = findViewById(R.id.tvNoticeSwitch);
        tvPhoto = findViewById(R.id.tvPhoto);
        tvLocation = findViewById(R.id.tvLocation);
        tvMicrophone = findViewById(R.id.tvMicrophone);
        tvSlSwitch = (TextView) findView(R.id.tvSlSwitch);
        // Only these three rows get their click listener here; the back button and the permission
        // rows get theirs in initListener.
        findViewById(R.id.rlSystemLanguage).setOnClickListener(this);
        findViewById(R.id.rlSystemSuggest).setOnClickListener(this);
        findViewById(R.id.rlFindNewDevice).setOnClickListener(this);
        tvFndSwitch = (TextView) findView(R.id.tvFndSwitch);
    }

    //回调判断权限开启关闭
    public void checkPer() {
        // 地理位置
        if (Config.checkLocation(this)) {
            tvLocation.setText(R.string.indexDiscoverBlueAuthority);
            tvLocation.setTextColor(getResources().getColor(R.color.dark_gray));
        } else {
            tvLocation.setText(R.string.indexDiscoverBlueGoAuthority);
            tvLocation.setTextColor(getResources().getColor(R.color.blue));
        }
        // 通知
        if (Config.checkNotificationPermission(this)) {
            tvNotice.setText(R.string.indexDiscoverBlueAuthority);
            tvNotice.setTextColor(getResources().getColor(R.color.dark_gray));
        } else {
            tvNotice.setText(R.string.indexDiscoverBlueGoAuthority);
            tvNotice.setTextColor(getResources().getColor(R.color.blue));
        }
        //相机
        if (PermissionsUtil.checkCameraPermission(this, 1)) {
            tvPhoto.setText(R.string.indexDiscoverBlueAuthority);
            tvPhoto.setTextColor(getResources().getColor(R.color.dark_gray));
        } else {
            tvPhoto.setText(R.string.indexDiscoverBlueGoAuthority);
            tvPhoto.setTextColor(getResources().getColor(R.color.blue));
        }
        //录音
        if (Config.checkRecord(this)) {
            tvMicrophone.setText(R.string.indexDiscoverBlueAuthority);
            tvMicrophone.setTextColor(getResources().getColor(R.color.dark_gray));
        } else {
            tvMicrophone.setText(R.string.indexDiscoverBlueGoAuthority);
            tvMicrophone.setTextColor(getResources().getColor(R.color.blue));
        }
        //蓝牙
        if (Config.checkBluetooth(this)) {
            tvDeviceSwitch.setText(R.string.indexDiscoverBlueAuthority);
            tvDeviceSwitch.setTextColor(getResources().getColor(R.color.dark_gray));
        } else {
            tvDeviceSwitch.setText(R.string.indexDiscoverBlueGoAuthority);
            tvDeviceSwitch.setTextColor(getResources().getColor(R.color.blue));
        }
    }

    @Override
    public void initData() {
        setColorBar(com.welnolor.sdk.R.color.white);
        checkPer();
        tvSlSwitch.setText(LanguageLocaleManage.getLanguageName(this));
        // Any value other than "1" shows the closed text.
        if (Config.getBluetoothState().equals("1")) {
            tvFndSwitch.setText(R.string.indexDiscoverBlueOpen);
        } else {
            tvFndSwitch.setText(R.string.setTing_closure);
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view, int viewId) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rlDevice:
                if (Config.checkBluetooth(this)) {
                    // Each permission row does nothing when the permission is already granted, so
                    // no request dialog is shown.
                    return;
                }
                // On Android 12 (S) and later the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT
                // permissions are requested; earlier versions request the legacy BLUETOOTH and
                // BLUETOOTH_ADMIN pair.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, 13);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN"}, 13);
                }
                break;
            case R.id.rlNotice:
                if (Config.checkNotificationPermission(this)) {
                    return;
                }
                // 0 is PackageManager.PERMISSION_GRANTED, so the request is made only while
                // notifications are not granted.
                if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 13);
                }
                break;
            case R.id.rlLocation:
                if (Config.checkLocation(this)) {
                    return;
                }
                // Location uses request code 14 and the other rows use 13;
                // onRequestPermissionsResult treats both the same.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 14);
                break;
            case R.id.rlPhoto:
                if (PermissionsUtil.checkCameraPermission(this, 1)) {
                    return;
                }
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 13);
                break;
            case R.id.rlMicrophone:
                if (Config.checkRecord(this)) {
                    return;
                }
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, 13);
                break;
            case R.id.rlSystemLanguage:  //语言
                Intent intent = new Intent(this, LanguageSettingActivity.class);
                // launcher is assigned in initListener, so these rows rely on that having run
                // before they are clicked.
                launcher.launch(intent);
                break;
            case R.id.rlFindNewDevice:  //发现新设备
                Intent intent1 = new Intent(this, FindNewDeviceManageActivity.class);
                launcher.launch(intent1);
                break;
            case R.id.rlSystemSuggest:  //个性化推荐
                Intent intent2 = new Intent(this, PersonalizationManageActivity.class);
                launcher.launch(intent2);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refreshes every row, not just the one requested, so the labels match the current grant
        // state whatever the user chose.
        if (requestCode == 14 || requestCode == 13) {
            checkPer();
        }
    }

    @Override
    public void initListener() {
        llBack.setOnClickListener(this);
        rlDevice.setOnClickListener(this);
        rlNotice.setOnClickListener(this);
        rlLocation.setOnClickListener(this);
        rlPhoto.setOnClickListener(this);
        rlMicrophone.setOnClickListener(this);
        // registerForActivityResult has to be called before the activity reaches the STARTED
        // state, which is why the launcher is created here during setup rather than at click time.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // 0 is Activity.RESULT_CANCELED, which is also what a screen returns when it is
                // closed with back; any other result code leaves the switch text unchanged.
                if (result.getResultCode() == 0) {
                    // 刷新发现新设备开关状态
                    if (tvFndSwitch != null) {
                        if (Config.getBluetoothState().equals("1")) {
                            tvFndSwitch.setText(R.string.indexDiscoverBlueOpen);
                        } else {
                            tvFndSwitch.setText(R.string.setTing_closure);
                        }
                    }
                }

            }
        });
    }
}
