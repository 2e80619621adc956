/*
 * Shows the signed-in user's orders in a paged list filtered by state tabs, and lets the user pay
 * for a pending order or buy an order's product again. getOrderList and nextPage send requests
 * through PayPresenter, and onHttpSuccess or onHttpError routes each reply by its type code; for
 * the list reply (311) that is sysOrderSearchResult, which fills orderList. Unpaid orders (state
 * "0") get a 30-minute countdown that a Timer drives through a main-looper Handler; the timer is
 * stopped in onStop and restarted in onResume. Payments go to Google Play, WeChat, Alipay or a web
 * page, and their callbacks refresh the list or update a single row. After a confirmed purchase, a
 * setting message is sent to the order's device.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter4.QuickAdapterHelper;
import com.chad.library.adapter4.loadState.LoadState;
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.syrerix.adapter.CloudOrderAdapter;
import com.syrerix.adapter.CustomLoadMoreAdapter;
import com.syrerix.bean.AliPayResult;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CloudOrderBean;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.LakalaPayResultBean;
import com.syrerix.bean.ReqOrderBean;
import com.syrerix.bean.ReqOrderConditionBean;
import com.syrerix.bean.ReqProInfoBean;
import com.syrerix.bean.ReqProInfoConditionBean;
import com.syrerix.bean.WxPayResBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.AliPayUtil;
import com.syrerix.common.util.SyrerixGooglePay;
import com.syrerix.common.util.ProductInfoUtil;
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
 * Registers itself as the Google Play purchase listener and the Alipay callback, so purchase
 * results come back to onPurchasesUpdated and onAliPayResult.
 */
public class CloudOrderActivity extends BaseActivity implements View.OnClickListener, SyrerixGooglePay.SyrerixGooglePayListener, AliPayUtil.AlipayCallback {
    private TextView tvTitle;
    private TabLayout mTablayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private CloudOrderAdapter adapter;
    private QuickAdapterHelper helper;
    private ReqOrderConditionBean conditionBean;
    /**
     * Request for the order list; it is created once by resetPages and reused across tabs and
     * pages, so its page number is the paging cursor for both nextPage and the error rollback.
     */
    private ReqOrderBean resOrderBean;
    List<CloudOrderBean.DataBean.ListItemBean> orderList = new ArrayList<>();
    private Gson gson = new Gson();
    private final int MESSAGE_TYPE_UPDATE_ORDER_COUNT = 1;
    private final int RESULT_TYPE_DETAIL_BACK = 20;
    private int tabPosition = 0;
    private Timer timer;
    /**
     * Set on every row tap or button tap, but nothing in this class reads it back; the detail
     * screen returns its own "position" extra instead.
     */
    private int mPosition;
    private final int PAY_TYPE_REPURCHASE = 1;
    private final int PAY_TYPE_PAY_NOW = 2;
    /**
     * Either PAY_TYPE_PAY_NOW or PAY_TYPE_REPURCHASE, whichever flow ran last; onPurchasesUpdated
     * uses it to choose between updating one row and reloading the list.
     */
    private int PAY_TYPE;
    private DevicePresenter devicePresenter;
    /**
     * Order the user last chose to pay or buy again; resPayment and createGoogleOrderResult read
     * it later, so it must be set before the payment dialog calls back.
     */
    private CloudOrderBean.DataBean.ListItemBean orderInfo;
    private ReqProInfoConditionBean myConditionBean = new ReqProInfoConditionBean();
    private CloudPkgPaymentDialog paymentDialog;//购买dialog
    private PayPresenter presenter;
    /**
     * Separate request used only after returning from the web payment page, to look up that one
     * order by id without disturbing resOrderBean.
     */
    private ReqOrderConditionBean reqConditionBean;
    private ReqOrderBean reqOrderBean;
    /**
     * Kept from the 312 reply so that onResume can read the order id after the payment web page
     * closes.
     */
    LakalaPayResultBean lakalaPayResultBean;
    /**
     * isLoadData is true while a first-page request is in flight and isLoadMore while a later page
     * is; both are cleared by either HTTP callback. isNoMore is set once the server reports no
     * further page.
     */
    private boolean isLoadData, isNoMore, isLoadMore;
    /**
     * Maps a tab index to the server's state filter. Tab 0 sends "" (no filter), tab 1 sends "2",
     * tab 2 sends "0" (the state treated as awaiting payment) and tab 3 sends "5".
     */
    private String[] resStates = {"", "2", "0", "5"};

    @Override
    public void EventBus(AnyEventType eventType) {
        // An event without an object is ignored. Codes 372 and 371 each show their own string and
        // then reload the current tab from page 1, clearing the list first.
        super.EventBus(eventType);
        if (eventType.getObj() == null) {
            return;
        }
        switch (eventType.getCode()) {
            case 372: {
                showToast(getString(R.string.NAX_text_147));
                getOrderList(true, tabPosition, true);
                break;
            }
            case 371: {
                showToast(getString(R.string.NAX_text_148));
                getOrderList(true, tabPosition, true);
                break;
            }
        }
    }

    /**
     * Set when the server reports a total of zero, so that canLoadMore stops paging an empty list.
     */
    private boolean isNoData = false;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_cloud_order;
    }

    @Override
    public void initView() {
        setColorBar(com.welnolor.sdk.R.color.white);
        findViewById(R.id.iv_back).setOnClickListener(this);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.historyOrder_orderForm);
        mTablayout = findViewById(R.id.tabLayout);
        mTablayout.setTabIndicatorFullWidth(false);
        mTablayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // While any load is running, the tap is undone by reselecting the previous tab.
                // This stops a second request from racing the first and leaving the list filled
                // from the wrong state.
                if (swipeRefreshLayout.isRefreshing() || isLoadMore || isLoadData) {
                    mTablayout.selectTab(mTablayout.getTabAt(tabPosition));
                    return;
                }
                int position = tab.getPosition();
                tab.getId();
                if (position != tabPosition) {
                    // Selecting the tab that is already current does not reload; tabPosition is
                    // updated after the check so the comparison uses the old value.
                    getOrderList(true, position, true);
                }
                tabPosition = position;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(0xFF236EFF, 0xFFD81B60, 0xFF008577);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads page 1 without a loading dialog and without clearing the
                // list; the page-1 reply replaces the rows in sysOrderSearchResult.
                getOrderList(false, tabPosition, false);
            }
        });
        initRecyclerView();
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initData() {
        presenter = new PayPresenter(this);
        buildDialog();
        paymentDialog = new CloudPkgPaymentDialog(mContext, getApplication());
        paymentDialog.setOnClickListener(new CloudPkgPaymentDialog.OnClickListener() {
            @Override
            public void onClick(String payType) {
                resPayment(payType);
            }
        });
        // Registers for Google Play results early, without a device; payNow and resPayment
        // register again with the order's device code before starting a purchase.
        SyrerixGooglePay.getInstance().register(this, this, null);

    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new CloudOrderAdapter(orderList, mContext, gson);
        View view = View.inflate(mContext, R.layout.layout_no_data, null);
        adapter.setEmptyView(view);
        TrailingLoadStateAdapter<CustomLoadMoreAdapter.CostomVH> loadMoreddapter = new CustomLoadMoreAdapter();
        helper = new QuickAdapterHelper.Builder(adapter)
                .setTrailingLoadStateAdapter(new TrailingLoadStateAdapter.OnTrailingListener() {
                    @Override
                    public void onLoad() {

                    }

                    @Override
                    public void onFailRetry() {
                    }
                })
                .setTrailingLoadStateAdapter(loadMoreddapter)
                .build();
        // Nothing is fetched from onLoad; paging is driven by the scroll listener below, and this
        // listener only retries after a failed page, under the same canLoadMore guard.
        loadMoreddapter.setOnLoadMoreListener(new TrailingLoadStateAdapter.OnTrailingListener() {
            @Override
            public void onLoad() {

            }

            @Override
            public void onFailRetry() {
                if (canLoadMore()) {
                    isLoadMore = true;
                    nextPage();
                }
            }
        });
        adapter.setOnAdapterItemClickListener((holder, position, data, itemView) -> {
            mPosition = position;
            Intent intent = new Intent(mContext, CloudOrderDetailsActivity.class);
            // The detail screen gets the order and its index. The index comes back as "position"
            // in onActivityResult, so the row can be updated in place.
            intent.putExtra("order", orderList.get(position));
            intent.putExtra("position", position);
            startActivityForResult(intent, RESULT_TYPE_DETAIL_BACK);
        });
        adapter.setOnAdapterViewChildClickListener(new CloudOrderAdapter.OnAdapterViewChildClickListener() {
            @Override
            public void onAdapterViewChildClick(QuickViewHolder holder, int position, CloudOrderBean.DataBean.ListItemBean data, View v) {
                mPosition = position;
                CloudOrderBean.DataBean.ListItemBean orderInfo = orderList.get(position);
                // Orders in state "0" are paid as they are; any other state opens the payment
                // dialog to buy the same product again.
                if (orderInfo.getState().equals("0")) {
                    payNow(orderInfo);
                } else {
                    buyAgain(orderInfo);
                }
            }
        });
        recyclerView.setAdapter(helper.getAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list cannot scroll further down, so the
                // next page is requested as soon as the bottom is reached.
                boolean canScrollVertically = recyclerView.canScrollVertically(1);
                if (!canScrollVertically) {
                    if (canLoadMore()) {
                        isLoadMore = true;
                        nextPage();
                    }
                }
            }
        });
    }

    private boolean canLoadMore() {
        // Paging is allowed only when no refresh, first-page load or page load is running, and
        // when the list is neither empty nor complete. This prevents duplicate requests for the
        // same page.
        return !swipeRefreshLayout.isRefreshing() && !isNoMore && !isLoadMore && !isNoData && !isLoadData;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void getOrderList(boolean show, int position, boolean isClearList) {
        if (show) {
            showLoading();
        }
        isNoData = false;
        isNoMore = false;
        isLoadData = true;
        if (!orderList.isEmpty()) {
            if (isClearList) {
                orderList.clear();
                adapter.notifyDataSetChanged();
            }
        }
        // Clears any "no more" or error footer left from the previous tab or from a failed page.
        helper.setTrailingLoadState(LoadState.None.INSTANCE);
        resetPages(position);
        presenter.sysOrderSearch(Config.getToken(), resOrderBean);
    }

    private void resetPages(int position) {
        if (resOrderBean == null) {
            resOrderBean = new ReqOrderBean();
            conditionBean = new ReqOrderConditionBean();
        }
        // For example, position 2 sets the state filter to "0" and restarts at page 1 with 20 rows
        // per page.
        conditionBean.setState(resStates[position]);
        resOrderBean.setPageNum(1);
        resOrderBean.setPageSize(20);
        resOrderBean.setCondition(conditionBean);
    }

    private void nextPage() {
        // The page number is raised before the request is sent; onHttpError steps it back if the
        // request fails, so a retry asks for the same page again.
        resOrderBean.setPageNum(resOrderBean.getPageNum() + 1);
        presenter.sysOrderSearch(Config.getToken(), resOrderBean);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 21 from the detail screen carries "pay_now" or "buy_again". pay_now patches
        // one row's state in place, and buy_again reloads the current tab while keeping the rows
        // on screen.
        if (requestCode == RESULT_TYPE_DETAIL_BACK && resultCode == 21) {
            String payNow = data.getStringExtra("pay_now");
            String buyAgain = data.getStringExtra("buy_again");
            if (!TextUtils.isEmpty(payNow)) {
                String state = data.getStringExtra("status");
                int position = data.getIntExtra("position", -1);
                if (position != -1) {
                    orderList.get(position).setState(state);
                    adapter.notifyDataSetChanged();
                }
            }
            if (!TextUtils.isEmpty(buyAgain)) {
                getOrderList(true, tabPosition, false);
            }
        }
    }

    private void orderCountdown() {
        int count = 0;
        int size = orderList.size();
        for (int i = 0; i < size; i++) {
            // Called once per second by the timer. It recomputes the time left for each unpaid
            // order, and it also starts the timer the first time it runs.
            if (orderList.get(i).getState().equals("0")) {//待付款
                count++;
                // The difference between now and the creation time is divided by 1000, giving the
                // order's age in seconds.
                long l = (Utils.getCurrentTimestamp() - orderList.get(i).getCreateTime()) / 1000;
                if (l < 30 * 60) {
                    // Time left is 30 minutes minus the age. For example, an order created 100
                    // seconds ago has 1700 seconds left, and 1700/60 = 28 with remainder 20 gives
                    // "28:20". Minutes and seconds below 10 get a leading zero.
                    l = 30 * 60 - l;
                    StringBuilder time = new StringBuilder();
                    time.append(l / 60 >= 10 ? (l / 60 + "") : "0" + (l / 60)).append(":");
                    time.append(l % 60 >= 10 ? l % 60 + "" : "0" + (l % 60));
                    String str = getString(R.string.NAX_text_138);
                    if (!TextUtils.isEmpty(str)) {
                        // The last character of the resource string is dropped before it is added
                        // after the time.
                        str = str.substring(0, str.length() - 1);
                    }
                    orderList.get(i).setCountdown(time.toString() + " " + str);
                } else {
                    // Once 30 minutes have passed, the order is marked "3" on this screen only,
                    // and later ticks skip it because it is no longer "0".
                    orderList.get(i).setState("3");//已取消
                }
            }
        }
        // The list is redrawn only when at least one unpaid order was seen, so idle lists do not
        // rebind every second.
        if (count > 0) {
            adapter.notifyDataSetChanged();
        }
        if (timer == null) {
            // If the activity is already stopped, the timer is not started; the flag is set
            // instead so that onResume starts it.
            if (isStopped) {
                isStopTimer = true;
            } else {
                startTimer();
            }
        }
    }

    private void buyAgain(CloudOrderBean.DataBean.ListItemBean orderInfo) {
        this.orderInfo = orderInfo;
        paymentDialog.show();
        PAY_TYPE = PAY_TYPE_REPURCHASE;
    }

    private void payNow(CloudOrderBean.DataBean.ListItemBean orderInfo) {
        this.orderInfo = orderInfo;
        PAY_TYPE = PAY_TYPE_PAY_NOW;
        JSONObject jsonObject = new JSONObject();
        try {
            org.json.JSONObject jobj = new org.json.JSONObject(this.orderInfo.getProductInfo());
            if (jobj.has("goodsID")) {
                jsonObject.put("productId", jobj.getString("goodsID"));
                // isSub "1" makes this a subscription purchase; any other value makes it a
                // one-time purchase. The existing order id becomes the developer payload, so the
                // success callback can find this row again by businessOrderId.
                jsonObject.put("productType", this.orderInfo.getIsSub().equals("1") ? "subs" : "inapp");
                jsonObject.put("developerPayload", this.orderInfo.getId());
                jsonObject.put("offerIdToken", "");
                jsonObject.put("deviceId", this.orderInfo.getDevicesCode());
                showLoading();
                SyrerixGooglePay.getInstance().register(this, this, null, this.orderInfo.getDevicesCode());
                SyrerixGooglePay
                        .getInstance()
                        .pay(jsonObject);
            } else {
                // Without a goodsID in the product info, no purchase is started.
                showToast(getString(R.string.NAX_text_147));
            }

        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
            showToast(getString(R.string.NAX_text_147));
        }
    }

    private void reqProductInfo(String productName) {
        ReqProInfoBean reqProInfoBean = new ReqProInfoBean();
        reqProInfoBean.setPageNum(1);
        reqProInfoBean.setPageSize(20);
        myConditionBean.setApp("android");
        myConditionBean.setShelfState("1");
        myConditionBean.setProductName(productName);
        reqProInfoBean.setCondition(myConditionBean);
        Log.i(PurchaseCloudActivity.class.getSimpleName(), myConditionBean.toString());
        presenter.productInfoSearch(Config.getToken(), reqProInfoBean);
    }

    private void resPayment(String payType) {
        // The server product id is used to create a new order. Google Play needs the goodsID from
        // the product info JSON only as a check here; createGoogleOrderResult reads it again when
        // it starts the purchase.
        String productId = orderInfo.getProductId();
        switch (payType) {
            case "googlePay": {
                try {
                    org.json.JSONObject jobj = new org.json.JSONObject(orderInfo.getProductInfo());
                    if (jobj.has("goodsID")) {
                        showLoading();
                        SyrerixGooglePay.getInstance().register(this, this, null, orderInfo.getDevicesCode());
                        // The server order is created first (reply type 307). That reply's data
                        // becomes the developer payload for the actual Google purchase in
                        // createGoogleOrderResult.
                        presenter.createGoogleOrder(Config.getToken(), productId, orderInfo.getDevicesCode());
                        // Looks up earlier subscription and one-time purchases while the server
                        // order is being created.
                        SyrerixGooglePay.getInstance().queryOldOrder("subs");
                        SyrerixGooglePay.getInstance().queryOldOrder("inapp");
                    } else {
                        //不可购买
                        showToast(getString(R.string.NAX_text_144));
                    }
                } catch (Exception e) {
                    hideLoading();
                    showToast(getString(R.string.NAX_text_144));
                    e.printStackTrace();
                }
            }
            break;
            case "wechatPay": {
                showLoading();
                // The WeChat payment details come back as type 303 and are handed to WxPayUtil in
                // onHttpSuccess.
                presenter.getWxPayInfo(Config.getToken(), productId, orderInfo.getDevicesCode());
            }
            break;
            case "aliPay": {
                showLoading();
                // The Alipay order string comes back as type 301 and is passed to AliPayUtil,
                // which reports the result to onAliPayResult.
                presenter.getAliPayInfo(Config.getToken(), productId, "false", orderInfo.getDevicesCode());
            }
            break;
        }
    }

    @Override
    public void onHttpError(int type, String Msg, Object data) {
        super.onHttpError(type, Msg, data);
        // The busy flags and the refresh spinner are cleared on every failure, so the tabs,
        // pull-to-refresh and paging work again.
        isLoadMore = false;
        isLoadData = false;
        hideLoading();
        swipeRefreshLayout.setRefreshing(false);
        // The data value 1000 shows a fixed string; otherwise the server message is shown, if
        // there is one.
        if (data != null && Integer.parseInt(data.toString()) == 1000) {
            showToast(getString(R.string.NAX_text_426));
        } else {
            if (!TextUtils.isEmpty(Msg)) {
                showToast(Msg);
            }
        }
        // order list page request failed: step the page number back
        if (type == 311) {
            // Only a later page is rolled back, and the trailing footer is set to an error state
            // so that tapping it calls onFailRetry. For example, a failed page 3 resets the number
            // to 2, and the retry asks for page 3 again. Page 1 is left at 1.
            if (resOrderBean.getPageNum() > 1) {
                helper.setTrailingLoadState(new LoadState.Error(new Throwable()));
                resOrderBean.setPageNum(resOrderBean.getPageNum() - 1);
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onHttpSuccess(int type, Message msg) {
        super.onHttpSuccess(type, msg);
        hideLoading();
        swipeRefreshLayout.setRefreshing(false);
        // Cleared before the reply is dispatched, so a handler that starts a new load can set them
        // again.
        isLoadMore = false;
        isLoadData = false;
        switch (type) {
            case 311: {//用户订单列表查询
                sysOrderSearchResult((CloudOrderBean) msg.obj);
            }
            break;
            case 303: {
                //微信支付请求结果接口
                WxPayResBean wxPayResBean = (WxPayResBean) msg.obj;
                WxPayUtil.pay(this, wxPayResBean.getData());
            }
            break;
            case 307: {
                //【谷歌支付】创建订单回调
                createGoogleOrderResult((CommonBean) msg.obj);
            }
            break;
            case 314: {//用户订单详情查询
                sysOrderByIdSearchResult((CloudOrderBean) msg.obj);
            }
            break;
            case 301: {
                //【支付宝支付】获取支付宝AppScheme
                CommonBean commonBean = (CommonBean) msg.obj;
                AliPayUtil.pay(this, commonBean.getData() + "", this);
            }
            break;
            case 312: {
                // Marks that a payment page is open, so onResume checks the order's state and
                // reloads the list when the user comes back.
                isGoToPay = true;
                lakalaPayResultBean = (LakalaPayResultBean) msg.obj;
                WebViewActivity.start(mContext, "", lakalaPayResultBean.getData().getPayUrl());
                break;
            }
        }
    }

    private void createGoogleOrderResult(CommonBean commonBean) {
        JSONObject jsonObject = new JSONObject();
        try {
            // This step runs only after the server order exists; the purchase carries the server's
            // returned data as its payload instead of an existing order id.
            jsonObject.put("productId", new org.json.JSONObject(orderInfo.getProductInfo()).getString("goodsID"));
            jsonObject.put("productType", orderInfo.getIsSub().equals("1") ? "subs" : "inapp");
            jsonObject.put("developerPayload", commonBean.getData() + "");
            jsonObject.put("offerIdToken", "");
            jsonObject.put("deviceId", orderInfo.getDevicesCode());
            showLoading();
            SyrerixGooglePay
                    .getInstance()
                    .pay(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
            showToast(getString(R.string.NAX_text_147));

        }
    }

    private void sysOrderByIdSearchResult(CloudOrderBean cloudOrderBean) {
        if (cloudOrderBean.getData().getList() != null && !cloudOrderBean.getData().getList().isEmpty()) {
            String state = cloudOrderBean.getData().getList().get(0).getState();
            // The states "1", "2" and "6" count as a successful purchase for the order returned by
            // id, and only then is the device message sent. Any other state, or an empty result,
            // shows NAX_text_147.
            if (state.equals("1") || state.equals("2") || state.equals("6")) {
                showToast(getString(R.string.NAX_text_148));
                sendCloudStorageMessage(cloudOrderBean.getData().getList().get(0).getDevicesCode());
            } else {
                showToast(getString(R.string.NAX_text_147));
            }
        } else {
            showToast(getString(R.string.NAX_text_147));
        }
    }

    private void sysOrderSearchResult(CloudOrderBean cloudOrderBean) {
        // A total of zero turns on the empty view and removes any rows still shown from an earlier
        // tab.
        if (cloudOrderBean.getData().getTotal() == 0) {
            adapter.setStateViewEnable(true);
            isNoData = true;
            if (!orderList.isEmpty()) {
                orderList.clear();
                adapter.notifyDataSetChanged();
            }
        } else {
            List<CloudOrderBean.DataBean.ListItemBean> list = new ArrayList<>();
            adapter.setStateViewEnable(false);
            // Either page number being 1 means a fresh load, so old rows are replaced instead of
            // appended.
            if (resOrderBean.getPageNum() == 1 || cloudOrderBean.getData().getPageNum() == 1) {
                orderList.clear();
            }
            list = formatListProductName(cloudOrderBean.getData().getList());
            orderList.addAll(list);
            adapter.notifyDataSetChanged();
            // Restarts the countdown pass right away, so new unpaid rows show their time left
            // without waiting for the next tick.
            orderCountdown();
            // The footer shows "no more" and paging stops unless the server reports both a next
            // page and that this is not the last page.
            if (cloudOrderBean.getData().isHasNextPage() && !cloudOrderBean.getData().isIsLastPage()) {
                helper.setTrailingLoadState(new LoadState.NotLoading(false));
            } else {
                helper.setTrailingLoadState(new LoadState.NotLoading(true));
                isNoMore = true;
            }
        }
    }

    /**
     * Changes the given rows in place and returns the same list; a null list becomes a new empty
     * list. A row keeps its current product name when the name built from its language field is
     * empty.
     */
    private List<CloudOrderBean.DataBean.ListItemBean> formatListProductName(List<CloudOrderBean.DataBean.ListItemBean> existList) {
        if (existList == null) {
            return new ArrayList<>();
        }
        for (int i = 0; i < existList.size(); i++) {
            String productName = ProductInfoUtil.Build().formatProductName(existList.get(i).getLanguage());
            if (!TextUtils.isEmpty(productName)) {
                existList.get(i).setProductName(productName);
            }
        }
        return existList;
    }

    @SuppressLint("HandlerLeak")
    private android.os.Handler handler = new android.os.Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_TYPE_UPDATE_ORDER_COUNT) {
                orderCountdown();
            }
        }
    };

    /**
     * isStopTimer means the countdown must be restarted on the next onResume; isStopped is true
     * between onStop and onResume.
     */
    private boolean isStopTimer = false;
    private boolean isStopped = false;
    private boolean isGoToPay = false;

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(CloudOrderActivity.class.getSimpleName(), "onResume");
        isStopped = false;
        if (isStopTimer) {
            orderCountdown();
            startTimer();
        }
        if (isGoToPay) {
            isGoToPay = false;
            // Created once with a page size of 2; only the id condition changes between payments.
            if (reqOrderBean == null) {
                reqOrderBean = new ReqOrderBean();
                reqOrderBean.setPageNum(1);
                reqOrderBean.setPageSize(2);
                reqConditionBean = new ReqOrderConditionBean();
            }
            reqConditionBean.setId(lakalaPayResultBean.getData().getOrderId());
            reqOrderBean.setCondition(reqConditionBean);
            // Checks the paid order by id (reply 314, which may send the device message) and
            // reloads the current tab while keeping the rows on screen.
            presenter.sysOrderByIdSearch(Config.getToken(), reqOrderBean);
            getOrderList(true, tabPosition, false);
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
        isStopped = true;
        // The countdown timer is cancelled while the screen is hidden. The flag makes onResume
        // recompute the rows once and start a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
            isStopTimer = true;
        }
    }

    private void startTimer() {
        // Any previous timer is cancelled first, so at most one timer posts ticks. The first tick
        // comes after one second, then one per second.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MESSAGE_TYPE_UPDATE_ORDER_COUNT);
            }
        }, 1000, 1000);
    }

    @Override
    public void onClick(View view, int id) {
        if (view.getId() == R.id.iv_back) {
            finish();
        }
    }

    private void sendCloudStorageMessage(String deviceId) {
        showLoading();
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            // Sends the JSON {"code":221,"cloudStorage":1} to the device through
            // apiMqttSendSetting. The presenter is created on first use.
            jsonObject.put("code", 221);
            jsonObject.put("cloudStorage", 1);
            String token = Config.getToken();
            if (devicePresenter == null) {
                devicePresenter = new DevicePresenter(this);
            }
            devicePresenter.apiMqttSendSetting(token, deviceId, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchasesUpdated(JSONObject jsonObject) {
        // The purchase callback may arrive on another thread; list and dialog changes are moved to
        // the UI thread.
        CloudOrderActivity.this.runOnUiThread(new TimerTask() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void run() {
                try {
                    hideLoading();
                    switch (jsonObject.getIntValue("code")) {
                        case 360: {
                            showToast(getString(R.string.NAX_text_148));
                            String deviceId = jsonObject.getString("deviceId");
                            // A success without a device id is logged and ignored, because both
                            // the device message and the row lookup need it.
                            if (TextUtils.isEmpty(deviceId)) {
                                Log.w("SyrerixGooglePay", "Ignore Google success without device identity");
                                break;
                            }
                            sendCloudStorageMessage(deviceId);
                            // For a pay-now purchase, only the matching row is set to "2". For a
                            // repurchase, the current tab is reloaded with its rows cleared, since
                            // the new order is not in the list yet.
                            if (PAY_TYPE == PAY_TYPE_PAY_NOW) {
                                String orderId = jsonObject.getString("businessOrderId");
                                int position = findOrderPosition(orderId, deviceId);
                                if (position >= 0) {
                                    orderList.get(position).setState("2");
                                    adapter.notifyDataSetChanged();
                                } else {
                                    Log.w("SyrerixGooglePay", "Unable to match Google success to an order: " + jsonObject);
                                }
                            } else {
                                getOrderList(true, tabPosition, true);
                            }
                        }
                        break;
                        case 361:
                        case 362:
                        case 363:
                        case 364: {
                            showToast(getString(R.string.NAX_text_147));
                            // After codes 361 to 364, only the repurchase flow reloads the list,
                            // keeping the current rows; a failed pay-now leaves the row as it was.
                            if (PAY_TYPE == PAY_TYPE_REPURCHASE) {
                                getOrderList(true, tabPosition, false);
                            }
                        }
                        break;
                        case 365: {
                            showToast(getString(R.string.NAX_text_483));
                        }
                        break;
                    }
                    Log.i("SyrerixGooglePay", jsonObject.toString());

                } catch (Exception e) {
                    Log.i("SyrerixGooglePay", e.getMessage());
                }
            }
        });
    }

    private int findOrderPosition(String orderId, String deviceId) {
        // A row matches only when both its order id and its device code equal the given values;
        // the first such row is returned. An empty argument or no match gives -1.
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(deviceId)) {
            return -1;
        }
        for (int i = 0; i < orderList.size(); i++) {
            CloudOrderBean.DataBean.ListItemBean order = orderList.get(i);
            if (deviceId.equals(order.getDevicesCode()) && orderId.equals(order.getId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onAliPayResult(AliPayResult aliPayResult) {
        // A result status of "9000" shows NAX_text_148 and any other status shows NAX_text_147. In
        // both cases the current tab is reloaded with its rows cleared.
        if (TextUtils.equals(aliPayResult.getResultStatus(), "9000")) {
            showToast(getString(R.string.NAX_text_148));
        } else {
            showToast(getString(R.string.NAX_text_147));
        }
        getOrderList(true, tabPosition, true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The counter is raised only on the first call, so the initial load of tab 0 runs once,
        // after the window first gets focus, and not on later focus changes.
        if (windowFocusChangedCount <= 0) {
            ++windowFocusChangedCount;
            getOrderList(true, 0, true);
        }
    }

    private int windowFocusChangedCount = 0;
}
