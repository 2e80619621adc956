package app.p2p;

import app.rtc.task.SdkLog;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Turns one complete frame from the length-field decoder into a Packet.
 */
public final class PacketDecoder2 extends ByteToMessageDecoder {

    /**
     * Decode the from one {@link ByteBuf} to an other. This method will be called till either the input {@link ByteBuf}
     * has nothing to read when return from this method or till nothing was read from the input {@link ByteBuf}.
     *
     * @param ctx the {@link ChannelHandlerContext} which this {@link ByteToMessageDecoder} belongs to
     * @param in  the {@link ByteBuf} from which to read data
     * @param out the {@link List} to which decoded messages should be added
     */
    @Override
    public void decode(ChannelHandlerContext ctx, ByteBuf in, List out) {
        Packet packet = new Packet();
        try {
            // Field order and little-endian widths mirror PacketEncoder2: 4 length, 2 cmd, 1, 1, 8
            // forwardId, 4 pkgId, then payloadLen bytes.
            packet.payloadLen = in.readIntLE();
            packet.cmd = in.readShortLE();
            packet.msgFlag = in.readByte();
            packet.dealFlag = in.readByte();
            byte[] forwardId = new byte[8];
            in.readBytes(forwardId);
            packet.forwardId = forwardId;
            packet.pkgId = in.readIntLE();
            // A negative payloadLen throws NegativeArraySizeException here, which the catch below
            // does not handle.
            byte[] payload = new byte[packet.payloadLen];
            in.readBytes(payload);
            packet.payload = payload;
            out.add(packet);
        } catch (IndexOutOfBoundsException ex) {
            SdkLog.instance.error("tcp protocol decoder: " + ex.getMessage());
            // On a short read, the rest of the buffer is discarded rather than left for a retry.
            in.clear();
        }
    }
}
