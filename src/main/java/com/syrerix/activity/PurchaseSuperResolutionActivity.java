/*
 * Lets the user pick a paid package for a device, shows its price per day and billing cycle, and
 * pays for it through WeChat Pay, Alipay or Google Play. initView reads the device extra, and
 * initData sets up the presenters, registers Google Play billing outside China and asks the server
 * for packages. A type 310 reply goes to queryGoogleProductPrice, which either shows the list at
 * once (in China) or asks Google Play for prices; onGoogleProductUpdated then merges those prices
 * and upProductList fills the shared productList. The pay button leads through the agreement and
 * payment dialogs to reqPayment, and the 301/303/307 replies start the chosen SDK. Results come
 * back through onAliPayResult, onPurchasesUpdated or EventBus; a success opens the order screen
 * and closes this one, and the "adMode" preference is 1 while a payment is open and is reset to 0
 * in onDestroy.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.syrerix.adapter.CloudPackageAdapter;
import com.google.gson.Gson;
import com.syrerix.bean.AliPayResult;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CloudPackageBean;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.ReqProInfoBean;
import com.syrerix.bean.ReqProInfoConditionBean;
import com.syrerix.bean.WxPayResBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.AdapterClickSafeHelper;
import com.syrerix.common.util.AliPayUtil;
import com.syrerix.common.util.SyrerixGooglePay;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.SysLanguageHelper;
import com.syrerix.common.view.CustomClickableCloudSpan;
import com.syrerix.dialog.CloudAgreementDialog;
import com.syrerix.dialog.CloudPkgPaymentDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.presenter.PayPresenter;
import com.syrerix.presenter.SettingPresenter;
import com.syrerix.v720.R;
import com.syrerix.v720.wxapi.WxPayUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Acts as the listener for Google Play purchase results, Google product details and Alipay
 * results, and also gets presenter replies through onHttpSuccess and onHttpError.
 */
public class PurchaseSuperResolutionActivity extends BaseActivity implements SyrerixGooglePay.SyrerixGooglePayListener, SyrerixGooglePay.SyrerixGoogleProductListener, AliPayUtil.AlipayCallback {

    //协议链接文字颜色
    private static final int PROTOCOL_LINK_COLOR = 0xFF236EFF;

    /**
     * Shown before payment when the agreement checkbox is not ticked; confirming it ticks the box
     * and opens paymentDialog.
     */
    private CloudAgreementDialog agreementDialog;
    private CloudPkgPaymentDialog paymentDialog;
    private PayPresenter presenter;
    /**
     * Set from the payment dialog's choice just before reqPayment runs with the same value.
     */
    private String payType;
    private final SysLanguageHelper sysLanguageHelper = new SysLanguageHelper();
    private SettingPresenter settingPresenter;
    /**
     * May be null when the intent has no "device" extra; every use either checks for null or
     * substitutes "" for the device code.
     */
    private DeviceListBean.DeviceDataBean deviceBean;
    private DevicePresenter devicePresenter;
    private ImageView ivCheckbox;
    private TextView tvProtocol;
    private TextView tvTitle;
    private TextView tvAiSuperPayPrice;
    private TextView tvAiSuperPriceHint;
    private TextView tvAiSuperOriginalPrice;
    private TextView tvAiSuperPriceCycle;
    private TextView tvStoragePackageTips;
    private CloudPackageAdapter adapter;
    /**
     * Index into productList of the highlighted package; reqPayment and the type 307 reply both
     * read the product at this index.
     */
    private int selectPosition = 0;
    /**
     * Final and handed to the adapter, so it is only changed in place (clear and add) to keep the
     * adapter pointing at the same list.
     */
    private final List<CloudPackageBean.DataBean.PackageBean> productList = new ArrayList<>();
    /**
     * Kept as a field, so a device code set in an earlier getProductInfo call stays in the
     * condition.
     */
    private final ReqProInfoConditionBean conditionBean = new ReqProInfoConditionBean();
    /**
     * Google-backed packages that wait for Google Play prices; it is set only outside China, in
     * queryGoogleProductPrice.
     */
    private List<CloudPackageBean.DataBean.PackageBean> tempProductList;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_purchase_super_resolution;
    }

    @Override
    public void initView() {
        DeviceListBean.DeviceDataBean serializableExtra = (DeviceListBean.DeviceDataBean) getIntent()
                .getSerializableExtra("device");
        deviceBean = serializableExtra;
        // A device whose code begins with "62" gets a toast and the screen closes; the return
        // skips all view and dialog setup that follows.
        if (deviceBean != null && !TextUtils.isEmpty(deviceBean.getDevicesCode()) && deviceBean.getDevicesCode().startsWith("62")) {
            showToast(getString(R.string.index_devStore));
            finish();
            return;
        }
        setColorBar(com.welnolor.sdk.R.color.white);
        findViewById(R.id.iv_back).setOnClickListener(this);

        //顶部标题
        tvTitle = findViewById(R.id.tv_title);
        //同意协议文本
        tvProtocol = findViewById(R.id.tv_protocol);
        //阅读并同意协议的按钮
        ivCheckbox = findViewById(R.id.iv_checkbox);
        findViewById(R.id.ll_help_center).setOnClickListener(this);
        findViewById(R.id.iv_to_help_center).setOnClickListener(this);
        findViewById(R.id.tv_to_help_center).setOnClickListener(this);
        ivCheckbox.setOnClickListener(this);
        tvAiSuperOriginalPrice = findViewById(R.id.tvAiSuperOriginalPrice);
        tvAiSuperPayPrice = findViewById(R.id.tvAiSuperPayPrice);
        tvAiSuperPriceHint = findViewById(R.id.tvAiSuperPriceHint);
        tvAiSuperPriceCycle = findViewById(R.id.tvAiSuperPriceCycle);
        tvStoragePackageTips = findViewById(R.id.tv_storage_package_tips);
        // Hidden until updateStoragePackageTipsVisibility finds a package with a free trial.
        tvStoragePackageTips.setVisibility(View.INVISIBLE);
        findViewById(R.id.llAiSuperPay).setOnClickListener(this);

        agreementDialog = new CloudAgreementDialog(this, this, 1);
        paymentDialog = new CloudPkgPaymentDialog(mContext, getApplication());

        // Sets result code 358 before anything else, so the caller receives it however this screen
        // is closed.
        setResult(358);

    }

    @Override
    public void initData() {

        buildDialog();

        tvTitle.setText(getString(R.string.NAX_text_328));
        //添加画线
        tvAiSuperOriginalPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        initProtocol();

        // Presenters are created only when null, so calling initData again reuses the existing
        // ones.
        if (presenter == null) {
            presenter = new PayPresenter(this);
        }
        if (settingPresenter == null) {
            settingPresenter = new SettingPresenter(this);
        }

        initRecyclerView();

        // Google Play billing is registered only outside China, with the device code or "" when
        // there is no device.
        if (!sysLanguageHelper.inChina(mContext)) {
            SyrerixGooglePay.getInstance().

                    register(this, this, this, deviceBean == null ? "" : deviceBean.getDevicesCode());
        }

        // Starts the package request; its reply arrives in onHttpSuccess as type 310.
        getProductInfo(false);

    }

    @Override
    public void initListener() {
        // "cancel" does nothing and "confirm" ticks the checkbox and goes straight to the payment
        // dialog; any other type opens a web page, the user agreement for "userAgreement" and the
        // service agreement for anything else.
        agreementDialog.setOnClickListener(new CloudAgreementDialog.OnClickListener() {
            @Override
            public void onClick(String type) {
                switch (type) {
                    case "cancel":
                        break;
                    case "confirm":
                        ivCheckbox.setSelected(true);
                        ivCheckbox.setImageResource(R.mipmap.finish);
                        paymentDialog.show();

                        break;
                    default:
                        String url = type.equals("userAgreement") ? sysLanguageHelper.getCloudUserAgreement() : sysLanguageHelper.getCloudServiceAgreement();
                        String title = type.equals("userAgreement") ? getString(R.string.NAX_text_132) : getString(R.string.NAX_text_133);
                        WebViewActivity.start(mContext, title, url);
                        break;
                }
            }
        });
        paymentDialog.setOnClickListener(new CloudPkgPaymentDialog.OnClickListener() {
            @Override
            public void onClick(String payType) {
                // Stored on the activity before reqPayment so the chosen method stays on record
                // after the dialog closes.
                PurchaseSuperResolutionActivity.this.payType = payType;

                reqPayment(payType);
            }
        });
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View view, int pos) {

    }

    /**
     * Builds the BigDecimal from the double's text form and rounds it away from zero to three
     * places; for example 0.3333333 gives "0.334" and 1.0 gives "1.000".
     */
    @SuppressLint("DefaultLocale")
    public String formatCeilToTwoDecimals(double value) {
        BigDecimal bd = new BigDecimal(String.valueOf(value));
        bd = bd.setScale(3, RoundingMode.UP);
        return String.format("%.3f", bd);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Paired with the saveInt(…, "adMode", 1) calls made when a payment SDK starts, so the
        // flag is cleared once this screen is gone.
        SharedPreUtil.saveInt(mContext, "adMode", 0);
    }

    /**
     * Runs on the UI thread, where the TimerTask serves only as a Runnable. Only code 368 is
     * handled: the result is cast to a list of ProductDetails, each one is merged into
     * tempProductList, and the list is then shown. A null tempProductList, meaning no package list
     * has been handled yet, leaves the screen unchanged.
     */
    @Override
    public void onGoogleProductUpdated(int code, Object result) {

        runOnUiThread(new TimerTask() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void run() {
                if (result != null) {
                    Log.i("SyrerixGooglePay", "onPurchasesUpdated result: " + result.toString());
                    switch (code) {
                        case 368:{
                            //商品价格查询完成

                            List<ProductDetails> productDetailsList = (List<ProductDetails>) result;
                            for (ProductDetails productDetails : productDetailsList) {
                                //重新设置商品信息和价格
                                if (tempProductList != null) {
                                    tempProductList = setGoogleProductPrice(tempProductList, productDetails);
                                }
                            }
                            //更新商品列表
                            if (tempProductList != null) {
                                upProductList(tempProductList);
                            }
                            break;
                        }
                    }
                } else {
                    Log.i("SyrerixGooglePay", "onPurchasesUpdated result: result is null");
                }

            }
        });
    }


    //初始化用户协议/隐私协议
    private void initProtocol() {
        tvProtocol = findViewById(R.id.tv_protocol);

        String tips = getResources().getString(R.string.NAX_text_141);
        String userAgreement = getResources().getString(R.string.NAX_text_132);
        String and = getResources().getString(R.string.and);
        String privacyStatement = getResources().getString(R.string.NAX_text_133);

        String fullText = tips + userAgreement + and + privacyStatement;
        SpannableString spannableString = new SpannableString(fullText);
        // End offsets of the user agreement (first entry) and of the whole text (second entry);
        // onClick compares the tapped index against them in that order.
        int[] lngArray = new int[]{getProtocolTextLng(tips, userAgreement), getProtocolTextLng(tips, userAgreement, and, privacyStatement)};


        for (int i = 0; i < spannableString.length(); i++) {
            int finalI = i;
            int color = getProtocolTextColorPosition(tips, userAgreement, and, privacyStatement, finalI);
            CustomClickableCloudSpan clickableSpan = new CustomClickableCloudSpan(color) {

                @Override
                public void onClick(@NonNull View widget) {
                    //点击的文本索引
                    if (color == PROTOCOL_LINK_COLOR && finalI < lngArray[0]) {
                        WebViewActivity.start(mContext, getString(R.string.NAX_text_132), sysLanguageHelper.getCloudUserAgreement());
                    } else if (color == PROTOCOL_LINK_COLOR && finalI < lngArray[1]) {
                        WebViewActivity.start(mContext, getString(R.string.NAX_text_133), sysLanguageHelper.getCloudServiceAgreement());
                    }
                    Log.d("TextView", "Clicked character at index: " + finalI);
                }
            };
            // One-character spans let each character carry its own colour and click action.
            spannableString.setSpan(clickableSpan, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        tvProtocol.setText(spannableString);
        tvProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        // Transparent highlight stops a tap from leaving a coloured background behind the link
        // text.
        tvProtocol.setHighlightColor(Color.TRANSPARENT);

    }

    /**
     * Returns the link colour for indices inside the user agreement, or at or after the start of
     * the privacy statement, and grey for everything else. The privacy range has no upper bound
     * here, but callers pass only indices inside the full text.
     */
    private int getProtocolTextColorPosition(String tips, String userAgreement, String and, String privacyStatement, int finalI) {
        SpannableString tipsSS = new SpannableString(tips);
        SpannableString userAgreementSS = new SpannableString(userAgreement);
        SpannableString andSS = new SpannableString(and);
        SpannableString privacyStatementSS = new SpannableString(privacyStatement);
        return (finalI >= tipsSS.length() && (finalI < tipsSS.length() + userAgreementSS.length() || finalI >= tipsSS.length() + userAgreementSS.length() + andSS.length())) ? PROTOCOL_LINK_COLOR : 0xFF333333;
    }

    /**
     * Adds up the lengths of the given strings, which gives the end offset of the last segment in
     * the concatenated text.
     */
    private int getProtocolTextLng(String... value) {
        int lng = 0;
        for (String s : value) {
            lng += new SpannableString(s).length();
        }

        return lng;
    }

    private void reqPayment(String payType) {

        // Pays for the item at selectPosition. The device code, or "" when there is no device, is
        // sent with every payment type.
        String productId = productList.get(selectPosition).getId();
        String devicesCode = deviceBean == null ? "" : deviceBean.getDevicesCode();
        showLoading();
        switch (payType) {
            case "wechatPay":
                // The server reply arrives as type 303 and starts WeChat Pay.
                presenter.getWxPayInfo(Config.getToken(), productId, devicesCode);
                break;
            case "aliPay":
                // The server reply arrives as type 301 and starts Alipay.
                presenter.getAliPayInfo(Config.getToken(), productId, "false", devicesCode);
                break;
            case "googlePay":
                //获取谷歌的订购信息
                SyrerixGooglePay.getInstance().queryOldOrder("subs");
                SyrerixGooglePay.getInstance().queryOldOrder("inapp");

                presenter.createGoogleOrder(Config.getToken(), productId, devicesCode);
                break;

        }

    }

    /**
     * Requests page 1 of up to 20 packages on sale (shelf state "1"). The app key differs between
     * China and elsewhere, and the device code is added only when a device is present.
     */
    private void getProductInfo(boolean isRequestGoogle) {

        ReqProInfoBean reqProInfoBean = new ReqProInfoBean();
        reqProInfoBean.setPageNum(1);
        reqProInfoBean.setPageSize(20);
        conditionBean.setApp(sysLanguageHelper.inChina(this) ? "aihd_android" :
                "aihd_google");
        conditionBean.setShelfState("1");
        if (deviceBean != null) {
            conditionBean.setDevicesCode(deviceBean.getDevicesCode());
        }
        reqProInfoBean.setCondition(conditionBean);

        Log.i(PurchaseCloudActivity.class.getSimpleName(), conditionBean.toString());
        presenter.productInfoSearch(Config.getToken(), reqProInfoBean);
    }

    // 将字符串中的数字提取并转换为Float
    private float parseStringToFloat(String input) {
        // 正则表达式匹配数字，包括小数点
        Pattern pattern = Pattern.compile("-?\\d+(\\.\\d+)?");
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            try {
                return Float.parseFloat(matcher.group());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return 0.0f; // 如果解析失败，返回0.0表示
    }

    @SuppressLint({"SetTextI18n", "NotifyDataSetChanged"})
    private void selectChange(int oldPs, int newPos) {
        productList.get(oldPs).setSelect(false);
        productList.get(newPos).setSelect(true);
        selectPosition = newPos;
        adapter.notifyDataSetChanged();
        try {
            // A first price text; it is replaced below whenever productInfo gives a positive
            // "days".
            tvAiSuperPayPrice.setText(productList.get(newPos).getPrice() + "");
            tvAiSuperOriginalPrice.setText(getString(R.string.NAX_text_354) + " " +
                    productList.get(newPos).getOrigPrice());

            String symbol = "";
            // Outside China the original price is hidden and no currency sign is added; in China
            // prices get "￥".
            if (!sysLanguageHelper.inChina(this)) {
                tvAiSuperOriginalPrice.setVisibility(View.INVISIBLE);
            } else {
                symbol = "￥";
                tvAiSuperOriginalPrice.setVisibility(View.VISIBLE);
            }

            JSONObject jsonObject = new JSONObject(productList.get(newPos).getProductInfo());

            int days = 0;
            if (jsonObject.has("days")) {
                days = jsonObject.getInt("days");
            }
            // With "days" missing or zero, the hint and cycle texts keep their previous values.
            if (days > 0) {
                // A positive micros value means Google Play supplied a price. Example: 9,990,000
                // micros over 30 days is 9.99 / 30 = 0.333, shown as "0.333" per day. Zero or the
                // -1 set when no price was found falls back to the server price.
                if (productList.get(newPos).getPriceAmountMicros() > 0) {
                    tvAiSuperPayPrice.setText(productList.get(newPos).getFormattedPrice());
                    double result = productList.get(newPos).getPriceAmountMicros() / 1000000.0 / days;

                    String formatted = formatCeilToTwoDecimals(result);
                    tvAiSuperPriceHint.setText(getString(R.string.NAX_text_353)
                            + " " + formatted + "/" + getString(R.string.day));
                } else {
                    tvAiSuperPayPrice.setText(symbol + productList.get(newPos).getPrice());

                    // Turns the price into text first, then parses it as a double to divide it by
                    // the day count.
                    double priceValue = Double.parseDouble(productList.get(newPos).getPrice() + "");
                    double result = (priceValue / days);

                    String formatted = formatCeilToTwoDecimals(result);
                    tvAiSuperPriceHint.setText(getString(R.string.NAX_text_353)
                            + " " + formatted + "/" + getString(R.string.day));

                }

                // Converts days into whole 30-day months: 360 days gives 12 months, shown as
                // "1/year"; 90 gives "3/month"; fewer than 30 days clears the cycle text.
                int month = days / 30;
                if (month > 0) {
                    if (month % 12 == 0) {
                        tvAiSuperPriceCycle.setText(month / 12 + "/" + getString(R.string.record_year));
                    } else {
                        tvAiSuperPriceCycle.setText((month) + "/" + getString(R.string.record_month));
                    }
                } else {
                    tvAiSuperPriceCycle.setText("");
                }
            }
        } catch (Exception ignored) {

        }
    }

    private void initRecyclerView() {
        // The adapter shares productList, so changes made to that list show after a notify call.
        adapter = new CloudPackageAdapter(productList, mContext, new Gson());

        RecyclerView lst_recycler = findViewById(R.id.recyclerView);
        lst_recycler.setLayoutManager(new LinearLayoutManager(PurchaseSuperResolutionActivity.this,
                RecyclerView.HORIZONTAL, false));
        lst_recycler.setAdapter(adapter);

        adapter.setOnItemClickListener((a, v, p) -> {
            // Taps the helper rejects are ignored, and tapping the selected item again does
            // nothing.
            if (!AdapterClickSafeHelper.safeClickWithItem(a, p)) {
                return;
            }
            if (selectPosition != p) {
                selectChange(selectPosition, p);
            }
        });
    }

    //谷歌支付结果回调
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onPurchasesUpdated(com.alibaba.fastjson.JSONObject result) {

        runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                try {
                    hideLoading();
                    switch (result.getIntValue("code")) {
                        case 360:
                            showToast(getString(R.string.NAX_text_148));
                            startActivity(new Intent(mContext, CloudOrderActivity.class));
                            sendCloudStorageMessage();
                            break;
                        case 361:
                        case 362:
                        case 363:
                        case 364:
                            showToast(getString(R.string.NAX_text_147));
                            break;
                        case 365:
                            showToast(getString(R.string.NAX_text_483));

                            break;
                    }
                    Log.i("SyrerixGooglePay", "onPurchasesUpdated result: " + result.toString());
                } catch (Exception e) {
                    Log.i("SyrerixGooglePay", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onHttpSuccess(int type, Message msg) {
        // Loading is hidden for every reply type, including the ones that then start a payment.
        super.onHttpSuccess(type, msg);
        hideLoading();
        switch (type) {
            case 310:
                // Type 310 carries the package list; a missing data block or list leaves the
                // screen empty.
                CloudPackageBean cloudPackageBean = (CloudPackageBean) msg.obj;
                if (cloudPackageBean.getData() != null) {
                    if (cloudPackageBean.getData().getList() != null) {
                        queryGoogleProductPrice(cloudPackageBean.getData().getList());
                    }
                }

                break;

            case 307:
                // Type 307 means the server created a Google order. The pay request uses the
                // selected package's goodsID, "subs" when isSub is "1" and "inapp" otherwise, and
                // passes the server's order data as developerPayload. A missing goodsID or bad
                // JSON ends in the failure toast.
                com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
                CommonBean commonBean = (CommonBean) msg.obj;
                try {
                    JSONObject jsonObject = new JSONObject(productList.get(selectPosition).getProductInfo());
                    json.put("productId", jsonObject.getString("goodsID"));
                    json.put("productType", productList.get(selectPosition).getIsSub().equals("1") ? "subs" : "inapp");

                    //传递透传给谷歌服务器用的参数
                    json.put("developerPayload", commonBean.getData() + "");
                    json.put("offerIdToken", "");
                    json.put("deviceId", deviceBean != null ? deviceBean.getDevicesCode() : "");

                    // Loading is shown again after the hide above and stays until
                    // onPurchasesUpdated hides it.
                    showLoading();

                    SyrerixGooglePay.getInstance().pay(json);

                    // Each payment launch sets "adMode" to 1; onDestroy resets it.
                    SharedPreUtil.saveInt(mContext, "adMode", 1);

                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(getString(R.string.NAX_text_147));
                }


                break;

            case 301:
                CommonBean aliRes = (CommonBean) msg.obj;
                // The server's order string is handed to Alipay, and the result comes back to
                // onAliPayResult.
                AliPayUtil.pay(PurchaseSuperResolutionActivity.this, aliRes.getData() + "", this);
                SharedPreUtil.saveInt(mContext, "adMode", 1);
                break;

            case 303:
                WxPayResBean data1 = (WxPayResBean) msg.obj;
                WxPayUtil.pay(PurchaseSuperResolutionActivity.this, data1.getData());
                SharedPreUtil.saveInt(mContext, "adMode", 1);

                break;
        }
    }


    @Override
    public void onHttpError(int type, String error, Object object) {
        // Hides loading and shows the server's error text, unless it is empty.
        super.onHttpError(type, error, object);
        hideLoading();
        if (!TextUtils.isEmpty(error)) {
            showToast(error);
        }
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;

            case R.id.iv_checkbox:
                //阅读并同意协议按钮
                if (ivCheckbox.isSelected()) {
                    ivCheckbox.setSelected(false);
                    ivCheckbox.setImageResource(R.mipmap.checkbox_off);
                } else {
                    ivCheckbox.setSelected(true);
                    ivCheckbox.setImageResource(R.mipmap.finish);
                }
                break;

            // All three help views open the same help screen with the same fixed "app" extra.
            case R.id.ll_help_center:
            case R.id.iv_to_help_center:
            case R.id.tv_to_help_center:
                Intent intent = new Intent(mContext, HelpFeedbackActivity.class);
                intent.putExtra("app", "云储常见问题");

                startActivity(intent);
                break;

            //点击立即支付按钮
            case R.id.llAiSuperPay:
                // With no packages loaded, paying stops at a toast; otherwise the agreement dialog
                // comes first until the box is ticked.
                if (productList.isEmpty()) {
                    showToast(getString(R.string.NAX_text_144));
                    return;
                }
                if (!ivCheckbox.isSelected()) {
                    agreementDialog.show();
                } else {
                    paymentDialog.show();
                }
                break;
        }
    }

    /**
     * Only closes this screen; each success path calls it after opening the order screen.
     */
    private void sendCloudStorageMessage() {
        finish();
    }

    /* *
    设置谷歌在线支付价格
     */
    private List<CloudPackageBean.DataBean.PackageBean> setGoogleProductPrice(List<CloudPackageBean.DataBean.PackageBean> packageBeans, ProductDetails productDetails) {

        for (int i = 0; i < packageBeans.size(); i++) {
            if (existsGooglePrice(productDetails, packageBeans.get(i))) {

                packageBeans.get(i).setDiscount(SyrerixGooglePay.hasEligibleSubscriptionOffer(productDetails));
                packageBeans.get(i).setHasFreeTrial(SyrerixGooglePay.hasEligibleFreeTrialOffer(productDetails));
                long priceAmountMicros = -1;
                String formattedPrice = "";

                if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    priceAmountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                    formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                } else {
                    Map<String, Object> objectMap = getSubsGooglePrice(productDetails);
                    if (objectMap.containsKey("priceAmountMicros")) {
                        priceAmountMicros = (long) objectMap.get("priceAmountMicros");
                    }
                    if (objectMap.containsKey("formattedPrice")) {
                        formattedPrice = (String) objectMap.get("formattedPrice");
                    }
                }

                try {
                    packageBeans.get(i).setFormattedPrice(formattedPrice);
                    packageBeans.get(i).setPriceAmountMicros(priceAmountMicros);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return packageBeans;

    }


    @SuppressLint("NotifyDataSetChanged")
    private void upProductList(List<CloudPackageBean.DataBean.PackageBean> packageBeans) {
        if (packageBeans == null) {
            return;
        }
        if (!productList.isEmpty()) {
            productList.clear();
            adapter.notifyDataSetChanged();
        }
        for (CloudPackageBean.DataBean.PackageBean product : packageBeans) {
            product.setSelect(false);
            productList.add(product);
        }

        updateStoragePackageTipsVisibility(productList);

        if (!productList.isEmpty()) {
            selectChange(selectPosition, selectPosition);
        }
    }

    /**
     * Shows the tip when any package has a free trial, and hides it otherwise.
     */
    private void updateStoragePackageTipsVisibility(List<CloudPackageBean.DataBean.PackageBean> packageBeans) {
        boolean showTips = false;
        for (CloudPackageBean.DataBean.PackageBean product : packageBeans) {
            if (product.hasFreeTrial()) {
                showTips = true;
                break;
            }
        }

        tvStoragePackageTips.setVisibility(showTips ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Keeps only packages whose productInfo JSON has a goodsID; packages whose JSON does not parse
     * are dropped.
     */
    private List<CloudPackageBean.DataBean.PackageBean> getGoogleProduct(List<CloudPackageBean.DataBean.PackageBean> list) {
        List<CloudPackageBean.DataBean.PackageBean> googleList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            try {
                JSONObject jsonObject = new JSONObject(list.get(i).getProductInfo());
                if (jsonObject.has("goodsID")) {
                    googleList.add(list.get(i));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return googleList;
    }

    /**
     * In China the server list is shown at once. Elsewhere only Google-backed packages are kept, a
     * list of id and type pairs is built (the local JSONArray hides the field of the same name),
     * and the query runs once on a Timer thread after 500 ms. tempProductList is set right after
     * scheduling, before that query runs.
     */
    private void queryGoogleProductPrice(List<CloudPackageBean.DataBean.PackageBean> list) {

        if (!sysLanguageHelper.inChina(mContext)) {

            List<CloudPackageBean.DataBean.PackageBean> googleList = getGoogleProduct(list);

            JSONArray productList = new JSONArray();
            for (CloudPackageBean.DataBean.PackageBean product : googleList) {
                try {
                    JSONObject jsonObject = new JSONObject(product.getProductInfo());
                    if (jsonObject.has("goodsID")) {

                        com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
                        object.put("productId", jsonObject.getString("goodsID"));
                        object.put("productType", product.getIsSub().equals("1") ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP);
                        productList.add(object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            final Timer[] timer = {new Timer()};
            timer[0].schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer cancels itself inside its own task, so the query runs a single
                    // time.
                    if (timer[0] != null) {
                        timer[0].cancel();
                        timer[0] = null;
                    }

                    SyrerixGooglePay.getInstance().querySkuDetails(productList);

                }
            }, 500);

            tempProductList = googleList;
        } else {
            upProductList(list);
        }

    }

    /**
     * True only when the product's id equals the package's goodsID; a missing goodsID or bad JSON
     * gives false.
     */
    private boolean existsGooglePrice(ProductDetails productDetails, CloudPackageBean.DataBean.PackageBean packageBean) {
        try {
            JSONObject jsonObject = new JSONObject(packageBean.getProductInfo());
            Log.i("setGoogleProductPrice", productDetails.toString());
            if (productDetails.getProductId().equals(jsonObject.getString("goodsID"))) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Takes the default subscription offer and keeps its highest-priced phase, so a free or
     * reduced first phase is passed over for the full price. Example: phases of 0 and 4,990,000
     * micros give 4,990,000 and that phase's text. With no offer the values stay -1 and "".
     */
    private Map<String, Object> getSubsGooglePrice(ProductDetails productDetails) {
        Map<String, Object> value = new HashMap<>();

        ProductDetails.SubscriptionOfferDetails subscriptionOffer = SyrerixGooglePay.getDefaultSubscriptionOffer(productDetails);
        long priceAmountMicros = -1;
        String formattedPrice = "";
        if (subscriptionOffer != null) {
            for (ProductDetails.PricingPhase pp : subscriptionOffer.getPricingPhases().getPricingPhaseList()) {
                if (priceAmountMicros < pp.getPriceAmountMicros()) {
                    priceAmountMicros = pp.getPriceAmountMicros();
                    formattedPrice = pp.getFormattedPrice();
                }
            }
        }

        value.put("priceAmountMicros", priceAmountMicros);
        value.put("formattedPrice", formattedPrice);

        return value;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void EventBus(AnyEventType anyEventType) {
        super.EventBus(anyEventType);
        if (anyEventType.getObj() == null) {
            return;
        }
        switch (anyEventType.getCode()) {
            case 371:

                showToast(getString(R.string.NAX_text_148));
                startActivity(new Intent(mContext, CloudOrderActivity.class));
                sendCloudStorageMessage();

                break;
            case 372:
                showToast(getString(R.string.NAX_text_147));
                break;
        }
    }

    @Override
    public void onAliPayResult(AliPayResult aliPayResult) {
        String resultStatus = aliPayResult.getResultStatus();
        if (TextUtils.equals(resultStatus, "9000")) {
            showToast(getString(R.string.NAX_text_148));
            startActivity(new Intent(mContext, CloudOrderActivity.class));
            sendCloudStorageMessage();
        } else {
            showToast(getString(R.string.NAX_text_147));
        }
    }
}
