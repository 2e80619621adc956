/*
 * Brings up the ADP and ADX ad SDKs in a single call of initNativeAD on the lazily created
 * singleton. ADP takes its app id. ADX takes its id and key, plus the host, bucket and prefix read
 * from the static fields at the moment of the call. Each SDK answers its own listener, which only
 * logs readiness or the failure code and message, so the caller gets no result and the app goes on
 * whether or not either SDK started.
 */
package com.syrerix.common.util;

import android.app.Application;
import android.util.Log;

import com.welnolor.sdk.ADP;
import com.welnolor.sdk.adx.AdSdk;
import com.welnolor.sdk.adx.AdSdkConfig;
import com.welnolor.sdk.adx.AdSdkInitListener;
import com.welnolor.sdk.dto.AdError;

/**
 * Starts both ad SDKs: ADP mediation (rewarded and feed ads) and ADX (splash ads).
 */
public class AdpAdInitUtil {
    private static final String TAG = "AdpAdInitUtil";
    public static final String ADP_APP_ID = "ADP_APP_ID";
    public static final String ADX_APP_ID = "ADX_APP_ID";
    public static final String ADX_APP_KEY = "ADX_APP_KEY";
    /** The ADX config host, bucket and folder; null keeps the SDK's own. */
    public static String adxEndpoint;
    public static String adxBucket;
    public static String adxPrefix;
    private static AdpAdInitUtil instance;

    public static synchronized AdpAdInitUtil Build() {
        if (instance == null) {
            instance = new AdpAdInitUtil();
        }
        return instance;
    }

    public void initNativeAD(Application application) {
        ADP.initialize(ADP_APP_ID, application, new ADP.InitCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "ADP ready");
            }

            @Override
            public void onError(AdError error) {
                Log.w(TAG, "ADP init failed: " + error.getCode() + " " + error.getMessage());
            }
        });
        // The three adx fields are read here, so a value set after initNativeAD has run is not
        // used by this initialization.
        AdSdk.init(application, new AdSdkConfig.Builder().setAppId(ADX_APP_ID).setAppKey(ADX_APP_KEY)
                .setOssConfig(adxEndpoint, adxBucket).setOssConfigPrefix(adxPrefix).build(), new AdSdkInitListener() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "ADX ready");
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                Log.w(TAG, "ADX init failed: " + errorCode + " " + errorMessage);
            }
        });
    }
}
