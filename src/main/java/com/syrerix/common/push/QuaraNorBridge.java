package com.syrerix.common.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.quaranor.sdk.PushEventListener;
import com.quaranor.sdk.PushManager;
import com.syrerix.activity.MessageActivity;
import com.syrerix.bean.DeviceListBean;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

/**
 * Joins the QuaraNor push SDK to the app: starts it from MyApp, and hands each new client id to the
 * screen that uploads it to the backend (MainActivity) as a ClientIdUploadEvent, until an upload of
 * that id has succeeded.
 */
public class QuaraNorBridge implements PushEventListener {
    private static final String TAG = "QuaraNorBridge";
    private static final String SDK_KEY = "QUARANOR_SDK_KEY";
    private static final String PREFS = "quaranor_bridge";
    private static final String KEY_CID = "cid";
    private static final String KEY_UPLOADED = "uploaded_binding";

    /** Push server address; null takes the manifest's com.quaranor.sdk.SERVER_URL. */
    public static String serverUrl;

    private static Context appContext;
    private static String uploadingBinding;

    public static void initialize(Application app) {
        appContext = app.getApplicationContext();
        QuaraNorBridge listener = new QuaraNorBridge();
        if (serverUrl == null) {
            PushManager.getInstance().initialize(app, SDK_KEY, listener);
        } else {
            PushManager.getInstance().initialize(app, serverUrl, SDK_KEY, listener);
        }
    }

    /**
     * Posts the stored client id for upload unless it is already uploaded, an upload of it is
     * waiting for its result, or no screen listens yet (it stays pending for the next call).
     */
    public static synchronized void dispatchPendingClientId(Context context) {
        String cid = prefs(context).getString(KEY_CID, null);
        if (TextUtils.isEmpty(cid) || cid.equals(prefs(context).getString(KEY_UPLOADED, null))
                || cid.equals(uploadingBinding)
                || !EventBus.getDefault().hasSubscriberForEvent(ClientIdUploadEvent.class)) {
            return;
        }
        uploadingBinding = cid;
        EventBus.getDefault().post(new ClientIdUploadEvent(cid, cid));
    }

    public static synchronized void markClientIdUploadSucceeded(Context context, String binding) {
        uploadingBinding = null;
        if (!TextUtils.isEmpty(binding)) {
            prefs(context).edit().putString(KEY_UPLOADED, binding).apply();
        }
    }

    public static synchronized void markClientIdUploadFailed(String binding) {
        uploadingBinding = null;
        Log.w(TAG, "client id upload failed: " + binding);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void onReceiveClientId(String cid) {
        prefs(appContext).edit().putString(KEY_CID, cid).apply();
        dispatchPendingClientId(appContext);
    }

    /** The SDK has already brought the app up; a device alarm opens that device's message screen, as GeTui's alarm notification does. */
    @Override
    public void onNotificationClicked(String targetPage, Map<String, ?> params) {
        Object devicesCode = params.get("devicesCode");
        if (devicesCode != null) {
            appContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                    .putString("notification_code", devicesCode.toString()).apply();
            DeviceListBean.DeviceDataBean device = new DeviceListBean.DeviceDataBean();
            device.setDevicesCode(devicesCode.toString());
            appContext.startActivity(new Intent(appContext, MessageActivity.class).putExtra("device", device)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onNotificationClicked(String targetPage, Map<String, ?> params, String payloadJson) {
        onNotificationClicked(targetPage, params);
    }

    /** A client id to upload, with the binding to report back when the upload ends. */
    public static class ClientIdUploadEvent {
        private final String cid;
        private final String binding;

        public ClientIdUploadEvent(String cid, String binding) {
            this.cid = cid;
            this.binding = binding;
        }

        public String getCid() {
            return cid;
        }

        public String getBinding() {
            return binding;
        }
    }
}
