/*
 * Serializes each outgoing Packet into one frame: little-endian int payload length, little-endian
 * short command, message flag byte, acknowledgement flag byte, forward ID bytes, little-endian int
 * packet id, then the payload.
 */
package app.p2p;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * p2p消息包编码器
 */
public final class PacketEncoder3 extends MessageToByteEncoder<Packet> {
	@Override
	public final void encode(ChannelHandlerContext ctx, @SuppressWarnings("NullableProblems") Packet msg, ByteBuf out) {
		out.writeIntLE(msg.payloadLen);	//包体长度
		out.writeShortLE(msg.cmd);		//包类型
		out.writeByte(msg.msgFlag);		//消息标志
		out.writeByte(msg.dealFlag);	//消息确认标志
		out.writeBytes(msg.forwardId);	//转发ID(由p2p服务端维护)
		out.writeIntLE(msg.pkgId);		//包id
		out.writeBytes(msg.payload);	//消息体部分
	}
}
