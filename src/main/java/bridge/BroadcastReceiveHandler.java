/*
 * Receives one UDP device broadcast per message on a looper thread and passes it to the JS side as
 * a global DeviceBroadcastEvent. It then posts a new message to the module's thread handler so the
 * next datagram is read. The Wi-Fi manager, multicast lock and socket are stored on the module and
 * created on first use, so they last across iterations. The receive call blocks this handler's
 * looper until a datagram arrives.
 */
package bridge;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.uniplugin.SyrerixSdkModule;
import com.taobao.weex.utils.WXLogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class BroadcastReceiveHandler extends Handler {

    public BroadcastReceiveHandler(final SyrerixSdkModule module, final Looper looper) {
        super(looper);
        this.module = module;
    }

    @Override
    public void handleMessage(final Message msg) {

        final SyrerixSdkModule module = this.module;
        // Manager and lock are created together, and only when neither exists yet.
        if ( null == module.manager && null == module.lock) {
            module.manager = (WifiManager) module.mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            module.lock = module.manager.createMulticastLock("SyrerixApWiFi");
        }

        try{
            if (null == module.socket) {
                // Binds local port 11400 once; every later message reuses this socket.
                module.socket = new DatagramSocket(11400);
            }

            // Datagrams longer than 2048 bytes are cut to the buffer length.
            byte[] buff = new byte[2048];
            final DatagramPacket packet = new DatagramPacket(buff, buff.length);
            // The multicast lock is held only for the blocking receive and is released even when
            // the receive fails.
            module.lock.acquire();
            try {
                module.socket.receive(packet);
            } finally {
                module.lock.release();
            }

            // Bytes are decoded with the platform default charset.
            final String text = new String(buff, 0, packet.getLength());
            WXLogUtils.i("jsLog", "收到设备UDP广播包:" + text);
            if(module.fireEvent) {
                final JSONObject data;
                try {
                    data = JSON.parseObject(text);
                } catch (final RuntimeException e) {
                    WXLogUtils.w("jsLog", e.getLocalizedMessage());
                    // Returning here still runs the finally block, so a non-JSON packet only skips
                    // this one event.
                    return;
                }
                module.mUniSDKInstance.fireGlobalEventCallback("DeviceBroadcastEvent", data);
            }

        }catch(final IOException e) {
            WXLogUtils.w("jsLog", e.getLocalizedMessage());
        } finally {
            // Runs after an IOException too, so the next receive is requested until unregister
            // clears the handler. A port that can't be bound leaves no socket and ends the loop
            // until the next register.
            final Handler handler = module.threadHandler;
            if (handler != null && module.socket != null) {
                final Message m = Message.obtain();
                m.what = 0;
                handler.sendMessage(m);
            }
        }
    }

    public final SyrerixSdkModule module;
}
