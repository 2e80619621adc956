/*
 * Checks and requests runtime permissions for calendar, camera and notifications on behalf of an
 * activity. The calendar check uses a "calendarFirst" preference to choose when to show an
 * explanation popup before asking the system for read and write access together.
 */
package com.syrerix.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syrerix.activity.BaseActivity;
import com.syrerix.v720.R;

public class PermissionsUtil {

    /**
     * Returns true only if neither calendar permission is denied. Otherwise it may show the popup,
     * records that a request was made, starts the request with code 0 and returns false, so the
     * grant arrives later in the activity's permission-result callback.
     */
    public static boolean checkCalendarPermission(Activity activity) {
        //检测日历是否有权限
        if (activity.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_DENIED && activity.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_DENIED) {
            return true;
        }
        boolean first = SharedPreUtil.getBoolean(activity, "calendarFirst", true);
        if (first) {
            // Before the first request the rationale flags are normally false, so this branch
            // shows the popup when either of them is false. The popup path casts the activity to
            // BaseActivity.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR)
                    || !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CALENDAR)) {
                ((BaseActivity) activity).showPopWindow(R.layout.pop_permission_calendar);
            }
        } else {
            // After the first request the popup shows only when the system reports that a
            // rationale should be shown for either permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CALENDAR)) {
                ((BaseActivity) activity).showPopWindow(R.layout.pop_permission_calendar);
            }
        }
        // Saved before requesting, so every later call takes the second branch whatever the user
        // answers.
        SharedPreUtil.saveBoolean(activity, "calendarFirst", Boolean.FALSE);
        activity.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 0);
        return false;
    }

    public static boolean checkCameraPermission(Activity activity, int permission) {
        //检测相机是否有权限
        return activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED;
    }

    /**
     * Requests only when not granted, using request code 10011 to tell this result apart in the
     * activity.
     */
    public static void showPostNotificationPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 10011);
        }
    }
}
