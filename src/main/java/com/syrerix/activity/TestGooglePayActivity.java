/*
 * Exercises the SyrerixGooglePay singleton with one subscription product, "test7". initView
 * registers this activity as both purchase and product listener, queries the product's details at
 * once, and wires buttons to buy it, re-query its details and list past subscription purchases.
 * Results come back through the two listener callbacks, which move onto the UI thread before
 * logging. For purchases, the callback also turns the result code into a toast and, on success,
 * opens the cloud order screen.
 */
package com.syrerix.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.common.util.SyrerixGooglePay;
import com.syrerix.v720.R;

import java.util.List;
import java.util.TimerTask;

public class TestGooglePayActivity extends BaseActivity implements SyrerixGooglePay.SyrerixGooglePayListener, SyrerixGooglePay.SyrerixGoogleProductListener {

    @Override
    public int getLayoutRes() {
        return R.layout.activity_test_google_pay;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        // This activity is passed as both purchase and product listener; the queries and the pay
        // call below report back through those two callbacks.
        SyrerixGooglePay.getInstance().register(this, this, this);

        queryGoogleProductPrice();

        findViewById(R.id.btnGoPay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                // Same product id and type as queryGoogleProductPrice, so the purchase targets the
                // product whose details are queried.
                jsonObject.put("productId", "test7");  // 商品编号
                jsonObject.put("productType", "subs");    // subs: 订阅
                jsonObject.put("developerPayload", "");
                jsonObject.put("offerIdToken", "");

                SyrerixGooglePay.getInstance().pay(jsonObject);
            }
        });

        findViewById(R.id.btnGetParams).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryGoogleProductPrice();
            }
        });

        findViewById(R.id.btnGetParams).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryGoogleProductPrice();
            }
        });

        findViewById(R.id.btnGetHistoryParams).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the product type is given, so the history query covers subscriptions rather
                // than one product id.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("productType", "subs");
                SyrerixGooglePay.getInstance().queryPurchases(jsonObject);
            }
        });
    }

    private void queryGoogleProductPrice() {
        // Builds a one-entry array; if building the entry throws, the array is still sent, but
        // empty.
        JSONArray subsProductIds = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("productId", "test7");
            jsonObject.put("productType", "subs"); // subs: 订阅

            subsProductIds.add(jsonObject);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        //查询商品列表
        SyrerixGooglePay.getInstance().querySkuDetails(subsProductIds);
    }

    @Override
    public void onClick(View view, int position) {

    }

    /**
     * 商品更新回调
     * @param code code
     * @param result result
     */
    @Override
    public void onGoogleProductUpdated(int code, Object result) {
        // runOnUiThread accepts the TimerTask because it is a Runnable; nothing schedules it as a
        // timer.
        runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                if(result != null) {
                    Log.i("SyrerixGooglePay", "onPurchasesUpdated result: "+result.toString());
                    // Only code 368 treats the result as a List; any other non-null result is only
                    // logged.
                    if (code == 368) {
                        List list = (List) result;
                    }
                } else {
                    Log.i("SyrerixGooglePay", "onPurchasesUpdated result: is null");
                }
            }
        });
    }

    /**
     * 点击购买回调
     * @param result result
     */
    @Override
    public void onPurchasesUpdated(JSONObject result) {
        runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                // The loading indicator is hidden first for every code, including codes that no
                // case matches.
                hideLoading();
                // getIntValue yields 0 when "code" is missing, which matches no case, so such
                // results are only logged; 361 to 364 share one failure toast, 365 has its own
                // message, and 360 is success.
                switch (result.getIntValue("code")) {
                    case 361:
                    case 362:
                    case 363:
                    case 364: {
                        showToast(getString(R.string.NAX_text_147));
                    }
                    break;
                    case 365: {
                        showToast(getString(R.string.NAX_text_483));
                    }
                    break;
                    case 360: {
                        // 支付成功
                        showToast(getString(R.string.NAX_text_148));
                        // On success the cloud order screen opens on top of this one; this
                        // activity is not finished.
                        startActivity(new Intent(mContext, CloudOrderActivity.class));
                    }
                    break;
                }

                Log.i(SyrerixGooglePay.class.getSimpleName(), "onPurchasesUpdated result: "+result.toString());
            }
        });
    }
}
