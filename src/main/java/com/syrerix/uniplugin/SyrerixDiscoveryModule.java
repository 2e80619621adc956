/*
 * Starts a direct connection to a device found on the local network and passes each discovery
 * result to JS through a callback that stays alive. startDiscovery stores the callback, subscribes
 * to EventBus, and uses the first two characters of the device id to look up the p2p value for
 * connectDirect. Events with code 9999 carry a JSON string that is sent to that callback.
 * stopDiscovery and activity teardown disconnect or unsubscribe, and teardown also drops the
 * callback.
 */
package com.syrerix.uniplugin;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixDeviceManager;
import com.syrerix.event.SyrerixDeviceEvent;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyrerixDiscoveryModule extends UniModule {
    private static final String TAG = "console";

    private static final String DEVICE_BROADCAST_EVENT = "DeviceBroadcastEvent";

    private UniJSCallback jsCallback;

    public static class DiscoveryBean {
        public String devId;
        public String ip;
        public int port;
    }

    @UniJSMethod(uiThread = true)
    public void startDiscovery(JSONObject params, UniJSCallback callback) {
        Log.i(TAG, "开始发现设备");
        jsCallback = callback;
        DiscoveryBean bean = JSONObject.toJavaObject(params, DiscoveryBean.class);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // devId must have at least two characters, or substring throws. For example, "AB1234"
        // gives the prefix "AB".
        String prefix = bean.devId.substring(0, 2);//设备ID前两位作为prefix
        // The device info record for that prefix supplies the p2p value that connectDirect needs.
        int p2p = SyrerixDeviceManager.instance().getDeviceInfoByIdentifier(prefix).p2p;//prefix取出p2p
        SyrerixDeviceManager.instance().connectDirect(bean.ip, bean.port, p2p);
    }

    @UniJSMethod(uiThread = true)
    public void stopDiscovery() {
        Log.i(TAG, "停止发现设备");
        SyrerixDeviceManager.instance().disconnectDirect();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onActivityDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Dropping the callback means events posted after teardown do nothing.
        jsCallback = null;
        super.onActivityDestroy();
    }

    /**
     * POSTING runs the handler on whatever thread posted the event, not the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onDeviceEvent(SyrerixDeviceEvent event) {
        if (9999 == event.code) {
            String devId = (String) event.obj;
            if (jsCallback != null) {
                // invokeAndKeepAlive lets the same JS callback receive every later discovery. The
                // event text must parse as a JSON object.
                jsCallback.invokeAndKeepAlive(JSONObject.parseObject(devId));
            }
        }
    }
}
