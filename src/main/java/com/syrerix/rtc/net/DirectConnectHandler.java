/*
 * Handles messages for a direct connection on the given looper. A message with what 0 carries a
 * ProtocolPacket, which is logged when SDK logging is enabled; for command 114 its payload is
 * decoded to a string and passed to the owner's onSuccess.
 */
package com.syrerix.rtc.net;

import app.rtc.task.SdkLog;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public final class DirectConnectHandler extends Handler {


    public final DirectConnection owner;


    public DirectConnectHandler(DirectConnection conn, Looper looper) {
        super(looper);
        this.owner = conn;
    }

    @Override
    public final void handleMessage(Message message) {
        // Any other what value is logged and ignored.
        if (message.what != 0) {
            Log.w("RtcSdk", "unknown p2p type " + message.what);
            return;
        }
        final ProtocolPacket packet = (ProtocolPacket) message.obj;
        final String packetDesc = packet.toString();
        if (SdkLog.logger.enabled) {
            Log.i("RtcSdk", SdkLog.logger.prefix() + packetDesc);
        }

        final short cmd = packet.cmd;
        final byte[] pd = packet.payload;
        // This uses the platform default charset. The payload must be non-null here, because new
        // String with a null array throws.
        final String payload = new String(pd);
        if (114 == cmd) {
            if (this.owner.callback != null)
                this.owner.callback.onSuccess(payload);
        }
    }
}
