/*
 * Defines the wire format of a UDP message: a 20-byte little-endian header (payload length,
 * command, message flag, deal flag, 8-byte forward id, package id) followed by the payload. It
 * also holds the numeric command, status and flag codes carried in those fields. Static factories
 * build outgoing control JSON, audio, heartbeat, ping, pong and retransmission messages; each sets
 * the deal flag to 1 for a non-empty forward id, and otherwise uses flag 0 with eight '0'
 * characters. toBytes, toByteBuffer and Proto2ByteBuf write fields in the same order, and
 * ByteBuf2Proto reads them back, returning null on a short or inconsistent buffer. payloadLen is
 * stored apart from the payload, and the factories keep the two equal.
 */
package com.syrerix.net;

import com.syrerix.SyrerixLog;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Mutable message holder; ordering is by package id only, so two messages with equal pkgId compare
 * as 0 even when their contents differ.
 */
public class SyrerixProtocol implements Comparable<SyrerixProtocol> {
    private static final String TAG = "Syrerix";
    // payload_len	4byte
    private int payloadLen;
    // cmd			2byte
    private short cmd;
    // msg_flag		1byte
    private byte msgFlag;
    // deal_flag	1byte
    private byte dealFlag;
    // forwardId	8byte
    private byte[] forwardId;
    // pkg_id		4byte
    private int pkgId;
    // payload; 	payload_size byte
    private byte[] payload;
    /**
     * Where a received message came from; it is not part of the wire format and no serializer
     * writes it.
     */
    private InetSocketAddress sender;

    /**
     * The length prefix is the first 4 bytes of the header, read as a little-endian int by
     * ByteBuf2Proto.
     */
    public final static int LEN_FIELD_LEN = 4;

    public final static int LEN_FIELD_OFFSET = 0;

    /**
     * 4 * 4 = 16, which equals the header bytes after the length field: 2 (cmd) + 1 + 1 + 8
     * (forward id) + 4 (pkg id) = 16.
     */
    public final static int LEN_ADJUSTMENT = 4 * 4;

    /**
     * 4 + 16 = 20, the fixed size written before the payload by every serializer here.
     */
    public final static int LEN_HEADER_SIZE = 20;

    public final static int MAX_BUF_SIZE = 8092;

    public final static int CODE_RETRANSMISSION = 298;

    public final static int CODE_AP_RESERVED = 500;
    public final static int CODE_AP_CONNECT = 501;
    public final static int CODE_AP_COMMAND = 502;

    public final static int CODE_C2S_FORWARD_ID_REQ = 30;
    public final static int CODE_S2C_FORWARD_ID_RSP = 31;

    public final static int CODE_C2S_SDCARD_FORWARD_ID = 36;
    public final static int CODE_S2C_SDCARD_FORWARD_ID = 37;

    public final static int CODE_C2S_NEW_REGISTER_FORWARD = 110;
    public final static int CODE_S2C_NEW_REGISTER_FORWARD = 111;


    // CMD
    public final static int CODE_C2S_NAT_REQ = 10; // 指令对请求打洞
    public final static int CODE_S2D_NAT_REQ = 11; // 通知指令对去打洞
    public final static int CODE_D2S_NAT_RSP = 12; // 指令对打洞返回
    public final static int CODE_S2C_DEV_INFO_RSP = 13; // 返回设备的 IP 和端口

    public final static int CODE_C2S_UDP_REQ = 20; // 请求 UDP
    public final static int CODE_S2C_UDP_RSP = 21; // 返回 UDP

    public final static int CODE_C2D_PROBE_REQ = 50;
    public final static int CODE_D2C_PROBE_RSP = 51;
    public final static int CODE_2S_ONLINE = 52;
    public final static int CODE_S2_DEVICE_STATUS = 53;
    public final static int CODE_C2D_TIMESTAMP = 54;
    public final static int CODE_D2C_TIMESTAMP = 55;
    public final static int CODE_D2C_FORWARD_ID_FAIL = 44;
    public final static int CODE_2S_REGISTER_REQ = 100;
    public final static int CODE_S2_REGISTER_RSP = 101;
    public final static int CODE_CMD_FORWARD = 301;
    public final static int CODE_SDCARD_REQ_DATE_LIST = 400;
    public final static int CODE_SDCARD_RSP_DATE_LIST = 401;
    public final static int CODE_SDCARD_REQ_CONFIG = 402;
    public final static int CODE_SDCARD_RSP_CONFIG = 403;
    public final static int CODE_SDCARD_REQ_MEDIA_INFO = 404;
    public final static int CODE_SDCARD_RSP_MEDIA_INFO = 405;
    public final static int CODE_SDCARD_REQ_START_STREAM = 406;
    public final static int CODE_SDCARD_RSP_START_STREAM = 407;
    public final static int CODE_SDCARD_REQ_STOP_STREAM = 408;
    public final static int CODE_SDCARD_RSP_STOP_STREAM = 409;
    public final static int CODE_SDCARD_REQ_STATUS = 410;
    public final static int CODE_SDCARD_RSP_MEDIA_STREAM_END = 411;
    public final static int CODE_SDCARD_REQ_MEDIA_DELETE = 412;
    public final static int CODE_SDCARD_RSP_MEDIA_DELETE = 413;

    //CMD-FORWARD
    public final static int CODE_FORWARD_DEV_BASE_INFO = 4;
    public final static int CODE_FORWARD_DEV_WIFI_SCAN = 211;
    public final static int CODE_FORWARD_DEV_MOTOR_STATE = 212;
    public final static int CODE_FORWARD_DEV_SDCARD_STATUS = 218;
    public final static int CODE_FORWARD_DEV_RF433M_STATUS = 219;
    public final static int CODE_FORWARD_DEV_SFQ = 217;
    public final static int CODE_FORWARD_DEV_VIDEO_FLIP = 216;

    public static final int CODE_FORWARD_DEV_LED_EI = 220;
    public final static int CODE_FORWARD_DEV_REBOOT = 299;

    public final static int CODE_FORWARD_OPEN_A_OPEN_V = 3;
    public final static int CODE_FORWARD_OPEN_A_CLOSE_V = 1;
    public final static int CODE_FORWARD_CLOSE_A_OPEN_V = 2;
    public final static int CODE_FORWARD_CLOSE_A_CLOSE_V = 0;

    public static final int CODE_FORWARD_DEV_SPEED_GRADE = 201;

    public static final int CODE_FORWARD_DEV_IR_LED = 202;

    public static final int CODE_FORWARD_DEV_MOVE_MODE = 203;

    public static final int CODE_FORWARD_DEV_SET_WIFI = 204;

    public static final int CODE_FORWARD_DEV_MOVE_ALERT = 205;
    public static final int CODE_FORWARD_DEV_MOVE_GRADE = 206;

    public static final int CODE_FORWARD_DEV_SDCARD_FORMAT = 207;

    public static final int CODE_FORWARD_DEV_AP_MODE = 208;

    public static final int CODE_FORWARD_DEV_INST_LED = 210;

    public static final int CODE_FORWARD_DEV_SET_AP_PWD = 221;

    //状态码
    public final static int STATUS_CODE_ONLINE = 1;
    public final static int STATUS_CODE_OFFLINE = 0;
    public final static int STATUS_CODE_SUCCESS = 200;
    public final static int STATUS_CODE_DEV_OFFLINE = 400;
    public final static int STATUS_CODE_FAILURE = 500;

    public final static int CODE_MIRROR_FLIP_RESET = 0;
    public final static int CODE_MIRROR_FLIP_NORMAL = 1;
    public final static int CODE_MIRROR_FLIP_HORIZONTAL = 2;
    public final static int CODE_MIRROR_FLIP_VERTICAL = 3;
    public final static int CODE_MIRROR_FLIP_UP_DOWN = 4;

    /**
     * As unsigned bytes these are 0xFF, 0xFC, 0xFB and 0xFA; they are stored in the 1-byte msgFlag
     * field.
     */
    public static final byte PROTOCOL_MSG_FLAG_FINISH = -1;//结束
    public static final byte PROTOCOL_MSG_FLAG_HEAD = -6;//分包头
    public static final byte PROTOCOL_MSG_FLAG_BODY = -5;//分包体
    public static final byte PROTOCOL_MSG_FLAG_END = -4;//分包尾

    /**
     * Eight ASCII characters, so getBytes() gives exactly the 8 bytes the forward id field
     * occupies.
     */
    private static final String DEFAULT_FORWARD_ID = "00000000";

    private static final int DEFAULT_PKG_ID = 0;

    private static final byte DEFAULT_MSG_FLAG = 0;

    /**
     * The cast wraps 0xff to the byte value -1.
     */
    private static final byte DEAL_FLAG_FF = (byte) (0xff);

    private static final byte DEAL_FLAG_1 = 1;

    private static final byte DEAL_FLAG_0 = 0;
    public final static String DEVICE_FIRST_DATE = "20180101";
    /**
     * These values go into the 2-byte cmd field; 0x25D (605) still fits in a signed short.
     */
    public static final short P2P_UDP_CMD_JSON = 0x00;
    public static final short P2P_UDP_CMD_JPEG = 0x01;
    public static final short P2P_UDP_CMD_RGB = 0x02;
    public static final short P2P_UDP_CMD_AAC = 0x03;
    public static final short P2P_UDP_CMD_G711 = 0x04;
    public static final short P2P_UDP_CMD_RAW = 0x05;
    public static final short P2P_UDP_CMD_PCM = 0x06;
    public static final short P2P_UDP_CMD_AVI = 0x07;
    public static final short P2P_UDP_CMD_XML = 0x08;
    public static final short P2P_UDP_CMD_HEARTBEAT = 0x64;
    public static final short P2P_UDP_CMD_PING = 0x65;
    public static final short P2P_UDP_CMD_PONG = 0x66;
    public static final short P2P_UDP_CMD_RETRANSMISSION_CONFIRM = 0x25D;

    public static final short P2P_UDP_CMD_LIVE_MOTION = 0x73;
    public static final short P2P_UDP_CMD_DIRECT_MOTION = 0x72;

    /**
     * The default forward id is 8 zero bytes, which is not the same as DEFAULT_FORWARD_ID, whose
     * bytes are the character '0'.
     */
    public SyrerixProtocol() {
        this.forwardId = new byte[8];
        this.payload = new byte[0];
        this.cmd = 0;
        this.payloadLen = 0;
        this.msgFlag = 0;
        this.dealFlag = 0;
        this.pkgId = DEFAULT_PKG_ID;
    }

    /**
     * Capacity is sized from payloadLen, and array() returns the whole backing array, so the
     * result is exactly header plus payload only when payload.length equals payloadLen and
     * forwardId is 8 bytes long.
     */
    public byte[] toBytes() {
        ByteBuf buf = Unpooled.buffer(this.payloadLen + LEN_HEADER_SIZE);
        buf.writeIntLE(this.payloadLen);
        buf.writeShortLE(this.cmd);
        buf.writeByte(this.msgFlag);
        buf.writeByte(this.dealFlag);
        buf.writeBytes(this.forwardId);
        buf.writeIntLE(this.pkgId);
        buf.writeBytes(this.payload);
        return buf.array();
    }


    /**
     * Same layout as toBytes, but returns the buffer itself, so the caller reads only up to its
     * writer index rather than to the array's end.
     */
    public ByteBuf toByteBuffer() {
        ByteBuf buf = Unpooled.buffer(this.payloadLen + LEN_HEADER_SIZE);
        buf.writeIntLE(this.payloadLen);
        buf.writeShortLE(this.cmd);
        buf.writeByte(this.msgFlag);
        buf.writeByte(this.dealFlag);
        buf.writeBytes(this.forwardId);
        buf.writeIntLE(this.pkgId);
        buf.writeBytes(this.payload);
        return buf;
    }

    @Override
    public String toString() {
        // %02x on a byte prints its unsigned form, so a msgFlag of -1 shows as 0xff; forwardId is
        // decoded with the platform default charset.
        return "SyrerixProtocol:" + String.format(Locale.getDefault(),
                "payloadLen:%d,cmd:%d,msgFlag:0x%02x,dealFlag:0x%02x,forwardId:%s,pkgId:%d",
                payloadLen, cmd, msgFlag, dealFlag, new String(forwardId), pkgId);
    }

    @Override
    public int compareTo(SyrerixProtocol o) {
        // Subtraction gives ascending pkgId order; for example, pkgId 3 against 5 returns -2, so 3
        // sorts first.
        return this.getPkgId() - o.getPkgId();
    }

    public int getPayloadLen() {
        return payloadLen;
    }

    /**
     * Only the header value changes here; the payload array is left as it is, so callers setting
     * one must set the other to match.
     */
    public void setPayloadLen(int payloadLen) {
        this.payloadLen = payloadLen;
    }

    public short getCmd() {
        return cmd;
    }

    public void setCmd(short cmd) {
        this.cmd = cmd;
    }

    public byte getMsgFlag() {
        return msgFlag;
    }

    public void setMsgFlag(byte msgFlag) {
        this.msgFlag = msgFlag;
    }

    public byte getDealFlag() {
        return dealFlag;
    }

    public void setDealFlag(byte dealFlag) {
        this.dealFlag = dealFlag;
    }

    public byte[] getForwardId() {
        return forwardId;
    }

    /**
     * The array is stored as given, and serializers write all of its bytes, so anything other than
     * 8 bytes shifts pkgId and the payload on the wire.
     */
    public void setForwardId(byte[] forwardId) {
        this.forwardId = forwardId;
    }

    public int getPkgId() {
        return pkgId;
    }

    public void setPkgId(int pkgId) {
        this.pkgId = pkgId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public InetSocketAddress getSender() {
        return sender;
    }

    public void setSender(InetSocketAddress sender) {
        this.sender = sender;
    }

    /**
     * payloadLen counts UTF-8 bytes, not characters: "é" is one character but two bytes, giving
     * payloadLen 2.
     */
    public static SyrerixProtocol NewControlProtoObj(String payload, String forwardId) {
        SyrerixProtocol protocol = new SyrerixProtocol();

        protocol.cmd = P2P_UDP_CMD_JSON;
        protocol.payloadLen = payload.getBytes(StandardCharsets.UTF_8).length;
        protocol.msgFlag = 0;//DEFAULT_MSG_FLAG
        // No length check is made here, unlike in the heartbeat factory, so a forward id that is
        // not 8 bytes changes the header size.
        if (null != forwardId && !forwardId.isEmpty()) {
            protocol.dealFlag = DEAL_FLAG_1;
            // Uses the platform default charset, while the payload uses UTF-8; for ASCII ids the
            // two give the same bytes.
            protocol.forwardId = forwardId.getBytes();
        } else {
            protocol.dealFlag = DEAL_FLAG_0;
            protocol.forwardId = DEFAULT_FORWARD_ID.getBytes();
        }
        protocol.pkgId = 0;
        protocol.payload = payload.getBytes(StandardCharsets.UTF_8);

        return protocol;
    }

    /**
     * The cmd is supplied by the caller, so the same builder serves any media type; pkgId carries
     * the caller's sequence number for ordering through compareTo.
     */
    public static SyrerixProtocol NewAudioProtoObj(byte[] payload, String forwardId, int pkgId, short cmd) {
        SyrerixProtocol protocol = new SyrerixProtocol();

        protocol.cmd = cmd;
        protocol.payloadLen = payload.length;
        protocol.msgFlag = 0;//DEFAULT_MSG_FLAG
        if (null != forwardId && !forwardId.isEmpty()) {
            protocol.dealFlag = DEAL_FLAG_1;
            protocol.forwardId = forwardId.getBytes();
        } else {
            protocol.dealFlag = DEAL_FLAG_0;
            protocol.forwardId = DEFAULT_FORWARD_ID.getBytes();
        }
        protocol.pkgId = pkgId;
        // The caller's array is kept by reference, so changing it before serialization changes
        // what is sent.
        protocol.payload = payload;

        return protocol;
    }

    /**
     * Heartbeats carry no payload, so the message is exactly the 20-byte header.
     */
    public static SyrerixProtocol NewHeartBeatProtoObj(String forwardId) {
        SyrerixProtocol protocol = new SyrerixProtocol();

        protocol.payloadLen = 0;
        protocol.cmd = P2P_UDP_CMD_HEARTBEAT;
        protocol.msgFlag = 0;//DEFAULT_MSG_FLAG
        if (null != forwardId && !forwardId.isEmpty()) {
            protocol.dealFlag = DEAL_FLAG_1;
            // A non-empty id of the wrong length still leaves dealFlag at 1 but falls back to
            // "00000000": "abc" gives dealFlag 1 with the default id. The check counts characters,
            // not bytes.
            if (8 != forwardId.length()) {
                protocol.forwardId = DEFAULT_FORWARD_ID.getBytes();
            } else {
                protocol.forwardId = forwardId.getBytes();
            }
        } else {
            protocol.dealFlag = DEAL_FLAG_0;
            protocol.forwardId = DEFAULT_FORWARD_ID.getBytes();
        }

        protocol.pkgId = 0;
        protocol.payload = new byte[0];

        return protocol;
    }


    /**
     * Each package id becomes one 4-byte little-endian int, so three ids give payloadLen 12, and
     * an empty list gives an empty payload; a null element fails on unboxing.
     */
    public static SyrerixProtocol NewRetransmissionProtoObj(String forwardId, List<Integer> payload) {
        SyrerixProtocol protocol = new SyrerixProtocol();

        protocol.payloadLen = payload.size() * 4;
        protocol.cmd = P2P_UDP_CMD_RETRANSMISSION_CONFIRM;
        protocol.msgFlag = 0;
        if (null != forwardId && !forwardId.isEmpty()) {
            protocol.dealFlag = DEAL_FLAG_1;
            if (8 != forwardId.length()) {
                protocol.forwardId = DEFAULT_FORWARD_ID.getBytes();
            } else {
                protocol.forwardId = forwardId.getBytes();
            }
        } else {
            protocol.dealFlag = DEAL_FLAG_0;
            protocol.forwardId = DEFAULT_FORWARD_ID.getBytes();
        }
        protocol.pkgId = 0;
        // Capacity equals the exact byte count, so the writes fill the buffer without growing it
        // and array() below has no spare bytes.
        ByteBuf buf = Unpooled.buffer(protocol.payloadLen);
        for (Integer integer : payload) {
            buf.writeIntLE(integer);
        }
        protocol.payload = buf.array();
        return protocol;
    }

    /**
     * Same forward id rule as the control factory, with no length check and an empty payload.
     */
    public static SyrerixProtocol NewPingProtoObj(String forwardId) {
        SyrerixProtocol protocol = new SyrerixProtocol();

        protocol.cmd = P2P_UDP_CMD_PING;
        protocol.payloadLen = 0;
        protocol.msgFlag = 0;
        if (null != forwardId && !forwardId.isEmpty()) {
            protocol.dealFlag = DEAL_FLAG_1;
            protocol.forwardId = forwardId.getBytes();
        } else {
            protocol.dealFlag = DEAL_FLAG_0;
            protocol.forwardId = DEFAULT_FORWARD_ID.getBytes();
        }
        protocol.pkgId = 0;
        protocol.payload = new byte[0];

        return protocol;
    }

    /**
     * Mirror of the ping factory; only the cmd differs.
     */
    public static SyrerixProtocol NewPongProtoObj(String forwardId) {
        SyrerixProtocol protocol = new SyrerixProtocol();

        protocol.cmd = P2P_UDP_CMD_PONG;
        protocol.payloadLen = 0;
        protocol.msgFlag = 0;
        if (null != forwardId && !forwardId.isEmpty()) {
            protocol.dealFlag = DEAL_FLAG_1;
            protocol.forwardId = forwardId.getBytes();
        } else {
            protocol.dealFlag = DEAL_FLAG_0;
            protocol.forwardId = DEFAULT_FORWARD_ID.getBytes();
        }
        protocol.pkgId = 0;
        protocol.payload = new byte[0];

        return protocol;
    }

    /**
     * Unlike toByteBuffer, this writes from the getters and does not size the buffer from
     * payloadLen; the buffer grows past 2048 bytes when a message needs it.
     */
    public static ByteBuf Proto2ByteBuf(SyrerixProtocol protocol) {
        ByteBuf buf = Unpooled.buffer(2048);
        buf.writeIntLE(protocol.getPayloadLen());
        buf.writeShortLE(protocol.getCmd());
        buf.writeByte(protocol.getMsgFlag());
        buf.writeByte(protocol.getDealFlag());
        buf.writeBytes(protocol.getForwardId());
        buf.writeIntLE(protocol.getPkgId());
        buf.writeBytes(protocol.getPayload());
        return buf;
    }

    /**
     * Reads fields in the order the writers emit them and advances the buffer's reader index;
     * bytes after the declared payload are left unread in the buffer.
     */
    public static SyrerixProtocol ByteBuf2Proto(ByteBuf buf) {
        SyrerixProtocol protocol = new SyrerixProtocol();
        try {
            protocol.setPayloadLen(buf.readIntLE());
            protocol.setCmd(buf.readShortLE());
            protocol.setMsgFlag(buf.readByte());
            protocol.setDealFlag(buf.readByte());
            // Long.BYTES is 8, matching the forward id width the writers assume.
            byte[] forwardId = new byte[Long.BYTES];
            buf.readBytes(forwardId);
            protocol.setForwardId(forwardId);
            protocol.setPkgId(buf.readIntLE());

            int payloadLen = protocol.getPayloadLen();
            // For example, a 25-byte buffer whose header declares payloadLen 10 leaves 5 readable
            // bytes after the 20-byte header, so this returns null rather than reading past the
            // end.
            if (payloadLen < 0 || payloadLen > buf.readableBytes()) {
                SyrerixLog.e(TAG, "ByteBuf2Proto error: payloadLen " + payloadLen
                        + " exceeds readable bytes " + buf.readableBytes());
                return null;
            }
            byte[] payload = new byte[payloadLen];
            buf.readBytes(payload);
            protocol.setPayload(payload);
            return protocol;
        } catch (IndexOutOfBoundsException e) {
            SyrerixLog.e(TAG, "ByteBuf2Proto error:" + e.getMessage());
            return null;
        }
    }
}
