/*
 * Shows a web page inside the app. start() passes a title and a URL as extras; initView embeds an
 * AgentWeb view in the container, loads the URL and sets the title. The close button finishes the
 * screen, and onDestroy releases the AgentWeb instance.
 */
package com.syrerix.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welnolor.sdk.R;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

/**
 * Uses two R classes: the container and the color come from com.welnolor.sdk.R, the rest from the app's
 * R. Each id must exist in the merged resources.
 */
public class WebViewActivity extends BaseActivity implements View. OnClickListener {

    public final static String TITLE = "title";
    public final static String URL = "url";
    private TextView titleTV;
    private FrameLayout containerFL;
    private AgentWeb mAgentWeb;


    public static void start(Activity activity, String title , String url) {
        Intent intent = new Intent(activity,WebViewActivity.class);
        intent.putExtra(TITLE,title);
        intent.putExtra(URL,url);
        activity.startActivity(intent);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListener() {

    }

    @Override
    public int getLayoutRes() {
        return com.syrerix.v720.R.layout.comm_webview;
    }

    @Override
    public void initView() {
        containerFL = findViewById(R.id.container);
        titleTV = findViewById(com.syrerix.v720.R.id.appname_title);
        findViewById(com.syrerix.v720.R.id.closeWebview).setOnClickListener(this);
        setColorBar(R.color.white);
        String stringExtra = getIntent().getStringExtra(TITLE);
        String url = getIntent().getStringExtra(URL);
        // -1 by -1 is MATCH_PARENT in both directions, so the web view fills the container;
        // useDefaultIndicator adds AgentWeb's standard progress indicator.
        mAgentWeb = AgentWeb.with(this).setAgentWebParent(containerFL,new FrameLayout.LayoutParams(-1,-1))
                .useDefaultIndicator().setWebViewClient(new WebViewClient(){
                    // Deferring to the superclass keeps AgentWeb's default URL handling.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        //导航，拦截处理
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }).createAgentWeb().ready()
                .go(url);
        titleTV.setText(stringExtra);
    }

    @Override
    public void onClick(View v, int pos) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mAgentWeb is null if initView never ran.
        if(mAgentWeb != null) {
            mAgentWeb.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close button is handled; other clicks are ignored.
        if(v.getId() == com.syrerix.v720.R.id.closeWebview) {
            finish();
        }
    }
}
