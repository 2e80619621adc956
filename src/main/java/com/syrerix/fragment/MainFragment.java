package com.syrerix.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welnolor.sdk.ADPFeedAd;
import com.welnolor.sdk.ADPFeedAdView;
import com.welnolor.sdk.dto.AdError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.syrerix.activity.ApDeviceActivity;
import com.syrerix.activity.ApRotateDeviceActivity;
import com.syrerix.activity.BaseActivity;
import com.syrerix.activity.CloudStorageActivity;
import com.syrerix.activity.MainActivity;
import com.syrerix.activity.MessageActivity;
import com.syrerix.activity.PurchaseCloudActivity;
import com.syrerix.activity.ScanActivity;
import com.syrerix.activity.SearchDevicesActivity;
import com.syrerix.activity.SettingsActivity;
import com.syrerix.activity.ShareDeviceActivity;
import com.syrerix.activity.UdpDeviceActivity;
import com.syrerix.activity.UdpDeviceActivityDual;
import com.syrerix.activity.WebViewActivity;
import com.syrerix.activity.WiFiDirectActivity;
import com.syrerix.base.OkHttp3Manager;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.CloudStorageBean;
import com.syrerix.bean.CommonBean;
import com.syrerix.bean.DevServiceDaysBean;
import com.syrerix.bean.DeviceBean;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DeviceRemarkBean;
import com.syrerix.bean.DeviceSettingDataBean;
import com.syrerix.bean.DeviceUnShowAdBean;
import com.syrerix.bean.DeviceVersionBean;
import com.syrerix.bean.DeviceWatchingBean;
import com.syrerix.bean.LoginBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.bean.WifiInfoBean;
import com.syrerix.bean.WifiScanBean;
import com.syrerix.common.banner.BannerViewPager;
import com.syrerix.common.config.Config;
import com.syrerix.common.db.MyDbHelper;
import com.syrerix.common.sdk.NaxPlayerCompat;
import com.syrerix.common.sdk.NaxWiFiUtil;
import com.syrerix.common.sdk.SyrerixSdkUtil;
import com.syrerix.common.util.AdpFeedUtil;
import com.syrerix.common.util.DeviceShowUtil;
import com.syrerix.common.util.ExecutorManager;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.PermissionsUtil;
import com.syrerix.common.util.ScreeUtils;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.StringUtil;
import com.syrerix.common.util.SystemUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.util.UIUtils;
import com.syrerix.common.util.WifiStateUtil;
import com.syrerix.common.view.PasswordView;
import com.syrerix.dialog.PasswordDialog;
import com.syrerix.dialog.TipApCommonDialog;
import com.syrerix.dialog.TipApPassInputDialog;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.dialog.TipHomeDeviceDialog;
import com.syrerix.dialog.WifiNaxDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.presenter.LoginPresenter;
import com.syrerix.presenter.PointsPresenter;
import com.syrerix.presenter.SettingPresenter;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.v720.R;
import com.syrerix.webrtc.MessageWebrtcActivity;
import com.syrerix.webrtc.UdpDeviceActivityWebRtc;
import com.syrerix.webrtc.UdpDeviceActivityWebRtcDual;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明:预览主界面
 */
public class MainFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Upper bound for one live-view request chain. scheduleLiveRequestTimeout posts a check after
     * this many milliseconds, and if the same generation is still pending with isPlay set, the
     * session fails with a connection-timeout toast.
     */
    private static final long LIVE_REQUEST_TIMEOUT_MS = 30_000L;

    private TextView versionTitleTV;
    private RelativeLayout noDeviceRL;
    private LinearLayout deviceListRL;
    private BannerViewPager deviceListVP;
    private FrameLayout adContent;
    private ADPFeedAdView feedAdView;
    private ADPFeedAd mADManager;
    private AdpFeedUtil adpFeedUtil;

    private TextView tv_ad_gone;
    private TextView tv_main_tittle;
    private TextView tv_main_text;

    private RelativeLayout rl_main_location;
    private TextView tv_main_press;
    private ImageView iv_main_vector;

    private ImageView signinIconGifHomeIV;
    private ImageView signinIconHome;

    private TextView tv_distribution_network;
    private Button btn_user_guide;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Read from several threads (BLE callback, HTTP callbacks, main thread). While false, live
     * requests no longer count as current, and the BLE prompt, ads, AP discovery and screen
     * launches from events are suppressed.
     */
    public volatile boolean isVisible = true;
    /**
     * True while a live-view session is being set up. beginLiveRequest sets it, and
     * failLiveRequest, openLiveActivity and onDestroy clear it. While it is set, banner taps of
     * type 1, page-selected auto-probing and BLE prompts are ignored.
     */
    public volatile boolean isPlay = false;
    /**
     * The list last passed to initBanner: server devices followed by local ones, sorted in place
     * by bind time. Status updates, alert counters and AP discovery modify this same list object,
     * so callers of getDeviceDataList see those changes.
     */
    private List<DeviceListBean.DeviceDataBean> deviceList;
    private DevicePresenter presenter;
    private SettingPresenter settingPresenter;
    private PointsPresenter pointsPresenter;

    /**
     * Copy of the last Wi-Fi scan for device hotspots. event_wifi_check matches the chosen SSID
     * against it, and scan() may overwrite slot 0 with a cached database entry.
     */
    private List<ScanResult> scanResult = new ArrayList<>();

    /**
     * Ads and the BLE device prompt only act when this is 0. Nothing in this class changes it.
     */
    public int positionIndex = 0;
    private String token;
    private SyrerixSdkUtil syrerixSdkUtil;

    /**
     * Index of the banner page last selected for a non-local device type. After a refresh,
     * updateDevices probes the device at this index, and resets it to 0 when the new list is
     * shorter.
     */
    private int indexState = 0;
    private TipHomeCommonDialog tipHomeCommonDialog;

    private TipHomeDeviceDialog tipHomeDeviceDialog;
    private NaxWiFiUtil naxWiFiUtil;

    private DeviceListBean.DeviceDataBean wifiBean;
    private WifiNaxDialog wifiListDialog;
    private TipApPassInputDialog passInputDialog;

    private ActivityResultLauncher launcher;
    private DeviceRemarkBean remarkBean;
    private DeviceListBean.DeviceDataBean cloudBean;
    private boolean cloudRecordEntry;
    private DeviceShowUtil deviceShowUtil;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    private DeviceListBean.DeviceDataBean mDeviceBean;
    /**
     * Last Wi-Fi snapshot received through event_wifi_update. Its nax flag and ssid decide whether
     * AP discovery should run or be retried.
     */
    private WifiStateUtil.Snapshot wifiSnapshot;
    /** AP mode：App 连上 {@code Nax_*} 后做设备发现。 */
    private boolean apDiscoveryInFlight;
    /**
     * SSID for which discovery was last started. event_wifi_update does not restart discovery for
     * the same SSID until clearApDiscovery empties this.
     */
    private String apDiscoverySsid = "";
    /**
     * Main-looper handler used only to post apDiscoveryRetry 2 s after a failed discovery.
     * onDestroy removes everything posted to it.
     */
    private final Handler apDiscoveryHandler = new Handler(Looper.getMainLooper());
    /**
     * Delayed retry after a failed discovery. The conditions are checked again at run time because
     * visibility, the snapshot or the device list may have changed during the 2 s wait.
     */
    private final Runnable apDiscoveryRetry = new Runnable() {
        @Override
        public void run() {
            if (!isVisible || wifiSnapshot == null || !wifiSnapshot.nax
                    || apDiscoveryInFlight) {
                return;
            }
            // When an already listed device's code appears inside the hotspot SSID, the device is
            // already known, so no discovery is needed.
            if (apSsidListsDevice(wifiSnapshot.ssid)) {
                return;
            }
            beginApDiscovery(wifiSnapshot.ssid);
        }
    };
    /**
     * Epoch time in milliseconds until which type 1 banner taps are ignored. The launcher callback
     * sets it to now plus 2000 after returning from a live screen, so a tap during the return
     * transition does not reopen live view.
     */
    private long liveReturnBlockUntil = 0L;
    /**
     * Set by toUdp just before launching a player screen, so the shared launcher callback can tell
     * that a result came from live view.
     */
    private boolean enteringLive = false;
    /**
     * True while an ad load is in flight. It prevents a second load from starting, and onAdLoaded,
     * onAdFailed, openAd and some onAdClose paths clear it.
     */
    private boolean isAdView = false;

    /**
     * Device batch identifiers for which ads are hidden. initBanner reloads it from SharedPreUtil
     * whenever a non-empty list is stored there, which the 264 response writes.
     */
    public List<String> unShowAdBeans = new ArrayList<>();

    /**
     * Identity of the live request in flight. The bean is kept whole for later stages, the code is
     * kept normalized for comparison, and both are null when no session is pending.
     */
    private volatile DeviceListBean.DeviceDataBean pendingLiveBean;
    private volatile String pendingLiveCode;
    /**
     * Increases on each beginLiveRequest and in onDestroy, wrapping from Integer.MAX_VALUE to 1,
     * so 0 stays reserved for the path without a generation. Presenter responses carry the
     * generation in Message.what, and any value other than this one is treated as stale.
     */
    private volatile int liveRequestGeneration = 0;
    /**
     * Incremented by every schedule and every cancel. A posted timeout fires only while its
     * captured token still equals this value, so older timeouts become no-ops.
     */
    private int liveRequestTimeoutToken = 0;
    private final android.os.Handler liveRequestHandler = new android.os.Handler(
        Looper.getMainLooper());

    // ==============================================================
    // 门铃告警去重：记录告警时间戳，窗口期内的重复告警忽略
    // ==============================================================
    private static final long DOORBELL_ALERT_DEDUP_WINDOW = 5_000L;
    /**
     * At most 200 alert keys are kept. Beyond that, the entries with the oldest insertion are
     * evicted first.
     */
    private static final int DOORBELL_ALERT_DEDUP_CAPACITY = 200;
    /**
     * Insertion-ordered map from alert key to the time it was last accepted.
     * isDuplicateDoorBellAlert removes and re-puts a key, so a key that is accepted again moves to
     * the end and is evicted last.
     */
    private final LinkedHashMap<String, Long> doorBellAlertRecords = new LinkedHashMap<>();
    /**
     * Set when an alert was counted while the fragment was hidden. flushDoorBellBadge redraws the
     * banner on resume or unhide and then clears it.
     */
    private boolean doorBellBadgeDirty = false;

    /**
     * Callback for the legacy LE scan started in initBluetooth, and it runs off the main thread.
     * It filters by permission and by advertised name prefix on the callback thread, then moves to
     * the UI thread to decide whether to show the add-device prompt.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] data) {
            // mActivity is read once into a local for the lifecycle check. Scan results are
            // dropped while a live session is starting, and dropped when BLUETOOTH_SCAN (API 31
            // and above) or BLUETOOTH (older versions) is not granted.
            Activity context = mActivity;
            if (context == null || context.isFinishing() || isPlay) {
                return;
            }

            // 检查 BLUETOOTH_SCAN 权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            } else {
                if (ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.BLUETOOTH)
                    != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            try {
                // The system-reported device name is preferred. When it is missing or empty, the
                // name is parsed from the raw advertisement bytes by Config.getBluetoothName.
                String name = null;
                if (device != null && device.getName() != null
                    && !device.getName().isEmpty()) {
                    name = device.getName();
                } else {
                    name = Config.getBluetoothName(data);
                }

                if (name == null || name.isEmpty()) {
                    return;
                }
                // Only names with one of these prefixes lead to a prompt. The comparison is
                // case-sensitive apart from the explicit a9/A9 pair, so for example "nax_1" is
                // ignored.
                if (name.startsWith("a9") || name.startsWith("A9")
                    || name.startsWith("NAX_A8")
                    || name.startsWith("NAX_S8_")
                    || name.startsWith("NAX_L1") || name.startsWith("NAX_1")
                    || name.startsWith("NAX_2") || name.startsWith("NAX_0")) {

                    final String finalName = name;
                    // Everything below runs on the UI thread and checks again: the Bluetooth
                    // prompt switch, visibility, the home tab (positionIndex 0), no device or
                    // password dialog already showing, a bluetoothState of "1" and location
                    // permission. This keeps the prompts to at most one at a time.
                    mActivity.runOnUiThread(new Runnable() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void run() {
                            // 主线程再次做生命周期与小窗口保护
                            if (!Config.notBlueToothChick() || !isVisible
                                || positionIndex != 0) {
                                return;
                            }
                            if (tipHomeDeviceDialog != null
                                && tipHomeDeviceDialog.isShowing()) {
                                return;
                            }
                            if (passInputDialog != null
                                && passInputDialog.isShowing()) {
                                return;
                            }
                            if (!Config.getBluetoothState().equals("1")) {
                                return;
                            }
                            if (!Config.checkLocation(mActivity)) {
                                return;
                            }

                            // After logging, names that DeviceShowUtil still holds from a previous
                            // addDuplicate are skipped, so dismissing a prompt suppresses it for
                            // that device.
                            LogUtil.e("FragmentHome  " + finalName);

                            // 蓝牙去重机制
                            if (deviceShowUtil != null
                                && deviceShowUtil.isDuplicate(finalName)) {
                                return;
                            }

                            // 清除可能存在的旧广告
                            if (adContent != null) {
                                // The prompt takes the screen area the ad would use, so any ad
                                // view is removed first. The prompt's clickCancel loads a new ad.
                                clearAdContent();
                            }

                            // 弹出连接弹窗
                            tipHomeDeviceDialog = new TipHomeDeviceDialog(mActivity, finalName);
                            tipHomeDeviceDialog.show();

                            // Full-width, bottom-anchored layout with a transparent background,
                            // and it cannot be dismissed by tapping outside, so the user must
                            // choose one of the listener actions.
                            Window window = tipHomeDeviceDialog.getWindow();
                            Objects.requireNonNull(window).setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                            tipHomeDeviceDialog.getWindow()
                                .setGravity(Gravity.BOTTOM);
                            tipHomeDeviceDialog.getWindow()
                                .setBackgroundDrawableResource(android.R.color.transparent);
                            tipHomeDeviceDialog.setCanceledOnTouchOutside(false);

                            // Cancel reloads the ad and records the name as already prompted. Left
                            // sends NAX_A8 names to the Wi-Fi hotspot scan with no bean, and all
                            // other names to WiFiDirectActivity. The middle button always opens
                            // WiFiDirectActivity, and right opens SearchDevicesActivity with
                            // search type 1.
                            tipHomeDeviceDialog.setListener(new TipHomeDeviceDialog.ITipDialogListener() {
                                @Override
                                public void clickCancel() {
                                    // 关闭弹窗后加载广告，并记录已提示的设备
                                    initNativeExpressAD();
                                    if (deviceShowUtil != null) {
                                        deviceShowUtil.addDuplicate(finalName);
                                    }
                                }

                                @SuppressLint("MissingPermission")
                                @Override
                                public void clickLeft() {
                                    if (finalName.startsWith("NAX_A8")) {
                                        searchDeviceModel(null);
                                    } else {
                                        searchRotate();
                                    }
                                }

                                @Override
                                public void clickMin() {
                                    searchRotate();
                                }

                                @Override
                                public void clickRight() {
                                    searchDevice(1);
                                }
                            });
                        }
                    });
                }
            } catch (Exception e) {
                // ignore
            }
        }
    };

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_new_main;
    }

    /**
     * Binds the home views, shows the cached or newly loaded ad, requests the device list and the
     * server configuration. presenter and pointsPresenter are created in initListener, and upData
     * does nothing while presenter is still null.
     */
    @Override
    public void initData() {
        signinIconGifHomeIV = findView(R.id.signinIconGifHome);
        versionTitleTV = findView(R.id.version_title);
        noDeviceRL = findView(R.id.no_device);
        deviceListRL = findView(R.id.device_list);
        deviceListVP = findView(R.id.deviceListVP);
        swipeRefreshLayout = findView(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(
            0xFF236EFF,
            0xFFD81B60,
            0xFF008577
        );
        adContent = findView(R.id.adContent);
        tv_main_press = findView(R.id.tv_main_press);
        tv_main_press.setOnClickListener(this);
        tv_ad_gone = findView(R.id.tv_ad_gone);
        tv_ad_gone.setOnClickListener(this);
        tv_ad_gone.setVisibility(View.GONE);
        rl_main_location = findView(R.id.rl_main_location);
        rl_main_location.setVisibility(View.GONE);
        iv_main_vector = findView(R.id.iv_main_vector);
        tv_main_tittle = findView(R.id.tv_main_tittle);
        tv_main_text = findView(R.id.tv_main_text);

        initNativeExpressAD();
        findView(R.id.menu_option).setOnClickListener(this);

        btn_user_guide = findView(R.id.btn_user_guide);
        btn_user_guide.setOnClickListener(this);
        findView(R.id.signinIconHomeLayout).setOnClickListener(this);
        signinIconHome = findView(R.id.signinIconHome);
        // The session token is read once here under the key "tocket". A successful login or
        // register response (request codes 0 and 1) reads it again.
        token = SharedPreUtil.getString("tocket", "");
        setColorBar(R.color.light_gray2);

        // 使用 Glide 加载 GIF
        Glide
            .with(this)
            .asGif()
            .load(R.drawable.nax_home_sign_hand)
            .into(signinIconGifHomeIV);

        versionTitleTV.setText("Version " + SystemUtil.getVersionName(mActivity));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                upData();

            }
        });
        // First list request, answered as request 101. initLocation(0) shows the location hint
        // when location permission is missing, without loading an ad.
        upData();
        initLocation(0);

        // Language codes containing "zh_" get the alternative sign-in icon, and all other
        // languages keep the layout's default.
        String lanauage = SharedPreUtil.getString("Language", "en");
        if (lanauage != null && lanauage.contains("zh_")) {
            signinIconHome.setImageResource(R.mipmap.signin);
        }
        // The user-guide button is shown only for the "unChina" package type, and response 357 can
        // hide or show it again based on keyVideoOpen.
        if(getString(R.string.current_package_type).equals("unChina")){
            btn_user_guide.setVisibility(View.VISIBLE);
        }
        pointsPresenter.getSerConf("");
        if (pointsPresenter != null) {
            // Requests for the ad-hiding batch list and the ad refresh interval. Their responses
            // arrive in onHttpSuccess.
            pointsPresenter.getUnShowAdBatch(Config.getToken());
            pointsPresenter.getRefreshDate(Config.getToken());
        }
    }

    /**
     * Registers the shared activity-result launcher and creates the presenters and helpers. The
     * Activity Result API needs the launcher registered before the fragment is started, and each
     * screen launched through it shares the callback below.
     */
    @Override
    public void initListener() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // When the result comes from a player screen, type 1 banner taps are blocked
                    // for 2 s. Any RESULT_OK from any launched screen reloads the device list.
                    if (enteringLive) {
                        enteringLive = false;
                        liveReturnBlockUntil = System.currentTimeMillis()
                            + 2000L;
                    }
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        upData();
                    }
                }
            }
        );
        // Each presenter reports back through this fragment's onHttpSuccess and onHttpError, and
        // the request code tells the responses apart.
        presenter = new DevicePresenter(this);
        settingPresenter = new SettingPresenter(this);
        pointsPresenter = new PointsPresenter(this);

        if (syrerixSdkUtil == null) {
            syrerixSdkUtil = new SyrerixSdkUtil();
        }

        if (naxWiFiUtil == null) {
            naxWiFiUtil = new NaxWiFiUtil();
        }

        // Created once, with the argument 30L given to DeviceShow. It keeps the names of BLE
        // devices whose prompt was dismissed.
        if (deviceShowUtil == null) {
            deviceShowUtil = new DeviceShowUtil();
            deviceShowUtil.DeviceShow(30L);
        }
    }

    @Override
    public void initView() {

        // The registration is guarded because EventBus throws if the same subscriber registers
        // twice, for example when the view is created again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        tv_distribution_network = findView(R.id.tv_distribution_network);
        tv_distribution_network.setOnClickListener(this);
        findView(R.id.iv_add_device).setOnClickListener(this);
    }

    /**
     * 初始化banner
     */
    private void initBanner(List<DeviceListBean.DeviceDataBean> beans, int type) {
        // Stores the list, resets both ad-hiding flags to "1", then for each device saves it to
        // the database, sets a hiding flag when its batch is listed or it uses webrtc, and keeps
        // the first non-empty ad channel id. It then clears or loads the ad, sorts by bind time
        // and redraws. Type 0 (server refresh) may load an ad, and type 1 (local status change)
        // never does.
        deviceList = beans;
        // The flags are reset on every call, so ads stay hidden only while a matching device is
        // still in the list.
        SharedPreUtil.saveString(mActivity, "adpUnShowState","1");
        SharedPreUtil.saveString(mActivity, "adpUnShowWebrtc","1");
        // A null or empty list only switches to the no-device layout, which skips the database
        // writes, the ad decision, the sort and setActiveBind.
        if (beans == null || beans.size() == 0) {
            upMainThreadBanner(beans);
            return;
        }

        // Ad-hiding batch list cached from the 264 response. If nothing is cached, the previous
        // in-memory list stays in use.
        DeviceUnShowAdBean beanAd = SharedPreUtil.getUnShowAdSource(mActivity);
        if (beanAd != null && !beanAd.getData().isEmpty()) {
            unShowAdBeans = beanAd.getData();
        }

        try {
            boolean isNative = true;
            boolean buttonGone = false;
            for (DeviceListBean.DeviceDataBean bean : beans) {
                MyDbHelper.insertOrUpdateIpc(bean);

                // ==================== ad判断隐藏 ====================
                if (unShowAdBeans != null && !unShowAdBeans.isEmpty() && unShowAdBeans.contains(bean.getDevicesBatch())) {
                    SharedPreUtil.saveString(mActivity, "adpUnShowState", "0");
                    buttonGone = true;
                }

                // isNative flips to false after the first match, so only the first device with a
                // channel id updates the stored ad unit key.
                if (bean.getAdChannelId() != null && !bean.getAdChannelId().isEmpty() && isNative) {
                    SharedPreUtil.saveString(mActivity, "adp-unit-5462558408", bean.getAdChannelId());
                    isNative = false;
                }

                if (isWebrtc(bean)) {
                    SharedPreUtil.saveString(mActivity, "adpUnShowWebrtc", "0");
                    buttonGone = true;
                }

            }
            // Example: if the list holds one webrtc device, buttonGone becomes true, so the ad
            // container is emptied and the cached ad is dropped. Because adpUnShowWebrtc is now
            // "0", initNativeExpressAD will not load another ad either.
            if (Config.getUnShowAdpState(mActivity).equals("0") || buttonGone) {
                mActivity.runOnUiThread(() -> {
                    if (adContent != null) {
                        clearAdContent();
                    }
                    tv_ad_gone.setVisibility(View.GONE);
                    feedAdView = null;
                    isAdView =false;
                });
            }else if (tipHomeDeviceDialog == null || !tipHomeDeviceDialog.isShowing()) {
                if (type ==0){
                    initNativeExpressAD();
                }
            }
            // Sorts in place by bindTime string, newest first. deviceList refers to the same list,
            // so it shares this order.
            beans.sort(new Comparator<DeviceListBean.DeviceDataBean>() {
                @Override
                public int compare(DeviceListBean.DeviceDataBean d1, DeviceListBean.DeviceDataBean d2) {
                    return d2.getBindTime().compareTo(d1.getBindTime()); // 按绑定时间降序排序
                }
            });
        } catch (Exception ignored) {}

        // Runs even when the loop above threw, because the catch swallows the exception, so the
        // banner is always redrawn.
        upMainThreadBanner(beans);
        // Auto-paging is stopped right after the banner is rebuilt, so pages change only on
        // swipes.
        deviceListVP.stopTimer();

        // 记录活动解锁状态
        setActiveBind();
    }

    /**
     * 主线程刷新设备 banner
     */
    private void upMainThreadBanner(List<DeviceListBean.DeviceDataBean> list) {
        // Rebuilds the banner pages on the UI thread and wires tap and page-selected handlers. It
        // does nothing once the activity is finishing or destroyed, because posting view work then
        // would touch detached views.
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
            return;
        }
        mActivity.runOnUiThread(() -> {
            if (list == null || list.isEmpty()) {
                noDeviceRL.setVisibility(View.VISIBLE);
                deviceListRL.setVisibility(View.GONE);
                return;
            }
            noDeviceRL.setVisibility(View.GONE);
            deviceListRL.setVisibility(View.VISIBLE);
            // Focus is cleared before the old pages are removed, so a focused child is not
            // detached while it still holds focus.
            clearFocusBeforeDetach(deviceListVP);
            deviceListVP.removeAllViews();
            deviceListVP
                .initBanner(list, false)
                .addRoundCorners(0)
                .addPoint(UIUtils.dip2px(mActivity, 2.0F))
                .addPageMargin(0, 0)
                .addStartTimer(15000000)
                .finishConfig()
                .addBannerListener(new BannerViewPager.OnClickBannerListener() {
                    @Override
                    public void onBannerClick(DeviceListBean.DeviceDataBean bean, int type) {
                        // The banner reports which control was tapped as an integer type, and each
                        // case below guards against double taps with its own key in
                        // Config.notDoubleClick.
                        switch (type) {
                            case 1:
                                // Live view is refused during the 2 s return block, on a double
                                // tap, or while a session is already starting. A remark whose
                                // sysPowerRun is "0" shows a powered-off toast instead of starting
                                // a request.
                                if (System.currentTimeMillis() >= liveReturnBlockUntil
                                    && Config.notDoubleClick("play") && !isPlay) {
                                    DeviceRemarkBean remark = parseDeviceRemark(bean.getRemark());
                                    if (remark != null && "0".equals(remark.getSysPowerRun())) {
                                        showToast(getString(R.string.NAX_text_156));
                                        return;
                                    }
                                    beginLiveRequest(bean);
                                }
                                break;
                            case 9:
                                // Only the device manager may share. Other users get an
                                // informational dialog.
                                String userId = SharedPreUtil.getString(mActivity, "userid", "");
                                if (!Objects.equals(bean.getDevicesManageId(), userId)) {
                                    new AlertDialog.Builder(mActivity)
                                        .setMessage(getString(R.string.Nax_text_419))
                                        .setPositiveButton(getString(R.string.confirm), null)
                                        .show();
                                    return;
                                }
                                start(mActivity, bean);
                                break;
                            case 2:
                                if (Config.notDoubleClick("setting")) {
                                    if (!isVisible) {
                                        return;
                                    }
                                    Intent intent = new Intent(mActivity, SettingsActivity.class);
                                    intent.putExtra("deviceBean", bean);
                                    launcher.launch(intent);
                                }
                                break;
                            case 3:
                                if (Config.notDoubleClick("cloud")) {
                                    // Cloud storage applies only to the monitor2 type. The answer
                                    // returns as request 227, and cloudRecordEntry set to false
                                    // routes it to the storage or purchase screen.
                                    if (bean.getDevicesType().equals("monitor2")) {
                                        cloudRecordEntry = false;
                                        cloudBean = bean;
                                        showLoading();
                                        settingPresenter.getDevServiceDays(Config.getToken(), bean.getDevicesCode());
                                    } else {
                                        showToast(getString(R.string.index_devStore));
                                    }
                                }
                                break;
                            case 10:
                                if (Config.notDoubleClick("cloudRecord")) {
                                    // Codes starting with "62" get the not-supported toast here.
                                    // Others go through request 227 with cloudRecordEntry set to
                                    // true, which routes to the recordings or purchase screen.
                                    if (isDualCameraDevice(bean)) {
                                        showToast(getString(R.string.index_devStore));
                                    } else {
                                        cloudRecordEntry = true;
                                        cloudBean = bean;
                                        showLoading();
                                        settingPresenter.getDevServiceDays(Config.getToken(), bean.getDevicesCode());
                                    }
                                }
                                break;
                            case 5:
                                if (Config.notDoubleClick("message")) {
                                    Intent intent = new Intent(getContext(), MessageActivity.class);
                                    intent.putExtra("device", bean);
                                    launcher.launch(intent);
                                }
                                break;
                            case 6:
                                if (Config.notDoubleClick("closeDevice")) {
                                    openCloseDevice(bean);
                                }
                                break;
                            case 7:
                                try {
                                    if (Config.notDoubleClick("playAp")) {
                                        // If the phone is joined to a hotspot whose SSID contains
                                        // both the device prefix and this device's code, live view
                                        // opens directly in AP mode (stage 5). Otherwise a hotspot
                                        // scan is started for this device.
                                        String ssidName = Config.getConnectWifiSsid(mActivity);
                                        if (ssidName != null && ssidName.contains("Nax_")
                                            && ssidName.contains(bean.getDevicesCode())) {
                                            play(bean, 5);
                                        } else {
                                            searchDeviceModel(bean);
                                        }
                                    }
                                } catch (Exception ignored) {}
                                break;
                            case 8:
                                if (Config.notDoubleClick("settingAp")) {
                                    // The AP confirmation dialog leads to delete, which asks for
                                    // confirmation a second time.
                                    TipApCommonDialog dialog = new TipApCommonDialog(mActivity, bean);
                                    dialog.setOnConfirmListener(() -> delete(bean));
                                    dialog.show();
                                }
                                break;
                            case 4:
                                if (Config.notDoubleClick("delete")) {
                                    delete(bean);
                                }
                                break;
                        }
                    }
                })
                .addOnPageSelected(new BannerViewPager.OnPageSelectedListener() {
                    @Override
                    public void onPageSelected(DeviceListBean.DeviceDataBean bean, int position) {
                        // Local device types (KH04, KH_04 and A7 prefixes) never move indexState
                        // or trigger a probe. Other pages become the selected index and get an
                        // online probe without a generation, unless a live session is starting.
                        if (bean != null && bean.getDevicesType() != null
                            && !bean.getDevicesType().startsWith("KH04")
                            && !bean.getDevicesType().startsWith("KH_04")
                            && !bean.getDevicesType().startsWith("A7")) {
                            indexState = position;
                            if (!isPlay) {
                                play(bean, 0);
                            }
                        }
                    }
                });
        });
    }

    /**
     * 初始化广告
     */
    private void initNativeExpressAD() {
        // Loads a feed ad only when the master ad switch, the second ad switch, the per-device
        // switch and the webrtc switch are all not "0", no ad is cached and no load is running.
        // Any value other than "0", including "1", counts as enabled.
        if (mActivity == null)
            return;
        if(Config.getAdpState(mActivity).equals("0")){ //广告最上层开关
            return;
        }
        if(Config.getAdpStateGoogle(mActivity).equals("0")){ //Google 广告开关
            return;
        }
        if(Config.getUnShowAdpState(mActivity).equals("0")){ //按设备显示隐藏
            return;
        }
        if(Config.getUnShowWebrtc(mActivity).equals("0")){ //按WebRtc显示隐藏
            return;
        }
        // A cached ad is shown by openAd through upAd or onStart, not by loading a new one.
        if (feedAdView != null) { //广告存在系统不重新请求
            return;
        }
        if (isAdView) { //广告请求中，避免重复请求造成广告存在当前生命周期未显示
           return;
        }
        isAdView = true;
        Log.e("-----------------","请求广告");
        mADManager = new ADPFeedAd(mActivity, "YOUR_ADP_UNIT_ID", new ADPFeedAd.AdViewListener() {
            @Override
            public void onAdLoaded(ADPFeedAdView adPFeedAdView) {
                // The ad is shown immediately only when the home tab is visible. Otherwise it is
                // kept in feedAdView until upAd or onStart can show it.
                if (isVisible && positionIndex == 0) {
                    openAd(adPFeedAdView);
                } else {
                    LogUtil.e("--------------    缓存广告");
                    feedAdView = adPFeedAdView;
                }
                isAdView = false;
            }
            @Override
            public void onAdClicked(ADPFeedAdView adPFeedAdView) {
            }
            @Override
            public void onAdOpen(ADPFeedAdView adPFeedAdView) {
            }
            @Override
            public void onAdClose(ADPFeedAdView adPFeedAdView) {
                // The container is cleared only when the closed ad view is still attached and has
                // children. Otherwise isAdView is left unchanged.
                if (adPFeedAdView!=null){
                    if (adPFeedAdView.getParent()!=null){
                        if (adPFeedAdView.getChildCount() > 0) {
                            if (adContent != null) {
                                clearAdContent();
                            }
                            if (tv_ad_gone!=null) {
                                tv_ad_gone.setVisibility(View.GONE);
                            }
                            isAdView = false;
                        }
                    }
                }

            }
            @Override
            public void onAdFailed(AdError error) {
                Log.e("---------","onAdViewFailed.....msg:" + error.getMessage());
                isAdView = false;
            }
        });
        mADManager.loadAd();
    }

    /**
     * Empties the ad container after moving focus out of it. A null container is ignored.
     */
    private void clearAdContent() {
        if (adContent == null) {
            return;
        }
        clearFocusBeforeDetach(adContent);
        adContent.removeAllViews();
    }

    /**
     * 移除子 View 前先清除焦点
     */
    private static void clearFocusBeforeDetach(ViewGroup group) {
        // Static helper used before removeAllViews. It clears the focused descendant and then the
        // group itself, and a null group is ignored.
        if (group == null) {
            return;
        }
        View focused = group.findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        group.clearFocus();
    }

    /**
     * Replaces the ad container's content with a single view and ignores null arguments.
     */
    private void showAdContent(View view) {
        if (adContent != null && view != null) {
            clearFocusBeforeDetach(adContent);
            adContent.removeAllViews();
            adContent.addView(view);
        }
    }

    /**
     * 获取IPC列表数据
     */
    public void upData() {
        // Requests the device list. The response arrives as request 101 and is handled by
        // updateDevices, or by the 101 branch of onHttpError when it fails.
        if (presenter != null) {
            presenter.getDevicesListByType("api.vendor.example",token, "");
        }
    }

    /**
     * 显示广告或隐藏
     */
    public void upAd() {
        // The cached ad is shown only while BaseActivity.activityCount is at most 1 and the home
        // tab is selected.
        if (BaseActivity.activityCount <= 1) {
            if (feedAdView != null && positionIndex == 0) {
                openAd(feedAdView);
            }
        }

    }

    /**
     * 打开广告
     */
    public void openAd(ADPFeedAdView view) {
        // The ad is skipped while the device prompt is showing. It is wrapped in the feed_item_ad
        // layout, and feedAdView is cleared so the same view is never attached a second time.
        if (tipHomeDeviceDialog != null && tipHomeDeviceDialog.isShowing()) {
            return;
        }
        if (adContent != null) {
            clearAdContent();
        }
        FrameLayout fl = (FrameLayout) LayoutInflater
            .from(mActivity)
            .inflate(R.layout.feed_item_ad, null);
        fl.addView(view);
        adContent.addView(fl);
        view.render();
        feedAdView = null;
        isAdView = false;
        LogUtil.e("--------------    展示广告");

    }

    /**
     * 更新设备信息
     */
    private void updateDevices(DeviceListBean beans) {
        // A missing response or a code other than 200 only shows a toast and leaves the current
        // banner unchanged.
        if (beans == null || beans.getCode() != 200) {
            ToaskUtil.show(mActivity, getString(R.string.NAX_text_155));
            return;
        }

        mActivity.runOnUiThread(() -> {
            if (beans.getData() != null && !beans.getData().isEmpty()) {
                List<DeviceListBean.DeviceDataBean> local = beans.getData();
                // Only the number of server devices is stored, not the number of local ones.
                SharedPreUtil.saveInt(mActivity, "DeviceListSize", local.size());
            }

            // Local devices are appended to the server's data list object itself, so the server
            // list and deviceList become the same merged list.
            List<DeviceListBean.DeviceDataBean> localBeans = getLocalData();
            List<DeviceListBean.DeviceDataBean> allBeans = beans.getData() != null
                ? beans.getData() : new ArrayList<>();
            if (localBeans != null)
                allBeans.addAll(localBeans);
            initBanner(allBeans,0);

            // 检查是否需要重新播放
            boolean isVisu = isPlay && pendingLiveBean != null;
            if (!isVisu) {
                isPlay = false;
            }

            // 执行播放
            if (!allBeans.isEmpty()) {
                // Example: indexState 3 with two devices resets to 0, and the first device is
                // probed.
                if (allBeans.size() <= indexState) {
                    indexState = 0;
                }

                if (!isVisu) {
                    play(allBeans.get(indexState), 0);
                }
            }
        });
    }

    /**
     * 获取IPC列表数据
     */
    public List<DeviceListBean.DeviceDataBean> getDeviceDataList() {
        // Returns the shared list instance. Callers that modify it change what the banner and the
        // event handlers see.
        return deviceList;
    }

    /**
     * 获取本地IPC列表数据
     */
    public List<DeviceListBean.DeviceDataBean> getLocalData() {
        // Returns null rather than an empty list when nothing is stored or the database read
        // throws, and callers check for null before appending.
        try {
            List<DeviceListBean.DeviceDataBean> list = MyDbHelper.getLanIpcList("5");
            if (list != null && !list.isEmpty()) {
                return list;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * 解析二维码 【核销】
     */
    private void scanWriteOff(String scanResult) {
        // Sends the scanned share code. Success arrives as request 154, and server error messages
        // are mapped to toasts in onHttpError.
        presenter.shareDevices(
            token,
            scanResult
        );
    }

    /**
     * 显示弹出窗口
     */
    private void showPopupWindow(View anchor) {
        // 1. 加载弹窗布局
        View popupView = LayoutInflater
            .from(mActivity)
            .inflate(R.layout.menu_popwindow, null);
        // 2. 创建 PopupWindow
        PopupWindow popupWindow = new PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // 3. 设置 PopupWindow 属性
        popupWindow.setOutsideTouchable(true); // 点击外部可关闭
        // The popup closes on outside taps and takes focus so the back key dismisses it. It is
        // placed under the menu anchor with a small offset.
        popupWindow.setFocusable(true); // 允许获取焦点
        popupWindow.showAsDropDown(
            anchor,
            ScreeUtils.dpToPx(10),
            ScreeUtils.dpToPx(5)
        );

        // Touches on the popup root are consumed so they cannot reach the banner underneath.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // 拦截所有触摸事件，阻止穿透
            }
        });

        popupView.findViewById(R.id.rl_add_device).setOnClickListener(view2 -> {
            openAddDevice();
            popupWindow.dismiss();
        });

        popupView.findViewById(R.id.rl_scan_qr_code).setOnClickListener(view2 -> {
            popupWindow.dismiss();
            // Without camera permission a tip dialog of type 20 appears, and its confirm button
            // opens the scanner.
            if (!PermissionsUtil.checkCameraPermission(mActivity,1)) {
                openPermission(20);
            } else {
                goToScanQrcode();
            }
        });
    }

    /***
     *  扫码
     */
    public void goToScanQrcode() {
        if (mActivity == null) {
            return;
        }

        // Started with request code 1, so the result arrives in onActivityResult with result_type
        // and result_data extras.
        Intent intent = new Intent(mActivity, ScanActivity.class);
        intent.putExtra("com.xuexiang.xqrcode.ui.KEY_CAPTURE_THEME", R.style.XQRCodeTheme_Custom);
        startActivityForResult(intent, 1);
    }

    /**
     * 显示蓝牙权限开启提示
     */
    private void openAddDevice() {
        // Type 0 means ready, 2 means the adapter is off, 1 means permission is missing. The
        // permission check runs last, so it wins: with no permission and the adapter off, type is
        // 1.
        int type = 0;
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            type = 2;
        }
        if (!Config.checkBluetooth(mActivity)) {
            type = 1;
        }
        if (type == 0) {
            searchDevice(0);
            return;
        }

        final int finalType = type;
        tipHomeCommonDialog = new TipHomeCommonDialog(mActivity, finalType + "");
        tipHomeCommonDialog.show();

        Window window = tipHomeCommonDialog.getWindow();
        Objects.requireNonNull(window)
            .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
        tipHomeCommonDialog.getWindow()
            .setBackgroundDrawableResource(android.R.color.transparent);
        tipHomeCommonDialog.setCanceledOnTouchOutside(false);

        tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
            @Override
            public void clickCancel() {
                tipHomeCommonDialog.cancel();
            }

            @Override
            public void clickRight() {
                // Type 1 requests the permission set for the API level under request code 13 and
                // shows the matching hint panel. Type 2 starts the enable-Bluetooth screen through
                // the launcher, or shows a toast when no activity can handle the intent.
                if (finalType == 1) {
                    if (!Config.checkBluetooth(mActivity)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            String[] permissions = new String[]{
                                "android.permission.BLUETOOTH_SCAN",
                                "android.permission.BLUETOOTH_CONNECT"
                            };
                            ActivityCompat.requestPermissions(mActivity, permissions, 13);
                            showVector(2);
                        } else {
                            String[] permissions = new String[]{
                                "android.permission.BLUETOOTH",
                                "android.permission.BLUETOOTH_ADMIN"
                            };
                            ActivityCompat.requestPermissions(mActivity, permissions, 13);
                            showVector(1);
                        }
                    }
                } else if (finalType == 2 && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    if (mActivity != null && intent.resolveActivity(mActivity.getPackageManager()) != null) {
                        launcher.launch(intent);
                    } else {
                        showToast(getString(R.string.ADD_noBlue));
                    }
                }
            }
        });
    }

    /**
     * 设备开关机
     */
    private void openCloseDevice(DeviceListBean.DeviceDataBean deviceBean) {
        // remarkBean is kept so event_mqttUpdateDevInfo can detect the power change. Example: a
        // remark with sysPowerRun "1" sends sysPowerRun 0 after confirmation, while "0", a missing
        // remark or an unparsable remark sends 1 immediately.
        remarkBean = parseDeviceRemark(deviceBean.getRemark());
        int sysPowerRun = remarkBean != null && "1".equals(remarkBean.getSysPowerRun()) ? 0 : 1;
        JSONObject data = new JSONObject();
        try {
            data.put("code", 227);
            data.put("sysPowerRun", sysPowerRun);
        } catch (JSONException e) {
            return;
        }
        // Powering on needs no confirmation and is sent at once with command code 227.
        if (sysPowerRun == 1) {
            presenter.apiMqttSendSetting(Config.getToken(), deviceBean.getDevicesCode(), data.toString());
            return;
        }

        // 关机前确认
        tipHomeCommonDialog = new TipHomeCommonDialog(mActivity, "16");
        // Only powering off asks for confirmation, with tip dialog type 16.
        tipHomeCommonDialog.show();

        Window window = tipHomeCommonDialog.getWindow();
        Objects.requireNonNull(window)
            .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
        tipHomeCommonDialog.getWindow()
            .setBackgroundDrawableResource(android.R.color.transparent);
        tipHomeCommonDialog.setCanceledOnTouchOutside(false);
        tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
            @Override
            public void clickCancel() {
                tipHomeCommonDialog.cancel();
            }

            @Override
            public void clickRight() {
                presenter.apiMqttSendSetting(Config.getToken(), deviceBean.getDevicesCode(), data.toString());
            }
        });
    }

    /***
     * wifi列表
     */
    private void openWifiList(List<ScanResult> scanResultList) {
        // A new dialog is created on each call. Its selection comes back as event_wifi_check.
        wifiListDialog = new WifiNaxDialog(mActivity, scanResultList);
        wifiListDialog.show();
    }

    /***
     *  权限提示
     */
    private void openPermission(int type) {
        // Shared tip dialog. For type 20, confirm opens the scanner. For type 3, confirm requests
        // location under request code 14 and shows the location hint. Other types only offer
        // cancel.
        tipHomeCommonDialog = new TipHomeCommonDialog(mActivity, type + "");
        tipHomeCommonDialog.show();

        Window window = tipHomeCommonDialog.getWindow();
        Objects.requireNonNull(window)
            .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
        tipHomeCommonDialog.getWindow()
            .setBackgroundDrawableResource(android.R.color.transparent);
        tipHomeCommonDialog.setCanceledOnTouchOutside(false);
        tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
            @Override
            public void clickCancel() {
                tipHomeCommonDialog.cancel();
            }

            @Override
            public void clickRight() {
                if (type == 20) {
                    goToScanQrcode();
                } else if (type == 3) {
                    String[] permissions = new String[]{
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION"
                    };
                    ActivityCompat.requestPermissions(mActivity, permissions, 14);
                    showVector(0);
                }
            }
        });

    }

    /***
     *  删除
     */
    private void delete(DeviceListBean.DeviceDataBean bean) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.setTing_Remove));
        builder.setMessage(getResources().getString(R.string.setTing_confirmRemove));
        // The positive button is labeled cancel and does nothing. The negative button, labeled
        // confirm, performs the removal.
        builder.setPositiveButton(getResources().getString(R.string.cancel),
            (dialogInterface, i) -> {
            });
        builder.setNegativeButton(
            getResources().getString(R.string.confirm),
            (dialogInterface, i) -> {
                // The device is first removed locally and its hotspot disconnected. Local types
                // then just reload the list, while server devices are unbound.
                MyDbHelper.delIpcByid(bean.getDevicesCode());
                naxWiFiUtil.disconnectWifi(mActivity, "Nax_" + bean.getDevicesCode());
                if (bean.getDevicesType().startsWith("KH04") || bean.getDevicesType().startsWith("KH_04") || bean.getDevicesType().startsWith("A7") ) {
                    upData();
                }else {
                    try {
                        // 判断是否是管理员
                        String manageId = Config.getUserid();
                        // Only the manager sends the unbinding command (code 222) to the device.
                        // Every user then calls unbindDevices, whose 102 response reloads the
                        // list.
                        if (manageId.equals(bean.getDevicesManageId())) {
                            JSONObject data = new JSONObject();
                            try {
                                data.put("code", 222);
                                data.put("unbinding", 0);
                            } catch (JSONException e) {
                                return;
                            }
                            presenter.apiMqttSendSetting(
                                Config.getToken(),
                                bean.getDevicesCode(),
                                data.toString()
                            );
                        }
                    } catch (Exception e) {
                    }
                    presenter.unbindDevices(
                        token,
                        bean.getId()
                    );
                }
            }
        );
        Dialog dialog = builder.create();
        // 禁止点击外部关闭弹窗
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /***
     *  分享
     */
    public static void start(Activity context, DeviceListBean.DeviceDataBean deviceBean) {
        DeviceBean data = new DeviceBean();
        data.setDeviceName(deviceBean.getDevicesName());
        data.setDeviceId(deviceBean.getDevicesCode());
        data.setStatus(deviceBean.getDevicesStates());
        data.setBackgroundImage(deviceBean.getDevicesImg());
        data.setBatteryLevel(deviceBean.getBattery());
        Intent intent = new Intent();
        intent.putExtra("deviceBean", data);
        intent.setClass(context, ShareDeviceActivity.class);
        context.startActivityForResult(intent, 1);
    }

    /**
     * 播放和断开连接公共使用
     */
    public void play(DeviceListBean.DeviceDataBean bean, int what) {
        // Public entry point that uses generation 0, the path without request tracking.
        play(bean, what, 0);
    }

    private String normalizeDeviceCode(String code) {
        // Example: "  5B12 " becomes "5b12" and null becomes "". Locale.ROOT keeps lowercasing
        // independent of the device language.
        return code == null ? "" : code.trim().toLowerCase(Locale.ROOT);
    }

    private boolean sameDeviceCode(String left, String right) {
        String normalizedLeft = normalizeDeviceCode(left);
        // Two empty or null codes never match, so beans without a code are never treated as the
        // same device.
        return !normalizedLeft.isEmpty()
                && normalizedLeft.equals(normalizeDeviceCode(right));
    }

    // ==============================================================
    // 门铃/PIR 告警：去重后累加设备未读数
    // ==============================================================
    private void onDoorBellAlertEvent(WebSocketBean bean) {
        // Counts one unread alert on the matching listed device, after dropping duplicates. The
        // alert is ignored when the code cannot be resolved or the device is not in deviceList.
        if (bean == null) {
            return;
        }
        String deviceCode = resolveAlertDeviceCode(bean);
        if (TextUtils.isEmpty(deviceCode)) {
            return;
        }
        DeviceListBean.DeviceDataBean target = findDeviceByCode(deviceCode);
        if (target == null) {
            return;
        }

        // The duplicate check runs only after a target device is found, so alerts for unknown
        // devices do not take up dedup slots.
        long now = System.currentTimeMillis();
        if (isDuplicateDoorBellAlert(
            buildDoorBellAlertKey(bean, deviceCode),
            now
        )) {
            return;
        }

        // A missing counter is created and attached to the bean, so later alerts add to the same
        // object.
        DeviceListBean.DeviceDataBean.ReadNumBean readNum =
                target.getUnReadNum();
        if (readNum == null) {
            readNum = new DeviceListBean.DeviceDataBean.ReadNumBean();
            target.setUnReadNum(readNum);
        }
        // Increments happen while the count is at most 99. Example: 99 becomes 100, and after that
        // the count stays at 100.
        if (readNum.getAlert() > 99) {
            return;
        }
        readNum.setAlert(readNum.getAlert() + 1);

        // When visible, the banner is redrawn now. Otherwise the dirty flag defers the redraw to
        // onResume or onHiddenChanged.
        if (isVisible && deviceListVP != null) {
            refreshDeviceBanner();
        } else {
            doorBellBadgeDirty = true;
        }
    }

    /**
     * Uses the top-level code and falls back to the nested data code when the top-level one is
     * empty. The result is normalized, so comparisons ignore case and spaces.
     */
    private String resolveAlertDeviceCode(WebSocketBean bean) {
        String deviceCode = bean.getDevicesCode();
        if ((deviceCode == null || deviceCode.isEmpty())
                && bean.getData() != null) {
            deviceCode = bean.getData().getDevicesCode();
        }
        return normalizeDeviceCode(deviceCode);
    }

    /**
     * Linear search by normalized code. It returns null for an empty code, a null list or no
     * match.
     */
    private DeviceListBean.DeviceDataBean findDeviceByCode(String code) {
        if (TextUtils.isEmpty(code) || deviceList == null) {
            return null;
        }
        for (DeviceListBean.DeviceDataBean item : deviceList) {
            if (item != null && sameDeviceCode(item.getDevicesCode(), code)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Alerts that carry an id are keyed by code and id, for example "5b01#42". Otherwise the key
     * is built from the code, the move alert (or the pir alert when move is empty) and the title,
     * with nulls written as empty text.
     */
    private String buildDoorBellAlertKey(WebSocketBean bean, String deviceCode) {
        if (!TextUtils.isEmpty(bean.getId())) {
            return deviceCode + "#" + bean.getId().trim();
        }
        String pirAlert = TextUtils.isEmpty(bean.getMoveAlert())
                ? bean.getPirAlert()
                : bean.getMoveAlert();
        String title = bean.getTitle();
        return deviceCode + "#"
                + (pirAlert != null ? pirAlert.trim() : "") + "#"
                + (title != null ? title.trim() : "");
    }

    /**
     * First removes every record older than the 5 s window, then rejects a key accepted within the
     * window, otherwise records it and evicts the oldest beyond capacity. Example: accepted at 0
     * ms, dropped at 3000 ms, accepted again at 6000 ms. Rejected alerts do not move the
     * timestamp, so the window counts from the last accepted alert.
     */
    private boolean isDuplicateDoorBellAlert(String key, long now) {
        Iterator<Map.Entry<String, Long>> iterator =
                doorBellAlertRecords.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue()
                    > DOORBELL_ALERT_DEDUP_WINDOW) {
                iterator.remove();
            }
        }

        // After the pruning above, any record still present is within the window. The check here
        // repeats that bound explicitly.
        Long lastTime = doorBellAlertRecords.get(key);
        if (lastTime != null
                && now - lastTime <= DOORBELL_ALERT_DEDUP_WINDOW) {
            return true;
        }

        // Removing before putting moves the key to the end of the insertion order, so eviction
        // takes the least recently accepted keys.
        doorBellAlertRecords.remove(key);
        doorBellAlertRecords.put(key, now);
        while (doorBellAlertRecords.size()
                > DOORBELL_ALERT_DEDUP_CAPACITY) {
            Iterator<Map.Entry<String, Long>> first =
                    doorBellAlertRecords.entrySet().iterator();
            if (!first.hasNext()) {
                break;
            }
            first.next();
            first.remove();
        }
        return false;
    }

    /**
     * Redraws only when an alert arrived while hidden and there is a banner with devices to draw.
     * The flag is cleared before the redraw.
     */
    private void flushDoorBellBadge() {
        if (!doorBellBadgeDirty || deviceList == null
                || deviceList.isEmpty() || deviceListVP == null) {
            return;
        }
        doorBellBadgeDirty = false;
        refreshDeviceBanner();
    }

    private void refreshDeviceBanner() {
        // Rebuilds the banner from the current deviceList without a server request, stopping
        // auto-paging first so the rebuild starts from a stopped timer.
        if (deviceList == null || deviceList.isEmpty() || deviceListVP == null) {
            return;
        }
        deviceListVP.stopTimer();
        upMainThreadBanner(deviceList);
    }

    /**
     * 更新设备备注中的充电状态，有变化时返回 true
     */
    private boolean updateBatteryCharging(DeviceListBean.DeviceDataBean bean, String batteryCharing) {
        // Writes the charging value into the remark JSON and keeps its other keys. It returns true
        // only when the value changed. An empty input, a null bean or an unparsable remark returns
        // false.
        if (bean == null || TextUtils.isEmpty(batteryCharing)) {
            return false;
        }
        try {
            JSONObject remark = TextUtils.isEmpty(bean.getRemark())
                    ? new JSONObject()
                    : new JSONObject(bean.getRemark());
            // optString with a null fallback returns null when the key is absent, so a first
            // report always counts as a change.
            if (TextUtils.equals(remark.optString("batteryCharing", null), batteryCharing)) {
                return false;
            }
            remark.put("batteryCharing", batteryCharing);
            bean.setRemark(remark.toString());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * A device counts as webrtc when its own field or the liveStrInterType in its remark equals
     * "webrtc". A null bean returns false.
     */
    public boolean isWebrtc(DeviceListBean.DeviceDataBean bean) {
        if (bean != null && "webrtc".equals(
                bean.getLiveStrInterType())) {
            return true;
        }
        DeviceRemarkBean remark = parseDeviceRemark(
                bean == null ? null : bean.getRemark());
        return remark != null && "webrtc".equals(
                remark.getLiveStrInterType());
    }

    /**
     * Returns null for an empty or unparsable remark. Callers treat null as having no remark
     * values.
     */
    private DeviceRemarkBean parseDeviceRemark(String remark) {
        if (TextUtils.isEmpty(remark)) {
            return null;
        }
        try {
            return new Gson().fromJson(remark, DeviceRemarkBean.class);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }
    /**
     * The trimmed viseCam value must equal "200", read from the field first and then from the
     * remark.
     */
    public boolean isViseCam(DeviceListBean.DeviceDataBean bean) {
        if (bean != null && bean.getViseCam() != null
            && "200".equals(
            bean.getViseCam().trim())) {
            return true;
        }
        DeviceRemarkBean remark = parseDeviceRemark(
            bean == null ? null : bean.getRemark());
        return remark != null && remark.getViseCam() != null
            && "200".equals(
            remark.getViseCam().trim());
    }
    /**
     * 播放和断开连接公共使用
     * requestGeneration==0 时使用既有逻辑；非 0 时仅当仍是当前在途请求/页面未切走才执行。
     */
    private void play(DeviceListBean.DeviceDataBean bean, int what, int requestGeneration) {
        // A null bean ends a tracked session as offline, but only when its generation is still
        // current.
        if (bean == null) {
            if (requestGeneration != 0 && requestGeneration == liveRequestGeneration) {
                failLiveRequest(requestGeneration, getString(R.string.native_devOffline));
            }
            return;
        }
        // mDeviceBean always holds the device last passed to play. Untracked follow-ups, the 203
        // response and the info push use it.
        mDeviceBean = bean;
        switch (what) {
            // Stage 0 probes online state. Stage 1 marks the device online and asks to watch.
            // Stages 2 and 6 open the player once microphone permission is granted. Stage 5 opens
            // the player in AP mode, and any other stage marks the device offline.
            case 0:
                // Runs for every probe, but only queries monitor2 devices within 7 days of
                // install.
                getCloudState(bean);
                // 判断是否为在线
                if (requestGeneration != 0) {
                    // The loading dialog is shown only for tracked requests. If the user dismisses
                    // it, onLoadingDismissedByUser ends the session.
                    showLoading();
                }
                String devId = bean.getDevicesCode();
                if (TextUtils.isEmpty(devId)) {
                    if (requestGeneration != 0) {
                        failLiveRequest(requestGeneration,
                            getString(R.string.native_devOffline));
                    }
                    return;
                }
                String normalizedDevId = normalizeDeviceCode(devId);
                // Codes with these prefixes are probed with presenter.apiMqttIsOnLine and answered
                // as request 115. Other devices are probed over HTTP when they have a UDP server
                // entry, and are marked offline otherwise.
                if (normalizedDevId.startsWith("56")
                    || normalizedDevId.startsWith("5b")
                    || normalizedDevId.startsWith("5c")
                    || normalizedDevId.startsWith("60")
                    || normalizedDevId.startsWith("62")) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("code", 249);
                    } catch (JSONException e) {
                        if (requestGeneration != 0) {
                            failLiveRequest(requestGeneration,
                                getString(R.string.native_devOffline));
                        }
                        return;
                    }
                    // The tracked variant passes the generation, so the answer's Message.what
                    // carries it back for the staleness check in onHttpSuccess.
                    if (requestGeneration != 0) {
                        presenter.apiMqttIsOnLine(
                            token,
                            devId,
                            String.valueOf(data),
                            requestGeneration
                        );
                    } else {
                        presenter.apiMqttIsOnLine(
                            token,
                            devId,
                            String.valueOf(data)
                        );
                    }
                } else {
                    if (bean.getServerType() != null
                        && bean.getServerType().equals("udp")
                        && bean.getServerInfo() != null
                        && bean.getServerInfo().getHost() != null) {
                        // The URL is built from the server entry's host and manage port. Example:
                        // data "1" counts as online and "0" as offline. Any data text that
                        // contains the character 1 counts as online.
                        String url = "http://" + bean.getServerInfo().getHost() + ":"
                            + bean.getServerInfo().getManagePort() + "/api/isOnline?id=" + devId;
                        OkHttp3Manager.getInstance().GET(
                            url,
                            null,
                            token,
                            200,
                            new OkHttp3Manager.OnHttpCallback() {
                                @Override
                                public void onSuccess(int requestCode, Object response) {
                                    CommonBean bean = (CommonBean) response;
                                    // The response message echoes the device id. When it is empty,
                                    // the id from the request is used.
                                    String getDevId = (bean != null
                                        && !TextUtils.isEmpty(bean.getMessage()))
                                        ? bean.getMessage()
                                        : devId;
                                    // 判断是否在线
                                    if (bean != null && bean.getData() != null
                                        && bean.getData()
                                        .toString()
                                        .contains("1")) {
                                        // The tracked path goes through upDevBean, which finds the
                                        // bean again and continues with stage 1 on the UI thread.
                                        // The untracked path only marks the device online.
                                        if (requestGeneration != 0) {
                                            upDevBean(getDevId, 1,
                                                requestGeneration);
                                        } else {
                                            upDataOnline(getDevId, "1");
                                        }
                                    } else {
                                        // The device is always marked offline. The session fails
                                        // only if this response still belongs to the current,
                                        // visible request.
                                        upDataOnline(getDevId, "0");
                                        if (requestGeneration != 0
                                            && isCurrentLiveRequest(requestGeneration,
                                            devId)) {
                                            failLiveRequest(requestGeneration,
                                                getString(R.string.native_devOffline));
                                        }
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    // A transport error is treated the same as an offline answer.
                                    upDataOnline(devId, "0");
                                    if (requestGeneration != 0
                                        && isCurrentLiveRequest(requestGeneration, devId)) {
                                        failLiveRequest(requestGeneration,
                                            getString(R.string.native_devOffline));
                                    }
                                }

                                @Override
                                public void onProgress(int progress) {
                                }
                            }
                        );
                    } else {
                        upDataOnline(devId, "0");
                        if (requestGeneration != 0 && isCurrentLiveRequest(requestGeneration, devId)) {
                            failLiveRequest(requestGeneration,
                                getString(R.string.native_devOffline));
                        }
                    }
                }
                break;
            case 1:
                // The device is marked online first. The untracked path asks to watch only if
                // isPlay is already set, and the tracked path stops silently when the request is
                // no longer current. The answer arrives as request 106.
                upDataOnline(bean.getDevicesCode(), "1");
                if (requestGeneration == 0) {
                    if (isPlay) {
                        presenter.apiServerWatching(
                            token,
                            "",
                            bean.getDevicesCode()
                        );
                    }
                } else {
                    if (!isCurrentLiveRequest(requestGeneration, bean.getDevicesCode())) {
                        return;
                    }
                    presenter.apiServerWatching(
                        token,
                        "",
                        bean.getDevicesCode(),
                        requestGeneration
                    );
                }
                break;
            case 2:
                if (requestGeneration != 0 && !isCurrentLiveRequest(requestGeneration, bean.getDevicesCode())) {
                    return;
                }
                // Without microphone permission, request code 12 is raised and
                // onRequestPermissionsResult resumes at stage 6 with the pending or last bean.
                if (ContextCompat.checkSelfPermission(
                    mActivity,
                    Manifest.permission.RECORD_AUDIO
                )
                    != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                    ActivityCompat
                        .requestPermissions(
                            mActivity,
                            permissions,
                            12
                        );
                } else {
                    // When the fragment is hidden, a tracked session ends without a toast.
                    if (!isVisible) {
                        if (requestGeneration != 0) {
                            failLiveRequest(requestGeneration, null);
                        }
                        return;
                    }
                    if (!isPlay) {
                        return;
                    }
                    // The untracked path clears isPlay itself and opens the player. The tracked
                    // path lets openLiveActivity clear the session state first.
                    if (requestGeneration == 0) {
                        isPlay = false;
                        toUdp(bean, false);
                    } else {
                        openLiveActivity(bean, false, requestGeneration);
                    }
                }
                break;
            // AP mode has no generation or isPlay check. It only needs microphone permission and
            // visibility before opening the player with apMode true.
            case 5:
                if (ContextCompat.checkSelfPermission(
                    mActivity,
                    Manifest.permission.RECORD_AUDIO
                )
                    != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                    ActivityCompat
                        .requestPermissions(
                            mActivity,
                            permissions,
                            12
                        );
                } else {
                    if (!isVisible) {
                        return;
                    }
                    toUdp(bean, true);
                }
                break;
            // Same as stage 2 but with no visibility check. It is reached after a permission
            // grant, when the fragment may be briefly covered by the permission screen.
            case 6:
                if (requestGeneration != 0 && !isCurrentLiveRequest(requestGeneration, bean.getDevicesCode())) {
                    return;
                }
                if (ContextCompat.checkSelfPermission(
                    mActivity,
                    Manifest.permission.RECORD_AUDIO
                )
                    != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                    ActivityCompat
                        .requestPermissions(
                            mActivity,
                            permissions,
                            12
                        );
                } else {
                    if (!isPlay) {
                        return;
                    }
                    if (requestGeneration == 0) {
                        isPlay = false;
                        toUdp(bean, false);
                    } else {
                        openLiveActivity(bean, false, requestGeneration);
                    }
                }
                break;
            // Any other stage, such as 3 after a failed 104 answer, marks the device offline and
            // ends a current tracked session.
            default:
                upDataOnline(bean.getDevicesCode(), "0");
                if (requestGeneration != 0 && isCurrentLiveRequest(requestGeneration, bean.getDevicesCode())) {
                    failLiveRequest(requestGeneration,
                        getString(R.string.native_devOffline));
                }
                break;
        }
    }
    /**
     * Called when the host screen becomes visible again. It restarts discovery if the phone is on
     * a device hotspot that matches no listed device and no discovery is running.
     */
    public void onHostVisible() {
        if (!isVisible || wifiSnapshot == null || !wifiSnapshot.nax
                || apDiscoveryInFlight
                || apSsidListsDevice(wifiSnapshot.ssid)) {
            return;
        }
        beginApDiscovery(wifiSnapshot.ssid);
    }

    /**
     * The in-flight flag and SSID are set before starting, so events arriving meanwhile see
     * discovery as running. The result comes back as event_device_found.
     */
    private void beginApDiscovery(String ssid) {
        if (syrerixSdkUtil == null) {
            return;
        }
        apDiscoveryInFlight = true;
        apDiscoverySsid = ssid == null ? "" : ssid;
        syrerixSdkUtil.startDiscovery(SyrerixRtcEngine.apGatewayHost, SyrerixRtcEngine.apGatewayPort);
    }

    /**
     * Resets discovery state and cancels a pending retry. It is called when Wi-Fi is lost or a
     * confirmed non-device network is joined.
     */
    private void clearApDiscovery() {
        apDiscoveryInFlight = false;
        apDiscoverySsid = "";
        apDiscoveryHandler.removeCallbacks(apDiscoveryRetry);
    }

    /**
     * Substring match: an SSID containing any listed device code means that device is already
     * known. An empty SSID or an empty list returns false.
     */
    private boolean apSsidListsDevice(String ssid) {
        if (ssid == null || ssid.isEmpty() || deviceList == null
                || deviceList.isEmpty()) {
            return false;
        }
        for (int i = 0; i < deviceList.size(); i++) {
            DeviceListBean.DeviceDataBean item = deviceList.get(i);
            String code = item == null ? null : item.getDevicesCode();
            if (code != null && !code.isEmpty() && ssid.contains(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tracked presenter responses carry the generation in Message.what. A null message maps to 0,
     * the untracked value.
     */
    private int getRequestGeneration(Message msg) {
        return msg == null ? 0 : msg.what;
    }

    /**
     * The device code of a tracked request travels in the message data bundle under
     * "request_device_code", and defaults to "".
     */
    private String getRequestDeviceCode(Message msg) {
        return msg == null ? "" : msg.getData().getString("request_device_code", "");
    }

    /**
     * Continues a tracked chain on the UI thread after an off-thread callback. It finds the bean
     * by normalized code, falls back to pendingLiveBean while the request is current, and
     * otherwise ends the session as offline.
     */
    private void upDevBean(String devId, int what, int requestGeneration) {
        if (mActivity == null || mActivity.isDestroyed() || mActivity.isFinishing()) {
            return;
        }
        mActivity.runOnUiThread(() -> {
            DeviceListBean.DeviceDataBean dev = null;
            if (!TextUtils.isEmpty(devId) && deviceList != null
                    && !deviceList.isEmpty()) {
                try {
                    for (DeviceListBean.DeviceDataBean item : deviceList) {
                        if (sameDeviceCode(
                                item == null ? null : item.getDevicesCode(),
                                devId)) {
                            dev = item;
                            break;
                        }
                    }
                } catch (Exception ignored) {}
            }

            if (dev == null && requestGeneration != 0
                    && isCurrentLiveRequest(requestGeneration, devId)) {
                dev = pendingLiveBean;
            }

            if (dev == null) {
                if (requestGeneration != 0 && isCurrentLiveRequest(requestGeneration, devId)) {
                    failLiveRequest(requestGeneration,
                        getString(R.string.native_devOffline));
                }
                return;
            }

            play(dev, what, requestGeneration);
        });
    }

    public void start(ScanResult bean) {
        try {
            String name = bean.SSID;
            if (name == null || name.isEmpty()) {
                return;
            }
            // The scan entry is saved to the database, so scan() can rebuild it later when a fresh
            // scan finds nothing.
            WifiScanBean wifi = new WifiScanBean();
            wifi.setSsid(bean.SSID);
            wifi.setBSSID(bean.BSSID);
            wifi.setLevel(bean.level);
            wifi.setFrequency(bean.frequency);
            wifi.setCapabilities(bean.capabilities);
            MyDbHelper.insertOrUpdateWiFi(wifi);
        } catch (Exception ignored) {}

        // One password dialog is reused. The confirm listener is replaced on every call, so it
        // always connects to the latest scan entry, and an already showing dialog is not shown
        // again.
        if (passInputDialog == null) {
            passInputDialog = new TipApPassInputDialog(mActivity);
        }

        passInputDialog.setOnConfirmListener(password -> {
            boolean isOk = naxWiFiUtil.connectWifiX(mActivity, bean, password);
            if (!isOk) {
                ToaskUtil.show(
                    mActivity,
                    getString(R.string.addDevice_blueDevice_iosConnectingWifiErrorTips)
                );
            }
        });

        if (passInputDialog.isShowing()) {
            return;
        }
        passInputDialog.show();
    }

    /**
     * 获取云存储状态
     */
    private void getCloudState(DeviceListBean.DeviceDataBean bean) {
        // Only monitor2 devices are queried, and only while a claim record with installAppTime
        // exists. Missing or malformed records end silently through the catch.
        if (!bean.getDevicesType().equals("monitor2")) {
            return;
        }
        try {
            String cl = SharedPreUtil.getString(mActivity, "SP_ACTIVE_CLAIM_STATUS", "");
            if (TextUtils.isEmpty(cl)) {
                return;
            }
            JSONObject jsonObject = new JSONObject(cl);
            long installAppTime = jsonObject.getLong("installAppTime");
            // 604800000 ms is 7 × 24 × 3600 × 1000, so queries stop 7 days after installAppTime.
            // The answer arrives as request 203.
            long cd = System.currentTimeMillis() - installAppTime;
            // 安装 7 天内才查询
            if (cd >= 604800000L) {
                return;
            }
            settingPresenter.getDevCloudStorage("api.vendor.example", bean.getDevicesCode());
        } catch (Exception ignored) {}
    }

    /**
     * 记录已绑定设备
     */
    private void setActiveBind() {
        // Updates the claim record only when it exists and isBindDevice is false, adding the bind
        // time. An empty record fails JSON parsing and is ignored.
        try {
            String cl = SharedPreUtil.getString(mActivity, "SP_ACTIVE_CLAIM_STATUS", "");
            JSONObject jsonObject = new JSONObject(cl);
            if (!jsonObject.getBoolean("isBindDevice")) {
                jsonObject.put("isBindDevice", true);
                jsonObject.put("bindDeviceTime", System.currentTimeMillis());
                SharedPreUtil.saveString(mActivity, "SP_ACTIVE_CLAIM_STATUS", jsonObject.toString());
            }
        } catch (Exception ignored) {}
    }

    private void showPasswordDialog(int requestGeneration) {
        PasswordDialog dialog = new PasswordDialog(mActivity);
        // The dialog's submit re-sends the watching request with the typed password. A tracked
        // request uses pendingLiveBean, and an untracked one uses mDeviceBean.
        dialog.setPasswordOld("123456");
        dialog.setType();
        dialog
            .getPayViewPass()
            .setRandomNumber(false)
            .setPayClickListener(new PasswordView.OnPayClickListener() {
                @Override
                public void onSubmit(String password) {
                    // A tracked submit whose request is no longer current ends the session if the
                    // generation still matches, then closes the dialog without sending.
                    DeviceListBean.DeviceDataBean bean = requestGeneration != 0
                            ? pendingLiveBean
                            : mDeviceBean;
                    if (bean == null || (requestGeneration != 0
                            && !isCurrentLiveRequest(requestGeneration,
                            bean.getDevicesCode()))) {
                        if (requestGeneration != 0
                                && requestGeneration == liveRequestGeneration) {
                            failLiveRequest(requestGeneration, null);
                        }
                        dialog.dismiss();
                        return;
                    }
                    if (requestGeneration != 0) {
                        presenter.apiServerWatching(
                            token,
                            password,
                            bean.getDevicesCode(),
                            requestGeneration
                        );
                    } else {
                        presenter.apiServerWatching(
                            token,
                            password,
                            bean.getDevicesCode()
                        );
                    }
                    dialog.dismiss();
                }

                @Override
                public void onClose() {
                    // Closing the dialog abandons a tracked session without a toast.
                    if (requestGeneration != 0) {
                        failLiveRequest(requestGeneration, null);
                    }
                    dialog.dismiss();
                }

                @Override
                public void onPassFinish(String passWord) {}
            });
    }

    /**
     * 上传设备信息
     *
     * @param status 1 在线  0 离线
     */
    public void upDataOnline(String devId, String status) {
        // Updates the state of the first device whose normalized code matches and redraws with
        // initBanner type 1, which never loads an ad. With no match, nothing changes.
        if (mActivity == null
            || mActivity.isFinishing()
            || mActivity.isDestroyed()) {
            return;
        }

        mActivity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    if (deviceList != null) {
                        for (int i = 0; i < deviceList.size(); i++) {
                            if (sameDeviceCode(
                                    deviceList.get(i).getDevicesCode(),
                                    devId)) {
                                deviceList.get(i).setDevicesStates(status);
                                initBanner(deviceList,1);
                                return;
                            }
                        }
                    }
                }
            }
        );
    }

    /**
     * 提示语描述
     */
    public void showVector(int type) {
        // Type 100 hides the hint panel. Type 0 shows the location hint, type 1 the Bluetooth
        // hint, and any other type the Bluetooth-scan hint.
        if (rl_main_location == null) {
            return;
        }
        try {
            if (type == 100) {
                rl_main_location.setVisibility(View.GONE);
            } else if (type == 0) {
                iv_main_vector.setImageResource(R.mipmap.nax_main_vector);
                tv_main_tittle.setText(R.string.permissionsTips_location);
                tv_main_text.setText(R.string.permissionsTips_locationTips);
                rl_main_location.setVisibility(View.VISIBLE);
            } else if (type == 1) {
                iv_main_vector.setImageResource(R.mipmap.nax_main_blue);
                tv_main_tittle.setText(R.string.permissionsTips_blue);
                tv_main_text.setText(R.string.permissionsTips_blueTips);
                rl_main_location.setVisibility(View.VISIBLE);
            } else {
                iv_main_vector.setImageResource(R.mipmap.nax_main_device);
                tv_main_tittle.setText(R.string.permissionsTips_blueScan);
                tv_main_text.setText(R.string.permissionsTips_blueScanTips);
                rl_main_location.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Shows the location prompt while location permission is missing. Type 1, used after the
     * location permission result, also tries to load an ad once permission exists.
     */
    public void initLocation(int type) {
        if (Config.checkLocation(mActivity)) {
            tv_main_press.setVisibility(View.GONE);
            if (type == 1) {
                initNativeExpressAD();
            }
        } else {
            tv_main_press.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All events are delivered on the main thread. An event with a null object is ignored
     * entirely, including event_device_update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("MissingPermission")
    public void EventBus (AnyEventType tongyong) {
        if (tongyong.getObj() == null) {
            return;
        }
        switch (tongyong.getCmd()) {
            case "event_device_update":
                upData();
                break;
            case "event_wifi_update":
                if (!(tongyong.getObj() instanceof WifiStateUtil.Snapshot)) {
                    break;
                }
                WifiStateUtil.Snapshot snapshot =
                        (WifiStateUtil.Snapshot) tongyong.getObj();
                // The snapshot is stored before any other check, so later retries and
                // onHostVisible use the newest Wi-Fi state.
                wifiSnapshot = snapshot;
                // Losing Wi-Fi, or a confirmed SSID that is not a device hotspot, cancels
                // discovery state and any pending retry.
                if (snapshot.wifiLost
                        || (snapshot.ssidConfirmed && !snapshot.nax)) {
                    clearApDiscovery();
                    break;
                }
                // Discovery starts once per new device hotspot that matches no listed device.
                // Example: a second event for the same SSID is skipped because apDiscoverySsid
                // already equals it.
                if (isVisible && snapshot.nax && !apDiscoveryInFlight
                        && !apSsidListsDevice(snapshot.ssid)
                        && !snapshot.ssid.equals(apDiscoverySsid)) {
                    beginApDiscovery(snapshot.ssid);
                }
                break;

            case "event_device_found" :

                // A negative msg_id reports a failed discovery. A retry is posted after 2 s only
                // while still visible on a device hotspot that matches no listed device.
                if (tongyong.msg_id < 0) {
                    apDiscoveryInFlight = false;
                    apDiscoveryHandler.removeCallbacks(apDiscoveryRetry);
                    if ((isVisible && wifiSnapshot != null && wifiSnapshot.nax)
                        &&
                            !apSsidListsDevice(wifiSnapshot.ssid)) {
                        apDiscoveryHandler.postDelayed(
                            apDiscoveryRetry, 2000L
                        );
                    }
                    return;
                }

                // Non-zero codes are ignored and leave the in-flight flag set.
                if (tongyong.code != 0) {
                    break;
                }
                apDiscoveryInFlight = false;
                apDiscoveryHandler.removeCallbacks(apDiscoveryRetry);
                // An isAPVisible value of 1 suppresses opening the AP screens, while local-type
                // devices are still added to the list.
                int isVisable = SharedPreUtil.getInt(mActivity, "isAPVisible",0);
                String devData = (String) tongyong.getObj();
                String devModel;
                String devId;
                String devName;
                try {
                    JSONObject jsonObject = new JSONObject(devData);
                    devModel = jsonObject.getString("devModel");
                    devId = jsonObject.getString("devId");
                    devName = jsonObject.getString("devName");
                } catch (JSONException e) {
                    return;
                }
                // Local types become in-memory beans with the current time as bind and create time
                // and deleteFlag "5". A device whose code already exists exactly returns early,
                // and discovery is not stopped.
                if ( devModel.startsWith("KH04") || devModel.startsWith("KH_04") || devModel.startsWith("A7")) {
                    DeviceListBean.DeviceDataBean bean = new DeviceListBean.DeviceDataBean();
                    bean.setDevicesCode(devId);
                    bean.setDevicesName(devName);
                    bean.setDevicesType(devModel);
                    bean.setId(devId);
                    bean.setBindTime(System.currentTimeMillis() + "");
                    bean.setCreateTime(System.currentTimeMillis() + "");
                    bean.setDeleteFlag("5");
                    if (deviceList == null) {
                        deviceList = new ArrayList<>();
                    }
                    for (DeviceListBean.DeviceDataBean data : deviceList) {
                        if (data.getDevicesCode().equals(bean.getDevicesCode())) {
                            return;
                        }
                    }
                    deviceList.add(bean);
                    initBanner(deviceList,1);
                } else if (devModel.startsWith("S8")) {
                    // S8 models open the rotate AP screen. Every other model first stops the BLE
                    // scan and then opens the general AP device screen. Both receive the raw JSON.
                    if (!isVisible) {
                        return;
                    }
                    if (isVisable == 1) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), ApRotateDeviceActivity.class);
                    intent.putExtra("data", devData);
                    launcher.launch(intent);
                } else {
                    if (!isVisible) {
                        return;
                    }
                    if (isVisable == 1) {
                        return;
                    }
                    closeBluetooth();
                    Intent intent = new Intent(getActivity(), ApDeviceActivity.class);
                    intent.putExtra("data", devData);
                    launcher.launch(intent);
                }
                // Reached only when none of the branches above returned early, so an early return
                // leaves discovery running.
                syrerixSdkUtil.stopDiscovery();
                break;

            case "event_wifi_check" :

                if (!isVisible) {
                    return;
                }
                WifiInfoBean wifiInfoBean = (WifiInfoBean) tongyong.getObj();

                // The user picked a network in the list dialog, so every scan entry with that SSID
                // leads to a password prompt. The list dialog is then closed.
                for (ScanResult result : scanResult) {
                    if (result.SSID.equals(wifiInfoBean.getWifiName())) {
                        start(result);
                    }
                }

                if (wifiListDialog != null && wifiListDialog.isShowing()) {
                    wifiListDialog.dismiss();
                }

                break;

            case "event_wifi_connect_success" :

                LogUtil.e("--------------    wifi" + tongyong.msg_id);
                if (!isVisible) {
                    return;
                }
                // msg_id 0 means the hotspot connection succeeded. Discovery starts at the gateway
                // host and port from SyrerixRtcEngine, and the SSID is recorded when the snapshot
                // is a device hotspot.
                if (tongyong.msg_id == 0) {
                    apDiscoveryInFlight = true;
                    if (wifiSnapshot != null && wifiSnapshot.nax) {
                        apDiscoverySsid = wifiSnapshot.ssid;
                    }
                    syrerixSdkUtil.startDiscovery(SyrerixRtcEngine.apGatewayHost, SyrerixRtcEngine.apGatewayPort);
                } else {
                    // wifi 连接失败弹出Toast
                    ToaskUtil.show(
                        mActivity,
                        getString(R.string.addDevice_blueDevice_iosConnectingWifiErrorTips)
                    );
                }
                break;
            case "event_mqttUpdateDevStatus" : // 设备状态

                // The pushed status string updates the banner. A "0" for the device of the current
                // request ends the live session as offline, even when the fragment is hidden.
                WebSocketBean webSocketBean = (WebSocketBean) tongyong.getObj();
                if (webSocketBean != null && webSocketBean.getDevice() != null) {
                    String status = "" + webSocketBean.getStatus();
                    upDataOnline(webSocketBean.getDevice(), status);
                    if ("0".equals(status)
                            && isLiveRequestIdentityCurrent(
                            liveRequestGeneration,
                            webSocketBean.getDevice())) {
                        failLiveRequest(liveRequestGeneration,
                            getString(R.string.native_devOffline));
                    }
                }

                break;

            case "event_mqttUpdateDevInfo" : // 设备详情

                WebSocketBean bean = (WebSocketBean) tongyong.getObj();
                boolean updateBoolean = false;
                boolean powerChanged = false;
                // Charging changes are written into the matching device's remark, and a change
                // triggers a redraw at the end.
                if (bean.getDevicesCode() != null
                        && bean.getBatteryCharing() != null) {
                    DeviceListBean.DeviceDataBean target =
                            findDeviceByCode(bean.getDevicesCode());
                    updateBoolean = updateBatteryCharging(
                            target, bean.getBatteryCharing());
                }
                // A power change is detected only against remarkBean from the last toggle. When it
                // differs, the list is reloaded, and turning on shows a toast.
                if (bean.getSysPowerRun() != null && remarkBean != null
                        && remarkBean.getSysPowerRun() != null
                        && !bean
                        .getSysPowerRun()
                        .equals(
                            remarkBean.getSysPowerRun()
                        )) {
                    powerChanged = true;
                    remarkBean.setSysPowerRun(bean.getSysPowerRun());
                    if (bean.getSysPowerRun().equals("1")) {
                        showToast(getString(R.string.NAX_text_297));
                    }
                    upData();
                }
                // 更新设备在线
                if (bean.getDevicesCode() != null) {
                    // Info from devices with the listed code prefixes also counts as proof that
                    // they are online.
                    String diviceCode = bean.getDevicesCode().toLowerCase();
                    if (diviceCode.startsWith("56")
                        || diviceCode.startsWith("5b")
                        || diviceCode.startsWith("5c")
                        || diviceCode.startsWith("60")
                        || diviceCode.startsWith("62")) {
                        upDataOnline(bean.getDevicesCode(), "1");
                    }
                    // 更新 VaitualRecoInfo
                    if (!powerChanged
                        && mDeviceBean != null
                        && bean.getVaitualRecoInfo() != null) {
                        // Copied only when no power change happened, and onto the device last
                        // passed to play rather than the matched device.
                        mDeviceBean.setVaitualRecoInfo(bean.getVaitualRecoInfo());
                        Log.e("---------", "---------" + bean.getVaitualRecoInfo());
                    }
                }
                if (updateBoolean) {
                    refreshDeviceBanner();
                }
                break;

            case "event_DoorBellAlert" :
                onDoorBellAlertEvent((WebSocketBean) tongyong.getObj());
                break;

            // Ad refresh is skipped while the device prompt is showing or when no activity is
            // counted.
            case "event_adp_update" : // 刷新广告

                // 如果正在管理设备弹窗，则不再刷新
                if (tipHomeDeviceDialog != null && tipHomeDeviceDialog.isShowing()) {
                    return;
                }

                if (BaseActivity.activityCount == 0) {
                    return;
                }

                initNativeExpressAD();

                break;

            case "event_adp_bluetooth_update":

                // msg_id 0 only loads an ad, msg_id 1 applies the Bluetooth switch, and other
                // values are ignored.
                if (tongyong.msg_id == 0) { // 仅广告
                    initNativeExpressAD();
                    break;
                } else if (tongyong.msg_id != 1) { // 蓝牙广告
                    break;
                }

                // When the Bluetooth prompt switch is not "1", an open device prompt is dismissed.
                String adpState = Config.getBluetoothState();
                if (!adpState.equals("1")) {
                    if (tipHomeDeviceDialog != null && tipHomeDeviceDialog.isShowing()) {
                        tipHomeDeviceDialog.dismiss();
                    }
                }

                break;
        }
    }


    /**
     * 蓝牙关闭
     */
    @SuppressLint("MissingPermission")
    public void closeBluetooth() {
        // 检查蓝牙权限
        if (!Config.checkBluetooth(mActivity)) {
            return;
        }

        // Stops the LE scan on the adapter stored by initBluetooth. If initBluetooth never ran,
        // the adapter is null and nothing happens.
        BluetoothAdapter bluetoothAdapter = mBluetoothAdapter;
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * 蓝牙监听初始化
     */
    @SuppressLint("MissingPermission")
    public void initBluetooth() {
        // Starts the legacy LE scan that feeds leScanCallback, only with Bluetooth permission and
        // an enabled adapter. The adapter is looked up once and reused by closeBluetooth.
        if (mActivity == null) {
            return;
        }
        // 检查蓝牙权限
        if (!Config.checkBluetooth(mActivity)) {
            return;
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // 确保蓝牙适配器存在且已启用
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    /**
     * Tracked live responses (115, 104, 106) that are no longer current are dropped. If only
     * visibility was lost, the session ends quietly.
     */
    @Override
    @SuppressLint("NewApi")
    public void onHttpSuccess(int requestCode, Message message) {
        super.onHttpSuccess(requestCode, message);
        final int requestGeneration = getRequestGeneration(message);
        if (requestGeneration != 0 && isLiveRequestType(requestCode)
                && !isCurrentLiveRequest(requestGeneration,
                getRequestDeviceCode(message))) {
            if (!isVisible && isLiveRequestIdentityCurrent(
                    requestGeneration,
                    getRequestDeviceCode(message))) {
                failLiveRequest(requestGeneration, null);
            }
            return;
        }

        // Request 115 keeps the loading dialog, because a successful probe continues straight into
        // the next stage.
        if (requestCode != 115) {
            hideLoading();
        }

        switch (requestCode) {
            // Login or register result from the 101 error path. The user fields are stored, the
            // token is read again, the list is reloaded, and empty ad and Bluetooth switches
            // default to "1".
            case 0:
            case 1:
                try {
                    LoginBean data = (LoginBean) message.obj;
                    if (data != null && data.getCode() == 200) {
                        SharedPreUtil.saveString(
                            mActivity,
                            "userid",
                            data.getData().getUserId()
                        );
                        SharedPreUtil.saveString(
                            mActivity,
                            "tocket",
                            data.getData().getToken()
                        );
                        SharedPreUtil.saveString(
                            mActivity,
                            "phone",
                            data.getData().getPhone()
                        );
                        SharedPreUtil.saveString(
                            mActivity,
                            "userName",
                            data.getData().getUserName()
                        );
                        SharedPreUtil.saveString(
                            mActivity,
                            "userPortrait",
                            data.getData().getUserPortrait()
                        );
                        SharedPreUtil.saveString(
                            mActivity,
                            "wxName",
                            data.getData().getWxName()
                        );
                        SharedPreUtil.saveString(
                            mActivity,
                            "isBindWx",
                            data.getData().getIsBindWx()
                        );
                        SharedPreUtil.saveString(
                            mActivity,
                            "flag",
                            data.getData().getFlag()
                        );
                        token = SharedPreUtil.getString(mActivity, "tocket", "");
                        upData();
                        if (Config.getAdpState(mActivity) == null
                            || Config.getAdpState(mActivity).isEmpty()) {
                            SharedPreUtil.saveString(
                                mActivity,
                                "adpState",
                                "1"
                            );
                        }
                        if (Config.getBluetoothState() == null
                            || Config.getBluetoothState().isEmpty()) {
                            SharedPreUtil.saveString(
                                mActivity,
                                "bluetoothState",
                                "1"
                            );
                        }
                        if (Config.getAdpStateHw(mActivity) == null
                            || Config.getAdpStateHw(mActivity).isEmpty()) {
                            SharedPreUtil.saveString(
                                mActivity,
                                "adpStateHw",
                                "1"
                            );
                        }
                    }
                } catch (Exception ignored) {
                    // ignore
                }
                break;
            // Device list answer: the pull-to-refresh spinner stops and updateDevices merges and
            // draws the list.
            case 101:
                swipeRefreshLayout.setRefreshing(false);
                updateDevices((DeviceListBean) message.obj);
                break;

            // Unbind answer: success reloads the list, and failure shows a toast.
            case 102:
                CommonBean commonBean2 = (CommonBean) message.obj;
                if (commonBean2 != null && commonBean2.getCode() == 200) {
                    upData();
                } else {
                    ToaskUtil.show(mActivity, getString(R.string.NAX_text_150));
                }
                break;
            // Online-probe answer. The message carries the device id, and success with data
            // continues a tracked chain through upDevBean or marks an untracked device online.
            case 115:
                CommonBean commonBean = (CommonBean) message.obj;
                String devId = commonBean != null
                        ? commonBean.getMessage()
                        : "";
                // A success without a device id ends a tracked session. A failure ends the current
                // session, or marks an untracked device offline.
                if (commonBean != null
                        && commonBean.getCode() == 200
                        && commonBean.getData() != null) {
                    if (!TextUtils.isEmpty(devId)) {
                        if (requestGeneration != 0) {
                            upDevBean(devId, 1, requestGeneration);
                        } else {
                            upDataOnline(devId, "1");
                        }
                    } else if (requestGeneration != 0) {
                        failLiveRequest(requestGeneration,
                            getString(R.string.native_devOffline));
                    }
                } else {
                    if (requestGeneration != 0
                            && isCurrentLiveRequest(requestGeneration, devId)) {
                        failLiveRequest(requestGeneration,
                            getString(R.string.native_devOffline));
                    } else if (!TextUtils.isEmpty(devId)) {
                        upDataOnline(devId, "0");
                    }
                }
                break;

            // Share claim answer: a fixed success toast, then a list reload.
            case 154 :

                // 这里固定只提示'添加成功'
                showToast(getString(R.string.ADD_successfully));
                upData();

                break;

            case 104 :

                DeviceSettingDataBean data = (DeviceSettingDataBean) message.obj;
                int loginDeviceRequestGeneration = getRequestGeneration(message);
                String loginDeviceRequestCode =
                        getRequestDeviceCode(message);
                // Login-device answer. On success, the current tracked request continues at stage
                // 1, and an untracked one continues with mDeviceBean. On failure, the tracked
                // session ends as offline, and the untracked path runs stage 3, which marks the
                // device offline.
                if (data != null && data.getCode() == 200
                    && data.getData() != null) {
                    if (loginDeviceRequestGeneration != 0
                            && isCurrentLiveRequest(
                            loginDeviceRequestGeneration,
                            loginDeviceRequestCode)) {
                        play(
                            pendingLiveBean,
                            1,
                            loginDeviceRequestGeneration
                        );
                    } else if (loginDeviceRequestGeneration == 0) {
                        play(mDeviceBean, 1);
                    }
                } else {
                    if (loginDeviceRequestGeneration != 0
                            && isCurrentLiveRequest(
                            loginDeviceRequestGeneration,
                            loginDeviceRequestCode)) {
                        failLiveRequest(loginDeviceRequestGeneration,
                            getString(R.string.native_devOffline));
                    } else if (loginDeviceRequestGeneration == 0) {
                        play(mDeviceBean, 3);
                    }
                }
                break;
            case 106:
                DeviceWatchingBean commonBean1 = (DeviceWatchingBean) message.obj;
                int deviceWatchingRequestGeneration = getRequestGeneration(message);
                // Watching answer. On success, the current tracked request opens the player
                // through stage 2, and an untracked one does so while isPlay is set. On failure,
                // the session ends with a toast, or only the toast is shown.
                if (commonBean1 != null && commonBean1.getCode() == 200) {
                    if (deviceWatchingRequestGeneration != 0) {
                        if (isCurrentLiveRequest(
                            deviceWatchingRequestGeneration,
                            getRequestDeviceCode(message))) {
                            play(
                                pendingLiveBean,
                                2,
                                deviceWatchingRequestGeneration
                            );
                        }
                    } else if (isPlay && mDeviceBean != null) {
                        play(mDeviceBean, 2);
                    }
                } else {
                    if (deviceWatchingRequestGeneration != 0
                            && isCurrentLiveRequest(
                            deviceWatchingRequestGeneration,
                            getRequestDeviceCode(message))) {
                        failLiveRequest(deviceWatchingRequestGeneration,
                            getString(R.string.NAX_text_282));
                    } else {
                        Toast
                            .makeText(
                                mActivity,
                                getString(R.string.NAX_text_282),
                                Toast.LENGTH_SHORT
                            )
                            .show();
                    }
                }
                break;

            case 250: // 广告
                DeviceVersionBean deviceVersionBean = (DeviceVersionBean) message.obj;
                if (deviceVersionBean != null && deviceVersionBean.getCode() == 200
                    && deviceVersionBean.getData() != null) {
                    // The refresh interval restarts AdpFeedUtil. When the server's version field
                    // equals this app's version code, the server's switch value is stored.
                    // Otherwise the switch is forced to "1".
                    if (adpFeedUtil == null) {
                        adpFeedUtil = new AdpFeedUtil();
                    }
                    adpFeedUtil.adpCancel();
                    adpFeedUtil.runAdp(Integer.parseInt(deviceVersionBean.getData().getRefreshDate()));
                    if (deviceVersionBean.getData().getIsOpenGoogle_v() != null && !deviceVersionBean.getData().getIsOpenGoogle_v().isEmpty() && Integer.parseInt(deviceVersionBean.getData().getIsOpenGoogle_v()) == SystemUtil.getVersionCode(mActivity)) {
                        if (deviceVersionBean.getData().getIsOpenGoogle() != null && !deviceVersionBean.getData().getIsOpenGoogle().isEmpty()) {
                            SharedPreUtil.saveString(mActivity, "adbStateGoogle", deviceVersionBean.getData().getIsOpenGoogle());
                        }
                    } else {
                        SharedPreUtil.saveString(mActivity, "adbStateGoogle", "1");
                    }
                }
                break;

            case 227: // 云存储服务状态

                hideLoading();
                // 获取云存储数据
                DevServiceDaysBean userBean = (DevServiceDaysBean) message.obj;
                // cloudRecordEntry (set by tap type 10) sends an open service to the recordings
                // screen and a closed one to purchase. Tap type 3 sends an open service to the
                // storage screen and a closed one to purchase. Both use cloudBean from the tap.
                if (cloudRecordEntry) {
                    cloudRecordEntry = false;
                    if (userBean.getCloudStorage().getIsOpen() == 1) {
                        Intent intent = new Intent(
                            getContext(),
                            MessageWebrtcActivity.class
                        );
                        intent.putExtra("device", cloudBean);
                        launcher.launch(intent);
                        return;
                    }
                    Intent intent = new Intent(
                        getContext(),
                        PurchaseCloudActivity.class
                    );
                    intent.putExtra("device", cloudBean);
                    launcher.launch(intent);
                    return;
                }
                if (userBean.getCloudStorage().getIsOpen() == 1) { // 打开过
                    Intent intent = new Intent(
                        getContext(),
                        CloudStorageActivity.class
                    );
                    intent.putExtra("device", cloudBean);
                    launcher.launch(intent);
                    return;
                }
                Intent intent = new Intent(getContext(), PurchaseCloudActivity.class);
                intent.putExtra("device", cloudBean);
                launcher.launch(intent);

                break;

            case 357: // 用户指南按钮显示配置

                CommonBean data1 = (CommonBean) message.obj;
                String package_type = getString(R.string.current_package_type);
                try {
                    // For the "unChina" package, keyVideoOpen "0" hides the user-guide button and
                    // "1" shows it. Parse errors leave it unchanged.
                    JSONObject jsonObject = new JSONObject(data1.getData() + "");
                    if (package_type.equals("unChina") && jsonObject.getString("keyVideoOpen").equals("0")){
                        btn_user_guide.setVisibility(View.GONE);
                    }else if (package_type.equals("unChina") && jsonObject.getString("keyVideoOpen").equals("1")){
                        btn_user_guide.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
                break;

            case 203:
                CloudStorageBean storageBean = (CloudStorageBean) message.obj;
                if (storageBean != null && storageBean.getCode() == 200) {

                    CloudStorageBean.CloudBean cloudBean = storageBean.getData();

                    // 读取活动领取状态
                    String cl = SharedPreUtil.getString(
                        mActivity,
                        "SP_ACTIVE_CLAIM_STATUS",
                        ""
                    );

                    // A closed cloud service flags the device last passed to play so its banner
                    // shows the bottom tab.
                    if (cloudBean.getIsOpen() == 0) {
                        // 未开通云存储时显示底部标签
                        mDeviceBean.setShowBottomTab(true);
                    }
                }

                break;

            case 264:

                DeviceUnShowAdBean deviceUnShowAdBean =
                        (DeviceUnShowAdBean) message.obj;
                if (deviceUnShowAdBean != null
                        && deviceUnShowAdBean.getCode() == 200
                        && deviceUnShowAdBean.getData() != null) {
                    // Only a non-empty list is cached for initBanner. An empty list keeps the
                    // previous cache.
                    if (deviceUnShowAdBean.getData().isEmpty()) {
                        return;
                    }
                    SharedPreUtil.saveUnShowAdSource(mActivity, deviceUnShowAdBean);
                }

                break;
        }
    }

    /**
     * Chooses the player screen. A webrtc device with viseCam "200" gets the dual webrtc player. A
     * "62" device gets the dual player when multi-track playback is supported. Other webrtc
     * devices get the webrtc player, and the rest get the default one. A "62" device without
     * viseCam and without multi-track support is refused with a toast.
     */
    public void toUdp(DeviceListBean.DeviceDataBean deviceData, boolean apMode) {
        boolean webrtc = isWebrtc(deviceData);
        boolean viceCam = webrtc && isViseCam(deviceData);
        if (isDualCameraDevice(deviceData)
                && !viceCam
                && !NaxPlayerCompat.isMultiTrackSupported()) {
            LogUtil.e(
                "MainFragment",
                "62 device blocked: "
                    + NaxPlayerCompat.getMultiTrackSupportStatus()
            );
            if (mActivity != null) {
                Toast.makeText(
                    mActivity,
                    getString(R.string.NAX_text_472),
                    Toast.LENGTH_SHORT
                ).show();
            }
            return;
        }
        Intent intent;
        if (viceCam) {
            intent = new Intent(getActivity(), UdpDeviceActivityWebRtcDual.class);
        } else if (isDualCameraDevice(deviceData) && NaxPlayerCompat.isMultiTrackSupported()) {
            intent = new Intent(getActivity(), UdpDeviceActivityDual.class);
        } else if (webrtc) {
            intent = new Intent(getActivity(), UdpDeviceActivityWebRtc.class);
        } else {
            intent = new Intent(getActivity(), UdpDeviceActivity.class);
        }
        // The bean travels as Gson JSON. enteringLive is set just before launching, so the
        // launcher callback applies the 2 s tap block on return.
        intent.putExtra("data", new Gson().toJson(deviceData));
        intent.putExtra("apMode", apMode);
        enteringLive = true;
        launcher.launch(intent);
    }
    private void beginLiveRequest(
        DeviceListBean.DeviceDataBean bean) {
        // Starts a tracked live request. A missing code only shows the offline toast.
        if (bean == null || TextUtils.isEmpty(
            normalizeDeviceCode(bean.getDevicesCode()))) {
            showToast(getString(R.string.native_devOffline));
            return;
        }
        // Example: at Integer.MAX_VALUE the next generation is 1, so 0 is never issued to a
        // tracked request.
        liveRequestGeneration =
                liveRequestGeneration == Integer.MAX_VALUE ? 1
                        : liveRequestGeneration + 1;
        final int requestGeneration = liveRequestGeneration;
        // The pending identity and isPlay are set before the probe starts, because its answers are
        // checked against them.
        pendingLiveBean = bean;
        pendingLiveCode =
                normalizeDeviceCode(bean.getDevicesCode());
        isPlay = true;
        // 启动本次请求的超时计时
        scheduleLiveRequestTimeout(requestGeneration);
        play(bean, 0, requestGeneration);
    }

    /**
     * Only these answers are checked for staleness in onHttpSuccess.
     */
    private boolean isLiveRequestType(int requestCode) {
        return requestCode == 115
                || requestCode == 104
                || requestCode == 106;
    }

    private void scheduleLiveRequestTimeout(
        final int requestGeneration) {
        // Captures a fresh token, so a timeout posted earlier exits at its token check.
        final int token = ++liveRequestTimeoutToken;
        liveRequestHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token != liveRequestTimeoutToken) {
                    return;
                }
                // The timeout fires only while the same session is still starting. Otherwise it
                // does nothing.
                if (!isPlay || requestGeneration != liveRequestGeneration) {
                    return;
                }
                String reason = null;
                try {
                    reason = getString(
                        R.string.addDevice_blueDevice_apDeviceConnectionTimeout
                    );
                } catch (Exception ignored) {}
                failLiveRequest(requestGeneration, reason);
            }
        }, LIVE_REQUEST_TIMEOUT_MS);
    }

    /**
     * Bumping the token voids timeouts already queued, and removing every message clears the
     * handler, which holds nothing but timeouts.
     */
    private void cancelLiveRequestTimeout() {
        liveRequestTimeoutToken++;
        liveRequestHandler.removeCallbacksAndMessages(null);
    }

    private boolean isCurrentLiveRequest(int requestGeneration,
        String requestDeviceCode) {
        // A request is current only when its identity matches and the fragment is visible. Hidden
        // requests are ended elsewhere.
        return isLiveRequestIdentityCurrent(
            requestGeneration,
            requestDeviceCode
        ) && isVisible;
    }

    private boolean isDualCameraDevice(
            DeviceListBean.DeviceDataBean bean) {
        // Checks the raw, case-sensitive code for the "62" prefix.
        return bean != null && !TextUtils.isEmpty(bean.getDevicesCode())
                && bean.getDevicesCode().startsWith("62");
    }

    private void openLiveActivity(
            DeviceListBean.DeviceDataBean bean,
            boolean apMode, int requestGeneration) {
        // Opens the player for a current tracked request. The session state is cleared first, so
        // returning from the player finds no pending session.
        if (!isCurrentLiveRequest(requestGeneration,
            bean.getDevicesCode())) {
            return;
        }
        boolean webrtc = isWebrtc(bean);
        boolean viceCam = webrtc && isViseCam(bean);
        // Same refusal rule as toUdp, except that the tracked session is also ended here.
        if (isDualCameraDevice(bean)
                && !viceCam
                && !NaxPlayerCompat.isMultiTrackSupported()) {
            cancelLiveRequestTimeout();
            isPlay = false;
            pendingLiveBean = null;
            pendingLiveCode = null;
            hideLoading();
            LogUtil.e(
                "MainFragment",
                "62 device blocked: "
                    + NaxPlayerCompat.getMultiTrackSupportStatus()
            );
            Toast.makeText(
                mActivity,
                getString(R.string.NAX_text_472),
                Toast.LENGTH_SHORT
            ).show();
            return;
        }
        cancelLiveRequestTimeout();
        isPlay = false;
        pendingLiveBean = null;
        pendingLiveCode = null;
        hideLoading();
        toUdp(bean, apMode);
    }

    
    private boolean isLiveRequestIdentityCurrent(int requestGeneration,
        String requestDeviceCode) {
        // Matches the generation, the in-progress flag, a pending bean and the normalized device
        // code. Visibility is not checked.
        return requestGeneration != 0
            && requestGeneration == liveRequestGeneration
            && isPlay
            && pendingLiveBean != null
            && sameDeviceCode(pendingLiveCode, requestDeviceCode);
    }

    private void failLiveRequest(int requestGeneration,
        String reason) {
        // Ends a tracked session on the UI thread. A generation of 0, a stale generation or an
        // already ended session is ignored, so repeated failures show at most one toast.
        if (mActivity == null || mActivity.isFinishing()
            || mActivity.isDestroyed()) {
            return;
        }
        mActivity.runOnUiThread(() -> {
            if (requestGeneration == 0
                || requestGeneration != liveRequestGeneration
                || (!isPlay && pendingLiveBean == null)) {
                return;
            }
            cancelLiveRequestTimeout();
            // 会话结束
            isPlay = false;
            pendingLiveBean = null;
            pendingLiveCode = null;
            hideLoading();
            // The toast appears only when visible and a reason is given. Callers pass null for
            // quiet endings.
            if (isVisible && !TextUtils.isEmpty(reason)) {
                showToast(reason);
            }
        });
    }

    private void handleServerWatchingError(Object data,
        int requestGeneration) {
        // Maps the watching error code. 500 and 1000 show their toasts and end the session. 1100
        // shows a toast and asks for the password. 1500 only asks. Anything else ends with the
        // generic toast. Example: "1100" keeps the session open, with its timeout still running,
        // while the dialog shows.
        int code = 0;
        if (data != null) {
            try {
                code = Integer.parseInt(data.toString());
            } catch (NumberFormatException ignored) {
            }
        }

        if (code == 500) {
            Toast
                .makeText(
                    mActivity,
                    getString(R.string.NAX_text_117),
                    Toast.LENGTH_SHORT
                )
                .show();
            if (requestGeneration != 0) {
                failLiveRequest(requestGeneration, null);
            }
            return;
        }

        if (code == 1000) {
            Toast
                .makeText(
                    mActivity,
                    getString(R.string.NAX_text_116),
                    Toast.LENGTH_SHORT
                )
                .show();
            if (requestGeneration != 0) {
                failLiveRequest(requestGeneration, null);
            }
            return;
        }

        if (code == 1100) {
            Toast
                .makeText(
                    mActivity,
                    getString(R.string.index_againEnter),
                    Toast.LENGTH_SHORT
                )
                .show();
            showPasswordDialog(requestGeneration);
        } else if (code == 1500) {
            showPasswordDialog(requestGeneration);
        } else {
            if (requestGeneration != 0) {
                failLiveRequest(requestGeneration,
                    getString(R.string.NAX_text_282));
            } else {
                Toast
                    .makeText(
                        mActivity,
                        getString(R.string.NAX_text_282),
                        Toast.LENGTH_SHORT
                    )
                    .show();
            }
        }
    }
    
    @Override
    public void onHttpError(int requestCode, String errorMsg, Object data) {
        super.onHttpError(requestCode, errorMsg, data);
        // Stale tracked errors are dropped, and a request that is only hidden ends quietly.
        if (data instanceof DevicePresenter.RequestError) {
            DevicePresenter.RequestError requestError =
                    (DevicePresenter.RequestError) data;
            if (!isCurrentLiveRequest(
                requestError.requestGeneration,
                requestError.devicesCode)) {
                if (!isVisible && isLiveRequestIdentityCurrent(
                    requestError.requestGeneration,
                    requestError.devicesCode)) {
                    failLiveRequest(requestError.requestGeneration, null);
                }
                return;
            }
        }
        if (requestCode != 115) {
            hideLoading();
        }
        // For tracked errors, the generation and the server code are taken from RequestError.
        // Otherwise the raw data is passed on with generation 0.
        int liveCode = 0;
        Object value = data;
        if (data instanceof DevicePresenter.RequestError) {
            DevicePresenter.RequestError requestError =
                    (DevicePresenter.RequestError) data;
            liveCode = requestError.requestGeneration;
            value = requestError.code;
        }
        if (requestCode == 106) {
            handleServerWatchingError(value, liveCode);
        } else if (requestCode == 154) {
            // Three known server messages map to localized toasts. Any other message is shown as
            // it stands.
            if (!TextUtils.isEmpty(errorMsg)) {
                switch (errorMsg) {
                    case "设备已存在" :
                        showToast(getString(R.string.NAX_text_323));
                        break;
                    case "设备没有管理员" :
                        showToast(getString(R.string.NAX_text_324));
                        break;
                    case "该分享已失效" :
                        showToast(getString(R.string.NAX_text_322));
                        break;
                    default :
                        showToast(errorMsg);
                        break;
                }
            }
        } else if (requestCode == 101) {
            // On an ordinary Wi-Fi network, error "1200" triggers an automatic login, or
            // registration when no phone is stored. Other errors show a formatted toast. On a
            // device hotspot or an unknown SSID, only local devices are drawn.
            swipeRefreshLayout.setRefreshing(false);
            try {
                String ssidName =
                        Config.getConnectWifiSsid(mActivity);
                if (ssidName != null && !ssidName.contains("Nax_")
                        && !ssidName.contains("unknown")) {
                    if (data != null && data.toString().equals("1200")) {
                        String phoneName = SharedPreUtil.getString(
                            mActivity,
                            "phone",
                            ""
                        );
                        LoginPresenter loginPresenter =
                                new LoginPresenter(this);
                        if (StringUtil.isEmpty(phoneName)) {
                            Random random = new Random();
                            String phone =
                                    "130" + System.currentTimeMillis()
                                            + random.nextInt(1000);
                            loginPresenter.register(
                                phone,
                                "123456",
                                "v720"
                            );
                        } else {
                            loginPresenter.login(
                                phoneName,
                                "123456",
                                "v720"
                            );
                        }
                    } else {
                        showToast(String.format(
                            getResources().getString(R.string.NAX_text_309),
                            " " + data.toString() + " "
                        ));
                    }
                } else {
                    initBanner(getLocalData(), 0);
                }
            } catch (Exception ignored) {}
        } else if (requestCode == 115) {
            // Probe or login-device errors end only the current tracked session, with the offline
            // toast.
            if (data instanceof DevicePresenter.RequestError) {
                DevicePresenter.RequestError requestError =
                        (DevicePresenter.RequestError) data;
                if (isCurrentLiveRequest(requestError.requestGeneration,
                    requestError.devicesCode)) {
                    failLiveRequest(requestError.requestGeneration,
                        getString(R.string.native_devOffline));
                }
            }
        } else if (requestCode == 104) {
            if (data instanceof DevicePresenter.RequestError) {
                DevicePresenter.RequestError requestError =
                        (DevicePresenter.RequestError) data;
                if (isCurrentLiveRequest(requestError.requestGeneration,
                    requestError.devicesCode)) {
                    failLiveRequest(requestError.requestGeneration,
                        getString(R.string.native_devOffline));
                }
            }
        }
    }

    /**
     * Dismissing the loading dialog abandons the current session without a toast.
     */
    @Override
    protected void onLoadingDismissedByUser() {
        if (isPlay) {
            failLiveRequest(liveRequestGeneration, null);
        }
    }

    public void scan(List<ScanResult> scanResultList, DeviceListBean.DeviceDataBean bean) {
        if (scanResultList != null && !scanResultList.isEmpty()) {
            scanResult.clear();
            scanResult.addAll(scanResultList);
            // One result goes straight to the password prompt, and several open the list dialog.
            if (scanResultList.size() == 1) {
                start(scanResultList.get(0));
            } else {
                openWifiList(scanResultList);
            }
        } else {
            // With no results, the cached database entry for this device's hotspot fills slot 0.
            // On versions below API 30 an empty list stops here, because no entry is created.
            if (bean != null && bean.getDevicesCode() != null) {
                WifiScanBean ssid = MyDbHelper.getScanResult("Nax_" + bean.getDevicesCode());
                if (ssid != null && ssid.getBSSID() != null) {
                    if (scanResult.isEmpty()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            scanResult.add(new ScanResult());
                        }else {
                            return;
                        }
                    }
                    scanResult.get(0).SSID = ssid.getSsid();
                    scanResult.get(0).BSSID = ssid.getBSSID();
                    scanResult.get(0).level = ssid.getLevel();
                    scanResult.get(0).frequency = ssid.getFrequency();
                    scanResult.get(0).capabilities = ssid.getCapabilities();
                    start(scanResult.get(0));
                }
            }
        }
    }

    /**
     * Opens device search with the given search type, only while visible.
     */
    public void searchDevice(int type) {
        if (!isVisible || mActivity == null) {
            return;
        }
        Intent intent = new Intent(mActivity, SearchDevicesActivity.class);
        intent.putExtra("searchType", type);

        launcher.launch(intent);
    }

    /**
     * Opens the direct Wi-Fi pairing screen, only while visible.
     */
    public void searchRotate() {

        if (!isVisible || mActivity == null) {
            return;
        }
        Intent intent = new Intent(mActivity, WiFiDirectActivity.class);
        launcher.launch(intent);
    }

    public void searchDeviceModel(DeviceListBean.DeviceDataBean bean) {
        if (naxWiFiUtil != null && mActivity != null) {
            // Stores the device, which is null from the BLE prompt, and scans for hotspots.
            // Results go to scan().
            wifiBean = bean;
            naxWiFiUtil.startScanNew(
                mActivity,
                new NaxWiFiUtil.ScanCallback() {
                    @Override
                    public void onSuccess(List<ScanResult> scanResultList) {
                        scan(scanResultList, bean);
                    }
                }
            );
        }
    }

    @Override
    public void onDestroy() {
        // The generation is bumped and the pending state cleared, so presenter callbacks that
        // arrive late are treated as stale.
        apDiscoveryHandler.removeCallbacksAndMessages(null);
        // 终结所有未完成的视频加载会话，避免 View 销毁后晚到的 Callback 仍被执行
        cancelLiveRequestTimeout();
        liveRequestGeneration = liveRequestGeneration == Integer.MAX_VALUE
            ? 1 : liveRequestGeneration + 1;
        isPlay = false;
        pendingLiveBean = null;
        pendingLiveCode = null;

        // The presenter is detached and scans and ad timers are cancelled before super.onDestroy.
        // EventBus and DeviceShowUtil are released afterwards.
        if (presenter != null) {
            presenter.detachView();
        }
        if (naxWiFiUtil != null) {
            naxWiFiUtil.cancel();
        }
        if (adpFeedUtil != null) {
            adpFeedUtil.adpCancel();
        }
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (deviceShowUtil != null) {
            deviceShowUtil.shutdown();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 扫描二维码/条码回传
        if (requestCode != 1 || resultCode != Activity.RESULT_OK) {
            // Handles only the scanner's request code 1 with RESULT_OK. result_type 1 claims the
            // share code, and result_type 2 shows a cancelled toast.
            return;
        }
        if (data == null || data.getExtras() == null) {
            return;
        }
        if (data.getExtras().getInt("result_type") == 1) {
            scanWriteOff(data.getExtras().getString("result_data"));
        } else if (data.getExtras().getInt("result_type") == 2) {
            ToaskUtil.show(mActivity, getString(R.string.scan) + getString(R.string.uniCalenderCancel));
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view, int id) {
        // The switch uses view.getId(). The id parameter passed in is not read.
        switch (view.getId()) {
            case R.id.menu_option :

                showPopupWindow(findView(R.id.menu_option));

                break;
            case R.id.iv_add_device : // 添加设备

                openAddDevice();

                break;
            // Without location permission the tip dialog offers the request. With it, the prompt
            // is hidden.
            case R.id.tv_main_press :

                if (!Config.checkLocation(mActivity)) {
                    openPermission(3);
                    return;
                }
                tv_main_press.setVisibility(View.GONE);
                break;
            case R.id.signinIconHomeLayout :

                ((MainActivity) getActivity()).toSignin();

                break;
            case R.id.btn_user_guide :
                if (mActivity!=null) {
                    SystemUtil.openInBrowser(mActivity,"https://app.vendor.example/use-teach.html");
                }
                break;
            case R.id.tv_distribution_network :

                WebViewActivity.start(
                    getActivity(),
                    tv_distribution_network.getText().toString(),
                    "https://help.vendor.example/helper"
                );

                break;
            // Tapping the close label hides it and empties the ad container, and feedAdView is
            // kept.
            case R.id.tv_ad_gone :
                if (tv_ad_gone.getVisibility() == View.VISIBLE) {
                    tv_ad_gone.setVisibility(View.GONE);
                    if (adContent != null) {
                        clearAdContent();
                    }

                }
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setColorBar(R.color.light_gray2);
            // Showing the fragment again restores the status-bar color and draws alert counts that
            // arrived while hidden.
            flushDoorBellBadge();
        }
    }

    @Override
    public void onPause() {
        // The Wi-Fi scan is cancelled on pause only on API 29 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && naxWiFiUtil != null) {
            naxWiFiUtil.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws deferred alert badges and re-checks the location prompt on every resume.
        flushDoorBellBadge();
        initLocation(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On start, the cached ad is shown, or a new one is loaded, only with at most one activity
        // counted and the home tab selected.
        if (BaseActivity.activityCount <= 1 && positionIndex == 0) {
            if (feedAdView != null) {
                openAd(feedAdView);
            }else {
                initNativeExpressAD();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 116 re-checks camera permission before scanning. 12 resumes live view. 13 retries
        // add-device after a Bluetooth grant. 14 updates the location prompt, and the hint panel
        // is hidden afterwards in both 13 and 14.
        if (requestCode == 116) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!PermissionsUtil.checkCameraPermission(mActivity, 1)) {
                    openPermission(20);
                } else {
                    goToScanQrcode();
                }
            }

        } else if (requestCode == 12) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DeviceListBean.DeviceDataBean liveRequestBean =
                        pendingLiveBean != null
                                ? pendingLiveBean
                                : mDeviceBean;
                // Example: with a pending bean, stage 6 continues with the current generation.
                // Without one, mDeviceBean continues with generation 0. A denial ends only a
                // pending session.
                int liveRequestGeneration = pendingLiveBean != null
                        ? this.liveRequestGeneration : 0;
                play(
                    liveRequestBean,
                    6,
                    liveRequestGeneration
                );
            } else if (pendingLiveBean != null) {
                failLiveRequest(liveRequestGeneration, null);
            }
        } else if (requestCode == 13) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openAddDevice();
            }
            showVector(100);
        } else if (requestCode == 14) {
            initLocation(1);
            showVector(100);
        }
    }
}
