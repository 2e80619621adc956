package bridge;

import com.alibaba.fastjson.JSONObject;

/**
 * 向JSON对象写入方法编号和设备ID,这里使用的是 alibaba fastjson框架
 *
 */
public abstract class JsonHelper {
    /**
     * Overwrites any values already stored under methodKey and keyName.
     */
    public static void putMethodInfo(int method, JSONObject result, String methodKey, String keyName, String deviceId) {
        result.put(methodKey, method);
        result.put(keyName, deviceId);
    }

    /**
     * Writes a result code and message; the same pair of writes as putMethodInfo.
     */
    public static void putResult(int code, JSONObject result, String codeKey, String msgKey, String msg) {
        putMethodInfo(code, result, codeKey, msgKey, msg);
    }
}
