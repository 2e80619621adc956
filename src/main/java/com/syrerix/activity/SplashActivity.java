/*
 * Runs the app's launch screen. It shows a rounded logo, then quietly registers or logs in a
 * device account. After that it either asks for agreement through dialogs on a first launch, or
 * goes on to a splash ad or the main screen. Account data from the server, or read from a local
 * DCStorage database after the first consent, is saved in shared preferences under keys such as
 * "tocket", "phone" and "isFirst", and later launches read those keys to choose their path. A
 * Handler orders the dialogs and the ad load with delays. The canJump flag, set and cleared by the
 * lifecycle and by ad callbacks, makes leaving the screen wait for a second signal.
 */
package com.syrerix.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.syrerix.base.MyApp;
import com.syrerix.bean.LoginBean;
import com.syrerix.bean.ReqSetLanguageBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.listener.NaxSplashAdListener;
import com.syrerix.common.util.AdpAdSplashUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.StringUtil;
import com.syrerix.common.util.SysLanguageHelper;
import com.syrerix.dialog.AgreementDialog;
import com.syrerix.dialog.AgreementDialog2;
import com.syrerix.presenter.LoginPresenter;
import com.syrerix.presenter.SettingPresenter;
import com.syrerix.v720.R;

import java.io.File;
import java.util.Random;

import org.json.JSONObject;

//闪屏页
public class SplashActivity extends BaseActivity implements NaxSplashAdListener {

    /**
     * Set true by onResume and by a first call to next(), and cleared by onPause. next() leaves
     * only when the flag is already true, so an ad that ends while the screen is paused waits for
     * the next onResume.
     */
    private boolean canJump = false;
    /**
     * Stays "0" unless the launching intent carries an "isFristActivity" extra. "0" makes next()
     * open MainActivity, and any other value makes the splash just finish.
     */
    private String isStartActivity = "0";
    ImageView logo;
    private LoginPresenter loginPresenter;
    private SettingPresenter presenter;
    private SysLanguageHelper sysLanguageHelper;

    /**
     * Counts relogin attempts started by onHttpError. It is never reset, so each instance of this
     * screen retries at most once.
     */
    private int reTry = 0;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_splash;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initData() {

    }

    /**
     * @description 初始化激活状态的SP存储
     */
    private void initializeActive() {
        // Exceptions are swallowed, so a failure leaves the key unset and seeding is tried again
        // on the next launch.
        try {
            // 检查现有SP数据是否有效
            String existingActiveSp = SharedPreUtil.getString(SplashActivity.this,
                    "SP_ACTIVE_CLAIM_STATUS", "");
            // Seeds only when the key is absent, so an existing record, including its
            // installAppTime, is not replaced on later launches.
            if (TextUtils.isEmpty(existingActiveSp)) {
                // 创建默认的激活声明状态JSON数据
                JSONObject activeClaim = createActiveClaimSp();
                SharedPreUtil.saveString(SplashActivity.this, "SP_ACTIVE_CLAIM_STATUS",
                        activeClaim.toString());
            }
        } catch (Exception ex) {
        }

    }

    //创建激活声明的SP存储
    private JSONObject createActiveClaimSp() {
        // Builds the default record: flags false, counters and times 0, maxCount 5 and an empty
        // pid. It saves the record itself as well as returning it, so the caller's save writes the
        // same string a second time.
        JSONObject activeClaim = new JSONObject();
        try {
            activeClaim.put("isNotInterestedOne", false);
            activeClaim.put("notInterestedTimeOne", 0);
            activeClaim.put("isNotInterestedTow", false);
            activeClaim.put("notInterestedTimeTow", 0);
            activeClaim.put("isBindDevice", false);

            // installAppTime is the only field that takes the current clock in milliseconds.
            activeClaim.put("installAppTime", System.currentTimeMillis());

            activeClaim.put("bindDeviceTime", 0);
            activeClaim.put("activateTime", 0);
            activeClaim.put("count", 0);
            activeClaim.put("maxCount", 5);
            activeClaim.put("claimTime", 0);
            activeClaim.put("pid", "");
            SharedPreUtil.saveString(this, "SP_ACTIVE_CLAIM_STATUS", activeClaim.toString());
        } catch (Exception exception) {
        }
        return activeClaim;
    }


    @Override
    public void initView() {
        // When Config.notSplashChick() is false, none of the setup below runs: no views are bound,
        // no login happens and no navigation is scheduled.
        if (Config.notSplashChick()) {
            initSplash();
        }

    }

    @SuppressLint("NonConstantResourceId")
    public void initSplash() {
        tv_ad_gone = findView(R.id.tv_ad_gone);
        tv_ad_gone.setVisibility(View.GONE);
        tv_ad_gone.setOnClickListener(this);
        logo = findView(R.id.logo);
        // RoundedCorners takes its radius in pixels.
        RequestOptions options = RequestOptions
                .bitmapTransform(new RoundedCorners(160)); // 设置圆角半径为160
        Glide.with(this)
                .load(R.mipmap.logo)
                .apply(options)
                .into(logo);
        loginPresenter = new LoginPresenter(this);
        String tocket = "";
        try {
            tocket = SharedPreUtil.getString(SplashActivity.this, "tocket", "");
        } catch (Exception e) {

        }
        // With no stored token there is no account yet, so a new one is registered. Its username
        // is "130", then the millisecond clock, then a number from 0 to 999, so the length varies
        // by up to two digits. The result arrives in onHttpSuccess or onHttpError.
        if (StringUtil.isEmpty(tocket)) {
            Random rand = new Random();
            int num = rand.nextInt(1000);
            loginPresenter.register("130" + System.currentTimeMillis() + num, "123456", "v720");
        } else {
            // Logs in with the stored phone and the same fixed password used at registration.
            String userName = SharedPreUtil.getString(this, "phone", "");
            loginPresenter.login(userName, "123456", "v720");
        }
        initializeActive();
        // isFirst is set once an agreement dialog is confirmed, so returning users skip the
        // dialogs. The ad loads only when all three ad states are "1", the network is up and the
        // Wi-Fi SSID lacks "Nax_". Otherwise the app goes straight to the main screen. contains()
        // expects a non-null SSID.
        if (SharedPreUtil.getBoolean(this, "isFirst", false)) {
            String wifiSsid = Config.getConnectWifiSsid(this);
            if (Config.getAdpStateGoogle(this).equals("1") && Config.getAdpState(this).equals("1") && Config.getUnShowAdpState(this).equals("1") && Config.isNetConnected(this) && !wifiSsid.contains("Nax_")) {
                loadAd();
            } else {
                gotoMain();
            }
        } else {
            // On a first launch, message 2 shows the first agreement dialog after one second.
            mHandler.sendEmptyMessageDelayed(2, 1000);
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("isFristActivity") != null) {
            isStartActivity = getIntent().getExtras().getString("isFristActivity");
        }
        // adMode is written as 1 on every splash setup, whatever path follows.
        SharedPreUtil.saveInt(this, "adMode", 1);
        if (isStartActivity != null && isStartActivity.equals("0")) {
            SharedPreUtil.saveBoolean(mContext, "versionCode", true);
        }
    }

    public void loadAd() {
        // Passing this activity as the listener routes ad progress to onSplashAdResult.
        AdpAdSplashUtil.Build().initNativeAD(SplashActivity.this, null, SplashActivity.this);
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showAgreementDialog2();
                    break;
                case 2:
                    showAgreementDialog();
                    break;
                case 3:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadAd();
                        }
                    });
                    break;
            }
        }
    };

    /**
     * 恢复uni-app的数据库文件
     */
    @SuppressLint("SdCardPath")
    public void recoverUniAppDatabase() {
        // Scans this package's databases directory for files ending in "DCStorage" and opens each
        // one read-only. Each file is handled on its own: an exception from opening or reading one
        // is logged and the loop moves on, and finally always closes the handle.
        String packageName = "com.syrerix.v720";
        String dbDir = "/data/data/" + packageName + "/databases/";
        File dbDirectory = new File(dbDir);
        if (!dbDirectory.exists()) {
            Log.e("DBRecovery", "数据库目录不存在");
            return;
        }

        // 搜索所有以 DCStorage 结尾的文件
        File[] dbFiles = dbDirectory.listFiles((dir, name) -> name.endsWith("DCStorage"));
        if (dbFiles == null || dbFiles.length == 0) {
            Log.e("DBRecovery", "未找到数据库文件");
            return;
        }

        for (File dbFile : dbFiles) {
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                readDatabaseContents(db);
            } catch (Exception e) {
                Log.e("DBRecovery", "无法打开数据库: " + e.getMessage());
                continue;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    private void readDatabaseContents(SQLiteDatabase db) {
        // Walks every table listed in sqlite_master. In a row with at least two columns, a first
        // column of "userInfo" marks the second column as LoginBean JSON. Its phone, token, id and
        // name are then saved the same way a login response is, and isFirst is set. A later
        // matching row overwrites an earlier one.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        try {
        while (tables.moveToNext()) {
            String tableName = tables.getString(0);
            Log.d("DBRecovery", "\n表: " + tableName);
            // Reads the whole table with every column, since the key and value are found by
            // position rather than by name.
            Cursor contents = db.query(tableName, null, null, null, null, null, null);
            try {
            while (contents.moveToNext()) {
                if (contents.getColumnCount() >= 2) {
                    String keyField = contents.getString(0);
                    if (keyField.equals("userInfo")) {
                        String xValueField = contents.getString(1);
                        LoginBean loginBean = new Gson().fromJson(xValueField, LoginBean.class);
                        Log.d("DBRecovery----------", loginBean.getData().getPhone());
                        SharedPreUtil.saveString(this, "phone", loginBean.getData().getPhone());
                        SharedPreUtil.saveString(this, "tocket", loginBean.getData().getToken());
                        SharedPreUtil.saveString(this, "userid", loginBean.getData().getUserId());
                        SharedPreUtil.saveString(this, "userName", loginBean.getData().getUserName());
                        createuserId();
                    }
                }
            }
            } finally {
                // Each cursor is closed in its own finally, so an exception thrown mid-row still
                // releases both cursors before it reaches the per-file catch.
                contents.close();
            }
        }
        } finally {
            tables.close();
        }
    }

    /**
     * Shown after the first dialog is declined. Confirming runs the same steps as the first
     * dialog's confirm, and declining finishes this activity.
     */
    private void showAgreementDialog2() {
        AgreementDialog2 agreementDialog = new AgreementDialog2(this);
        agreementDialog.setOnItemClickListener(new AgreementDialog2.OnItemClickListener() {
            @Override
            public void insure() {
                try {
                    // Recovery runs only while isFirst is false. createuserId then sets it, so
                    // recovery happens once per install. It also runs before the token read below,
                    // so a recovered token is the one sent with the language.
                    boolean isFirst = SharedPreUtil.getBoolean(mContext, "isFirst", false);
                    if (!isFirst) {
                        recoverUniAppDatabase();  //只需第一次安装执行
                    }
                } catch (Exception ex) {
                    Log.e("DBRecovery", "数据同步失败");
                }
                String tocken = SharedPreUtil.getString(SplashActivity.this.getApplication(), "tocket", "");
                setAppLanguage(tocken);
                MyApp.initAdp(SplashActivity.this.getApplication());
                createuserId();
                // The ad loads two seconds later through message 3. This path does not check the
                // ad-state and network conditions that returning users go through.
                mHandler.sendEmptyMessageDelayed(3, 2000);
            }

            @Override
            public void cancel() {
                finish();
            }
        });
        agreementDialog.setCancelable(true);
        agreementDialog.setCanceledOnTouchOutside(false);
        agreementDialog.show();
    }

    /**
     * Only marks isFirst true, which switches later launches to the no-dialog path.
     */
    private void createuserId() {
        SharedPreUtil.saveBoolean(this, "isFirst", true);
    }


    /**
     * The system language is always saved locally under "Language". It and the time zone go to the
     * server only when a token exists. The presenter and helper are created lazily, on first use.
     */
    private void setAppLanguage(String token) {
        if (presenter == null)
            presenter = new SettingPresenter(this);
        if (sysLanguageHelper == null) sysLanguageHelper = new SysLanguageHelper();
        String language = sysLanguageHelper.getSysLanguageUnderline();
        int timeZone = sysLanguageHelper.getTimeZone();
        ReqSetLanguageBean reqSetLanguageBean = new ReqSetLanguageBean();
        reqSetLanguageBean.setLangage(language);

        SharedPreUtil.saveString(SplashActivity.this, "Language", language);
        if (!TextUtils.isEmpty(token)) {
            presenter.setLangage(token, language, reqSetLanguageBean);
            presenter.setTimeZone(token, timeZone);
        }
    }

    private void showAgreementDialog() {
        AgreementDialog agreementDialog = new AgreementDialog(this);
        agreementDialog.setOnItemClickListener(new AgreementDialog.OnItemClickListener() {
            @Override
            public void cancel() {
                // Declining the first dialog does not exit: message 1 shows the second dialog
                // after 100 ms.
                mHandler.sendEmptyMessageDelayed(1, 100);
            }

            @Override
            public void insure() {
                try {
                    boolean isFirst = SharedPreUtil.getBoolean(mContext, "isFirst", false);
                    if (!isFirst) {
                        recoverUniAppDatabase(); //只需第一次安装执行
                    }
                } catch (Exception ex) {
                    Log.e("DBRecovery", "数据同步失败");
                }
                String tocken = SharedPreUtil.getString(getApplication(), "tocket", "");
                setAppLanguage(tocken);
                MyApp.initAdp(getApplication());
                createuserId();
                mHandler.sendEmptyMessageDelayed(3, 2000);
            }
        });
        agreementDialog.setCancelable(true);
        agreementDialog.setCanceledOnTouchOutside(false);
        agreementDialog.show();

    }


    TextView tv_ad_gone;

    /**
     * When canJump is false, the first call only arms the flag. When leaving without opening the
     * main screen, the code records adModeUpdate and finishes with no transition animation.
     */
    public void next() {
        if (canJump) {
            if (isStartActivity.equals("0")) {
                gotoMain();
            } else {
                SharedPreUtil.saveLong(this, "adModeUpdate", System.currentTimeMillis());
                overridePendingTransition(0, 0);
                finish();
            }
        } else {
            canJump = true;
        }
    }

    //跳转主页
    private void gotoMain() {
        // When Config.notShowDoubleChick() returns false, the call does nothing. CLEAR_TOP with
        // SINGLE_TOP reuses a MainActivity already on the stack instead of adding another.
        if (Config.notShowDoubleChick()) {
            SharedPreUtil.saveLong(this, "adModeUpdate", System.currentTimeMillis());
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onHttpSuccess(int taskId, Message msg) {
        super.onHttpSuccess(taskId, msg);
        // Task ids 0 and 1 carry the register and login results, and only a code of 200 is stored.
        // The saved token decides, on the next launch, whether to log in or register.
        if (taskId == 0 || taskId == 1) {
            LoginBean loginBean = (LoginBean) msg.obj;
            if (!(loginBean == null || loginBean.getCode() != 200)) {
                SharedPreUtil.saveString(SplashActivity.this, "userid", loginBean.getData().getUserId());
                SharedPreUtil.saveString(SplashActivity.this, "tocket", loginBean.getData().getToken());
                SharedPreUtil.saveString(SplashActivity.this, "phone", loginBean.getData().getPhone());
                SharedPreUtil.saveString(SplashActivity.this, "userName", loginBean.getData().getUserName());
                SharedPreUtil.saveString(SplashActivity.this, "userPortrait", loginBean.getData().getUserPortrait());
                //微信登录相关内容
                SharedPreUtil.saveString(SplashActivity.this, "wxName", loginBean.getData().getWxName());
                SharedPreUtil.saveString(SplashActivity.this, "isBindWx", loginBean.getData().getIsBindWx());
                SharedPreUtil.saveString(SplashActivity.this, "flag", loginBean.getData().getFlag());
                // The language is pushed here only for users past the agreement. On a first launch
                // the dialog's confirm pushes it instead.
                boolean isFirst = SharedPreUtil.getBoolean(mContext, "isFirst", false);
                if (isFirst) {
                    setAppLanguage(loginBean.getData().getToken());
                }
                // Each flag defaults to "1" only when missing or empty, so values already stored
                // are kept.
                if (Config.getAdpState(this) == null || Config.getAdpState(this).isEmpty()) {
                    SharedPreUtil.saveString(this, "adpState", "1");
                }
                if (Config.getAdpStateHw(this) == null || Config.getAdpStateHw(this).isEmpty()) {
                    SharedPreUtil.saveString(this, "adpStateHw", "1");
                }
                if (Config.getBluetoothState() == null || Config.getBluetoothState().isEmpty()) {
                    SharedPreUtil.saveString(this, "bluetoothState", "1");
                }
                if (Config.getPersonalRecommend() == null || Config.getPersonalRecommend().isEmpty()) {
                    SharedPreUtil.saveString(this, "PersonalRecommend", "1");
                }
                if (Config.getAdpStateGoogle(this) == null || Config.getAdpStateGoogle(this).isEmpty()) {
                    SharedPreUtil.saveString(this, "adbStateGoogle", "1");
                }
                if (Config.getUnShowAdpState(this) == null || Config.getUnShowAdpState(this).isEmpty()) {
                    SharedPreUtil.saveString(this, "adpUnShowState", "1");
                }
            }
        }
    }


    @Override
    public void onHttpError(int taskId, String error, Object msg) {
        super.onHttpError(taskId, error, msg);
        if (taskId == 0 || taskId == 1) {
            // On these error texts, or a 1200 code in msg, the code logs in once more with the
            // stored phone. This covers a username that is already registered and a token that has
            // expired.
            if (error.startsWith("手机号已注册") || error.startsWith("未登录或登录已过期") || (msg != null && Integer.parseInt(msg.toString()) == 1200)) {
                if (reTry > 0) return;
                reTry++;
                reLoad();
            }
        }
    }


    public void reLoad() {
        String userName = SharedPreUtil.getString(this, "phone", "");
        loginPresenter.login(userName, "123456", "v720");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key presses are not passed to the default handler, so the back key does not leave
        // the splash while the flow runs.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v, int tag) {
        // The skip label starts hidden and is shown only by ad state 3. Checking visibility
        // ignores taps before that.
        if (v.getId() == R.id.tv_ad_gone) {  //跳过广告
            if (tv_ad_gone.getVisibility() == View.VISIBLE) {
                next();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A next() that came while the screen was paused set canJump, so resuming completes the
        // pending exit.
        if (canJump) {
            next();
        }
        canJump = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing canJump stops an ad that ends while something covers this screen from
        // navigating away at once.
        canJump = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mHandler != null) {
                // Drops pending delayed messages so a dialog or ad load cannot fire after the
                // activity is gone.
                mHandler.removeCallbacksAndMessages(null);
            }
            AdpAdSplashUtil.Build().Destroy();
        } catch (Exception ex) {

        }

    }

    /**
     * 广告回调
     **/
    @Override
    public void onSplashAdResult(Object data) {
        // data must be an Integer for the cast. State 3 shows the skip label, state 4 means the ad
        // is done and calls next(), and other states are ignored.
        if (data == null) return;
        int state = (int) data;
        switch (state) {
            case 3:
                if (tv_ad_gone != null) {
                    tv_ad_gone.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                next();
                break;
        }
    }
}
