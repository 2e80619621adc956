/*
 * Holds one packet of the wire format and turns it into bytes. Factory methods fill the header
 * fields for each command, and encode writes the header and then the payload into a heap ByteBuf.
 * Each factory that takes a forwardId sets dealFlag 1 and uses that id's bytes when it is
 * non-empty, and otherwise sets dealFlag 0 with eight ASCII '0' bytes. ofLive and ofPingRequest
 * always use the eight-'0' id, and compareTo orders packets by pkgId.
 */
package com.syrerix.rtc.net;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Syrerix 私有协议数据包定义
 * <p>
 * 数据包结构：
 * [0-3] payloadLen: int (Little Endian)
 * [4-5] cmd: short (Little Endian)
 * [6]   msgFlag: byte
 * [7]   dealFlag: byte
 * [8-15] forwardId: byte[8]
 * [16-19] pkgId: int (Little Endian)
 * [20+]  payload: byte[]
 */
public final class ProtocolPacket implements Comparable {
    /**
     * encode writes payloadLen as stored and never checks it against payload.length, so each
     * factory sets it from the payload it builds.
     */
    public int payloadLen;
    public short cmd;
    public byte msgFlag;
    public byte dealFlag; // 标识是否需要转发 默认 0 需要转发时 为 1
    public byte[] forwardId; // 设备 DID（Device ID）或 "00000000"
    public int pkgId; // 数据包 ID
    public byte[] payload;
    public InetSocketAddress remoteAddress; // 远端地址

    public ProtocolPacket() {
        "00000000".getBytes();
        this.payload = new byte[0];
        // These defaults give an empty payload and an 8-byte forwardId, so encode can run on a
        // bare instance.
        this.forwardId = new byte[8];
    }

    /**
     * 将协议包编码为 ByteBuf
     *
     * @param packet 待编码的协议包
     * @return 编码后的 ByteBuf
     */
    public static ByteBuf encode(ProtocolPacket packet) {
        // Writes the 20-byte header in the class comment's order, little-endian for the int and
        // short fields, followed by the payload; e.g. ofLive encodes to 20 bytes with cmd as 0x64
        // 0x00.
        ByteBuf out = Unpooled.buffer(2048);
        out.writeIntLE(packet.payloadLen);
        out.writeShortLE(packet.cmd);
        out.writeByte(packet.msgFlag);
        out.writeByte(packet.dealFlag);
        // forwardId is written without padding or truncation, so the header offsets hold only when
        // it is 8 bytes long.
        out.writeBytes(packet.forwardId);
        out.writeIntLE(packet.pkgId);
        out.writeBytes(packet.payload);
        return out;
    }

    public static ProtocolPacket ofLive() {
        ProtocolPacket msg = new ProtocolPacket();

        msg.payloadLen = 0;
        msg.cmd = 100;
        msg.msgFlag = 0;
        msg.dealFlag = 0;
        msg.forwardId = "00000000".getBytes();
        msg.pkgId = 0;
        msg.payload = new byte[0];

        return msg;
    }

    public static ProtocolPacket ofPingRequest() {
        ProtocolPacket msg = new ProtocolPacket();

        msg.cmd = 102;
        msg.payloadLen = 0;
        msg.msgFlag = 0;
        msg.dealFlag = 0;
        msg.forwardId = "00000000".getBytes();
        msg.pkgId = 0;
        msg.payload = new byte[0];

        return msg;
    }

    public static ProtocolPacket ofPing(String forwardId) {
        ProtocolPacket msg = new ProtocolPacket();
        msg.cmd = 101;
        msg.payloadLen = 0;
        msg.msgFlag = 0;
        if (forwardId != null && !forwardId.isEmpty()) {
            msg.dealFlag = 1;
            msg.forwardId = forwardId.getBytes();
        } else {
            msg.dealFlag = 0;
            msg.forwardId = "00000000".getBytes();
        }

        msg.pkgId = 0;
        msg.payload = new byte[0];

        return msg;
    }

    /**
     * 工厂方法：创建指令报文(JSON)
     */
    public static ProtocolPacket ofDataPacket(String future, String forwardId) {
        ProtocolPacket msg = new ProtocolPacket();
        msg.cmd = 0;
        // payloadLen counts UTF-8 bytes rather than characters: "ab" plus one 3-byte character
        // gives 5.
        msg.payloadLen = future.getBytes(StandardCharsets.UTF_8).length;
        msg.msgFlag = 0;
        if (forwardId != null && !forwardId.isEmpty()) {
            msg.dealFlag = 1;
            msg.forwardId = forwardId.getBytes();
        } else {
            msg.dealFlag = 0;
            msg.forwardId = "00000000".getBytes();
        }
        msg.pkgId = 0;
        msg.payload = future.getBytes();
        return msg;
    }

    /**
     * 工厂方法：创建批量 ACK 确认列表包
     * <p>
     * 格式：CMD=605, ACK List (Int array)
     *
     * @param pkgIds 需要确认的包 ID 列表
     * @return 构造好的 ProtocolPacket
     */
    public static ProtocolPacket ofAckList(String forwardId, ArrayList<Integer> pkgIds) {
        ProtocolPacket msg = new ProtocolPacket();

        // Four bytes per id, e.g. 3 ids give a payloadLen of 12.
        msg.payloadLen = pkgIds.size() * 4;
        msg.cmd = 605;
        msg.msgFlag = 0;
        if (forwardId != null && !forwardId.isEmpty()) {
            msg.dealFlag = 1;
            // Length is checked in characters; a non-empty id of any other length gets the
            // eight-'0' id while dealFlag stays 1.
            if (8 != forwardId.length()) {
                msg.forwardId = "00000000".getBytes();
            } else {
                msg.forwardId = forwardId.getBytes();
            }
        } else {
            msg.dealFlag = 0;
            msg.forwardId = "00000000".getBytes();
        }
        msg.pkgId = 0;

        // Ids are written little-endian in list order. The buffer's capacity equals payloadLen and
        // every byte is written, so array() yields exactly the payload.
        ByteBuf payloadBuffer = Unpooled.buffer(msg.payloadLen);
        for (Integer pkgId : pkgIds) {
            payloadBuffer.writeIntLE(pkgId);
        }
        msg.payload = payloadBuffer.array();
        return msg;
    }

    /**
     * 由负载、转发 ID、包 ID 与指令码构造数据包
     *
     * @param packetBytes 负载字节数组
     * @param forwardId   转发 ID
     * @param pkgId       数据包 ID
     * @param cmd         指令码
     * @return 构造好的对象
     */
    public static ProtocolPacket ofRaw(byte[] packetBytes, String forwardId, int pkgId, short cmd) {
        ProtocolPacket msg = new ProtocolPacket();
        msg.cmd = cmd;
        // payloadLen follows packetBytes.length, and the array itself becomes payload, with no
        // copy made here.
        msg.payloadLen = packetBytes.length;
        msg.msgFlag = 0;
        if (forwardId != null && !forwardId.isEmpty()) {
            msg.dealFlag = 1;
            msg.forwardId = forwardId.getBytes();
        } else {
            msg.dealFlag = 0;
            msg.forwardId = "00000000".getBytes();
        }

        msg.pkgId = pkgId;
        msg.payload = packetBytes;
        return msg;
    }

    @Override
    public final int compareTo(Object o) {
        // Subtracts the pkgIds, so a packet with id 5 compared to one with id 9 gives -4 and sorts
        // first.
        return this.pkgId - ((ProtocolPacket) o).pkgId;
    }

    @Override
    public final String toString() {
        // Formats with the default locale and decodes forwardId with the platform charset.
        return "SyrerixProtocol:" + String.format(Locale.getDefault(),
                "payloadLen:%d,cmd:%d,msgFlag:0x%02x,dealFlag:0x%02x,forwardId:%s,pkgId:%d",
                this.payloadLen, this.cmd, this.msgFlag, this.dealFlag, new String(this.forwardId), this.pkgId
        );
    }
}
