/*
 * Shows whether location, camera, storage, calendar and notification access are granted, using
 * five switches. The switches are reread in onResume, so after the user comes back from the system
 * settings they show the current grants. A tap on any switch opens this app's page in the system
 * settings instead of asking for the permission in the app. The back button closes the screen.
 */
package com.syrerix.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;

import com.syrerix.common.view.MySwitch;
import com.syrerix.v720.R;

public class PermissionSetActivity extends BaseActivity implements View.OnClickListener{

    @Override
    public int getLayoutRes() {
        return R.layout.activity_permission_set;
    }

    private MySwitch swt1;
    private MySwitch swt2;
    private MySwitch swt3;
    private MySwitch swt4;
    private MySwitch swt5;

    @Override
    public void initData(){
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so changes made in the system settings show up on return. The
        // switch fields must already be bound by initView before this runs.
        initPermission();
    }

    private void initPermission() {
        // Location counts as on only when both fine and coarse are granted. Storage and calendar
        // below count as on when either read or write is granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            swt1.setChecked(true);
        } else {
            swt1.setChecked(false);
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            swt2.setChecked(true);
        } else {
            swt2.setChecked(false);
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            swt3.setChecked(true);
        } else {
            swt3.setChecked(false);
        }
        if (checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            swt4.setChecked(true);
        } else {
            swt4.setChecked(false);
        }
        if(isNotificationEnabled()){
            swt5.setChecked(true);
        }else {
            swt5.setChecked(false);
        }
    }
    private boolean isNotificationEnabled( ) {
        boolean isOpened = false;
        try {
            // If the notification check throws, notifications are shown as off.
            isOpened = NotificationManagerCompat.from(this).areNotificationsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOpened;
    }

    public static void start(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, PermissionSetActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void initView() {
        setWhiteBar();
        swt1 = findViewById(R.id.swt1);
        swt2 = findViewById(R.id.swt2);
        swt3 = findViewById(R.id.swt3);
        swt4 = findViewById(R.id.swt4);
        swt5 = findViewById(R.id.swt5);

        findViewById(R.id.iv_back).setOnClickListener(this);
        swt1.setOnClickListener(listener);
        swt2.setOnClickListener(listener);
        swt3.setOnClickListener(listener);
        swt4.setOnClickListener(listener);
        swt5.setOnClickListener(listener);



    }
    @Override
    public void initListener() {

    }

    /**
     * Shared by all five switches. The switch state changed by a tap is replaced by the real
     * grants in onResume after the user returns.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //设置
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }
    };

    @Override
    public void onClick(View v, int id) {
        // Only the back button is handled; the switches use the separate listener.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
