/*
 * Initializes the MBridge SDK once per process, using the "appId#appKey" string held in
 * AdConfigHolder.adInfo. A static flag, read and written under the class lock, turns later calls
 * into an immediate true.
 */
package com.welnolor.sdk;

import android.content.Context;

import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;

import java.util.Map;

public abstract class MintegralInitializer {
    private static boolean mintegralInitialized;

    protected static synchronized boolean initMintegral(Context context) {
        if (mintegralInitialized) {
            return true;
        }
        if (context == null) {
            return false;
        }
        try {
            AdInfo adInfo = AdConfigHolder.adInfo;
            // When the config is missing or has no '#', the method returns true without setting
            // the flag, so a later call tries again once the config is present.
            if (adInfo == null || adInfo.getMintegral() == null ||
                    adInfo.getMintegral().length() <= 0 || !adInfo.getMintegral().contains("#")) {
                return true;
            }
            // Only the first two '#'-separated parts are used. For example, "a#b#c" gives appId a
            // and appKey b. "a#" splits into one part, so index 1 throws and the method returns
            // false.
            String appId = adInfo.getMintegral().split("#")[0];
            String appKey = adInfo.getMintegral().split("#")[1];
            MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
            Map<String, String> map = sdk.getMBConfigurationMap(appId, appKey);
            sdk.init(map, context);
            // The flag is set only after init returns without throwing.
            mintegralInitialized = true;
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
