/*
 * Turns one frame from LengthFieldBasedFrameDecoder into a Packet by reading the 20-byte
 * little-endian header and then payloadLen payload bytes. A frame shorter than its header claims
 * throws IndexOutOfBoundsException. That exception is logged, the input is cleared, and no Packet
 * is emitted.
 */
package app.p2p;

import app.rtc.task.SdkLog;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public final class PacketDecoder3 extends ByteToMessageDecoder {
    @Override
    public final void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        Packet packet = new Packet();

        try {
            packet.payloadLen = in.readIntLE();
            packet.cmd = in.readShortLE();
            packet.msgFlag = in.readByte();
            packet.dealFlag = in.readByte();

            byte[] forwardId = new byte[8];
            in.readBytes(forwardId);
            packet.forwardId = forwardId;

            packet.pkgId = in.readIntLE();

            // The upstream frame decoder passes exactly 20 + payloadLen bytes, so this read fits a
            // well-formed frame.
            byte[] payload = new byte[packet.payloadLen];
            in.readBytes(payload);
            packet.payload = payload;

            out.add(packet);
        } catch (IndexOutOfBoundsException e) {
            SdkLog.logger.error("tcp protocol decoder: " + e.getMessage());
            in.clear();
        }
    }
}
