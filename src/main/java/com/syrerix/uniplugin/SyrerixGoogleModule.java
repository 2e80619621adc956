/*
 * Bridges the Play Billing library to JS: querySkuDetails fetches product details for a list of
 * ids, pay starts a purchase flow for one product, and queryOldOrder acknowledges and consumes
 * purchases the store already holds. Each entry point first calls initContext, which builds a
 * single BillingClient wired to purchasesUpdatedListener. When that client is not ready, the work
 * is deferred into a startConnection callback. Purchase outcomes arrive asynchronously in
 * purchasesUpdatedListener, which reports to the callback saved by the latest pay call and then
 * acknowledges and consumes each completed purchase. Codes sent to JS mix module values (1
 * success, 2 cancelled, 3 consumed, 4 consume error) with raw billing response codes.
 */
package com.syrerix.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.facebook.common.internal.ImmutableList;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.List;

public class SyrerixGoogleModule extends UniModule {

    private static final String TAG = "jsLog";
    /**
     * Refreshed on every initContext call. launchBillingFlow casts it to Activity.
     */
    private Context context;
    /**
     * Built once and reused. Its purchase listener and context are fixed at build time.
     */
    private BillingClient mBillingclient;

    /**
     * Shared accumulator: the per-id detail listeners append to it, and querySkuDetailsList clears
     * it and then sends it, so overlapping list queries write into the same array.
     */
    JSONArray jsonArray = new JSONArray();

    /**
     * Reconnect attempts made by retryBillingServiceConnection. It is reset to 0 only when one of
     * those retries succeeds.
     */
    int retryCount = 0;
    /**
     * Replaced by each pay call. Every purchase, consume and error report goes to it, so a newer
     * pay redirects reports from an earlier purchase still in flight.
     */
    UniJSCallback jsCallbackPay;
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            billingResult.getDebugMessage();

            // A non-empty list is reported only when the result is OK. Purchases in any state
            // other than PURCHASED are neither reported nor consumed.
            if (purchases != null && purchases.size() > 0) {
                Log.w(TAG, "Google  pay---" + "111111111---" + purchases.size());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        if (purchase != null&&purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {

                            if (jsCallbackPay != null) {
                                JSONObject jsCallback = new JSONObject();
                                jsCallback.put("code", 1);
                                jsCallback.put("msg", "success");
                                jsCallback.put("data",purchase);
                                // Kept alive because consumePurchase later reports code 3 or 4
                                // through this same callback.
                                jsCallbackPay.invokeAndKeepAlive(jsCallback);
                            }

                            // Acknowledge first, then consume. Both return at once and finish
                            // asynchronously.
                            acknowledged(purchase);
                            consumePurchase(purchase);
                        }
                    }
                }
            } else {
                // With no purchases, only USER_CANCELED and ITEM_ALREADY_OWNED reach JS. Any other
                // code is logged and the JS callback is left waiting.
                Log.w(TAG, "Google  pay---" + "111111111---" + "code" + "" + billingResult.getResponseCode());
                int responseCode=billingResult.getResponseCode();
                if (responseCode==BillingClient.BillingResponseCode.USER_CANCELED) {
                    //用户已取消订单，返回 2
                    if (jsCallbackPay != null) {
                        com.alibaba.fastjson.JSONObject jsCallback = new com.alibaba.fastjson.JSONObject();
                        jsCallback.put("code", 2);
                        jsCallback.put("msg", "failure");
                        // Plain invoke, unlike the success path's keep-alive call, so this is the
                        // last report this callback receives.
                        jsCallbackPay.invoke(jsCallback);
                    }
                } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    if (jsCallbackPay != null) {
                        com.alibaba.fastjson.JSONObject jsCallback = new com.alibaba.fastjson.JSONObject();
                        // Sends the raw billing response code, not one of the module's own codes.
                        jsCallback.put("code", billingResult.getResponseCode());
                        jsCallback.put("msg", "failure");
                        jsCallbackPay.invoke(jsCallback);
                    }
                }


            }

        }

    };


    //查询商品
    //productIdList[] //商品id
    @UniJSMethod(uiThread = true)
    public void querySkuDetails(JSONArray productIdList, UniJSCallback jsCallback) {
        Log.w(TAG, "Google  pay---" + productIdList);
        Log.w(TAG, "Google  pay---" + jsCallback);
        // Ensures the client exists, so the ready check can only fail on isReady.
        initContext();
        // Queries at once when connected. Otherwise it queries after a successful setup, and a
        // failed setup is not reported to JS.
        if (mBillingclient != null && mBillingclient.isReady()) {
            querySkuDetailsList(productIdList, jsCallback);
        } else {
            Log.w(TAG, "Google  pay---" + "3333333333");

            mBillingclient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect hands over to the bounded reconnect with empty product values.
                    // A successful reconnect runs querySkuDetailsAsync, not querySkuDetailsList.
                    retryBillingServiceConnection("", "", jsCallback);
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        querySkuDetailsList(productIdList, jsCallback);
                    }
                }


            });
        }
    }


    //item 商品
    /**
     * product
     *     productId :string
     *     productType :string //商品类型  Enum（ subs：订阅，inapp：一次性消耗品）
     */
    @UniJSMethod(uiThread = true)
    public void pay(JSONObject item, UniJSCallback jsCallback) {
        initContext();
        // Stored before any connection work, so connection, query and purchase results for this
        // call can reach JS.
        jsCallbackPay = jsCallback;
        // A missing productId becomes an empty string and a missing productType stays null, which
        // querySkuDetailsAsync treats as SUBS. For example, {"productId":"a"} is queried as a
        // subscription.
        String productId = "";
        if (item.containsKey("productId")) {
            productId = item.getString("productId");
        }
        String productType = null;
        if (item.containsKey("productType")) {
            productType = item.getString("productType");
        }
        if (mBillingclient != null && mBillingclient.isReady()) {
            querySkuDetailsAsync(productId, productType);
        } else {
            Log.w(TAG, "Google  pay---" + "3333333333" + jsCallback);

            // Effectively final copies, so the anonymous listener can capture them.
            String finalProductId = productId;
            String finalProductType = productType;
            mBillingclient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingServiceDisconnected() {
                    // Passes the product along, so a successful reconnect resumes this same
                    // purchase.
                    retryBillingServiceConnection(finalProductId, finalProductType, jsCallback);
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.w(TAG, "Google  pay---" + "0000000000000");
                        querySkuDetailsAsync(finalProductId, finalProductType);
                    }
                }


            });
        }
    }


    /**
     * 查询旧订单
     */
    @UniJSMethod(uiThread = true)
    public void queryOldOrder(JSONObject params, UniJSCallback jsCallback) {
        initContext();

        // Defaults to subscriptions when params is null or has no productType.
        String productType = BillingClient.ProductType.SUBS;
        if (params != null && params.containsKey("productType")) {
            productType = params.getString("productType");
        }
        Log.w(TAG, "Google  pay--- " + "productType" + productType);

        if (mBillingclient != null && mBillingclient.isReady()) {
            queryOldOrderAsync(productType, jsCallback);
        } else {
            String finalProductType = productType;
            mBillingclient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        queryOldOrderAsync(finalProductType, jsCallback);

                    }
                }

                // Disconnects are ignored here: there is no retry and JS is not called.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }

    }


    /**
     * Runs at every entry point. The context is refreshed each time, but the client is built only
     * on the first call.
     */
    void initContext() {
        context = mUniSDKInstance.getContext();
        // Pending purchases are enabled for one-time products. These params are rebuilt on every
        // call but only used when the client is first built.
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        if (mBillingclient == null) {
            mBillingclient = BillingClient
                    .newBuilder(context)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(params)
                    .build();
        }
    }

    /**
     * Global cap shared by all callers. For example, three disconnects in a row leave retryCount
     * at 3, after which every retry returns immediately until a retry's setup succeeds.
     */
    void retryBillingServiceConnection(String productId, String productType, UniJSCallback jsCallback) {

        if (retryCount >= 3) {
            return;
        }
        retryCount++;
        try {
            mBillingclient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    retryBillingServiceConnection(productId, productType, jsCallback);
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        retryCount = 0;
                        // A successful reconnect continues the pay path for the product it was
                        // given.
                        querySkuDetailsAsync(productId, productType);
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Looks up one product and starts the purchase flow for each returned entry whose id matches.
     * A null list or non-OK result sends the raw code to jsCallbackPay, while an OK result with no
     * match reports nothing.
     */
    void querySkuDetailsAsync(String productId, String productType) {

        Log.w(TAG, "Google  pay---" + "4444444444444" + productId);

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(productType==null?BillingClient.ProductType.SUBS:productType)
                                        .build()))
                .build();
        mBillingclient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                Log.w(TAG, "Google  pay---" + "55555555555555   " + billingResult.getResponseCode() + productDetailsList);
                // Both checks are needed: the list is only iterated when the result is OK and the
                // list is non-null.
                if (productDetailsList != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails details : productDetailsList) {
                        // A product can come back with a different id than requested, and only
                        // exact matches start a flow.
                        if (productId.equals(details.getProductId())) {
                            launchBillingFlow(details);
                        }
                    }
                } else {
                    if (jsCallbackPay != null) {
                        com.alibaba.fastjson.JSONObject jsCallback = new com.alibaba.fastjson.JSONObject();
                        jsCallback.put("code", billingResult.getResponseCode());
                        jsCallback.put("msg", "failure");
                        jsCallbackPay.invoke(jsCallback);
                    }
                }

            }
        });

    }


    /**
     * Single-id lookup, always of type SUBS. Matching details are appended to jsonArray
     * asynchronously, and failures are silent, so that id is simply absent from the list.
     */
    void querySkuDetails(String productId) {

        Log.w(TAG, "Google  pay---" + "productId" + productId);

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build()))
                .build();
        mBillingclient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

                if (productDetailsList != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails details : productDetailsList) {
                        if (productId.equals(details.getProductId())) {
                            jsonArray.add(details);
                        }
                    }
                }

            }
        });

    }


    /**
     * Starts the billing flow for one product. Only an immediate launch failure is reported here;
     * the purchase outcome arrives later in purchasesUpdatedListener.
     */
    void launchBillingFlow(ProductDetails details) {
        Log.w(TAG, "Google  pay---" + "666666666666666" + details);
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = details.getSubscriptionOfferDetails();
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details);
        // a one-time product (inapp) has no subscription offers, and so no offer token
        if (subscriptionOfferDetails != null) {
            // Subscriptions need an offer token, and the first offer returned is the one used.
            productDetailsParams.setOfferToken(subscriptionOfferDetails.get(0).getOfferToken());
            Log.w(TAG, "Google  pay---" + "777777777777777777" + subscriptionOfferDetails.get(0).getOfferToken());
        }

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        productDetailsParams.build()
                );
        // Requires the instance context to be an Activity; otherwise the cast throws a
        // ClassCastException.
        BillingResult billingResult = mBillingclient.launchBillingFlow((Activity) context, BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build());
        int code = billingResult.getResponseCode();
        if (code != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Google  pay---" + "88888888888" + jsCallbackPay);
            if (jsCallbackPay != null) {
                com.alibaba.fastjson.JSONObject jsCallback = new com.alibaba.fastjson.JSONObject();
                jsCallback.put("code", billingResult.getResponseCode());
                jsCallback.put("msg", "param invalid");
                // Kept alive so later reports on this callback are still delivered.
                jsCallbackPay.invokeAndKeepAlive(jsCallback);
            }
        }


    }


    /**
     * Used after a new purchase. It reports 4 only for ERROR; every other response code is
     * reported as 3 with "success".
     */
    public void consumePurchase(Purchase purchase) {
        if (mBillingclient != null && purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            String purchaseToken = purchase.getPurchaseToken();
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                        if (jsCallbackPay != null) {
                            com.alibaba.fastjson.JSONObject jsCallback = new com.alibaba.fastjson.JSONObject();
                            jsCallback.put("code", 4);
                            jsCallback.put("msg", "failure");
                            jsCallbackPay.invoke(jsCallback);
                        }
                    } else {
                        Log.i("TAG", "消费成功: ");
                        if (jsCallbackPay != null) {
                            com.alibaba.fastjson.JSONObject jsCallback = new com.alibaba.fastjson.JSONObject();
                            jsCallback.put("code", 3);
                            jsCallback.put("msg", "success");
                            jsCallbackPay.invoke(jsCallback);
                        }
                    }
                }
            };
            mBillingclient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * Used for existing purchases. It sends the raw response code to the given callback, with
     * "param invalid" for ERROR and "success" otherwise.
     */
    public void consumePurchase(Purchase purchase,UniJSCallback jsCallback) {
        if (mBillingclient != null && purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            String purchaseToken = purchase.getPurchaseToken();
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                        if (jsCallback != null) {
                            com.alibaba.fastjson.JSONObject jsCallbackData = new com.alibaba.fastjson.JSONObject();
                            jsCallbackData.put("code", billingResult.getResponseCode());
                            jsCallbackData.put("msg", "param invalid");
                            jsCallback.invoke(jsCallbackData);
                        }
                    } else {

                        if (jsCallback != null) {
                            com.alibaba.fastjson.JSONObject jsCallbackData = new com.alibaba.fastjson.JSONObject();
                            jsCallbackData.put("code", billingResult.getResponseCode());
                            jsCallbackData.put("msg", "success");
                            jsCallback.invoke(jsCallbackData);
                        }
                    }
                }
            };
            mBillingclient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * Acknowledges only completed purchases that are not yet acknowledged. The response is
     * ignored.
     */
    public void acknowledged(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingclient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    }
                });
            }

        }
    }

    /**
     * Fetches the store's current purchases of the given type, then acknowledges and consumes each
     * one, reporting through the given callback. A non-OK result is not reported.
     */
    public void queryOldOrderAsync(String productType, UniJSCallback jsCallback) {

        mBillingclient.queryPurchasesAsync(productType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(
                    BillingResult billingResult,
                    List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    UniLogUtils.d(TAG, "onQueryPurchasesResponse" + (purchases == null ? "null" : purchases.size()));
                    for (Purchase purchase : purchases) {
                        acknowledged(purchase);
                        consumePurchase(purchase, jsCallback);
                    }
                }
            }
        });

    }


    /**
     * Expects an array of objects that each carry "productId". A null array is answered with code
     * -1.
     */
    public void querySkuDetailsList(JSONArray productIdList, UniJSCallback jsCallback) {
        if (productIdList == null) {
            if (jsCallback != null) {
                com.alibaba.fastjson.JSONObject jsCallbackData = new com.alibaba.fastjson.JSONObject();
                jsCallbackData.put("code", -1);
                jsCallbackData.put("msg", "params invalid");
                jsCallback.invoke(jsCallbackData);
            }
            return;
        }
        // Clears results from any previous list query before the new lookups start filling it.
        jsonArray.clear();
        for (int i = 0; i < productIdList.size(); i++) {
            JSONObject jsonObject = productIdList.getJSONObject(i);
            String productId = jsonObject.getString("productId");

            Log.w(TAG, "Google  pay---" + "" + productId);

            // Each call only starts an asynchronous lookup; results land in jsonArray later.
            querySkuDetails(productId);

        }
        try {
            // 商品查询是异步的，等待结果写入 jsonArray
            Thread.sleep(500L);

            if (jsCallback != null) {
                com.alibaba.fastjson.JSONObject jsCallbackData = new com.alibaba.fastjson.JSONObject();
                jsCallbackData.put("code", 0);
                jsCallbackData.put("msg", "success");
                // Sends the shared array itself, which later lookups can still append to.
                jsCallbackData.put("list", jsonArray);
                jsCallback.invoke(jsCallbackData);
            }
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, and JS gets no callback.
            throw new RuntimeException(e);
        }
    }


}
