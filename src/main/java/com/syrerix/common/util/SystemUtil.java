/*
 * Reads the app's package info and the platform's Build fields, and hands links to an external
 * app.
 */
package com.syrerix.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

/**
 * App version, phone model and browser helpers.
 */
public class SystemUtil {

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Any failure to read the package info gives an empty name here and code 0 below.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * Opens the url in the user's browser; nothing happens when no app can show it.
     */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // other app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking first avoids the ActivityNotFoundException that startActivity throws when
        // nothing handles the intent.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
