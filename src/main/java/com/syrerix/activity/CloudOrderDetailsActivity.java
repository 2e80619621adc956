/*
 * Shows one cloud-recording order passed in by the launching Intent and lets the user pay it or
 * buy the same package again through WeChat, Alipay, Google Play or a web payment page. The action
 * button sets PAY_TYPE and opens the payment dialog, whose choice goes to resPayment. The requests
 * it sends come back in onHttpSuccess, which hands them to the matching payment SDK or page.
 * Outcomes return through onPurchasesUpdated, onAliPayResult, EventBus or onResume, and most of
 * them re-query the order with sysOrderByIdSearch and redraw it with setOrderData. While the order
 * is in state 0, a one-second Timer posts to a main-looper Handler to refresh a 30-minute
 * countdown; onStop and onDestroy cancel it and onResume restarts it. Results reach the caller
 * through setResult code 21 on one shared Intent.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.bean.AliPayResult;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CloudOrderBean;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.LakalaPayResultBean;
import com.syrerix.bean.ReqOrderBean;
import com.syrerix.bean.ReqOrderConditionBean;
import com.syrerix.bean.WxPayResBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.AliPayUtil;
import com.syrerix.common.util.SyrerixGooglePay;
import com.syrerix.common.util.Utils;
import com.syrerix.dialog.CloudPkgPaymentDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.presenter.PayPresenter;
import com.syrerix.v720.R;
import com.syrerix.v720.wxapi.WxPayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Acts as its own click listener, Google Play purchase listener and Alipay callback, so every
 * payment outcome arrives as a method of this activity.
 */
public class CloudOrderDetailsActivity extends BaseActivity implements View.OnClickListener, SyrerixGooglePay.SyrerixGooglePayListener, AliPayUtil.AlipayCallback {

    private ImageView ivOrdStatus;
    private TextView tvTitle;
    private TextView tvOrdStatus;
    private TextView tvOrdAmountHint;
    private TextView tvOrdPayAmount;
    private TextView tvOrdPayTimeHint;
    private TextView tvOrdDeviceId;
    private TextView tvOrdCycledays;
    private TextView tvOrdRecordingMethod;
    private TextView tvOrdServiceDuration;
    private TextView tvOrdNumber;
    private TextView tvOrdType;
    private TextView tvOrdTime;
    private TextView tvOrdAmount;
    private Button btnOrdOperate;
    private ImageView ivOrdNumberCopy;
    private TextView tvOrdPkg;
    /**
     * Created once in initData; its click callback passes the chosen payment type string to
     * resPayment.
     */
    private CloudPkgPaymentDialog paymentDialog; //支付
    /**
     * Order on screen, read from the "order" extra; its state and countdown are changed locally as
     * payments finish or time runs out, and setOrderData redraws from it.
     */
    private CloudOrderBean.DataBean.ListItemBean myOrderData;
    /**
     * List index from the "position" extra, returned unchanged in the result Intent so the caller
     * can find the row.
     */
    private int position;
    private PayPresenter presenter;
    private DevicePresenter devicePresenter;
    /**
     * Only message code the handler reacts to; one is posted per timer tick.
     */
    private final int MESSAGE_TYPE_UPDATE_ORDER_COUNT = 1;
    /**
     * Non-null only while a countdown timer is scheduled; orderCountdown relies on null to decide
     * whether to start one.
     */
    private Timer timer;
    /**
     * Single result Intent reused by every setResult(21, ...) call, so extras from earlier
     * outcomes, such as pay_now and buy_again, stay on it together.
     */
    private Intent intent = new Intent();

    /**
     * Set by onStop when it cancelled a running timer and read by onResume to restart the
     * countdown; nothing here clears it again.
     */
    private boolean isStopTimer;
    /**
     * Set when the web payment page opens (response 312), so onResume re-queries the order once on
     * return and clears the flag.
     */
    private boolean isGoToPay;
    private TextView tvOrderDetailTitle;

    /**
     * Request and condition are created together on first use in sysOrderByIdSearch and reused,
     * with only the order id replaced each time.
     */
    private ReqOrderBean reqOrderBean;
    private ReqOrderConditionBean conditionBean;

    private final int PAY_TYPE_REPURCHASE = 1;
    private final int PAY_TYPE_PAY_NOW = 2;
    /**
     * Chosen flow, set by payNow or buyAgain just before the dialog opens; resPayment and
     * onPurchasesUpdated branch on it. Its default 0 matches neither constant.
     */
    private int PAY_TYPE;
    /**
     * Every order returned by a search is appended here, repeats included; once non-empty, each
     * search result also sets buy_again.
     */
    List<CloudOrderBean.DataBean.ListItemBean> list = new ArrayList<>();

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_TYPE_UPDATE_ORDER_COUNT){
                orderCountdown();
            }
        }
    };

    @Override
    public int getLayoutRes() {
        return R.layout.activity_cloud_order_details;
    }

    @Override
    public void initData() {
        // The caller supplies the order as a Serializable extra plus its list index; position
        // defaults to 0.
        Intent intent = getIntent();
        position = intent.getIntExtra("position",0);
        myOrderData = (CloudOrderBean.DataBean.ListItemBean) intent.getSerializableExtra("order");
        presenter = new PayPresenter(this);

        // setOrderData writes to views assigned in initViews, so initView must already have run
        // when initData is called.
        setOrderData();

        buildDialog();

        paymentDialog = new CloudPkgPaymentDialog(mContext,getApplication());
        paymentDialog.setOnClickListener(new CloudPkgPaymentDialog.OnClickListener() {
            @Override
            public void onClick(String type) {
                resPayment(type);
            }
        });

        // Registers this activity as purchase listener with the order's device code, then asks
        // Play for existing subscription and one-time purchases; their outcomes come back through
        // onPurchasesUpdated.
        SyrerixGooglePay.getInstance().register(this, this, null, myOrderData == null? "": myOrderData.getDevicesCode());
        SyrerixGooglePay.getInstance().queryOldOrder("subs");
        SyrerixGooglePay.getInstance().queryOldOrder("inapp");
    }

    @Override
    public void onPurchasesUpdated(JSONObject result) {
        // Handling is posted to the UI thread because it updates views and the result; the
        // TimerTask serves only as a Runnable here and is never put on a Timer.
        runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                try {
                    hideLoading();
                    switch (result.getIntValue("code")){
                        case 360: //购买成功
                            // 更新云录订单状态
                            showToast(getString(R.string.NAX_text_148));
                            // Paying the existing order: the result refers to myOrderData, so it
                            // is marked state 2 locally, cloud recording is enabled for its
                            // device, and the caller gets pay_now with the new status and
                            // position.
                            if (PAY_TYPE == PAY_TYPE_PAY_NOW){
                                myOrderData.setState("2");
                                sendCloudStorageMessage(myOrderData.getDevicesCode());

                                setOrderData();

                                intent.putExtra("pay_now","ok");
                                intent.putExtra("status","2");
                                intent.putExtra("position",position);
                                setResult(21, intent);
                            }
                            else {
                                // Repurchase: the backend order id from the result is stored in
                                // lakalaPayResultBean so the search looks up the new order; with
                                // no id, the id already stored there, or else the shown order's
                                // id, is used.
                                String orderId = result.getString("businessOrderId");
                                if (!TextUtils.isEmpty(orderId)) {
                                    if (lakalaPayResultBean == null) {
                                        lakalaPayResultBean = new LakalaPayResultBean();
                                    }
                                    LakalaPayResultBean.DataBean dataBean = new LakalaPayResultBean.DataBean();
                                    dataBean.setOrderId(orderId);
                                    lakalaPayResultBean.setData(dataBean);
                                }
                                // 重新搜索订单信息
                                sysOrderByIdSearch();
                            }
                            break;
                        case 361: //购买失败
                        case 362:
                        case 363:
                        case 364:
                            showToast(getString(R.string.NAX_text_147));
                            // Only a repurchase re-queries on failure, so the new backend order's
                            // real state is fetched and reported; a failed pay-now leaves the
                            // screen as it is.
                            if (PAY_TYPE == PAY_TYPE_REPURCHASE) {
                                sysOrderByIdSearch();
                            }
                            break;
                        // 365 only shows its own message; it neither re-queries nor sets a result.
                        case 365:
                            showToast(getString(R.string.NAX_text_483));
                            break;
                    }
                    Log.i("SyrerixGooglePay",result.toString());
                }catch (Exception e){
                    Log.i("SyrerixGooglePay",e.getMessage());
                }
            }
        });
    }

    @Override
    public void initView() {
        setColorBar(com.welnolor.sdk.R.color.white);
        initViews();
    }

    @Override
    public void initListener() {

    }

    @Override
    public void onClick(View view, int position) {
        if (view.getId() == R.id.iv_back){
            finish();
        }
        if (view.getId() == R.id.btn_ord_operate) { //购买套餐
            // State "0" is the state with the payment countdown, so the button pays this order; in
            // any other state it buys the package again as a new order.
            if (myOrderData.getState().equals("0")) {
                payNow();
            }
            else {
                buyAgain();
            }
        }
        if (view.getId() ==R.id.iv_ord_number_copy) { //复制订单号
            showToast(getString(R.string.NAX_text_94));

            Utils.copy(myOrderData.getId(),mContext);
        }
    }

    @Override
    public void onHttpError(int what, String response, Object tag) {
        super.onHttpError(what, response, tag);
        // Any failed request ends the loading indicator; the server text is shown only when there
        // is one.
        hideLoading();
        if (response!=null){
            showToast(response); //toast提示错误
        }
    }

    @Override
    public void onHttpSuccess(int what, Message msg) {
        super.onHttpSuccess(what, msg);
        hideLoading();
        // Each code is read by casting msg.obj: 303 carries WeChat payment data, 301 an Alipay
        // order, 307 the id of a new backend Google order, 312 the web payment result and 314 the
        // order search result.
        switch (what){
            case 303:
                WxPayUtil.pay(this, ((WxPayResBean)msg.obj).getData());
                break;
            case 301:
                // The Alipay order string is the response data turned into text; AliPayUtil
                // reports back through onAliPayResult.
                String orderId = ((CommonBean)msg.obj).getData() + "";
                AliPayUtil.pay(this, orderId, this);
                break;
            case 307:
                createGoogleOrderResult((CommonBean) msg.obj);
                break;
            case 312: // 拉卡拉支付
                // Keeping the result lets sysOrderByIdSearch use its order id, and isGoToPay makes
                // onResume run that search when the user returns from the page.
                isGoToPay = true;
                lakalaPayResultBean = (LakalaPayResultBean) msg.obj;
                // 跳转到支付页面进行支付
                WebViewActivity.start(mContext, "", lakalaPayResultBean.getData().getPayUrl());
                break;
            case 314:
                sysOrderByIdSearchResult((CloudOrderBean) msg.obj);
                break;
        }
    }

    LakalaPayResultBean lakalaPayResultBean; // 拉卡拉支付返回结果
    /**
     * Runs after the backend created a new order for a repurchase (response 307). The new id
     * becomes the search id and the developerPayload, so the Play purchase and the later lookup
     * both refer to it, while product id and type still come from the shown order.
     */
    private void createGoogleOrderResult(CommonBean commonBean) {
        JSONObject googlePayJson = new JSONObject();
        if (lakalaPayResultBean == null) {
            lakalaPayResultBean = new LakalaPayResultBean();
        }
        LakalaPayResultBean.DataBean dataBean = new LakalaPayResultBean.DataBean();
        dataBean.setOrderId(commonBean.getData() + "");
        lakalaPayResultBean.setData(dataBean);
        try {
            // productInfo must be JSON with goodsID; isSub "1" picks a subscription and any other
            // value a one-time product. A parse error or missing field lands in the catch and
            // reports payment failure.
            googlePayJson.put("productId", new org.json.JSONObject(myOrderData.getProductInfo()).getString("goodsID"));
            googlePayJson.put("productType", myOrderData.getIsSub().equals("1") ? "subs" : "inapp");
            googlePayJson.put("developerPayload", commonBean.getData() + "");
            googlePayJson.put("offerIdToken", "");
            googlePayJson.put("deviceId", myOrderData.getDevicesCode());
            Log.i(SyrerixGooglePay.class.getSimpleName(), googlePayJson.toString());
            SyrerixGooglePay.getInstance().pay(googlePayJson);
        } catch (Exception e){
            e.printStackTrace();

            hideLoading();
            showToast(getString(R.string.NAX_text_147)); //支付失败
        }
    }

    /**
     * Styles icon, colours and button for a state and returns its label; the button text is reset
     * first so only state 0 shows its own text. Unknown states return an empty label and change
     * nothing else.
     */
    private String formatOrdState(String state){
        btnOrdOperate.setText(getString(R.string.NAX_text_93));
        switch (state){
            case "0":
                ivOrdStatus.setImageResource(R.mipmap.ord_cloud_status1);

                tvOrdPayTimeHint.setText("");
                tvOrdStatus.setTextColor(Color.RED);

                tvOrdAmountHint.setTextColor(Color.rgb(51,51,51));
                tvOrdPayAmount.setTextColor(Color.rgb(51,51,51));

                btnOrdOperate.setText(getString(R.string.NAX_text_137));

                // For state 0 the button is offered only when the order type contains googlePlay.
                if (myOrderData.getOrderType().indexOf("googlePlay") != -1){
                    btnOrdOperate.setVisibility(View.VISIBLE);
                }
                else {
                    btnOrdOperate.setVisibility(View.GONE);

                }
                return getString(R.string.NAX_text_143);
            case "1":
                ivOrdStatus.setImageResource(R.mipmap.ord_cloud_status2);
                tvOrdPayTimeHint.setText("");

                tvOrdStatus.setTextColor(Color.rgb(35,110,255));
                tvOrdPayAmount.setTextColor(Color.rgb(35,110,255));
                tvOrdPayTimeHint.setTextColor(Color.rgb(35,110,255));
                return getString(R.string.NAX_text_267);

            case "2":
                ivOrdStatus.setImageResource(R.mipmap.ord_cloud_status2);
                tvOrdPayTimeHint.setText("");

                tvOrdStatus.setTextColor(Color.rgb(35,110,255));
                tvOrdPayAmount.setTextColor(Color.rgb(35,110,255));
                tvOrdPayTimeHint.setTextColor(Color.rgb(35,110,255));
                return getString(R.string.NAX_text_140);

            // State 3 is also what orderCountdown sets once the 30-minute window has passed.
            case "3":
            case "4":
                ivOrdStatus.setImageResource(R.mipmap.ord_cloud_status2);
                tvOrdPayTimeHint.setText("");

                tvOrdStatus.setTextColor(Color.rgb(35,110,255));

                tvOrdPayAmount.setTextColor(Color.rgb(35,110,255));
                tvOrdPayTimeHint.setTextColor(Color.rgb(35,110,255));
                return getString(R.string.NAX_text_268);
            // States 5, 6 and 7 all show the refunded label in yellow.
            case "5":
            case "6":
            case "7":
                ivOrdStatus.setImageResource(R.mipmap.ord_cloud_status3);
                tvOrdPayTimeHint.setText("");

                tvOrdStatus.setTextColor(Color.rgb(253,204,84));

                tvOrdPayTimeHint.setTextColor(Color.rgb(253,204,84));
                tvOrdPayAmount.setTextColor(Color.rgb(253,204,84));
                return getString(R.string.historyOrder_refunded);
        }
        return "";
    }

    @SuppressLint("SetTextI18n")
    private void initViews(){
        findViewById(R.id.iv_back).setOnClickListener(this);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.selectorder_orderInfor);

        ivOrdStatus = findViewById(R.id.iv_ord_status);

        tvOrdStatus = findViewById(R.id.tv_ord_status);
        tvOrdAmountHint = findViewById(R.id.tv_ord_amount_hint);
        tvOrdPayAmount = findViewById(R.id.tv_ord_pay_amount);
        tvOrdPayTimeHint = findViewById(R.id.tv_ord_pay_time_hint);
        tvOrdPkg = findViewById(R.id.tv_ord_pkg);

        tvOrdDeviceId = findViewById(R.id.tv_ord_device_id);
        tvOrdCycledays = findViewById(R.id.tv_ord_cycle_days);
        tvOrdRecordingMethod = findViewById(R.id.tv_ord_recording_method);
        tvOrdServiceDuration = findViewById(R.id.tv_ord_service_duration);
        tvOrdNumber = findViewById(R.id.tv_ord_number);
        tvOrdType = findViewById(R.id.tv_ord_type);
        tvOrdTime = findViewById(R.id.tv_ord_time);
        tvOrdAmount = findViewById(R.id.tv_ord_amount);
        btnOrdOperate = findViewById(R.id.btn_ord_operate);
        btnOrdOperate.setOnClickListener(this);
        ivOrdNumberCopy = findViewById(R.id.iv_ord_number_copy);
        ivOrdNumberCopy.setOnClickListener(this);
        tvOrderDetailTitle = findViewById(R.id.tvOrderDetailTitle);
        tvOrderDetailTitle.setText(getString(R.string.historyOrder_orderForm) + " " + getString(R.string.record_recordT));
    }

    @SuppressLint("SetTextI18n")
    private void setOrderData(){
        // The local amount is preferred; the USD amount is shown only when it is null, with a
        // leading space.
        tvOrdPayAmount.setText(" " + (myOrderData.getOrderAmount() != null? myOrderData.getOrderAmount(): myOrderData.getOrderAmountUsd()));
        tvOrdDeviceId.setText(myOrderData.getDevicesId());
        tvOrdNumber.setText(myOrderData.getId());

        // Raw order type is shown first, then replaced by a localized label when it contains
        // google or the WeChat or Alipay names; google is checked first, so it wins if several
        // match.
        tvOrdType.setText(myOrderData.getOrderType());
        if (myOrderData.getOrderType().contains("google")){
            tvOrdType.setText(getString(R.string.selectorder_googlePay));
        }else if (myOrderData.getOrderType().contains("微信")){
            tvOrdType.setText(getString(R.string.selectorder_wxpay));
        }else if (myOrderData.getOrderType().contains("支付宝")){
            tvOrdType.setText(getString(R.string.selectorder_alipay));
        }

        tvOrdTime.setText(Utils.transformTimestampToDate(myOrderData.getCreateTime(), 0));

        try {
            // productName holds a JSON object whose name, desc and titleText fill the package
            // views; if parsing fails or a key is missing, views after that step keep their
            // earlier text, but the status below is still updated.
            org.json.JSONObject productName = new org.json.JSONObject(myOrderData.getProductName());
            tvOrdPkg.setText(productName.getString("name"));

            tvOrdCycledays.setText(productName.getString("name"));
            tvOrdRecordingMethod.setText(productName.getString("desc"));
            tvOrdServiceDuration.setText(productName.getString("titleText"));

            if (myOrderData.getOrderAmount() != null) {
                tvOrdAmount.setText(myOrderData.getOrderAmount() + "");
            }
            else {
                tvOrdAmount.setText(myOrderData.getOrderAmountUsd() + "");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        tvOrdStatus.setText(formatOrdState(myOrderData.getState()));

        // Computes the countdown at once and starts the timer if none runs, so time left shows
        // without waiting a second.
        if (myOrderData.getState().equals("0")) {
            orderCountdown();
        }

    }

    /**
     * Only the flow is recorded; the request starts when the dialog reports a type to resPayment.
     */
    private void payNow() {
        PAY_TYPE = PAY_TYPE_PAY_NOW;
        paymentDialog.show();
    }

    private void buyAgain(){ //重新购买套餐
        PAY_TYPE = PAY_TYPE_REPURCHASE;
        paymentDialog.show();
    }

    private void resPayment(String type) {
        // The backend product id serves WeChat, Alipay and the backend Google order, while the
        // Play product id comes from goodsID in productInfo. An unknown type does nothing.
        String productId = myOrderData.getProductId();

        switch (type) {
            case "wechatPay": // 微信支付
                showLoading();
                presenter.getWxPayInfo(Config.getToken(), productId, myOrderData.getDevicesCode());
                break;
            case "aliPay": // 支付宝支付
                showLoading();
                presenter.getAliPayInfo(Config.getToken(), productId, "false", myOrderData.getDevicesCode());
                break;
            case "googlePay": // Google支付
                // Paying the existing order needs no new backend order: the shown order id is sent
                // as developerPayload and the purchase starts directly.
                if (PAY_TYPE == PAY_TYPE_PAY_NOW) {
                    try {
                        JSONObject googlePayJson = new JSONObject();
                        org.json.JSONObject productJson = new org.json.JSONObject(myOrderData.getProductInfo());
                        if (productJson.has("goodsID")) {
                            googlePayJson.put("productId", productJson.getString("goodsID"));
                            googlePayJson.put("productType", myOrderData.getIsSub().equals("1") ? "subs" : "inapp");

                            googlePayJson.put("developerPayload", myOrderData.getId());
                            googlePayJson.put("offerIdToken", "");
                            googlePayJson.put("deviceId", myOrderData.getDevicesCode());
                            // Loading is shown only once the purchase JSON is complete;
                            // onPurchasesUpdated hides it.
                            showLoading();

                            SyrerixGooglePay.getInstance().pay(googlePayJson);
                        } else {
                            // 获取不到商品ID
                            showToast(getString(R.string.NAX_text_144));
                        }
                    } catch (Exception e) {
                        hideLoading();
                        e.printStackTrace();
                        // 获取不到商品ID
                        showToast(getString(R.string.NAX_text_144));
                    }
                }
                else {
                    // Repurchase asks Play for existing purchases, then has the backend create a
                    // new order; its response 307 continues in createGoogleOrderResult. goodsID is
                    // only checked here.
                    try {
                        org.json.JSONObject productJson = new org.json.JSONObject(myOrderData.getProductInfo());
                        if (productJson.has("goodsID")) {
                            SyrerixGooglePay.getInstance().queryOldOrder("subs");
                            SyrerixGooglePay.getInstance().queryOldOrder("inapp");
                            showLoading();
                            // 创建后台GoogleId订单
                            presenter.createGoogleOrder(Config.getToken(), productId, myOrderData.getDevicesCode());
                        } else {
                            // 获取不到商品ID
                            showToast(getString(R.string.NAX_text_144));
                        }
                    } catch (Exception e) {
                        hideLoading();
                        // 获取不到商品ID
                        showToast(getString(R.string.NAX_text_144));
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Called from setOrderData, onResume and each tick. The window is 1800 seconds from creation,
     * and dividing by 1000 treats both timestamps as milliseconds. Example: created 1,000 s ago
     * leaves 800 s, 800/60 = 13 and 800%60 = 20, shown as 13:20; 65 s left shows 01:05.
     */
    private void orderCountdown(){
        if (myOrderData.getState().equals("0")){
            long timestamp = myOrderData.getCreateTime();
            long timestamp2 = Utils.getCurrentTimestamp();

            long dur = (timestamp2 - timestamp)/1000;

            if (dur < 1800){
                dur = 1800 - dur;
                String countTime = (dur/60 >= 10? dur/60 + "":"0" + dur/60) + ":" + (dur%60 >= 10? dur%60 + "":"0" + dur%60);

                String str = getString(R.string.NAX_text_138);
                if (!TextUtils.isEmpty(str)) {
                    // 截掉尾字符
                    str = str.substring(0, str.length() - 1);
                }
                str = countTime + " " + str;
                myOrderData.setCountdown(str);

                tvOrdPayTimeHint.setText(myOrderData.getCountdown());
            }
            else {
                // After 1800 s the order moves to state 3 locally only; no request is sent and no
                // result set, and later ticks find state 3 and do nothing.
                myOrderData.setState("3");
                tvOrdPayTimeHint.setText("");
                tvOrdStatus.setText(formatOrdState(myOrderData.getState()));
            }
        }
        // setOrderData and every tick call this, and the null check keeps them from stacking
        // timers.
        if (timer == null && myOrderData.getState().equals("0") ){
            startTimer();
        }
    }

    private void startTimer() {
        // Cancelling first means onResume, which calls orderCountdown and then this, never leaves
        // two timers posting ticks.
        if (timer != null){
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        // First tick after one second, then every second; the task only posts a message so the
        // work runs on the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MESSAGE_TYPE_UPDATE_ORDER_COUNT);
            }
        },1000,1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(CloudOrderActivity.class.getSimpleName(), "onResume");
        // Refreshes the text at once, then schedules ticks again whatever the order's state.
        if (isStopTimer) {
            orderCountdown();
            startTimer();
        }
        // The flag is cleared before searching so the lookup runs once per return from the web
        // page.
        if (isGoToPay) {
            isGoToPay = false;
            sysOrderByIdSearch();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A reply that came after onStop may have started the countdown again.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(CloudOrderActivity.class.getSimpleName(), "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(CloudOrderActivity.class.getSimpleName(), "onStop");
        // The flag records that a timer was running so onResume restarts it.
        if (timer != null) {
            timer.cancel();
            timer = null;
            isStopTimer = true;
        }
    }

    /**
     * 点击购买成功或恢复订单后，需要开启或恢复对应设备的云录
     */
    private void sendCloudStorageMessage(String deviceId) {
        // Sends the JSON string {"code":221,"cloudStorage":1} for the given device code; the
        // device presenter is created on first use, and a JSON error only prints the stack trace.
        showLoading();
        String token = Config.getToken();
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            jsonObject.put("code", 221);
            jsonObject.put("cloudStorage", 1);
            if (devicePresenter == null) {
                devicePresenter = new DevicePresenter(this);
            }
            devicePresenter.apiMqttSendSetting(token, deviceId, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新搜索订单信息
     */
    private void sysOrderByIdSearch() {
        // Page 1 of size 2 is requested; the result handler reads only the first order.
        if (reqOrderBean == null) {
            reqOrderBean = new ReqOrderBean();
            reqOrderBean.setPageNum(1);
            reqOrderBean.setPageSize(2);
            conditionBean = new ReqOrderConditionBean();
        }
        // 拉卡拉支付需要用支付返回的订单ID搜索
        String orderId = null;
        // A stored id holds the web payment order or the new order of a Google repurchase and wins
        // over the shown order's id.
        if (lakalaPayResultBean != null && lakalaPayResultBean.getData() != null) {
            orderId = lakalaPayResultBean.getData().getOrderId();
        }
        if (TextUtils.isEmpty(orderId)) {
            // 防止未赋值导致上传搜索错误
            if (myOrderData != null) {
                orderId = myOrderData.getId();
            }
        }
        // Without any id no request is sent, and loading is hidden so it cannot stay on screen
        // without a reply.
        if (TextUtils.isEmpty(orderId)) {
            hideLoading();
            Log.w("CloudOrderDetails", "sysOrderByIdSearch skipped: no order id");
            return;
        }
        conditionBean.setId(orderId);
        reqOrderBean.setCondition(conditionBean);

        showLoading();
        presenter.sysOrderByIdSearch(com.syrerix.common.config.Config.getToken(), reqOrderBean);
    }

    @SuppressLint("SetTextI18n")
    private void sysOrderByIdSearchResult(CloudOrderBean cloudOrderBean) {
        // Handles response 314. An empty list counts as a failed payment; otherwise only the first
        // order decides the outcome.
        if (cloudOrderBean.getData().getList() == null || cloudOrderBean.getData().getList().isEmpty()) {
            showToast(getString(R.string.NAX_text_147));
        } else {
            CloudOrderBean.DataBean.ListItemBean item = cloudOrderBean.getData().getList().get(0);
            // 不管支付结果如何都记录订单信息
            list.addAll(cloudOrderBean.getData().getList());

            String state = item.getState();
            // States 1, 2 and 6 count as paid and enable cloud recording for that order's device;
            // every other state reports failure.
            if (state.equals("1") || state.equals("2") || state.equals("6")) {
                showToast(getString(R.string.NAX_text_148));
                // 同步设备云录
                sendCloudStorageMessage(item.getDevicesCode());
            } else {
                showToast(getString(R.string.NAX_text_147));
            }

            // Screen and pay_now result change only when the found order is the one shown; a
            // repurchase search finds a new id, so the screen stays as it was.
            if (myOrderData != null && !TextUtils.isEmpty(myOrderData.getId()) && myOrderData.getId().equals(item.getId())) {
                myOrderData.setState(state);
                setOrderData();

                intent.putExtra("pay_now","ok");
                intent.putExtra("status", state);
                intent.putExtra("position",position);
                setResult(21, intent);
            }
        }

        // Any order found in this or an earlier search makes the caller refresh through buy_again.
        if (!list.isEmpty()){
            setIntentBuyAgain();
        }

    }
    /**
     * Marks that the caller should reload its orders; since the Intent is shared, earlier pay_now
     * extras travel with it.
     */
    private void setIntentBuyAgain(){
        intent.putExtra("buy_again","ok");
        setResult(21, intent);
    }
    @Override
    public void onAliPayResult(AliPayResult aliPayResult) {
        // Only status 9000 counts as success; either way buy_again is set so the caller reloads.
        if(TextUtils.equals(aliPayResult.getResultStatus(), "9000")) {
            showToast(getString(R.string.NAX_text_148)); //支付成功
        }
        else {
            showToast(getString(R.string.NAX_text_147)); //支付失败
        }
        setIntentBuyAgain();
    }

    @Override
    public void EventBus(AnyEventType event) {
        super.EventBus(event);
        // 第三方支付成功后通知同步云录
        if (event.getObj() == null) {
            return;
        }
        // 371 reports success and 372 failure; both set buy_again, only 371 enables cloud
        // recording for the shown order's device, and other codes are ignored.
        switch (event.getCode()) {
            case 371:
                showToast(getString(R.string.NAX_text_148));
                // 同步设备云录
                sendCloudStorageMessage(myOrderData.getDevicesCode());
                setIntentBuyAgain();
                break;
            case 372:
                showToast(getString(R.string.NAX_text_147));
                setIntentBuyAgain();
                break;
        }
    }

}
