/*
 * Writes an outgoing Packet as the 20-byte little-endian header followed by the payload, the
 * layout the decoders and the frame decoder's length field expect.
 */
package app.p2p;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public final class PacketEncoder4 extends MessageToByteEncoder<Packet> {

    @Override
    public final void encode(ChannelHandlerContext ctx, Packet packet, ByteBuf out) {

        // The value is written as stored, not recomputed, so it must match payload.length.
        out.writeIntLE(packet.payloadLen);      //载荷长度
        out.writeShortLE(packet.cmd);       //命令字
        out.writeByte(packet.msgFlag);      //消息标识(1) - 是否消息(0)
        out.writeByte(packet.dealFlag);     //消息处理标识(1) - 有处理ID(8)
        out.writeBytes(packet.forwardId);   //消息处理ID
        out.writeIntLE(packet.pkgId);         //包Id

        out.writeBytes(packet.payload);     //写入内容
    }
}
