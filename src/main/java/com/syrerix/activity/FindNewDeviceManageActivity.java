/*
 * Settings screen for Bluetooth device discovery. A switch flips the stored Bluetooth state
 * between "1" and "0" and posts "event_adp_bluetooth_update" on EventBus for subscribers
 * elsewhere. Two rows request Bluetooth permissions when Config.checkBluetooth reports them
 * missing. checkPer() sets both status labels from that same check; it runs at start and after
 * each permission result with request code 13 or 14.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.syrerix.bean.AnyEventType;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.view.MySwitch;
import com.syrerix.v720.R;

import org.greenrobot.eventbus.EventBus;

public class FindNewDeviceManageActivity extends BaseActivity {
    private TextView tvTitle;
    private LinearLayout llBack;
    private RelativeLayout rlBluetooth,rlDevice;
    private TextView tvHint,tvBluetoothSwitch,tvDeviceSwitch;
    private MySwitch mySwitch;

    @Override
    public void initView() {
        llBack = findViewById(R.id.iv_back);
        rlBluetooth = findViewById(R.id.rlBluetooth);
        rlDevice = findViewById(R.id.rlDevice);
        tvTitle = findViewById(R.id.tv_title);
        tvHint = findViewById(R.id.tvHint);
        tvBluetoothSwitch = findViewById(R.id.tvBluetoothSwitch);
        tvDeviceSwitch = findViewById(R.id.tvDeviceSwitch);
        mySwitch = findViewById(R.id.mySwitch);
    }

    /**
     * Both labels always get the same text and colour. They are blue with the granted text when
     * the check passes, and dark gray with the go-grant text otherwise.
     */
    public void checkPer() {
        if (Config.checkBluetooth(this)) {
            tvBluetoothSwitch.setText(R.string.indexDiscoverBlueAuthority);
            tvBluetoothSwitch.setTextColor(getResources().getColor(R.color.blue));
            tvDeviceSwitch.setText(R.string.indexDiscoverBlueAuthority);
            tvDeviceSwitch.setTextColor(getResources().getColor(R.color.blue));
        } else {
            tvBluetoothSwitch.setText(R.string.indexDiscoverBlueGoAuthority);
            tvBluetoothSwitch.setTextColor(getResources().getColor(R.color.dark_gray));
            tvDeviceSwitch.setText(R.string.indexDiscoverBlueGoAuthority);
            tvDeviceSwitch.setTextColor(getResources().getColor(R.color.dark_gray));
        }
    }

    @Override
    public void initData() {
        setColorBar(com.welnolor.sdk.R.color.white);
        // Only the exact string "1" starts the switch as on.
        if (Config.getBluetoothState().equals("1")) {
            mySwitch.setChecked(true);
        } else {
            mySwitch.setChecked(false);
        }
        checkPer();
    }

    @Override
    public void initListener() {
        llBack.setOnClickListener(this);
        mySwitch.setOnClickListener(this);
        rlBluetooth.setOnClickListener(this);
        rlDevice.setOnClickListener(this);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v, int id) {
        // Branches on the clicked view's id, taken from v.getId().
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.mySwitch:
                // Flips against the stored state rather than the switch's own checked value. It
                // sets the switch to match and saves the opposite value under "bluetoothState".
                if (Config.getBluetoothState().equals("1")) {
                    mySwitch.setChecked(false);
                    SharedPreUtil.saveString(this,"bluetoothState", "0");
                } else {
                    mySwitch.setChecked(true);
                    SharedPreUtil.saveString(this,"bluetoothState", "1");
                }
                EventBus.getDefault().post(new AnyEventType("event_adp_bluetooth_update", 1,"000"));
                break;
            case R.id.rlBluetooth:
            case R.id.rlDevice:
                // When permission is already granted, a row tap does nothing. Otherwise a request
                // with code 13 starts, and its result returns through onRequestPermissionsResult.
                if (Config.checkBluetooth(this)) {
                    // 已有权限，无需申请
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //Android 12及以上
                        // From API 31, scanning and connecting are runtime permissions of their
                        // own. Older versions ask for the BLUETOOTH and BLUETOOTH_ADMIN pair.
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT},
                                13);
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN},
                                13);
                    }
                }
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_find_new_device;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The labels are refreshed by re-running the permission check rather than by reading
        // grantResults, so they update whatever the user chose.
        if (requestCode == 14 || requestCode == 13) {
            checkPer();
        }
    }
}
