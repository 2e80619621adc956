/*
 * Builds the pipeline for each new direct TCP socket: a little-endian length decoder cuts the byte
 * stream into frames, an inline decoder turns each frame into a ProtocolPacket, an inline encoder
 * writes packets back in the same 20-byte-header layout, and P2pUdpChannelHandler receives the
 * decoded packets together with the shared DirectConnection.
 */
package com.syrerix.rtc.net;

import app.rtc.task.SdkLog;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteOrder;
import java.util.List;

/**
 * Pipeline for the direct TCP link. Framing and header layout are identical to SyrerixApChannel,
 * so a change to one must be mirrored in the other.
 */
class P2pUdpChannel extends ChannelInitializer<SocketChannel> {

    /**
     * Passed unchanged to the handler of every channel this initializer sets up, so all of them
     * share one connection object.
     */
    final DirectConnection nplayer;

    public P2pUdpChannel(final DirectConnection player) {
        this.nplayer = player;
    }

    @Override
    public void initChannel(SocketChannel socketChannel) {
        ChannelPipeline pipeline = socketChannel.pipeline();
        //获取支持数据 （小端模式下的，最大解码长度，在设置一个头标长度16）
        pipeline.addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, 8092, 0, 4, 16, 0, true));
        // Each frame arrives whole: the length decoder counts the 4-byte length field, its value
        // and 16 more header bytes, so payloadLen 100 gives a 120-byte frame, and anything over
        // 8092 bytes is rejected before reaching here.
        pipeline.addLast(new ByteToMessageDecoder() {
            //重写一下解码的方式，这里按照外面自定义的解码格式处理
            @Override
            public void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
                //小端序，自定义解码
                ProtocolPacket apPacket = new ProtocolPacket();
                try {
                    apPacket.payloadLen = in.readIntLE();//内容数据长度
                    apPacket.cmd = in.readShortLE();//命令字
                    apPacket.msgFlag = in.readByte();//消息类型
                    apPacket.dealFlag = in.readByte();//处理状态
                    byte[] fId = new byte[8];
                    in.readBytes(fId);
                    apPacket.forwardId = fId;//转发标识
                    apPacket.pkgId = in.readIntLE();//包顺序
                    byte[] load = new byte[apPacket.payloadLen];
                    in.readBytes(load);
                    apPacket.payload = load;
                    out.add(apPacket);
                } catch (IndexOutOfBoundsException e) {
                    SdkLog.logger.error("tcp protocol decoder: " + e.getMessage());
                    // Drops the rest of the frame so no partial packet is passed on.
                    in.clear();
                }

            }
        });
        pipeline.addLast(new MessageToByteEncoder<ProtocolPacket>() {
            @Override
            public void encode(ChannelHandlerContext ctx, ProtocolPacket msg, ByteBuf out) {
                // payloadLen is written as set, not taken from payload.length; the two must agree
                // or the peer will cut the stream at the wrong place.
                out.writeIntLE(msg.payloadLen);//内容数据长度
                out.writeShortLE(msg.cmd);//命令字
                out.writeByte(msg.msgFlag);//消息类型
                out.writeByte(msg.dealFlag);//处理状态
                out.writeBytes(msg.forwardId);//转发地址标志符
                out.writeIntLE(msg.pkgId);//包顺序
                out.writeBytes(msg.payload);//数据内容
            }
        });

        //处理tcp直连通道的业务
        pipeline.addLast("DirectChannel", new P2pUdpChannelHandler(nplayer));
    }
}
