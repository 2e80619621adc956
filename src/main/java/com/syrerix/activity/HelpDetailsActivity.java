/*
 * Shows one help article. initData reads the "tocket" token from shared preferences and the
 * article "id" from the intent. The first window focus change shows a loading dialog and asks
 * PointsPresenter for that article. A success with action 253 puts the title in tvProblemTitle and
 * the HTML body in the WebView, and any HTTP result hides the dialog. onDestroy takes the WebView
 * apart before the base teardown.
 */
package com.syrerix.activity;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.welnolor.sdk.R;
import com.syrerix.bean.ProblemDetailBean;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.presenter.PointsPresenter;

/**
 * R here is com.welnolor.sdk.R, so this screen's own layout, ids and strings are written with
 * com.syrerix.v720.R in full.
 */
public class HelpDetailsActivity extends BaseActivity implements View.OnClickListener {

    private WebView webview;
    private PointsPresenter presenter;
    private String id = "";
    private TextView tvProblemTitle, tvTitle;
    private String tocket;
    /**
     * Counts focus changes only up to one, so each activity instance requests the article once.
     */
    private int windowFocusChangedCount = 0;

    @Override
    public int getLayoutRes() {

        return com.syrerix.v720.R.layout.activity_help_detail;
    }

    @Override
    public void initListener() {
    }

    @Override
    public void initView() {
        setColorBar(R.color.white);

        findViewById(com.syrerix.v720.R.id.iv_back).setOnClickListener(this);
        tvTitle = findViewById(com.syrerix.v720.R.id.tv_title);
        tvProblemTitle = findViewById(com.syrerix.v720.R.id.tv_problem_title);
        tvTitle.setText(com.syrerix.v720.R.string.record_recordT);
        webview = findView(com.syrerix.v720.R.id.webview);
    }

    @Override
    public void onClick(View v, int id) {

    }

    @Override
    public void initData() {

        // Empty when no token is stored.
        tocket = SharedPreUtil.getString(this, "tocket", "");
        presenter = new PointsPresenter(this);
        id = getIntent().getStringExtra("id");
    }

    @Override
    protected void onDestroy() {
        // The WebView is released before the base class's own teardown runs.
        releaseWebView();
        super.onDestroy();
    }

    /**
     * Each step sits in its own try block, so an exception in one still lets the later steps,
     * destroy() among them, run. The view is detached from its parent before destroy(), and the
     * field is then nulled so a second call returns at once.
     */
    private void releaseWebView() {
        if (webview == null) return;
        try {
            webview.onPause();
            webview.pauseTimers();
        } catch (Exception ignored) {
        }
        try {
            webview.stopLoading();
        } catch (Exception ignored) {
        }
        try {
            webview.setWebChromeClient(null);
            webview.setWebViewClient(null);
        } catch (Exception ignored) {
        }
        try {
            if (webview.getParent() instanceof ViewGroup) {
                ((ViewGroup) webview.getParent()).removeView(webview);
            }
        } catch (Exception ignored) {
        }
        try {
            webview.removeAllViews();
        } catch (Exception ignored) {
        }
        try {
            webview.destroy();
        } catch (Exception ignored) {
        }
        webview = null;
    }

    @Override
    public void onHttpError(int code, String method, Object object) {
        super.onHttpError(code, method, object);
        // Hides the dialog shown in onWindowFocusChanged when the request fails.
        hideLoading();
    }

    @Override
    public void onHttpSuccess(int action, Message msg) {
        super.onHttpSuccess(action, msg);
        hideLoading();
        switch (action) {
            case 253:

                // For action 253, msg.obj is cast to ProblemDetailBean. A response without data
                // leaves the title and page empty.
                ProblemDetailBean mProblemDetailBean = (ProblemDetailBean) msg.obj;
                if (mProblemDetailBean.getData() != null) {
                    tvProblemTitle.setText(mProblemDetailBean.getData().getTitle());
                    // The charset is given in the encoding argument.
                    webview.loadDataWithBaseURL(null, mProblemDetailBean.getData().getContent(), "text/html", "UTF-8", null);
                }

                break;
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on the first focus change, whether focus was gained or lost. The presenter,
        // tocket and id come from initData, which has to have run by then.
        if (windowFocusChangedCount == 0) {
            windowFocusChangedCount++;
            buildDialog();
            showLoading();
            presenter.problemCourseById(tocket, id);
        }
    }

    @Override
    public void onClick(View v) {
        // The back button's listener is this activity, so its taps arrive here; the onClick(View,
        // int) overload above is empty.
        if (v.getId() == com.syrerix.v720.R.id.iv_back) {

            finish();
        }
    }

}
