/*
 * Works as a pass-through screen. initData checks the Android version and the stored login values,
 * encrypts user info on a background executor, and opens the result as the userInfo query value of
 * a fixed web address via ACTION_VIEW. Every path that gets past the in-progress guard finishes
 * the activity, whether it shows a toast for a failed check or hands off to another app. The
 * splash overlay, immersion bar and status-bar setup are switched off through the overridden
 * hooks.
 */
package com.syrerix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.syrerix.common.util.AESCbcUtils;
import com.syrerix.common.util.ExecutorManager;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.v720.R;

/**
 * 功能跳转页面：
 * 此页面仅作为轻量级跳转入口存在，仅提供最小必要的跳转逻辑。
 */
public class FeatureH5Activity extends BaseActivity {

    /**
     * Once set, this stays true for the instance, so any later initData call, including the one
     * from onNewIntent, returns before doing anything.
     */
    private boolean launchInProgress;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_feature_h5;
    }

    @Override
    public void initView() {}

    @Override
    public void initListener() {}

    @Override
    protected boolean shouldShowForegroundSplash() {
        // 跳转页不显示splash蒙层
        return false;
    }

    @Override
    protected void initImmersionBar() {}

    @Override
    protected boolean isSettingStatusBar() {
        return false;
    }

    @Override
    public void initData() {
        if (launchInProgress) {
            return;
        }
        // The flag is set before any checks, so even a run that finishes early blocks repeat
        // launches on this instance.
        launchInProgress = true;
        // 1. 版本兼容校验：Android 8.0以下提示后关闭
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            showToast(getString(R.string.NAX_text_482));
            finish();
            return;
        }

        // 2. SP非空校验：避免空值异常
        String userid = SharedPreUtil.getString(mContext, "userid", "");
        String tocket = SharedPreUtil.getString(mContext, "tocket", "");
        if (TextUtils.isEmpty(userid) || TextUtils.isEmpty(tocket)) {
            showToast(getString(R.string.NAX_text_479));
            finish();
            return;
        }

        // 3. 线程池异步执行AES加密：不阻塞主线程
        ExecutorManager.getInstance().request(() -> {
            // 加密耗时操作
            String encryptedUserInfo = AESCbcUtils.encryptUserInfo(mContext);

            // Work returns to the main thread before touching the UI, and by then the activity may
            // be gone, which openFeaturePage checks first.
            runOnUiThread(() -> openFeaturePage(encryptedUserInfo));
        });
    }

    /**
     * 打开功能浏览器页面。
     */
    private void openFeaturePage(String encryptedUserInfo) {
        // 页面销毁后不执行跳转，避免异常
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // 加密失败/空值校验
        if (TextUtils.isEmpty(encryptedUserInfo)) {
            showToast(getString(R.string.NAX_text_480));
            finish();
            return;
        }

        try {
            String targetUrl = "https://h5app.example?userInfo=" + encryptedUserInfo;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            // A null resolve means no installed app handles the URL, so a toast replaces the
            // exception startActivity would throw.
            if (browserIntent.resolveActivity(getPackageManager()) == null) {
                showToast(getString(R.string.NAX_text_481));
            } else {
                startActivity(browserIntent);
            }
        } catch (Exception e) {
            // 捕获所有异常：Intent跳转、浏览器不可用等
            showToast(getString(R.string.NAX_text_481));
        } finally {
            // 无论成败，都关闭本页面
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored Intent so getIntent returns the newest one.
        setIntent(intent);
        initData();
    }

    @Override
    public void onClick(View v, int key) {
        // 无任何点击交互
    }
}
