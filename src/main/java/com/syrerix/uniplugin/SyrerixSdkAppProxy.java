/*
 * Initialises the RTC engine singleton with the Application when the main app process starts;
 * sub-processes get no setup.
 */
package com.syrerix.uniplugin;

import android.app.Application;

import com.syrerix.rtc.SyrerixRtcEngine;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class SyrerixSdkAppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {
        SyrerixRtcEngine.instance().initialize(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }

}
