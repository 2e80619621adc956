/*
 * Hooks uni-app application startup in the main process to initialise the device SDK, open its
 * device info database and register the device-identifier library, in that order. Sub-process
 * creation only logs.
 */
package com.syrerix.uniplugin;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixSdk;

import io.dcloud.feature.uniapp.UniAppHookProxy;

import java.util.Locale;

public class SyrerixAppProxy implements UniAppHookProxy {
    private final static String TAG = "console";

    @Override
    public void onCreate(Application application) {
        Log.d(TAG, "SyrerixAppProxy onCreate");
        // The SDK is initialised before the device info database is opened, which is the order
        // this hook uses.
        SyrerixSdk.instance().init(application);
        SyrerixDeviceManager.instance().openDeviceInfoDb(application);
        DeviceIdentifier.register(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {
        Log.d(TAG, "SyrerixAppProxy onSubProcessCreate");
    }

    /**
     * Reads the language and country of the primary locale into local variables only, so nothing
     * outside this method sees them.
     */
    private void getLocale(Context ctx) {
        String language;
        String country;
        Locale locale;
        // From Android N the configuration holds a locale list, and its first entry is used. Older
        // versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = ctx.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = ctx.getResources().getConfiguration().locale;
        }
        language = locale.getLanguage();
        country = locale.getCountry();
    }
}
