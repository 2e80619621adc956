/*
 * Stand-in for the Alipay SDK's PayTask (not served by any registry). There is no Alipay app or
 * service here, so every payment ends unpaid: resultStatus 4000 (payment failed), as the SDK
 * reports when it can't pay.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * Answers at once with the failed result, whatever the order string.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "Alipay is not available");
        return result;
    }
}
