/*
 * Offers JS a device-identifier lookup and holds private helpers for a permission dialog, the app
 * settings page and sharing a file through the system chooser. getIdentifier reads several
 * identifiers into locals, but only the asynchronous OAID result reaches JS. Success returns code
 * 0 with the id under devId, and failure returns code -1 with errMsg. The sharing helper builds a
 * content Uri through the app's DCloud file provider on Android N and later, and a plain file Uri
 * before that.
 */
package com.syrerix.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.github.gzuliyujiang.oaid.IGetter;
import com.syrerix.SyrerixLog;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;

public class SyrerixCommonModule extends UniModule {
    private final static String TAG = "Syrerix";
    private static final String SCHEME_PACKAGE = "package";
    private static final String KEY_CODE = "code";
    private static final String KEY_ERR_MSG = "errMsg";
    private static final String KEY_DEV_ID = "devId";

    /**
     * Holder with two public path fields and no behaviour.
     */
    private static class ShareBean {
        public String docPath;
        public String fileFullPathName;
    }

    @UniJSMethod(uiThread = true)
    public void getIdentifier(final UniJSCallback jsCallback) {
        Context ctx = mUniSDKInstance.getContext();
        String imei = DeviceIdentifier.getIMEI(ctx);
        String androidId = DeviceIdentifier.getAndroidID(ctx);
        String widevineID = DeviceIdentifier.getWidevineID();
        String pseudoID = DeviceIdentifier.getPseudoID();
        String guid = DeviceIdentifier.getGUID(ctx);
        boolean supportOAID = DeviceID.supportedOAID(ctx);
        String oaid = DeviceIdentifier.getOAID(ctx);
        // Exactly one of the two callbacks answers JS, and each one invokes jsCallback once.
        DeviceID.getOAID(ctx, new IGetter() {
            @Override
            public void onOAIDGetComplete(String result) {
                JSONObject object = new JSONObject();
                object.put(KEY_CODE, 0);
                object.put(KEY_DEV_ID, result);
                jsCallback.invoke(object);
            }

            @Override
            public void onOAIDGetError(Exception error) {
                JSONObject object = new JSONObject();
                object.put(KEY_CODE, -1);
                object.put(KEY_ERR_MSG, error.getLocalizedMessage());
                jsCallback.invoke(object);
            }
        });
    }

    /**
     * Shows two buttons. Both close the dialog, and only the positive one also opens the settings
     * page.
     */
    private void showSettingsDialog(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                openSettings(ctx);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    //navigating user to app settings
    private void openSettings(Context ctx) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Gives the package scheme plus this app's package name, so the details screen opens for
        // this app rather than a generic list.
        Uri uri = Uri.fromParts(SCHEME_PACKAGE, ctx.getPackageName(), null);
        intent.setData(uri);
        ((Activity) ctx).startActivityForResult(intent, 101);
    }

    private void shareBySystem(Context context, File shareFile) {
        Uri shareFileUri = null;
        // From Android N, a file URI sent in an intent throws FileUriExposedException, so a
        // content URI from a FileProvider is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //适配7.0+文件共享访问
            try {
                String authority;
                String appId = context.getApplicationContext().getPackageName();
                // GET_PROVIDERS fills packageInfo.providers with the content providers this
                // package declares.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appId, PackageManager.GET_PROVIDERS);
                ProviderInfo[] providers = packageInfo.providers;
                for (ProviderInfo provider : providers) {
                    SyrerixLog.d(TAG, "name is " + provider.name);
                    SyrerixLog.d(TAG, "authority is " + provider.authority);
                    if (provider.metaData != null) {
                        SyrerixLog.d(TAG, "metadata is " + provider.metaData);
                        // Logs the string stored under THE_KEY, or the fallback text when that key
                        // is missing.
                        SyrerixLog.d(TAG, "resource in metadata is " + provider.metaData.getString("THE_KEY", "Unkonown"));
                    }
                    // 使用DCloud的FileProvider生成共享Uri
                    if (provider.name.contains("DCloud_FileProvider")) {
                        authority = provider.authority;
                        shareFileUri = FileProvider.getUriForFile(context, authority, shareFile);
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                SyrerixLog.e(TAG, "package not found");
                e.printStackTrace();
                // If the package cannot be found, the method returns without sending the share
                // intent.
                return;
            }
        } else {
            shareFileUri = Uri.fromFile(shareFile);
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
        // The type is fixed as any video, so the chooser offers apps that accept video.
        intent.setType("video/*");
        context.startActivity(Intent.createChooser(intent, "分享到"));
    }
}
