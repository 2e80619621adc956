/*
 * Sets up process-wide singletons at startup and exposes them statically: the Application
 * reference, a WeChat API handle and a database helper. onCreate initialises helpers in a fixed
 * order, then runs the ad, WebView and media-player warm-ups. Each warm-up first checks that the
 * current process name equals the package name, so it runs only in the main process. The process
 * name is looked up once through ActivityManager and cached in a static field that those checks
 * share.
 */
package com.syrerix.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.syrerix.SyrerixSdk;
import com.syrerix.common.db.MyDbHelper;
import com.syrerix.common.push.QuaraNorBridge;
import com.syrerix.common.util.AdpAdInitUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.view.Global;
import com.syrerix.media.NaxPlayer;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;

public class MyApp extends Application {
    private static final String TAG = "MyApp";
    public static IWXAPI wxApi;
    public static Application app;
    private static MyDbHelper myDbHelper;
    private static String cachedProcessName;

    /**
     * Returns a writable database from the helper created in onCreate; calling it before onCreate
     * has run initDb throws a NullPointerException because the helper field is still null.
     */
    public static SQLiteDatabase getDbs() {
        return myDbHelper.getWritableDatabase();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that static callers reached during the rest of startup can already use the
        // Application instance.
        app = this;
        SyrerixSdk.instance().init(this);
        // SharedPreUtil is initialised here, before the isFirst lookup below reads from it.
        SharedPreUtil.init(this);
        Global.init(this);
        MultiDex.install(this);
        initDb();
        QuaraNorBridge.initialize(this);
        // Give each process its own WebView data directory; failures are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                WebView.setDataDirectorySuffix(Application.getProcessName());
            } catch (Exception ignored) {
            }
        }
        wxApi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", true);
        wxApi.registerApp("WECHAT_APP_ID");
        // Native ad setup runs at launch only when the stored isFirst flag is true; with no stored
        // value the default false skips it.
        if (SharedPreUtil.getBoolean(this, "isFirst", false)) {
            initAdp(this);
        }
        prewarmWebViewProvider();
        initNax(this);
    }

    /**
     * Android documents that onTerminate is never called on production devices, so this close only
     * happens in emulated process environments.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        try {
            if (myDbHelper != null)
                myDbHelper.close();
        } catch (Exception ignored) {
        }
    }

    private void initDb() {
        myDbHelper = new MyDbHelper(getApplicationContext());
    }

    /**
     * Starts the player's asynchronous preload only in the main process; any Throwable, including
     * linkage errors, is swallowed so startup continues.
     */
    public static void initNax(Application context) {
        if (isMainProcess(context)) {
            try {
                NaxPlayer.preloadAsync();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void initAdp(Application activity) {
        if (isMainProcess(activity)) {
            try {
                AdpAdInitUtil.Build().initNativeAD(activity);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * True when this process's name matches the package name, ignoring case; a null context or an
     * unknown name gives false, so a secondary process named like package:remote is excluded.
     */
    private static boolean isMainProcess(Context ctx) {
        if (ctx == null) {
            return false;
        }
        String processName = getProcessNameAdp(ctx);
        return processName != null && processName.equalsIgnoreCase(ctx.getPackageName());
    }

    /**
     * Finds the running-process entry whose pid equals this process's pid and caches its name; a
     * miss or an exception returns null without caching, so the next call tries again.
     */
    private static String getProcessNameAdp(Context context) {
        if (cachedProcessName != null) {
            return cachedProcessName;
        }
        if (context == null) {
            return null;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == pid) {
                    cachedProcessName = info.processName;
                    return cachedProcessName;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Runs in the main process only: builds and immediately destroys a throwaway WebView, and logs
     * any failure plus the elapsed milliseconds whether or not construction succeeded.
     */
    private void prewarmWebViewProvider() {
        if (!isMainProcess(this)) {
            return;
        }
        final long startMs = System.currentTimeMillis();
        WebView webView = null;
        try {
            webView = new WebView(this);
        } catch (Throwable t) {
            Log.w(TAG, "webview prewarm failed: " + t.getMessage());
        } finally {
            if (webView != null) {
                try {
                    webView.destroy();
                } catch (Exception ignored) {
                }
            }
            Log.i(TAG, "webview prewarm costMs=" + (System.currentTimeMillis() - startMs));
        }
    }
}
