/*
 * Hooks the uni-app application lifecycle: when the main process starts, it logs and hands the
 * Application to the shared PeerConnectionClient singleton for setup, while sub-process starts are
 * only logged.
 */
package com.syrerix.uniplugin;

import android.app.Application;

import com.syrerix.webrtc.PeerConnectionClient;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

public class NaxWebRTCAppProxy implements UniAppHookProxy {
    private static final String TAG = "jsLog";

    @Override
    public void onCreate(Application application) {
        // 在这里进行初始化操作
        UniLogUtils.d(TAG, NaxWebRTCAppProxy.class.getSimpleName() + "::onCreate()");
        PeerConnectionClient.instance().initialize(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {
        UniLogUtils.d(TAG, NaxWebRTCAppProxy.class.getSimpleName() + "::onSubProcessCreate()");
    }
}
