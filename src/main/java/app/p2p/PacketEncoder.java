/*
 * Writes a Packet in the same layout PacketDecoder reads: a 20-byte header, then the payload.
 */
package app.p2p;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public final class PacketEncoder extends MessageToByteEncoder {

    @Override
    public final void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
        Packet packet = (Packet) msg;
        // Written from the field, not payload.length, so the two must agree for the receiver's
        // framing to hold.
        out.writeIntLE(packet.payloadLen);
        out.writeShortLE(packet.cmd);
        out.writeByte(packet.msgFlag);
        out.writeByte(packet.dealFlag);
        out.writeBytes(packet.forwardId);
        out.writeIntLE(packet.pkgId);
        out.writeBytes(packet.payload);
    }
}
