/*
 * Listens for UDP datagrams from devices on a dedicated handler thread and fires each JSON payload
 * to JS as a global event. The constructor starts the thread. registerDeviceBroadcast enables
 * firing and queues the first receive. Each handled message binds the socket lazily, blocks in
 * receive while holding a Wi-Fi multicast lock, then queues the next receive, so one message at a
 * time keeps the loop going. destroy and the handler share the module's monitor: the socket is
 * only created while threadHandler is non-null, and closing it ends a blocked receive.
 */
package com.syrerix.uniplugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * @describe UDP广播监听
 */
public class SyrerixUdpBroadcastModule extends UniDestroyableModule {
    private static final String TAG = "console";

    private static final int UDP_PORT = 11400;
    /**
     * Datagrams longer than 2048 bytes are truncated to this size by the packet.
     */
    private static final int BUF_SIZE = 2048;

    private static final String DEVICE_BROADCAST_EVENT = "DeviceBroadcastEvent";
    private static final String THREAD_DEVICE_AP = "DeviceApThread";

    private HandlerThread handlerThread;
    /**
     * Volatile so the handler thread sees the null that destroy writes.
     */
    private volatile DeviceApThreadHandler threadHandler;

    private WifiManager manager;
    private WifiManager.MulticastLock lock;
    private DatagramSocket socket;

    /**
     * Checked after each packet. When false, packets are still read and logged but not sent to JS.
     */
    private boolean fireEvent;

    public SyrerixUdpBroadcastModule() {
        handlerThread = new HandlerThread(THREAD_DEVICE_AP);
        handlerThread.start();
        threadHandler = new DeviceApThreadHandler(handlerThread.getLooper());
    }

    @Override
    public void destroy() {
        // Pending receives are cleared before the handler is set to null, so the finally block and
        // the synchronized check both stop the loop.
        threadHandler.removeCallbacksAndMessages(null);
        threadHandler = null;
        handlerThread.quitSafely();
        handlerThread = null;
        synchronized (this) {
            if (socket != null) {
                // Closing the socket makes a receive that is blocked throw a SocketException,
                // which lets the handler thread reach its finally block and stop.
                socket.close();
                socket = null;
            }
        }
    }

    /**
     * 注册接收设备UDP广播
     */
    @UniJSMethod(uiThread = false)
    public void registerDeviceBroadcast() {
        Log.i(TAG, "注册设备接收UDP广播");
        fireEvent = true;
        Message message = Message.obtain();
        // What 0 is the only message the handler uses, and it means run one receive.
        message.what = 0;
        threadHandler.sendMessage(message);
    }

    @UniJSMethod(uiThread = false)
    public void unregisterDeviceBroadcast() {
        Log.i(TAG, "反注册设备接收UDP广播");
        fireEvent = false;
        // This drops only queued receives. A receive already blocked still finishes and queues the
        // next one, while fireEvent, now false, keeps payloads from reaching JS.
        threadHandler.removeMessages(0);
    }

    @SuppressLint("HandlerLeak")
    private class DeviceApThreadHandler extends Handler {
        public DeviceApThreadHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Created on the first message, on the handler thread, and reused for every later
            // receive.
            if (manager == null && lock == null) {
                manager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Android Wi-Fi may filter broadcast and multicast packets unless a multicast lock
                // is held.
                lock = manager.createMulticastLock("SyrerixApWiFi");
            }
            try {
                DatagramSocket sock;
                synchronized (SyrerixUdpBroadcastModule.this) {
                    // destroy sets threadHandler to null before taking this lock, so a socket is
                    // never created after it has been closed.
                    if (threadHandler == null) {
                        return;
                    }
                    if (socket == null) {
                        // Binds port 11400 once. The same socket serves every later iteration
                        // until destroy closes it.
                        socket = new DatagramSocket(UDP_PORT);
                    }
                    sock = socket;
                }
                byte[] buf = new byte[BUF_SIZE];
                DatagramPacket packet = new DatagramPacket(buf, BUF_SIZE);
                // The lock is held only for the blocking receive and is always released, even when
                // receive throws.
                lock.acquire();
                try {
                    sock.receive(packet);
                } finally {
                    lock.release();
                }
                // Only the received length is decoded, using the platform default charset.
                String payload = new String(buf, 0, packet.getLength());
                Log.i(TAG, "收到设备UDP广播包:" + payload);
                if (fireEvent) {
                    try {
                        mUniSDKInstance.fireGlobalEventCallback(DEVICE_BROADCAST_EVENT, JSONObject.parseObject(payload));
                    } catch (JSONException | ClassCastException e) {
                        Log.w(TAG, "设备UDP广播包不是JSON对象", e);
                    }
                }
            } catch (IOException e) {
                // A receive error is only logged. The finally block queues the next receive only
                // while the socket is bound, so a port that another socket holds ends the loop
                // until registerDeviceBroadcast is called again.
                Log.w(TAG, e.getLocalizedMessage());
            } finally {//循环接收
                // destroy() 后 threadHandler 为空，不再继续接收
                DeviceApThreadHandler handler = threadHandler;
                if (handler != null && socket != null) {
                    Message message = Message.obtain();
                    message.what = 0;
                    handler.sendMessage(message);
                }
            }
        }
    }
}
