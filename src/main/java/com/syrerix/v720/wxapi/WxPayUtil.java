package com.syrerix.v720.wxapi;

import android.app.Activity;

import com.google.gson.Gson;
import com.syrerix.bean.AnyEventType;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Hands the server's WeChat payment parameters to the WeChat app. When WeChat can't take the
 * request, the pay-failed event (372) is posted at once.
 */
public class WxPayUtil {
    public static final int PAY_SUCCESS = 371;
    public static final int PAY_FAIL = 372;

    /**
     * data holds appid, partnerid, prepayid, package, noncestr, timestamp and sign, as a JSON text
     * or as the object Gson read from the reply.
     */
    public static void pay(Activity activity, Object data) {
        try {
            JSONObject json = new JSONObject(data instanceof String ? (String) data : new Gson().toJson(data));
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.packageValue = json.getString("package");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
            IWXAPI api = WXAPIFactory.createWXAPI(activity, req.appId);
            api.registerApp(req.appId);
            if (!api.sendReq(req)) {
                EventBus.getDefault().post(new AnyEventType("wx_pay", 0, PAY_FAIL, "not sent"));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new AnyEventType("wx_pay", 0, PAY_FAIL, String.valueOf(e.getMessage())));
        }
    }
}
