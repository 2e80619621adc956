/*
 * Shows a local prize-draw page in a WebView and exposes the "Android" bridge object to it. The
 * page pulls user data and language through the bridge and asks for rewarded ads, rules, prize
 * claims and closing. Ad results come back through onIncentiveAdResult and are turned into handler
 * messages or a play call into the page. The "play" and "day" intent extras are handed to the page
 * once, on the first getUserInfo call. onDestroy clears pending messages before tearing the
 * WebView down.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrerix.common.listener.NaxIncentiveAdListener;
import com.syrerix.common.util.IncentiveAdUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.v720.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveWebViewActivity extends BaseActivity implements NaxIncentiveAdListener {

    /**
     * Assigned in initView and set to null by releaseWebView.
     */
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * One-shot flag from the "play" extra; cleared on the first getUserInfo so the automatic play
     * is scheduled only once.
     */
    private boolean isPlay = false;
    /**
     * Sent to the page as "fc" on the first getUserInfo and then reset, so later calls report 0.
     */
    private int day = 0;
    private final String TAG = "X_V720";

    /**
     * Message codes: 0 shows loading, 1 hides it, 3 runs play in the page; any other code is
     * ignored. The no-argument constructor binds to the looper of the creating thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    showLoading();
                    break;
                case 1:
                    hideLoading();
                    break;
                case 3:
                    callWebViewPlay();
                    break;
            }
        }
    };

    /**
     * The page's onGoBack decides what going back means; its result is ignored.
     */
    private void callWebViewOnGoBack() {
        String script = "javascript:window.onGoBack()";
        Log.e(TAG, "send method：" + script);
        // Posting through the view runs evaluateJavascript on the UI thread, which WebView
        // requires, whatever thread the caller is on.
        webView.post(() -> {
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {

                }
            });
        });
    }

    private void callWebViewPlay() {
        String script = "javascript:window.play(-1,2000)";
        Log.e(TAG, "send method：" + script);
        webView.post(() -> {
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.d(TAG, "JS method executed: " + s);
                }
            });
        });
    }

    @Override
    public void initListener() {
        // Requires webView to be assigned already by initView; otherwise setWebViewClient throws.
        progressBar = findViewById(R.id.progressBar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initView() {
        // Set up front so the caller sees 505 however this screen ends, unless something
        // overwrites it later.
        setResult(505);
        isPlay = getIntent().getBooleanExtra("play", false);
        day = getIntent().getIntExtra("day", 0);
        setColorBar(com.welnolor.sdk.R.color.white);
        findViewById(R.id.iv_back).setOnClickListener(this);

        webView = findViewById(R.id.webView);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // The page reaches the bridge as window.Android; releaseWebView removes the same name.
        webView.addJavascriptInterface(new WebViewInterface(this), "Android");
        webView.loadUrl("file:///android_asset/prize_draw/index.html");
        buildDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // receiveAward starts the prize screen with request 505; when it ends with 505 this screen
        // closes too, handing its own 505 back.
        if (requestCode == 505 && resultCode == 505) {
            finish();
        }
    }

    /**
     * A stored "languageCode" other than "system" wins: it is lower-cased, and any value
     * containing "-rtw" becomes "zhhant", e.g. "zh-rTW" → "zh-rtw" → "zhhant". Otherwise getLg is
     * used, with "zh" plus country TW, HK or MO mapped to "zhhant". An empty result falls back to
     * "en".
     */
    private String getSysLanguage() {
        String language = SharedPreUtil.getString(mContext, "languageCode", "system");
        if (!language.equals("system")) {
            language = language.toLowerCase();
            if (language.contains("-rtw")) language = "zhhant";
            Log.e(TAG, language);
            return language;
        } else {
            String lg = getLg();
            if (!TextUtils.isEmpty(lg)) {
                String sysCountry = Utils.getSysCountry();
                if (lg.equals("zh") && ("TW".equals(sysCountry) || "HK".equals(sysCountry) || "MO".equals(sysCountry))) {
                    lg = "zhhant";
                }
                lg = lg.toLowerCase();
                Log.e(TAG, lg);
                Log.e(TAG, sysCountry);
                return lg;
            } else {
                lg = "en";
                Log.e(TAG, lg);
                return lg;
            }
        }
    }

    private void initIncentiveAd() {
        // Loading shows until an ad result code hides it.
        handler.sendEmptyMessage(0);
        // Reset to 0 in onResume and onDestroy.
        SharedPreUtil.saveInt(mContext, "adMode", 1);
        // Cleared so a reward from an earlier ad cannot resume the draw for this one.
        isReward = false;
        IncentiveAdUtil.Build().initAD(this, this);
    }

    /**
     * Set by result code 8 and consumed by code 4.
     */
    private boolean isReward = false;

    @Override
    public void onIncentiveAdResult(Object incentiveAdResult) {
        if (incentiveAdResult == null) {
            return;
        }
        // The result must be an Integer, or the cast throws. Codes 1–3 and 5–7 only hide loading,
        // 8 records the reward, and unknown codes do nothing.
        switch ((int) incentiveAdResult) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                handler.sendEmptyMessage(1);
                break;
            case 4:
                // the draw only resumes once a reward was granted
                if (isReward) {
                    isReward = false;
                    handler.sendEmptyMessage(1);
                    // Called directly rather than through message 3; it posts to the WebView
                    // itself.
                    callWebViewPlay();
                }
                break;
            case 8:
                isReward = true;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and left to the page, which can then call goBack or
        // closeWebView.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            callWebViewOnGoBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class WebViewInterface {

        /**
         * The context argument is ignored; the methods use the activity's mContext.
         */
        public WebViewInterface(Context context) {

        }

        @JavascriptInterface
        public void onMounted() {
        }

        @JavascriptInterface
        public void goBack() {
            try {
                if (mContext != null) {
                    mContext.finish();
                }
            } catch (Exception e) {
                // Falls back to finishing this activity if the call through mContext throws.
                finish();
            }
        }

        @JavascriptInterface
        public String getUserInfo() {
            // Every stored value defaults to an empty string; the token is read from the key
            // "tocket".
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("token", SharedPreUtil.getString(mContext, "tocket", ""));
                jsonObject.put("userid", SharedPreUtil.getString(mContext, "userid", ""));
                jsonObject.put("phone", SharedPreUtil.getString(mContext, "phone", ""));
                jsonObject.put("userName", SharedPreUtil.getString(mContext, "userName", ""));
                jsonObject.put("userPortrait", SharedPreUtil.getString(mContext, "userPortrait", ""));
                jsonObject.put("wxName", SharedPreUtil.getString(mContext, "wxName", ""));
                jsonObject.put("isBindWx", SharedPreUtil.getString(mContext, "isBindWx", ""));
                jsonObject.put("flag", SharedPreUtil.getString(mContext, "flag", ""));
                jsonObject.put("pid", SharedPreUtil.getString(mContext, "pid", ""));
                jsonObject.put("fc", day);
                if (isPlay) {
                    // Play is delayed 500 ms and routed through the handler rather than run from
                    // this bridge thread.
                    handler.sendEmptyMessageDelayed(3, 500);
                    isPlay = false;
                }
                if (day != 0) {
                    day = 0;
                }
            } catch (Exception ignored) {
            }
            return jsonObject.toString();
        }

        @JavascriptInterface
        public String getLanguage() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("language", getSysLanguage());
            } catch (JSONException ignored) {
            }
            return jsonObject.toString();
        }

        @JavascriptInterface
        public void goRule() {
            // Opens the rules page for the current language with an empty title.
            WebViewActivity.start(getActivity(), "", splitRuleUrl());
        }

        @JavascriptInterface
        public void receiveAward() {
            Intent intent = new Intent(mContext, SelectDevicesPrizeDrawActivity.class);
            // Request code 505 pairs with the check in onActivityResult.
            startActivityForResult(intent, 505);
        }

        @JavascriptInterface
        public void showAD() {
            initIncentiveAd();
        }

        @JavascriptInterface
        public void setPid(String str) {
            Log.e(TAG, str);
            try {
                JSONObject json = new JSONObject(str);
                if (json.has("pid")) {
                    // Saved before "count" is read, so input with "pid" but no "count" still
                    // updates "pid", while getInt throws and the claim status is left unchanged.
                    SharedPreUtil.saveString(mContext, "pid", json.getString("pid"));
                    JSONObject myJson = new JSONObject(SharedPreUtil.getString(mContext, "SP_ACTIVE_CLAIM_STATUS", "{}"));
                    int code = json.getInt("count");
                    myJson.put("count", code);
                    // The time is restamped only for counts 1 or 5 and above; e.g. count 3 keeps
                    // the previously stored activateTime.
                    if (code == 1 || code >= 5) {
                        myJson.put("activateTime", System.currentTimeMillis());
                    }
                    myJson.put("pid", json.getString("pid"));
                    SharedPreUtil.saveString(mContext, "SP_ACTIVE_CLAIM_STATUS", myJson.toString());
                }
            } catch (JSONException ignored) {
            }
        }

        @JavascriptInterface
        public void showToast(String tip) {
            Log.e(TAG, tip);
            Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void closeWebView() {
            finish();
        }
    }

    /**
     * Each supported language code selects a fixed id; anything else, such as "en" or "fr", takes
     * the default id.
     */
    private String splitRuleUrl() {
        String language = getSysLanguage();
        String topicsLangId;
        switch (language) {
            case "de":
                topicsLangId = "1d5c8b23b821c2cdda8ac0031fbbe6bc";
                break;
            case "es":
                topicsLangId = "ae5825af58991ab87ad4601f92fcdfb9";
                break;
            case "ja":
                topicsLangId = "4291996cec39cb0e1d6587a6bc1853ce";
                break;
            case "ko":
                topicsLangId = "d73f7e1926f84d0e4a45a19fce7a06a8";
                break;
            case "pt":
                topicsLangId = "c09a73ab361cba04198b07aa739cdf84";
                break;
            case "ru":
                topicsLangId = "f7457977c0357bed22cdffe7fa23c10b";
                break;
            case "th":
                topicsLangId = "5424feaecdcc5b2578201c71a56b0271";
                break;
            case "vi":
                topicsLangId = "c6ad791643e44f73d99ad3591a2b1beb";
                break;
            case "zh":
                topicsLangId = "5585e7f171a1790795edd9974442d394";
                break;
            case "zhhant":
                topicsLangId = "ae2598aeda560d750cfc9ce3a4f199a9";
                break;
            default:
                topicsLangId = "b99160c42b590f111f39432da8d6850c";
                break;
        }
        Log.e(TAG, "https://app.vendor.example/sign_in_Privacy_policy?id=" + topicsLangId);
        return "https://app.vendor.example/sign_in_Privacy_policy?id=" + topicsLangId;
    }

    /**
     * Each step has its own try so one failure does not skip the rest; destroy comes last, after
     * the bridge, clients and parent have been detached. Nulling webView makes a second call
     * return early.
     */
    private void releaseWebView() {
        if (webView == null) return;
        try {
            webView.onPause();
            webView.pauseTimers();
        } catch (Exception e) {
            // ignore
        }
        try {
            webView.stopLoading();
        } catch (Exception e) {
            // ignore
        }
        try {
            webView.removeJavascriptInterface("Android");
        } catch (Exception e) {
            // ignore
        }
        try {
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
        } catch (Exception e) {
            // ignore
        }
        try {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
        } catch (Exception e) {
            // ignore
        }
        try {
            webView.removeAllViews();
        } catch (Exception e) {
            // ignore
        }
        try {
            webView.destroy();
        } catch (Exception e) {
            // ignore
        }
        webView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the ad mode set in initIncentiveAd when the user returns from an ad.
        SharedPreUtil.saveInt(mContext, "adMode", 0);
    }

    @Override
    public void initData() {

    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_test_webview;
    }

    @Override
    public void onClick(View v, int viewType) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.iv_back) {
            callWebViewOnGoBack();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            SharedPreUtil.saveInt(mContext, "adMode", 0);
            IncentiveAdUtil.Build().Destroy();
        } catch (Exception e) {
            // ignore
        }
        // Pending messages, such as the delayed play, are dropped before the WebView is released
        // so they cannot run against it.
        handler.removeCallbacksAndMessages(null);
        releaseWebView();
        super.onDestroy();
    }

}
