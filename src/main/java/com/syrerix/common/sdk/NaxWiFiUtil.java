/*
 * Scans for nearby Wi-Fi networks whose SSID starts with "Nax_", caches them in scanResults, and
 * joins one of them through the wifiutils ConnectorUtils library, reporting outcomes as EventBus
 * AnyEventType events. Both connect entry points first pass a shared request guard that refuses a
 * request while another is in flight or within 2 s of the last one. connectWifiX also opens a
 * numbered attempt and session and starts a one-second Timer whose ticks reach mHandler. The
 * attempt ends on the first of library callback, failed start, connection check or tick-count
 * timeout. Every finisher goes through finishConnectWifiXAttempt under connectLock, so an attempt
 * posts at most one event and late callbacks only disconnect their own stale session. cancel and
 * its Android 10 variant stop the timer, release the guard and decide whether to invalidate and
 * disconnect the session.
 */
package com.syrerix.common.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.util.TypeUtils;
import com.syrerix.bean.AnyEventType;
import com.syrerix.common.util.LogUtil;
import com.thanosfisherman.wifiutils.ConnectorUtils;
import com.thanosfisherman.wifiutils.WeakHandler;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.DisconnectCallbackHolder;
import com.thanosfisherman.wifiutils.wifiConnect.WifiConnectionCallback;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveErrorCode;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveSuccessListener;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

/**
 * Each instance keeps its own caches, timer and attempt fields, but whether an attempt is stale is
 * judged against a process-wide session counter shared by all instances.
 */
public class NaxWiFiUtil {
    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String TAG = "jsLog";
    private static final String KEY_WIFI_NAME = "wifiName";
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
    private static final String KEY_FREQ = "freq";
    private static final String KEY_WIFI_SSID = "ssid";
    private static final int REQUEST_CODE = 1;
    private WifiManager wifiManager;
    private List<ScanResult> scanResults;
    private Handler handler;
    private int timeOut;//当前次数
    private long timeout;//超时时长(毫秒)
    private Timer timerWifi;
    private static final long CONNECT_REQUEST_COOLDOWN_MS = 2000L;
    private static final long CONNECT_REQUEST_TIMEOUT_MS = 15000L;
    /**
     * Guards the request-guard flags and every connectWifiX attempt field; the timer, tick counter
     * and scan cache are not covered by it.
     */
    private final Object connectLock = new Object();
    /**
     * Bound to the main looper, so the 15 s guard release runs on the main thread whichever thread
     * started the request.
     */
    private final Handler connectGuardHandler = new Handler(Looper.getMainLooper());
    /**
     * Measured with SystemClock.elapsedRealtime, so wall-clock changes do not shorten or stretch
     * the 2 s cooldown.
     */
    private long lastConnectRequestAtMs = 0L;
    private boolean connectRequestInFlight = false;
    /**
     * Posted by beginConnectRequestGuard as a backstop, so a request whose callbacks never arrive
     * still frees the guard after 15 s.
     */
    private final Runnable connectGuardTimeoutRunnable = this::clearConnectRequestGuard;
    /**
     * Shared across instances: a new attempt on any instance advances it and makes every older
     * attempt on every instance stale.
     */
    private static final AtomicInteger CONNECT_WIFI_X_SESSION_SEQ = new AtomicInteger(0);
    /**
     * Counts attempts on this instance; timer ticks and library callbacks capture it so they can
     * tell whether they still belong to the live attempt.
     */
    private int connectWifiXAttemptId = 0;
    private int connectWifiXSessionId = 0;
    private boolean connectWifiXAttemptFinished = false;
    private boolean connectWifiXAttemptSucceeded = false;
    /**
     * Stored in normalized form, and empty when unknown, so it can be compared directly with a
     * normalized WifiInfo SSID.
     */
    private String connectWifiXTargetSsid = "";
    private String connectWifiXTargetBssid = "";
    private BroadcastReceiver wifiScanReceiver;

    static {
        // Switches a process-wide fastjson TypeUtils setting on as soon as this class loads, which
        // affects all fastjson use in the process, not only this class.
        TypeUtils.compatibleWithFieldName = true;
    }

    private ConnectivityManager connectivityManager;
    private Context context;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 0) {
                int attemptId = msg.arg1;
                // Ticks from an older attempt, or ticks queued after the attempt finished or was
                // cancelled, are dropped here.
                if (!isCurrentConnectWifiXAttempt(attemptId)) {
                    return;
                }
                // Before Android 10, each tick checks the real connection, so a join that the
                // library never reports still ends the attempt as a success.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && context != null) {
                    if (isCurrentConnectWifiXTargetConnected(context, attemptId)) {
                        // A library callback may have finished the attempt since the check above;
                        // in that case it already posted its event and nothing more is done here.
                        if (!finishConnectWifiXAttempt(attemptId, true)) {
                            return;
                        }
                        EventBus.getDefault().post(new AnyEventType("event_wifi_connect_success", 0, ""));
                        cancelInternal(true);
                        return;
                    }
                }

                timeOut++;
                // With timeout set to 15000 the limit is 15 ticks, so the attempt times out on the
                // 16th tick, about 16 s after the timer started (first tick at 1 s, then every 1
                // s).
                if (timeOut > timeout / 1000) {
                    // The final check uses <= Q, so Android 10 also gets one last connection check
                    // at timeout; above Android 10 a timeout always ends as failure.
                    boolean connected = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                            && context != null
                            && isCurrentConnectWifiXTargetConnected(context, attemptId);
                    if (!finishConnectWifiXAttempt(attemptId, connected)) {
                        return;
                    }
                    if (connected) {
                        EventBus.getDefault().post(new AnyEventType("event_wifi_connect_success", 0, ""));
                        cancelInternal(true);
                    } else {
                        EventBus.getDefault().post(new AnyEventType("event_wifi_connect_success", 2, ""));
                        cancelInternal(true);
                        // On failure the library session opened for this attempt is released;
                        // disconnectConnectWifiXSession does nothing below Android 10.
                        disconnectConnectWifiXSession(getCurrentConnectWifiXSessionId());
                    }
                }
            }
        }
    };

    /**
     * Returns false without touching state if a request is in flight or one started less than 2000
     * ms ago; e.g. a start at 10000 ms and a retry at 11500 ms gives 1500 < 2000, so the retry is
     * refused. Callers treat a refusal as an accepted request and return true.
     */
    private boolean beginConnectRequestGuard() {
        synchronized (connectLock) {
            long nowMs = SystemClock.elapsedRealtime();
            if (connectRequestInFlight) {
                return false;
            }
            if (nowMs - lastConnectRequestAtMs < CONNECT_REQUEST_COOLDOWN_MS) {
                return false;
            }
            connectRequestInFlight = true;
            lastConnectRequestAtMs = nowMs;
        }
        // Removing first makes the 15 s backstop count from this request, not from an earlier one.
        connectGuardHandler.removeCallbacks(connectGuardTimeoutRunnable);
        connectGuardHandler.postDelayed(connectGuardTimeoutRunnable, CONNECT_REQUEST_TIMEOUT_MS);
        return true;
    }

    /**
     * Called from callbacks, failure paths and cancel; clearing twice is harmless, and
     * lastConnectRequestAtMs is kept so the 2 s cooldown still applies.
     */
    private void clearConnectRequestGuard() {
        synchronized (connectLock) {
            connectRequestInFlight = false;
        }
        connectGuardHandler.removeCallbacks(connectGuardTimeoutRunnable);
    }

    /**
     * Must run before cancelInternal and before the timer starts, so any tick or callback from the
     * previous attempt already fails the current-attempt checks.
     */
    private int beginConnectWifiXAttempt(ScanResult scanResult) {
        synchronized (connectLock) {
            connectWifiXAttemptId++;
            // Taken from the shared counter, so the session id doubles as the connection id passed
            // to the library and to the disconnect calls.
            connectWifiXSessionId = CONNECT_WIFI_X_SESSION_SEQ.incrementAndGet();
            connectWifiXAttemptFinished = false;
            connectWifiXAttemptSucceeded = false;
            connectWifiXTargetSsid = normalizeWifiSsid(scanResult == null ? null : scanResult.SSID);
            // The BSSID is kept so isConnectedToExpectedWifi can match the exact access point even
            // when several networks share an SSID.
            connectWifiXTargetBssid = scanResult == null || scanResult.BSSID == null ? "" : scanResult.BSSID;
            return connectWifiXAttemptId;
        }
    }

    private int getCurrentConnectWifiXSessionId() {
        synchronized (connectLock) {
            return connectWifiXSessionId;
        }
    }

    private boolean isCurrentConnectWifiXAttempt(int attemptId) {
        synchronized (connectLock) {
            // An attempt is current when its id matches, it has not finished, and no attempt on
            // any instance has since taken a newer session number.
            return attemptId == connectWifiXAttemptId
                    && !connectWifiXAttemptFinished
                    && connectWifiXSessionId == CONNECT_WIFI_X_SESSION_SEQ.get();
        }
    }

    private boolean isCurrentConnectWifiXTargetConnected(Context context, int attemptId) {
        String targetSsid;
        String targetBssid;
        synchronized (connectLock) {
            if (attemptId != connectWifiXAttemptId
                    || connectWifiXAttemptFinished
                    || connectWifiXSessionId != CONNECT_WIFI_X_SESSION_SEQ.get()) {
                return false;
            }
            // The targets are copied under the lock and the system query runs outside it, so a
            // slow WifiManager call does not block the callbacks that need connectLock.
            targetSsid = connectWifiXTargetSsid;
            targetBssid = connectWifiXTargetBssid;
        }
        return isConnectedToExpectedWifi(context, targetSsid, targetBssid);
    }

    /**
     * The single point where an attempt ends: it returns true only to the first caller for a live
     * attempt and records the outcome, so a timer tick and a library callback racing each other
     * post one event between them.
     */
    private boolean finishConnectWifiXAttempt(int attemptId, boolean succeeded) {
        synchronized (connectLock) {
            if (attemptId != connectWifiXAttemptId
                    || connectWifiXAttemptFinished
                    || connectWifiXSessionId != CONNECT_WIFI_X_SESSION_SEQ.get()) {
                return false;
            }
            connectWifiXAttemptFinished = true;
            connectWifiXAttemptSucceeded = succeeded;
            return true;
        }
    }

    private boolean tryFinishConnectWifiXAttempt(int attemptId) {
        return finishConnectWifiXAttempt(attemptId, false);
    }

    /**
     * Unlike finishConnectWifiXAttempt it ignores the attempt id and clears the targets, so any
     * tick or callback still in flight is treated as stale.
     */
    private void invalidateCurrentConnectWifiXAttempt() {
        synchronized (connectLock) {
            connectWifiXAttemptFinished = true;
            connectWifiXAttemptSucceeded = false;
            connectWifiXTargetSsid = "";
            connectWifiXTargetBssid = "";
        }
    }

    /**
     * True while the attempt is still running or ended in failure; only a finished, successful
     * attempt keeps its session.
     */
    private boolean shouldDisconnectCurrentConnectWifiXSessionOnCancel() {
        synchronized (connectLock) {
            return !connectWifiXAttemptFinished || !connectWifiXAttemptSucceeded;
        }
    }

    /**
     * Stops ticks both by removing queued messages and by cancelling the Timer, then resets the
     * tick count; connectWifiX passes false because it has just taken the guard for its own
     * request.
     */
    private void cancelInternal(boolean clearConnectRequestGuard) {
        if (mHandler != null) {
            mHandler.removeMessages(0);
        }
        if (timerWifi != null) {
            timerWifi.cancel();
            timerWifi = null;
        }
        timeOut = 0;
        if (clearConnectRequestGuard) {
            clearConnectRequestGuard();
        }
    }

    /**
     * A BSSID match (case-insensitive) wins first; otherwise the normalized SSIDs must be equal
     * and non-empty, so an unknown target or unknown current SSID never matches by name.
     */
    private boolean isConnectedToExpectedWifi(Context context, String expectedSsid, String expectedBssid) {
        if (context == null) {
            return false;
        }
        WifiInfo connectInfo = getWiFiManager(context).getConnectionInfo();
        LogUtil.d(TAG, "native-WiFi connect info: " + connectInfo);
        if (connectInfo == null) {
            return false;
        }
        String currentSsid = normalizeWifiSsid(connectInfo.getSSID());
        String currentBssid = connectInfo.getBSSID();
        if (!TextUtils.isEmpty(expectedBssid) && !TextUtils.isEmpty(currentBssid)
                && expectedBssid.equalsIgnoreCase(currentBssid)) {
            return true;
        }
        return !TextUtils.isEmpty(expectedSsid) && expectedSsid.equals(currentSsid);
    }

    /**
     * WifiInfo reports SSIDs in double quotes, so "\"Nax_01\"" becomes Nax_01; the placeholders
     * for an unknown or absent SSID become empty.
     */
    private String normalizeWifiSsid(String ssid) {
        if (ssid == null) {
            return "";
        }
        String normalized = ssid.replace("\"", "").trim();
        if ("<unknown ssid>".equalsIgnoreCase(normalized) || "<<none>>".equalsIgnoreCase(normalized)) {
            return "";
        }
        return normalized;
    }

    /**
     * Looks up the ConnectorUtils overload that takes a trailing int connection id and calls it
     * reflectively, falling back to the overload without it when the library lacks that method.
     */
    private boolean connectToWifiCompat(@NonNull Context context,
                                        @Nullable WifiManager wifiManager,
                                        @Nullable ConnectivityManager connectivityManager,
                                        @NonNull WeakHandler weakHandler,
                                        @NonNull ScanResult scanResult,
                                        @NonNull String password,
                                        @NonNull WifiConnectionCallback callback,
                                        boolean disableNetworkConstraints,
                                        @Nullable String savedSsidName,
                                        int connectionId) {
        try {
            java.lang.reflect.Method connectToWifi = ConnectorUtils.class.getMethod(
                    "connectToWifi",
                    Context.class,
                    WifiManager.class,
                    ConnectivityManager.class,
                    WeakHandler.class,
                    ScanResult.class,
                    String.class,
                    WifiConnectionCallback.class,
                    boolean.class,
                    String.class,
                    int.class);
            Object result = connectToWifi.invoke(null,
                    context,
                    wifiManager,
                    connectivityManager,
                    weakHandler,
                    scanResult,
                    password,
                    callback,
                    disableNetworkConstraints,
                    savedSsidName,
                    connectionId);
            // A result that is not a Boolean, such as null, counts as not started.
            return result instanceof Boolean && (Boolean) result;
        } catch (NoSuchMethodException e) {
            // Without the id-taking overload the library cannot tie the connection to this
            // session, so connectionId is not passed on.
            return ConnectorUtils.connectToWifi(context,
                    wifiManager,
                    connectivityManager,
                    weakHandler,
                    scanResult,
                    password,
                    callback,
                    disableNetworkConstraints,
                    savedSsidName);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // The real exception is unwrapped so callers still catch a RuntimeException and
            // isTooManyRequestsException sees the platform exception in the cause chain.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * Used when the current attempt ends in failure or is cancelled; it works only from Android 10
     * on and with a positive session id, and may use the legacy disconnect.
     */
    private void disconnectConnectWifiXSession(int connectionId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || connectionId <= 0) {
            return;
        }
        disconnectConnectWifiXSessionCompat(connectionId, true);
    }

    /**
     * Used by callbacks that arrive after their attempt ended; it never falls back to the legacy
     * disconnect.
     */
    private void disconnectStaleConnectWifiXSession(int connectionId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || connectionId <= 0) {
            return;
        }
        disconnectConnectWifiXSessionCompat(connectionId, false);
    }

    /**
     * Prefers the library's disconnect(int, boolean) that targets one connection id, always
     * passing true as its second argument.
     */
    private boolean disconnectConnectWifiXSessionCompat(int connectionId, boolean legacyFallback) {
        DisconnectCallbackHolder holder = DisconnectCallbackHolder.getInstance();
        try {
            java.lang.reflect.Method disconnect = DisconnectCallbackHolder.class.getMethod(
                    "disconnect",
                    int.class,
                    boolean.class);
            Object result = disconnect.invoke(holder, connectionId, Boolean.TRUE);
            // Any result that is not a Boolean, such as null from a void method, counts as
            // success.
            return !(result instanceof Boolean) || (Boolean) result;
        } catch (NoSuchMethodException e) {
            // The legacy module has no way to target a single connection, so a stale session is
            // left alone rather than cutting off the session of a newer attempt.
            if (!legacyFallback) {
                LogUtil.w(TAG, "native-WiFi skip stale session disconnect: legacy wifi module has no owner-scoped API");
                return false;
            }
            // The process binding to the requested network is dropped before the legacy
            // disconnect.
            holder.unbindProcessFromNetwork();
            holder.disconnect();
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * Walks the whole cause chain and matches by class name, so wrapped exceptions from reflection
     * or the library are still recognised.
     */
    private boolean isTooManyRequestsException(Throwable throwable) {
        while (throwable != null) {
            if ("android.net.ConnectivityManager$TooManyRequestsException".equals(throwable.getClass().getName())) {
                return true;
            }
            throwable = throwable.getCause();
        }
        return false;
    }

    /**
     * Returns true when the request was handed to the library or was refused as a duplicate, and
     * false when the network is not in the scan cache, permission is missing or the library threw.
     * Outcomes arrive later as event code 0 or 1.
     */
    public boolean connectWifi(Context context, ScanResult scanResult, String password) {
        LogUtil.d(TAG, "native-开始连接WiFi");
        ScanResult findScanResult = findScanResult(scanResult);
        if (findScanResult == null) {
            return false;
        }

        // A refused duplicate posts no event; the caller relies on the events of the request
        // already in flight.
        if (!beginConnectRequestGuard()) {
            LogUtil.w(TAG, "native-WiFi connect request ignored: duplicate/too frequent");
            return true;
        }

        WeakHandler weakHandler = new WeakHandler();
        // Only fine location is checked; without it the guard is released and false is returned
        // without posting any event.
        int permission = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            try {
                ConnectorUtils.connectToWifi(context.getApplicationContext(),
                        getWiFiManager(context),
                        getConnectivityManager(context),
                        weakHandler,
                        findScanResult,
                        password,
                        new WifiConnectionCallback() {
                            @Override
                            public void errorConnect(@NonNull ConnectionErrorCode errorCode) {
                                clearConnectRequestGuard();
                                EventBus.getDefault().post(new AnyEventType("event_wifi_connect_success", 1, ""));
                            }

                            @Override
                            public void successfulConnect() {
                                clearConnectRequestGuard();
                                EventBus.getDefault().post(new AnyEventType("event_wifi_connect_success", 0, ""));
                            }
                        }, false, scanResult.SSID);
                // Success here means only that the library accepted the request; the guard stays
                // held until a callback or the 15 s backstop releases it.
                return true;
            } catch (RuntimeException e) {
                // The guard is released before the failure event is posted, so a listener may
                // retry at once once the 2 s cooldown has passed.
                clearConnectRequestGuard();
                if (isTooManyRequestsException(e)) {
                    LogUtil.w(TAG, "native-WiFi requestNetwork too many requests: " + e.getMessage());
                } else {
                    LogUtil.e(TAG, "native-WiFi connect exception: " + e.getMessage());
                }
                EventBus.getDefault().post(new AnyEventType("event_wifi_connect_success", 1, ""));
                return false;
            }
        }
        clearConnectRequestGuard();
        return false;
    }

    /**
     * Like connectWifi but with its own attempt tracking: the Timer and mHandler watch the
     * connection for about 16 s, and each of the success callback, error callback, failed start
     * and timeout tries to finish the attempt, posting code 0, 1 or 2 only if it was first.
     */
    public boolean connectWifiX(Context context, ScanResult scanResult, String password) {
        LogUtil.d(TAG, "native-开始连接WiFi");
        if (context == null) {
            return false;
        }
        // The context is kept for mHandler's connection checks, which run after this method
        // returns.
        this.context = context;
        ScanResult findScanResult = findScanResult(scanResult);
        if (findScanResult == null) {
            return false;
        }

        if (!beginConnectRequestGuard()) {
            LogUtil.w(TAG, "native-WiFi connectX request ignored: duplicate/too frequent");
            return true;
        }

        // The attempt number is captured by both the timer task and the library callbacks, and the
        // session id is also handed to the library as the connection id.
        int attemptId = beginConnectWifiXAttempt(findScanResult);
        int connectionId = getCurrentConnectWifiXSessionId();
        this.timeout = 15000;
        // Stops the previous attempt's timer and resets the tick count without releasing the guard
        // taken just above.
        cancelInternal(false);

        //开启定时器
        timerWifi = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                //通过handler发送一个消息
                Message message = new Message();
                message.what = 0;
                // The attempt number travels in arg1 so mHandler can drop ticks from an attempt
                // that has already been replaced.
                message.arg1 = attemptId;
                message.obj = "";   //用于携带信息
                mHandler.sendMessage(message);  //用于发送消息
            }
        };
        // The first tick comes after 1 s and then every second until cancelInternal cancels the
        // timer.
        timerWifi.schedule(task, 1000, 1000);//定时器

        WeakHandler weakHandler = new WeakHandler();
        int permission = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            try {
                boolean started = connectToWifiCompat(context.getApplicationContext(),
                        getWiFiManager(context),
                        getConnectivityManager(context),
                        weakHandler,
                        findScanResult,
                        password,
                        new WifiConnectionCallback() {
                            @Override
                            public void errorConnect(@NonNull ConnectionErrorCode errorCode) {
                                // If the attempt already ended through timeout, cancel or success,
                                // the failing session is released as stale and no event is posted.
                                if (!tryFinishConnectWifiXAttempt(attemptId)) {
                                    disconnectStaleConnectWifiXSession(connectionId);
                                    return;
                                }
                                EventBus.getDefault().post(new AnyEventType("event_wifi_connect_success", 1, ""));
                                cancelInternal(true);
                                disconnectConnectWifiXSession(connectionId);
                            }

                            @Override
                            public void successfulConnect() {
                                // A success that arrives after timeout or cancel does not reverse
                                // the reported outcome; its session is released as stale.
                                if (!finishConnectWifiXAttempt(attemptId, true)) {
                                    disconnectStaleConnectWifiXSession(connectionId);
                                    return;
                                }
                                EventBus.getDefault().post(new AnyEventType("event_wifi_connect_success", 0, ""));
                                cancelInternal(true);
                            }
                        }, false, findScanResult.SSID, connectionId);
                // When the library refuses to start, a callback may already have finished the
                // attempt, so the failure event is posted only if this path finished it.
                if (!started) {
                    boolean postFailure = tryFinishConnectWifiXAttempt(attemptId);
                    cancelInternal(true);
                    disconnectConnectWifiXSession(connectionId);
                    if (postFailure) {
                        EventBus.getDefault().post(new AnyEventType("event_wifi_connect_success", 1, ""));
                    }
                    return false;
                }
                return true;
            } catch (RuntimeException e) {
                // Cleanup runs before logging and posting so the timer is stopped and the guard
                // released even if a listener throws.
                boolean postFailure = tryFinishConnectWifiXAttempt(attemptId);
                cancelInternal(true);
                disconnectConnectWifiXSession(connectionId);
                if (isTooManyRequestsException(e)) {
                    LogUtil.w(TAG, "native-WiFi connectX requestNetwork too many requests: " + e.getMessage());
                } else {
                    LogUtil.e(TAG, "native-WiFi connectX exception: " + e.getMessage());
                }
                if (postFailure) {
                    EventBus.getDefault().post(new AnyEventType("event_wifi_connect_success", 1, ""));
                }
                return false;
            }
        }
        // Without fine location permission the attempt is closed and its session released, but no
        // event is posted.
        tryFinishConnectWifiXAttempt(attemptId);
        cancelInternal(true);
        disconnectConnectWifiXSession(connectionId);
        return false;
    }

    public void cancel() {
        cancel(true);
    }

    /**
     * On Android 10 this calls cancel(false), which also disconnects an attempt that ended
     * successfully; on every other version it behaves like cancel().
     */
    public void cancelAndDisconnectSuccessfulSessionOnAndroid10() {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
            cancel(true);
            return;
        }
        cancel(false);
    }

    /**
     * Decides from the attempt's outcome whether to invalidate the attempt and disconnect its
     * session, then always stops the timer and releases the guard. On Android 10 a successful
     * attempt is kept by cancel(true) but invalidated and disconnected by cancel(false).
     */
    private void cancel(boolean disconnectSuccessfulSession) {
        int connectionId = getCurrentConnectWifiXSessionId();
        // Read before any invalidation, because invalidateCurrentConnectWifiXAttempt marks the
        // attempt as not succeeded.
        boolean disconnectBeforeInvalidate = shouldDisconnectCurrentConnectWifiXSessionOnCancel();
        // Trace on Android 10 with a successful attempt: the flag starts false, and with
        // disconnectSuccessfulSession false it is forced to true, so the session is invalidated
        // and disconnected.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !disconnectSuccessfulSession && !disconnectBeforeInvalidate) {
            disconnectBeforeInvalidate = true;
        }
        // Outside Android 10 the attempt is always invalidated, so late ticks and callbacks become
        // stale; on Android 10 a kept successful attempt stays as it is.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q || disconnectBeforeInvalidate) {
            invalidateCurrentConnectWifiXAttempt();
        }
        cancelInternal(true);
        if (disconnectBeforeInvalidate) {
            disconnectConnectWifiXSession(connectionId);
        }
    }

    /**
     * True when the current SSID contains Nax_ or nax_ anywhere; the quotes WifiInfo adds do not
     * affect a substring match.
     */
    public boolean connectedWifiInfo(Context context) {
        WifiManager wifiManager = getWiFiManager(context);
        WifiInfo connectInfo = wifiManager.getConnectionInfo();
        LogUtil.d(TAG, "native-WiFi connect info: " + connectInfo.toString());
        if (connectInfo.getSSID() != null && (connectInfo.getSSID().contains("Nax_") || connectInfo.getSSID().contains("nax_"))) {
            return true;
        }
        return false;
    }

    /**
     * Removes the saved network by SSID through WifiUtils and empties the scan cache whichever way
     * the removal ends.
     */
    public void disconnectWifi(Context context, String ssid) {
        if (ssid == null || ssid.isEmpty()) {
            return;
        }
        WifiUtils.withContext(context.getApplicationContext()).remove(ssid, new RemoveSuccessListener() {
            @Override
            public void success() {
                // After clearing, scanResults is an empty list rather than null, so findScanResult
                // returns null and both connect methods return false until a new scan fills the
                // cache.
                if (scanResults != null) {
                    scanResults.clear();
                }
            }

            @Override
            public void failed(@NonNull RemoveErrorCode errorCode) {
                if (scanResults != null) scanResults.clear();
            }
        });
    }


    /**
     * With no cache yet the caller's result is used as it is; with a cache the entry whose SSID
     * matches exactly is returned, or null when none does.
     */
    private ScanResult findScanResult(ScanResult ssid) {
        if (scanResults == null) {
            return ssid;
        }
        for (ScanResult scanResult : scanResults) {
            if (scanResult.SSID.equals(ssid.SSID)) {
                return scanResult;
            }
        }
        return null;
    }

    /**
     * Registers a one-shot receiver before starting the scan so the result broadcast cannot arrive
     * before it is listening; results reach listeners as an event_wifi_scan event.
     */
    public List<ScanResult> startScan(Context context) {
        LogUtil.d(TAG, "native-开始搜索附近WiFi");
        WifiManager wiFiManager = getWiFiManager(context);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.d(TAG, "native-接收器返回搜索消息");
                // Both branches reload the same way; the extra only changes the log line, because
                // a failed update still leaves the previous results readable.
                boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                if (success) {
                    LogUtil.d(TAG, "native-搜索附近WiFi，有更新");
                    scanResults = getWiFiScanResult(context);
                    scanResults = sortScanResult(scanResults);
                } else {
                    LogUtil.d(TAG, "native-搜索附近WiFi，不成功");
                    scanResults = getWiFiScanResult(context);
                    scanResults = sortScanResult(scanResults);
                }
                EventBus.getDefault().post(new AnyEventType("event_wifi_scan", 0, scanResults));
                // The receiver removes itself after the first broadcast, so each call yields at
                // most one event.
                context.getApplicationContext().unregisterReceiver(this);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);
        boolean success = wiFiManager.startScan();
        // When the scan request is refused no broadcast is expected, so the receiver is removed
        // and the cache is refreshed synchronously; no event is posted on this path.
        if (!success) {
            LogUtil.d(TAG, "native-搜索附近WiFi，调用失败");
            context.getApplicationContext().unregisterReceiver(broadcastReceiver);
            scanResults = getWiFiScanResult(context);
            scanResults = sortScanResult(scanResults);
        }
        // Returns the list cached at call time. After a started scan the receiver updates
        // scanResults later and unregisters itself after the first broadcast.
        return scanResults;
    }

    /**
     * Receives the filtered Nax_ list; it can also receive the cached scanResults, which may be
     * null if no scan has completed yet.
     */
    public interface ScanCallback {
        void onSuccess(List<ScanResult> results);
    }

    public void startScanNew(Context context, ScanCallback callback) {

        startScanNewI(context, callback, 0);
    }

    /**
     * Delivers results through the callback from the broadcast, a 6 s fallback, or an immediate
     * read when startScan is refused; continueNum marks the single retry allowed after a refused
     * scan with no results.
     */
    public void startScanNewI(Context context, ScanCallback callback, int continueNum) {
        Log.d(TAG, "native-开始搜索附近WiFi new");
        if (context == null) {
            return;
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Clears every pending fallback, delayed delivery and retry from an earlier call, so only
        // the latest call's callback is run.
        handler.removeCallbacksAndMessages(null);

        // 6秒超时兜底
        
        Runnable timeout = () -> {
            callback.onSuccess(scanResults);
        };
        // If no broadcast arrives within 6 s the callback gets whatever scanResults holds at that
        // moment.
        handler.postDelayed(timeout, 6000);
        // The receiver from an earlier call is removed first; the exception is ignored because
        // that receiver may already have unregistered itself.
        if (wifiScanReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(wifiScanReceiver);
            } catch (IllegalArgumentException e) {

            }
        }
        wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "native-接收器返回搜索消息");
                // A broadcast cancels the fallback so the callback is not called twice for one
                // scan.
                handler.removeCallbacks(timeout);

                try {
                    context.getApplicationContext().unregisterReceiver(wifiScanReceiver);
                } catch (IllegalArgumentException e) {

                }

                // Results are read 1 s after the broadcast rather than inside onReceive.
                handler.postDelayed(() -> {
                    List<ScanResult> list = getWiFiScanResult(context);
                    list = sortScanResult(list);
                    scanResults = list;
                    Log.d(TAG, "扫描完成，找到 " + list.size() + " 个 WiFi");
                    callback.onSuccess(list);
                }, 1000);
            }
        };
        try {
            context.getApplicationContext().unregisterReceiver(wifiScanReceiver);
        } catch (IllegalArgumentException e) {

        }

        IntentFilter i = new IntentFilter();
        i.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.getApplicationContext().registerReceiver(wifiScanReceiver, i);

        WifiManager wm = getWiFiManager(context);
        boolean ok = wm.startScan();

        // A refused scan cancels the fallback and reads the current system list at once.
        if (!ok) {
            Log.d(TAG, "native-搜索附近WiFi，调用失败");
            handler.removeCallbacks(timeout);
            List<ScanResult> list = getWiFiScanResult(context);
            list = sortScanResult(list);
            scanResults = list;
            if (!list.isEmpty()) {
                try {
                    context.getApplicationContext().unregisterReceiver(wifiScanReceiver);
                } catch (IllegalArgumentException e) {

                }
                callback.onSuccess(scanResults);
            } else {

                // First refusal with an empty list: rescan once after 3 s with continueNum 1; a
                // second empty refusal delivers the empty list.
                if (continueNum >= 1) {
                    callback.onSuccess(scanResults);
                } else {
                    // 主动触发一次
                    handler.postDelayed(() -> {
                        startScanNewI(context, callback, 1);
                    }, 3000);
                }


            }
        }
    }


    /**
     * Reports only whether the Wi-Fi radio is enabled, not whether a network is connected.
     */
    public boolean isWiFiEnable(Context context) {
        WifiManager wiFiManager = getWiFiManager(context);
        return wiFiManager.isWifiEnabled();
    }

    /**
     * Created once from the first context's application context and reused for later calls.
     */
    private WifiManager getWiFiManager(Context context) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    private ConnectivityManager getConnectivityManager(Context mContext) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    /**
     * Returns an empty list without fine location permission; otherwise the list comes from
     * WifiManager.getScanResults.
     */
    private List<ScanResult> getWiFiScanResult(Context context) {
        List<ScanResult> list = new ArrayList<>();
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return list;
        }
        WifiManager wiFiManager = getWiFiManager(context);
        return wiFiManager.getScanResults();
    }

    /**
     * Keeps only entries whose SSID starts with Nax_ (case-sensitive) in their input order,
     * skipping entries equal to one already kept by ScanResult.equals.
     */
    private List<ScanResult> sortScanResult(List<ScanResult> resultList) {
        List<ScanResult> list = new ArrayList<>();
        for (ScanResult scanResult : resultList) {
            if (scanResult.SSID.startsWith("Nax_") && !list.contains(scanResult)) {
                list.add(scanResult);
            }
        }
        return list;
    }

    /**
     * True when any entry with a non-empty SSID equals ssid exactly.
     */
    private boolean containName(List<ScanResult> resultList, String ssid) {
        for (ScanResult scanResult : resultList) {
            if (!TextUtils.isEmpty(scanResult.SSID)) {
                if (scanResult.SSID.equals(ssid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops entries with an empty SSID and keeps the rest in order, duplicates included.
     */
    private List<ScanResult> noSameName(List<ScanResult> resultList) {
        List<ScanResult> list = new ArrayList<>();
        for (ScanResult scanResult : resultList) {
            if (!TextUtils.isEmpty(scanResult.SSID)) {
                list.add(scanResult);
            }
        }
        return list;
    }

}
