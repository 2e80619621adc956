/*
 * Adapts the engine's direct-connect callback to a uni-app JS callback with a single invoke.
 * Success delivers the result string parsed as a JSON object, an error delivers an object holding
 * its code, and with no callback both are only logged.
 */
package bridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.taobao.weex.utils.WXLogUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * weex JSCallback 包装设备直连结果 接受UniApp自定义回调
 *
 */
public final class DirectConnectJsCallback implements SyrerixRtcEngine.DirectConnectCallback {
    @Override
    public void onSuccess(final String result) {
        WXLogUtils.i("jsLog", "成功发现设备");
        if(callback!=null){
            // A result that is not valid JSON makes parseObject throw.
            callback.invoke(JSON.parseObject(result));
        }
    }

    @Override
    public void onError(final int error) {
        WXLogUtils.i("jsLog", "发现设备出错");
        if(callback!=null){
            JSONObject errorObj = new JSONObject();
            errorObj.put("code",error);
            callback.invoke(errorObj);
        }
    }

    public DirectConnectJsCallback(UniJSCallback callback) {
        this.callback = callback;
    }
    public final UniJSCallback callback;
}
