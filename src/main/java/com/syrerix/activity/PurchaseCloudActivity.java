/*
 * Lets the user choose and pay for a cloud storage package for one "monitor2" device, which is
 * passed in the intent along with an optional preselected product. Packages are fetched per tab
 * (7-day or 30-day rolling storage) through PayPresenter, cached in two lists and copied into
 * packageList, which the horizontal adapter renders. Outside China only packages with a goodsID
 * are kept, and Google billing product details replace their prices. Paying runs the agreement
 * dialog, the payment-method dialog, a service-days check through SettingPresenter and then
 * resPayment, whose server replies in onHttpSuccess launch the "wechatPay", "aliPay" or
 * "googlePay" flow. Each success path opens the order list and sends a cloud storage command to
 * the device through DevicePresenter.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.ProductDetails;
import com.google.gson.Gson;
import com.syrerix.adapter.CloudPackageAdapter;
import com.syrerix.bean.AliPayResult;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CloudOrderBean;
import com.syrerix.bean.CloudPackageBean;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DevServiceDaysBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.LakalaPayResultBean;
import com.syrerix.bean.ReqOrderBean;
import com.syrerix.bean.ReqOrderConditionBean;
import com.syrerix.bean.ReqProInfoBean;
import com.syrerix.bean.ReqProInfoConditionBean;
import com.syrerix.bean.WxPayResBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.listener.NaxViewClickListener;
import com.syrerix.common.util.AdapterClickSafeHelper;
import com.syrerix.common.util.AliPayUtil;
import com.syrerix.common.util.SyrerixGooglePay;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.SysLanguageHelper;
import com.syrerix.common.view.CustomClickableCloudSpan;
import com.syrerix.dialog.CloudAgreementDialog;
import com.syrerix.dialog.CloudPkgPaymentDialog;
import com.syrerix.dialog.CloudProductPaymentDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.presenter.PayPresenter;
import com.syrerix.presenter.SettingPresenter;
import com.syrerix.v720.R;
import com.syrerix.v720.wxapi.WxPayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONException;

// 购买云存储(首页云存储购买)
public class PurchaseCloudActivity extends BaseActivity implements View.OnClickListener, SyrerixGooglePay.SyrerixGooglePayListener, SyrerixGooglePay.SyrerixGoogleProductListener, AliPayUtil.AlipayCallback {
    /**
     * Payment-method dialog. Its click hands back a payType string, which is kept in mPayType
     * until the service-days reply (code 227) arrives.
     */
    private CloudPkgPaymentDialog paymentDialog;
    private ImageView ivCheckbox, ivIndicator7Day, ivIndicator30Day;
    private LinearLayout ll7Day, ll30Day;
    private TextView tvStoragePackageTips;
    /**
     * isCheckbox records whether the agreement has been accepted and decides whether the agreement
     * dialog appears before paying. isPlayProductPayment makes resPayment charge the intent's
     * packageBean instead of the selected list item, and resPayment clears it.
     */
    private boolean isCheckbox = false, isPlayProductPayment;
    /**
     * Current tab, either TYPE_7DAYS or TYPE_30DAYS. It picks which cache a product reply fills
     * and which product name is requested.
     */
    private int packageType = 1;
    private Button btnPayment;
    private final int TYPE_7DAYS = 1;
    private final int TYPE_30DAYS = 2;
    /**
     * Per-tab caches of fetched packages, so switching back to a tab reuses them without a new
     * request. Google price updates are written into both caches.
     */
    private List<CloudPackageBean.DataBean.PackageBean> temp7DaysList = new ArrayList<>();
    private List<CloudPackageBean.DataBean.PackageBean> temp30DaysList = new ArrayList<>();
    /**
     * Must stay within packageList. Tab switches reset it to 0 before new data is shown.
     */
    private int selectPosition = 0;// 当前选择
    private CloudAgreementDialog agreementDialog;
    private PayPresenter presenter;
    private String mPayType;
    private CloudPackageAdapter adapter;
    private final Gson gson = new Gson();
    private final SysLanguageHelper sysLanguageHelper = new SysLanguageHelper();
    /**
     * The same instance is handed to the adapter, so it is only changed in place and followed by a
     * notify call, never reassigned.
     */
    private final List<CloudPackageBean.DataBean.PackageBean> packageList = new ArrayList<>();
    /**
     * deviceBean and packageBean come from the intent extras "device" and "product". packageBean
     * may be null, and then no product dialog is shown.
     */
    private DeviceListBean.DeviceDataBean deviceBean;
    private CloudPackageBean.DataBean.PackageBean packageBean;
    private CloudProductPaymentDialog productPaymentDialog;
    /**
     * Reused for every product request. Only the fields set in resProductInfo change between
     * calls.
     */
    private final ReqProInfoConditionBean myConditionBean = new ReqProInfoConditionBean();
    private SettingPresenter settingPresenter;
    private DevicePresenter devicePresenter;

    @Override
    public void EventBus(AnyEventType message) {
        super.EventBus(message);
        // Messages with a null payload are dropped before the code is even checked, so neither the
        // success branch nor the failure branch runs for them.
        if (message.getObj() == null) return;
        switch (message.getCode()) {
            //支付失败消息
            case 372:
                showToast(getString(R.string.NAX_text_147));
                break;
            //支付成功消息
            case 371:
                // Code 371 takes the same success path as the other payment callbacks: success
                // toast, order list, and the cloud storage command for this screen's device.
                showToast(getString(R.string.NAX_text_148));
                startActivity(new Intent(mContext, CloudOrderActivity.class));
                sendCloudStorageMessage();
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_cloud_purchase;
    }

    @Override
    public void initView() {
        // The result is set before the device check, so even an early finish returns this code to
        // the caller.
        setResult(360);
        deviceBean = (DeviceListBean.DeviceDataBean) getIntent().getSerializableExtra("device");
        packageBean = (CloudPackageBean.DataBean.PackageBean) getIntent().getSerializableExtra("product");
        // Only a "monitor2" device whose code is empty or does not start with "62" is accepted.
        // Any other device, or a missing one, shows a toast and closes the screen before any view
        // is set up.
        boolean intentOK = deviceBean != null && deviceBean.getDevicesType() != null && deviceBean.getDevicesType().equals("monitor2")
                && (TextUtils.isEmpty(deviceBean.getDevicesCode()) || !deviceBean.getDevicesCode().startsWith("62"));
        if (!intentOK) {
            showToast(getString(R.string.index_devStore));
            finish();
            return;
        }
        setColorBar(com.welnolor.sdk.R.color.white);
        initViews();
        initProtocol();
    }

    @Override
    public void initListener() {
    }

    /**
     * Wires up the title bar, both tabs, the agreement links, the help entries and the two
     * dialogs. The 7-day tab starts as the active one.
     */
    @SuppressLint("SetTextI18n")
    private void initViews() {
        btnPayment = findViewById(R.id.btn_payment);
        tvStoragePackageTips = findViewById(R.id.tv_storage_package_tips);
        tvStoragePackageTips.setVisibility(View.INVISIBLE);
        ImageView ivRight = findViewById(R.id.iv_bar_right);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.mipmap.order_black);
        ivRight.setImageResource(R.mipmap.order_black);
        ivRight.setOnClickListener(this);
        btnPayment.setOnClickListener(this);
        ivCheckbox = findViewById(R.id.iv_checkbox);
        ivCheckbox.setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.deviceInfo_cloudStorage);
        findViewById(R.id.iv_back).setOnClickListener(this);
        ll7Day = findViewById(R.id.ll_7day);
        ll30Day = findViewById(R.id.ll_30day);
        ivIndicator7Day = findViewById(R.id.iv_indicator_7day);
        ivIndicator30Day = findViewById(R.id.iv_indicator_30day);
        ivIndicator7Day.setVisibility(View.VISIBLE);
        ivIndicator30Day.setVisibility(View.INVISIBLE);
        ll30Day.setOnClickListener(this);
        ll7Day.setOnClickListener(this);
        findViewById(R.id.tv_cloud_agreement_user).setOnClickListener(this);
        findViewById(R.id.tv_cloud_agreement_renew).setOnClickListener(this);
        findViewById(R.id.ll_help_center).setOnClickListener(this);
        findViewById(R.id.iv_to_help_center).setOnClickListener(this);
        findViewById(R.id.tv_to_help_center).setOnClickListener(this);
        // The agreement dialog answers with a string. "cancel" only logs. "confirm" marks the
        // agreement accepted and moves straight on to the payment dialog. Any other value opens
        // the user agreement page for "userAgreement" and the service agreement page otherwise.
        agreementDialog = new CloudAgreementDialog(this, this, TYPE_7DAYS);
        agreementDialog.setOnClickListener(new CloudAgreementDialog.OnClickListener() {
            @Override
            public void onClick(String url) {
                if (url.equals("cancel")) {
                    Log.i("X_v720", "cancel");
                } else if (url.equals("confirm")) {
                    isCheckbox = true;
                    ivCheckbox.setImageResource(R.mipmap.finish);
                    paymentDialog.show();
                } else {
                    String link = url.equals("userAgreement") ? sysLanguageHelper.getCloudUserAgreement() : sysLanguageHelper.getCloudServiceAgreement();
                    String title = url.equals("userAgreement") ? getString(R.string.NAX_text_132) : getString(R.string.NAX_text_133);
                    WebViewActivity.start(mContext, title, link);
                }
            }
        });
        // Choosing a method does not pay yet. It first asks the server for the device's current
        // service days, and the reply under code 227 decides whether resPayment runs.
        paymentDialog = new CloudPkgPaymentDialog(mContext, getApplication());
        paymentDialog.setOnClickListener(new CloudPkgPaymentDialog.OnClickListener() {
            @Override
            public void onClick(String payType) {
                mPayType = payType;
                showLoading();
                settingPresenter.getDevServiceDays(Config.getToken(), deviceBean.getDevicesCode());
            }
        });
    }

    @Override
    public void initData() {
        presenter = new PayPresenter(this);
        settingPresenter = new SettingPresenter(this);

        initRecyclerView();

        buildDialog();

        // Outside China the Google billing singleton is registered with this activity as purchase
        // and product listener. It is bound to this device's code, or to an empty code when there
        // is no device.
        if (!sysLanguageHelper.inChina(mContext))
            SyrerixGooglePay.getInstance().register(this, this, this, deviceBean == null ? "" : deviceBean.getDevicesCode());
    }

    //支持特殊符号的超链接提示
    private void initProtocol() {
        // Builds the text p1+p2+p3+p4 and gives every character its own clickable span, coloured
        // by getProtocolTextColorPosition. Clicks on link-coloured characters open one of the two
        // agreements, depending on where the index falls.
        TextView tvProtocol = findViewById(R.id.tv_protocol);

        String p1 = getResources().getString(R.string.NAX_text_141);
        String p2 = getResources().getString(R.string.NAX_text_132);
        String p3 = getResources().getString(R.string.and);
        String p4 = getResources().getString(R.string.NAX_text_133);

        String content = p1 + p2 + p3 + p4;

        SpannableString ssb = new SpannableString(content);
        String[] text1 = {p1, p2};
        String[] text2 = {p1, p2, p3, p4};
        // With p1 of 5 chars and p2 of 4, colorPosition is 9. Adding p3 of 1 and p4 of 4 gives
        // finalColorPosition 14.
        int colorPosition = getProtocolTextLng(text1);// 用户协议结束位置
        int finalColorPosition = getProtocolTextLng(text2);// 服务条款结束位置

        for (int i = 0; i < ssb.length(); i++) {
            int finalI = i;
            int textColorPosition = getProtocolTextColorPosition(p1, p2, p3, p4, i);
            CustomClickableCloudSpan clickableSpan = new CustomClickableCloudSpan(textColorPosition) {
                @Override
                public void onClick(@NonNull View view) {
                    // The checks run in order. A link character below colorPosition (inside p2)
                    // opens the user agreement. One from there up to finalColorPosition (inside
                    // p4) opens the service agreement. Plain characters only log.
                    if ((textColorPosition == -14455041) && (finalI < colorPosition)) {
                        //点击用户协议
                        WebViewActivity.start(mContext, getString(R.string.NAX_text_132), sysLanguageHelper.getCloudUserAgreement());
                    } else if ((textColorPosition == -14455041) && (finalI < finalColorPosition)) {
                        //点击服务条款
                        WebViewActivity.start(mContext, getString(R.string.NAX_text_133), sysLanguageHelper.getCloudServiceAgreement());
                    }
                    Log.d("TextView", "Clicked character at index: " + finalI);
                }
            };
            // Each span covers exactly one character, [i, i+1), so the colour and the click target
            // are decided per index.
            ssb.setSpan(clickableSpan, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tvProtocol.setText(ssb);
        // LinkMovementMethod is needed for the clickable spans to receive touches. The transparent
        // highlight hides the press background.
        tvProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        tvProtocol.setHighlightColor(Color.TRANSPARENT);
    }

    private void initRecyclerView() {
        adapter = new CloudPackageAdapter(packageList, mContext, gson);
        RecyclerView rcvPkg = findViewById(R.id.rcv_cloud_package);
        rcvPkg.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rcvPkg.setAdapter(adapter);
        // A click on a different item moves the selection. A repeated click on the already
        // selected item is ignored.
        adapter.setOnItemClickListener((baseAdapter, v, position) -> {
            // Returns early when the helper rejects the click for this adapter and position.
            if (!AdapterClickSafeHelper.safeClickWithItem(baseAdapter, position)) return;
            if (selectPosition != position) {
                selectChange(selectPosition, position);
            }
        });
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onClick(View v, int position) {
        // Each id is checked separately, so one click runs only the block for its view. Paying
        // needs a non-empty list. If the agreement is not yet accepted, its dialog opens first,
        // and its confirm leads on to the payment dialog.
        if (v.getId() == R.id.btn_payment) {
            if (!packageList.isEmpty()) {
                if (!isCheckbox) {
                    agreementDialog.show();
                } else {
                    paymentDialog.show();
                }
            } else {
                showToast(getString(R.string.NAX_text_144));
            }
        }
        if (v.getId() == R.id.iv_checkbox) {
            if (isCheckbox) {
                isCheckbox = false;
                ivCheckbox.setImageResource(R.mipmap.checkbox_off);
            } else {
                isCheckbox = true;
                ivCheckbox.setImageResource(R.mipmap.finish);
            }
        }
        if (v.getId() == R.id.iv_back) {
            finish();
        }
        // Clicking the active tab does nothing. Switching tabs resets the selection to 0 before
        // any data is shown, so addData reselects the first item. An empty cache triggers a new
        // product request; otherwise the cached list is shown at once.
        if (v.getId() == R.id.ll_7day) {
            if (packageType == TYPE_7DAYS) return;
            packageType = TYPE_7DAYS;
            selectPosition = 0;
            ll7Day.setBackgroundResource(R.drawable.purchase_cloud_bg4_1);
            ll30Day.setBackgroundResource(R.drawable.purchase_cloud_bg4);
            ivIndicator7Day.setVisibility(View.VISIBLE);
            ivIndicator30Day.setVisibility(View.INVISIBLE);

            if (temp7DaysList == null || temp7DaysList.isEmpty()) {
                resProductInfo(true);
            } else {
                addData(temp7DaysList);
                adapter.notifyDataSetChanged();
            }
        }
        if (v.getId() == R.id.ll_30day) {
            if (packageType == TYPE_30DAYS) return;
            packageType = TYPE_30DAYS;
            selectPosition = 0;
            ll30Day.setBackgroundResource(R.drawable.purchase_cloud_bg4_1);
            ll7Day.setBackgroundResource(R.drawable.purchase_cloud_bg4);
            ivIndicator30Day.setVisibility(View.VISIBLE);
            ivIndicator7Day.setVisibility(View.INVISIBLE);
            if (temp30DaysList == null || temp30DaysList.isEmpty()) {
                resProductInfo(true);
            } else {
                addData(temp30DaysList);
                adapter.notifyDataSetChanged();
            }
        }
        if (v.getId() == R.id.tv_cloud_agreement_user) {
            // The 《 and 》 brackets are stripped from the agreement name before it is used as the
            // page title.
            WebViewActivity.start(mContext, getString(R.string.NAX_text_132).replace("《", "")
                    .replace("》", ""), sysLanguageHelper.getCloudUserAgreement());
        }
        if (v.getId() == R.id.tv_cloud_agreement_renew) {
            WebViewActivity.start(mContext, getString(R.string.NAX_text_133).replace("《", "")
                    .replace("》", ""), sysLanguageHelper.getCloudServiceAgreement());
        }
        if (v.getId() == R.id.iv_bar_right) {
            startActivity(new Intent(mContext, CloudOrderActivity.class));
        }
        if (v.getId() == R.id.ll_help_center
                || v.getId() == R.id.iv_to_help_center
                || v.getId() == R.id.tv_to_help_center) {
            Intent intent = new Intent(mContext, HelpFeedbackActivity.class);
            intent.putExtra("app", "云储常见问题");
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // adMode is set to 1 whenever a payment flow is launched from onHttpSuccess and goes back
        // to 0 here.
        super.onDestroy();
        // 清空标记
        SharedPreUtil.saveInt(mContext, "adMode", 0);
    }

    @Override
    public void onPurchasesUpdated(JSONObject jsonObject) {
        // Posted to the UI thread; TimerTask serves only as a Runnable. Loading is hidden for
        // every code. Code 360 counts as success only when the reported deviceId equals this
        // screen's device, because the billing singleton can report purchases made for another
        // device. Codes 361 to 364 show the failure string, and 365 shows its own message.
        runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                try {
                    hideLoading();
                    switch (jsonObject.getIntValue("code")) {
                        case 360:
                            if (!isGooglePaymentForCurrentDevice(jsonObject)) {
                                Log.w("SyrerixGooglePay", "Ignore Google success for another device: " + jsonObject.getString("deviceId"));
                                break;
                            }
                            showToast(getString(R.string.NAX_text_148));
                            startActivity(new Intent(mContext, CloudOrderActivity.class));
                            sendCloudStorageMessage(jsonObject.getString("deviceId"));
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
                        default:
                            break;
                    }
                    Log.i("SyrerixGooglePay", "onPurchasesUpdated result: " + jsonObject.toString());
                } catch (Exception e) {
                    Log.i("SyrerixGooglePay", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onAliPayResult(AliPayResult aliPay) {
        // Only result status "9000" takes the success path. Any other status, including null,
        // shows the failure string.
        if (TextUtils.equals(aliPay.getResultStatus(), "9000")) {
            showToast(getString(R.string.NAX_text_148));
            startActivity(new Intent(mContext, CloudOrderActivity.class));
            sendCloudStorageMessage();
        } else {
            showToast(getString(R.string.NAX_text_147));
        }
    }

    @Override
    public void onHttpSuccess(int interfaceCode, Message msg) {
        // Loading is hidden first for every reply, because each request path shows it before
        // calling the presenter. Replies are told apart by interface code.
        super.onHttpSuccess(interfaceCode, msg);
        hideLoading();
        switch (interfaceCode) {
            // Order data for "wechatPay" is handed straight to WxPayUtil. adMode is set to 1, as
            // for every launched payment.
            case 303:
                WxPayResBean bean = (WxPayResBean) msg.obj;
                WxPayUtil.pay(this, bean.getData());
                SharedPreUtil.saveInt(mContext, "adMode", 1);
                break;
            // A Google order was created. The server's data becomes developerPayload, and the
            // product id is goodsID parsed from the selected package's productInfo. The type is
            // "subs" when isSub is "1", else "inapp". A parse failure shows the failure string
            // instead of paying. The result comes back through onPurchasesUpdated.
            case 307:
                JSONObject parameter = new JSONObject();
                CommonBean bean2 = (CommonBean) msg.obj;
                try {
                    org.json.JSONObject jo = new org.json.JSONObject(packageList.get(selectPosition).getProductInfo());
                    parameter.put("productId", jo.getString("goodsID"));
                    parameter.put("productType", packageList.get(selectPosition).getIsSub().equals("1") ? "subs" : "inapp");
                    parameter.put("developerPayload", bean2.getData() + "");
                    parameter.put("offerIdToken", "");
                    parameter.put("deviceId", deviceBean.getDevicesCode());
                    showLoading();
                    SyrerixGooglePay.getInstance().pay(parameter);
                    SharedPreUtil.saveInt(mContext, "adMode", 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(getString(R.string.NAX_text_147));
                }
                break;
            case 301:// 支付宝
                CommonBean aliBean = (CommonBean) msg.obj;
                AliPayUtil.pay(this, aliBean.getData() + "", this);
                SharedPreUtil.saveInt(mContext, "adMode", 1);
                break;
            // Product list for the current tab. Subscriptions come first, then the rest; they are
            // appended to that tab's cache and passed on for the Google price lookup. For items A,
            // B, C with isSub 0, 1, 0 the cache becomes B, A, C.
            case 310:
                CloudPackageBean pkg = (CloudPackageBean) msg.obj;
                if (packageType == TYPE_7DAYS) {
                    temp7DaysList.addAll(sortCategorySub(pkg.getData().getList()));
                    temp7DaysList.addAll(sortCategoryUnSub(pkg.getData().getList()));
                    queryGoogleProductPrice(temp7DaysList);
                }
                if (packageType == TYPE_30DAYS) {
                    temp30DaysList.addAll(sortCategorySub(pkg.getData().getList()));
                    temp30DaysList.addAll(sortCategoryUnSub(pkg.getData().getList()));
                    queryGoogleProductPrice(temp30DaysList);
                }
                break;
            // Order search reply after returning from the web payment. Only the first order is
            // read, and state "1", "2" or "6" counts as paid. An empty list counts as failure.
            case 311:
                CloudOrderBean bean3 = (CloudOrderBean) msg.obj;
                if (bean3.getData().getList() == null || bean3.getData().getList().isEmpty()) {
                    showToast(getString(R.string.NAX_text_147));
                    return;
                }
                String val = bean3.getData().getList().get(0).getState();
                if (val.equals("1") || val.equals("2") || val.equals("6")) {
                    showToast(getString(R.string.NAX_text_148));
                    startActivity(new Intent(mContext, CloudOrderActivity.class));
                    sendCloudStorageMessage();
                } else {
                    showToast(getString(R.string.NAX_text_147));
                }
                break;
            // Code 200 opens the pay URL in a web view and sets isGoToPay, so onResume searches
            // for this order when the user comes back. Other codes show the server message when
            // there is one.
            case 312:
                lakalaPayResultBean = (LakalaPayResultBean) msg.obj;
                if (lakalaPayResultBean.getCode() == 200) {
                    isGoToPay = true;
                    WebViewActivity.start(mContext, "", lakalaPayResultBean.getData().getPayUrl());
                } else {
                    if (!TextUtils.isEmpty(lakalaPayResultBean.getMessage())) {
                        showToast(lakalaPayResultBean.getMessage());
                    }
                }
                break;
            // Service-days check for the chosen method. A payType of "1" blocks with its own
            // message. A device that already has 7 days while the 30-day tab is active, or 30 days
            // while the 7-day tab is active, is refused. Any other day count lets resPayment run
            // with the stored mPayType.
            case 227:
                DevServiceDaysBean devServiceDays = (DevServiceDaysBean) msg.obj;
                if (devServiceDays.getPayType().equals("1")) {
                    showToast(getString(R.string.NAX_text_153));
                    return;
                }
                if ((devServiceDays.getData() == 7 && packageType != TYPE_7DAYS) || (devServiceDays.getData() == 30 && packageType != TYPE_30DAYS)) {
                    showToast(getString(R.string.NAX_text_152));
                } else {
                    resPayment(mPayType);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onHttpError(int interfaceCode, String msg, Object obj) {
        // Errors only hide loading and show the server text when it is non-empty. Nothing else is
        // reset here, so the same steps can be tried again.
        super.onHttpError(interfaceCode, msg, obj);
        hideLoading();
        if (!TextUtils.isEmpty(msg)) {
            showToast(msg);
        }
    }

    /**
     * Returns the link colour for indexes inside p2, that is [len(p1), len(p1)+len(p2)), and for
     * indexes from the end of p3 onward, which is p4. Everything else gets the plain colour. With
     * lengths 5, 4, 1, 4: indexes 0-4 are plain, 5-8 link, 9 plain and 10-13 link.
     */
    private int getProtocolTextColorPosition(String p1, String p2, String p3, String p4, int i) {
        SpannableString ssb1 = new SpannableString(p1);
        SpannableString ssb2 = new SpannableString(p2);
        SpannableString ssb3 = new SpannableString(p3);
        new SpannableString(p4);
        int curPosition = i;
        int position1 = ssb1.length();//p1结束角标
        int position2 = ssb1.length() + ssb2.length();// p2结束角标
        int position3 = ssb1.length() + ssb2.length() + ssb3.length();// p3结束角标

        if (curPosition >= position1 && (curPosition < position2 || curPosition >= position3))
            return -14455041;// 超链接颜色
        return -13421773;// 普通文字颜色
    }

    /**
     * 动态求解 提示内容长度(根据不同语言)
     */
    private int getProtocolTextLng(String... strings) {
        // Sums the char lengths, so "ab" and "cde" give 5. The total serves as an exclusive end
        // index in the joined text.
        int lng = 0;
        for (String str : strings) {
            SpannableString ssb = new SpannableString(str);
            lng += ssb.length();
        }
        return lng;
    }

    //拉卡拉支付后主动查询支付结果
    private boolean isGoToPay = false;
    /**
     * Keeps the last web payment reply, so onResume can read its order id.
     */
    LakalaPayResultBean lakalaPayResultBean;
    /**
     * reqOrderBean and conditionBean are created on first use in onResume and reused for later
     * searches.
     */
    private ReqOrderBean reqOrderBean;
    private ReqOrderConditionBean conditionBean;

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once per web payment, because the flag is cleared before the search. It requests
        // page 1 with size 2, filtered by the order id from the web payment reply. The reply
        // arrives under code 311.
        if (isGoToPay) {
            isGoToPay = false;
            if (reqOrderBean == null) {
                reqOrderBean = new ReqOrderBean();
                reqOrderBean.setPageNum(1);
                reqOrderBean.setPageSize(2);
                conditionBean = new ReqOrderConditionBean();
            }
            conditionBean.setId(lakalaPayResultBean.getData().getOrderId());
            reqOrderBean.setCondition(conditionBean);
            showLoading();
            presenter.sysOrderSearch(Config.getToken(), reqOrderBean);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // resFocusCount limits this to the first focus gain. That is when the product list for the
        // current tab is first requested and, if a product came in the intent, its payment dialog
        // is shown.
        if (hasFocus && resFocusCount <= 0) {
            resFocusCount++;
            resProductInfo(true);
            // 展示商品支付对话框
            showProductPaymentDialog();
        }
    }

    private int resFocusCount = 0;

    private void showProductPaymentDialog() {
        // Without an intent product nothing is shown. The product's app field is set to the device
        // code before it goes into the dialog. A click there sets isPlayProductPayment, so the
        // later resPayment charges this product, and then follows the same agreement-then-payment
        // steps as the pay button.
        if (packageBean != null) {
            packageBean.setApp(deviceBean.getDevicesCode());
            productPaymentDialog = new CloudProductPaymentDialog(mContext, packageBean, new NaxViewClickListener() {
                @Override
                public void onClick(View v, Object j) {
                    isPlayProductPayment = true;
                    if (!isCheckbox) {
                        agreementDialog.show();
                    } else {
                        paymentDialog.show();
                    }
                }
            });
            productPaymentDialog.show();
        }
    }

    private void dismissProductPaymentDialog() {
        // The reference is cleared only when the dialog was showing.
        if (productPaymentDialog != null && productPaymentDialog.isShowing()) {
            productPaymentDialog.dismiss();
            productPaymentDialog = null;
        }
    }

    private boolean isGooglePaymentForCurrentDevice(JSONObject data) {
        // False when the data or the device is missing, when the device code is empty, or when the
        // reported deviceId differs.
        return data != null && deviceBean != null && !TextUtils.isEmpty(deviceBean.getDevicesCode())
                && deviceBean.getDevicesCode().equals(data.getString("deviceId"));
    }

    /**
     * Outside China only packages with a goodsID are kept. Their ids and types are sent to the
     * billing library, and the filtered list replaces the current tab's cache. It is shown with
     * the server prices until onGoogleProductUpdated fills in Google prices. In China the full
     * list is shown as it is.
     */
    private void queryGoogleProductPrice(List<CloudPackageBean.DataBean.PackageBean> dataList) {
        if (!sysLanguageHelper.inChina(mContext)) {
            List<CloudPackageBean.DataBean.PackageBean> googleProductList = getGoogleProduct(dataList);
            JSONArray ja = new JSONArray();
            for (CloudPackageBean.DataBean.PackageBean pck : googleProductList) { // 查询谷歌商品
                try {
                    org.json.JSONObject jo = new org.json.JSONObject(pck.getProductInfo());
                    if (jo.has("goodsID")) {
                        JSONObject jsObj = new JSONObject();
                        jsObj.put("productId", jo.getString("goodsID"));
                        jsObj.put("productType", pck.getIsSub().equals("1") ? "subs" : "inapp");
                        ja.add(jsObj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            SyrerixGooglePay.getInstance().querySkuDetails(ja);

            if (packageType == TYPE_7DAYS) {
                temp7DaysList = googleProductList;
            } else {
                temp30DaysList = googleProductList;
            }
            addData(googleProductList);
        } else {
            addData(dataList);
        }
    }

    /**
     * A package whose productInfo fails to parse as JSON is logged and left out, just like one
     * without a goodsID. The original order is kept.
     */
    private List<CloudPackageBean.DataBean.PackageBean> getGoogleProduct(List<CloudPackageBean.DataBean.PackageBean> pkgs) {
        List<CloudPackageBean.DataBean.PackageBean> result = new ArrayList<>();
        for (int i = 0; i < pkgs.size(); i++) {
            try {
                org.json.JSONObject jo2 = new org.json.JSONObject(pkgs.get(i).getProductInfo());
                if (jo2.has("goodsID")) {
                    result.add(pkgs.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Keeps the packages whose isSub is "1", in their original order. Each kept package also gets
     * "￥" as money symbol in China and an empty symbol elsewhere, where Google prices later supply
     * one.
     */
    private List<CloudPackageBean.DataBean.PackageBean> sortCategorySub(List<CloudPackageBean.DataBean.PackageBean> pkgs) {
        List<CloudPackageBean.DataBean.PackageBean> result = new ArrayList<>();
        boolean inChina = sysLanguageHelper.inChina(mContext);
        for (CloudPackageBean.DataBean.PackageBean pkg : pkgs) {
            if (pkg.getIsSub().equals("1")) {
                pkg.setMoneySymbol(inChina ? "￥" : "");
                result.add(pkg);
            }
        }
        return result;
    }

    /**
     * Complement of sortCategorySub: the packages whose isSub is not "1", with the same symbol
     * rule.
     */
    private List<CloudPackageBean.DataBean.PackageBean> sortCategoryUnSub(List<CloudPackageBean.DataBean.PackageBean> pkgs) {
        List<CloudPackageBean.DataBean.PackageBean> result = new ArrayList<>();
        boolean inChina = sysLanguageHelper.inChina(mContext);
        for (CloudPackageBean.DataBean.PackageBean pkg : pkgs) {
            if (!pkg.getIsSub().equals("1")) {
                pkg.setMoneySymbol(inChina ? "￥" : "");
                result.add(pkg);
            }
        }
        return result;
    }

    /**
     * Replaces packageList's contents and clears every selection flag, then shows or hides the
     * trial tips. It then reselects selectPosition; passing the same index twice just marks that
     * one item. selectPosition must be within the new list.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void addData(List<CloudPackageBean.DataBean.PackageBean> dataList) {
        if (!packageList.isEmpty()) {
            packageList.clear();
            adapter.notifyDataSetChanged();
        }
        for (CloudPackageBean.DataBean.PackageBean pck : dataList) {
            pck.setSelect(false);
            packageList.add(pck);
        }

        updateStoragePackageTipsVisibility(packageList);
        if (!packageList.isEmpty()) {
            selectChange(selectPosition, selectPosition);
        }
    }

    @Override
    public void onGoogleProductUpdated(int code, Object data) {
        // Posted to the UI thread. Only code 368 with a non-null list of ProductDetails is
        // applied. Each detail updates the matching packages in both caches, and then the active
        // tab's cache is shown again through addData.
        runOnUiThread(new TimerTask() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void run() {
                if (data != null) {
                    Log.i("SyrerixGooglePay", "onPurchasesUpdated result: " + data.toString());
                    if (code == 368) {
                        for (ProductDetails pdt : (List<ProductDetails>) data) {
                            temp7DaysList = setGoogleProductPrice(temp7DaysList, pdt);
                            temp30DaysList = setGoogleProductPrice(temp30DaysList, pdt);
                        }
                        if (packageType == TYPE_7DAYS) {
                            addData(temp7DaysList);
                        } else {
                            addData(temp30DaysList);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else Log.i("SyrerixGooglePay", "onPurchasesUpdated result: result is null");
            }
        });
    }

    //设置谷歌商品价格
    private List<CloudPackageBean.DataBean.PackageBean> setGoogleProductPrice(List<CloudPackageBean.DataBean.PackageBean> dataList, ProductDetails dt) {
        // For each package whose goodsID equals the product's id, sets the discount flag, the free
        // trial flag and the price. "inapp" products take the one-time offer price, and other
        // types take the highest phase of the default subscription offer. An empty formatted price
        // becomes "" and zero micros become -1.
        for (int i = 0; i < dataList.size(); i++) {
            if (existsGooglePrice(dt, dataList.get(i))) {
                boolean hasDiscount = SyrerixGooglePay.hasEligibleSubscriptionOffer(dt);
                dataList.get(i).setDiscount(hasDiscount);
                dataList.get(i).setHasFreeTrial(SyrerixGooglePay.hasEligibleFreeTrialOffer(dt));
                //设置获取商品价格
                long priceAmountMicros;
                String formattedPrice;
                if (dt.getProductType().equals("inapp")) {
                    priceAmountMicros = dt.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                    formattedPrice = dt.getOneTimePurchaseOfferDetails().getFormattedPrice();
                } else {
                    //订阅商品价格
                    Map<String, Object> result = getSubsGooglePrice(dt);
                    priceAmountMicros = result.containsKey("priceAmountMicros") ? (long) result.get("priceAmountMicros") : -1;
                    formattedPrice = result.containsKey("formattedPrice") ? (String) result.get("formattedPrice") : "";
                }

                try {
                    if (TextUtils.isEmpty(formattedPrice)) {
                        formattedPrice = "";
                    }
                    if (priceAmountMicros == 0) {
                        priceAmountMicros = -1;
                    }
                    // The currency symbol is split off the price, so "$4.99" gives symbol "$"
                    // and price "4.99".
                    String[] symbolAndPrice = SyrerixGooglePay.splitCurrency(formattedPrice);
                    dataList.get(i).setMoneySymbol(symbolAndPrice[0]);
                    dataList.get(i).setFormattedPrice(symbolAndPrice[1]);
                    dataList.get(i).setPrice(symbolAndPrice[1]);
                    dataList.get(i).setPriceAmountMicros(priceAmountMicros);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return dataList;
    }

    //订阅商品价格：取默认订阅方案各阶段中的最高价格
    private Map<String, Object> getSubsGooglePrice(ProductDetails details) {
        // Starts from -1 and "", so those are returned when there is no default offer. With phases
        // of 0, 1,990,000 and 4,990,000 micros the last one wins, together with its formatted
        // price. If every phase is 0, the result is 0, which the caller turns into -1.
        Map<String, Object> result = new HashMap<>();
        ProductDetails.SubscriptionOfferDetails subOfferDetail = SyrerixGooglePay.getDefaultSubscriptionOffer(details);
        long priceAmountMicros = -1;
        String formattedPrice = "";
        if (subOfferDetail != null) {
            List<ProductDetails.PricingPhase> phaseList = subOfferDetail.getPricingPhases().getPricingPhaseList();
            for (ProductDetails.PricingPhase pricingPhase : phaseList) {
                if (priceAmountMicros < pricingPhase.getPriceAmountMicros()) {
                    priceAmountMicros = pricingPhase.getPriceAmountMicros();
                    formattedPrice = pricingPhase.getFormattedPrice();
                }
            }
        }
        result.put("priceAmountMicros", priceAmountMicros);
        result.put("formattedPrice", formattedPrice);
        return result;
    }

    /**
     * True only when productInfo parses and its goodsID equals the product id. A parse error or a
     * missing key is logged and gives false.
     */
    private boolean existsGooglePrice(ProductDetails dt, CloudPackageBean.DataBean.PackageBean obj) {
        try {
            org.json.JSONObject jo = new org.json.JSONObject(obj.getProductInfo());
            Log.i("setGoogleProductPrice", dt.toString());
            if (dt.getProductId().equals(jo.getString("goodsID"))) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears the previous item's flag, sets the new one and writes symbol + price + the suffix
     * string on the pay button. With "￥" and "19.9" the button text starts "￥19.9". Both indexes
     * must be valid in packageList.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void selectChange(int previous, int p) {
        packageList.get(previous).setSelect(false);
        packageList.get(p).setSelect(true);
        selectPosition = p;
        adapter.notifyDataSetChanged();
        String money = packageList.get(p).getMoneySymbol() + packageList.get(p).getPrice() + getResources().getString(R.string.NAX_text_137);
        btnPayment.setText(money);
    }

    // 有免费试用的套餐时显示提示
    private void updateStoragePackageTipsVisibility(List<CloudPackageBean.DataBean.PackageBean> packages) {
        // Stops at the first package with a free trial. An empty list hides the tips.
        boolean hasFreeTrial = false;
        Iterator<CloudPackageBean.DataBean.PackageBean> iterator = packages.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().hasFreeTrial()) {
                hasFreeTrial = true;
                break;
            }
        }
        tvStoragePackageTips.setVisibility(hasFreeTrial ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 发起支付
     */
    private void resPayment(String payType) {
        // A pending intent-product payment uses packageBean's id, clears the flag and closes the
        // product dialog. Otherwise the selected list item's id is used. The reply comes back in
        // onHttpSuccess under 303, 301 or 307, depending on the method.
        String packageId;
        if (isPlayProductPayment) {
            packageId = packageBean.getId();
            isPlayProductPayment = false;
            dismissProductPaymentDialog();
        } else {
            packageId = packageList.get(selectPosition).getId();
        }
        showLoading();
        switch (payType) {
            case "wechatPay":
                presenter.getWxPayInfo(Config.getToken(), packageId, deviceBean.getDevicesCode());
                break;
            case "aliPay":
                presenter.getAliPayInfo(Config.getToken(), packageId, "false", deviceBean.getDevicesCode());
                break;
            case "googlePay":
                // Previous orders of both types are queried before the new Google order is
                // created.
                SyrerixGooglePay.getInstance().queryOldOrder("subs");
                SyrerixGooglePay.getInstance().queryOldOrder("inapp");
                presenter.createGoogleOrder(Config.getToken(), packageId, deviceBean.getDevicesCode());
                break;
            default:
                break;
        }
    }

    private void resProductInfo(boolean showDialog) {
        // Requests page 1 with up to 20 on-shelf products for the current tab's product name. It
        // asks for app "android" in China and "google" elsewhere. The reply arrives under code
        // 310.
        if (showDialog) showLoading();
        ReqProInfoBean productInfo = new ReqProInfoBean();
        productInfo.setPageNum(1);
        productInfo.setPageSize(20);
        myConditionBean.setApp(sysLanguageHelper.inChina(mContext) ? "android" : "google");
        myConditionBean.setShelfState("1");
        if (deviceBean != null) {
            myConditionBean.setDevicesCode(deviceBean.getDevicesCode());
        }
        myConditionBean.setProductName(packageType == TYPE_7DAYS ? "7天滚动存储" : "30天滚动存储");
        productInfo.setCondition(myConditionBean);
        Log.i(PurchaseCloudActivity.class.getSimpleName(), myConditionBean.toString());
        presenter.productInfoSearch(Config.getToken(), productInfo);
    }

    /**
     * 通知设备开启云存储
     */
    private void sendCloudStorageMessage() {
        // Uses this screen's device. With no device the code is empty, and the overload skips
        // sending.
        sendCloudStorageMessage(deviceBean == null ? "" : deviceBean.getDevicesCode());
    }

    private void sendCloudStorageMessage(String targetDeviceCode) {
        // Sends {"code":221,"cloudStorage":1} to the given device through apiMqttSendSetting, with
        // the token as topic. An empty code is skipped with a warning. The presenter is created on
        // first use.
        if (TextUtils.isEmpty(targetDeviceCode)) {
            Log.w("SyrerixGooglePay", "Skip cloud storage command without device id");
            return;
        }
        showLoading();
        org.json.JSONObject obj = new org.json.JSONObject();
        try {
            obj.put("code", 221);
            obj.put("cloudStorage", 1);
            String topic = Config.getToken();
            if (devicePresenter == null) {
                devicePresenter = new DevicePresenter(this);
            }
            devicePresenter.apiMqttSendSetting(topic, targetDeviceCode, obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
