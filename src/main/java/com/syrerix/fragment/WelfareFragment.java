/*
 * Runs the points and rewards page. It shows a seven-day check-in strip, a catalogue of exchange
 * items filtered by category tabs, and a prize-draw campaign with a countdown. Requests go out
 * through a lazily created PointsPresenter. Answers come back in onHttpSuccess by request type and
 * update the shared fields pointInfoBean, checkInNumber, timeout and activeInfoBean, which the
 * click, event and timer code then read. Signing in goes through an incentive ad whose status
 * callback reloads the data. initView must run before initData and initListener, because both use
 * views that initView finds.
 */
package com.syrerix.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrerix.activity.ActiveWebViewActivity;
import com.syrerix.activity.MyPointsActivity;
import com.syrerix.activity.SelectDevicesActivity;
import com.syrerix.activity.SelectDevicesPrizeDrawActivity;
import com.syrerix.activity.WebViewActivity;
import com.syrerix.adapter.ExchangeListAdapter;
import com.syrerix.adapter.PrizeDrawPlanAdapter;
import com.syrerix.adapter.SpaceItemDecoration;
import com.syrerix.base.ActiveInfoBean;
import com.syrerix.base.BaseView;
import com.syrerix.bean.CommmEvent;
import com.syrerix.bean.ExchangeItemBean;
import com.syrerix.bean.PointInfoBean;
import com.syrerix.bean.PointsGainsSearchBean;
import com.syrerix.bean.PrizeDrawPlanBean;
import com.syrerix.bean.VideoFileSearchBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.listener.NaxIncentiveAdListener;
import com.syrerix.common.util.IncentiveAdUtil;
import com.syrerix.common.util.ScreeUtils;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.SysLanguageHelper;
import com.syrerix.common.util.SystemUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.common.view.CustomClaimSpan;
import com.syrerix.dialog.PointsDialog;
import com.syrerix.presenter.PointsPresenter;
import com.syrerix.v720.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WelfareFragment extends BaseFragment implements View.OnClickListener, BaseView, NaxIncentiveAdListener {
    /**
     * Supplies the title passed to the sign-in rules web page.
     */
    private final SysLanguageHelper sysLanguageHelper = new SysLanguageHelper();

    /**
     * The four category tabs; setDefaultColor restyles all of them each time one is chosen.
     */
    private TextView tv4gPackageTV, tvAllTV, tvCloudStorageTV, tvMessageRecordTV;
    private ExchangeListAdapter adapter = null;
    /**
     * Holds the items currently handed to the exchange grid adapter.
     */
    List<ExchangeItemBean> exchangeItems = new ArrayList<>();
    private PointsPresenter presenter;
    private TextView tvMyPoints;
    private LinearLayout checkInItemLL,llSignIn;
    /**
     * Count of today's check-ins, taken from the record query or raised by one after a check-in
     * succeeds; it also picks which day cell is drawn as in progress.
     */
    private int checkInNumber;
    private PointInfoBean pointInfoBean;
    /**
     * Drives the once-a-second sign-in cooldown countdown; it is separate from timer, which drives
     * the campaign countdown.
     */
    private Timer mTimer;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Gates the rules, points and exchange screens; setResume sets it back to true.
     */
    public boolean isVisible = true;
    /**
     * Seconds left before signing in is allowed again, where 0 means allowed; the starting -1
     * makes goToSignIn refuse until a record query answers or fails.
     */
    private long timeout = -1;
    private TextView tvImmediateSignIn;
    private TextView tvWatchVideoAd;
    private PointsDialog pointsDialog;
    /**
     * Kept so initView can apply a record answer that arrived before the views existed.
     */
    PointsGainsSearchBean pointsGainsSearchBean;
    /**
     * Query for today's records, built on first use and reused.
     */
    private VideoFileSearchBean videoFileSearchBean;
    private PrizeDrawPlanBean prizeDrawPlanBean;
    /**
     * 抽奖计划
     */
    private RecyclerView rlvPrizeDrawPlan;
    private PrizeDrawPlanAdapter prizeDrawPlanAdapter;
    private Button btnPrizeDraw;
    private LinearLayout llPrizeDraw;
    private Timer timer;
    /**
     * Used both as the request code and as the success result code for the exchange screen.
     */
    private final int ACTIVITY_REQUEST_CODE_EXCHANGE = 101;
    /**
     * Request code for a sign-in screen; ACTIVITY_RESULT_CODE marks a successful sign-in.
     */
    private final int ACTIVITY_REQUEST_CODE_SIGN_IN = 202;
    private final int ACTIVITY_RESULT_CODE = 303;
    /**
     * Used both as the request code and as the expected result code for the prize-draw screens.
     */
    private final int ACTIVITY_RESULT_CODE_PRIZE_DRAW = 505;


    @Override
    public int getLayoutRes() {
        return R.layout.fragment_welfare;
    }


    /**
     * Builds the prize-plan list, which needs rlvPrizeDrawPlan from initView.
     */
    @Override
    public void initData() {
        initPrizeDrawPlan();
    }

    /**
     * btnPrizeDraw is only found in initView, so this would throw a NullPointerException if it ran
     * first.
     */
    @Override
    public void initListener() {
        btnPrizeDraw.setOnClickListener(this);

    }

    @Override
    public void initView() {
        setColorBar(R.color.SkyBlue);
        // The isRegistered check keeps a repeated initView from registering twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        checkInItemLL = findView(R.id.check_in_items);
        tvAllTV = findView(R.id.tv_all);
        tvCloudStorageTV = findView(R.id.tv_cloud_storage);
        tv4gPackageTV = findView(R.id.tv_4g_package);
        tvMessageRecordTV = findView(R.id.tv_message_record);
        RecyclerView recyclerView = findView(R.id.recyclerView);
        tvMyPoints = findView(R.id.points);
        // The points query is sent before the page's view exists and may answer first.
        if (pointInfoBean != null) tvMyPoints.setText("" + pointInfoBean.getData().point);
        llSignIn = findView(R.id.ll_sign_in);
        findView(R.id.tv_all).setOnClickListener(this);
        findView(R.id.tv_cloud_storage).setOnClickListener(this);
        findView(R.id.tv_4g_package).setOnClickListener(this);
        findView(R.id.tv_message_record).setOnClickListener(this);
        findView(R.id.tv_rule).setOnClickListener(this);
        findView(R.id.tv_rule).setOnClickListener(this);
        findView(R.id.tv_points).setOnClickListener(this);
        findView(R.id.tv_points_desc).setOnClickListener(this);
        findView(R.id.tv_more_active).setOnClickListener(this);
        llSignIn.setOnClickListener(this);

        adapter = new ExchangeListAdapter(getContext());
        // Paints the strip from the current checkInNumber; at 0 the first day is drawn in progress
        // and the rest pending.
        initCheckInData();
        // Two-column grid with 10 dp spacing between items.
        recyclerView.setLayoutManager(new GridLayoutManager(mActivity, 2));
        recyclerView.addItemDecoration(new SpaceItemDecoration(ScreeUtils.dpToPx(10)));
        // Lets the enclosing scroll container scroll the grid as part of the page.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);

        exchangeItems.clear();
        // The addAll receiver is evaluated before the assignment, so exchangeItems ends up
        // pointing at the fresh list from getListByType, and that list is what the adapter
        // receives.
        exchangeItems.addAll(exchangeItems = getListByType(0));
        adapter.setDatas(exchangeItems);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout = findView(R.id.swipeRefreshLayout);
        tvImmediateSignIn = findView(R.id.tv_immediate_sign_in);
        tvWatchVideoAd = findView(R.id.tv_watch_video_ad);
        // 设置刷新颜色
        swipeRefreshLayout.setColorSchemeColors(0xff236eff, 0xffd81b60, 0xff008577);
        // 设置刷新监听器
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 在这里执行数据加载或刷新操作
                getPointInfo(false);
                // pointsGainsSearch calls presenter directly, so getPointInfo has to run first to
                // create it and load the token.
                pointsGainsSearch();
                getActiveInfo();
            }
        });
        // initListener and initData depend on these two views.
        btnPrizeDraw = findView(R.id.btnPrizeDraw);
        rlvPrizeDrawPlan = findView(R.id.rlvPrizeDrawPlan);
        // Applies a record answer that arrived before the views existed; onHttpSuccess skips the
        // view update in that case.
        if (pointsGainsSearchBean != null) getPointsGainsSearchCheckTimeout(pointsGainsSearchBean);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hide and show transactions do not call onResume, so the status bar colour is set again
        // here.
        if (!hidden) {//显示
            setColorBar(R.color.SkyBlue);
        }
    }

    /**
     * Each child of the strip must be a LinearLayout holding a RelativeLayout at index 0, which
     * holds a TextView, and a label TextView at index 1; otherwise the casts throw. With
     * checkInNumber 3, cells 0 to 2 are drawn completed, cell 3 in progress and the rest pending.
     */
    private void initCheckInData() {
        int childCount = checkInItemLL.getChildCount();
        for (int i = 0; i < childCount; i++) {
            LinearLayout linearLayout = (LinearLayout) checkInItemLL.getChildAt(i);
            TextView textView = (TextView) linearLayout.getChildAt(1);
            RelativeLayout relativeLayout = (RelativeLayout) linearLayout.getChildAt(0);
            TextView tv = (TextView) relativeLayout.getChildAt(0);
            if (i < checkInNumber) {
                textView.setTextColor(getResources().getColor(R.color.MediumGray));
                relativeLayout.setBackgroundResource(R.drawable.checked_in_completed_background);
                tv.setTextColor(getResources().getColor(R.color.SkyBlue));
            } else if (i == checkInNumber) {
                textView.setTextColor(getResources().getColor(R.color.CharcoalGray));
                relativeLayout.setBackgroundResource(R.drawable.checked_in_processing_background);
                tv.setTextColor(getResources().getColor(com.welnolor.sdk.R.color.white));
            } else {
                textView.setTextColor(getResources().getColor(R.color.CharcoalGray));
                relativeLayout.setBackgroundResource(R.drawable.checked_in_pending_background);
                tv.setTextColor(getResources().getColor(R.color.gray_light));
            }
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v, int postion) {
        // The four tabs map to types 0 to 3, where 0 shows everything and the others match an
        // item's project type.
        switch (v.getId()) {
            case R.id.tv_rule:
                if (!isVisible) return;
                // The rules address joins two string resources; the page title comes from the
                // language helper.
                String ruleUrl = getString(R.string.NAX_text_59) + getString(R.string.NAX_text_34);
                Log.e("X_V720", sysLanguageHelper.getSignInRules());
                WebViewActivity.start(getActivity(), ruleUrl,sysLanguageHelper.getSignInRules());
                break;
            case R.id.tv_all:
                switchItem(tvAllTV, 0);
                break;
            case R.id.tv_cloud_storage:
                switchItem(tvCloudStorageTV, 1);
                break;
            case R.id.tv_4g_package:
                switchItem(tv4gPackageTV, 2);
                break;
            case R.id.tv_message_record:
                switchItem(tvMessageRecordTV, 3);
                break;
            case R.id.tv_points_desc:
            case R.id.tv_points: {
                if (!isVisible) return;
                Intent intent = new Intent(getContext(), MyPointsActivity.class);
                // Before the points query answers, the extras fall back to 0.0 and 0; the check-in
                // count is sent under the key todayPoints.
                intent.putExtra("point", pointInfoBean != null ? pointInfoBean.getData().point : 0.0);
                intent.putExtra("totalPoints", pointInfoBean != null ? pointInfoBean.getData().getTotalPoints() : 0);
                intent.putExtra("todayPoints", checkInNumber);
                startActivity(intent);
                break;
            }
            case R.id.tv_more_active: {
                // Opens a fixed campaign page in the external browser.
                SystemUtil.openInBrowser(mActivity, "https://vendor.example/activity.html");
                break;
            }
            case R.id.ll_sign_in: {
                // A tap during the cooldown does nothing and shows no toast, unlike the
                // event-driven path.
                goToSignIn(false);
                break;
            }
            case R.id.btnPrizeDraw: {
                // The action depends on the text updateActiveInfo put on the button, so the two
                // string resources must stay distinct. Both targets use the prize-draw code, so
                // onActivityResult refreshes the campaign when they return.
                if (btnPrizeDraw.getText().toString().equals(getString(R.string.NAX_text_335))) {
                    Intent intent = new Intent(getContext(), ActiveWebViewActivity.class);
                    intent.putExtra("device", "");
                    intent.putExtra("day", 0);
                    intent.putExtra("play", true);//进入游戏
                    startActivityForResult(intent, ACTIVITY_RESULT_CODE_PRIZE_DRAW);
                }

                if (btnPrizeDraw.getText().toString().equals(getString(R.string.NAX_text_336))) {//已到最高奖品

                    startActivityForResult(new Intent(mActivity, SelectDevicesPrizeDrawActivity.class),
                            ACTIVITY_RESULT_CODE_PRIZE_DRAW);
                }

                break;
            }
        }
    }

    /**
     * Highlights the chosen tab and swaps the grid to that category, using the same
     * receiver-before-assignment pattern as initView.
     */
    private void switchItem(TextView textView, int type) {
        exchangeItems.clear();
        setDefaultColor(textView);
        exchangeItems.addAll(exchangeItems = getListByType(type));
        adapter.setDatas(exchangeItems);
    }

    /**
     * Builds a fixed catalogue of three items, each created with 50 and with project types 1, 2
     * and 3. Type 0 returns all three, type 2 returns only item2, and any type outside 0 to 3
     * returns an empty list.
     */
    private List<ExchangeItemBean> getListByType(int type) {
        List<ExchangeItemBean> items = new ArrayList<>();
        ExchangeItemBean item1 = new ExchangeItemBean("2", getResources().getString(R.string.NAX_text_370), "3"+getResources().getString(R.string.day), getResources().getString(R.string.NAX_text_370), 50, 1, getResources().getString(R.string.NAX_text_85));
        ExchangeItemBean item2 = new ExchangeItemBean("0002", getResources().getString(R.string.NAX_text_371), "3"+getResources().getString(R.string.day), getResources().getString(R.string.NAX_text_371), 50, 2, getResources().getString(R.string.NAX_text_87));

        items.add(item1);
        items.add(item2);

        ExchangeItemBean item3 = new ExchangeItemBean("1", getResources().getString(R.string.NAX_text_372), getResources().getString(R.string.NAX_text_89), getResources().getString(R.string.NAX_text_372), 50, 3, getResources().getString(R.string.NAX_text_90));
        items.add(item3);

        List<ExchangeItemBean> items1 = new ArrayList<>();
        for (ExchangeItemBean item : items) {
            if (type == 0) {
                items1.add(item);
            } else {
                if (item.getProjectType() == type) {
                    items1.add(item);
                }
            }
        }
        return items1;
    }

    /**
     * Resets all four tabs to gray, then styles tv, which should be one of them, as selected.
     */
    public void setDefaultColor(TextView tv) {
        tvAllTV.setTextColor(getResources().getColor(R.color.medium_gray));
        tvCloudStorageTV.setTextColor(getResources().getColor(R.color.medium_gray));
        tv4gPackageTV.setTextColor(getResources().getColor(R.color.medium_gray));
        tvMessageRecordTV.setTextColor(getResources().getColor(R.color.medium_gray));
        tvAllTV.setBackgroundResource(R.drawable.rounded50_gray_background);
        tvCloudStorageTV.setBackgroundResource(R.drawable.rounded50_gray_background);
        tv4gPackageTV.setBackgroundResource(R.drawable.rounded50_gray_background);
        tvMessageRecordTV.setBackgroundResource(R.drawable.rounded50_gray_background);
        tv.setTextColor(getResources().getColor(com.welnolor.sdk.R.color.white));
        tv.setBackgroundResource(R.drawable.checked_in_processing_background);
    }

    /**
     * Reloads points with the loading dialog, today's records and the campaign, and reopens the
     * navigation gate. getPointInfo runs first so presenter exists for the calls after it.
     */
    public void setResume() {
        getPointInfo(true);
        pointsGainsSearch();
        isVisible = true;
        getActiveInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("V_720", "onResume 11111111");
        // Recomputes the campaign deadline from the wall clock, so time spent paused is not lost.
        startActiveTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("V_720", "onPause 11111111");
        // Only the campaign timer stops here; the sign-in cooldown timer keeps running until the
        // view or fragment is destroyed.
        stopActiveTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Releases the incentive ad helper started by loadIAD.
        IncentiveAdUtil.Build().Destroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cooldown task touches views, so it is stopped when they go away.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onHttpSuccess(int requestType, Message msg) {
        super.onHttpSuccess(requestType, msg);
        // Every answer stops the pull-to-refresh spinner and the loading dialog before its data is
        // handled.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        hideLoading();
        switch (requestType) {
            case 256: //点赞、签到查询
                // Today's check-in records.
                pointsGainsSearchBean = (PointsGainsSearchBean) msg.obj;
                // Sent before the page's view exists, it may answer first; initView shows it then.
                if (checkInItemLL != null) getPointsGainsSearchCheckTimeout(pointsGainsSearchBean);
                break;
            case 257://积分查询
                // The points balance; if the views do not exist yet, initView shows it later.
                pointInfoBean = (PointInfoBean) msg.obj;
                if (tvMyPoints != null)
                    tvMyPoints.setText("" + pointInfoBean.getData().point);
                break;
            case 258: //点赞、签到
                // Adds 10 points locally when a points query (257) has already filled
                // pointInfoBean, and queries the points again otherwise.
                if (pointInfoBean != null) {
                    pointInfoBean.getData().setPoint(pointInfoBean.getData().point + 10);
                    tvMyPoints.setText("" + pointInfoBean.getData().point);
                } else {
                    getPointInfo(false);
                }
                // Moves the strip on one day and may start the cooldown.
                signInCheckTimeout();
                break;
            case 354: //首页运营更新奖品池信息
                 // Stored so startActiveTimer can rebuild the countdown on resume.
                 activeInfoBean = (ActiveInfoBean) msg.obj;
                updateActiveInfo(activeInfoBean);
                break;
        }
    }
    /**
     * Last campaign answer; startActiveTimer returns early while it is null.
     */
    private ActiveInfoBean activeInfoBean;

    //签到并判断时效性
    private void signInCheckTimeout() {
        if (checkInNumber < 7) {
            checkInNumber++;
            initCheckInData();
            timeout = 0;
        }

        if (checkInNumber >= 7) {
            llSignIn.setBackgroundResource(R.drawable.rounded50_gray_background);
            timeout = 0;
        }

        if (checkInNumber >= 3 && checkInNumber < 7) {
            llSignIn.setBackgroundResource(R.drawable.rounded50_gray_background);
            timeout = 10 * 60;
            updateSignInBtn();
            startTimeout();
        }

    }

    //查询点赞/签到记录后，判断签到的时效性
    private void getPointsGainsSearchCheckTimeout(PointsGainsSearchBean pointsGainsSearchBean) {
        List<PointsGainsSearchBean.PointsGainsBean.ListBean> signList = pointsGainsSearchBean.getData().getList();
        checkInNumber = signList.size();
        initCheckInData();
        if (checkInNumber >= 7) {
            llSignIn.setBackgroundResource(R.drawable.rounded50_gray_background);
        }
        //签到时效性
        if (checkInNumber >= 3 && checkInNumber < 7) {
            long now = Utils.getCurrentTimestamp();
            long signInTime = signList.get(0).getCreateTime();
            timeout = (now - signInTime) / 1000;
            Log.i(WelfareFragment.class.getSimpleName(), timeout + "------>");
            if (timeout < 600) {
                llSignIn.setBackgroundResource(R.drawable.rounded50_gray_background);
                timeout = 600 - timeout;
                updateSignInBtn();
                startTimeout();
            } else {
                timeout = 0;
            }
        }
        if (checkInNumber < 3) {
            timeout = 0;
        }
    }

    /**
     * The TimerTask is only used here as the Runnable passed to runOnUiThread. For 360 the button
     * shows 06:00, and for 65 it shows 01:05. Once the count reaches 0 or below, it stops mTimer,
     * restores the button, shows the ad hint and clamps timeout to 0, so goToSignIn works again.
     */
    private void updateSignInBtn() {
        //未完成倒计时
        getActivity().runOnUiThread(new TimerTask() {
            @Override
            public void run() {
                if (timeout > 0) {
                    int minutes = (int) (timeout / 60);
                    int seconds = (int) (timeout % 60);
                    String time = (minutes >= 10 ? minutes + "" : "0" + minutes) + ":" + (seconds >= 10 ? seconds + "" : "0" + seconds);
                    tvImmediateSignIn.setText(time);
                    tvImmediateSignIn.setTextColor(0xff333333);
                    tvWatchVideoAd.setVisibility(View.GONE);
                } else {
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    llSignIn.setBackgroundResource(R.drawable.checked_in_processing_background);
                    tvImmediateSignIn.setTextColor(Color.WHITE);
                    tvImmediateSignIn.setText(getString(R.string.NAX_text_38));
                    tvWatchVideoAd.setVisibility(View.VISIBLE);
                    timeout = 0;
                }
            }
        });
    }

    /**
     * Cancels any running countdown so only one task decreases timeout. The first tick comes after
     * one second, then one every second on the timer's thread.
     */
    private void startTimeout() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The decrement and the display update both happen on the UI thread.
                getActivity().runOnUiThread(() -> {
                    timeout--;
                    updateSignInBtn();
                });
            }
        }, 1000, 1000);
    }

    @Override
    public void onHttpError(int requestType, String msg, Object code) {
        super.onHttpError(requestType, msg, code);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        hideLoading();
        switch (requestType) {
            // A failed record query clears the cooldown, so the starting -1 does not keep sign-in
            // blocked.
            case 256: //点赞、签到
                timeout = 0;
                break;
        }
    }

    /**
     * Under EventBus's default event inheritance, a posted CommmEvent reaches both this method and
     * the Object overload; the Object overload is the one that acts on it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommmEvent event) {
        if (event == null) return;
        event.getType();
    }

    /**
     * Receives every event posted to the default bus, on the main thread. For an exchange item, a
     * balance of 30 opens the low-points dialog, while 50 or more, or a balance not yet loaded,
     * goes on to the exchange screen. The 50 matches the value each catalogue item is built with.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Object object) {
        if (object == null) return;
        if (object instanceof ExchangeItemBean) {
            if (pointInfoBean != null) {
                if (Double.parseDouble(pointInfoBean.getData().getPoint() + "") < 50) {
                    // The dialog is created once and reused on later taps.
                    if (pointsDialog == null) {
                        pointsDialog = new PointsDialog(mActivity);
                    }
                    pointsDialog.setCancelable(true);
                    pointsDialog.setCanceledOnTouchOutside(false);
                    pointsDialog.show();
                } else {
                    goToExchange((ExchangeItemBean) object);
                }
            } else {
                goToExchange((ExchangeItemBean) object);
            }
        } else if (object instanceof CommmEvent) {
            CommmEvent commmEvent = (CommmEvent) object;
            switch (commmEvent.getType()) {
                // Type 3 asks to sign in and shows a toast if the cooldown is running.
                case 3:
                    goToSignIn(true);
                    break;
            }
        }
    }

    /**
     * The loading dialog shown here is hidden when onIncentiveAdResult reports a status, or by the
     * reload that status 4 starts.
     */
    public void loadIAD() {
        showLoading();
        IncentiveAdUtil.Build().initAD(mActivity, this);
    }

    /*签到兑换*/
    private void goToSignIn(boolean isShowTimeoutToast) {
        if (timeout != 0) {
            if (isShowTimeoutToast) {
                showToast(getString(R.string.NAX_text_43));
            }
            return;
        }
        if (checkInNumber < 7) {
            SharedPreUtil.saveInt(mActivity, "adMode", 1);
            loadIAD();
        } else {
            showToast(getString(R.string.NAX_text_41));
        }
    }

    private void goToExchange(ExchangeItemBean bean) {
        if (!isVisible) return;
        Intent intent = new Intent(getContext(), SelectDevicesActivity.class);
        intent.putExtra("ExchangeItemBean", bean);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_EXCHANGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The exchange screen signals success by returning its own request code as the result
        // code.
        if (requestCode == ACTIVITY_REQUEST_CODE_EXCHANGE && resultCode == ACTIVITY_REQUEST_CODE_EXCHANGE) {
            showToast(getString(R.string.NAX_text_55));
            getPointInfo(true);
        }
        //签到成功后重新请求数据更新签到日志
        if (requestCode == ACTIVITY_REQUEST_CODE_SIGN_IN && resultCode == ACTIVITY_RESULT_CODE) {//签到成功
            getPointInfo(true);
            pointsGainsSearch();
        }
        if (requestCode == ACTIVITY_RESULT_CODE_PRIZE_DRAW && resultCode == ACTIVITY_RESULT_CODE_PRIZE_DRAW) {
            getActiveInfo();
        }
    }

    /**
     * Precondition: presenter must already exist, which getPointInfo or getActiveInfo guarantees.
     */
    private void pointsGainsSearch() {
        if (videoFileSearchBean == null) {
            videoFileSearchBean = new VideoFileSearchBean();
            // The query covers the whole current day, 00:00:00 to 23:59:59.999, on page 1 with 20
            // per page. It is built once and reused, and its dates are set to the current day on
            // every call.
            videoFileSearchBean.setPageNum(1);
            videoFileSearchBean.setPageSize(20);
            videoFileSearchBean.setCondition(new VideoFileSearchBean.ConditionBean());
        }
        videoFileSearchBean.setStartDate(Utils.formatDateToTimestamp(Utils.getCurrentDate(false) + " 00:00:00"));
        videoFileSearchBean.setEndDate(Utils.formatDateToTimestamp(Utils.getCurrentDate(false) + " 23:59:59.999"));
        presenter.pointsGainsSearch(tocket, videoFileSearchBean);
    }

    /**
     * Creates the presenter on first use. It reads the token from preferences only while the field
     * is empty, so an empty stored token is looked up again on the next call.
     */
    public void getPointInfo(boolean isRefresh) {
        if (isRefresh) {
            showLoading();
        }
        if (presenter == null) presenter = new PointsPresenter(this);
        if (TextUtils.isEmpty(tocket)) {
            tocket = SharedPreUtil.getString("tocket", "");
        }
        presenter.getPointInfo(tocket);
    }

    private String tocket;

    /**
     * obj must be an Integer status. Status 2 resets ad mode to 0 and falls through to hide the
     * dialog. Status 4 reloads points, with the dialog shown again, and today's records. Status 8
     * sends a notification with the configured token and the stored user id.
     */
    @Override
    public void onIncentiveAdResult(Object obj) {
        if (obj == null) return;
        int status = (int) obj;
        switch (status) {
            case 2:
                // 重置广告模式后同样隐藏加载框
                SharedPreUtil.saveInt(mActivity, "adMode", 0);
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
                hideLoading();
                break;
            case 4:
                getPointInfo(true);
                pointsGainsSearch();
                break;
            case 8:
                presenter.uniAdNotify(Config.getToken(), SharedPreUtil.getString("userid", ""));
                break;
        }
    }

    /**
     * The adapter shares the empty list owned by prizeDrawPlanBean and is filled later through
     * update(maxCount, count).
     */
    @SuppressLint({"ObsoleteSdkInt", "NotifyDataSetChanged"})
    private void initPrizeDrawPlan() {
        llPrizeDraw = findView(R.id.llPrizeDraw);
        RelativeLayout rlSignIn = findView(R.id.rlSignIn);
        tvActiveHint = findView(R.id.tvActiveHint);
        tvActiveHas = findView(R.id.tvActiveHas);
        tvActiveTimeout = findView(R.id.tvActiveTimeout);
        prizeDrawPlanBean = new PrizeDrawPlanBean();
        prizeDrawPlanBean.setList(new ArrayList<>());
        prizeDrawPlanAdapter = new PrizeDrawPlanAdapter(prizeDrawPlanBean.getList(), mActivity);
        rlvPrizeDrawPlan.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false));
        rlvPrizeDrawPlan.setAdapter(prizeDrawPlanAdapter);
        // 注册全局布局变化监听器
        rlSignIn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 在这里获取父视图的宽度和高度
                rlSignIn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The listener removes itself first, so the measured width is passed to the
                // adapter once, after the first layout.
                int parentWidth = rlSignIn.getMeasuredWidth();
                int parentHeight = rlSignIn.getMeasuredHeight();
                prizeDrawPlanAdapter.setParentWidth(parentWidth);
                Log.e("X_V720", "width:" + parentWidth + " -- height:" + parentHeight);
            }
        });
    }

    /**
     * An empty stored campaign id hides the section. startActiveTimer clears the id when the
     * campaign expires, so from then on the section stays hidden.
     */
    private void getActiveInfo() {
        String pid = SharedPreUtil.getString("pid", "");
        Log.e("X_V720", "pid:" + pid);
        if (!TextUtils.isEmpty(pid)) {
            if (presenter == null) presenter = new PointsPresenter(this);
            if (TextUtils.isEmpty(tocket)) {
                tocket = SharedPreUtil.getString("tocket", "");
            }
            presenter.getActiveInfo(tocket, pid);
        } else {
            if (llPrizeDraw != null)
                llPrizeDraw.setVisibility(View.GONE);
        }
    }

    private void updateActiveInfo(ActiveInfoBean activeInfoBean) {
        // A missing answer or missing data hides the whole campaign section.
        if (activeInfoBean == null || activeInfoBean.getData() == null) {
            llPrizeDraw.setVisibility(View.GONE);
            return;
        }
        llPrizeDraw.setVisibility(View.VISIBLE);

        int count = activeInfoBean.getData().getCount();
        int maxCount = activeInfoBean.getData().getMaxCount();

        prizeDrawPlanAdapter.update(maxCount, count);
        // Restarting the countdown here can hide the section again at once if the deadline has
        // already passed.
        startActiveTimer();
        if (count < maxCount) {
            btnPrizeDraw.setText(getString(R.string.NAX_text_335));
            tvActiveHas.setVisibility(View.VISIBLE);

            String wonText = getString(R.string.NAX_text_376);
            String dayText = getString(R.string.day);
            String cloudStorageText = getString(R.string.deviceInfo_cloudStorage);
            String prize = " " + activeInfoBean.getData().getAsset() + " ";

            String text = wonText + prize + dayText + cloudStorageText;

            // The day word is compared with a fixed Chinese day word; any other non-empty day word
            // gets a space before the cloud storage word.
            text = !TextUtils.isEmpty(dayText) && !dayText.equals("天") ? wonText + prize + dayText + " " + cloudStorageText : text;

            SpannableString spannableString = new SpannableString(text);
            // Each character gets its own span. If the won text is 4 characters and the prize is "
            // 7 " (3 characters), indices 4 to 6 get red with style 28, and every other index gets
            // black with style 0.
            for (int i = 0; i < spannableString.length(); i++) {
                // 奖品部分为红色，其他为黑色
                int color = i >= getTextLng(wonText) && i < getTextLng(wonText, prize) ? Color.RED : Color.BLACK;
                int fontStyle = i >= getTextLng(wonText) && i < getTextLng(wonText, prize) ? 28 : 0;
                CustomClaimSpan claimSpan = new CustomClaimSpan(color, fontStyle);
                spannableString.setSpan(claimSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvActiveHas.setText(spannableString);
        } else {
            // All prizes have been claimed, so the button switches to the device-selection action
            // and the hints are hidden.
            btnPrizeDraw.setText(getString(R.string.NAX_text_336));
            tvActiveHint.setVisibility(View.GONE);
            tvActiveHas.setVisibility(View.GONE);
        }
    }

    /**
     * Sums the character lengths of the given strings, so ("ab", "cde") gives 5; it is used to
     * find the prize's span range.
     */
    private int getTextLng(String... characters) {
        int lenght = 0;
        for (String ch : characters) {
            SpannableString temp = new SpannableString(ch);
            lenght += temp.length();
        }
        return lenght;
    }

    private TextView tvActiveHint, tvActiveHas;
    private TextView tvActiveTimeout;

    /**
     * When the campaign is fully claimed, the deadline is one day after the last history entry;
     * with some prizes claimed, it is one day after the campaign time. With count 0, the previous
     * remaining time is kept, starting from 0. For example, a campaign time one hour ago leaves
     * about 23 hours.
     */
    private void startActiveTimer() {
        //倒计时
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (activeInfoBean == null) {
            return;
        }
        int count = activeInfoBean.getData().getCount();
        int maxCount = activeInfoBean.getData().getMaxCount();
        long time = System.currentTimeMillis();

        int oneDay = 1000 * 60 * 60 * 24;

        if (count > 0 && count == maxCount) {//这里是已兑完，所以要再加1天
            long his = activeInfoBean.getData().getHis().get(count - 1).getTime();
            activeTimeoutCount = his + oneDay - time;
        } else if (count > 0) {
            activeTimeoutCount = activeInfoBean.getData().getActiveTime() + oneDay - time;
        }

        // With under a second left, it clears the text and the stored campaign id and hides the
        // section.
        if (activeTimeoutCount < 1000) {
            tvActiveTimeout.setText("");
            SharedPreUtil.saveString(mActivity, "pid", "");
            llPrizeDraw.setVisibility(View.GONE);
            return;
        }

        timer = new Timer();
        // The first tick comes after 500 ms, then one each second, each subtracting 1000 ms. For
        // 3,725,000 ms the text is " 01:02:05 ". At 1000 ms or less the timer stops and an empty
        // string clears the label.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                activeTimeoutCount -= 1000;
                String timeoutStr = "";
                if (activeTimeoutCount > 1000) {
                    int hours = (int) (activeTimeoutCount / 1000 / 3600);
                    int minutes = (int) ((activeTimeoutCount / 1000) % 3600) / 60;
                    int seconds = (int) (activeTimeoutCount / 1000) % 60;
                    timeoutStr = " " + (hours < 10 ? "0" + hours : hours) + ":" +
                            (minutes < 10 ? "0" + minutes : minutes) + ":" +
                            (seconds < 10 ? "0" + seconds : seconds) + " ";
                } else {
                    stopActiveTimer();
                }
                updateActiveTimeout(timeoutStr);
            }
        }, 500, 1000);
    }

    @SuppressLint("SetTextI18n")
    private void updateActiveTimeout(String timeoutStr) {

        // The timer task runs off the main thread, so the view update is posted to the UI thread.
        getActivity().runOnUiThread(() -> {
            if (TextUtils.isEmpty(timeoutStr)) {
                tvActiveTimeout.setText("");
                return;
            }
            tvActiveTimeout.setText(getString(R.string.NAX_text_337) + timeoutStr + getString(R.string.NAX_text_338));
        });
    }

    private void stopActiveTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Milliseconds left in the campaign; it is written by startActiveTimer and counted down by its
     * task.
     */
    private long activeTimeoutCount = 0;

    /**
     * Walks the given entries recursively and logs each folder name before the names in that
     * folder.
     */
    private void readDir(File[] dir1) {
        for (File file : dir1) {
            if (file.isDirectory()) {
                Log.e("--------------album.db", "文件夹名 : " + file.getName());
                readDir(file.listFiles());
            } else {
                Log.e("--------------album.db", "文件名 : " + file.getName());
            }
        }
    }

    /**
     * Pull-parses the file and logs each document, tag and text event. Parse and I/O errors are
     * printed rather than thrown.
     */
    private void getFileXmlContent(File file) {
        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(new FileInputStream(file), "UTF-8"); // 设置输入流,并指定XML编码

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    Log.i(WelfareFragment.class.getSimpleName(), "Start document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    Log.i(WelfareFragment.class.getSimpleName(), "Start Tag " + parser.getName());
                } else if (eventType == XmlPullParser.END_TAG) {
                    Log.i(WelfareFragment.class.getSimpleName(), "End Tag " + parser.getName());
                } else if (eventType == XmlPullParser.TEXT) {
                    Log.i(WelfareFragment.class.getSimpleName(), "Text " + parser.getText());
                } else if (eventType == XmlPullParser.CDSECT) {
                    Log.i(WelfareFragment.class.getSimpleName(), "Name " + parser.getName());
                }
                eventType = parser.next();
            }
            System.out.println("End document");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole file with a newline after each line, or only the lines read before an I/O
     * error. A line containing both "string" and "boolean" is passed to analysisXmlContent twice.
     */
    private String getFileStreamToString(File file) {
        StringBuilder stringBuilder = new StringBuilder();
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("string")) {
                    analysisXmlContent(line, "string");
                }
                if (line.contains("boolean")) {
                    analysisXmlContent(line, "boolean");
                }
                stringBuilder.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(WelfareFragment.class.getSimpleName(), file.getName() + "内容:" + e.getMessage());
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String xmlContent = stringBuilder.toString();
        Log.i(WelfareFragment.class.getSimpleName(), file.getName() + "内容:" + xmlContent);
        return xmlContent;
    }

    /**
     * Splits on double quotes. For <boolean name="a" value="true" />, index 1 gives key a and
     * index 3 gives value true. For <string name="k">v</string>, the text between the first ">"
     * and the next "<" gives value v. A line with too few quotes makes the indexing throw. The key
     * and value are only logged.
     */
    private void analysisXmlContent(String line, String xmlTagType) {
        String key = "";
        String value = "";
        if (xmlTagType.contains("boolean")) {
            String[] xmlStrs = line.split("\"");
            key = xmlStrs[1];
            value = xmlStrs[3];
            Log.i(WelfareFragment.class.getSimpleName(), key + "=" + value);
        } else if (xmlTagType.contains("string")) {
            String[] xmlStrs = line.split("\"");
            String[] tags = line.split(">");
            value = tags.length > 1 && tags[1].split("<").length > 1 ? tags[1].split("<")[0] : "value is empty";
            key = xmlStrs[1];
            Log.i(WelfareFragment.class.getSimpleName(), key + "=" + value);
        }
    }
}
