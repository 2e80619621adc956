/*
 * Reports phone call state to the JS side of a uni-app module, either as a one-shot query or as a
 * live subscription. bindOnCallStateListener registers one broadcast receiver on the instance
 * context, replacing any earlier registration, and keeps the JS callback to notify on every
 * phone-state broadcast. onActivityDestroy unregisters the receiver and drops the callback. Both
 * paths send a JSON object whose "code" is 0 for idle, 1 for ringing and 2 for off-hook. The
 * receiver sends -1 when a broadcast carries no recognised state.
 */
package com.syrerix.uniplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

public class NaxCallModule extends UniModule {
    private static final String TAG = "Syrerix";
    /**
     * Callback notified on each broadcast. It is null before the first bind and after destroy, and
     * while null the receiver drops events.
     */
    private UniJSCallback stateJsCallback;
    /**
     * Non-null exactly while the receiver is registered, so unregistering happens once and always
     * uses the context the receiver was registered on.
     */
    private Context receiverContext;
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";

    private final BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stays -1 for an unexpected action or a missing or unknown state, and -1 is still
            // forwarded to JS.
            int code = -1;
            if (!TextUtils.isEmpty(action) && action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (!TextUtils.isEmpty(state)) {
                    UniLogUtils.d(TAG, "当前通话状态: " + state);
                    if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        //无电话状态（空闲）
                        code = 0;
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        //响铃状态
                        code = 1;
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        //摘机状态
                        code = 2;
                    }

                }
            }
            if (stateJsCallback != null) {
                JSONObject ret = new JSONObject();
                ret.put(KEY_CODE, code);
                // Kept alive so the same JS callback fires again on later state changes.
                stateJsCallback.invokeAndKeepAlive(ret);
            }

        }
    };

    @UniJSMethod(uiThread = false)
    public void bindOnCallStateListener(JSONObject options, UniJSCallback jsCallback) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Unregisters first, so binding twice does not register the same receiver twice.
        unregisterCallStateReceiver();
        receiverContext = mUniSDKInstance.getContext();
        receiverContext.registerReceiver(callStateReceiver, intentFilter);
        // Assigned after registration, so a broadcast that lands in between sees null and is
        // dropped.
        stateJsCallback = jsCallback;
    }

    private void unregisterCallStateReceiver() {
        if (receiverContext != null) {
            receiverContext.unregisterReceiver(callStateReceiver);
            receiverContext = null;
        }
    }

    @Override
    public void onActivityDestroy() {
        unregisterCallStateReceiver();
        stateJsCallback = null;
        super.onActivityDestroy();
    }

    @UniJSMethod(uiThread = false)
    public void getState(JSONObject options, UniJSCallback jsCallback) {

        TelephonyManager tm = (TelephonyManager) mUniSDKInstance.getContext().getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getCallState returns 0, 1 or 2 for idle, ringing and off-hook, which matches the
        // receiver's codes.
        int code = tm.getCallState();
        if (jsCallback != null) {
            //Result JSONObject
            JSONObject ret = new JSONObject();
            ret.put(KEY_CODE, code);
            jsCallback.invoke(ret);
        }
    }

}
