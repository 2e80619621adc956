/*
 * Keeps one OkHttp WebSocket connection alive with a ping heartbeat and throttled reconnects, and
 * turns incoming JSON messages into EventBus events. initSocket opens a socket tagged with a fresh
 * connect id, and the listener callbacks compare their id and socket with the current ones so that
 * callbacks from replaced sockets are ignored. Once the socket is open, a Timer posts to a Handler
 * every 10 s, and the Handler sends "ping" and counts the tick. A "heart" reply resets the count,
 * while three unanswered ticks or a failure schedule a reconnect. Cancel, onClosed and AP mode
 * stop reconnects, and socketLock guards the socket, the connect id and the tick counter.
 */
package com.syrerix.common.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.syrerix.base.DynamicBaseUrlInterceptor;
import com.syrerix.bean.AnyEventType;
import com.syrerix.bean.WebSocketBean;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.greenrobot.eventbus.EventBus;

public class WebSocketUtil {

    /**
     * Shared by every instance, with 40 s connect, read and write timeouts.
     */
    private static final OkHttpClient client;

    static {
        client = new OkHttpClient.Builder().connectTimeout(40, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).writeTimeout(40, TimeUnit.SECONDS).addInterceptor(new DynamicBaseUrlInterceptor()).build();
    }

    /**
     * Created by runHeart and cleared by heartCancel. It is not guarded by socketLock.
     */
    private Timer timer;
    private final Object socketLock = new Object();
    /**
     * Source of connect ids. initSocket and Cancel each take the next value, so any earlier
     * listener becomes stale.
     */
    private final AtomicInteger connectSeq = new AtomicInteger(0);
    /**
     * Volatile so that the heartbeat code can read it without taking the lock.
     */
    private volatile WebSocket webSocket;
    private volatile int activeConnectId = 0;
    /**
     * Zero means no attempt has been made yet, and scheduleReconnect treats that as the full
     * interval having passed.
     */
    private volatile long lastConnectAttemptMs = 0L;

    private static final long MIN_CONNECT_INTERVAL_MS = 1500L;
    /**
     * Rechecks the conditions when it runs, because Cancel or AP mode may have changed them during
     * the delay.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (apMode || status == 3) return;
            if (currentUrl == null || currentUrl.isEmpty()) return;
            initSocket(currentUrl);
        }
    };

    private void clearReconnect() {
        mHandler.removeCallbacks(reconnectRunnable);
    }

    /**
     * Callers hold socketLock. The socket is sent a normal close and then cancelled, which OkHttp
     * uses to release the connection at once. Each step swallows its own exception, so a failing
     * close still reaches cancel.
     */
    private void closeSocketLocked(WebSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close(1000, "Normal closure");
        } catch (Exception ignored) {
        }
        try {
            socket.cancel();
        } catch (Exception ignored) {
        }
    }

    /**
     * A callback counts only if its id is the active one and its socket is the stored one. Either
     * check alone would accept some superseded callbacks.
     */
    private boolean isCurrentSocket(int connectId, WebSocket socket) {
        synchronized (socketLock) {
            return connectId == activeConnectId && socket != null && socket == webSocket;
        }
    }

    /**
     * Delays the retry so that attempts stay at least 1500 ms apart, plus 50 ms. Example: the last
     * attempt 400 ms ago gives 1500-400+50 = 1150 ms. No attempt yet, or one more than 1500 ms
     * ago, gives 50 ms.
     */
    private void scheduleReconnect() {
        if (apMode || status == 3) return;
        if (currentUrl == null || currentUrl.isEmpty()) return;
        long elapsed = lastConnectAttemptMs <= 0L ? MIN_CONNECT_INTERVAL_MS : (System.currentTimeMillis() - lastConnectAttemptMs);
        long delayMs = Math.max(0L, MIN_CONNECT_INTERVAL_MS - elapsed) + 50L;
        // Removing the runnable first leaves at most one reconnect pending.
        mHandler.removeCallbacks(reconnectRunnable);
        mHandler.postDelayed(reconnectRunnable, delayMs);
    }

    /**
     * Heartbeat ticks since the last "heart" reply. It is reset on connect, on open and on each
     * reply.
     */
    private int timeOut = 0;
    /**
     * Set to 2 while connecting, 1 when open, 3 after Cancel or a close, 5 on failure and 6 on
     * heartbeat timeout.
     */
    public volatile int status = 0;
    /**
     * An empty value disables reconnects, both here and in scheduleReconnect.
     */
    private volatile String currentUrl = "";
    private volatile boolean apMode = false;

    /**
     * Raising activeConnectId makes the callbacks of the closed socket stale, so its onClosed or
     * onFailure will not reschedule. Status 3 also blocks any queued reconnect.
     */
    public void Cancel() {
        heartCancel();
        clearReconnect();
        synchronized (socketLock) {
            status = 3;
            currentUrl = "";
            activeConnectId = connectSeq.incrementAndGet();
            closeSocketLocked(webSocket);
            webSocket = null;
        }
    }

    /**
     * Runs on each 10 s tick, and counts only while the socket is open.
     */
    public void heart() {

        if (status != 1) {
            return;
        }
        int ticks;
        synchronized (socketLock) {
            ticks = ++timeOut;
        }
        // The third tick without a "heart" reply, about 30 s after the last one, gives up on the
        // socket.
        if (ticks >= 3) {
            heartCancel();
            status = 6;
            scheduleReconnect();
        }

    }

    /**
     * Also drops queued tick messages, so that a tick posted before cancelling is not counted
     * afterwards.
     */
    public void heartCancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        mHandler.removeMessages(0);
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public void initSocket(String url) {
        try {
            // An empty URL marks a failure but schedules no retry.
            if (url == null || url.trim().isEmpty()) {
                LogUtil.e("webSocket", "initSocket url is empty");
                status = 5;
                return;
            }
            String trimmedUrl = url.trim();
            long now = System.currentTimeMillis();
            // Throttle: a repeat call for the same URL within 1500 ms of the last attempt is
            // ignored while connecting or failed. Example: a call 800 ms after a failed attempt
            // returns here.
            if ((status == 2 || status == 5) && trimmedUrl.equals(currentUrl) && (now - lastConnectAttemptMs) < MIN_CONNECT_INTERVAL_MS) {
                return;
            }

            synchronized (socketLock) {
                // Already open or connecting to this URL means nothing to do. A different URL
                // replaces the current socket.
                if ((status == 1 || status == 2) && trimmedUrl.equals(currentUrl)) {
                    return;
                }
                closeSocketLocked(webSocket);
                webSocket = null;
                status = 2;
                currentUrl = trimmedUrl;
                timeOut = 0;
                lastConnectAttemptMs = now;
                // The new id makes every callback of the old socket stale.
                activeConnectId = connectSeq.incrementAndGet();
                final int myId = activeConnectId;

                Request request = new Request.Builder().url(trimmedUrl).build();
                // OkHttp returns the socket at once and connects in the background, reporting
                // through the listener.
                WebSocket socket = getClient().newWebSocket(request, new MyWebSocketListener(myId));
                if (myId != activeConnectId) {
                    try {
                        socket.cancel();
                    } catch (Exception ignored) {
                    }
                    return;
                }
                webSocket = socket;
            }
        } catch (Exception e) {
            // OkHttp's Request.Builder.url throws IllegalArgumentException for a malformed URL.
            // Clearing currentUrl then stops scheduleReconnect from retrying it forever.
            LogUtil.e("webSocket", "initSocket failed: " + e);
            synchronized (socketLock) {
                webSocket = null;
                if (e instanceof IllegalArgumentException) {
                    currentUrl = "";
                }
            }
            status = 5;

            scheduleReconnect();

        }

    }

    /**
     * Each listener remembers the connect id it was created for, so stale callbacks can be told
     * apart.
     */
    public class MyWebSocketListener extends WebSocketListener {
        private final int connectId;

        public MyWebSocketListener(int connectId) {
            this.connectId = connectId;
        }

        /**
         * Parses the text as JSON and dispatches on wsType. Unknown types are ignored and any
         * parse error is swallowed.
         */
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                Gson gson = new Gson();
                WebSocketBean result = gson.fromJson(text, WebSocketBean.class);


                // A null parse result or a null wsType throws NullPointerException here, and the
                // catch below absorbs it.
                switch (result.getWsType()) {
                    case "heart":
                        synchronized (socketLock) {
                            timeOut = 0;
                        }
                        break;
                    case "mqttUpdateDevStatus":
                        AnyEventType mqttUpdateDevStatus = new AnyEventType("event_mqttUpdateDevStatus", 0, result);
                        EventBus.getDefault().post(mqttUpdateDevStatus);
                        break;

                    // Both bind types are posted under the same event name, which has no "event_"
                    // prefix.
                    case "wsDevicesBind":
                    case "wsDevicesBindExists":
                        AnyEventType wsDevicesBind = new AnyEventType("wsDevicesBind", 0, result);
                        EventBus.getDefault().post(wsDevicesBind);
                        break;
                    case "mqttUpdateDevInfo":
                        AnyEventType mqttUpdateDevInfo = new AnyEventType("event_mqttUpdateDevInfo", 0, result);
                        EventBus.getDefault().post(mqttUpdateDevInfo);
                        break;

                    case "wsDevUpdateSuccess":
                        AnyEventType wsDevUpdateSuccess = new AnyEventType("event_wsDevUpdateSuccess", 0, result);
                        EventBus.getDefault().post(wsDevUpdateSuccess);
                        break;
                    case "DoorBellAlert":
                        AnyEventType DoorBellAlert = new AnyEventType("event_DoorBellAlert", 0, result);
                        EventBus.getDefault().post(DoorBellAlert);
                        break;
                    case "DoorBellImg":
                        AnyEventType DoorBellImg = new AnyEventType("event_DoorBellImg", 0, result);
                        EventBus.getDefault().post(DoorBellImg);
                        break;

                    default:
                        break;
                }


            } catch (Exception e) {
            }

        }

        /**
         * Binary frames are only logged.
         */
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            LogUtil.e("webSocket", String.valueOf(bytes));
        }


        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {

        }

        /**
         * A current close ends the session: status 3 means no reconnect follows.
         */
        @Override
        public void onClosed(WebSocket closedSocket, int code, String reason) {
            if (!isCurrentSocket(connectId, closedSocket)) {
                return;
            }
            synchronized (socketLock) {
                // Checked again under the lock because the socket may have been replaced after
                // isCurrentSocket returned.
                if (closedSocket == webSocket) {
                    webSocket = null;
                }
            }
            status = 3;
            heartCancel();
            clearReconnect();
            LogUtil.e("webSocket  onClosed");

        }

        @Override
        public void onFailure(WebSocket failedSocket, Throwable e, Response response) {
            String errMsg = e == null ? "unknown" : (e.getClass().getSimpleName() + ": " + e.getMessage());
            if (!isCurrentSocket(connectId, failedSocket)) {
                LogUtil.e("webSocket", "ignore stale onFailure: " + errMsg);
                return;
            }
            LogUtil.e("webSocket", "onFailure: " + errMsg);
            // Only failures of the current socket lead to a reconnect, and stale ones are logged
            // above.
            status = 5;
            heartCancel();// 停止心跳
            synchronized (socketLock) {
                if (failedSocket == webSocket) {
                    webSocket = null;
                }
            }
            try {
                // Cancelled even if it was already replaced, so that its resources are released.
                failedSocket.cancel();
            } catch (Exception ignored) {
            }
            scheduleReconnect();

        }

        @Override
        public void onOpen(WebSocket openedSocket, Response response) {
            // An open for a superseded connection is cancelled so that it does not linger beside
            // the current one.
            if (!isCurrentSocket(connectId, openedSocket)) {
                try {
                    openedSocket.cancel();
                } catch (Exception ignored) {
                }
                return;
            }
            LogUtil.e("webSocket", "onOpen");
            // Status 1 enables both tick counting and pings.
            status = 1;
            timeOut = 0;
            runHeart();
        }


    }

    /**
     * The no-arg Handler binds to the Looper of the thread that builds this object, so ticks and
     * reconnects run on that thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override

        public void handleMessage(Message msg) {
            if (msg.what == 0) {  //发ping
                // Read once into a local so that a concurrent reset to null cannot hit between the
                // check and the send.
                WebSocket s = webSocket;
                if (status == 1 && s != null) {
                    s.send("ping");
                }
                heart();
            }
        }
    };

    /**
     * Sends a ping at once, then replaces any existing timer with one that posts a tick every 10 s
     * after a 10 s wait. The timer thread only posts, so sending and counting run on the Handler's
     * thread.
     */
    public void runHeart() {
        WebSocket s = webSocket;
        if (status == 1 && s != null) {
            s.send("ping");
        }
        // heartCancel always nulls the timer, so each call starts exactly one new Timer.
        heartCancel();
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(0);
            }
        }, 10000, 10000);        //10s发一次ping
    }

    /**
     * Turning AP mode on stops pending reconnects and turns a connecting state into failed, but
     * leaves the socket itself alone. Turning it off does not start a reconnect.
     */
    public void setApMode(boolean apMode) {
        this.apMode = apMode;
        if (apMode) {
            clearReconnect();
            if (status == 2) {
                status = 5;
            }
        }
    }

}
