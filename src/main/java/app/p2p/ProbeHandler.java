/*
 * Android Handler that runs UDP probing as self-rescheduling message loops keyed by msg.what. Loop
 * 1 requests info from targetAddress every 500 ms and loop 2 sends heartbeats every second. Loop 3
 * probes the device's LAN and WAN addresses directly, and loop 4 probes through the relay using
 * the live forward id. All loops share retryCount and targetAddress, which callers set before
 * posting the first message, as LiveChannelHandler.channelActive does for loop 1. Loops 1, 3 and 4
 * stop rescheduling when retryCount reaches their limit; loop 2 has no limit.
 */
package app.p2p;

import app.rtc.task.SdkLog;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syrerix.rtc.ISyrerixLiveListener;
import com.syrerix.rtc.SyrerixRtcEngine;

import io.netty.buffer.ByteBuf;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public final class ProbeHandler extends Handler
{
    public final P2pLiveClient client;

    /**
     * Counts sends of the running loop and is compared with == against each loop's limit. It must
     * therefore be reset to 0 before a loop starts; a count already past the limit would never
     * stop it.
     */
    public int retryCount;

    /**
     * Destination for loops 1, 2 and 4; loop 3 sends to the client's lanAddress and wanAddress
     * instead.
     */
    public InetSocketAddress targetAddress;


    public ProbeHandler(P2pLiveClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    public void handleMessage(Message msg) {
        P2pLiveClient liveClient = client;
        switch (msg.what) {
            default:
                break;
            case 4:
                // probe the device through the relay using the forward id
                if (liveClient.liveForwardId != null) {
                    HashMap map = new HashMap();
                    map.put("code", 50);
                    map.put("cliId", liveClient.deviceId);
                    map.put("cliToken", liveClient.deviceName);
                    map.put("devTarget", liveClient.sessionId);
                    map.put("devToken", liveClient.deviceNo);
                    String forwardJson = new JSONObject(map).toString();
                    // A failed send does not stop the loop. retryCount still advances, so the loop
                    // ends after 50 attempts, about 4 s at 80 ms apart, and reports a probe
                    // failure to the listener.
                    if (!liveClient.videoChannel.isActive()) {
                        Log.e("jsLog", "udp发送指令缓冲失败,通道为空或通道未激活");
                    } else {
                        UdpChannelManager udpChannel = liveClient.videoChannel;
                        if (udpChannel.context != null) {
                            ByteBuf buffer = Packet.toBuffer(Packet.ofString(forwardJson, liveClient.liveForwardId));
                            udpChannel.context.writeAndFlush(new DatagramPacket(buffer, targetAddress));
                        }
                    }
                    Log.d("jsLog", String.format(Locale.getDefault(), "udp(code:%d)-->%s %s", Integer.valueOf(20), targetAddress.toString(), forwardJson));
                    retryCount++;
                    if (50 == retryCount) {
                        Log.w("jsLog", "udp forward probe device timeout");
                        Log.e("jsLog", "使用转发探测失败:" + liveClient.liveForwardId);
                        ISyrerixLiveListener liveListener = liveClient.liveListener;
                        if (liveListener != null)
                            liveListener.onError(SyrerixRtcEngine.CODE_DEVICE_PROBE_FAIL);
                        return;
                    }

                    sendEmptyMessageDelayed(msg.what, 80L);
                } else {
                    Log.e("jsLog", "转发ID为空");
                }
                break;
            case 3:
                // probe the device's nat and public addresses directly
                HashMap map = new HashMap();
                map.put("code", 50);
                map.put("cliId", liveClient.deviceId);
                map.put("cliToken", liveClient.deviceName);
                map.put("devTarget", liveClient.sessionId);
                map.put("devToken", liveClient.deviceNo);
                String probeJson = new JSONObject(map).toString();
                // One packet is built and then encoded separately for each destination.
                Packet probePacket = Packet.ofString(probeJson, (String) null);
                if (P2pLiveClient.sendDatagram(liveClient, liveClient.lanAddress, Packet.toBuffer(probePacket))) {
                    Log.d("jsLog", "udp(code:50 nat)-->" + liveClient.lanAddress.toString() + " " + probeJson);
                }

                if (P2pLiveClient.sendDatagram(liveClient, liveClient.wanAddress, Packet.toBuffer(probePacket))) {
                    Log.d("jsLog", "udp(code:50 pub)-->" + liveClient.wanAddress.toString() + " " + probeJson);
                }
                retryCount++;
                // After 50 direct probes, about 4 s, the loop stops rescheduling. If the control
                // channel has a context, it sends a code-30 message there with the client's local
                // address and the device's public address.
                if (50 == retryCount) {
                    P2pClient controlChannel = liveClient.controlChannel;
                    InetSocketAddress clientLanAddress = liveClient.localAddress;
                    InetSocketAddress devicePubAddress = liveClient.wanAddress;
                    String devTarget = liveClient.sessionId;
                    String devToken = liveClient.deviceNo;
                    if (controlChannel.context != null) {
                        HashMap<String, Object> relayMap = new HashMap<>();
                        relayMap.put("code", 30);
                        relayMap.put("cliIp", clientLanAddress.getAddress().getHostAddress());
                        relayMap.put("cliPort", clientLanAddress.getPort());
                        relayMap.put("devIp", devicePubAddress.getAddress().getHostAddress());
                        relayMap.put("devPort", devicePubAddress.getPort());
                        relayMap.put("devTarget", devTarget);
                        relayMap.put("devToken", devToken);
                        String relayJson = (new JSONObject(relayMap)).toString();
                        controlChannel.context.writeAndFlush(Packet.ofString(relayJson, (String) null));
                        Locale.getDefault();
                        SdkLog.log.debug("SS-->" + relayJson);
                    }

                } else {
                    this.sendEmptyMessageDelayed(msg.what, 80L);
                }
                break;
            case 2:
                // heartbeat
                ByteBuf heartbeat = Packet.toBuffer(Packet.ofHeartbeat());
                P2pLiveClient.sendDatagram(liveClient, targetAddress, heartbeat);
                this.sendEmptyMessageDelayed(msg.what, 1000L);
                break;
            case 1:
                // request udp info
                HashMap<String, Object> infoMap = new HashMap<>();
                infoMap.put("code", 20);
                String infoJson = new JSONObject(infoMap).toString();
                if (!liveClient.videoChannel.isActive()) {
                    Log.e("jsLog", "udp发送指令缓冲失败,通道为空或通道未激活");
                } else {
                    UdpChannelManager udpChannel = liveClient.videoChannel;
                    if (udpChannel.context != null) {
                        ByteBuf infoBuffer = Packet.toBuffer(Packet.ofString(infoJson, (String) null));
                        udpChannel.context.writeAndFlush(new DatagramPacket(infoBuffer, targetAddress));
                    }
                }
                Log.d("jsLog", String.format(Locale.getDefault(), "udp(code:%d)-->%s %s", Integer.valueOf(20), targetAddress.toString(), infoJson));
                retryCount++;
                // After six attempts 500 ms apart, about 3 s, the video channel is closed and the
                // loop ends.
                if (6 == retryCount) {
                    Log.w("jsLog", "udp request udp info timeout");
                    liveClient.closeVideoChannel();
                    return;
                }
                this.sendEmptyMessageDelayed(msg.what, 500L);
                break;
        }
    }
}
