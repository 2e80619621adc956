/*
 * Checks a fixed set of runtime permissions, asks the system for the ones not yet granted, and
 * reports each answer through EventBus. findDeniedPermissions filters a list down to the
 * permissions still needing a request, and both checkPermissions overloads send that subset to
 * ActivityCompat.requestPermissions. onRequestPermissionsResult handles answers only for request
 * code 0. There it clears isNeedCheck when something was refused and posts a permission-change
 * event. Separately, isNeedShow shows a dialog on API 30 and above that leads to this package's
 * all-files-access settings page.
 */
package com.syrerix.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.syrerix.bean.AnyEventType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Request code used by the one-argument checkPermissions; onRequestPermissionsResult reacts
     * only to this value.
     */
    private static final int PERMISSON_REQUESTCODE = 0;

    /**
     * Default list checked in onCreate; protected so subclasses can replace it before
     * super.onCreate runs.
     */
    protected String[] needPermissions = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.INTERNET,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
    };

    /**
     * Gates the onCreate check; onRequestPermissionsResult sets it false after any refused
     * permission.
     */
    private boolean isNeedCheck = false;


    /**
     * Returns an empty list when the target SDK is below M, since no runtime check applies; if a
     * reflective call throws, the permissions collected so far are returned. Example: CAMERA
     * granted with no rationale and RECORD_AUDIO not granted gives [RECORD_AUDIO] for {CAMERA,
     * RECORD_AUDIO}.
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        ArrayList denied = new ArrayList();
        if (this.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            try {
                String[] all = permissions;
                int count = permissions.length;

                for (int index = 0; index < count; ++index) {
                    String permission = all[index];
                    // Looked up reflectively so the calls resolve on the runtime class
                    Method checkMethod = this.getClass().getMethod("checkSelfPermission", String.class);
                    Method rationaleMethod = this.getClass().getMethod("shouldShowRequestPermissionRationale", String.class);
                    // A permission is added if it is not granted, or if the rationale call returns
                    // true even though it is granted.
                    if ((Integer) checkMethod.invoke(this, permission) != PackageManager.PERMISSION_GRANTED || (Boolean) rationaleMethod.invoke(this, permission)) {
                        denied.add(permission);
                    }
                }
            } catch (Throwable e) {
            }
            return denied;
        } else {
            return denied;
        }
    }

    /**
     * Not cancelable, so the user must press one of the two buttons; the negative one only closes
     * the dialog.
     */
    private void showMissingPermissionDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("缺少必要权限.请点击 - 设置 - 打开所需权限。");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PermissionsActivity.this.startAppSettings();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The package: URI limits the settings page to this app.
     */
    private void startAppSettings() {
        Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        this.startActivity(intent);
    }

    /**
     * Requests only the denied subset under code 0; nothing is requested when the list is empty or
     * the target SDK is below M.
     */
    public void checkPermissions(String... permissions) {
        try {
            if (this.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                List denied = this.findDeniedPermissions(permissions);
                if (!denied.isEmpty()) {
                    ActivityCompat.requestPermissions(this, (String[]) denied.toArray(new String[0]), PERMISSON_REQUESTCODE);
                }

                return;
            }
        } catch (Throwable e) {

        }
    }

    public void getApplistPackage() {
    }

    /**
     * Returns true only on API 30 or above when the app is not the external storage manager, after
     * showing the dialog; an exception from the check gives false.
     */
    public boolean isNeedShow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                if (!Environment.isExternalStorageManager()) {
                    this.showMissingPermissionDialog();
                    return true;
                }
            } catch (Exception e) {
            }

            return false;
        } else {
            return false;
        }
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both conditions must hold, so with isNeedCheck false no request is made at creation.
        if (this.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M &&
                this.isNeedCheck) {
            this.checkPermissions(this.needPermissions);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @SuppressLint("MissingSuperCall")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for any other request code are ignored, including those started through the
        // two-argument checkPermissions.
        if (requestCode == PERMISSON_REQUESTCODE) {
            if (!this.verifyPermissions(grantResults)) {
                this.getApplistPackage();
                this.isNeedCheck = false;
            }

            // Posted after every answer to code 0, whether or not all permissions were granted.
            EventBus.getDefault().post(new AnyEventType("event_device_permission_change", 0, ""));
        }
    }

    /**
     * An empty result array counts as all granted.
     */
    protected boolean verifyPermissions(int[] grantResults) {
        // Stops at the first entry that is not granted; for example {GRANTED, DENIED, GRANTED}
        // returns false at index 1.
        int count = grantResults.length;

        for (int index = 0; index < count; ++index) {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same flow as the one-argument overload, but the caller chooses the request code.
     */
    public void checkPermissions(int requestCode, String... permissions) {
        try {
            if (this.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                List denied = this.findDeniedPermissions(permissions);
                if (!denied.isEmpty()) {
                    ActivityCompat.requestPermissions(this, (String[]) denied.toArray(new String[0]), requestCode);
                }

                return;
            }
        } catch (Throwable e) {
        }
    }
}
