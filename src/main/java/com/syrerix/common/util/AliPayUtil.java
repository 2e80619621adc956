/*
 * Runs an Alipay payment on a new background thread and hands the parsed outcome back on the UI
 * thread through a single callback.
 */
package com.syrerix.common.util;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.syrerix.bean.AliPayResult;

import java.util.Map;

public class AliPayUtil {
    public interface AlipayCallback {
        void onAliPayResult(AliPayResult aliPayResult);
    }



    /**
     * 支付宝支付业务
     */
    public static void pay(final Activity activity, final String payInfo, AlipayCallback alipayCallback) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                // payV2 blocks until the payment finishes, so it runs on this worker thread rather
                // than the UI thread.
                Map<String, String> result = alipay.payV2(payInfo,true);
                activity.runOnUiThread(() -> alipayCallback.onAliPayResult(new AliPayResult(result)));
            }
        };
        // 异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
