package app.p2p;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Writes the 20-byte little-endian header and then the payload, in the order PacketDecoder2 reads
 * them.
 */
public final class PacketEncoder2 extends MessageToByteEncoder {

    /**
     * Encode from one message to an {@link ByteBuf}. This method will be called for each written message that can be handled
     * by this encoder.
     *
     * @param ctx the {@link ChannelHandlerContext} which this {@link MessageToByteEncoder} belongs to
     * @param msg the message to encode
     * @param out the {@link ByteBuf} into which the encoded message will be written
     */
    @Override
    public void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
        Packet packet = (Packet) msg;
        // payloadLen is written as set on the packet, not taken from payload.length. The two must
        // agree or the peer's frame decoder will split frames wrongly.
        out.writeIntLE(packet.payloadLen);
        out.writeShortLE(packet.cmd);
        out.writeByte(packet.msgFlag);
        out.writeByte(packet.dealFlag);
        // forwardId must be exactly 8 bytes to keep the header at 20 bytes.
        out.writeBytes(packet.forwardId);
        out.writeIntLE(packet.pkgId);
        out.writeBytes(packet.payload);
    }
}
