/*
 * Shows the user's points balance and a paged list of either earned points or redeemed items,
 * grouped by day, with two tabs to switch between them. initView fills the balance labels from the
 * launching Intent, and initInfo sets up the adapter, the load-more footer, pull-to-refresh and
 * the scroll listener, then starts the first load. getPointsData requests page 1 and nextPage
 * requests the following page through PointsPresenter. Replies come back through onHttpSuccess or
 * onHttpError, and sortByTimeList merges them into the shared list before checkPages sets the
 * footer and empty state. The PageStatusBean flags are shared by these paths, so a new load or tab
 * switch waits until the current request has finished.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter4.QuickAdapterHelper;
import com.chad.library.adapter4.loadState.LoadState;
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter;
import com.syrerix.adapter.CustomLoadMoreAdapter;
import com.syrerix.adapter.PointsAdapter;
import com.syrerix.bean.CommmEvent;
import com.syrerix.bean.PageStatusBean;
import com.syrerix.bean.PointsGainsSearchBean;
import com.syrerix.bean.PointsListBean;
import com.syrerix.bean.PointsUseSearchBean;
import com.syrerix.bean.VideoFileSearchBean;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.presenter.PointsPresenter;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 积分收入和兑换记录页面
 */
public class MyPointsActivity extends BaseActivity implements View.OnClickListener {
    private TextView pointsEarnedTV, exchangeRecordTV, myPointTv, pointsTodayTv, totalPointsTv;
    private RecyclerView recyclerView;
    private LinearLayout pointsEarnedLL;
    private PointsAdapter adapter;
    /**
     * Request object reused for both tabs: resetPages rewrites it, nextPage advances its page
     * number and onHttpError rolls the page number back after a failed page load.
     */
    private VideoFileSearchBean videoFileSearchBean;
    /**
     * Balance passed in by the caller and shown rounded down to a whole number.
     */
    private double point;
    private PointsPresenter presenter;
    /**
     * Value stored under the "tocket" key, sent with every points request.
     */
    private String tocket;
    private int totalPoints;
    private int todayPoints;
    /**
     * One entry per day group, passed to the adapter's constructor. It is changed in place and
     * each change is followed by notifyDataSetChanged.
     */
    private List<PointsListBean> list = new ArrayList<>();
    /**
     * Also decides which reply onHttpSuccess accepts and which presenter call getPointsData and
     * nextPage make.
     */
    private int TAB_TYPE = 1; // 点击的tab备标记 1：攒分页面 2：兑换记录页面
    private SwipeRefreshLayout swipeRefreshLayout;
    private QuickAdapterHelper adapterHelper;
    /**
     * Flags for the current request and list state, read by canLoadMore and the tab click guards.
     */
    private PageStatusBean pages = new PageStatusBean();


    /**
     * Starts the page with request code 1, so the caller receives any result in onActivityResult.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, MyPointsActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_my_points;
    }

    @Override
    public void initView() {
        presenter = new PointsPresenter(this);
        videoFileSearchBean = new VideoFileSearchBean();
        // Read before initInfo, because initInfo already sends the first request with this value.
        tocket = SharedPreUtil.getString("tocket", "");
        pointsEarnedTV = findViewById(R.id.points_earned_tv);
        exchangeRecordTV = findViewById(R.id.exchange_record_tv);
        pointsEarnedLL = findViewById(R.id.points_earned_LL);
        recyclerView = findViewById(R.id.recyclerView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(-14455041, -2614432, -16743049);
        myPointTv = (TextView) findView(R.id.my_point);
        pointsTodayTv = (TextView) findView(R.id.points_today);
        totalPointsTv = (TextView) findView(R.id.total_points);
        findViewById(R.id.points_earned_tv).setOnClickListener(this);
        findViewById(R.id.exchange_record_tv).setOnClickListener(this);
        findViewById(R.id.closeWebview).setOnClickListener(this);
        setColorBar(R.color.soft_purple);
        // Must run after the views above are found and the presenter is created, since it uses
        // recyclerView and swipeRefreshLayout and starts a request.
        initInfo();
        Intent intent = getIntent();
        point = intent.getDoubleExtra("point", 0);
        // Floor then int cast, e.g. a balance of 12.7 is shown as "12".
        myPointTv.setText("" + (int) Math.floor(point));
        totalPoints = intent.getIntExtra("totalPoints", 0);
        totalPointsTv.setText("" + totalPoints);
        todayPoints = intent.getIntExtra("todayPoints", 0);
        // Shows ten times the passed count, e.g. 3 is shown as "30".
        pointsTodayTv.setText("" + todayPoints * 10);
    }

    @Override
    public void initData() {
    }

    @Override
    public void initListener() {
    }

    @SuppressLint({"NonConstantResourceId", "NotifyDataSetChanged"})
    @Override
    public void onClick(View v, int viewNo) {
        Log.i("videoFileSearchBean", "enddate:" + videoFileSearchBean.getEndDate());
        Log.i("videoFileSearchBean", "startdate:" + videoFileSearchBean.getStartDate());
        switch (v.getId()) {
            case R.id.closeWebview:
                finish();
                break;
            case R.id.points_earned_tv:
                // Ignores tab clicks while a refresh, a first-page load or a next-page load is in
                // progress, so only one request is ever pending.
                if (swipeRefreshLayout.isRefreshing()
                        || pages.isLoadMore()
                        || pages.isLoadData()) {
                    return;
                }
                // Clicking the tab that is already active neither restyles nor reloads.
                if (TAB_TYPE != 1) {
                    pointsEarnedTV.setTextColor(ContextCompat.getColor(mContext, com.welnolor.sdk.R.color.white));
                    pointsEarnedTV.setBackgroundResource(R.drawable.blue_rounded_background);
                    exchangeRecordTV.setTextColor(ContextCompat.getColor(mContext, com.welnolor.sdk.R.color.black));
                    exchangeRecordTV.setBackgroundColor(ContextCompat.getColor(mContext, com.welnolor.sdk.R.color.white));
                    TAB_TYPE = 1;
                    // The adapter is switched to the new row type before the list is cleared and
                    // reloaded for that tab.
                    adapter.setType(1);
                    smartAutoRefresh();
                }
                break;
            case R.id.exchange_record_tv:
                if (swipeRefreshLayout.isRefreshing()
                        || pages.isLoadMore()
                        || pages.isLoadData()) {
                    return;
                }
                if (TAB_TYPE != 2) {
                    exchangeRecordTV.setTextColor(ContextCompat.getColor(mContext, com.welnolor.sdk.R.color.white));
                    exchangeRecordTV.setBackgroundResource(R.drawable.blue_rounded_background);
                    pointsEarnedTV.setTextColor(ContextCompat.getColor(mContext, com.welnolor.sdk.R.color.black));
                    pointsEarnedTV.setBackgroundColor(ContextCompat.getColor(mContext, com.welnolor.sdk.R.color.white));
                    adapter.setType(2);
                    TAB_TYPE = 2;
                    smartAutoRefresh();
                }
                break;
        }
    }

    /**
     * Wires the adapter, the empty view, the trailing load-state footer, pull-to-refresh and
     * bottom-of-list paging, then starts the first load.
     */
    private void initInfo() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PointsAdapter(list, this);
        View inflate = View.inflate(mContext, R.layout.layout_no_data, null);
        CustomLoadMoreAdapter loadMoreAdapter = new CustomLoadMoreAdapter();
        // The empty view only appears once checkPages enables the state view for a result with no
        // records.
        adapter.setEmptyView(inflate);
         // Wraps the adapter with a footer that shows the load state. The RecyclerView receives
         // the helper's combined adapter, not the adapter itself.
         adapterHelper = new QuickAdapterHelper.Builder(adapter).setTrailingLoadStateAdapter(new TrailingLoadStateAdapter.OnTrailingListener() {
                    @Override
                    public void onLoad() {
                        Log.i("MyPointsActivity", "onLoad");
                    }

                    @Override
                    public boolean isAllowLoading() {
                        Log.i("MyPointsActivity", "isAllowLoading");
                        Log.i("MyPointsActivity", swipeRefreshLayout.isRefreshing() + "");
                        return true;
                    }

                    @Override
                    public void onFailRetry() {
                        Log.i("MyPointsActivity", "onFailRetry");
                    }
                }).setTrailingLoadStateAdapter(loadMoreAdapter)
                .build();
        // Tapping retry on the error footer calls nextPage, which asks again for the page that
        // onHttpError rolled back.
        loadMoreAdapter.setOnLoadMoreListener(new TrailingLoadStateAdapter.OnTrailingListener() {
            @Override
            public void onLoad() {
            }

            @Override
            public void onFailRetry() {
                // 加载失败后重试下一页
                nextPage();
            }
        });
        adapter.setType(1);
        recyclerView.setAdapter(adapterHelper.getAdapter());
        // Pull-to-refresh reloads the current tab from page 1. The widget has already shown its
        // spinner by then.
        swipeRefreshLayout.setOnRefreshListener(this::getPointsData);
        // First load, using tab 1 as set just above.
        smartAutoRefresh();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) returns false once the list cannot scroll further down,
                // which means the bottom has been reached.
                boolean recyclerCanScrollMore = recyclerView.canScrollVertically(1);
                // The non-empty check prevents a next-page request before the first page has
                // arrived.
                if (!recyclerCanScrollMore && canLoadMore() && MyPointsActivity.this.list.size() > 0) {
                    // 滑动到底部，加载更多数据
                    MyPointsActivity.this.adapterHelper.setTrailingLoadState(LoadState.Loading.INSTANCE);
                    // Setting the flag before the request makes later scroll callbacks fail
                    // canLoadMore until the reply clears it.
                    MyPointsActivity.this.pages.setLoadMore(true);
                    MyPointsActivity.this.nextPage();
                }
            }
        });
        // 设置是否显示更多的加载状态。
        adapter.setHasMoreData(false);
    }

    /**
     * Next-page loading is allowed only when no refresh or load is running and the last result was
     * neither empty nor the final page.
     */
    private boolean canLoadMore() {
        // 下拉刷新的时候不加载更多，非下拉刷新的时候什么时候加载更多
        return !swipeRefreshLayout.isRefreshing()
                && !pages.isNoMore()
                && !pages.isLoadMore()
                && !pages.isNoData()
                && !pages.isLoadData();
    }

    /**
     * Stops the spinners and clears both loading flags for any error. For the list requests past
     * page 1, it steps the page number back and shows the error footer. For example, a failed page
     * 3 resets pageNum to 2, so a retry through nextPage asks for page 3 again.
     */
    @Override
    public void onHttpError(int what, String response, Object tag) {
        super.onHttpError(what, response, tag);
        swipeRefreshLayout.setRefreshing(false);
        hideLoading();
        pages.setLoadData(false);
        pages.setLoadMore(false);
        switch (what){
            case 255:
            case 256:
                if (videoFileSearchBean.getPageNum() > 1) {
                    pages.setLoadMore(false);
                    videoFileSearchBean.setPageNum(videoFileSearchBean.getPageNum() - 1);
                    adapterHelper.setTrailingLoadState(new LoadState.Error(new Throwable()));
                }
                break;
        }
    }

    /**
     * A reply with code 256 carries earned-point records and 255 carries redemption records. A
     * reply whose code does not match the active tab is dropped, so a late reply for the other tab
     * is never merged.
     */
    @Override
    public void onHttpSuccess(int what, Message msg) {
        super.onHttpSuccess(what, msg);
        hideLoading();
        swipeRefreshLayout.setRefreshing(false);
        switch (what) {
            case 255:
                if (TAB_TYPE == 2) {
                    PointsUseSearchBean PointsUseSearchBean = (PointsUseSearchBean) msg.obj;
                    // Passes the server's total and last-page flags so checkPages can decide
                    // whether more pages exist.
                    sortByTimeList(null, PointsUseSearchBean, PointsUseSearchBean.getData().getTotal(),PointsUseSearchBean.getData().isIsLastPage(),PointsUseSearchBean.getData().isHasNextPage());
                }
                break;
            case 256:
                if (TAB_TYPE == 1) {
                    PointsGainsSearchBean PointsGainsSearchBean = (PointsGainsSearchBean) msg.obj;
                    sortByTimeList(PointsGainsSearchBean, null,PointsGainsSearchBean.getData().getTotal(),PointsGainsSearchBean.getData().isIsLastPage(),PointsGainsSearchBean.getData().isHasNextPage());
                }
                break;
        }
    }


    /**
     * 智能刷新处理
     */
    @SuppressLint("NotifyDataSetChanged")
    private void smartAutoRefresh() {
        // Shows the refresh spinner in code (a user pull shows it by itself), then starts the same
        // reload as pull-to-refresh.
        try {
            swipeRefreshLayout.setRefreshing(true);
            getPointsData();
        } catch (Exception e) {
        }

    }


    @SuppressLint("NotifyDataSetChanged")
    private void getPointsData() {
        // Clears the old rows and tells the adapter before the new request, so the previous tab's
        // data is not shown under the new one.
        if (!list.isEmpty()) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        adapterHelper.setTrailingLoadState(LoadState.None.INSTANCE);
        // After this, loadData is true, which blocks canLoadMore and tab clicks until a reply
        // arrives.
        resetPages();
        if (TAB_TYPE == 1) {
            presenter.pointsGainsSearch(tocket, videoFileSearchBean);
        } else {
            presenter.pointsUseSearch(tocket, videoFileSearchBean);
        }
    }

    /**
     * Keeps the filter from the last reset and only advances the page. For example, after page 1
     * this requests page 2.
     */
    private void nextPage() {
        pages.setLoadMore(true);
        videoFileSearchBean.setPageNum(videoFileSearchBean.getPageNum() + 1);
        if (TAB_TYPE == 1) {
            presenter.pointsGainsSearch(tocket, videoFileSearchBean);
        } else {
            presenter.pointsUseSearch(tocket, videoFileSearchBean);
        }
    }

    /**
     * Only one of the two beans is non-null, depending on the tab. The new records are appended,
     * the whole adapter is refreshed, paging state is updated, and only then are the loading flags
     * cleared.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void sortByTimeList(PointsGainsSearchBean pointsGainsSearchBean, PointsUseSearchBean PointsUseSearchBean, int total, boolean isLastPage, boolean hasNextPage) {
        if (pointsGainsSearchBean != null && pointsGainsSearchBean.getData() != null && pointsGainsSearchBean.getData().getList() != null) {
            sortGainsList(pointsGainsSearchBean.getData().getList());
        } else if (PointsUseSearchBean != null && PointsUseSearchBean.getData() != null && PointsUseSearchBean.getData().getList() != null) {
            sortUseList(PointsUseSearchBean.getData().getList());
        }
        adapter.notifyDataSetChanged();
        checkPages(total, isLastPage, hasNextPage);
        pages.setLoadData(false);
        pages.setLoadMore(false);
    }

    /**
     * Counts single records across all day groups, not the groups, and compares that with the
     * server total. For example, with a total of 45, two pages of 20 give 40, so the footer allows
     * more. After page 3 the count is 45, and with isLastPage true and hasNextPage false the
     * footer shows the end and noMore blocks further loads.
     */
    private void checkPages(int total, boolean isLastPage, boolean hasNextPage) {
        int currentCount = 0;
        for (int i = 0; i<list.size();i++){
            currentCount += list.get(i).getList().size();
        }
        if (currentCount >= total || currentCount == 0) {
            // If the count has reached the total but the server still reports more pages, the
            // footer stays open for loading.
            if (isLastPage && !hasNextPage){
                if (currentCount != 0) {
                    adapterHelper.setTrailingLoadState(new LoadState.NotLoading(true));
                    pages.setNoMore(true);

                }
            }else {
                pages.setNoMore(false);
                adapterHelper.setTrailingLoadState(new LoadState.NotLoading(false));
            }
        } else {
            pages.setNoMore(false);
            adapterHelper.setTrailingLoadState(new LoadState.NotLoading(false));
        }

        // No records at all: the footer is hidden, the empty view is shown, and noData blocks
        // load-more until resetPages.
        if (currentCount <= 0) {
            pages.setNoMore(false);
            // 空提示
            pages.setNoData(true);
            adapterHelper.setTrailingLoadState(LoadState.None.INSTANCE);
            adapter.setStateViewEnable(true);
        } else {
            adapter.setStateViewEnable(false);
        }
    }

    /**
     * Shows a toast for event type 1 or 2; events of any other type do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommmEvent event) {
        if (event == null) {
            return;
        }
        if (event.getType() == 1) {
            ToaskUtil.show(mContext.getApplication(), "积分收入页面 点击加载更多");
        }
        if (event.getType() == 2) {
            ToaskUtil.show(mContext.getApplication(), "兑换记录页面 点击加载更多");
        }
    }

    /**
     * Groups records in the order received. A record joins the last group when its day string
     * matches that group's date; otherwise it starts a new group. Because the last group is kept
     * between pages, a day split across two pages stays in one group. For example, days A, A, B
     * give groups of 2 and 1, but A, B, A give three groups.
     */
    private void sortGainsList(List<PointsGainsSearchBean.PointsGainsBean.ListBean> list) {
        if (list == null) {
            return;
        }
        for (PointsGainsSearchBean.PointsGainsBean.ListBean listBean : list) {
            String date = Utils.transformTimestampToDate(listBean.getCreateTime());
            if (this.list.size() > 0) {
                if (this.list.get(this.list.size() - 1).getCreateDate().trim().equals(date.trim())) {
                    PointsListBean listBean1 = this.list.get(this.list.size() - 1);
                    PointsListBean.PointsListItemBean listItemBean = new PointsListBean.PointsListItemBean();
                    listItemBean.setPoints(listBean.getPoint());
                    listItemBean.setNotes(listBean.getNotes());
                    listItemBean.setCreateTime(Utils.transformTimestampToDate(listBean.getCreateTime(), 2));
                    listBean1.getList().add(listItemBean);
                } else {
                    setGainsPoints(listBean);
                }
            } else {
                setGainsPoints(listBean);
            }
        }
        this.list.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void sortUseList(List<PointsUseSearchBean.PointsUseBean.ListBean> list) {
        if (list == null) {
            return;
        }
        for (PointsUseSearchBean.PointsUseBean.ListBean listBean : list) {
            String date = Utils.transformTimestampToDate(listBean.getCreateTime());
            if (this.list.size() > 0) {
                if (this.list.get(this.list.size() - 1).getCreateDate().trim().equals(date.trim())) {
                    PointsListBean listBean1 = this.list.get(this.list.size() - 1);
                    PointsListBean.PointsListItemBean listItemBean = new PointsListBean.PointsListItemBean();
                    listItemBean.setItemName(listBean.getItemName());
                    listItemBean.setItemId(listBean.getItemId());
                    listItemBean.setCreateTime(Utils.transformTimestampToDate(listBean.getCreateTime(), 0));
                    listBean1.getList().add(listItemBean);
                } else {
                    setUsePoints(listBean);
                }
            } else {
                setUsePoints(listBean);
            }
        }
        this.list.size();
    }
    /**
     * Starts a new day group holding only this redemption record.
     */
    private void setUsePoints(PointsUseSearchBean.PointsUseBean.ListBean listBean) {
        PointsListBean listBean1 = new PointsListBean();
        listBean1.setCreateDate(Utils.transformTimestampToDate(listBean.getCreateTime()));
        List<PointsListBean.PointsListItemBean> listItemBeans = new ArrayList<>();
        PointsListBean.PointsListItemBean listItemBean = new PointsListBean.PointsListItemBean();
        listItemBean.setItemName(listBean.getItemName());
        listItemBean.setItemId(listBean.getItemId());
        listItemBean.setCreateTime(Utils.transformTimestampToDate(listBean.getCreateTime(), 0));
        listItemBeans.add(listItemBean);
        listBean1.setList(listItemBeans);
        this.list.add(listBean1);
    }
    /**
     * Starts a new day group holding only this earned-points record.
     */
    private void setGainsPoints(PointsGainsSearchBean.PointsGainsBean.ListBean listBean) {
        PointsListBean listBean1 = new PointsListBean();
        listBean1.setCreateDate(Utils.transformTimestampToDate(listBean.getCreateTime()));
        List<PointsListBean.PointsListItemBean> listItemBeans = new ArrayList<>();
        PointsListBean.PointsListItemBean listItemBean = new PointsListBean.PointsListItemBean();
        listItemBean.setPoints(listBean.getPoint());
        listItemBean.setNotes(listBean.getNotes());
        listItemBean.setCreateTime(Utils.transformTimestampToDate(listBean.getCreateTime(), 2));
        listItemBeans.add(listItemBean);
        listBean1.setList(listItemBeans);
        this.list.add(listBean1);
    }

    /**
     * Resets the request to page 1 with 20 records per page, an empty condition, and a date range
     * from 2001-01-01 to the last millisecond of today. The flags are all cleared, and then
     * loadData is set to mark that the first page is loading.
     */
    private void resetPages() {
        videoFileSearchBean.setPageNum(1);
        videoFileSearchBean.setPageSize(20);
        videoFileSearchBean.setCondition(new VideoFileSearchBean.ConditionBean());
        videoFileSearchBean.setEndDate(Utils.formatDatesToTimestamp(Utils.getCurrentDate(false)+" 23:59:59.999"));
        videoFileSearchBean.setStartDate(Utils.formatDateToTimestamp("2001-01-01"));
        pages.setNoData(false);
        pages.setLoadData(false);
        pages.setNoMore(false);
        pages.setLoadMore(false);
        pages.setLoadData(true);

    }

    /**
     * Stops EventBus from delivering further CommmEvent posts to onMessageEvent after the page is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
