/*
 * Runs the home screen: a bottom bar of four tabs switches four fragments that share one container
 * and are hidden or shown rather than replaced. Wi‑Fi snapshots, arriving directly or through
 * EventBus, drive a no‑network banner and keep a single WebSocket connected. Dialogs walk the user
 * through Bluetooth, location and notification permissions, and the results of system screens come
 * back through one launcher. Push client ids are uploaded one at a time, with a bounded delayed
 * retry that HTTP results, network callbacks and resume drive. Once per run, stored claim-status
 * JSON decides whether a claim popup leads to a rewarded ad and a follow-up web page.
 */
package com.syrerix.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.VersionUpdateBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.listener.NaxIncentiveAdListener;
import com.syrerix.common.push.QuaraNorBridge;
import com.syrerix.common.sdk.GoogleMobileAdsConsentManager;
import com.syrerix.common.util.ExecutorManager;
import com.syrerix.common.util.INaxLibCallback;
import com.syrerix.common.util.IncentiveAdUtil;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.NativeLibHelper;
import com.syrerix.common.util.PermissionsUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.SystemUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.util.WebSocketUtil;
import com.syrerix.common.util.WifiStateUtil;
import com.syrerix.common.view.FloatView;
import com.syrerix.dialog.ClaimCloudDialog;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.dialog.TipHomePermissionDialog;
import com.syrerix.dialog.VersionUpdateDialog;
import com.syrerix.fragment.AboutFragment;
import com.syrerix.fragment.AlbumFragment;
import com.syrerix.fragment.MainFragment;
import com.syrerix.fragment.WelfareFragment;
import com.syrerix.presenter.PointsPresenter;
import com.syrerix.presenter.SettingPresenter;
import com.syrerix.v720.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 首页
 * */
public class MainActivity extends BaseActivity implements View.OnClickListener , NaxIncentiveAdListener {
    private LinearLayout navigationbar;
    private LinearLayout ll_item1, ll_item2, ll_item3, ll_item4;
    /**
     * Starts at -1 so no tab matches it; otherwise a first setSelection(1) would take the "already
     * on album" branch and commit nothing.
     */
    private int position = -1;
    public WifiStateUtil wifiStateUtil;
    private ActivityResultLauncher launcher;
    private BluetoothAdapter bluetoothAdapter;
    private MainFragment mainFragment;
    private FragmentManager fragmentManager;
    private AlbumFragment albumFragment;
    private AboutFragment aboutFragment;
    private WelfareFragment welfareFragment;
    /**
     * Time of the last back press that showed the exit hint; at 0 the first press always exceeds
     * the 2000 ms window.
     */
    private long mExitTime;
    private SettingPresenter settingPresenter;
    private TipHomePermissionDialog tipHomePermissionDialog;
    private TipHomeCommonDialog tipHomeCommonDialog;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * websocket工具类
     */
    public WebSocketUtil webSocketUtil;
    private VersionUpdateDialog versionUpdateDialog;
    private VersionUpdateBean versionUpdateBean;
    /**
     * Client id of the upload now in flight; cleared when the 175 request succeeds or fails.
     */
    private String pendingPushCid;
    /**
     * Non-null exactly while an upload is in flight; onPushClientId ignores new events until it is
     * cleared, so only one upload runs at a time.
     */
    private String pendingPushBinding;
    /**
     * Registered on the default network, not only Wi‑Fi, and used only to retry a pending
     * client-id upload when any network comes up.
     */
    private ConnectivityManager.NetworkCallback pushNetworkCallback;
    /**
     * 本地 CID 登记失败后，在主线程做有上限的延迟重试。
     */
    private static final int PUSH_CID_MAX_RETRY_COUNT = 3;
    /**
     * With the limit of 3, a binding gets at most three delayed retries spaced 60 s apart before
     * retries stop, until retryPendingPushCidNow or a new binding resets the count.
     */
    private static final long PUSH_CID_RETRY_DELAY_MS = 60 * 1000L;
    /**
     * Bound to the main looper so the retry runnable and the re-posted guards below always touch
     * the retry fields on one thread.
     */
    private final Handler pushCidHandler = new Handler(Looper.getMainLooper());
    /**
     * Delayed retries used so far for pushCidRetryBinding; compared with the limit in
     * schedulePushCidRetry.
     */
    private int pushCidRetryAttempt = 0;
    /**
     * Stops a second postDelayed while one is already queued; cleared when the runnable runs or is
     * cancelled.
     */
    private boolean pushCidRetryScheduled = false;
    /**
     * Binding of the most recent attempt; a different binding in onPushClientId resets the attempt
     * count to 0.
     */
    private String pushCidRetryBinding = "";
    /**
     * The runnable does not upload directly: it asks the bridge to dispatch the pending id again,
     * which comes back through onPushClientId.
     */
    private final Runnable pushCidRetryRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before dispatching so that a failure of this retry can schedule the next
            // one.
            pushCidRetryScheduled = false;
            QuaraNorBridge.dispatchPendingClientId(MainActivity.this);
        }
    };

    @Override
    public int getLayoutRes() {
        return R.layout.activity_main;
    }

    /**
     * Static and main-looper bound, so the directory result is posted to the UI thread even after
     * the activity that started the work is gone.
     */
    private static final Handler ROOT_FILE_MAIN_HANDLER = new Handler(android.os.Looper.getMainLooper());
    /**
     * Process-wide guard: the directory set-up runs once per process, and it is reset to false on
     * any failure so a later instance can try again.
     */
    private static final AtomicBoolean ROOT_FILE_INIT_STARTED = new AtomicBoolean(false);

    /**
     * CLEAR_TOP removes activities above an existing instance; with no extra, initView opens tab
     * 0.
     */
    public static void start(Context context) {
        Intent it = new Intent();
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.setClass(context, MainActivity.class);
        context.startActivity(it);
    }

    /**
     * SINGLE_TOP together with CLEAR_TOP delivers the intent to a running instance through
     * onNewIntent, so the album tab (index 1) opens without recreating the screen.
     */
    public static void startAlbum(Context context) {
        Intent it = new Intent(context, MainActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        it.putExtra("tab", 1);
        context.startActivity(it);
    }

    /**
     * Finds the tab views and the banner, then sets the fragment manager before setSelection,
     * which needs it for the transaction and needs the tab views to recolour the bar.
     */
    @Override
    public void initView() {
        buildDialog();
        navigationbar = findViewById(R.id.navigationbar);
        ll_item1 = findViewById(R.id.ll_item1);
        ll_item2 = findViewById(R.id.ll_item2);
        ll_item3 = findViewById(R.id.ll_item3);
        ll_item4 = findViewById(R.id.ll_item4);
        tv_no_net = (TextView) findView(R.id.tv_no_net);
        ll_item1.setOnClickListener(this);
        ll_item2.setOnClickListener(this);
        ll_item3.setOnClickListener(this);
        ll_item4.setOnClickListener(this);
        fragmentManager = getSupportFragmentManager();
        // Opens the tab named by the "tab" extra, 0 when it is absent; values outside 0–3 commit
        // no transaction but still become position.
        setSelection(getIntent().getIntExtra("tab", 0));
        loadAndShowConsentFormIfRequired();
    }

    /**
     * setIntent makes later getIntent calls see the new extras; the default of -1 leaves the tab
     * unchanged for intents that carry no "tab".
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent == null) {
            return;
        }
        int tab = intent.getIntExtra("tab", -1);
        if (tab >= 0) {
            setSelection(tab);
        }
    }

    /**
     * Asks the consent manager singleton to gather ad consent with this activity as host; the
     * callback only queries canRequestAds.
     */
    private void loadAndShowConsentFormIfRequired() {
        GoogleMobileAdsConsentManager googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(this);
        googleMobileAdsConsentManager.gatherConsent(this, consentError -> {
            googleMobileAdsConsentManager.canRequestAds();
        });
    }
    /**
     * Starts the version check and the WebSocket, then registers the result launcher that every
     * settings and Bluetooth-enable screen in this class uses.
     */
    @Override
    public void initData() {
        getVersionUpdateInfo();
        //初始化连接Websocket
        connectWebSocket();

        // wifiStateUtil is created in initListener, so a snapshot is applied here only when that
        // set-up has already run.
        if (wifiStateUtil != null) {
            onWifiSnapshot(wifiStateUtil.getSnapshot());
        }

        // Every launch comes back here whatever the result code: the open permission dialog
        // refreshes its rows and the WebSocket reconnects if it is idle.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult activityResult) {
                //返回后刷新权限弹窗状态并重连 WebSocket
                if (tipHomePermissionDialog != null && tipHomePermissionDialog.isShowing()) {
                    tipHomePermissionDialog.upData();
                }
                connectWebSocket();
            }
        });
        //后台线程初始化存储目录
        initRootFile();

        // 全局浮窗：附加到内容视图
        android.view.ViewGroup decorView = (android.view.ViewGroup) findViewById(android.R.id.content);
        floatView = new FloatView(this);
        floatView.attachToActivity(decorView);
        // Needed because setSelection ran in initView before floatView existed, and
        // updateFloatView returns early while it is null.
        updateFloatView(position);
    }

    /**
     * Resolves the pictures directory on the executor, then on the main thread fills Config's
     * paths, refreshes a visible album tab and starts native library deployment.
     */
    private void initRootFile() {
        Context appContext = getApplicationContext();
        WeakReference<MainActivity> weakRef = new WeakReference<>(this);
        // compareAndSet lets only the first caller per process go on; later calls return while a
        // run is active or after a successful one.
        if (!ROOT_FILE_INIT_STARTED.compareAndSet(false, true)) {
            return;
        }
        try {
            ExecutorManager.getInstance().request(() -> {
                File pictures;
                try {
                    pictures = Config.getAppPicturesDirectory(appContext);
                } catch (Exception e) {
                    // Reset so a later call can retry after the directory lookup throws.
                    ROOT_FILE_INIT_STARTED.set(false);
                    LogUtil.e("MainActivity", "后台初始化存储目录失败: " + e.getMessage());
                    return;
                }
                if (pictures == null) {
                    ROOT_FILE_INIT_STARTED.set(false);
                    LogUtil.e("MainActivity", "后台初始化存储目录失败: 外部存储目录为空");
                    return;
                }
                // The activity is reached only through the weak reference, so the queued work does
                // not keep a finished activity alive, and the album refresh is skipped when it is
                // gone or another tab is shown.
                ROOT_FILE_MAIN_HANDLER.post(() -> {
                    applyRootFile(pictures);
                    MainActivity context = weakRef.get();
                    if (context != null && context.albumFragment != null && context.position == 1
                            && !context.isFinishing() && !context.isDestroyed()) {
                        context.albumFragment.setResume();
                    }
                    // Deployment starts only after the paths are set, since applyRootFile sets
                    // Config.NativeLibPath on the step before.
                    initNativeLibs(appContext);
                });
            });
        } catch (RuntimeException e) {
            ROOT_FILE_INIT_STARTED.set(false);
            LogUtil.e("MainActivity", "提交存储目录初始化任务失败: " + e.getMessage());
        }
    }

    /**
     * Every derived path is the root plus a fixed sub-folder with a trailing slash; a root of /a/b
     * gives /a/b/images/ for CACHE_IMG_PATH and /a/b/lib/ for NativeLibPath.
     */
    private static void applyRootFile(File sdRoot) {
        Config.SdRootPath = sdRoot.getAbsolutePath();
        Config.CACHE_IMG_PATH = Config.SdRootPath + "/images/";
        Config.DOWNLOAD_VIDEO_PATH = Config.SdRootPath + "/downloadVideo/";
        Config.VideoSavePath = Config.SdRootPath + "/video/";
        Config.VideoThumbnailPath = Config.SdRootPath + "/VideoThumbnailPath/";
        Config.NativeLibPath = Config.SdRootPath + "/lib/";
    }

    /**
     * 注销网络监听并解除进程的网络绑定
     */
    @SuppressLint("MissingPermission")
    private void unregisterNetworkCallbackSafely() {
        // Pending retries are dropped first, so the retry runnable cannot run during teardown.
        cancelPushCidRetry();
        try {
            // 1. 先解绑进程网络
            if (connectivityManager != null) {
                // The process is unbound before the callbacks go, so traffic falls back to the
                // default network rather than staying pinned to a Wi‑Fi network no longer watched.
                connectivityManager.bindProcessToNetwork(null);
            }
            // 2. 然后注销回调
            if (connectivityManager != null && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            if (connectivityManager != null && pushNetworkCallback != null) {
                connectivityManager.unregisterNetworkCallback(pushNetworkCallback);
            }
        } catch (Exception ignored) {
            // 系统层异常时只做 best-effort 释放
        } finally {
            // Nulled in finally even after an exception, so a second call does nothing.
            networkCallback = null;
            pushNetworkCallback = null;
            connectivityManager = null;
        }
    }

    /**
     * Teardown runs in a fixed order: dialogs, network callbacks, socket, Bluetooth discovery,
     * launcher, Wi‑Fi listener, float view, then the static Config state.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onDestroy() {
        super.onDestroy();
        // Showing dialogs are dismissed first, because a dialog still attached to a destroyed
        // activity leaks its window.
        dismissManagedDialogs();
        // 1. 网络监听注销与解绑
        unregisterNetworkCallbackSafely();
        //2. 注销 Websocket
        if (webSocketUtil != null) {
            webSocketUtil.Cancel();
        }
        // 3. 停止蓝牙搜索
        if (Config.checkBluetooth(this) && bluetoothAdapter!=null && bluetoothAdapter.isEnabled()) {
            try {
                bluetoothAdapter.cancelDiscovery();
            } catch (Exception ignore) {}
        }

        // 4. 清理注册器
        if (launcher != null) {
            launcher.unregister();
        }

        // 5. 清理 Wifi 监听
        if (wifiStateUtil != null) {
            wifiStateUtil.wifiCancel();
        }

        // 6. 清理全局浮窗
        if (floatView != null) {
            floatView.detach();
            floatView = null;
        }
        // 7. 全局静态缓存清理
        try {
            // Clears static state in Config, which includes the paths that applyRootFile filled.
            Config.clear();
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes a fixed list of file names to NativeLibHelper for asynchronous deployment; the
     * completion callback logs the message and shuts the helper down whether or not it succeeded.
     */
    private static void initNativeLibs(Context appContext) {
        try {
            List<String> list= new ArrayList<>();
            list.add("libQnnHtp.so");
            list.add("libQnnHtpPrepare.so");
            list.add("libQnnHtpV68Skel.so");
            list.add("libQnnHtpV68Stub.so");
            list.add("libQnnHtpV69Skel.so");
            list.add("libQnnHtpV69Stub.so");
            list.add("libQnnHtpV73Skel.so");
            list.add("libQnnHtpV73Stub.so");
            list.add("libQnnHtpV75Skel.so");
            list.add("libQnnHtpV75Stub.so");
            list.add("libQnnHtpV79Skel.so");
            list.add("libQnnHtpV79Stub.so");
            list.add("qiangui_v1_801.enc");
            // The third argument is passed as an empty string.
            NativeLibHelper.deployLibsAsync(appContext, list, "", new INaxLibCallback() {
                @Override
                public void onAllCompleted(boolean success, String message) {
                    Log.e("-----------","------"+message);
                    NativeLibHelper.shutdown();
                }
            });
        } catch (Exception ignored){
        }
    }
    /**
     * Maps each tab view to its index; the home tab also marks MainFragment visible and refreshes
     * Wi‑Fi before switching, as onResume does.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view, int defPos) {
        switch (view.getId()) {
            //首页
            case R.id.ll_item1:
                if (mainFragment != null) {
                    mainFragment.isVisible = true;
                }
                if (wifiStateUtil != null) {
                    wifiStateUtil.refreshForeground();
                }
                if (mainFragment != null) {
                    mainFragment.onHostVisible();
                }
                setSelection(0);
                break;
            //相册
            case R.id.ll_item2:
                setSelection(1);
                break;
            //活动
            case R.id.ll_item3:
                setSelection(2);
                break;

            //更多
            case R.id.ll_item4:
                setSelection(3);
                break;
            default:
                break;
        }
    }

    /**
     * Asks for notification permission, shows the permission guide on first launch, starts Wi‑Fi
     * tracking and registers the two network callbacks.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void initListener() {
        PermissionsUtil.showPostNotificationPermission(mContext);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The flag is saved before the dialog shows, so the guide appears once per install even if
        // it is dismissed without action.
        if (!SharedPreUtil.getBoolean(mContext, "isPermissionFirst", false)) {
            SharedPreUtil.saveBoolean(this, "isPermissionFirst", true);
            tipHomePermissionDialog = new TipHomePermissionDialog(this, "");
            tipHomePermissionDialog.show();
            Window window = tipHomePermissionDialog.getWindow();
            Objects.requireNonNull(window);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tipHomePermissionDialog.getWindow().setGravity(Gravity.BOTTOM);
            tipHomePermissionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            tipHomePermissionDialog.setCanceledOnTouchOutside(false);
            tipHomePermissionDialog.setListener(new TipHomePermissionDialog.ITipDialogListener() {
                @Override
                public void clickCancel() {
                    tipHomePermissionDialog.dismiss();
                }

                @Override
                public void clickRight(int type) {
                    // Types 1–4 first check whether the item is already satisfied (1 Bluetooth
                    // permission, 2 adapter on, 3 location permission, 4 a location provider on)
                    // and do nothing then.
                    if (type == 1) {
                        if (Config.checkBluetooth(MainActivity.this)) {
                            return;
                        }
                    } else if (type == 2) {
                        if (bluetoothAdapter != null) {
                            if (bluetoothAdapter.isEnabled()) {
                                return;
                            }
                        }
                    } else if (type == 3) {
                        if (Config.checkLocation(MainActivity.this)) {
                            return;
                        }
                    } else if (type == 4) {
                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            return;
                        }
                    } else {
                        // Any other type checks all four items at once through showTipDialog().
                        showTipDialog();
                        return;
                    }
                    // Reached only for types 1–4 when the item is still missing; the follow-up
                    // dialog and its button repeat showTipDialog(int).
                    tipHomeCommonDialog = new TipHomeCommonDialog(MainActivity.this, "" + type);
                    tipHomeCommonDialog.show();
                    Window window = tipHomeCommonDialog.getWindow();
                    Objects.requireNonNull(window);
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
                    tipHomeCommonDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    tipHomeCommonDialog.setCanceledOnTouchOutside(false);
                    tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
                        @Override
                        public void clickCancel() {
                            tipHomeCommonDialog.cancel();
                        }

                        @Override
                        public void clickRight() {
                            if (type == 1 || type == 2) {
                                if (!Config.checkBluetooth(MainActivity.this)) {
                                    // Android 12 and later use the runtime SCAN and CONNECT
                                    // permissions; older versions use BLUETOOTH and
                                    // BLUETOOTH_ADMIN, and MainFragment is given a different view
                                    // type for each.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        String[] p = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
                                        checkPermissions(p);
                                        showMainView(2);
                                    } else {
                                        String[] p = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
                                        checkPermissions(p);
                                        showMainView(1);
                                    }
                                    return;
                                }
                                if (bluetoothAdapter != null) {
                                    if (!bluetoothAdapter.isEnabled()) {
                                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        if (intent.resolveActivity(getPackageManager()) != null) {
                                            launcher.launch(intent);
                                        } else {
                                            showToast(getString(R.string.ADD_noBlue));
                                        }
                                    }
                                }
                            } else if (type == 3) {
                                if (!Config.checkLocation(MainActivity.this)) {
                                    String[]p= {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};
                                    checkPermissions(p);
                                    showMainView(0);
                                }
                            } else if (type == 4) {
                                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    launcher.launch(intent);
                                }
                            }
                        }
                    });
                }
            });
        }

        //监听Wifi
        wifiStateUtil = new WifiStateUtil();
        // Uses the application context so the Wi‑Fi listener does not hold this activity.
        wifiStateUtil.runWifi(getApplicationContext());
        //判断是否开启通知栏
        if (!Config.checkNotificationPermission(this)) {
            // Below Android 13 no array is built and null is passed on.
            String[] p = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                p = new String[]{Manifest.permission.POST_NOTIFICATIONS};
            }
            checkPermissions(p);
        }
        try {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return;
            // Matches Wi‑Fi transports only, so cellular networks never trigger the process
            // binding below.
            NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Binding routes the whole process through the Wi‑Fi network, then a pending
                    // client-id upload is retried; network callbacks may arrive off the main
                    // thread, which retryPendingPushCidNow handles by re-posting.
                    connectivityManager.bindProcessToNetwork(network);
                    retryPendingPushCidNow();
                }

                @Override
                public void onLost(Network network) {
                    connectivityManager.bindProcessToNetwork(null);
                }
            };
            connectivityManager.registerNetworkCallback(request, networkCallback);
            //只用于 CID 登记恢复链路的补偿回调，覆盖更宽的默认网络场景。
            pushNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    retryPendingPushCidNow();
                }
            };
            // Callbacks follow whatever network is the system default; both callbacks are
            // unregistered in unregisterNetworkCallbackSafely.
            connectivityManager.registerDefaultNetworkCallback(pushNetworkCallback);
        } catch (Exception ignore) {}
    }

    /**
     * Pass-through to MainFragment; a null fragment or any exception from it is ignored.
     */
    public void showMainView(int type) {
        try {
            if (mainFragment != null) {
                mainFragment.showVector(type);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Each resume retries a pending client id, refreshes Wi‑Fi when the home tab shows, resets the
     * stored ad flags and may show the claim popup.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Also resets the retry count, so a binding that hit the three-retry limit gets three more
        // after the user returns.
        retryPendingPushCidNow();
        if (mainFragment != null) {
            mainFragment.isVisible = true;
        }
        // Only the home tab needs live Wi‑Fi state on resume; other tabs skip the refresh.
        if (position == 0) {
            if (wifiStateUtil != null) {
                wifiStateUtil.refreshForeground();
            }
        }
        if (mainFragment != null) {
            mainFragment.onHostVisible();
        }
        // The preference writes and the Bluetooth start run as an executor task, not inline.
        ExecutorManager.getInstance().request(()->{
            SharedPreUtil.saveInt(this,"isAPVisible",0);
            SharedPreUtil.saveInt(this,"adMode",0);
            if (mainFragment != null) {
                mainFragment.initBluetooth();
            }
            if (welfareFragment != null) {
                welfareFragment.isVisible = true;
            }
        });
        if (wifiStateUtil != null) {
            onWifiSnapshot(wifiStateUtil.getSnapshot());
        }
        // Runs on every resume, but showActivePopup clears its own trigger flags, so the popup is
        // checked at most once per trigger.
        showActivePopup();
    }

    /**
     * Bluetooth is closed whenever the screen leaves the foreground and restarted by the task
     * queued in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mainFragment != null) {
            mainFragment.isVisible = false;
            mainFragment.closeBluetooth();
        }

        if (welfareFragment != null) {
            welfareFragment.isVisible = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mainFragment != null) {
            mainFragment.isVisible = false;
        }
    }
    private FloatView floatView;
    /**
     * Created once on first use; its click listener stays attached across displays.
     */
    private ClaimCloudDialog claimCloudDialog;
    /**
     * Day count sent with the reward page: 0 for mode 1, 1–3 for mode 2.
     */
    private int claimCloudDay;
    /**
     * All fragments are hidden in one transaction, then the chosen one is added on first use or
     * shown; position, the bar colours and the float view follow the new index.
     */
    private void setSelection(int index) {
        // MainFragment learns the new index before any transaction, even when it is about to be
        // hidden.
        if (mainFragment != null) {
            mainFragment.positionIndex = index;
            mainFragment.upAd();
        }
        // When nothing is committed (album re-selected, or an index outside 0–3) the hide calls on
        // this transaction never apply.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        //先隐藏Fragment
        hideFragments(transaction);
        switch (index) {
            case 0:
                if (mainFragment == null) {
                    mainFragment = new MainFragment();
                    transaction.add(R.id.fragmentView, mainFragment,"mainFragment");
                } else {
                    transaction.show(mainFragment);
                }
                transaction.commit();
                break;
            case 1:
                // Re-selecting the album tab commits nothing, so its content is not reloaded by
                // repeated taps.
                if (position != 1) {
                    if (albumFragment == null){
                        albumFragment = new AlbumFragment();
                        transaction.add(R.id.fragmentView, albumFragment);
                    }else {
                        transaction.show(albumFragment);
                    }
                    // setResume is called before commit, so on first creation it runs before the
                    // fragment is attached.
                    albumFragment.setResume();
                    transaction.commit();
                }
                break;
            case 2:
                if (welfareFragment == null) {
                    welfareFragment = new WelfareFragment();
                    transaction.add(R.id.fragmentView, welfareFragment);
                } else {
                    transaction.show(welfareFragment);
                }
                welfareFragment.setResume();
                transaction.commit();
                break;
            case 3:
                if (aboutFragment == null){
                    aboutFragment = new AboutFragment();
                    transaction.add(R.id.fragmentView, aboutFragment);
                }else {
                    transaction.show(aboutFragment);
                }
                transaction.commit();
                break;
        }
        // Updated after the switch; setSelection(1) reads the old value above to detect a repeat.
        position = index;
        initNavigationBar();
        updateFloatView(position);
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (mainFragment != null) {
            transaction.hide(mainFragment);
        }

        if (albumFragment != null) {
            transaction.hide(albumFragment);
        }

        if (welfareFragment != null) {
            transaction.hide(welfareFragment);
        }
        if (aboutFragment != null) {
            transaction.hide(aboutFragment);
        }
    }

    /**
     * Each tab layout must hold its icon as child 0 and its label as child 1; all four are reset
     * to the off look, then the current one is highlighted.
     */
    private void initNavigationBar() {
        ImageView rbTab1 = (ImageView) ll_item1.getChildAt(0);
        ImageView rbTab2 = (ImageView) ll_item2.getChildAt(0);
        ImageView rbTab3 = (ImageView) ll_item3.getChildAt(0);
        ImageView rbTab4 = (ImageView) ll_item4.getChildAt(0);
        rbTab1.setImageResource(R.mipmap.tab_home_off);
        ((TextView)(ll_item1.getChildAt(1))).setTextColor(getResources().getColor(R.color.CharcoalGray));

        rbTab2.setImageResource(R.mipmap.tab_albums_off);
        ((TextView)(ll_item2.getChildAt(1))).setTextColor(getResources().getColor(R.color.CharcoalGray));

        rbTab3.setImageResource(R.mipmap.tab_active_off);
        ((TextView)(ll_item3.getChildAt(1))).setTextColor(getResources().getColor(R.color.CharcoalGray));

        rbTab4.setImageResource(R.mipmap.tab_more_off);
        ((TextView)(ll_item4.getChildAt(1))).setTextColor(getResources().getColor(R.color.CharcoalGray));

        // With a position outside 0–3 every tab stays in the off look.
        if (0 == position) {
            rbTab1.setImageResource(R.mipmap.tab_home_on);
            ((TextView)(ll_item1.getChildAt(1))).setTextColor(getResources().getColor(R.color.SkyBlue));
        } else if (1 == position) {
            rbTab2.setImageResource(R.mipmap.tab_albums_on);
            ((TextView)(ll_item2.getChildAt(1))).setTextColor(getResources().getColor(R.color.SkyBlue));
        } else if (2 == position) {
            rbTab3.setImageResource(R.mipmap.tab_active_on);
            ((TextView)(ll_item3.getChildAt(1))).setTextColor(getResources().getColor(R.color.SkyBlue));
        } else if (3 == position) {
            rbTab4.setImageResource(R.mipmap.tab_more_on);
            ((TextView)(ll_item4.getChildAt(1))).setTextColor(getResources().getColor(R.color.SkyBlue));
        }
    }
    private TextView tv_no_net;

    /**
     * EventBus delivers on the main thread, so tab switches and dialog updates here are safe for
     * the UI.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventBus(AnyEventType anyEventType) {
        // Events without an object are dropped for every command.
        if (anyEventType.getObj() == null) {
            return;
        }
        switch (anyEventType.getCmd()) {
            case "event_device_permission_change":
                if (tipHomePermissionDialog != null && tipHomePermissionDialog.isShowing()) {
                    tipHomePermissionDialog.upData();
                }
                break;
            // Marks MainFragment invisible before switching to the album tab.
            case "event_device_rotate"://切换到相册页
                if (mainFragment != null) {
                    mainFragment.isVisible = false;
                }
                setSelection(1);
                break;
            case "event_wifi_update":
                if (anyEventType.getObj() instanceof WifiStateUtil.Snapshot) {
                    onWifiSnapshot((WifiStateUtil.Snapshot) anyEventType.getObj());
                }
                break;
        }
    }

    /**
     * 统一处理首页的 Wifi 状态快照。
     */
    private void onWifiSnapshot(WifiStateUtil.Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        // The mode flag goes to the socket even when no activity is counted, so the socket sees
        // each snapshot.
        if (webSocketUtil != null) {
            webSocketUtil.setApMode(snapshot.nax);
        }
        // The banner and reconnect are skipped when BaseActivity counts no activities, and when
        // initView has not yet bound the banner.
        if (BaseActivity.activityCount == 0) {
            return;
        }
        if (tv_no_net == null) {
            return;
        }

        if (!snapshot.hasLink) {
            tv_no_net.setVisibility(View.VISIBLE);
            return;
        }
        tv_no_net.setVisibility(View.GONE);
        // With a link and nax false the socket is (re)connected; connectWebSocket skips it when
        // already connecting or connected.
        if (!snapshot.nax) {
            connectWebSocket();
        }
    }

    /**
     * Opens a separate common dialog for each missing item in the order 2, 1, 3, 4, so up to four
     * can stack; the field keeps only the last one. The first-run guide is then closed.
     */
    @SuppressLint("MissingPermission")
    public void showTipDialog() {
        // Type 2 covers a null adapter as well as one that is off.
        if (bluetoothAdapter==null || !bluetoothAdapter.isEnabled()) {
            showTipDialog(2);
        }
        if (!Config.checkBluetooth(this)) {
            showTipDialog(1);
        }
        if (!Config.checkLocation(this)) {
            showTipDialog(3);
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showTipDialog(4);
        }
        if (tipHomePermissionDialog != null && tipHomePermissionDialog.isShowing()) {
            tipHomePermissionDialog.dismiss();
        }
    }

    /**
     * Index 2 is the tab that shows WelfareFragment.
     */
    public void toSignin() {
        setSelection(2);
    }

    /**
     * Builds a bottom-sheet-style common dialog for one type; its right button asks for the
     * missing permission or opens the system screen through launcher, so initData must have
     * registered it.
     */
    public void showTipDialog(int type) {
        tipHomeCommonDialog = new TipHomeCommonDialog(this, "" + type);
        tipHomeCommonDialog.show();
        Window window = tipHomeCommonDialog.getWindow();
        Objects.requireNonNull(window);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
        tipHomeCommonDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        tipHomeCommonDialog.setCanceledOnTouchOutside(false);
        tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
            @Override
            public void clickCancel() {
                tipHomeCommonDialog.cancel();
            }

            @Override
            public void clickRight() {
                // Types 1 and 2 share one path: missing permission is requested first and the
                // method returns; only with permission granted does it ask the system to turn the
                // adapter on.
                if (type == 1 || type == 2) {
                    if (!Config.checkBluetooth(MainActivity.this)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            String[] p = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
                            checkPermissions(p);
                            showMainView(2);
                        } else {
                            String[] p = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
                            checkPermissions(p);
                            showMainView(1);
                        }
                        return;
                    }
                    if (bluetoothAdapter != null) {
                        if (!bluetoothAdapter.isEnabled()) {
                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                launcher.launch(intent);
                            } else {
                                showToast(getString(R.string.ADD_noBlue));
                            }
                        }
                    }
                } else if (type == 3) {
                    if (!Config.checkLocation(MainActivity.this)) {
                        String[] p = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                        checkPermissions(p);
                        showMainView(0);
                    }
                } else if (type == 4) {
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        launcher.launch(intent);
                    }
                }
            }
        });
    }

    /**
     * 初始化连WebSocket
     */
    public void connectWebSocket() {
        // The token is read from shared preferences each call, so a reconnect uses the current
        // token.
        String ws = "wss://api.example/app/api/webSocket?token=" + SharedPreUtil.getString("tocket", "");
        //创建WebSocket对像
        if (webSocketUtil == null) {
            webSocketUtil = new WebSocketUtil();
        }
        //未处于连接中或已连接状态时，才连接服务器
        if (!(webSocketUtil.status == 1 || webSocketUtil.status == 2)) {
            // Statuses 1 and 2 skip the call, so repeated Wi‑Fi and resume events don't open
            // parallel sockets.
            webSocketUtil.initSocket(ws);
        }
    }

    /**
     * Request 260 is the version check and 175 the client-id upload; other codes go only to the
     * base handler.
     */
    @Override
    public void onHttpSuccess(int num, Message msg) {
        super.onHttpSuccess(num, msg);
        switch (num) {
            case 260:
                versionUpdateBean = (VersionUpdateBean) msg.obj;
                if (versionUpdateBean.getData() == null) return;
                if (versionUpdateBean.getData().isUpdate()) {
                    // The dialog is shown only when the platform is "android" and wgtUrl is
                    // "store"; one dialog instance is reused for later responses.
                    if (versionUpdateBean.getData().getPlatform().equals("android") && versionUpdateBean.getData().getWgtUrl().equals("store")) {
                        if (versionUpdateDialog == null) {
                            versionUpdateDialog = new VersionUpdateDialog(mContext, mContext.getApplication());
                        }
                        versionUpdateDialog.show();
                        versionUpdateDialog.setUpdateContent(versionUpdateBean.getData());
                    }
                }
                break;
            case 175:
                //本地 CID 已被后台登记，清空待重试 cid，避免重复提交。
                QuaraNorBridge.markClientIdUploadSucceeded(this, pendingPushBinding);
                pendingPushCid = null;
                pendingPushBinding = null;
                cancelPushCidRetry();
                pushCidRetryAttempt = 0;
                pushCidRetryBinding = "";
                // pendingPushBinding is already null here, so a client id the bridge dispatches
                // next is accepted by onPushClientId.
                QuaraNorBridge.dispatchPendingClientId(this);
                break;
        }
    }

    /**
     * 接收本地推送 CID 登记事件。
     * @param event  包含 CID 信息的事件对象
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushClientId(QuaraNorBridge.ClientIdUploadEvent event) {
        // A non-null pendingPushBinding means an upload is in flight; the new event is dropped and
        // not queued.
        if (event == null || pendingPushBinding != null) {
            return;
        }
        cancelPushCidRetry();//取消之前的重试任务
        // TextUtils.equals treats two nulls as equal, so a null binding after a null binding keeps
        // the count.
        if (!TextUtils.equals(pushCidRetryBinding, event.getBinding())) {//如果新的绑定信息与之前的不同，则重置重试次数
            pushCidRetryAttempt = 0;
        }
        pushCidRetryBinding = event.getBinding();//保存当前的绑定信息
        // 暂存本次最新 CID，等上传结果回流时再清理。
        pendingPushCid = event.getCid();
        pendingPushBinding = event.getBinding();
        settingPresenter = new SettingPresenter(this);//创建设置提交客户端 ID 的 Presenter
        // A new presenter is made for every upload; the result returns through onHttpSuccess or
        // onHttpError with code 175.
        settingPresenter.setCID(Config.getToken(), pendingPushCid);//将 CID 提交到服务器
    }

    /**
     * CID 登记失败后安排一次延迟重试，最多重试一定次数。
     */
    private void schedulePushCidRetry() {
        // 主线程保护
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Called from HTTP callbacks; re-posting keeps every read and write of the retry
            // fields on the main thread.
            pushCidHandler.post(new Runnable() {
                @Override
                public void run() {
                    schedulePushCidRetry();
                }
            });
            return;
        }
        // No retry is queued for a closing activity; onDestroy also cancels any that is queued.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Example: after three failures the count is 3, which equals the limit, so a fourth
        // failure schedules nothing.
        if (pushCidRetryScheduled || pushCidRetryAttempt >= PUSH_CID_MAX_RETRY_COUNT) {
            return;
        }
        // The count rises when scheduled, not when the retry runs, so a cancelled retry still
        // counts until a reset.
        pushCidRetryAttempt++;
        pushCidRetryScheduled = true;
        pushCidHandler.postDelayed(pushCidRetryRunnable, PUSH_CID_RETRY_DELAY_MS);
    }

    /**
     * 立即取消延迟重试并补发一次待登记的 CID。
     */
    private void retryPendingPushCidNow() {
        // 主线程保护
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Network callbacks call this from their own thread, so the work is re-posted to the
            // main looper.
            pushCidHandler.post(new Runnable() {
                @Override
                public void run() {
                    retryPendingPushCidNow();
                }
            });
            return;
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        cancelPushCidRetry();
        // Resetting the count gives a fresh three retries after each resume or new network.
        pushCidRetryAttempt = 0;
        // An upload already in flight will report back itself, so nothing is dispatched on top of
        // it.
        if (pendingPushBinding != null) {
            return;
        }
        QuaraNorBridge.dispatchPendingClientId(this);
    }

    /**
     * 取消已有延迟重试。
     */
    private void cancelPushCidRetry() {
        // removeCallbacks is a no-op when nothing is queued, so this may be called freely.
        pushCidHandler.removeCallbacks(pushCidRetryRunnable);
        pushCidRetryScheduled = false;
    }

    /**
     * Only request 175 has extra handling: the in-flight state is cleared first so the retry can
     * dispatch a new upload.
     */
    @Override
    public void onHttpError(int num, String err, Object msg) {
        super.onHttpError(num, err, msg);
        if (num == 175) {
            // 上传失败时清空等待态，并安排延迟重试。
            String failedBinding = pendingPushBinding;
            // The binding is read before the fields are cleared so the bridge can mark that exact
            // attempt failed.
            QuaraNorBridge.markClientIdUploadFailed(failedBinding);
            pendingPushCid = null;
            pendingPushBinding = null;
            // An empty binding keeps the earlier pushCidRetryBinding, so the attempt count carries
            // over.
            if (!TextUtils.isEmpty(failedBinding)) {
                pushCidRetryBinding = failedBinding;
            }
            schedulePushCidRetry();
        }
    }

    /**
     * 相册相关页面的回传结果转交给 AlbumFragment。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results for request 1000 reach AlbumFragment; other codes stop at the
        // base handler.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            if (albumFragment != null) {
                albumFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Back never finishes this activity: the first press shows a hint, and a second within 2000 ms
     * moves the task behind the home screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //退出回退到桌面
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                ToaskUtil.show(this, R.string.nax_to_back);
                mExitTime = System.currentTimeMillis();
            } else {
                // Starting the home intent leaves this activity and its fragments alive in the
                // background.
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu presses are consumed and do nothing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Results go to every attached fragment first; then only the first permission of the request
     * decides what MainFragment restarts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions!=null && permissions.length >=1) {
            // 转发到所有 Fragment。
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f != null) f.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            // A granted location request restarts location with argument 1; a granted Bluetooth
            // request restarts Bluetooth.
            if (permissions[0].contains(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mainFragment.initLocation(1);
            }else if (permissions[0].contains(Manifest.permission.BLUETOOTH_SCAN) || permissions[0].contains(Manifest.permission.BLUETOOTH)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mainFragment.initBluetooth();
                }
            }
            // The view refresh with 100 runs for location and Bluetooth requests whether or not
            // they were granted.
            if (permissions[0].contains(Manifest.permission.ACCESS_COARSE_LOCATION) || permissions[0].contains(Manifest.permission.BLUETOOTH_SCAN) || permissions[0].contains(Manifest.permission.BLUETOOTH)) {
                showMainView(100);
            }
        }
    }

    /**
     * Set by ad result 8 and consumed by result 4, so the reward page opens only when an 8 came
     * before the 4.
     */
    private boolean isReward= false;
    @Override
    public void onIncentiveAdResult(Object o) {
        if (o == null) return;
        // The payload is unboxed to an int; codes 1, 2, 3, 5, 6 and 7 only hide the loading view.
        switch ((int) o) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                hideLoading();
                break;
            case 8:
                isReward= true;
                break;
            case 4:
                if (isReward) {
                    isReward = false;
                    Intent intent = new Intent(getContext(), ActiveWebViewActivity.class);
                    intent.putExtra("device", "");
                    intent.putExtra("day", claimCloudDay);
                    intent.putExtra("play", true);
                    // Request code 505; the rewarded-ad resources are released only after the page
                    // is started.
                    startActivityForResult(intent, 505);
                    //销毁激励广告资源
                    IncentiveAdUtil.Build().Destroy();
                }
                break;
        }
    }
    /**
     * Returns false for mode 0, within 24 h of activation for a logged-in user, or within 36 h of
     * the last claim; mode 1 then always shows and mode 2 shows by chance.
     */
    private boolean isShowActivePopup(JSONObject jsonObject, int claim) {
        if(claim==0){
            return false;
        }
        try {
            long currentTime = System.currentTimeMillis();
            // The activation check applies only when a "pid" is stored; without one it is skipped.
            if(!TextUtils.isEmpty(SharedPreUtil.getString(this, "pid", ""))) {//登录了
                long activateTime = jsonObject.getLong("activateTime");
                // 24 * 60 * 60 * 1000 is 86,400,000 ms; activateTime 0 blocks the popup as well.
                if (activateTime == 0 || currentTime - activateTime < 24 * 60 * 60 * 1000) {//未授权或授权一天内不弹窗
                    return false;
                }
            }
            long claimTime=jsonObject.getLong("claimTime");//领取时间
            // 36 * 3600 * 1000 is 129,600,000 ms; a claimTime of 0 or less skips this check.
            if(claimTime>0 && currentTime - claimTime < 36 * 3600 * 1000) {//领取36小时内不弹窗
                return false;
            }
            // Each miss raises withProbabilityCount, so the chance grows on later checks in this
            // run; a hit resets it.
            if (claim==2){
                boolean was= withProbability(20);
                if (!was){
                    withProbabilityCount++;
                } else {
                    withProbabilityCount = 0;
                }
                return was;
            }
            return true;
        }catch (Exception e){
            return false;
        }
    }
    /**
     * Consecutive misses of the mode-2 draw in this activity instance.
     */
    private int withProbabilityCount = 0;
    /**
     * nextInt(100) gives 0–99 and the test is <=, so pro 20 with no misses passes 21 of 100
     * outcomes; after 8 misses the threshold is 100 and every draw passes.
     */
    private boolean withProbability(int pro){
        int probabilityResult = new Random().nextInt(100);
        int finalProbability = pro + ( withProbabilityCount * 10);
        return probabilityResult <= finalProbability;
    }
    /**
     * Returns 0 (no popup), 1 or 2 from the stored status; a missing key throws JSONException and
     * gives 0.
     */
    private int getActivePopupMode(JSONObject jsonObject) {
        long currentTime = System.currentTimeMillis();
        try {
            // Example: bound 1 day ago with no not-interested marks gives 1; bound 3 days ago
            // gives 2; bound 8 days ago gives 0.
            long bindTime = jsonObject.getLong("bindDeviceTime");
            boolean isBindDevice = jsonObject.getBoolean("isBindDevice");
            // 7*24*60*60*1000 is 604,800,000 ms, within int range.
            if (!isBindDevice) return 0;
            long bindTimeCha = currentTime - bindTime;
            if (bindTimeCha > 7*24 * 60 * 60 * 1000) return 0;
            boolean isNotInterestedOne = jsonObject.getBoolean("isNotInterestedOne");
            long notInterestedTimeOne = jsonObject.getLong("notInterestedTimeOne");
            boolean isNotInterestedTow = jsonObject.getBoolean("isNotInterestedTow");
            long notInterestedTimeTow = jsonObject.getLong("notInterestedTimeTow");
            // When the second mark is set its time decides; otherwise the first mark's time does.
            // Either mark within 36 h gives 0.
            if (isNotInterestedOne) {
                if (isNotInterestedTow) {
                    if (currentTime - notInterestedTimeTow < 36 * 3600 * 1000) {
                        return 0;
                    }
                } else {
                    if (currentTime - notInterestedTimeOne < 36 * 3600 * 1000) {
                        return 0;
                    }
                }
            } else {
                if (isNotInterestedTow) {
                    if (currentTime - notInterestedTimeTow < 36 * 3600 * 1000) {
                        return 0;
                    }
                } else {
                    // 2*24*60*60*1000 is 172,800,000 ms; with no marks, binding within this window
                    // gives 1, older binding gives 2.
                    if (bindTimeCha < 2 * 24 * 60 * 60 * 1000) {
                        return 1;
                    }
                }
            }
            // Reached when a mark is older than 36 h, or with no marks and binding between 2 and 7
            // days old.
            return 2;
        }catch (JSONException ignored){}
        return 0;
    }
    /**
     * Returns early for a closing activity; the dialog is built and shown on the UI thread, and
     * the "show" report follows right after.
     */
    private void showClaimCloudDialog(int claimCloud){
        if (isFinishing() || isDestroyed()) return;
        runOnUiThread(()->{
            // Clicking claim stores adMode 1, shows loading and starts the rewarded ad with this
            // activity as listener; results come back in onIncentiveAdResult.
            if (claimCloudDialog == null) {
                claimCloudDialog = new ClaimCloudDialog(this);
                claimCloudDialog.setOnClickListener((view,object)->{
                    if (view == null) return;
                    if (view.getId() == R.id.btnClickToClaim) {
                        SharedPreUtil.saveInt(this, "adMode", 1);
                        showLoading();
                        IncentiveAdUtil.Build().initAD(this,this);
                        activeChangeStatus("click");
                    } else if (view.getId() == R.id.ivDismiss){
                        activeChangeStatus("close");
                    }
                });
            }
            // Reset each time so a mode-1 popup never carries a day count left from an earlier
            // mode-2 one.
            claimCloudDay=0;
            if (claimCloud==2) {
                claimCloudDay = new Random().nextInt(3) + 1;//随机取 1~3
            }
            claimCloudDialog.display(claimCloud,claimCloudDay);
        });
        // Reported after the UI request, whether or not the dialog actually displayed.
        activeChangeStatus("show");
    }
    /**
     * Checks in order: package type, trigger flags, once-per-run counter, stored state, mode and
     * chance, before showing the claim popup.
     */
    private void showActivePopup() {
        // Builds whose package-type string equals "china" never show the popup.
        if (getString(R.string.current_package_type).equals("china")) return;
        boolean isFirstRun = Config.isFirstRunApp;
        boolean isLiveStream = Config.isLiveStream;
        // Only first run or the live-stream flag can trigger the check.
        if (!isFirstRun && !isLiveStream) return;
        // Both flags are cleared before any further check, so one trigger yields at most one
        // attempt even if the popup is then skipped.
        Config.isFirstRunApp = false;
        Config.isLiveStream = false;
        // A non-zero counter means the popup already ran in this process.
        if (Config.runAppClickActiveCount > 0) return;
        try {
            String json = SharedPreUtil.getString(mContext, "SP_ACTIVE_CLAIM_STATUS", "");
            // A stored state of "0" or an empty status string ends the check.
            if (Config.getUnShowAdpState(mContext).equals("0")) return;
            if (TextUtils.isEmpty(json)) return;
            JSONObject jsonObject = new JSONObject(json);
            Log.e("X_V720", jsonObject.toString());
            int claimCloud = getActivePopupMode(jsonObject);
            // The counter is set only when the popup will actually show.
            if (!isShowActivePopup(jsonObject, claimCloud)) return;
            //每次运行期间只自动弹窗一次
            Config.runAppClickActiveCount = 1;
            showClaimCloudDialog(claimCloud);
        }catch (JSONException ignored){}
    }

    /**
     * Maps "show", "close" and "click" to the matching presenter call; any other string sends
     * nothing.
     */
    private void activeChangeStatus(String status) {
        if (presenter == null) {
            presenter = new PointsPresenter(this);
        }
        if (status.equals("show")) {
            presenter.activeLotteryShow("");
        }
        if (status.equals("close")) {
            presenter.activeLotteryClose("");
        }
        if (status.equals("click")) {
            presenter.activeLotteryClick("");
        }
    }
    /**
     * Shared by the version check and the claim reports, created lazily by whichever runs first.
     */
    private PointsPresenter presenter;

    /**
     * Each dialog has its own try, so a failing dismiss does not keep the others open; every field
     * is nulled in finally.
     */
    private void dismissManagedDialogs() {
        try {
            if (tipHomePermissionDialog != null && tipHomePermissionDialog.isShowing()) {
                tipHomePermissionDialog.dismiss();
            }
        } catch (Exception ignored) {
        } finally {
            tipHomePermissionDialog = null;
        }
        try {
            if (tipHomeCommonDialog != null && tipHomeCommonDialog.isShowing()) {
                tipHomeCommonDialog.dismiss();
            }
        } catch (Exception ignored) {
        } finally {
            tipHomeCommonDialog = null;
        }
        try {
            if (versionUpdateDialog != null && versionUpdateDialog.isShowing()) {
                versionUpdateDialog.dismiss();
            }
        } catch (Exception ignored) {
        } finally {
            versionUpdateDialog = null;
        }
        try {
            if (claimCloudDialog != null && claimCloudDialog.isShowing()) {
                claimCloudDialog.dismiss();
            }
        } catch (Exception ignored) {
        } finally {
            claimCloudDialog = null;
        }
    }

    /**
     * Requests version info only while no response with data is cached, so repeated calls after a
     * result send nothing.
     */
    private void getVersionUpdateInfo() {
        if (versionUpdateBean == null || versionUpdateBean.getData() == null) {
            if (presenter == null) {
                presenter = new PointsPresenter(this);
            }
            if (mContext != null) {
                String version = SystemUtil.getVersionName(mContext);
                presenter.appVersionGetNewVersion(SharedPreUtil.getString("tocket", ""), "v720", version, "android");
            }
        }
    }

    /**
     * The float view is hidden on tab 2 and shown on every other index.
     */
    private void updateFloatView(int tabIndex) {
        if (floatView == null) return;
        if (tabIndex == 2) {
            floatView.hide();
        } else {
            floatView.show();
        }
    }
}
