/*
 * Configures the Netty TCP client for the AP device and builds the pipeline of each new channel.
 * The bootstrap gets its own event loop group and this object as handler, so initChannel runs per
 * connection. Inbound bytes are framed, decoded into Packets and passed to ApChannelHandler, while
 * outbound Packets go through PacketEncoder.
 */
package app.p2p;

import ApLog.Logger;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 连接AP设备通信服务的netty客户端
 *
 */
public final class ApClient extends ChannelInitializer {

    public final Bootstrap bootstrap;
    public final ApClient2 session;
    public Channel channel;
    /**
     * Consecutive failed connects, counted and reset by ReconnectListener.
     */
    public int reconnectCount;

    public ApClient(ApClient2 session) {
        final NioEventLoopGroup loop = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(loop)
                // 通信方式 //
                .channel(NioSocketChannel.class)
                // 长连接 //
                .option(ChannelOption.SO_KEEPALIVE, true)
                // 无延时 //
                .option(ChannelOption.TCP_NODELAY, true)
                // 连接超时 6s //
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 6000)
                // 初始化通道 //
                .handler(this);
        this.session = session;
    }

    public final void sendJson(JSONObject data) {
        // Messages sent before a successful connect has stored the channel are dropped with a log
        // line, not queued.
        if (null == channel) {
            Logger.info("send fail cause channel null");
            return;
        }
        final String content = data.toString();
        final Packet packet = Packet.ofString(content, null);
        channel.writeAndFlush(packet);
        Logger.debug(String.format(Locale.getDefault(), "p2p-udp Ap-->%s", content));
    }

    @Override
    public final void initChannel(Channel ch) {
        // The frame decoder reads a 4-byte little-endian payload length at offset 0, adds 16 for
        // the rest of the header and strips nothing. A payloadLen of 100 therefore yields a
        // 120-byte frame that PacketDecoder reads from its first byte, and a declared frame over
        // 8092 bytes fails at once. The idle handler watches only writes.
        final ChannelPipeline pipeline = ((SocketChannel) ch).pipeline();
        // 接收到的数据会依次经过pipeline中的各个解码器进行解码 //
        // 处理粘包和截包的解码器，长度字段后还有16字节包头 //
        pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN,
                8092, 0, Integer.BYTES,
                16, 0, true));
        // 将解包后的ByteBuf转换为包对象的解码器 //
        pipeline.addLast(new PacketDecoder());
        // 将包对象编码成ByteBuf的编码器 //
        pipeline.addLast(new PacketEncoder());
        // 心跳 //
        pipeline.addLast("P2pUdpApHeartBeat", new IdleStateHandler(0L, 6000L, 0L, TimeUnit.MILLISECONDS));
        // 通信协议处理器 //
        pipeline.addLast("P2pUdpApProtocol", new ApChannelHandler(this));
    }
}
