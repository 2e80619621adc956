/*
 * Tracks whether a Wi-Fi network is present, which SSID it reports and whether the device has a
 * connection, and posts a Snapshot over EventBus when that picture changes. runWifi registers
 * three sources: a Wi-Fi network callback, a cellular network callback and a Wi-Fi state broadcast
 * receiver. Each source posts its work onto the main-thread handler, so the network set, the
 * per-network caches and the retry fields are only touched there. Those handlers call
 * scheduleEvaluate, which merges bursts into one evaluate 250 ms later. evaluate reads the link
 * state and SSID through Config, drives the SSID retry schedule and stores the posted snapshot in
 * a static field that wifiCancel clears.
 */
package com.syrerix.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.syrerix.bean.AnyEventType;
import com.syrerix.common.config.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * WiFi 状态检测器：监听 WIFI / 蜂窝网络回调与 WIFI 开关广播，经 250ms 合并去抖后重算快照。
 *
 * <p>有 wifi 网络但 SSID 尚未读到（空或含 "unknown"）时，按 {@link #SSID_RETRY_DELAYS_MS}
 * 相对 wifi 可用时刻重试读取。快照内容变化或 wifi 丢失时经 EventBus 发
 * {@link AnyEventType}("event_wifi_update")；最近一次快照可由 {@link #latestSnapshot()} 读取。
 */
public class WifiStateUtil {

    /**
     * Application context, or the given context when that is null; set by runWifi, and evaluate
     * returns early while it is null.
     */
    private Context appContext;
    /** 主线程 Handler —— 所有回调投到这里执行。 */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** WIFI transport capable 的 Network 集合（主线程独占）。 */
    private final Set<Network> wifiNetworks = new HashSet<>();
    /**
     * 每个 WIFI Network 的 SSID 缓存（主线程独占），来自 API29+ {@code onCapabilitiesChanged} 的
     * transportInfo；值变化时触发 evaluate。
     */
    private final Map<Network, String> transportSsids = new HashMap<>();
    /**
     * 每个 WIFI Network 的 LinkProperties 归一化键（排序、';' 拼接的 link address 集合）；
     * 值变化时触发 evaluate。
     */
    private final Map<Network, String> linkAddressKeys = new HashMap<>();
    /**
     * Null before runWifi and after wifiCancel; both network register methods return early when it
     * is null.
     */
    private ConnectivityManager connectivityManager;

    /**
     * Kept so wifiCancel can unregister them; each is set back to null when its registration
     * throws.
     */
    private ConnectivityManager.NetworkCallback wifiCallback;
    private ConnectivityManager.NetworkCallback cellCallback;
    private BroadcastReceiver wifiStateReceiver;
    /** registerReceiver 成功标记 —— wifiCancel 仅在此 true 时 unregister。 */    private boolean receiverRegistered;

    /** SSID 缺失重试时刻（ms，相对 wifi 可用时刻，5 档）。 */
    private static final long[] SSID_RETRY_DELAYS_MS = {2000L, 4000L, 6000L, 8000L, 10000L};
    /**
     * Index of the next step in SSID_RETRY_DELAYS_MS; a value equal to the array length means
     * retries are used up or cancelled.
     */
    private int ssidRetryIndex;
    /**
     * elapsedRealtime anchor set by resetSsidRetry; every step fires at this anchor plus its
     * delay, not relative to the previous retry.
     */
    private long wifiAvailableElapsed;
    /**
     * True from resetSsidRetry until cancellation or until the steps run out; scheduleSsidRetry
     * posts nothing while it is false.
     */
    private boolean ssidRetryArmed;
    /**
     * Stops ssidRetryRunnable from being posted twice when evaluate runs again before the pending
     * retry fires.
     */
    private boolean ssidRetryPosted;
    /** scheduleEvaluate 的合并去抖延时。 */    private static final long EVALUATE_DELAY_MS = 250L;
    private final Runnable evaluateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            evaluate();
        }
    };
    /** SSID 缺失重试：每次执行进入下一档，再重算。 */    private final Runnable ssidRetryRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared first so the evaluate below can post the next step; the index still advances
            // when stopped, and resetSsidRetry puts it back to zero.
            ssidRetryPosted = false;
            ssidRetryIndex++;
            if (!started) return;
            evaluate();
        }
    };
    /** 上次 evaluate 时是否有 wifi 网络，用于检测 wifi 丢失边沿。 */    private boolean wifiWasUp;

    /** runWifi 是否已执行（防重复启动）；wifiCancel 置 false。 */    private boolean started;

    /**
     * 最近一次发出事件的快照（其中 wifiLost 恒为 false），wifiCancel 清空。
     */
    private static volatile Snapshot latest;
    /**
     * Static, so callers can read the last posted snapshot without an instance; returns null
     * before the first event and after wifiCancel.
     */
    public static Snapshot latestSnapshot() {
        return latest;
    }
    public static final class Snapshot {
        /**
         * Result of Config.isNetConnected, and false when that call throws.
         */
        public final boolean hasLink;
        public final boolean wifiUp;       // 当前是否有 wifi 网络
        public final boolean nax;          // 已确认的 SSID 含 Nax_
        public final boolean wifiLost;     // 本次是否由有 wifi 变为无 wifi
        public final String ssid;          // 当前 SSID，null 按 "" 归一化
        /** SSID 是否已读到（非空且不含 "unknown"）。 */
        public final boolean ssidConfirmed;

        /** 将入参归一化并写入快照。 */        public Snapshot(boolean hasLink, boolean wifiLost, String ssid, boolean ssidConfirmed, boolean nax, boolean wifiUp) {
            this.hasLink = hasLink;
            this.wifiUp = wifiUp;
            this.nax = nax;
            this.wifiLost = wifiLost;
            this.ssid = ssid == null ? "" : ssid;
            this.ssidConfirmed = ssidConfirmed;
        }

        /** 比较两份快照内容（不含 wifiLost）。 */        static boolean isSameContent(Snapshot held, Snapshot candidate) {
            return held.sameContent(candidate);
        }

        /**
         * The constructor turns a null ssid into "", so the equals call below never runs on null.
         */
        private boolean sameContent(Snapshot that) {
            if (that == null) return false;
            return hasLink == that.hasLink
                    && wifiUp == that.wifiUp
                    && ssidConfirmed == that.ssidConfirmed
                    && nax == that.nax
                    && ssid.equals(that.ssid);
        }
    }

    /** 重算 wifi 状态；内容变化或 wifi 丢失时发 event_wifi_update 事件。 */    private void evaluate() {
        // Clears the restart flag even when skipping, so a request left by refreshForeground
        // cannot reset the retry schedule on a later run.
        if (!started || appContext == null) {
            restartUnconfirmedSsidRetry = false;
            return;
        }
        // Read and cleared at once, so only the evaluate that refreshForeground calls directly
        // sees true.
        boolean ssidRetryContinuation = restartUnconfirmedSsidRetry;
        restartUnconfirmedSsidRetry = false;
        // Wi-Fi presence comes from the set kept by the network callback, not from the SSID read.
        boolean hasWifi = !wifiNetworks.isEmpty();
        boolean hasLink = false;
        try {
            hasLink = Config.isNetConnected(appContext);
        } catch (Exception e) {
        }
        String ssid = "";
        // The SSID is only read while a Wi-Fi network is present; otherwise it stays "" and
        // ssidConfirmed is false.
        if (hasWifi) {
            try {
                ssid = Config.getConnectWifiSsid(appContext);
            } catch (Exception e) {
            }
            if (ssid == null) ssid = "";
        }
        // An SSID such as "Home" is confirmed; an empty value or any value containing "unknown" is
        // not, and nax can only be true for a confirmed SSID that contains "Nax_".
        boolean ssidConfirmed = !ssid.isEmpty() && !ssid.contains("unknown");
        boolean nax = ssidConfirmed && ssid.contains("Nax_");
        // Edge detection: true only on the first evaluate after the set empties, because wifiWasUp
        // is updated right away for the next run.
        boolean wifiLost = wifiWasUp && !hasWifi;
        wifiWasUp = hasWifi;

        // 有 wifi 但 SSID 未确认时重试读取，否则取消重试
        if (hasWifi && !ssidConfirmed) {
            // A foreground refresh restarts all five steps anchored at now, even if earlier steps
            // were used up.
            if (ssidRetryContinuation) {
                resetSsidRetry();
            }
            // Does nothing if a retry is already posted, the schedule is not armed, or every step
            // is used.
            scheduleSsidRetry();
        } else {
            // Cancelling moves the index to the end, so only resetSsidRetry, through onAvailable
            // or refreshForeground, starts retries again.
            cancelSsidRetry();
        }

        Snapshot snapshot = new Snapshot(hasLink, wifiLost, ssid, ssidConfirmed, nax, hasWifi);

        // Compared with the static last-posted snapshot, which is null after start or wifiCancel,
        // so the first evaluate of a session always posts.
        boolean skipNext = false;
        if (latest != null) {
            skipNext = Snapshot.isSameContent(latest, snapshot);
        }

        // 内容未变且非 wifi 丢失边沿时不重复发事件
        if (skipNext && !wifiLost) return;

        // 保存的快照不带 wifiLost 边沿
        latest = new Snapshot(hasLink, false, ssid, ssidConfirmed, nax, hasWifi);

        // The integer is 1 when this run saw Wi-Fi disappear and 0 otherwise; the payload is the
        // snapshot that still carries wifiLost.
        EventBus.getDefault().post(new AnyEventType(
                "event_wifi_update",
                wifiLost ? 1 : 0,
                snapshot
        ));
    }

    /**
     * Set by refreshForeground just before its direct evaluate call and cleared by every evaluate.
     */
    private boolean restartUnconfirmedSsidRetry;

    /** 返回最近一次快照。 */    public Snapshot getSnapshot() {
        // Reads the same static field as latestSnapshot.
        return latest;
    }

    /**
     * 前台刷新：在主线程立即重算；SSID 仍未确认时从第一档重新开始重试。
     */
    public void refreshForeground() {
        if (!started) return;
        // Re-posts itself to the main thread because the sets, maps and retry fields are only
        // changed there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshForeground();
                }
            });
            return;
        }
        restartUnconfirmedSsidRetry = true;
        // Drops any pending debounced run, since the direct evaluate below takes its place.
        mainHandler.removeCallbacks(evaluateRunnable);
        evaluate();
    }

    /**
     * A second call while started, or a null context, is ignored. started is set before
     * registering so that early callbacks pass their started check. The final scheduleEvaluate
     * yields a first snapshot 250 ms later even if no callback arrives.
     */
    public void runWifi(Context context) {
        if (started || context == null) return;
        appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        started = true;
        registerWifiCallback();
        registerCellCallback();
        registerWifiStateReceiver();
        scheduleEvaluate();
    }

    /** runWifi 的对称清理点：置 started=false 后续 evaluate 早返、unregister 全部。 */    public void wifiCancel() {
        started = false;
        // Removing every message drops pending evaluate and retry runnables and any queued
        // callback work; work posted afterwards stops at its started check.
        mainHandler.removeCallbacksAndMessages(null);
        ssidRetryPosted = false;
        ssidRetryArmed = false;
        if (connectivityManager != null) {
            if (wifiCallback != null) {
                try { connectivityManager.unregisterNetworkCallback(wifiCallback); } catch (Exception ignored) {}
            }
            if (cellCallback != null) {
                try { connectivityManager.unregisterNetworkCallback(cellCallback); } catch (Exception ignored) {}
            }
        }
        if (receiverRegistered && appContext != null && wifiStateReceiver != null) {
            try { appContext.unregisterReceiver(wifiStateReceiver); } catch (Exception ignored) {}
        }
        wifiCallback = null;
        cellCallback = null;
        wifiStateReceiver = null;
        receiverRegistered = false;
        connectivityManager = null;
        wifiNetworks.clear();
        transportSsids.clear();
        linkAddressKeys.clear();
        wifiWasUp = false;
        // Clearing the static snapshot makes the next session post its first evaluation whatever
        // its content.
        latest = null;
    }

    /** 注册 WIFI 网络回调：维护 wifi 网络集合与 SSID / 地址缓存，变化时排期 evaluate。 */    private void registerWifiCallback() {
        if (connectivityManager == null) return;
        // Matches Wi-Fi transport networks, with the INTERNET capability removed from the request
        // so networks without it are reported too.
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        wifiCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // 所有 wifiNetworks 改动投到主线程执行。
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started || network == null) return;
                        wifiNetworks.add(network);
                        // A newly available Wi-Fi network restarts the SSID retry schedule
                        // anchored at this moment.
                        resetSsidRetry();
                        scheduleEvaluate();
                    }
                });
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
                // Read on the callback thread; null means no WifiInfo, and the cache is left
                // unchanged.
                String ssid = transportSsidOf(capabilities);
                if (ssid == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started || network == null) return;
                        // put returns the previous value, so a repeated identical SSID schedules
                        // nothing; evaluate itself still reads the SSID through Config.
                        String prev = transportSsids.put(network, ssid);
                        if (!ssid.equals(prev)) {
                            scheduleEvaluate();
                        }
                    }
                });
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
                // Computed on the callback thread, so only the finished String is posted to the
                // main thread.
                String key = computeLinkAddressKey(lp);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started || network == null) return;
                        String prev = linkAddressKeys.put(network, key);
                        if (!key.equals(prev)) {
                            scheduleEvaluate();
                        }
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started || network == null) return;
                        // Drops the network from every per-network structure; if it was the last
                        // one, the next evaluate sees hasWifi false and reports the lost edge.
                        wifiNetworks.remove(network);
                        transportSsids.remove(network);
                        linkAddressKeys.remove(network);
                        scheduleEvaluate();
                    }
                });
            }
        };
        try {
            connectivityManager.registerNetworkCallback(req, wifiCallback);
        } catch (Exception e) {
            // Null marks a failed registration, so wifiCancel skips unregistering it.
            wifiCallback = null;
        }
    }

    /** 从 NetworkCapabilities 读取 transport SSID，见 readTransportSsid。 */    static String transportSsidOf(NetworkCapabilities nc) { return readTransportSsid(nc); }

    /** API29+ 从 transportInfo 的 WifiInfo 读 SSID；不可用时返回 null。 */
    private static String readTransportSsid(NetworkCapabilities nc) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        if (nc == null) return null;
        try {
            Object info = nc.getTransportInfo();
            if (!(info instanceof WifiInfo)) return null;
            String s = ((WifiInfo) info).getSSID();
            // A null SSID becomes "", which keeps "WifiInfo present" apart from the null that
            // means not available.
            return s == null ? "" : s;
        } catch (Exception e) {
            return null;
        }
    }

    /** 计算 LinkProperties 的稳定归一化键：link address 集合排序、IP/prefix、';' 拼接。 */    static String computeLinkAddressKey(LinkProperties lp) { return linkAddressKey(lp); }

    private static String linkAddressKey(LinkProperties lp) {
        if (lp == null) return "";
        List<String> parts = new ArrayList<>();
        List<LinkAddress> addresses = lp.getLinkAddresses();
        if (addresses != null) {
            for (int i = 0; i < addresses.size(); i++) {
                LinkAddress address = addresses.get(i);
                if (address != null && address.getAddress() != null) {
                    parts.add(address.getAddress().getHostAddress() + "/" + address.getPrefixLength());
                }
            }
        }
        Collections.sort(parts);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append(';');
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * Cellular changes keep no state here; they only schedule evaluate so hasLink is recomputed
     * when mobile networks come or go.
     */
    private void registerCellCallback() {
        if (connectivityManager == null) return;
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        cellCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started) return;
                        scheduleEvaluate();
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started) return;
                        scheduleEvaluate();
                    }
                });
            }
        };
        try {
            connectivityManager.registerNetworkCallback(req, cellCallback);
        } catch (Exception e) {
            cellCallback = null;
        }
    }

    private void registerWifiStateReceiver() {
        if (appContext == null) return;
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started || intent == null) return;
                        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                        // Only the disabling and disabled states act, clearing all Wi-Fi state at
                        // once; enabling and other states change nothing, and the network callback
                        // reports new networks.
                        if (state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_DISABLING) {
                            wifiNetworks.clear();
                            transportSsids.clear();
                            linkAddressKeys.clear();
                            scheduleEvaluate();
                        }
                    }
                });
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        try {
            // On API 33 and above the receiver is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(wifiStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(wifiStateReceiver, filter);
            }
            receiverRegistered = true;
        } catch (Exception e) {
            wifiStateReceiver = null;
            receiverRegistered = false;
        }
    }

    /** 重置 SSID 缺失重试：以当前时刻为锚点，从第一档开始。 */    private void resetSsidRetry() {
        wifiAvailableElapsed = SystemClock.elapsedRealtime();
        ssidRetryIndex = 0;
        ssidRetryArmed = true;
        ssidRetryPosted = false;
        // Removes a pending retry so an old step does not run against the new anchor.
        mainHandler.removeCallbacks(ssidRetryRunnable);
    }

    /** 取消 SSID 缺失重试，并把挡位置于末尾。 */
    private void cancelSsidRetry() {
        ssidRetryArmed = false;
        ssidRetryPosted = false;
        ssidRetryIndex = SSID_RETRY_DELAYS_MS.length;
        mainHandler.removeCallbacks(ssidRetryRunnable);
    }

    /** 合并排期 evaluate（delay=250ms），短期多次调用只留一次。 */    private void scheduleEvaluate() {
        // Removing before posting restarts the 250 ms window, so callbacks 100 ms apart give one
        // evaluate 250 ms after the last of them.
        mainHandler.removeCallbacks(evaluateRunnable);
        mainHandler.postDelayed(evaluateRunnable, EVALUATE_DELAY_MS);
    }

    private void scheduleSsidRetry() {
        // Once the index passes the last step, the schedule disarms itself.
        if (!ssidRetryArmed || ssidRetryPosted || ssidRetryIndex >= SSID_RETRY_DELAYS_MS.length) {
            if (ssidRetryIndex >= SSID_RETRY_DELAYS_MS.length) {
                ssidRetryArmed = false;
            }
            return;
        }
        // With the anchor at 1000 and index 2, the target is 7000; a call at 6500 gives a delay of
        // 500, and one at 7200 is clamped to 0 and runs at once.
        long expectedAt = wifiAvailableElapsed + SSID_RETRY_DELAYS_MS[ssidRetryIndex];
        long delay = expectedAt - SystemClock.elapsedRealtime();
        if (delay < 0) delay = 0L;
        ssidRetryPosted = true;
        mainHandler.postDelayed(ssidRetryRunnable, delay);
    }

}
