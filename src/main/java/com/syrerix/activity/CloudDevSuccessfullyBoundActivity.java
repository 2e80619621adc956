/*
 * Shown after a device is bound, this screen lets the user name the device and either keep SD card
 * storage or buy a cloud storage package. On first window focus it requests the package list for
 * the current 7-day or 30-day tab; the result (code 310) is cached per tab, and outside China it
 * is cut down to Google products whose prices are fetched asynchronously and merged in
 * onGoogleProductUpdated. Pressing Next on the cloud path needs the protocol checkbox (offered
 * through the agreement dialog), then a payment choice, then a device service-days check (code
 * 227), before resPayment starts a Google Play, WeChat or Alipay order. Every payment success path
 * opens the order screen and sends setting code 221 to the device. packageList, selectPosition and
 * packageType are shared by the adapter, the tab switching and the payment steps.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.google.gson.Gson;
import com.syrerix.adapter.CloudPackageAdapter;
import com.syrerix.bean.AliPayResult;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CloudOrderBean;
import com.syrerix.bean.CloudPackageBean;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DevServiceDaysBean;
import com.syrerix.bean.ReqProInfoBean;
import com.syrerix.bean.ReqProInfoConditionBean;
import com.syrerix.bean.WxPayResBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.AdapterClickSafeHelper;
import com.syrerix.common.util.AliPayUtil;
import com.syrerix.common.util.LogUtil;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Google billing purchase results, Google product-detail results and Alipay results
 * through the three listener interfaces, in addition to the click and HTTP callbacks from
 * BaseActivity.
 */
public class CloudDevSuccessfullyBoundActivity extends BaseActivity implements SyrerixGooglePay.SyrerixGooglePayListener, SyrerixGooglePay.SyrerixGoogleProductListener, AliPayUtil.AlipayCallback {

    //协议链接文字颜色
    private static final int PROTOCOL_LINK_COLOR = 0xFF236EFF;
    //协议普通文字颜色
    private static final int PROTOCOL_TEXT_COLOR = 0xFF333333;

    private RelativeLayout rlCloudStorage;
    private RelativeLayout rlSDCardStorage;
    private LinearLayout llCloudPackage;
    private LinearLayout llProtocol;
    private ImageView ivStorageCheckbox;
    private ImageView ivProtocolCheckbox;
    private EditText deviceNameET;
    private Button btnNext;

    private LinearLayout ll7Day;
    private LinearLayout ll30Day;

    private final int STORAGE_TYPE_cloud = 0;
    private final int STORAGE_TYPE_sd_card = 1;
    /**
     * Starts as cloud; updateStorageType is what keeps the cards, package area, protocol row and
     * checkbox image in step with this value.
     */
    private int storageType = STORAGE_TYPE_cloud;//0:云存储 ，1:sd卡
    /**
     * Filled in initView with the preset room-name views; updateDevName highlights one of them and
     * copies its text into the name field.
     */
    private final List<TextView> tvList = new ArrayList<>();
    private DevicePresenter devicePresenter;
    /**
     * Read in initData from the preference key "tocket" and used only for the rename request;
     * every other request here takes Config.getToken() instead.
     */
    private String token;

    private String devId;
    private String devName;
    private final SysLanguageHelper sysLanguageHelper = new SysLanguageHelper();
    private CloudAgreementDialog agreementDialog;
    private CloudPkgPaymentDialog paymentDialog;

    private CloudPackageAdapter adapter;
    private ImageView ivIndicator7Day;
    private ImageView ivIndicator30Day;
    /**
     * Holds 1 or 2 to match TYPE_7DAYS and TYPE_30DAYS; several places compare against the
     * literals 1 and 2 directly, so the constants and literals must stay equal.
     */
    private int packageType = 1;
    private final int TYPE_7DAYS = 1;
    private final int TYPE_30DAYS = 2;

    /**
     * Per-tab caches of the fetched packages; once a tab's list is non-empty, switching back to
     * that tab reuses it and sends no new request.
     */
    private List<CloudPackageBean.DataBean.PackageBean> temp7DaysList = new ArrayList<>();
    private List<CloudPackageBean.DataBean.PackageBean> temp30DaysList = new ArrayList<>();

    /**
     * The same list object is handed to the adapter, so it is cleared and refilled in place and
     * never replaced.
     */
    private final List<CloudPackageBean.DataBean.PackageBean> packageList = new ArrayList<>();
    /**
     * Index into packageList of the chosen package; it is reset to 0 on each tab switch and read
     * by the payment steps to pick the product.
     */
    private int selectPosition = 0;
    private PayPresenter payPresenter;
    private SettingPresenter settingPresenter;
    private final Gson gson = new Gson();
    private TextView tvStoragePackageTips;
    /**
     * A single condition object reused by every product request; getProductInfo overwrites all of
     * its fields each time.
     */
    private final ReqProInfoConditionBean myConditionBean = new ReqProInfoConditionBean();
    /**
     * Counts window-focus gains so the product list is fetched only on the first one.
     */
    private int resFocusCount = 0;

    @Override
    public void initData() {
        buildDialog();
        token = SharedPreUtil.getString(CloudDevSuccessfullyBoundActivity.this, "tocket", "");
        updateStorageType(STORAGE_TYPE_cloud);

        initProtocol();
        initRecyclerView();

        payPresenter = new PayPresenter(this);
        settingPresenter = new SettingPresenter(this);

        // Missing or empty extras are turned into "" so the later requests and the rename fallback
        // never get null.
        devId = getIntent().getStringExtra("devId");
        if (TextUtils.isEmpty(devId)) {
            devId = "";
        }

        devName = getIntent().getStringExtra("devName");
        if (TextUtils.isEmpty(devName)) {
            devName = "";
        }

        if (!sysLanguageHelper.inChina(mContext)) {
            // Google billing is set up only outside China; this activity is passed as both the
            // purchase and the product listener, together with the device id.
            SyrerixGooglePay.getInstance().register(this, this, this, devId);//购买支付 监听器
        }
    }

    private void initProtocol() {
        // Builds the agreement sentence from four string resources; the second and fourth parts
        // act as links to the user agreement and the service agreement.
        TextView tvProtocol = findViewById(R.id.tvProtocol);

        String part1 = getResources().getString(R.string.NAX_text_141);
        String part2 = getResources().getString(R.string.NAX_text_132);
        String part3 = getResources().getString(R.string.and);
        String part4 = getResources().getString(R.string.NAX_text_133);

        String fullText = part1 + part2 + part3 + part4;

        // Cumulative end offsets of part 2 and part 4; with part lengths 5, 4, 1 and 4 this gives
        // {9, 14}.
        int[] pls = {getProtocolTextLng(part1, part2), getProtocolTextLng(part1, part2, part3, part4),};

        SpannableString spannableString = new SpannableString(fullText);
        // 设置可点击的文本内容及其对应的事件处理
        for (int i = 0; i < spannableString.length(); i++) {
            int color = getProtocolTextColorPosition(part1, part2, part3, part4, i);
            int finalI = i;
            CustomClickableCloudSpan clickableSpan = new CustomClickableCloudSpan(color) {
                @Override
                public void onClick(@NonNull View widget) {
                    // 处理文本点击事件
                    if (color == PROTOCOL_LINK_COLOR && finalI < pls[0]) {
                        WebViewActivity.start(mContext, getString(R.string.NAX_text_132), sysLanguageHelper.getCloudUserAgreement());
                    } else if (color == PROTOCOL_LINK_COLOR && finalI < pls[1]) {
                        WebViewActivity.start(mContext, getString(R.string.NAX_text_133), sysLanguageHelper.getCloudServiceAgreement());
                    }
                    Log.d("TextView", "Clicked character at index: " + finalI);
                }
            };
            // Each span covers exactly one character, [i, i + 1), and does not grow when text is
            // inserted at either edge.
            spannableString.setSpan(clickableSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvProtocol.setText(spannableString);

        // 设置 TextView 可点击
        tvProtocol.setMovementMethod(LinkMovementMethod.getInstance());

        // 这行代码是为了解决 TextView 点击时的默认高亮效果
        tvProtocol.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * 第二段和第四段文字为链接颜色，其余为普通颜色
     */
    private int getProtocolTextColorPosition(String part1, String part2, String part3, String part4, int index) {
        int len1 = new SpannableString(part1).length();
        int len2 = new SpannableString(part2).length();
        int len3 = new SpannableString(part3).length();
        if (index >= len1 && (index < len1 + len2 || index >= len1 + len2 + len3)) {
            return PROTOCOL_LINK_COLOR;
        }
        return PROTOCOL_TEXT_COLOR;
    }

    /**
     * Returns the total character count of the given parts; initProtocol uses it to get the end
     * offsets of part 2 and part 4.
     */
    private int getProtocolTextLng(String... parts) {
        int length = 0;
        for (String part : parts) {
            length += new SpannableString(part).length();
        }
        return length;
    }

    /**
     * Shows the packages as a horizontal row backed by packageList; a tap is dropped when
     * AdapterClickSafeHelper rejects it, or when the tapped item is already selected.
     */
    private void initRecyclerView() {
        adapter = new CloudPackageAdapter(packageList, mContext, gson);
        RecyclerView rcvCloudPackage = findViewById(R.id.rcv_cloud_package);
        rcvCloudPackage.setLayoutManager(new LinearLayoutManager(CloudDevSuccessfullyBoundActivity.this, LinearLayoutManager.HORIZONTAL, false));
        rcvCloudPackage.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter, view, position) -> {
            //安全的点击
            if (!AdapterClickSafeHelper.safeClickWithItem(adapter, position)) {
                return;
            }
            if (selectPosition != position) {
                selectChange(selectPosition, position);
            }
        });

    }

    @SuppressLint("NotifyDataSetChanged")
    private void addData(List<CloudPackageBean.DataBean.PackageBean> list) {
        if (!packageList.isEmpty()) {
            packageList.clear();
            adapter.notifyDataSetChanged();
        }
        for (CloudPackageBean.DataBean.PackageBean pack : list) {
            pack.setSelect(false);
            packageList.add(pack);
        }
        updateStoragePackageTipsVisibility(packageList);
        if (!packageList.isEmpty()) {
            selectChange(selectPosition, selectPosition);
        }
    }

    //有免费试用的套餐时 显示提示
    private void updateStoragePackageTipsVisibility(List<CloudPackageBean.DataBean.PackageBean> list) {
        // Uses INVISIBLE rather than GONE, so the tip keeps its space and the layout does not
        // shift when it appears.
        boolean hasFreeTrial = false;
        for (CloudPackageBean.DataBean.PackageBean pack : list) {
            if (pack.hasFreeTrial()) {
                hasFreeTrial = true;
                break;
            }
        }
        tvStoragePackageTips.setVisibility(hasFreeTrial ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Outside China, keeps only the items with a goodsID and sends their ids to Google as "subs"
     * (isSub "1") or "inapp". The filtered list then replaces the current tab's cache and is shown
     * at once without prices; the prices arrive later in onGoogleProductUpdated. In China the list
     * is shown unchanged.
     */
    private void queryGoogleProductPrice(List<CloudPackageBean.DataBean.PackageBean> list) {
        //非中国用户 查询谷歌商品价格，再刷新列表
        if (!sysLanguageHelper.inChina(mContext)) {
            //只保留谷歌商品
            list = getGoogleProduct(list);

            //谷歌商品列表
            JSONArray jsonArray = new JSONArray();

            for (CloudPackageBean.DataBean.PackageBean pack : list) {
                try {
                    // productInfo is a JSON string; an item whose JSON fails to parse is skipped
                    // here by the catch and does not stop the loop.
                    JSONObject info = new JSONObject(pack.getProductInfo());
                    if (info.has("goodsID")) {
                        com.alibaba.fastjson.JSONObject jo = new com.alibaba.fastjson.JSONObject();
                        jo.put("productId", info.getString("goodsID"));
                        jo.put("productType", pack.getIsSub().equals("1") ? "subs" : "inapp");
                        jsonArray.add(jo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //查询谷歌商品价格
            SyrerixGooglePay.getInstance().querySkuDetails(jsonArray);

            // The filtered list becomes the cache so that onGoogleProductUpdated prices the same
            // bean objects that are shown.
            if (packageType == 1) {
                temp7DaysList = list;
            } else {
                temp30DaysList = list;
            }
            addData(list);
        } else {
            addData(list);
        }
    }

    //展示并更新商品价格
    private List<CloudPackageBean.DataBean.PackageBean> setGoogleProductPrice(List<CloudPackageBean.DataBean.PackageBean> list, ProductDetails details) {
        for (int i = 0; i < list.size(); i++) {
            if (existsGooglePrice(details, list.get(i))) {
                list.get(i).setDiscount(SyrerixGooglePay.hasEligibleSubscriptionOffer(details));//设置 优惠
                list.get(i).setHasFreeTrial(SyrerixGooglePay.hasEligibleFreeTrialOffer(details));//设置 免费试用机会
                long priceAmountMicros;
                String formattedPrice;
                if (details.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    //单次产品
                    priceAmountMicros = details.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                    formattedPrice = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
                } else {
                    //订阅产品：显示基础价最高的价格
                    Map<String, Object> priceMap = getSubsGooglePrice(details);
                    // Stays -1 when the map lacks the key, which getSubsGooglePrice in fact always
                    // fills.
                    priceAmountMicros = -1L;
                    if (priceMap.containsKey("priceAmountMicros")) {
                        priceAmountMicros = (long) priceMap.get("priceAmountMicros");
                    }
                    formattedPrice = "";
                    if (priceMap.containsKey("formattedPrice")) {
                        formattedPrice = (String) priceMap.get("formattedPrice");
                    }
                }
                try {
                    if (TextUtils.isEmpty(formattedPrice)) {
                        formattedPrice = "";
                    }
                    // A zero price is stored as -1, the same value used when no price was found.
                    if (priceAmountMicros == 0) {
                        priceAmountMicros = -1L;
                    }

                    // The currency symbol is split off the price, so "$4.99" becomes symbol "$"
                    // and price "4.99".
                    String[] symbolAndPrice = SyrerixGooglePay.splitCurrency(formattedPrice);//去掉货币符号
                    // Index 0 holds the currency symbol and index 1 the amount; if anything in
                    // this block throws, the item keeps its earlier symbol, price and micros.
                    list.get(i).setMoneySymbol(symbolAndPrice[0]);
                    list.get(i).setFormattedPrice(symbolAndPrice[1]);

                    list.get(i).setPriceAmountMicros(priceAmountMicros);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Takes the default subscription offer and keeps the pricing phase with the highest micros, so
     * a free or reduced intro phase is not shown as the price. Example: phases of 0 and 4990000
     * micros give 4990000 and that phase's formatted text. With no offer the result is -1 and "".
     */
    private Map<String, Object> getSubsGooglePrice(ProductDetails details) {
        Map<String, Object> map = new HashMap<>();
        ProductDetails.SubscriptionOfferDetails offerDetails = SyrerixGooglePay.getDefaultSubscriptionOffer(details);
        long priceAmountMicros = -1L;
        String formattedPrice = "";

        if (offerDetails != null) {
            for (ProductDetails.PricingPhase pricingPhase : offerDetails.getPricingPhases().getPricingPhaseList()) {
                if (priceAmountMicros < pricingPhase.getPriceAmountMicros()) {
                    priceAmountMicros = pricingPhase.getPriceAmountMicros();
                    formattedPrice = pricingPhase.getFormattedPrice();
                }
            }
        }
        map.put("priceAmountMicros", priceAmountMicros);
        map.put("formattedPrice", formattedPrice);
        return map;
    }

    /**
     * True only when the item's goodsID equals the product id; a parse error or a missing goodsID
     * key ends in false.
     */
    private boolean existsGooglePrice(ProductDetails details, CloudPackageBean.DataBean.PackageBean pack) {
        try {
            JSONObject info = new JSONObject(pack.getProductInfo());
            Log.i("setGoogleProductPrice", details.toString());
            //存在商品价格
            return details.getProductId().equals(info.getString("goodsID"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Keeps, in their original order, the items whose productInfo JSON has a goodsID; items with
     * unparsable JSON are dropped.
     */
    private List<CloudPackageBean.DataBean.PackageBean> getGoogleProduct(List<CloudPackageBean.DataBean.PackageBean> list) {
        List<CloudPackageBean.DataBean.PackageBean> newList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            try {
                JSONObject info = new JSONObject(list.get(i).getProductInfo());
                if (info.has("goodsID")) {
                    newList.add(list.get(i));//谷歌商品列表
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return newList;
    }

    /**
     * Tells the device that cloud storage is now active by sending {"code":221,"cloudStorage":1}
     * as a setting through DevicePresenter, which is created on first use.
     */
    private void sendMQTT221() {
        showLoading();
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", 221);
            jo.put("cloudStorage", 1);

            //发送
            String[] mParams = new String[2];
            mParams[0] = Config.getToken();
            mParams[1] = jo.toString();
            if (devicePresenter == null) {
                devicePresenter = new DevicePresenter(CloudDevSuccessfullyBoundActivity.this);
            }
            devicePresenter.apiMqttSendSetting(TextUtils.isEmpty(mParams[0]) ? "" : mParams[0], devId, mParams[1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("CutPasteId")
    @Override
    public void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.ADD_successfully);

        rlCloudStorage = findViewById(R.id.rlCloudStorage);
        rlSDCardStorage = findViewById(R.id.rlSDCardStorage);
        llCloudPackage = findViewById(R.id.llCloudPackage);
        llProtocol = findViewById(R.id.llProtocol);
        deviceNameET = findViewById(R.id.device_name);
        ivStorageCheckbox = findViewById(R.id.ivStorageCheckbox);
        ivProtocolCheckbox = findViewById(R.id.ivProtocolCheckbox);
        btnNext = findViewById(R.id.btnNext);

        ll7Day = findViewById(R.id.ll_7day);
        ll30Day = findViewById(R.id.ll_30day);
        ivIndicator7Day = findViewById(R.id.iv_indicator_7day);
        ivIndicator30Day = findViewById(R.id.iv_indicator_30day);

        tvStoragePackageTips = findViewById(R.id.tv_storage_package_tips);
        // The free-trial tip starts hidden until addData finds a package that has a trial.
        tvStoragePackageTips.setVisibility(View.INVISIBLE);
        ivIndicator7Day.setVisibility(View.VISIBLE);
        ivIndicator30Day.setVisibility(View.INVISIBLE);
        btnNext.setText(getString(R.string.NAX_text_190));//Next
        setColorBar(com.welnolor.sdk.R.color.white);
        tvList.add(findViewById(R.id.living_room));
        tvList.add(findViewById(R.id.bedroom));
        tvList.add(findViewById(R.id.living_hall));
        tvList.add(findViewById(R.id.doorway));
        tvList.add(findViewById(R.id.office));
        tvList.add(findViewById(R.id.staircase));
        tvList.add(findViewById(R.id.dining_room));
        tvList.add(findViewById(R.id.main_gate));
    }

    @Override
    public void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        rlCloudStorage.setOnClickListener(this);
        rlSDCardStorage.setOnClickListener(this);
        findViewById(R.id.living_room).setOnClickListener(this);
        findViewById(R.id.bedroom).setOnClickListener(this);
        findViewById(R.id.living_hall).setOnClickListener(this);
        findViewById(R.id.doorway).setOnClickListener(this);
        findViewById(R.id.office).setOnClickListener(this);
        findViewById(R.id.staircase).setOnClickListener(this);
        findViewById(R.id.dining_room).setOnClickListener(this);
        findViewById(R.id.main_gate).setOnClickListener(this);
        ivStorageCheckbox.setOnClickListener(this);
        findViewById(R.id.tvStorageCheckbox).setOnClickListener(this);
        findViewById(R.id.ll_help_center).setOnClickListener(this);
        btnNext.setOnClickListener(this);
        findViewById(R.id.tvSkip).setOnClickListener(this);
        ll7Day.setOnClickListener(this);
        ll30Day.setOnClickListener(this);
        ivProtocolCheckbox.setOnClickListener(this);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_cloud_dev_successfully_bound;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Dispatches on view id; the back and skip controls simply close the screen.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rlCloudStorage://0
                updateStorageType(STORAGE_TYPE_cloud);
                break;
            case R.id.rlSDCardStorage://1
                updateStorageType(STORAGE_TYPE_sd_card);
                break;
            case R.id.iv_back:
            case R.id.tvSkip://点击跳过sd卡
                closeSendEvent();
                break;
            case R.id.ll_7day://7天包
                // Tapping the tab that is already active returns early, so the list is neither
                // reloaded nor reset to its first item.
                if (packageType == TYPE_7DAYS) {
                    return;
                }
                updatePackageType(TYPE_7DAYS);
                break;
            case R.id.ll_30day://30天包
                if (packageType == TYPE_30DAYS) {
                    return;
                }
                updatePackageType(TYPE_30DAYS);
                break;
            case R.id.living_room://客厅
            case R.id.bedroom://卧室
            case R.id.living_hall://客厅
            case R.id.doorway://门厅
            case R.id.office://办公室
            case R.id.staircase://楼梯间
            case R.id.dining_room://餐厅
            case R.id.main_gate://大门
                // Every room id listed above belongs to a TextView, so this cast holds for each of
                // these cases.
                TextView view = (TextView) v;
                updateDevName(view);
                break;
            case R.id.ivStorageCheckbox://不选中 不显示
            case R.id.tvStorageCheckbox:
                // Shared by the checkbox image and its label: each tap flips between cloud and SD
                // card.
                updateStorageType(storageType == STORAGE_TYPE_sd_card ? STORAGE_TYPE_cloud : STORAGE_TYPE_sd_card);//切换下一个选项
                break;
            case R.id.ivProtocolCheckbox:
                // The selected state of this image is the only record that the agreement was
                // accepted; the Next button reads it.
                boolean selected = ivProtocolCheckbox.isSelected();
                ivProtocolCheckbox.setImageResource(selected ? R.mipmap.checkbox_off : R.mipmap.checkbox_on);
                ivProtocolCheckbox.setSelected(!selected);
                break;
            case R.id.ll_help_center:
                Intent intent = new Intent(mContext, HelpFeedbackActivity.class);
                // Passes a fixed label under the extra key "app" to the help screen.
                intent.putExtra("app", "云储常见问题");
                startActivity(intent);
                break;
            case R.id.btnNext:
                // On the SD card path the device is renamed to the typed name, or to devName when
                // the field is empty, and the screen closes at once without waiting for the
                // result.
                if (storageType == STORAGE_TYPE_sd_card) {//sd card
                    String[] mParams = new String[3];
                    mParams[0] = token;
                    mParams[1] = devId;
                    mParams[2] = deviceNameET.getText().toString().isEmpty() ? devName : deviceNameET.getText().toString();
                    if (devicePresenter == null) {
                        devicePresenter = new DevicePresenter(CloudDevSuccessfullyBoundActivity.this);
                    }
                    devicePresenter.reNameDevice(mParams[0], mParams[1], mParams[2]);
                    finish();
                } else {//cloud
                    // The cloud path needs a loaded package list and an accepted agreement before
                    // the payment dialog appears; otherwise it stops with a toast or with the
                    // agreement dialog.
                    if (packageList.isEmpty()) {
                        showToast(getString(R.string.NAX_text_144));//套餐获取不了 或 为空
                        return;
                    }
                    //没选协议 需要显示协议弹窗
                    if (!ivProtocolCheckbox.isSelected()) {
                        showAgreementDialog();
                        return;
                    }
                    //显示选择支付弹窗
                    showPaymentDialog();
                }
                break;
        }
    }

    @Override
    public void onClick(View view, int position) {
    }

    /**
     * Only finishes; the device-update event is posted from onDestroy, so the back button, skip
     * and rename all end up sending it.
     */
    public void closeSendEvent() {
        finish();
    }

    /**
     * Highlights the tapped room view, puts its text into the name field and restores the default
     * look on every other room view.
     */
    private void updateDevName(TextView v) {
        for (TextView t : tvList) {
            if (t.getId() == v.getId()) {
                t.setTextColor(getResources().getColor(R.color.SkyBlue));
                t.setBackgroundResource(R.drawable.background_blue_bg_black_border);
                deviceNameET.setText(t.getText().toString());
            } else {
                t.setTextColor(getResources().getColor(R.color.dark_gray));
                t.setBackgroundResource(R.drawable.background_white_stroke_white_12);
            }
        }

    }

    @SuppressLint("NotifyDataSetChanged")
    private void updatePackageType(int type) {
        if (type == TYPE_7DAYS) {
            packageType = TYPE_7DAYS;
            ll7Day.setBackgroundResource(R.drawable.purchase_cloud_bg4_1);
            ll30Day.setBackgroundResource(R.drawable.purchase_cloud_bg4);
            ivIndicator7Day.setVisibility(View.VISIBLE);
            ivIndicator30Day.setVisibility(View.INVISIBLE);
            selectPosition = 0;
            if (temp7DaysList == null || temp7DaysList.isEmpty()) {
                getProductInfo();
            } else {
                addData(temp7DaysList);
                adapter.notifyDataSetChanged();
            }
        }

        if (type == TYPE_30DAYS) {
            packageType = TYPE_30DAYS;
            ll30Day.setBackgroundResource(R.drawable.purchase_cloud_bg4_1);
            ll7Day.setBackgroundResource(R.drawable.purchase_cloud_bg4);
            ivIndicator30Day.setVisibility(View.VISIBLE);
            ivIndicator7Day.setVisibility(View.INVISIBLE);
            selectPosition = 0;
            if (temp30DaysList == null || temp30DaysList.isEmpty()) {
                getProductInfo();
            } else {
                addData(temp30DaysList);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps only subscription items (isSub "1") and gives them the "￥" symbol in China or an empty
     * one elsewhere, where the Google price later supplies the symbol.
     */
    private List<CloudPackageBean.DataBean.PackageBean> sortCategorySub(List<CloudPackageBean.DataBean.PackageBean> list) {
        List<CloudPackageBean.DataBean.PackageBean> newList = new ArrayList<>();
        boolean inChina = sysLanguageHelper.inChina(mContext);
        for (CloudPackageBean.DataBean.PackageBean pack : list) {
            if (pack.getIsSub().equals("1")) {
                pack.setMoneySymbol(inChina ? "￥" : "");
                newList.add(pack);
            }
        }

        return newList;
    }

    /**
     * The counterpart of sortCategorySub for one-time items; in code 310 the subscriptions are
     * added first and these after them.
     */
    private List<CloudPackageBean.DataBean.PackageBean> sortCategoryUnSub(List<CloudPackageBean.DataBean.PackageBean> list) {
        List<CloudPackageBean.DataBean.PackageBean> newList = new ArrayList<>();
        boolean inChina = sysLanguageHelper.inChina(mContext);
        for (CloudPackageBean.DataBean.PackageBean pack : list) {
            if (!pack.getIsSub().equals("1")) {
                pack.setMoneySymbol(inChina ? "￥" : "");
                newList.add(pack);
            }
        }

        return newList;
    }

    /**
     * Sets the mode and updates the views for it: cloud shows the package and protocol areas, SD
     * card hides them with GONE. The Next label is the same in both modes.
     */
    private void updateStorageType(int type) {
        storageType = type;
        if (storageType == STORAGE_TYPE_cloud) {//0
            rlCloudStorage.setBackgroundResource(R.drawable.nax_added_complete_blue_radius_15);
            rlSDCardStorage.setBackgroundResource(R.drawable.nax_added_complete_grey_radius_15);
            llCloudPackage.setVisibility(View.VISIBLE);
            llProtocol.setVisibility(View.VISIBLE);
            ivStorageCheckbox.setImageResource(R.mipmap.checkbox_on);
            btnNext.setText(getString(R.string.NAX_text_190));//Next
        } else {//1
            rlSDCardStorage.setBackgroundResource(R.drawable.nax_added_complete_blue_radius_15);
            rlCloudStorage.setBackgroundResource(R.drawable.nax_added_complete_grey_radius_15);
            llCloudPackage.setVisibility(View.GONE);
            llProtocol.setVisibility(View.GONE);
            ivStorageCheckbox.setImageResource(R.mipmap.checkbox_off);
            btnNext.setText(getString(R.string.NAX_text_190));//Next
        }
    }

    /**
     * The dialog is built once and reused. Its callback passes a string tag: "cancel" only logs,
     * "confirm" ticks the protocol box and moves on to payment, "userAgreement" opens the user
     * agreement, and any other tag opens the service agreement.
     */
    private void showAgreementDialog() {
        if (agreementDialog == null) {
            agreementDialog = new CloudAgreementDialog(this, CloudDevSuccessfullyBoundActivity.this, 1);
            agreementDialog.setOnClickListener((view) -> {
                if (view.equals("cancel")) {
                    LogUtil.i("X_V720_TAG", "cancel");
                } else if (view.equals("confirm")) {
                    ivProtocolCheckbox.setSelected(true);
                    ivProtocolCheckbox.setImageResource(R.mipmap.checkbox_on);
                    //支付弹窗
                    showPaymentDialog();
                } else {
                    String url = "";
                    String title = "";
                    if (view.equals("userAgreement")) {
                        url = sysLanguageHelper.getCloudUserAgreement();
                        title = getString(R.string.NAX_text_132);
                    } else {
                        url = sysLanguageHelper.getCloudServiceAgreement();
                        title = getString(R.string.NAX_text_133);
                    }

                    //用户协议/服务协议
                    WebViewActivity.start(mContext, title, url);
                }
            });
        }
        agreementDialog.show();
    }

    /**
     * Keeps the chosen payment kind across the asynchronous service-days request, because
     * resPayment only runs once code 227 returns.
     */
    private String mPayType;//支付类型暂存
    //选择支付方式弹窗
    private void showPaymentDialog() {
        if (paymentDialog == null) {
            paymentDialog = new CloudPkgPaymentDialog(mContext, getApplication());
            paymentDialog.setOnClickListener((view) -> {
                mPayType = view;
                showLoading();
                settingPresenter.getDevServiceDays(Config.getToken(), devId);
            });
        }
        paymentDialog.show();
    }

    /**
     * Requests page 1 with up to 20 listed products for this device, for the "android" app in
     * China or "google" elsewhere, filtered by the product name of the current tab; the result is
     * handled as code 310.
     */
    private void getProductInfo() {
        showLoading();
        ReqProInfoBean reqProInfoBean = new ReqProInfoBean();
        reqProInfoBean.setPageNum(1);
        reqProInfoBean.setPageSize(20);

        myConditionBean.setApp(sysLanguageHelper.inChina(mContext) ? "android" : "google");
        myConditionBean.setShelfState("1");//已上架
        myConditionBean.setDevicesCode(devId);
        myConditionBean.setProductName(packageType == 1 ? "7天滚动存储" : "30天滚动存储");
        reqProInfoBean.setCondition(myConditionBean);

        payPresenter.productInfoSearch(Config.getToken(), reqProInfoBean);
    }

    @Override
    public void onHttpError(int requestCode, String errMsg, Object obj) {
        super.onHttpError(requestCode, errMsg, obj);
        hideLoading();

        if (!TextUtils.isEmpty(errMsg)) {
            showToast(errMsg);
        }
    }

    @Override
    public void onHttpSuccess(int requestCode, Message mes) {
        super.onHttpSuccess(requestCode, mes);
        hideLoading();
        switch (requestCode) {
            case 103:
                closeSendEvent();
                break;
            case 301://支付宝支付
                // The Alipay order string is the response data. Each payment start stores adMode
                // 1, and onDestroy sets it back to 0.
                AliPayUtil.pay(this, (((CommonBean) mes.obj).getData() + ""), this);
                SharedPreUtil.saveInt(mContext, "adMode", 1);
                break;
            case 303://微信支付
                WxPayUtil.pay(this, ((WxPayResBean) mes.obj).getData());
                SharedPreUtil.saveInt(mContext, "adMode", 1);
                break;
            case 307://google支付
                // Builds the Google purchase from the selected package: its goodsID, "subs" or
                // "inapp" from isSub, the server order number as developerPayload, and the device
                // id. A parse failure shows the failure toast and starts no purchase.
                com.alibaba.fastjson.JSONObject payParams = new com.alibaba.fastjson.JSONObject();
                CommonBean bean = (CommonBean) mes.obj;

                try {
                    JSONObject info = new JSONObject(packageList.get(selectPosition).getProductInfo());
                    payParams.put("productId", info.getString("goodsID"));
                    payParams.put("productType", packageList.get(selectPosition).getIsSub().equals("1") ? "subs" : "inapp");//订阅产品:subs  单次:inapp
                    payParams.put("developerPayload", bean.getData() + "");//订单号
                    payParams.put("offerIdToken", "");
                    payParams.put("deviceId", devId);
                    //谷歌商品支付
                    showLoading();
                    SyrerixGooglePay.getInstance().pay(payParams);

                    SharedPreUtil.saveInt(mContext, "adMode", 1);

                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(getString(R.string.NAX_text_147));//支付失败
                }
                break;
            case 310://获取套餐 product-info/search
                // The results are appended to the current tab's cache, which relies on that cache
                // being empty whenever a fetch was made; updatePackageType only fetches in that
                // case, and so does the first-focus fetch.
                CloudPackageBean results = (CloudPackageBean) mes.obj;
                if (packageType == 1) {
                    temp7DaysList.addAll(sortCategorySub(results.getData().getList()));//订阅
                    temp7DaysList.addAll(sortCategoryUnSub(results.getData().getList()));//单次
                    //非中国用户 查询谷歌商品价格，再刷新列表
                    queryGoogleProductPrice(temp7DaysList);
                }
                if (packageType == 2) {
                    temp30DaysList.addAll(sortCategorySub(results.getData().getList()));//订阅
                    temp30DaysList.addAll(sortCategoryUnSub(results.getData().getList()));//单次
                    //非中国用户 查询谷歌商品价格，再刷新列表
                    queryGoogleProductPrice(temp30DaysList);
                }
                break;
            case 311:
                // A null or empty order list counts as failure; otherwise the first order's state
                // decides, with "1", "2" or "6" treated as success.
                CloudOrderBean orderBean = (CloudOrderBean) mes.obj;
                if (orderBean.getData().getList() == null) {
                    showToast(getString(R.string.NAX_text_147));//支付失败
                } else if (orderBean.getData().getList().isEmpty()) {
                    showToast(getString(R.string.NAX_text_147));//支付失败
                } else {
                    String status = ((CloudOrderBean.DataBean.ListItemBean) orderBean.getData().getList().get(0)).getState();
                    if (status.equals("1") || status.equals("2") || status.equals("6")) {
                        showToast(getString(R.string.NAX_text_148));//支付成功
                        startActivity(new Intent(mContext, CloudOrderActivity.class));
                        sendMQTT221();
                    } else {
                        showToast(getString(R.string.NAX_text_147));//支付失败
                    }
                }
                break;
            case 227://设备服务天数
                // If payType is "1", a message is shown and the payment stops. Otherwise a device
                // that already has 7 or 30 days may only buy the same tab's package: 30 days on
                // the 7-day tab is refused, 30 days on the 30-day tab goes ahead, and any other
                // day count goes ahead.
                DevServiceDaysBean devServiceDaysBean = (DevServiceDaysBean) mes.obj;
                if (devServiceDaysBean.getPayType().equals("1")) {
                    showToast(getString(R.string.NAX_text_153));
                } else {
                    if ((devServiceDaysBean.getData() == 7 && packageType != TYPE_7DAYS) || (devServiceDaysBean.getData() == 30 && packageType != TYPE_30DAYS)) {
                        showToast(getString(R.string.NAX_text_152));
                    } else {
                        resPayment(mPayType);
                    }
                }
                break;
        }
    }

    //无论 购买成功失败都会回到这里
    @Override
    public void onPurchasesUpdated(com.alibaba.fastjson.JSONObject jsonObject) {
        // The billing callback may arrive off the main thread, so the toasts, the screen start and
        // the loading dialog are handled on the UI thread. Code 360 is success, 361 to 364 are
        // failure, 365 shows a separate message, and other codes only log.
        runOnUiThread(() -> {
            try {
                hideLoading();//关闭loading框
                switch (jsonObject.getIntValue("code")) {
                    case 360://购买成功
                        showToast(getString(R.string.NAX_text_148));//支付成功
                        // 查询订单
                        startActivity(new Intent(mContext, CloudOrderActivity.class));

                        //给设备发送 221 更新云存储状态
                        sendMQTT221();
                        break;
                    case 361:
                    case 362:
                    case 363:
                    case 364:
                        showToast(getString(R.string.NAX_text_147));//支付失败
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
        });
    }

    //谷歌商品详情查询结果，更新价格后刷新列表
    @SuppressWarnings("unchecked")
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onGoogleProductUpdated(int code, Object result) {
        // Code 368 carries a list of ProductDetails; each detail prices both tab caches, so a tab
        // that is not shown is already priced when the user switches to it, and then the current
        // tab is shown again.
        runOnUiThread(() -> {
            if (result != null) {
                Log.i("SyrerixGooglePay", "onPurchasesUpdated result: " + result.toString());
                if (code == 368) {
                    for (ProductDetails details : (List<ProductDetails>) result) {
                        temp7DaysList = setGoogleProductPrice(temp7DaysList, details);
                        temp30DaysList = setGoogleProductPrice(temp30DaysList, details);
                    }
                    if (packageType == 1) {
                        addData(temp7DaysList);
                    } else {
                        addData(temp30DaysList);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                Log.i("SyrerixGooglePay", "onPurchasesUpdated result: result is null");
            }
        });
    }

    @Override
    public void onAliPayResult(AliPayResult result) {
        // Only resultStatus "9000" is treated as success; any other status shows the failure
        // toast.
        if (TextUtils.equals(result.getResultStatus(), "9000")) {
            showToast(getString(R.string.NAX_text_148));//支付成功
            startActivity(new Intent(mContext, CloudOrderActivity.class));
            sendMQTT221();
        } else {
            showToast(getString(R.string.NAX_text_147));//支付失败
        }
    }

    @Override
    protected void onDestroy() {
        // Posts the device-update event and clears the adMode flag that the payment steps set.
        super.onDestroy();
        EventBus.getDefault().post(new AnyEventType("event_device_update", 0, ""));
        SharedPreUtil.saveInt(mContext, "adMode", 0);
    }

    /**
     * 首次获得焦点时 获取商品列表
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first gain of focus triggers the product fetch; resFocusCount stops later focus
        // changes from fetching again.
        if (hasFocus) {
            //获取商品
            if (resFocusCount <= 0) {
                resFocusCount++;
                getProductInfo();//获取当前所有商品  用于显示 -》 google获取价格
            }
        }
    }

    @Override
    public void EventBus(AnyEventType event) {
        // Events with a null obj are ignored; code 371 follows the same success path as the other
        // payments, and 372 shows the failure toast.
        super.EventBus(event);
        if (event.getObj() == null) {
            return;
        }
        switch (event.getCode()) {
            case 371://  成功
                showToast(getString(R.string.NAX_text_148));//支付成功
                // 查询订单
                startActivity(new Intent(mContext, CloudOrderActivity.class));

                //给设备发送 221 更新云存储状态
                sendMQTT221();
                break;
            case 372: // 失败
                showToast(getString(R.string.NAX_text_147));//支付失败
                break;
        }
    }

    private void resPayment(String payType) {
        // Uses the id of the selected package. For Google Play, old SUBS and INAPP orders are
        // queried first, then a server order is created; WeChat and Alipay request their payment
        // info directly for the same product and device.
        String productId = packageList.get(selectPosition).getId();
        showLoading();
        switch (payType) {
            case "googlePay":
                //消耗订单
                SyrerixGooglePay.getInstance().queryOldOrder(BillingClient.ProductType.SUBS);
                SyrerixGooglePay.getInstance().queryOldOrder(BillingClient.ProductType.INAPP);
                //创建订单发起支付
                payPresenter.createGoogleOrder(Config.getToken(), productId, devId);
                break;
            case "wechatPay":
                payPresenter.getWxPayInfo(Config.getToken(), productId, devId);
                break;
            case "aliPay":
                payPresenter.getAliPayInfo(Config.getToken(), productId, "false", devId);
                break;
        }
    }

    /**
     * 更新套餐项目的选中状态
     *
     * @param positionOld 未选中position
     * @param positionNew 选中position
     */
    @SuppressLint({"NotifyDataSetChanged"})
    private void selectChange(int positionOld, int positionNew) {
        // Clears the old index and then sets the new one, so calling it with the same index for
        // both, as addData does, leaves that item selected.
        packageList.get(positionOld).setSelect(false);//未选中
        packageList.get(positionNew).setSelect(true);//选中
        selectPosition = positionNew;
        adapter.notifyDataSetChanged();
    }
}
