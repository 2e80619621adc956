/*
 * Runs on the parser thread and processes packets posted by DirectChannelHandler. It logs each one
 * when SdkLog is enabled and answers a cmd 114 reply by passing the payload text to the
 * connection's callback.
 */
package app.p2p;

import app.rtc.task.SdkLog;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syrerix.rtc.SyrerixRtcEngine;

public final class DirectConnectHandler extends Handler {

    public final DirectConnection connection;

    public DirectConnectHandler(DirectConnection connection, Looper looper) {
        super(looper);
        this.connection = connection;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only messages with what 0, which carry a Packet, are handled.
        if (msg.what != 0) {
            Log.w("Syrerix", "unknown p2p type " + msg.what);
            return;
        }
        Packet packet = (Packet) msg.obj;
        String packetMsg = packet.toString();
        if (SdkLog.instance.enabled) {
            Log.i("Syrerix", SdkLog.instance.getTag() + packetMsg);
        }

        // 解析cmd字段
        short cmd = packet.cmd;
        byte[] payload = packet.payload;
        // The payload is decoded as text with the platform default charset and, for cmd 114,
        // handed to onSuccess without further parsing.
        String port = new String(payload);
        if (114 == cmd) {
            SyrerixRtcEngine.DirectConnectCallback callback = connection.callback;
            if (null != callback) {
                callback.onSuccess(port);
            }
        }
    }
}
