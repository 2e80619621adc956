/*
 * Holds one frame of the binary protocol: a 20-byte header (payloadLen, cmd, msgFlag, dealFlag,
 * 8-byte forwardId, pkgId) followed by the payload. The static factories fill the header for each
 * kind of message. They set dealFlag 1 only when a non-empty forwardId is given; otherwise they
 * write the eight characters 00000000. toBuffer and PacketEncoder4 write the same little-endian
 * layout, and the decoders read it back.
 */
package app.p2p;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public final class Packet implements Comparable {
    /**
     * Written raw after the flags. The decoders always read 8 bytes here, and ofIntList
     * substitutes 00000000 for an id of any other length.
     */
    public byte[] forwardId;   //消息处理ID
    public int pkgId;      //包Id
    public InetSocketAddress remoteAddress;

    /**
     * Must equal payload.length, because receivers size both the frame and the payload array from
     * it.
     */
    public int payloadLen;   //载荷长度
    public short cmd;        //命令字
    public byte msgFlag;     //消息标识
    public byte dealFlag;    //消息处理标识

    public byte[] payload;     //byte转换数据

    public Packet() {
        super();
        //先初始化为0
        "00000000".getBytes();
        payload = new byte[0];
        cmd = 0;
        payloadLen = 0;
        msgFlag = 0;
        dealFlag = 0;  //0: 无处理ID
        forwardId = new byte[8];
        pkgId = 0;
    }

    /**
     * Uses bytes itself as the payload, with payloadLen set to bytes.length.
     */
    public static Packet ofBytes(final byte[] bytes, final String forwardId, final int pkgId, final short cmd) {
        Packet packet = new Packet();
        packet.cmd = cmd;
        packet.payloadLen = bytes.length;

        packet.msgFlag = 0;

        if (null != forwardId && !forwardId.isEmpty()) {
            packet.dealFlag = 1;            //1: 有处理ID
            packet.forwardId = forwardId.getBytes();
        } else {
            packet.dealFlag = 0;            //0: 无处理ID
            packet.forwardId = "00000000".getBytes();
        }

        packet.pkgId = pkgId;

        packet.payload = bytes;

        return packet;
    }

    /**
     * Builds a cmd 0 packet with pkgId 0 whose payload is the string's bytes. P2pClient and
     * SdClient send their JSON this way.
     */
    public static Packet ofString(final String str, final String forwardId) {
        Packet packet = new Packet();
        packet.cmd = 0;
        packet.payloadLen = str.getBytes(StandardCharsets.UTF_8).length;
        packet.msgFlag = 0;

        if (null != forwardId && !forwardId.isEmpty()) {
            packet.dealFlag = 1;
            packet.forwardId = forwardId.getBytes();
        } else {
            packet.dealFlag = 0;
            packet.forwardId = "00000000".getBytes();
        }

        packet.pkgId = 0;

        packet.payload = str.getBytes();

        return packet;
    }

    /**
     * A header-only cmd 100 packet, which SdHandler sends when the channel has been write-idle.
     */
    public static Packet ofHeartbeat() {
        Packet packet = new Packet();

        packet.payloadLen = 0;
        packet.cmd = 100;// 发送心跳包。
        packet.msgFlag = 0;
        packet.dealFlag = 0;
        packet.forwardId = "00000000".getBytes();
        packet.pkgId = 0;
        packet.payload = new byte[0];

        return packet;
    }

    /**
     * A header-only packet with cmd 102 and no forwardId.
     */
    public static Packet ofStatus() {
        Packet packet = new Packet();

        packet.cmd = 102;// 0x66
        packet.payloadLen = 0;
        packet.msgFlag = 0;
        packet.dealFlag = 0;
        packet.forwardId = "00000000".getBytes();
        packet.pkgId = 0;
        packet.payload = new byte[0];

        return packet;
    }

    /**
     * The payload holds each integer as 4 little-endian bytes under cmd 605. For example, [1, 2]
     * gives payloadLen 8 and the bytes 01 00 00 00 02 00 00 00.
     */
    public static Packet ofIntList(final String forwardId, final ArrayList<Integer> alist) {
        Packet packet = new Packet();

        packet.payloadLen = alist.size() * 4;
        packet.cmd = 605;
        packet.msgFlag = 0;

        if (null != forwardId && !forwardId.isEmpty()) {
            packet.dealFlag = 1;
            if (8 != forwardId.length()) {
                packet.forwardId = "00000000".getBytes();
            } else {
                packet.forwardId = forwardId.getBytes();
            }
        } else {
            packet.dealFlag = 0;
            packet.forwardId = "00000000".getBytes();
        }

        packet.pkgId = 0;

        ByteBuf byteBuf = Unpooled.buffer(packet.payloadLen);
        for (Integer i : alist) {
            byteBuf.writeIntLE(i);
        }

        // The buffer was created with capacity payloadLen and filled exactly, so its backing array
        // holds just the written integers.
        packet.payload = byteBuf.array();

        return packet;
    }

    /**
     * A header-only cmd 101 packet carrying the given forwardId.
     */
    public static Packet ofMessage(final String forwardId) {
        Packet packet = new Packet();

        packet.cmd = 101;
        packet.payloadLen = 0;
        packet.msgFlag = 0;
        if (null != forwardId && !forwardId.isEmpty()) {
            packet.dealFlag = 1;
            packet.forwardId = forwardId.getBytes();
        } else {
            packet.dealFlag = 0;
            packet.forwardId = "00000000".getBytes();
        }
        packet.pkgId = 0;
        packet.payload = new byte[0];

        return packet;
    }

    /**
     * Writes the same layout as PacketEncoder4 into a new heap buffer that starts at 2048 bytes
     * and grows when the packet is longer.
     */
    public static ByteBuf toBuffer(final Packet packet) {
        ByteBuf byteBuf = Unpooled.buffer(2048);

        byteBuf.writeIntLE(packet.payloadLen);      //载荷长度
        byteBuf.writeShortLE(packet.cmd);       //命令字
        byteBuf.writeByte(packet.msgFlag);      //消息标识(1) - 是否消息(0)
        byteBuf.writeByte(packet.dealFlag);     //消息处理标识(1) - 有处理ID(8)
        byteBuf.writeBytes(packet.forwardId);   //消息处理ID
        byteBuf.writeIntLE(packet.pkgId);         //包Id

        byteBuf.writeBytes(packet.payload);     //写入内容

        return byteBuf;
    }

    /**
     * Orders packets by ascending pkgId.
     */
    @Override
    public final int compareTo(Object o) {
        Packet oTask = (Packet) o;
        return pkgId - oTask.pkgId;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("AcmeProtocol:");
        sb.append(String.format(Locale.getDefault(),
                "payloadLen:%d,cmd:%d,msgFlag:0x%02x,dealFlag:0x%02x,forwardId:%s,pkgId:%d",
                payloadLen, cmd, msgFlag, dealFlag, new String(forwardId), pkgId
        ));

        return sb.toString();
    }
}
