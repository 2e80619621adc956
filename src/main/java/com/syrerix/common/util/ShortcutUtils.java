/*
 * Pins a home-screen shortcut that opens FeatureH5Activity, on API 26 and later. createH5Shortcut
 * first checks that the launcher supports pinning, then checks that no pinned shortcut with the
 * fixed id exists, and only then asks ShortcutManager to pin one. It shows a toast for each
 * refusal. The pin request carries a PendingIntent aimed at ShortcutPinnedReceiver, which the
 * system broadcasts once the shortcut is pinned. One shared instance is handed out by Build and
 * dropped by Destroy.
 */
package com.syrerix.common.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.widget.Toast;

import com.syrerix.activity.FeatureH5Activity;
import com.syrerix.common.receiver.ShortcutPinnedReceiver;
import com.syrerix.v720.R;

import java.util.List;

/**
 * 桌面快捷方式
 */
public class ShortcutUtils {


    /**
     * Fixed id for the shortcut. It is used to detect an existing pin and is also sent as the
     * shortcut_id extra on both the launch intent and the callback intent.
     */
    public static final String SHORTCUT_ID_H5 = "com.nax.v720.h5ls";


    private static ShortcutUtils instance;

    public static ShortcutUtils Build() {
        // Created on the first call. After Destroy, the next call builds a new instance.
        if (instance == null) {
            instance = new ShortcutUtils();
        }
        return instance;
    }

    public void Destroy() {
        instance = null;
    }


    /**
     * 创建 H5 页面的桌面快捷方式
     */
    public void createH5Shortcut(Context context) {
        if (context == null) return;
        if (!isPinShortcutSupported(context)) {
            Toast.makeText(context, R.string.NAX_text_477, Toast.LENGTH_SHORT).show();
            return;
        }
        // An existing pin with the same id stops creation. When the pinned list cannot be read,
        // isShortcutExist reports false and the request goes ahead.
        if (isShortcutExist(context, SHORTCUT_ID_H5)) {
            Toast.makeText(context, R.string.NAX_text_476, Toast.LENGTH_SHORT).show();
            return;
        }
        createShortcutAndroidO(context);
    }


    /**
     * 检查当前启动器(桌面)是否支持PinShortcut
     *
     */
    public boolean isPinShortcutSupported(Context context) {
        if (context == null) return false;
        // The pinning API exists only from API 26, so older systems report no support without
        // touching ShortcutManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        try {
            ShortcutManager sm = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            return sm != null && sm.isRequestPinShortcutSupported();
        } catch (Exception e) {
            LogUtil.w("X_V720_TAG_shortcutSupport", String.valueOf(e.getMessage()));
            return false;
        }
    }


    public boolean isShortcutExist(Context context, String shortcutId) {
        if (context == null) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        try {
            ShortcutManager sm = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (sm != null) {
                // getPinnedShortcuts returns only this app's pinned shortcuts, so the id can only
                // match this app's own entry.
                List<ShortcutInfo> list = sm.getPinnedShortcuts();
                for (ShortcutInfo info : list) {
                    if (shortcutId.equals(info.getId())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.w("X_V720_TAG_isShortcutExist", String.valueOf(e.getMessage()));
        }
        return false;
    }




    private void createShortcutAndroidO(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager == null) {
                Toast.makeText(context, R.string.NAX_text_477, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent linkActivityIntent = new Intent(context, FeatureH5Activity.class);
            linkActivityIntent.setAction(Intent.ACTION_VIEW);
            // With CLEAR_TOP, launching into a task that already holds FeatureH5Activity clears
            // the activities above it.
            linkActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            linkActivityIntent.putExtra("from_shortcut", true);
            linkActivityIntent.putExtra("shortcut_id", SHORTCUT_ID_H5);

            String label = context.getString(R.string.NAX_text_474);
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, SHORTCUT_ID_H5)
                    .setShortLabel(label)
                    .setLongLabel(label)
                    .setIcon(Icon.createWithResource(context, R.drawable.icon))
                    .setIntent(linkActivityIntent)
                    .build();
            // createShortcutResultIntent may return null, in which case an empty Intent is used.
            // Either way the intent is redirected to the receiver with an explicit class, an
            // action and the id.
            Intent resultIntent = shortcutManager.createShortcutResultIntent(shortcutInfo);
            if (resultIntent == null) {
                resultIntent = new Intent();
            }
            resultIntent.setClass(context, ShortcutPinnedReceiver.class);
            resultIntent.setAction("com.syrerix.v720.action.SHORTCUT_PINNED");
            resultIntent.putExtra("shortcut_id", SHORTCUT_ID_H5);
            // callback intent：快捷方式固定成功后发送的广播
            PendingIntent callbackIntent = PendingIntent.getBroadcast(context, 1102932973, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            boolean pinRequested = shortcutManager.requestPinShortcut(shortcutInfo, callbackIntent.getIntentSender());
            // false means the system declined the request. true does not mean the user pinned the
            // shortcut; a pin is reported later through the callback broadcast.
            if (!pinRequested) {
                Toast.makeText(context, R.string.NAX_text_478, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            LogUtil.w("X_V720_TAG_createShortcut", String.valueOf(e.getMessage()));
            Toast.makeText(context, R.string.NAX_text_478, Toast.LENGTH_SHORT).show();
        }
    }
}
