/*
 * Abstract base for the app's screens. onCreate runs a fixed setup order: window hook, layout,
 * immersion bar, status bar, then initView, initListener and initData, and an optional loading
 * popup; it then adds the instance to a static list that onDestroy removes it from. Resume and
 * destroy tie each screen to the Google Pay helper and to EventBus. Before the context is
 * attached, a saved or system language is applied. A shared start counter detects a return from
 * background, which may relaunch the splash screen. A progress dialog is paired with a delayed
 * handler message, so a dialog left open too long is dismissed and an "event_loading_timeout"
 * event is posted.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.syrerix.base.BaseView;
import com.syrerix.base.IUIOperation;
import com.syrerix.bean.AnyEventType;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.CustomPopWindow;
import com.syrerix.common.util.LanguageLocaleManage;
import com.syrerix.common.util.SyrerixGooglePay;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.view.Global;
import com.syrerix.dialog.LoadingDialog;
import com.syrerix.v720.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends PermissionsActivity implements IUIOperation, BaseView {
    @SuppressLint("HandlerLeak")
    private class myHandler extends Handler {
        private WeakReference<BaseActivity> weakReference;

        public myHandler(BaseActivity activity) {
            weakReference = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            BaseActivity baseActivity = weakReference.get();
            // The message is dropped once the activity has been garbage collected.
            if (baseActivity == null) {
                return;
            }
            switch (msg.what) {
                case 1001:
                    dismissProgressDialog();
                    // time holds the delay last chosen by showProgressDialog, for example 35000
                    // when the add-progress message was shown.
                    EventBus.getDefault().post(new AnyEventType("event_loading_timeout", time, ""));
                    break;
            }
        }
    }

    protected Activity mContext;
    /**
     * Listener for showDialog; in the code shown only onConfirm is ever invoked, because the
     * cancel button is given no listener.
     */
    public interface OnDialogClickListener {

        void onConfirm(DialogInterface dialog);

        void onCancel(DialogInterface dialog);

    }
    /**
     * Count of activities between onStart and onStop across all instances; zero means no screen is
     * started, which onStart treats as a return from background.
     */
    public static int activityCount = 0;
    /**
     * Current progress dialog; each showProgressDialog call replaces it and dismissProgressDialog
     * sets it to null.
     */
    private Dialog mPDialog;
    private myHandler myHandler = new myHandler(this);
    /**
     * Timeout in milliseconds for the current progress dialog; showProgressDialog overwrites it
     * before every use.
     */
    private int time = 10 * 1000;

    public PopupWindow popupWindow;
    // 已创建的Activity列表
    public static List<Activity> activities = new ArrayList<Activity>();

    /**
     * 转发给 onClick(view, view.getId())
     */
    @Override
    public void onClick(View view) {
        onClick(view, view.getId());
    }

    @SuppressWarnings("unchecked")
    public <T> T findView(int id) {
        // Unchecked cast: the caller's target type decides T, so a wrong type only fails with
        // ClassCastException where the result is assigned.
        return (T) findViewById(id);
    }

    /**
     * Hook run before setContentView, so subclasses can set window flags or features that must
     * precede the content.
     */
    protected void settingWindows() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingWindows();
        setContentView(getLayoutRes());
        initImmersionBar();
        // mContext is assigned only after the layout and bar hooks, so overrides of those hooks
        // still see it as null.
        mContext = this;
        if (isSettingStatusBar()) {
            Global.setNoStatusBarFullMode(BaseActivity.this);
            Global.setAndroidNativeLightStatusBar(this, true);
        }
        initView();
        initListener();
        initData();
        // The popup is built after initData, so a showLoading call made from initData finds
        // customPopWindow null and does nothing.
        if (isShowLoading()) {
            buildDialog();
        }
        activities.add(this);
    }

    @Override
    protected void onDestroy() {
        // The progress dialog and its pending timeout are cleared here, so no timeout event is
        // posted for a destroyed screen.
        activities.remove(this);
        dismissProgressDialog();
        SyrerixGooglePay.getInstance().unregister(this);
        super.onDestroy();
        //如果订阅了消息总线（EventBus） 就取消注册 （一个订阅者只取消订阅一次，后续Event广播将不会接收到）
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyrerixGooglePay.getInstance().activate(this);
        // onResume runs on every return to the foreground but unregister happens only in
        // onDestroy; without this check the second register would be a duplicate that EventBus
        // rejects.
        if (!EventBus.getDefault().isRegistered(this))//加上判断
            EventBus.getDefault().register(this);
    }

    //通过订阅者来处理接收到的消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventBus(AnyEventType event) {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so preferences are read through newBase. Any saved code other than
        // "system" wins. Otherwise the device language is used unless it is empty or "zh". For
        // example, a device set to "fr" gets a wrapped context, while "zh" keeps newBase
        // unchanged.
        String currentlanguage = SharedPreUtil.getString(newBase, "languageCode", "system");
        if (!currentlanguage.equals("system")) {
            super.attachBaseContext(LanguageLocaleManage.attachBaseContext(newBase, currentlanguage));
        } else {
            String lg = getLg();
            if (!TextUtils.isEmpty(lg) && !lg.equals("zh")) {
                super.attachBaseContext(LanguageLocaleManage.attachBaseContext(newBase, lg));
            } else {
                super.attachBaseContext(newBase);
            }
        }
    }

    /**
     * Subclasses return false to stop their own start from relaunching the splash screen.
     */
    protected boolean shouldShowForegroundSplash() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            int adMode = SharedPreUtil.getInt(this, "adMode", 0);
            // With no saved stop time the default is now, so the elapsed time is 0 and the
            // 30-second test fails; a stored 0 disables the relaunch outright.
            long lastTime = SharedPreUtil.getLong(this, "adModeUpdate", System.currentTimeMillis());
            boolean isAdpStateOn = "1".equals(Config.getAdpState(this));
            // The relaunch needs every condition to hold: the screen allows it, the adp state is
            // "1", no other activity is started, and at least 30 seconds have passed since the
            // last stop. For example, a stop at T and a restart at T+45s gives 45 >= 30, so it
            // passes.
            if (shouldShowForegroundSplash() && isAdpStateOn && activityCount == 0 && (lastTime != 0L) && ((System.currentTimeMillis() - lastTime) / 1000) >= 30) {
                if (adMode != 1) {
                    // Resetting the timestamp starts a new 30-second window before the splash
                    // screen opens.
                    SharedPreUtil.saveLong(this, "adModeUpdate", System.currentTimeMillis());
                    Intent intent2 = new Intent(this, SplashActivity.class);
                    intent2.putExtra("isFristActivity", "1");
                    startActivity(intent2);
                }
            }

        } catch (Exception exception) {

        }
        // The increment follows the check, so the test sees the count before this activity and
        // still runs if the check above throws.
        activityCount++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityCount--;
        Log.e("-----------------", "activityCount" + activityCount);
        // When the last started activity stops, the time the app went to background is recorded
        // for onStart to compare.
        if (activityCount == 0) {
            SharedPreUtil.saveLong(this, "adModeUpdate", System.currentTimeMillis());
        }
    }

    @Override
    public void onHttpSuccess(final int reqType, final Message msg) {
    }

    @Override
    public void onHttpError(final int reqType, final String error, final Object data) {
    }

    @Override
    public void showLoading() {
        // Nothing is shown unless buildDialog ran, either through isShowLoading returning true or
        // by a direct call.
        if (customPopWindow != null) {
            try {
                customPopWindow.showAtLocation(getRootView(this), Gravity.CENTER, 0, 0);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * 获取activity最底层的根元素
     */
    private static View getRootView(Activity activity) {
        // First child of the content frame, that is the view inflated from the layout resource.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public void showEmpty(View mLayoutEmptyView, View mRecyclerView, boolean isEmpty) {
        // When isEmpty is true the first view is hidden and the second shown; when false the
        // reverse.
        mLayoutEmptyView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mRecyclerView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void hideLoading() {
        if (null != customPopWindow) {
            customPopWindow.dissmiss();
        }
    }

    public void showToast(String text) {
        Global.showToast(text);
    }

    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    protected boolean isSettingStatusBar() {
        return true;
    }

    /**
     * Default applied in onCreate, making both system bars transparent.
     */
    protected void initImmersionBar() {
        ImmersionBar.with(BaseActivity.this).statusBarColor(R.color.transparent)
                .navigationBarColor(R.color.transparent).init();
    }

    public void setWhiteBar() {
        // fitsSystemWindows(true) lays content out below the bar instead of under it.
        ImmersionBar.with(BaseActivity.this).fitsSystemWindows(true).statusBarColor(com.welnolor.sdk.R.color.white).statusBarDarkFont(true).navigationBarColor(com.welnolor.sdk.R.color.white).init();
    }

    public void setBlackBar() {
        ImmersionBar.with(BaseActivity.this).fitsSystemWindows(true).statusBarColor(com.welnolor.sdk.R.color.black).statusBarDarkFont(false).init();
    }

    public void setColorBar(int color) {
        ImmersionBar.with(BaseActivity.this).fitsSystemWindows(true).statusBarColor(color).statusBarDarkFont(true).init();
    }

    public void setHideColorBar(int color) {
        ImmersionBar.with(BaseActivity.this).fitsSystemWindows(true).statusBarColor(color).statusBarDarkFont(true).init();
    }

    public void setShowColorBar(int color) {
        ImmersionBar.with(BaseActivity.this).fitsSystemWindows(true).statusBarColor(color).hideBar(BarHide.FLAG_SHOW_BAR).statusBarDarkFont(true).init();
    }

    public void setTransparentBar(boolean isdark) {
        ImmersionBar.with(BaseActivity.this).transparentStatusBar().statusBarDarkFont(isdark).navigationBarColor(com.welnolor.sdk.R.color.black).init();
    }

    public void setHideBar(boolean isdark) {
        // Hides the bars entirely and lets content draw under them; the navigation bar color is
        // still set for when it reappears.
        ImmersionBar.with(BaseActivity.this).fitsSystemWindows(false).transparentStatusBar().hideBar(BarHide.FLAG_HIDE_BAR).statusBarDarkFont(isdark).navigationBarColor(com.welnolor.sdk.R.color.black).init();
    }

    public String replaceNull(String str) {
        if (null == str) {
            return "";
        }
        return str;
    }

    protected String getLg() {
        LocaleList localeList = LocaleList.getDefault();
        // Only the language part of the first preferred locale is returned, such as "en".
        Locale locale = localeList.get(0);
        String language = locale.getLanguage();
        Log.i("languages", language);
        return language;
    }

    /**
     * Subclasses return true to have onCreate build the loading popup.
     */
    protected boolean isShowLoading() {
        return false;
    }

    private CustomPopWindow customPopWindow;

    public void buildDialog() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.dialog_loading_layout, null);
        customPopWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(popupView)
                .setFocusable(true)
                .setOutsideTouchable(false)
                .enableBackgroundDark(true)
                .size(1F, 1F)
                .setAnimationStyle(R.style.CustomPopWindowStyle)
                .setBgDarkAlpha(0.7f)
                .create();
        // Dismissed right after creation so the popup stays hidden until showLoading displays it.
        customPopWindow.dissmiss();
    }

    public void showPopWindow(int viewId) {
        //设置contentView
        View contentView = View.inflate(this, viewId, null);
        // Each call builds a new full-screen popup and overwrites the field. It is centred on the
        // decor view, and an outside touch closes it.
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        //设置可获得焦点
        popupWindow.setFocusable(true);
        // 允许弹框超出屏幕边界
        popupWindow.setClippingEnabled(false);
        View rootView = getWindow().getDecorView();
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    public void showProgressDialog(final String message) {
        // Posted to the UI thread so network callbacks on other threads can call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //显示等待框
                try {
                    if (mPDialog != null) {
                        // Any earlier dialog is closed first, so only one is visible.
                        mPDialog.dismiss();
                    }
                    mPDialog = new LoadingDialog(mContext, message);
                    mPDialog.setCanceledOnTouchOutside(true);
                    mPDialog.setCancelable(true);
                    // The earlier timeout is cleared so only this dialog's timer runs.
                    myHandler.removeMessages(1001);
                    // The timeout is chosen by matching the text against string resources: 35 s,
                    // 600000 ms (10 minutes) or 30 s. Any other text gets 5 s, after which the
                    // handler dismisses the dialog and posts the timeout event.
                    if (message.equals(getString(R.string.ADD_progress))) {
                        time = 35 * 1000;
                    } else if (message.equals(getString(R.string.NAX_text_234))) {
                        time = 60 * 1000 * 10;
                    } else if (message.equals(getString(R.string.view_video_ap_45))) {
                        time = 30 * 1000;
                    } else {
                        time = 5 * 1000;
                    }
                    myHandler.sendEmptyMessageDelayed(1001, time);
                    // Showing is skipped while the activity finishes; any exception in this block
                    // is ignored.
                    if (!isFinishing() && !mPDialog.isShowing()) {
                        mPDialog.show();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public void showDialog(String title, String message) {
        this.showDialog(title, message, null);
    }

    public void showDialog(String message) {
        // An empty title is passed, and no listener, so confirm only closes the dialog.
        this.showDialog("", message, null);
    }

    public void dismissProgressDialog() {
        // Both dismiss and cancel are called with failures ignored. The pending timeout is removed
        // even when no dialog exists.
        if (null != mPDialog) {
            try {
                mPDialog.dismiss();
                mPDialog.cancel();
            } catch (Exception e) {
            }
            mPDialog = null;
        }
        myHandler.removeMessages(1001);
    }

    public void showDialog(String title, String message, final OnDialogClickListener clickListener) {
        // 1. 实例化AlertDialog.Builder；alter_dialog
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // 2. 调用setTitle()设置标题
        dialogBuilder.setTitle(title);
        // 3. 调用setMessage()设置文本内容

        dialogBuilder.setMessage(message);

        // 4. 确定事件，添加setPositiveButton方法

        dialogBuilder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (clickListener != null) {
                    clickListener.onConfirm(dialog);
                }
            }
        });

        // 5. 定义取消按钮
        dialogBuilder.setNegativeButton(getString(R.string.cancel), null);

        // 6. 界面未结束时才显示
        if (!this.isFinishing()) {
            // The dialog is only created and shown while the activity is not finishing.
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
    }

}
