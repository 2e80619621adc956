/*
 * Runs repeated UDP probing for a live session on a looper. Each message what selects one task,
 * and that task re-posts the same what after a delay. Cases 1, 3 and 4 count attempts in the
 * shared retryCount and stop re-posting when it reaches their limit. Case 2 sends a live heartbeat
 * every second with no limit. Cases 1, 2 and 4 address target, while case 3 sends to the session's
 * localAddress and relayAddress.
 */
package com.syrerix.rtc.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syrerix.rtc.ISyrerixLiveListener;

import io.netty.buffer.ByteBuf;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public final class LiveProbeHandler extends Handler {

    public final P2pSession session;
    /**
     * This counter is shared by cases 1, 3 and 4 and is not reset in this class. Each case tests
     * it for equality with its own limit.
     */
    public int retryCount;
    public InetSocketAddress target;

    public LiveProbeHandler(P2pSession session, Looper looper) {
        super(looper);
        this.session = session;
    }

    @Override
    public final void handleMessage(Message msg) {
        String udpBody;
        switch (msg.what) {
            case 4: {
                // Forwarded probing needs deviceId2. Without it the message ends here and is not
                // rescheduled.
                if (this.session.deviceId2 == null) {
                    Log.e("jsLog", "转发ID为空");
                    return;
                }
                // The body carries the session's deviceId, deviceModel, deviceName and token under
                // fixed keys, with code 50.
                final HashMap<String, Object> jstring = new HashMap<>();
                jstring.put("code", 50);
                jstring.put("cliId", this.session.deviceId);
                jstring.put("cliToken", this.session.deviceModel);
                jstring.put("devTarget", this.session.deviceName);
                jstring.put("devToken", this.session.token);
                final JSONObject object = new JSONObject(jstring);
                udpBody = object.toString();
                final SyrerixLiveChannel channel = this.session.liveChannel;
                // If the channel is missing or inactive, the attempt is only logged, but it still
                // counts toward the limit and is rescheduled.
                if (channel != null && channel.isActive()) {
                    this.session.liveChannel.sendInstruction(this.target, udpBody, this.session.deviceId2);
                } else {
                    Log.e("jsLog", "udp发送指令缓冲失败,通道为空或通道未激活");
                }
                try {
                    Log.d("jsLog", String.format(Locale.getDefault(), "udp(code:%d)-->%s %s", 20, this.target.toString(), udpBody));
                } catch (Exception e) {
                    // 忽略日志异常
                }
                // The counter is incremented before the test, so the 50th attempt reports
                // onError(6) to the live listener and stops. Earlier attempts repeat every 80 ms,
                // which adds 49 × 80 = 3920 ms of delay before the limit is reached.
                if (50 == ++this.retryCount) {
                    Log.w("jsLog", "udp forward probe device timeout");
                    Log.e("jsLog", "使用转发探测失败:" + this.session.deviceId2);
                    final ISyrerixLiveListener l = this.session.liveListener;
                    if (l != null) {
                        l.onError(6);
                    }
                } else {
                    this.sendEmptyMessageDelayed(msg.what, 80);
                }
                break;
            }

            case 3: {
                final HashMap<String, Object> jstring = new HashMap<>();
                jstring.put("code", 50);
                jstring.put("cliId", this.session.deviceId);
                jstring.put("cliToken", this.session.deviceModel);
                jstring.put("devTarget", this.session.deviceName);
                jstring.put("devToken", this.session.token);
                final JSONObject object = new JSONObject(jstring);
                udpBody = object.toString();
                // One packet is encoded into a separate ByteBuf for each destination, so the same
                // body goes to both the local and the relay address.
                final ProtocolPacket packet = ProtocolPacket.ofDataPacket(udpBody, (String) null);
                final ByteBuf byteBuf1 = ProtocolPacket.encode(packet);
                if (P2pSession.sendDatagram(this.session,this.session.localAddress, byteBuf1)) {
                    Log.d("jsLog", "udp(code:50 nat)-->" + this.session.localAddress.toString() + " " + udpBody);
                }

                final ByteBuf byteBuf2 = ProtocolPacket.encode(packet);
                if (P2pSession.sendDatagram(this.session,this.session.relayAddress, byteBuf2)) {
                    Log.d("jsLog", "udp(code:50 pub)-->" + this.session.relayAddress.toString() + " " + udpBody);
                }

                // After 50 attempts 80 ms apart, direct probing stops and asks the server channel
                // for a forward ID for this device instead of reporting an error.
                if (50 == ++this.retryCount) {
                    this.session.serverChannel.reqForwardId(this.session.deviceAddress, this.session.relayAddress, this.session.deviceName, this.session.token);
                } else {
                    this.sendEmptyMessageDelayed(msg.what, 80);
                }
                break;
            }
            case 2: {

                // Heartbeats repeat every 1000 ms with no count. They continue until these
                // messages are removed from the handler.
                final ByteBuf heartbeatPacket = ProtocolPacket.encode(ProtocolPacket.ofLive());
                P2pSession.sendDatagram(this.session,this.target, heartbeatPacket);

                this.sendEmptyMessageDelayed(msg.what, 1000);
                break;
            }
            case 1: {
                final HashMap<String, Object> jstringClose = new HashMap<>();
                jstringClose.put("code", 20);
                final JSONObject object1 = new JSONObject(jstringClose);
                udpBody = object1.toString();
                final SyrerixLiveChannel channel = this.session.liveChannel;
                if (channel != null && channel.isActive()) {
                    this.session.liveChannel.sendInstruction(this.target, udpBody, null);
                } else {
                    Log.e("jsLog", "udp发送指令缓冲失败,通道为空或通道未激活");
                }
                try {
                    Log.d("jsLog", String.format(Locale.getDefault(), "udp(code:%d)-->%s %s", 20, this.target.toString(), udpBody));
                } catch (Exception e) {
                    // 忽略日志异常
                }
                // After the sixth attempt, with attempts 500 ms apart, the live channel is closed
                // and cleared, and no error reaches the listener.
                if (6 == ++this.retryCount) {
                    Log.w("jsLog", "udp request udp info timeout");
                    if (this.session.liveChannel != null) {
                        this.session.liveChannel.close();
                        this.session.liveChannel = null;
                    }
                } else {
                    this.sendEmptyMessageDelayed(msg.what, 500);
                }
                break;
            }
            default:
                break;
        }
    }
}
