/*
 * Sets up each new channel's pipeline, so that raw bytes become Packets on the way in and Packets
 * become bytes on the way out.
 */
package app.p2p;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteOrder;

public final class PipelineInitializer extends ChannelInitializer {

    public final DirectConnection connection;

    public PipelineInitializer(DirectConnection connection) {
        this.connection = connection;
    }

    @Override
    public void initChannel(Channel ch) {
        SocketChannel socketChannel = (SocketChannel) ch;
        ChannelPipeline pipeline = socketChannel.pipeline();
        // Frames are little-endian, with a 4-byte length at offset 0 that counts only the payload,
        // followed by 16 more header bytes. A 100-byte payload therefore gives a 120-byte frame.
        // Nothing is stripped, and frames over 8092 bytes fail fast.
        int maxFrameLength = 8092;
        // 开始解码协议
        pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, maxFrameLength, 0, 4, 16, 0, true));
        pipeline.addLast(new PacketDecoder2());
        pipeline.addLast(new PacketEncoder2());
        // The decoder and encoder must come before this handler, which works only with
        // Packet objects.
        pipeline.addLast("DirectChannel", new DirectChannelHandler(connection));
    }
}
