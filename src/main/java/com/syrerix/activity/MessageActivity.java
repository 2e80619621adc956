/*
 * Shows a device's alert messages for one chosen day. A week-only calendar picks the day, and
 * selectADay fills the shared search bean. getAlertRecord then starts a fresh paged load whose
 * pages arrive as request type 228; updateMessageList appends each page and keeps asking for the
 * next one until the server reports no more. The device comes from the launching intent, a JSON
 * payload extra or a stored notification code, and a per-device service-day count (type 227)
 * limits which past days the calendar accepts. Two generation counters make callbacks from
 * presenters made for an earlier device or an earlier load do nothing, and image load failures are
 * reported in the background with a per-screen cap.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter4.QuickAdapterHelper;
import com.chad.library.adapter4.loadState.LoadState;
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;
import com.syrerix.adapter.CustomLoadMoreAdapter;
import com.syrerix.adapter.MessageAdapter;
import com.syrerix.base.BaseView;
import com.syrerix.bean.CloudVideoFileRecordBean;
import com.syrerix.bean.DevServiceDaysBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.ErrorBean;
import com.syrerix.bean.MessageContentBean;
import com.syrerix.bean.MessageRecordBean;
import com.syrerix.bean.VideoFileSearchBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.listener.NaxIncentiveAdListener;
import com.syrerix.common.util.AdpAdInfoUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.SystemUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.dialog.CloudAgreementDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.presenter.ErrorPresenter;
import com.syrerix.presenter.SettingPresenter;
import com.syrerix.v720.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageActivity extends BaseActivity implements View.OnClickListener, CalendarView.OnCalendarSelectListener,
        CalendarView.OnYearChangeListener, CalendarView.OnMonthChangeListener,
        CalendarView.OnCalendarInterceptListener, NaxIncentiveAdListener {
    /**
     * Cap on distinct failing image URLs reported during one activity instance; with 2, a third
     * failing URL is ignored even when it is new.
     */
    private static final int MAX_IMAGE_LOAD_ERROR_REPORTS = 2;

    /**
     * Local midnight of today, refreshed by onCalendarIntercept before each check;
     * getInterceptStartDate counts back from it, so it must be set before that call.
     */
    private long endTimestamp;
    private CalendarLayout calendarLayout;
    private CalendarView mCalendarView;
    private TextView tvDate;

    private SettingPresenter presenter;
    /**
     * Session token read in initData and passed to every presenter request.
     */
    private String tocket;
    private DevicePresenter devicePresenter;
    private DeviceListBean.DeviceDataBean myDevice;
    /**
     * Code of the device whose messages are shown; while empty, getAlertRecord refuses to load.
     */
    private String devicesCode = "";
    private CloudAgreementDialog allReadDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MessageAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Final list shared with MessageAdapter and filled or cleared in place, so the adapter always
     * sees the same list; it is also handed to the detail screen through Config.setMessages.
     */
    private final List<MessageRecordBean.RecordBean.RecordItemBean> messageList = new ArrayList<>();
    /**
     * Reply to the service-day request; null until it arrives or after onNewIntent resets it, and
     * the calendar then uses the fallback window.
     */
    private DevServiceDaysBean devServiceDaysBean;
    /**
     * One search request reused for the first page and every later page; selectADay sets its day
     * and device, and the page number is advanced in place.
     */
    private VideoFileSearchBean videoFileSearchBean;
    /**
     * Holds the page just received until updateMessageList consumes it and sets it back to null.
     */
    private MessageRecordBean messageRecord;
    private FrameLayout adContent;
    private QuickAdapterHelper helper;
    /**
     * Checked and updated together with imageLoadErrorReportCount inside one lock on this set.
     */
    private final Set<String> reportedImageLoadErrorUrls = new HashSet<>();
    /**
     * Single background thread, so reports are sent one at a time away from the main thread; it is
     * stopped in onDestroy.
     */
    private final ExecutorService imageErrorReportExecutor = Executors.newSingleThreadExecutor();
    private int imageLoadErrorReportCount;
    private Gson gson;
    private TextView tv_ad_gone;
    /**
     * Raised for each new device presenter and when the screen leaves; callbacks compare it with
     * the value they captured.
     */
    private int deviceRequestGeneration;
    private SettingPresenter messagePresenter;
    /**
     * Raised by each createMessagePresenter call, so only the newest message load delivers pages.
     */
    private int messageLoadGeneration;



    private void createPresenterForCurrentDevice() {
        // The pre-increment both makes every older device presenter stale and is the value this
        // presenter captures.
        final int generation = ++deviceRequestGeneration;
        // Responses from an older device request or after the activity is gone are dropped
        presenter = new SettingPresenter(new BaseView() {
            @Override
            public void onHttpSuccess(int reqType, Message message) {
                if (generation != deviceRequestGeneration || isFinishing() || isDestroyed()) {
                    return;
                }
                MessageActivity.this.onHttpSuccess(reqType, message);
            }

            @Override
            public void onHttpError(int reqType, String message, Object data) {
                if (generation != deviceRequestGeneration || isFinishing() || isDestroyed()) {
                    return;
                }
                MessageActivity.this.onHttpError(reqType, message, data);
            }
        });
    }

    // Each message load gets its own presenter, so pages of an earlier load that arrive late are
    // dropped instead of being appended to the new list.
    private void createMessagePresenter() {
        final int generation = ++messageLoadGeneration;
        // Capturing the device generation as well means a device switch or leaving the screen also
        // silences a message load still in flight, even before a new load has started.
        final int deviceGeneration = deviceRequestGeneration;
        messagePresenter = new SettingPresenter(new BaseView() {
            @Override
            public void onHttpSuccess(int reqType, Message message) {
                if (generation != messageLoadGeneration || deviceGeneration != deviceRequestGeneration
                        || isFinishing() || isDestroyed()) {
                    return;
                }
                MessageActivity.this.onHttpSuccess(reqType, message);
            }

            @Override
            public void onHttpError(int reqType, String message, Object data) {
                if (generation != messageLoadGeneration || deviceGeneration != deviceRequestGeneration
                        || isFinishing() || isDestroyed()) {
                    return;
                }
                MessageActivity.this.onHttpError(reqType, message, data);
            }
        });
    }

    // Moves back by calendar days, so local midnight stays midnight across daylight-saving changes.
    private long daysBefore(long midnight, long days) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(midnight);
        // Example: midnight of the 10th minus 6 days is midnight of the 4th, even if a clock
        // change in between makes that span 143 or 145 hours.
        c.add(java.util.Calendar.DAY_OF_MONTH, (int) -days);
        return c.getTimeInMillis();
    }

    /**
     * Parses the parts in the default time zone to local midnight in milliseconds; month is
     * 1-based as the calendar view gives it, and unpadded parts such as month 3 and day 5 still
     * parse. A ParseException is rethrown unchecked.
     */
    private long formatDate(int year, int month, int day) {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String dateStr = year + "-" + month + "-" + day + " 00:00:00";
        try {
            return sdf.parse(dateStr).getTime();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void getAlertRecord(){
        // Without a presenter, search bean or device code it only stops the refresh spinner, so a
        // pull gesture does not keep spinning.
        if (presenter==null || videoFileSearchBean==null || TextUtils.isEmpty(devicesCode)) {
            if (swipeRefreshLayout!=null)swipeRefreshLayout.setRefreshing(false);
            return;
        }
        showLoading();
        // Old rows and the footer state are cleared first so the new day's pages are not appended
        // after the previous day's messages.
        if (!messageList.isEmpty()) {
            messageList.clear();
            adapter.notifyDataSetChanged();
            helper.setTrailingLoadState(LoadState.None.INSTANCE);
        }
        videoFileSearchBean.setPageNum(1);
        // The new presenter must exist before the request so its callbacks capture the new load
        // generation.
        createMessagePresenter();
        messagePresenter.apiUnifiedMessage(tocket,videoFileSearchBean);
    }

    private void getAlertRecordNextPages(){
        // Reuses the same messagePresenter, so the generation is unchanged and the following pages
        // are still accepted; only updateMessageList calls this, while the server reports a next
        // page.
        videoFileSearchBean.setPageNum(videoFileSearchBean.getPageNum() + 1);
        messagePresenter.apiUnifiedMessage(tocket,videoFileSearchBean);
    }

    private long getInterceptEndDate() {
        // Local midnight of the calendar's current date, the latest day that may be picked.
        return formatDate(mCalendarView.getCurYear(),mCalendarView.getCurMonth(),mCalendarView.getCurDay());
    }

    /**
     * N service days allow N days counting today, so start is end minus (N - 1) days. For example,
     * N = 7 gives local midnight 6 calendar days before end. With no bean, or a count of 0 or
     * less, the range falls back to today plus the 3 days before it. On any exception only today
     * is allowed.
     */
    private long getInterceptStartDate() {
        try {
            if (devServiceDaysBean!=null && devServiceDaysBean.getData() > 0) {
                long timeInMillis = devServiceDaysBean.getData() - 1L;
                return daysBefore(endTimestamp, timeInMillis);
            } else {
                return daysBefore(endTimestamp, 3L);
            }
        }catch (Exception e){
            return endTimestamp;
        }
    }

    /**
     * Builds a marked day holding a scheme text and colour for the calendar view.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        calendar.setScheme(text);
        return calendar;
    }

    private boolean hasValidMediaUrl(String url) {
        // A URL counts only if it is non-empty after trimming and is not the literal text "null";
        // " null " is rejected.
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        String trimmedUrl = url.trim();
        return !trimmedUrl.isEmpty() && !"null".equalsIgnoreCase(trimmedUrl);
    }

    @SuppressLint("SetTextI18n")
    private void initCalendar() {
        calendarLayout = findViewById(R.id.calendarLayout);
        mCalendarView = findViewById(R.id.calendarView);
        mCalendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarOutOfRange(Calendar calendar) {

            }
            @Override
            public void onCalendarSelect(Calendar calendar, boolean isClick) {

            }
        });
        // The activity itself handles intercept, select, year and month events; the intercept
        // listener decides which days may be picked.
        mCalendarView.setOnCalendarInterceptListener(this);
        mCalendarView.setOnCalendarSelectListener(this);
        mCalendarView.setOnYearChangeListener(this);
        mCalendarView.setOnMonthChangeListener(this);
        mCalendarView.setSelectStartCalendar(mCalendarView.getSelectedCalendar());
        // Date label uses unpadded numbers, so a month of 3 shows as "3", matching
        // onCalendarSelect.
        tvDate.setText(mCalendarView.getCurYear() + "-" + mCalendarView.getCurMonth() + "-" + mCalendarView.getCurDay());
        int year = mCalendarView.getCurYear();
        int month = mCalendarView.getCurMonth();

        // Only a single week row is shown.
        calendarLayout.setModeOnlyWeekView();
    }

    /**
     * Loads a native express ad into adContent under placement id "monitor2" for WebRTC devices
     * and "monitor" otherwise, with this activity receiving onIncentiveAdResult; destroyPrevious
     * first tears down the ad held by the helper, which onNewIntent asks for when the device or
     * its type changed.
     */
    private void initMessageAd(boolean destroyPrevious) {
        if (destroyPrevious) {
            AdpAdInfoUtil.Build().Destroy();
        }
        AdpAdInfoUtil.Build().initNativeExpressAD(this, isWebRtcDevice() ? "monitor2" : "monitor", adContent, 1, this);
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        adapter = new MessageAdapter(messageList, mContext);
        // Row image failures go to reportImageLoadFailure, which drops repeats and applies the
        // cap.
        adapter.setOnImageLoadErrorListener((imageUrl, reason) ->
                reportImageLoadFailure(imageUrl, reason));
        // Shown when the list is empty; updateMessageList and onActivityResult enable it.
        View view = View.inflate(mContext,R.layout.layout_no_data,null);
        adapter.setEmptyView(view);

        CustomLoadMoreAdapter loadMoreAdapter = new CustomLoadMoreAdapter();
        // Wraps the adapter with a trailing load-state footer; next pages are requested by
        // updateMessageList itself, not by this footer.
        helper = new QuickAdapterHelper.Builder(adapter).setTrailingLoadStateAdapter(new TrailingLoadStateAdapter.OnTrailingListener() {
            @Override
            public boolean isAllowLoading() {
                Log.i("MessageActivity","isAllowLoading ... ");
                onLoad();
                return TrailingLoadStateAdapter.OnTrailingListener.super.isAllowLoading();
            }

            @Override
            public void onFailRetry() {
                Log.i("MessageActivity","onFailRetry ... ");
            }

            @Override
            public void onLoad() {
                Log.i("MessageActivity","onLoad ... ");
            }
        }).setTrailingLoadStateAdapter(loadMoreAdapter).build();
        // No footer state until the first page arrives.
        helper.setTrailingLoadState(LoadState.None.INSTANCE);
        // The helper's combined adapter, not MessageAdapter alone, goes on the RecyclerView so the
        // footer is shown.
        recyclerView.setAdapter(helper.getAdapter());

        adapter.setOnAdapterItemClickListener(new MessageAdapter.OnAdapterItemClickListener() {

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onAdapterItemClick(QuickViewHolder holder, int position, MessageRecordBean.RecordBean.RecordItemBean data, View view) {
                if (messageList.isEmpty()) return;
                // Unread is "0"; the read call goes through the device presenter, and the local
                // flag flips to "1" at once without waiting for the reply.
                if (messageList.get(position).getIsRead().equals("0") && !TextUtils.isEmpty(messageList.get(position).getId())) {
                    presenter.readRecord(tocket, messageList.get(position).getId());
                    messageList.get(position).setIsRead("1");
                    adapter.notifyDataSetChanged();
                }
                // Only messages whose content holds a video, thumbnail or first image URL open the
                // detail screen; others are just marked read.
                if (isJumpDetails(messageList.get(position))) {
                    Intent it = new Intent();
                    it.setClass(mContext, MessageDetailActivity.class);
                    // The whole list goes to the detail screen through Config instead of the
                    // intent, with the tapped index in "position"; request code 0 matches
                    // onActivityResult, and onDestroy clears the shared list.
                    Config.setMessages(messageList);
                    it.putExtra("position", position);
                    it.putExtra("date", tvDate.getText().toString());
                    it.putExtra("dev_id", devicesCode);
                    it.putExtra("device", myDevice);
                    startActivityForResult(it, 0);
                }
            }
        });
    }

    @SuppressLint("ResourceAsColor")
    private void initViews() {
        ((TextView)findViewById(R.id.tv_title)).setText(R.string.index_Message);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_bar_right).setOnClickListener(this);
        tvDate = findViewById(R.id.tv_date);
        allReadDialog = new CloudAgreementDialog(this, this, 2);
        // Only the "confirm" action sends the mark-all-read request for the device; its success
        // arrives as type 224.
        allReadDialog.setOnClickListener((action) -> {
            if (action.equals("confirm")) {
                showLoading();
                presenter.readBydev(tocket, devicesCode);
            }
        });
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Three spinner colours given as ARGB ints.
        swipeRefreshLayout.setColorSchemeColors(
                -14455041,
                -2614432,
                -16743049
        );
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull restarts the current day's load from page 1.
                getAlertRecord();
            }
        });
        tv_ad_gone = findView(R.id.tv_ad_gone);
        // Hidden close-ad label, shown later by onIncentiveAdResult.
        tv_ad_gone.setVisibility(View.GONE);
        tv_ad_gone.setOnClickListener(this);
    }

    private boolean isJumpDetails(MessageRecordBean.RecordBean.RecordItemBean messageBean) {
        // Content is a JSON string parsed into MessageContentBean and checked in order: video URL,
        // thumbnail URL, then the first image entry; null content or any parse failure gives
        // false.
        try {
            if (messageBean == null || TextUtils.isEmpty(messageBean.getContent())) {
                return false;
            }
            // Gson is created once on first use and reused.
            if (gson == null) gson = new Gson();
            MessageContentBean messageContentBean = gson.fromJson(messageBean.getContent(), MessageContentBean.class);
            if (messageContentBean != null && hasValidMediaUrl(messageContentBean.getMp4FileUrl())) {
                return true;
            }
            if (messageContentBean != null && hasValidMediaUrl(messageContentBean.getThumbnailFileUrl())) {
                return true;
            }
            return messageContentBean != null && messageContentBean.getImg() != null
                    && messageContentBean.getImg().length > 0
                    && hasValidMediaUrl(messageContentBean.getImg()[0]);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private boolean isWebRtcDevice() {
        if (myDevice == null) {
            return false;
        }
        // Checks the device's own field first, then a JSON remark; the contains check skips
        // parsing remarks that cannot hold the field, and any parse error counts as not WebRTC.
        if ("webrtc".equalsIgnoreCase(myDevice.getLiveStrInterType())) {
            return true;
        }

        String remark = myDevice.getRemark();
        if (!TextUtils.isEmpty(remark) && remark.contains("liveStrInterType")) {
            try {
                Gson safeGson = new Gson();
                DeviceRemarkBean remarkBean = safeGson.fromJson(remark, DeviceRemarkBean.class);
                return remarkBean != null && "webrtc".equalsIgnoreCase(remarkBean.getLiveStrInterType());
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    private void openHomePageAndFinish() {
        // Raising the generation first drops responses still in flight while the screen finishes.
        deviceRequestGeneration++;
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and removes activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private boolean readDeviceFromIntent(Intent intent) {
        // State is reset first so a new intent without a device does not keep the previous one.
        devicesCode = "";
        myDevice = null;
        if (intent != null) {
            try {
                myDevice = (DeviceListBean.DeviceDataBean) intent.getSerializableExtra("device");
            } catch (Exception ignored) {
                myDevice = null;
            }
        }
        if (myDevice != null) {
            devicesCode = myDevice.getDevicesCode();
        }
        // Falls back in order: serialized "device" extra, JSON "payload" extra, then the stored
        // "notification_code".
        if (TextUtils.isEmpty(devicesCode) && intent != null) {
            try {
                String payload = intent.getStringExtra("payload");
                myDevice = new Gson().fromJson(payload, DeviceListBean.DeviceDataBean.class);
                if (myDevice != null) {
                    devicesCode = myDevice.getDevicesCode();
                }
            } catch (Exception ignored) {
                myDevice = null;
            }
        }
        if (TextUtils.isEmpty(devicesCode)) {
            devicesCode = SharedPreUtil.getString("notification_code", "");
        }
        // When only a code was found, a bare device holding just that code is made so later code
        // can use myDevice; the result is false only when no code was found.
        if (!TextUtils.isEmpty(devicesCode) && myDevice == null) {
            myDevice = new DeviceListBean.DeviceDataBean();
            myDevice.setDevicesCode(devicesCode);
        }
        return !TextUtils.isEmpty(devicesCode);
    }

    private void reportImageLoadFailure(String imageUrl, String reason) {
        if (TextUtils.isEmpty(imageUrl) || isFinishing() || isDestroyed()) {
            return;
        }

        String safeUrl = imageUrl.trim();
        if (!hasValidMediaUrl(safeUrl)) {
            return;
        }

        // The count check and the set add run in one lock, so a URL is counted once and no more
        // than 2 reports start; a repeated URL or any URL after the cap returns here.
        synchronized (reportedImageLoadErrorUrls) {
            if (imageLoadErrorReportCount >= MAX_IMAGE_LOAD_ERROR_REPORTS
                    || !reportedImageLoadErrorUrls.add(safeUrl)) {
                return;
            }
            imageLoadErrorReportCount++;
        }

        // An empty reason falls back to a fixed default text.
        String errorReason = TextUtils.isEmpty(reason) ? "图片加载失败" : reason.trim();
        try {
            // The report is built and sent on the background thread; failures there, and the
            // RejectedExecutionException that execute throws after shutdownNow, are only logged.
            imageErrorReportExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ErrorBean bean = new ErrorBean();
                        bean.setAppVersion("app vc:" + SystemUtil.getVersionCode(mContext) + "  app vn:" + SystemUtil.getVersionName(mContext));
                        bean.setUserId(SharedPreUtil.getString(mContext, "phone", ""));
                        bean.setDeviceInfo("sys sv:" + SystemUtil.getSystemVersion() + "  sys sm:" + SystemUtil.getSystemModel() + "  sys db:" + SystemUtil.getDeviceBrand());
                        bean.setLanguage(Utils.getSysLanguage() + "-" + Utils.getSysCountry());
                        bean.setErrName("MessageActivity");
                        bean.setStackTrace(safeUrl + "\n错误原因：" + errorReason);
                        new ErrorPresenter().setError(Config.getToken(), bean);
                    } catch (Exception exception) {
                        Log.w("MessageActivity", "上报图片加载失败日志失败", exception);
                    }
                }
            });
        } catch (RuntimeException exception) {
            Log.w("MessageActivity", "上报图片加载失败日志失败", exception);
        }
    }

    private void selectADay(int year, int month, int day){
        // Sets the search, without starting a load, to the whole local day from 00:00:00 to
        // 23:59:59.999, page 1 of size 100, with a new condition holding the current device code.
        if (videoFileSearchBean==null){
            videoFileSearchBean = new VideoFileSearchBean();
        }
        // The chosen day is also stored in Config's static fields.
        Config.currentSelectYear = year;
        Config.currentSelectMonth = month;
        Config.currentSelectDay = day;

        String dayStart = year + "-" + month + "-" + day + " 00:00:00";
        String dayEnd = year + "-" + month + "-" + day + " 23:59:59.999";

        videoFileSearchBean.setPageNum(1);
        videoFileSearchBean.setPageSize(100);

        videoFileSearchBean.setStartDate(Utils.formatDatesToTimestamp(dayStart));
        videoFileSearchBean.setEndDate(Utils.formatDatesToTimestamp(dayEnd));
        videoFileSearchBean.setCondition(new VideoFileSearchBean.ConditionBean());
        videoFileSearchBean.getCondition().setDevicesCode(devicesCode);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void updateMessageList() {
        // The pending page is taken and cleared so each page is appended only once.
        MessageRecordBean bean = messageRecord;
        messageRecord = null;
        MessageRecordBean.RecordBean dataBean = bean==null?null:bean.getData();

        List<MessageRecordBean.RecordBean.RecordItemBean> records = dataBean != null ? dataBean.getList() : null;
        if (records != null && !records.isEmpty()) {
            messageList.addAll(records);
        }
        adapter.notifyDataSetChanged();
        if (messageList.isEmpty()) {
            adapter.setStateViewEnable(true);
            helper.setTrailingLoadState(LoadState.None.INSTANCE);
        }else{
            // NotLoading(true) marks the footer as finished, since the remaining pages are fetched
            // here rather than on scroll.
            helper.setTrailingLoadState(new LoadState.NotLoading(true));
        }

        // records being non-null implies dataBean is non-null. Example: a page of 100 items with a
        // next page appends 100 rows and asks for page 2 at once; the spinner and loading stay
        // until a page without a next page, or a null page, arrives.
        boolean canNext = records != null && dataBean.isHasNextPage();
        if (canNext)getAlertRecordNextPages();
        if (!canNext){
            swipeRefreshLayout.setRefreshing(false);
            hideLoading();
        }
    }

    public void close() {
        // Sets RESULT_OK, then finishes; MainActivity is started first unless the tracked
        // activities already contain one.
        setResult(RESULT_OK, new Intent());
        if (activities==null || activities.isEmpty()){
            startActivity(new Intent(this,MainActivity.class));
            finish();
            return;
        }
        for (Activity activity : activities) {
            if (activity instanceof MainActivity){
                finish();
                return;
            }
        }
        startActivity(new Intent(this,MainActivity.class));
        finish();
    }

    @Override
    public void initData() {
        // Uses mCalendarView, so initView must already have run; with no device found the screen
        // goes home instead.
        if (!readDeviceFromIntent(getIntent())) {
            openHomePageAndFinish();
            return;
        }

        tocket = SharedPreUtil.getString("tocket", "");

        // Today is selected and the service-day request (type 227) is sent; the first message load
        // waits for the first window focus.
        selectADay(mCalendarView.getCurYear(),mCalendarView.getCurMonth(),mCalendarView.getCurDay());

        createPresenterForCurrentDevice();
        presenter.getDevServiceDays(tocket, devicesCode);

        initMessageAd(false);
    }

    @Override
    public void initListener() {
        adContent = findView(R.id.adContent);
        devicePresenter = new DevicePresenter(this);
    }

    @Override
    public void initView() {
        // initViews must run before initCalendar, which writes into tvDate.
        setGreyBar();
        buildDialog();
        initViews();
        initRecyclerView();
        initCalendar();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the detail screen (request 0) with OK clears every row's selection flag
        // and shows the empty view if no rows remain.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (messageList.isEmpty()) {
                adapter.setStateViewEnable(true);
                helper.setTrailingLoadState(LoadState.None.INSTANCE);
            }
            for (int i = 0; i < messageList.size(); i++) {
                messageList.get(i).setSelect(false);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCalendarIntercept(Calendar calendar) {
        int month = calendar.getMonth();
        int day = calendar.getDay();
        int year = calendar.getYear();

        // Returns true to block a day; a day is allowed when start <= day <= today. Example: with
        // 7 service days, today and the 6 days before it can be picked, and tomorrow is blocked
        // because it is after end.
        long timestampInMillis = formatDate(year,month,day);
        endTimestamp = getInterceptEndDate();
        long startTimestamp = getInterceptStartDate();

        return  timestampInMillis < startTimestamp || timestampInMillis > endTimestamp;
    }

    @Override
    public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {

    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        tvDate.setText(calendar.getYear() + "-" + calendar.getMonth() + "-" +calendar.getDay());
        selectADay(calendar.getYear(),calendar.getMonth(),calendar.getDay());
        // Before the first focus a selection only updates the search; onWindowFocusChanged then
        // starts the first load.
        if (windowFocusChangedCount!=0)getAlertRecord();
    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {
    }

    @Override
    public void onClick(View v, int id) {
        // Separate checks on distinct ids, so at most one branch runs.
        if (v.getId() == R.id.iv_back) {
            close();
        }
        if (v.getId() == R.id.iv_bar_right) {
            allReadDialog.show();
        }
        if (v.getId() == R.id.tv_ad_gone) {
            tv_ad_gone.setVisibility(View.GONE);
            AdpAdInfoUtil.Build().closeAd();
        }
    }

    /**
     * Counts only up to 1; non-zero means the first load has started.
     */
    private int windowFocusChangedCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Silences every pending device and message callback, since message callbacks also compare
        // the device generation; shutdownNow also interrupts a report being sent.
        deviceRequestGeneration++;
        AdpAdInfoUtil.Build().Destroy();
        super.onDestroy();
        Config.setMessages(null);
        if (adapter!=null) adapter.destroyRes();
        imageErrorReportExecutor.shutdownNow();
    }

    @Override
    public void onHttpError(int reqType, String message, Object data) {
        // The spinner and loading always stop; for the listed types a non-empty server message is
        // shown, and a failed page ends the load with the rows already shown.
        swipeRefreshLayout.setRefreshing(false);
        super.onHttpError(reqType, message, data);
        hideLoading();
        if (reqType == 200 || reqType == 220 || reqType == 224 || reqType == 227 || reqType == 228) {
            if (!TextUtils.isEmpty(message)) showToast(message);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onHttpSuccess(int reqType, Message message) {
        super.onHttpSuccess(reqType, message);
        switch (reqType) {
            case 200:
                CloudVideoFileRecordBean cloudVideoFileRecordBean = (CloudVideoFileRecordBean) message.obj;
                break;
            case 220:
                // Type 220 only stores the record; this screen's loads use type 228.
                messageRecord = (MessageRecordBean) message.obj;
                break;
            case 224:
                hideLoading();
                // All rows are marked read locally only if some exist, and the held device's
                // unread alert count is set to 0.
                if (!messageList.isEmpty()){
                    for (int i = 0; i < messageList.size(); i++) {
                        messageList.get(i).setIsRead("1");
                    }
                    adapter.notifyDataSetChanged();
                    DeviceListBean.DeviceDataBean.ReadNumBean unReadNum = new DeviceListBean.DeviceDataBean.ReadNumBean();
                    unReadNum.setAlert(0);
                    if (myDevice!=null)myDevice.setUnReadNum(unReadNum);
                }
                break;

            case 227:
                // The count is stored before scrolling, so intercept checks from then on use it.
                devServiceDaysBean = (DevServiceDaysBean) message.obj;
                mCalendarView.scrollToCurrent(true);
                break;

            case 228:
                Object obj = message==null?null:message.obj;
                // Anything that is not a MessageRecordBean is treated as an empty page, which ends
                // the load.
                messageRecord = obj instanceof MessageRecordBean?(MessageRecordBean) obj:null;
                updateMessageList();
                break;
        }
    }

    @Override
    public void onIncentiveAdResult(Object data) {
        if (data==null) return;
        // Result 6 shows the close-ad label only on devices that Config's brand check accepts.
        if ((Integer) data == 6 && Config.isHuaweiDevice()) {
            tv_ad_gone.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through close so it matches the back icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onMonthChange(int year, int month) {
        Log.e("onMonthChange", " -- " + year + "  --  " + month);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The old code and WebRTC flag are kept before reading the new intent so the ad is
        // reloaded only when the device or its type changed.
        String oldDevicesCode = devicesCode;
        boolean oldIsWebRtcDevice = isWebRtcDevice();
        setIntent(intent);
        if (!readDeviceFromIntent(intent)) {
            openHomePageAndFinish();
            return;
        }

        boolean needReloadAd = !TextUtils.equals(oldDevicesCode, devicesCode)
                || oldIsWebRtcDevice != isWebRtcDevice();
        // The old device's service days are dropped, so the calendar uses the fallback window
        // until the new count arrives.
        devServiceDaysBean = null;
        selectADay(mCalendarView.getCurYear(),mCalendarView.getCurMonth(),mCalendarView.getCurDay());
        createPresenterForCurrentDevice();
        presenter.getDevServiceDays(tocket, devicesCode);
        // Loads at once, even before the first focus, under a new message generation.
        getAlertRecord();
        if (needReloadAd) {
            initMessageAd(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first focus starts the first load once; later focus changes do nothing.
        if (windowFocusChangedCount==0){
            windowFocusChangedCount++;
            getAlertRecord();
        }
    }

    @Override
    public void onYearChange(int year) {
        Log.e("onYearChange", " 年份变化 " + year);
    }

    public void setGreyBar() {
        // Status bar fits system windows, with a coloured background and dark icons.
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.soft_purple)
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_message;
    }
}
