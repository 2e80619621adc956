/*
 * Runnable that sends two datagrams to the session's relay address through the handler's current
 * channel context. The first is a JSON keep-alive carrying the current time; the second is a bare
 * packet carrying the forward id.
 */
package app.p2p;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import java.util.HashMap;

import org.json.JSONObject;

public final class KeepAliveTask implements Runnable
{
    public final LiveChannelHandler handler;


    public KeepAliveTask(LiveChannelHandler handler) {
        this.handler = handler;
    }

    public void run() {
        UdpChannelManager ch = handler.session;
        // timestamped keep-alive (code 54)
        ChannelHandlerContext ctx = ch.context;
        // The context stays null until the channel becomes active, so nothing is sent before then.
        // It is read again before the second send.
        if (ctx != null) {
            HashMap<String, Object> content = new HashMap<>();
            content.put("code", 54);

            // The timestamp goes out as a decimal string of epoch milliseconds, not as a JSON
            // number.
            content.put("timerStamp",Long.toString(System.currentTimeMillis()));
            ByteBuf buffer = Packet.toBuffer(Packet.ofString(new JSONObject(content).toString(), ch.forwardId));
            DatagramPacket datagramPacket = new DatagramPacket(buffer,
                    ch.relayAddress);
            ctx.writeAndFlush(datagramPacket);
        }

        // forward id packet
        ctx = ch.context;
        if (ctx != null) {
            ByteBuf buffer = Packet.toBuffer(Packet.ofMessage(ch.forwardId));
            DatagramPacket datagramPacket = new DatagramPacket(buffer,
                    ch.relayAddress);
            ctx.writeAndFlush(datagramPacket);
        }
    }
}
