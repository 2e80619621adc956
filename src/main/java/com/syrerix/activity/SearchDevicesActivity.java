/*
 * Finds nearby devices over Bluetooth and passes them Wi-Fi credentials for binding. After
 * location checks a scan starts; matching devices arrive as EventBus events, and the first one
 * opens a network-selection screen whose result code 100 returns SSID and password. The next match
 * gets those credentials over GATT while a progress dialog waits for a bind event or a timeout,
 * which refetches the device list and compares its size with a stored count. One shared result
 * launcher serves every child screen; deviceBluetooth and isVisible decide which events are acted
 * on.
 */
package com.syrerix.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.DeviceListBean;
import com.syrerix.bean.DoNotCloudBatchBean;
import com.syrerix.bean.WebSocketBean;
import com.syrerix.common.config.Config;
import com.syrerix.common.util.AudioPlayer;
import com.syrerix.common.util.BluetoothUtil;
import com.syrerix.common.util.LogUtil;
import com.syrerix.common.util.SharedPreUtil;
import com.syrerix.common.util.SystemUtil;
import com.syrerix.common.util.ToaskUtil;
import com.syrerix.common.util.Utils;
import com.syrerix.dialog.TipHomeCommonDialog;
import com.syrerix.presenter.DevicePresenter;
import com.syrerix.v720.R;
import com.syrerix.widget.CircleSpreadView;

import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchDevicesActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout scanDeviceRL;
    private RelativeLayout addDeviceRL;
    private LinearLayout connDevLL;
    private LinearLayout closeWebview;
    private TextView search_device_text;
    private ImageView mute;
    private TextView noDeviceFoundTV;
    /**
     * Created in initListener and closed in onDestroy; initBluetooth and the GATT connect both
     * need it to exist first.
     */
    private BluetoothUtil bluetoothUtil;
    /**
     * Single launcher for network selection, device type selection, Bluetooth enable and location
     * settings; its callback treats OK or CANCELED from any of them as a cue to reset
     * deviceBluetooth to 0 and rescan, and code 100 as delivered Wi-Fi credentials.
     */
    private ActivityResultLauncher launcher;
    /**
     * SSID and password from the network-selection result; a found device is only connected when
     * wifiSsid is non-empty.
     */
    private String wifiSsid;
    private String wifiPassword;
    /**
     * Taken from the intent extra of the same name; when true the screen opens directly in its
     * connecting layout with the progress dialog already showing.
     */
    private boolean isInputWifiPassword = false;
    private TipHomeCommonDialog tipHomeCommonDialog;
    private DevicePresenter presenter;
    /**
     * False between onPause and onResume, so found, bind and timeout events and bindFalse do
     * nothing while a child screen covers this one.
     */
    private boolean isVisible = true;
    /**
     * Pairing stage: 0 means no credentials yet, so a found device opens network selection; 1
     * means credentials are expected or held, so a found device with a non-empty SSID is
     * connected; 2 means a connection was started, after which found devices are ignored until a
     * result resets the stage to 0.
     */
    private int deviceBluetooth = 0;
    /**
     * Batch list from request 373; while it is null, isHaveBatch is never consulted and no
     * monitor2 device is redirected to the cloud-success screen.
     */
    private DoNotCloudBatchBean doNotCloudBatchBean;

    /**
     * 播放提示音
     */
    private AudioPlayer audioPlayer;
    /**
     * 0 plays the voice prompt and any other value mutes it; persisted under the key isPlaySound.
     */
    private int isPlaySound = 0;
    private String language;

    @SuppressLint("MissingPermission")
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void EventBus(AnyEventType anyEventType) {
        // Any event without a payload is dropped, including a Wi-Fi success event.
        if (anyEventType.getObj() == null) {
            return;
        }
        switch (anyEventType.getCmd()) {
            case "event_device_bluetooth_found"://找到蓝牙
                if (!isVisible) {
                    return;
                }
                BluetoothDevice device = (BluetoothDevice) anyEventType.getObj();
                LogUtil.e("FragmentHome  " + device.getName());
                // Only names starting with a9, A9, NAX_2 or NAX_0 count; for example NAX_01
                // matches while NAX_1 does not.
                if (device.getName() != null && (device.getName().startsWith("a9")
                        || device.getName().startsWith("A9")
                        || device.getName().startsWith("NAX_2") || device.getName().startsWith("NAX_0"))) {
                    if (deviceBluetooth == 0) {
                        // Stage 0 opens network selection; its result code 100 moves to stage 1
                        // with credentials, and because onPause clears isVisible, further found
                        // events are ignored while that screen is on top.
                        Intent intent = new Intent(getActivity(), NetworkSelectionActivity.class);
                        launcher.launch(intent);
                        search_device_text.setText(R.string.ADD_SearchDevice);
                    } else if (deviceBluetooth == 1 && !TextUtils.isEmpty(wifiSsid)) {//输入密码等直接交互
                        // Moving to stage 2 before connecting keeps later scan results from
                        // starting a second connection.
                        deviceBluetooth = 2;
                        //设备连接
                        bluetoothUtil.connectGatt(device, wifiSsid, wifiPassword);
                        search_device_text.setText(R.string.ADD_DeviceFound);
                        startConfigNet();
                    }
                }
                break;
            case "event_wifi_success": //wifi连接成功
                finish();
                break;
            case "wsDevicesBind":
                // The progress dialog is dismissed even when the screen is hidden, and the
                // activity finishes below whether or not a follow-up screen was launched.
                dismissProgressDialog();
                if (!isVisible) {
                    return;
                }
                if (Config.notDoubleChickD()) {
                    WebSocketBean webSocketBean = (WebSocketBean) anyEventType.getObj();
                    if (webSocketBean != null && !TextUtils.isEmpty(webSocketBean.getDevType())
                            && webSocketBean.getData() != null) {
                        Intent intent = new Intent(getActivity(), InstallGuideActivity.class);
                        String devId = webSocketBean.getData().getDevicesCode();
                        // A device code starting with 62 never takes the cloud-success route; an
                        // empty or null code leaves the flag false.
                        boolean isCode62Device = false;
                        if (!TextUtils.isEmpty(devId)) {
                            if (devId.startsWith("62")) {
                                isCode62Device = true;
                            } else {
                                isCode62Device = false;
                            }
                        }
                        // Only a monitor2 device whose code does not start with 62, once the batch
                        // list has loaded, can be redirected. Example: type monitor2, code 61...,
                        // batch B7 with list [B1, B2] goes to the cloud-success screen; the same
                        // device with batch B1 keeps the install guide.
                        if (webSocketBean.getDevType().equals("monitor2") && !isCode62Device
                                && doNotCloudBatchBean != null) {
                            if (!isHaveBatch(webSocketBean.getData().getDevBatch())) {
                                intent.setClass(getActivity(), CloudDevSuccessfullyBoundActivity.class);
                            }
                        }
                        intent.putExtra("devId", devId != null ? devId : "");
                        intent.putExtra("devName", webSocketBean.getDevType());
                        launcher.launch(intent);
                    }
                }
                finish();
                break;
            case "event_loading_timeout"://绑定超时直接获取一次设备列表,如果没有新添加的进入绑定失败
                // Only a timeout whose msg_id equals 35 * 1000 triggers the fallback, and only
                // while visible; the list response is handled as request 101 in onHttpSuccess or
                // onHttpError.
                if (anyEventType.msg_id == 35 * 1000 && isVisible) {
                    if (presenter == null) {
                        presenter = new DevicePresenter(SearchDevicesActivity.this);
                    }
                    presenter.getDevicesListByType("devices.vendor.example", Config.getToken(), "");
                }
                break;
        }
    }

    //判断是否在无云设备批次中
    private boolean isHaveBatch(String historyBatch) {
        if (doNotCloudBatchBean != null) {
            if (doNotCloudBatchBean.getData() != null) {
                for (String batch : doNotCloudBatchBean.getData()) {
                    if (!TextUtils.isEmpty(batch) && !TextUtils.isEmpty(historyBatch)) {
                        if (batch.equals(historyBatch)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The response comes back as request 373 in onHttpSuccess; the presenter is created lazily and
     * shared with the timeout fallback.
     */
    private void getDoNotCloudBatch() {
        if (presenter == null) {
            presenter = new DevicePresenter(SearchDevicesActivity.this);
        }
        presenter.getDoNotCloudBatch("");
    }

    /**
     * Plays the prompt only when sound is on and the language is zh; for any other language the
     * mute button is hidden entirely. Also runs from onResume whenever the player is idle, so
     * returning to the screen can replay the prompt.
     */
    private void initInfo() {
        isPlaySound = SharedPreUtil.getInt(this, "isPlaySound", 0); // 0播放非0不播放
        language = Utils.getSysLanguage();
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(this);
        }
        mute.setVisibility(View.VISIBLE);
        if (isPlaySound == 0 && language.equals("zh")) {
            audioPlayer.play(R.raw.bind3);
            mute.setImageResource(R.mipmap.live_speaker);
        } else {
            mute.setImageResource(R.mipmap.live_loudspeaker_mute);
            if (!language.equals("zh")) {
                mute.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void initView() {
        mute = findView(R.id.mute);
        noDeviceFoundTV = findView(R.id.no_device_found_text);
        noDeviceFoundTV.setOnClickListener(this);
        scanDeviceRL = findView(R.id.scan_device_layout);
        addDeviceRL = findView(R.id.add_device_layout);
        connDevLL = findView(R.id.connDevLL);
        closeWebview = findView(R.id.closeWebview);
        search_device_text = (TextView) findView(R.id.search_device_text);
        closeWebview.setOnClickListener(this);
        mute.setOnClickListener(this);
        addDeviceRL.setOnClickListener(this);
        CircleSpreadView circleSpreadView = findViewById(R.id.cs_device);
        circleSpreadView.start();

        setColorBar(com.welnolor.sdk.R.color.white);
        initInfo();
        // The extra is read only when present, so a missing key keeps the default false.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("isInputWifiPassword")) {
                isInputWifiPassword = getIntent().getExtras().getBoolean("isInputWifiPassword");
            }
        }
        if (isInputWifiPassword) {
            noDeviceFoundTV.setVisibility(View.GONE);
            scanDeviceRL.setVisibility(View.GONE);
            addDeviceRL.setVisibility(View.GONE);
            connDevLL.setVisibility(View.VISIBLE);
            startConfigNet();
        } else {
            connDevLL.setVisibility(View.GONE);
        }
    }

    /**
     * Scanning starts only when Config.checkBluetooth passes; a start() result of -2 asks the user
     * to enable Bluetooth, and the OK or CANCELED reply comes back through the launcher callback,
     * which calls this method again.
     */
    public void initBluetooth() {
        if (Config.checkBluetooth(this)) {
            if (bluetoothUtil.start() == -2) {
                Intent enableADV
                        = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                launcher.launch(enableADV);
            }
        }
    }

    @Override
    public void initData() {
        // When both problems exist the later check wins: permission missing and both providers off
        // gives 4, so location services are asked for first.
        int dialogType = 0; // 3:定位权限 4:定位服务
        boolean isContaceLocationP = Config.checkLocation(this);
        if (!isContaceLocationP) {
            dialogType = 3;
        }
        LocationManager locationManager
                = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean isGpsEnable =
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetWorkEnable =
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isGpsEnable && !isNetWorkEnable) {
            dialogType = 4;
        }
        // With a dialog shown, scanning is not started here; it starts only when a child screen
        // such as location settings returns OK or CANCELED through the launcher. Cancelling the
        // dialog starts nothing.
        if (dialogType != 0) {
            tipHomeCommonDialog = new TipHomeCommonDialog(this, dialogType + "");
            tipHomeCommonDialog.show();
            WindowManager.LayoutParams layoutParams = Objects.requireNonNull(tipHomeCommonDialog.getWindow()).getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT; // 宽度
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度
            tipHomeCommonDialog.getWindow().setLayout(layoutParams.width, layoutParams.height);
            tipHomeCommonDialog.getWindow().setGravity(Gravity.CENTER);
            tipHomeCommonDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            tipHomeCommonDialog.setCanceledOnTouchOutside(false);
            final int finalDialogType = dialogType;
            tipHomeCommonDialog.setListener(new TipHomeCommonDialog.ITipDialogListener() {
                @Override
                public void clickCancel() {
                    tipHomeCommonDialog.cancel();
                }

                @Override
                public void clickRight() {
                    // Both branches recheck their condition first, so a user who fixed it
                    // meanwhile gets no prompt.
                    if (finalDialogType == 3) {
                        if (!Config.checkLocation(SearchDevicesActivity.this)) {
                            String[] permissions;
                            permissions = new String[]{
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            };
                            checkPermissions(permissions);
                        }
                    } else if (finalDialogType == 4) {
                        LocationManager locationManager
                                = (LocationManager) getSystemService(LOCATION_SERVICE);
                        boolean isGpsEnable =
                                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        boolean isNetWorkEnable =
                                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        if (!isGpsEnable && !isNetWorkEnable) {
                            Intent localIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            launcher.launch(localIntent);// 设置完成后返回到原来的界面
                        }
                    }
                }
            });
        } else {
            initBluetooth();
        }
        // searchType 1 goes straight to network selection at stage 1; returned credentials then
        // let the next found device connect at once.
        if (getIntent() != null && getIntent().getIntExtra("searchType", 0) == 1) {
            deviceBluetooth = 1;
            search_device_text.setText(R.string.ADD_SearchDevice);
            Intent intent = new Intent(getActivity(), NetworkSelectionActivity.class);
            launcher.launch(intent);
        }
        // Loaded on every start so the bind handler can check batches.
        getDoNotCloudBatch();
    }

    @Override
    public void initListener() {
        bluetoothUtil = new BluetoothUtil();
        bluetoothUtil.initBluetooth(this);

        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // OK and CANCELED both reset to stage 0 and rescan, whichever screen
                        // returned, including Bluetooth enable and location settings.
                        if (result.getResultCode() == RESULT_OK || result.getResultCode() == RESULT_CANCELED) {
                            deviceBluetooth = 0;
                            initBluetooth();
                        } else if (result.getResultCode() == 100) {
                            wifiSsid = result.getData().getStringExtra("s");
                            wifiPassword = result.getData().getStringExtra("p");
                            deviceBluetooth = 1;
                        }
                    }
                });
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v, int position) {
        switch (v.getId()) {
            case R.id.add_device_layout:
                Intent intent = new Intent(getActivity(), DeviceTypeSelectionActivity.class);
                launcher.launch(intent);
                // Stage 1 is set before the result arrives; an OK or CANCELED return resets it to
                // 0, while code 100 keeps it at 1 with credentials.
                deviceBluetooth = 1;
                break;
            case R.id.closeWebview://关闭连接
                finish();
                break;
            case R.id.mute:
                // Toggles between 0 and 1; unmuting replays the prompt only for zh, and the value
                // is saved so initInfo restores it next time.
                if (isPlaySound == 1) {
                    isPlaySound = 0;
                    mute.setImageResource(R.mipmap.live_speaker);
                    if (language.equals("zh")) {
                        if (audioPlayer != null) {
                            audioPlayer.play(R.raw.bind3);
                        }
                    }
                } else {
                    isPlaySound = 1;
                    mute.setImageResource(R.mipmap.live_loudspeaker_mute);
                    if (audioPlayer != null) {
                        audioPlayer.stop();
                    }
                }
                SharedPreUtil.saveInt(this, "isPlaySound", isPlaySound);
                break;
            case R.id.no_device_found_text://没有发现设备 疑问解析
                SystemUtil.openInBrowser(this, "https://help.vendor.example/helper");
                break;
        }
    }

    /**
     * Only shows the progress dialog; it is dismissed on a bind event or in onDestroy.
     */
    private void startConfigNet() {
        showProgressDialog(getString(R.string.ADD_progress));
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_search_devices;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }
        if (bluetoothUtil != null) {
            bluetoothUtil.close();
        }
        if (launcher != null) {
            launcher.unregister();
        }
        dismissProgressDialog();
    }

    @Override
    public void onHttpError(int requestCode, String error, Object oj) {
        super.onHttpError(requestCode, error, oj);
        // Request 101 is the device-list fetch from the timeout fallback; a failed fetch counts as
        // a failed bind.
        if (requestCode == 101) {
            bindFalse();
        }
    }

    @Override
    public void onHttpSuccess(int requestCode, Message msg) {
        super.onHttpSuccess(requestCode, msg);
        if (requestCode == 101) {
            DeviceListBean deviceListBean = (DeviceListBean) msg.obj;
            // A null bean or a code other than 200 leaves the screen as it is; only an empty list
            // or an unchanged count leads to bindFalse.
            if (deviceListBean != null && deviceListBean.getCode() == 200) {
                if (deviceListBean.getData() != null && !deviceListBean.getData().isEmpty()) {
                    List<DeviceListBean.DeviceDataBean> list = deviceListBean.getData();
                    // Example: stored size 3 and a returned list of 4 counts as a new binding; 3
                    // again goes to bindFalse. Any size change, including fewer devices, counts as
                    // success.
                    int size = SharedPreUtil.getInt(SearchDevicesActivity.this, "DeviceListSize", 0);
                    if (!list.isEmpty() && list.size() != size) {
                        ToaskUtil.show(SearchDevicesActivity.this, getString(R.string.ADD_successfully));
                        setResult(RESULT_OK, new Intent());
                        finish();
                    } else {
                        bindFalse();
                    }
                } else {
                    bindFalse();
                }

            }
        } else if (requestCode == 373) {
            // If the response carries no object this stays null, which simply disables the batch
            // redirect.
            doNotCloudBatchBean = (DoNotCloudBatchBean) msg.obj;
        }
    }

    /**
     * Shows the failure guide and finishes only while visible and when Config.notDoubleChickD()
     * returns true; any exception is swallowed.
     */
    private void bindFalse() {
        try {
            if (!isVisible) {
                return;
            }
            if (!Config.notDoubleChickD()) {
                return;
            }
            InstallGuideFalseActivity.start(this);
            finish();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (audioPlayer != null && !audioPlayer.isPlaying()) {
            initInfo();
        }
        isVisible = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(200, new Intent());
    }

    /**
     * Started for result with request code 1; both variants share it, the second adding the
     * isInputWifiPassword extra.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SearchDevicesActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    public static void start(Activity activity, boolean isInputPwd) {
        Intent intent = new Intent();
        intent.putExtra("isInputWifiPassword", isInputPwd);
        intent.setClass(activity, SearchDevicesActivity.class);
        activity.startActivityForResult(intent, 1);
    }

}
