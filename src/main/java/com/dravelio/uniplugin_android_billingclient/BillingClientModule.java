/*
 * Bridges Google Play Billing to uni-app script code, converting each billing result into fastjson
 * objects that always carry responseCode and debugMessage. The script must call initialize first,
 * which builds the single BillingClient that every other exposed method uses, and then
 * startConnection before querying or buying. queryProductDetailsAsync caches the returned
 * ProductDetails in mProducts, and launchBillingFlow looks them up there by product id, so a
 * product must be queried before a flow is launched for it. Purchase results from a launched flow
 * do not come back through launchBillingFlow's callback but through the global "purchasesUpdated"
 * event, fed by the listener registered at initialization.
 */
package com.dravelio.uniplugin_android_billingclient;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AccountIdentifiers;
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
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Module exposed to script through UniJSMethod; the methods that return a value to the script
 * (isReady, getConnectionState, isFeatureSupported) are all marked uiThread = false.
 */
public class BillingClientModule extends UniModule {
    /**
     * Set only in initialize, from the uni instance context, and then handed to the BillingClient
     * builder.
     */
    private Context mContext;
    /**
     * Stays null until initialize runs with a non-null mUniSDKInstance; every other exposed method
     * dereferences it without a check.
     */
    private BillingClient billingClient;
    // 产品列表
    private ArrayList<ProductDetails> mProducts = new ArrayList<>();

    /**
     * Registered on the client in initialize, so it receives the outcome of flows started by
     * launchBillingFlow. Each branch fires the same global event, and the payload holds a
     * "purchases" array only when the response code is OK.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        JSONObject params = new JSONObject();
        params.put("responseCode", billingResult.getResponseCode());
        params.put("debugMessage", billingResult.getDebugMessage());
        // Non-OK results, such as a cancelled purchase, are sent with only the code and message
        // and no purchases key.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

            mUniSDKInstance.fireGlobalEventCallback("purchasesUpdated", params);
        } else {
            // An OK result with a null list still gets an empty purchases array, so the script can
            // read the key whenever the code is OK.
            if (purchases == null) {
                params.put("purchases", new JSONArray());

                mUniSDKInstance.fireGlobalEventCallback("purchasesUpdated", params);
            } else {
                // 处理购买
                JSONArray purchasesArray = handlePurchases(purchases);
                params.put("purchases", purchasesArray);

                mUniSDKInstance.fireGlobalEventCallback("purchasesUpdated", params);
            }
        }
    };

    /**
     * Flattens one pricing phase into JSON; priceAmountMicros is the price times one million, so a
     * price of 4.99 arrives as 4990000 and must be divided by 1000000 for display.
     */
    private static JSONObject getJsonObject(ProductDetails.PricingPhase pricingPhase) {
        JSONObject pricingPhaseObject = new JSONObject();
        pricingPhaseObject.put("billingCycleCount", pricingPhase.getBillingCycleCount());
        pricingPhaseObject.put("billingPeriod", pricingPhase.getBillingPeriod());
        pricingPhaseObject.put("formattedPrice", pricingPhase.getFormattedPrice());
        pricingPhaseObject.put("priceAmountMicros", pricingPhase.getPriceAmountMicros());
        pricingPhaseObject.put("priceCurrencyCode", pricingPhase.getPriceCurrencyCode());
        pricingPhaseObject.put("recurrenceMode", pricingPhase.getRecurrenceMode());
        return pricingPhaseObject;
    }

    /**
     * Shared by the update listener and queryPurchasesAsync, so both deliver purchases in the same
     * shape; produces one object per purchase in input order, and an empty list yields an empty
     * array.
     */
    private JSONArray handlePurchases(List<Purchase> purchases) {
        JSONArray purchasesArray = new JSONArray();
        for (Purchase purchase : purchases) {
            JSONObject purchasesObject = new JSONObject();

            JSONObject accountIdentifiersObject = new JSONObject();
            AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
            // accountIdentifiers is always present as an object, left empty when the purchase has
            // none, so the script can read its fields without first checking the parent.
            if (identifiers != null) {
                accountIdentifiersObject.put("obfuscatedAccountId", identifiers.getObfuscatedAccountId());
                accountIdentifiersObject.put("obfuscatedProfileId", identifiers.getObfuscatedProfileId());
            }
            JSONObject pendingPurchaseUpdateObject = new JSONObject();
            Purchase.PendingPurchaseUpdate pendingPurchaseUpdate = purchase.getPendingPurchaseUpdate();
            // Same rule as accountIdentifiers: an empty object stands for a purchase with no
            // pending update.
            if (pendingPurchaseUpdate != null) {
                pendingPurchaseUpdateObject.put("purchaseToken", pendingPurchaseUpdate.getPurchaseToken());
                pendingPurchaseUpdateObject.put("products", pendingPurchaseUpdate.getProducts());
            }

            purchasesObject.put("purchaseTime", purchase.getPurchaseTime());
            purchasesObject.put("purchaseState", purchase.getPurchaseState());
            purchasesObject.put("purchaseToken", purchase.getPurchaseToken());
            purchasesObject.put("originalJson", purchase.getOriginalJson());
            purchasesObject.put("developerPayload", purchase.getDeveloperPayload());
            purchasesObject.put("orderId", purchase.getOrderId());
            purchasesObject.put("packageName", purchase.getPackageName());
            // products is the list of product id strings, serialized by fastjson as a JSON array.
            purchasesObject.put("products", purchase.getProducts());
            purchasesObject.put("quantity", purchase.getQuantity());
            purchasesObject.put("signature", purchase.getSignature());
            purchasesObject.put("isAcknowledged", purchase.isAcknowledged());
            purchasesObject.put("isAutoRenewing", purchase.isAutoRenewing());
            purchasesObject.put("accountIdentifiers", accountIdentifiersObject);
            purchasesObject.put("pendingPurchaseUpdate", pendingPurchaseUpdateObject);
            purchasesArray.add(purchasesObject);
        }
        // Writes the full converted purchase list, tokens and signatures included, to standard
        // output.
        System.out.println("###########################");
        System.out.println(purchasesArray);
        return purchasesArray;
    }

    /**
     * Must run before any other method; when mUniSDKInstance is null nothing happens and
     * billingClient stays null.
     */
    @UniJSMethod(uiThread = true)
    public void initialize(JSONObject settings) {
        if (mUniSDKInstance != null) {
            mContext = mUniSDKInstance.getContext();
            PendingPurchasesParams.Builder builder = PendingPurchasesParams.newBuilder();
            // A null settings object, or a flag value fastjson cannot cast to boolean, throws
            // here; the exception is swallowed and any flag applied before the throw stays set,
            // e.g. enablePrepaidPlans true followed by an unreadable enableOneTimeProducts leaves
            // only prepaid plans enabled.
            try {
                // A missing key leaves the option off; only an explicit true value enables it.
                if (settings.containsKey("enablePrepaidPlans")) {
                    if (settings.getBoolean("enablePrepaidPlans")) {
                        builder.enablePrepaidPlans();
                    }
                }
                if (settings.containsKey("enableOneTimeProducts")) {
                    if (settings.getBoolean("enableOneTimeProducts")) {
                        builder.enableOneTimeProducts();
                    }
                }
            } catch (Exception e) {
            }

            // Pending-purchase params are always passed, even when no flag was set and the builder
            // is empty.
            billingClient = BillingClient
                    .newBuilder(mContext)
                    .enablePendingPurchases(builder.build())
                    .setListener(purchasesUpdatedListener).build();
        }
    }

    /**
     * Each array element becomes one query entry; productId and productType are set only when
     * present and non-null, and no other keys are read.
     */
    @UniJSMethod(uiThread = true)
    public void queryProductDetailsAsync(JSONArray products, UniJSCallback callback) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (int i = 0; i < products.size(); i++) {
            JSONObject productJson = products.getJSONObject(i);

            QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();

            if (productJson.containsKey("productId") && productJson.getString("productId") != null) {
                productBuilder.setProductId(productJson.getString("productId"));
            }

            if (productJson.containsKey("productType") && productJson.getString("productType") != null) {
                productBuilder.setProductType(productJson.getString("productType"));
            }
            productList.add(productBuilder.build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // The response arrives asynchronously; on OK the results are merged into mProducts before
        // being converted, so launchBillingFlow can find them afterwards.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            JSONObject params = new JSONObject();

            params.put("responseCode", billingResult.getResponseCode());
            params.put("debugMessage", billingResult.getDebugMessage());

            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // Handle any other error codes.
                if (callback != null) {
                    callback.invoke(params);
                }
            } else {
                JSONArray productDetailsArray = new JSONArray();

                Log.d("productDetails", productDetailsList.toString());
                // Merges by product id, replacing an existing entry or appending a new one, so the
                // cache keeps at most one entry per id; e.g. a cache of [A, B] and a result of
                // [B', C] becomes [A, B', C].
                for (ProductDetails productDetails : productDetailsList) {
                    boolean has = false;
                    for (int i = 0; i < mProducts.size(); i++) {
                        ProductDetails productDetailedFromList = mProducts.get(i);

                        if (productDetails.getProductId().equals(productDetailedFromList.getProductId())) {
                            // 存在就更新列表
                            mProducts.set(i, productDetails);
                            has = true;
                        }
                    }
                    if (!has) {
                        // 不存在就添加到产品列表
                        mProducts.add(productDetails);
                    }

                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();

                    // Left as an empty object for products without a one-time offer, such as
                    // subscriptions.
                    JSONObject oneTimePurchaseOfferDetailsObject = new JSONObject();
                    if (oneTimePurchaseOfferDetails != null) {
                        oneTimePurchaseOfferDetailsObject.put("formattedPrice", oneTimePurchaseOfferDetails.getFormattedPrice());
                        oneTimePurchaseOfferDetailsObject.put("priceAmountMicros", oneTimePurchaseOfferDetails.getPriceAmountMicros());
                        oneTimePurchaseOfferDetailsObject.put("priceCurrencyCode", oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                    }

                    JSONObject productDetailsObject = new JSONObject();
                    productDetailsObject.put("productId", productDetails.getProductId());
                    productDetailsObject.put("description", productDetails.getDescription());
                    productDetailsObject.put("name", productDetails.getName());
                    productDetailsObject.put("productType", productDetails.getProductType());
                    productDetailsObject.put("title", productDetails.getTitle());
                    productDetailsObject.put("oneTimePurchaseOfferDetails", oneTimePurchaseOfferDetailsObject);

                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
                    // Stays an empty array for products without subscription offers, so the key is
                    // always present.
                    final JSONArray subscriptionOfferDetailsArray = new JSONArray();

                    if (subscriptionOfferDetailsList != null) {
                        for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : subscriptionOfferDetailsList) {
                            ProductDetails.PricingPhases pricingPhases = subscriptionOfferDetails.getPricingPhases();
                            final JSONArray pricingPhaseListArray = new JSONArray();

                            // A missing PricingPhases object leaves this offer with an empty
                            // pricingPhases array.
                            if (pricingPhases != null) {
                                List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();

                                for (ProductDetails.PricingPhase pricingPhase : pricingPhaseList) {
                                    JSONObject pricingPhaseObject = getJsonObject(pricingPhase);
                                    pricingPhaseListArray.add(pricingPhaseObject);
                                }
                            }

                            // Empty object when the offer is not an installment plan.
                            JSONObject installmentPlanDetailsObject = new JSONObject();
                            ProductDetails.InstallmentPlanDetails installmentPlanDetails = subscriptionOfferDetails.getInstallmentPlanDetails();
                            if (installmentPlanDetails != null) {
                                installmentPlanDetailsObject.put("installmentPlanCommitmentPaymentsCount", installmentPlanDetails.getInstallmentPlanCommitmentPaymentsCount());
                                installmentPlanDetailsObject.put("subsequentInstallmentPlanCommitmentPaymentsCount", installmentPlanDetails.getSubsequentInstallmentPlanCommitmentPaymentsCount());
                            }

                            JSONObject subscriptionOfferDetailsObject = new JSONObject();
                            subscriptionOfferDetailsObject.put("basePlanId", subscriptionOfferDetails.getBasePlanId());
                            subscriptionOfferDetailsObject.put("installmentPlanDetails", installmentPlanDetailsObject);
                            // This offerToken is the value the script passes back to
                            // launchBillingFlow to choose a specific subscription offer.
                            subscriptionOfferDetailsObject.put("offerToken", subscriptionOfferDetails.getOfferToken());
                            subscriptionOfferDetailsObject.put("offerTags", subscriptionOfferDetails.getOfferTags());
                            subscriptionOfferDetailsObject.put("pricingPhases", pricingPhaseListArray);

                            subscriptionOfferDetailsArray.add(subscriptionOfferDetailsObject);
                        }
                    }

                    productDetailsObject.put("subscriptionOfferDetails", subscriptionOfferDetailsArray);
                    productDetailsArray.add(productDetailsObject);
                }

                // On OK the productDetails key is always present, possibly as an empty array when
                // no requested id matched.
                params.put("productDetails", productDetailsArray);
                if (callback != null) {
                    // Prints the whole response to standard output before it is handed to the
                    // callback.
                    System.out.println("#@@@@@@@");
                    System.out.println(params);

                    callback.invoke(params);
                }
            }
        });

    }

    /**
     * productType is the only setting read and is applied only when present and non-null; the
     * result is delivered through handlePurchases in the same shape as the purchasesUpdated event.
     */
    @UniJSMethod(uiThread = true)
    public void queryPurchasesAsync(JSONObject settings, UniJSCallback callback) {
        QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder();

        if (settings.containsKey("productType") && settings.getString("productType") != null) {
            builder.setProductType(settings.getString("productType"));
        }
        QueryPurchasesParams queryPurchasesParams = builder.build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
            JSONObject params = new JSONObject();
            params.put("responseCode", billingResult.getResponseCode());
            params.put("debugMessage", billingResult.getDebugMessage());

            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // Handle any other error codes.
                if (callback != null) {
                    callback.invoke(params);
                }
            } else {
                // Logs the raw purchase list at debug level before conversion.
                Log.d("purchases", purchases.toString());
                JSONArray purchasesArray = handlePurchases(purchases);
                System.out.println(purchasesArray);
                params.put("purchases", purchasesArray);

                if (callback != null) {
                    callback.invoke(params);
                }
            }
        });
    }

    /**
     * Requires initialize to have run. fishedCallback receives the setup result, while
     * disconnectedCallback receives true each time the service connection drops; both callbacks
     * are optional.
     */
    @UniJSMethod(uiThread = true)
    public void startConnection(UniJSCallback fishedCallback, UniJSCallback disconnectedCallback) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                JSONObject params = new JSONObject();
                params.put("responseCode", billingResult.getResponseCode());
                params.put("debugMessage", billingResult.getDebugMessage());

                if (fishedCallback != null) {
                    fishedCallback.invoke(params);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (disconnectedCallback != null) {
                    disconnectedCallback.invoke(true);
                }
            }
        });
    }

    /**
     * Closes the client connection; the client object itself is kept, so startConnection is the
     * call that reconnects it.
     */
    @UniJSMethod(uiThread = false)
    public void endConnection() {
        billingClient.endConnection();
    }

    /**
     * Each array element becomes one ProductDetailsParams; offerToken selects a subscription
     * offer, and the ProductDetails object is taken from the mProducts cache, matched on
     * productDetail.productId.
     */
    @UniJSMethod(uiThread = true)
    public void launchBillingFlow(JSONArray products, UniJSCallback callback) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();

        for (int i = 0; i < products.size(); i++) {
            JSONObject productJson = products.getJSONObject(i);

            BillingFlowParams.ProductDetailsParams.Builder detailBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
            if (productJson.containsKey("offerToken") && productJson.getString("offerToken") != null) {
                detailBuilder.setOfferToken(productJson.getString("offerToken"));
            }

            // 先查询数据;
            if (productJson.containsKey("productDetail") && productJson.getJSONObject("productDetail") != null) {
                String productId = productJson.getJSONObject("productDetail").getString("productId");

                // The whole cache is scanned; when no cached product matches the id,
                // setProductDetails is never called for this entry.
                for (ProductDetails productDetails : mProducts
                ) {
                    if (productDetails.getProductId().equals(productId)) {
                        detailBuilder.setProductDetails(productDetails);
                    }
                }

            }
            productDetailsParams.add(detailBuilder.build());
        }
        // Launch the billing flow
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .build();

        // Exceptions raised inside this block, for example when the context is not an Activity,
        // are only logged, and the callback is not invoked.
        try {
            JSONObject params = new JSONObject();
            if (mUniSDKInstance.getContext() != null) {

                Activity activity = (Activity) mUniSDKInstance.getContext();
                // Returns at once with whether the flow could be launched; the purchase outcome
                // arrives later as the purchasesUpdated event.
                BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

                params.put("responseCode", billingResult.getResponseCode());
                params.put("debugMessage", billingResult.getDebugMessage());
            } else {
                // Here responseCode is a string, while every other path puts the integer code from
                // BillingResult, so the script must handle both types.
                params.put("responseCode", "error");
                params.put("debugMessage", "Can't get Uni sdk instance context");
            }
            if (callback != null) {
                callback.invoke(params);
            }

        } catch (Exception e) {
            Log.e("launchBillingFlow", e.toString());
        }
    }

    /**
     * Reports whether the client is connected and ready for requests.
     */
    @UniJSMethod(uiThread = false)
    public boolean isReady() {
        return billingClient.isReady();
    }


    /**
     * Consumes a purchase by its token; the token is set only when present and non-null, and the
     * callback echoes the token the client reports together with the result.
     */
    @UniJSMethod(uiThread = true)
    public void consumeAsync(JSONObject settings, UniJSCallback callback) {
        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        if (settings.containsKey("purchaseToken") && settings.getString("purchaseToken") != null) {
            builder.setPurchaseToken(settings.getString("purchaseToken"));
        }
        ConsumeParams consumeParams = builder.build();
        ConsumeResponseListener listener = (billingResult, purchaseToken) -> {

            JSONObject params = new JSONObject();
            params.put("responseCode", billingResult.getResponseCode());
            params.put("debugMessage", billingResult.getDebugMessage());
            params.put("purchaseToken", purchaseToken);

            if (callback != null) {
                callback.invoke(params);
            }

        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Acknowledges a purchase by its token, read the same way as in consumeAsync; the callback
     * receives only the response code and message.
     */
    @UniJSMethod(uiThread = true)
    public void acknowledgePurchase(JSONObject settings, UniJSCallback callback) {
        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        if (settings.containsKey("purchaseToken") && settings.getString("purchaseToken") != null) {
            builder.setPurchaseToken(settings.getString("purchaseToken"));
        }
        AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
        AcknowledgePurchaseResponseListener listener = billingResult -> {

            JSONObject params = new JSONObject();
            params.put("responseCode", billingResult.getResponseCode());
            params.put("debugMessage", billingResult.getDebugMessage());

            if (callback != null) {
                callback.invoke(params);
            }

        };
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Returns the raw integer connection-state constant from BillingClient without conversion.
     */
    @UniJSMethod(uiThread = false)
    public int getConnectionState() {
        return billingClient.getConnectionState();
    }

    /**
     * feature is passed through unchanged as a BillingClient feature type string; the result is
     * built and returned synchronously rather than through a callback.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject isFeatureSupported(String feature) {
        BillingResult billingResult = billingClient.isFeatureSupported(feature);
        JSONObject params = new JSONObject();
        params.put("debugMessage", billingResult.getDebugMessage());
        params.put("responseCode", billingResult.getResponseCode());

        return params;
    }


}
