/*
 * Turns one length-framed buffer into a Packet by reading the 20-byte little-endian header, then
 * payloadLen payload bytes.
 */
package app.p2p;

import ApLog.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public final class PacketDecoder extends ByteToMessageDecoder {

    @Override
    public final void decode(ChannelHandlerContext ctx, ByteBuf in, List out) {
        Packet packet = new Packet();
        try {
            // Read again here because the frame decoder leaves the length field in place.
            packet.payloadLen = in.readIntLE(); // 4b //
            packet.cmd = in.readShortLE(); // 2b //
            packet.msgFlag = in.readByte(); // 1b //
            packet.dealFlag = in.readByte(); // 1b //
            byte[] forward = new byte[8]; // 转发ID 8 byte //
            in.readBytes(forward);
            packet.forwardId = forward;
            packet.pkgId = in.readIntLE(); // 包序号 4 byte //
            byte[] payload = new byte[packet.payloadLen];
            in.readBytes(payload);
            packet.payload = payload;
            out.add(packet);
        } catch (IndexOutOfBoundsException e) {
            // If payloadLen claims more bytes than the frame holds, the read throws; the frame is
            // logged and cleared, and no packet is emitted.
            Logger.error("tcp protocol decoder: " + e.getMessage());
            in.clear();
        }
    }
}
