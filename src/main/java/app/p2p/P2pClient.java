/*
 * Opens the command TCP connection with Netty, builds its pipeline and sends JSON to other devices
 * through it. connect builds a fresh event loop group and bootstrap and attaches a
 * P2pReconnectListener, which calls connect again after a failure. initChannel frames packets by
 * their little-endian 20-byte header, then decodes and encodes them. It also adds a 10 s
 * writer-idle trigger ahead of ServerCommandHandler. forwardJson writes only once context has been
 * assigned from outside this class.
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

public final class P2pClient extends ChannelInitializer<Channel> {

    public NioEventLoopGroup eventLoopGroup;
    public Bootstrap bootstrap;

    public final P2pLiveClient manager;
    public ChannelHandlerContext context;

    /**
     * Counts consecutive failed connects. P2pReconnectListener increments and resets it.
     */
    public int retryCount = 0;

    public P2pClient(P2pLiveClient manager) {
        super();
        this.manager = manager;
    }

    public final void connect(final int port, final String host) {
        // The group and bootstrap are rebuilt on every call, including each retry.
        this.eventLoopGroup = new NioEventLoopGroup();
        this.bootstrap = new Bootstrap();
        this.bootstrap.group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 6000)
                .handler(this);

        this.bootstrap.connect(host, port).addListener(new P2pReconnectListener(this, host, port));
    }

    @Override
    public final void initChannel(Channel ch) {
        ChannelPipeline pipeline = ((SocketChannel) ch).pipeline();

        // Frame size is 4 (length field) + payloadLen + 16 more header bytes. For example,
        // payloadLen 100 gives a 120-byte frame. Frames over 8092 bytes fail fast.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN,
                8092, 0, 4, 16, 0, true));
        pipeline.addLast(new PacketDecoder3());
        pipeline.addLast(new PacketEncoder4());

        // Fires a writer-idle event after 10 s without a write. The reader and all-idle checks are
        // off (0).
        pipeline.addLast("P2pUdpHeartBeat", new IdleStateHandler(0L, 10000L, 0L, TimeUnit.MILLISECONDS));
        pipeline.addLast("P2pUdpProtocol", new ServerCommandHandler(this));
    }

    /**
     * Wraps data under code 301 with target deviceId and sends it as a cmd 0 string packet. It
     * returns silently when there is no context, and logs a warning when data has no code.
     */
    public final void forwardJson(final String deviceId, final HashMap<String, Object> data) {
        if (context == null) {
            return;
        }

        Integer code = (Integer) data.get("code");
        if (null == code) {
            Log.w("Acme", "转发的code为null");
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 301);
        map.put("target", deviceId);
        map.put("content", data);

        String content = new JSONObject(map).toString();
        Packet packet = Packet.ofString(content, null);
        context.writeAndFlush(packet);

        SdkLog.logger.info(String.format(Locale.getDefault(), "SS-->%s", content));
    }
}
