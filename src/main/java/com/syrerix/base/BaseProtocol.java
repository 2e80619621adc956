/*
 * Runs Retrofit calls asynchronously and turns each outcome into exactly one of two callback
 * methods in most paths. Transport failures, any HTTP status other than 200, a JSON code other
 * than 200, and exceptions while parsing all go to onHttpError. A JSON code of 200 has the whole
 * body mapped by Gson onto the requested class and delivered inside an android Message to
 * onHttpSuccess. The service instances come from RetrofitManager.getInstance, one overload taking
 * a base URL.
 */
package com.syrerix.base;

import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syrerix.bean.CommonBean;
import com.syrerix.common.util.LogUtil;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseProtocol {

    public IHttpService getHttpService() {
        return RetrofitManager.getInstance().getHttpService();
    }

    public IHttpService getHttpServiceAd(String baseUrl) {
        return RetrofitManager.getInstance(baseUrl).getHttpServiceAd();
    }

    /**
     * Passes 0 as post_type, so callers that do not need to tell posts apart receive message.what
     * == 0.
     */
    public  <T> void execute(Call<JsonObject> call, final OnHttpCallback callback, final int reqType, final Class<T> clazz) {
        this.execute(call, callback, reqType, clazz,0);
    }

    /**
     * post_type reaches the caller only as message.what on success; on Android, Retrofit runs
     * these callbacks on the main thread by default.
     */
    public <T> void execute(Call<JsonObject> call, final OnHttpCallback callback, final int reqType, final Class<T> clazz,int post_type) {
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Code 0 marks a failure with no HTTP status, the same value used for parsing
                // exceptions below.
                if (callback != null) {
                    callback.onHttpError(reqType, t.getMessage(), 0);
                }
                LogUtil.i("X_V720_TAG_http", "callback:  " + t.getMessage());
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                int responseCode = response.code();
                LogUtil.d("X_V720_TAG_http",call.request().url() +" 返回码:"+responseCode);
                // Only exactly 200 passes, so other 2xx statuses such as 204 are reported as
                // errors carrying that status.
                if (responseCode != 200) {
                    try {
                        if (callback != null) {
                            callback.onHttpError(reqType, response.message(), responseCode);
                        }
                    } catch (Exception e) {
                    }
                    return;
                }
                try {
                    // A 200 with an empty body makes body() null; the resulting exception is
                    // caught below and reported with code 0.
                    String jsonStr = response.body().toString();
                    String urls = call.request().url().toString();
                    LogUtil.d("X_V720_TAG_http", "Url:" + urls + ",请求结果 ： " + jsonStr);
                    LogUtil.i("X_V720_TAG_http", "send:  " + call.request().toString() + " -  " + call.request().body());
                    LogUtil.i("X_V720_TAG_http", "response:  " + jsonStr);
                    JSONObject object = new JSONObject(jsonStr);
                    // A body without a code key falls through with neither callback invoked.
                    if (object.has("code")) {
                        int code = object.getInt("code");
                        if (code == 200) {
                            // The whole body, not only its data part, is mapped onto clazz, so
                            // clazz must mirror the envelope, for example with code, data and
                            // message fields.
                            Object obj = new Gson().fromJson(jsonStr, clazz);
                            // For the online-status endpoint, the devicesCode query parameter is
                            // written into the bean's message, so the callback can tell which
                            // device a reply belongs to.
                            if (urls.contains("api/ApiMqtt/mqttIsOnline")){
                                if (obj instanceof CommonBean) {
                                    String deviceCode=call.request().url().queryParameter("devicesCode");
                                    ((CommonBean) obj).setMessage(deviceCode);
                                }
                            }
                            if (callback != null) {
                                Message message = new Message();
                                message.what = post_type;
                                message.obj = obj;
                                // Exceptions from onHttpSuccess are caught here so the outer catch
                                // does not turn them into a second, error callback.
                                try {
                                    callback.onHttpSuccess(reqType, message);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            // Prefers message over msg and falls back to an empty string when
                            // neither key is present.
                            String msg = object.has("msg") ? object.getString("msg") : "";
                            String message = object.has("message") ? object.getString("message") : msg;
                            callback.onHttpError(reqType, message, object.getInt("code"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onHttpError(reqType, e.getMessage(), 0);
                    }
                    LogUtil.i("tag", "callback:  " + e.getMessage());
                }
            }
        });
    }

    /**
     * reqType is passed back unchanged so one implementation can serve several requests; code is
     * always an Integer here: the HTTP status, the JSON code or 0.
     */
    public interface OnHttpCallback {

        void onHttpSuccess(int reqType, Message message);

        void onHttpError(int reqType, String msg, Object code);

    }
}
