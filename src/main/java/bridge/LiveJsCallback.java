/*
 * Turns each live-stream listener event into a JSON object tagged with a numeric method code from
 * 10001 to 10007. It sends the object through the uni-app callback with invokeAndKeepAlive, so the
 * same callback keeps receiving later events. When the callback is null, the object is built and
 * then dropped.
 */
package bridge;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.rtc.ISyrerixLiveListener;
import com.taobao.weex.utils.WXLogUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Map;

/**
 * weex JSCallback 包装直播类,接受UniApp自定义回调,并通过 invokeAndKeepAlive 持续回送消息
 *
 */
final public class LiveJsCallback implements ISyrerixLiveListener {

    @Override
    public void onDeviceAddress(String address) {
        WXLogUtils.i("jsLog", "p2p-->设备地址:"+address);
        JSONObject result = new JSONObject();
        // The device address is sent under the devId key.
        JsonHelper.putMethodInfo(10001, result, "method", "devId", address);
        result.put("msg", "device address");
        if(callback!=null){
            callback.invokeAndKeepAlive(result);
        }
    }

    @Override
    public void onDeviceMessage(Map param, String devId) {
        if(null == param) {
            // A null map becomes a fresh object whose msg marks the device as connected.
            param = new JSONObject();
            param.put("msg", "device connected");
        }

        param.put("method", 10004);
        param.put("devId", devId);
        if(callback!=null){
            callback.invokeAndKeepAlive(param);
        }
    }

    @Override
    public void onDevicePlaybackChannelRegister() {
        JSONObject result = new JSONObject();
        result.put("method", 10005);
        if(callback!=null){
            callback.invokeAndKeepAlive(result);
        }
    }

    @Override
    public void onDevicePlaybackPhotoData(final int picId, final String picData, final String devId) {
        JSONObject result = new JSONObject();
        result.put("method", 10006);
        result.put("picId", picId);
        result.put("data", picData);
        if(callback!=null){
            callback.invokeAndKeepAlive(result);
        }
    }

    @Override
    public void onError(int error) {
        JSONObject result = new JSONObject();
        result.put("method", 10007);
        // Only the code is sent; no device ID goes with errors.
        result.put("code", error);
        if(callback!=null){
            callback.invokeAndKeepAlive(result);
        }
    }

    @Override
    public void onLiveStreamStart(String devId) {
        JSONObject result = new JSONObject();
        JsonHelper.putMethodInfo(10002, result, "method", "devId", devId);
        if(callback!=null){
            callback.invokeAndKeepAlive(result);
        }
    }

    @Override
    public void onLiveStreamStop(String devId) {
        JSONObject result = new JSONObject();
        JsonHelper.putMethodInfo(10003, result, "method", "devId", devId);
        if(callback!=null){
            callback.invokeAndKeepAlive(result);
        }
    }

    public LiveJsCallback(UniJSCallback callback) {
        this.callback = callback;
    }
    public final UniJSCallback callback;
}
