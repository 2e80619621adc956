/*
 * Shows an update prompt built from the extras that start() puts in the intent: a version label, a
 * scrollable release note and, unless the update is mandatory, a cancel button. Confirming calls
 * the static listener set through setOnInsureClickListener. The screen then closes only for a
 * non-mandatory update; a mandatory one stays open and shows a download toast. Every key, back
 * included, is swallowed, so the screen can only be left through its clickable views.
 */
package com.syrerix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerix.bean.VersionBean;
import com.syrerix.common.util.DownloadUtil;
import com.syrerix.common.util.FileTools;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.v720.R;

import java.io.File;

/**
 * 版本更新
 */
public class VersionActivity extends Activity implements View.OnClickListener {

    LinearLayout ll_item;
    TextView tv_insure, tv_cancel,tv_prompt,tv_version_name;
    /**
     * Static and shared by every instance. It is cleared in onDestroy once the screen finishes, so
     * the caller must set it before each start.
     */
    private static OnInsureClickListener onInsureClickListener;
    /**
     * Read from the intent in initView; it defaults to false when the extra is missing.
     */
    boolean mandatory = false;

    String remark = "";

    public static void setOnInsureClickListener(OnInsureClickListener onInsureClickListener) {
        VersionActivity.onInsureClickListener = onInsureClickListener;
    }

    /**
     * 去打开当前页面的启动器
     *
     * @param context   上下文
     * @param mandatory 是否是强制升级
     * @param remark    升级的提示
     * @param number    版本号
     */
    public static void start(Context context, boolean mandatory, String remark, String number) {
        Intent intent = new Intent();
        intent.setClass(context, VersionActivity.class);
        intent.putExtra("mandatory", mandatory);
        intent.putExtra("remark", remark);
        intent.putExtra("number", number);
        context.startActivity(intent);
    }

    /**
     * Deletes any earlier App.apk in the cache apk directory, then hands appUrl to DownloadUtil to
     * save there as ipadApp.apk. The work runs on a new thread, so the file and network calls stay
     * off the UI thread.
     */
    public void downApk(VersionBean versionBean) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String fileDir = FileTools.getCacheFile() + "/apk";
                    if (new File(fileDir + "/App.apk").exists()) {
                        new File(fileDir + "/App.apk").delete();
                    }

                    DownloadUtil
                            .get()
                            .download(versionBean.getAppUrl(),
                                    fileDir,
                                    "ipadApp.apk",
                                    new DownloadUtil.OnDownloadListener() {
                                        @Override
                                        public void onDownloadSuccess(File file) {
                                            Log.e("版本更新", "新版本下载成功");
                                        }

                                        @Override
                                        public void onDownloading(int progress) {

                                        }

                                        @Override
                                        public void onDownloadFailed(Exception e) {

                                        }
                                    });
                } catch (Exception e) {
                    // Exceptions thrown while starting the download are only printed; the caller
                    // is not told.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 先初始化控件
     */
    public void initView(){
        ll_item = (LinearLayout) findViewById(R.id.ll_item);
        ll_item.setOnClickListener(this);

        tv_insure = (TextView) findViewById(R.id.tv_insure);
        tv_insure.setOnClickListener(this);

        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);

        tv_prompt = (TextView) findViewById(R.id.tv_prompt);

        tv_version_name = (TextView) findViewById(R.id.tv_version_name);
        // A null or empty number hides the version label. Its text is still set below, so a null
        // number becomes "Vnull" on the hidden view.
        if ("".equals(replaceNull(getIntent().getStringExtra("number")))){
            tv_version_name.setVisibility(View.GONE);
        }else {
            tv_version_name.setVisibility(View.VISIBLE);
        }
        tv_version_name.setText("V" + getIntent().getStringExtra("number"));

        remark = getIntent().getStringExtra("remark");
        tv_prompt.setText(remark);
        // Lets a long release note scroll inside the TextView.
        tv_prompt.setMovementMethod(ScrollingMovementMethod.getInstance());

        //获取强制升级标志
        mandatory = getIntent().getBooleanExtra("mandatory", false);
        // With no cancel button, a mandatory update can only be confirmed.
        if (mandatory) {
            tv_cancel.setVisibility(View.GONE);
        }
    }

    /**
     * 界面的按钮点击
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_item:
                // Tapping the outer area closes only a non-mandatory prompt, and only while a
                // listener is registered.
                if (!mandatory && onInsureClickListener != null) {
                    finish();
                }
                break;
            case R.id.tv_insure://点击升级
                if (onInsureClickListener != null) {
                    // The listener does the actual update work; with none set, the button still
                    // closes a non-mandatory prompt.
                    onInsureClickListener.insure();
                }
                //如果不是强制升级就关闭当前页面
                if (!mandatory) {
                    finish();
                } else {
                    ToaskUtil.show(getApplication(),"下载升级包中，请稍候...");
                }
                break;
            case R.id.tv_cancel:
                //不升级就直接关闭当前页面
                finish();
                break;
        }
    }

    //创建Activity时执行的方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView looks up views in this layout, so the content view must be set first.
        setContentView(R.layout.activity_install);
        initView();
    }

    //Activity销毁时执行的方法
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the static reference stops it from holding the caller once this screen is gone;
        // a screen recreated on a configuration change keeps it.
        if (isFinishing()) {
            onInsureClickListener = null;
        }
    }

    /**
     * 接口
     */
    public interface OnInsureClickListener {
        void insure();
    }

    /**
     * if (null ==) return "" 防止空指针
     *
     * @param text text
     * @return 非空字符串
     */
    public String replaceNull(String text) {
        return text == null ? "" : text;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes every key, back included, so neither a mandatory nor an optional
        // prompt can be dismissed by keys.
        return true;
    }



}
