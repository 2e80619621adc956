/*
 * Sets up a second TCP channel, logged as the sdcard and playback channel, and sends JSON over it.
 * The constructor builds one event loop group and bootstrap with a 3 s connect timeout, which
 * SdReconnectListener reuses for retries. initChannel uses the same framing as P2pClient but with
 * SdPacketDecoder and PacketEncoder3. It then hands packets to SdHandler, which sets and clears
 * context.
 */
package app.p2p;

import app.rtc.task.SdkLog;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class SdClient extends ChannelInitializer<Channel> {

    public final NioEventLoopGroup eventLoop;
    public final Bootstrap bootstrap;

    public ChannelHandlerContext context;
    public final P2pLiveClient manager;

    /**
     * Counts consecutive failed connects. SdReconnectListener increments and resets it.
     */
    public int retryCount = 0;

    public SdClient(P2pLiveClient manager) {
        super();
        this.eventLoop = new NioEventLoopGroup();
        this.manager = manager;

        bootstrap = new Bootstrap();
        bootstrap.group(eventLoop)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000)
                .handler(this);
    }

    /**
     * Needs the context that SdHandler.channelActive sets; without it, this only logs a warning.
     * Data without a code is dropped with a warning. Unlike P2pClient.forwardJson, data is sent
     * as-is, with no wrapper.
     */
    public final void sendJson(final HashMap<String, Object> data) {
        if (context == null) {
            SdkLog.logger.warn("send fail cause channel null");
        } else {
            Integer code = (Integer) data.get("code");
            if (code == null) {
                Log.w("Acme", "回放的code为null");
                return;
            }

            String jsonString = new JSONObject(data).toString();
            Packet packet = Packet.ofString(jsonString, null);
            context.writeAndFlush(packet);

            SdkLog.logger.info(String.format(Locale.getDefault(), "p2p-udp-->%s", jsonString));
        }
    }

    @Override
    public final void initChannel(Channel ch) {
        ChannelPipeline pipeline = ((SocketChannel) ch).pipeline();

        // Frame size is the 20-byte header plus payloadLen, capped at 8092 bytes.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN,
                8092, 0, 4, 16, 0, true));
        pipeline.addLast(new SdPacketDecoder());
        pipeline.addLast(new PacketEncoder3());

        // After 10 s without a write, SdHandler sends a heartbeat.
        pipeline.addLast("P2pUdpSdHeartBeat", new IdleStateHandler(0L, 10000L, 0L, TimeUnit.MILLISECONDS));
        pipeline.addLast("P2pUdpSdProtocol", new SdHandler(this));
    }


}
