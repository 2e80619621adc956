/*
 * Defines the message exchanged over the peer connection. Each message is a fixed header of
 * payload length, command id, data id and 8 reserved bytes, followed by the payload. The register
 * channel's codec writes and reads these fields in exactly that order. The constants group command
 * ids, request and response codes, status and error codes, and the framing sizes the frame decoder
 * is built from. The static factories build ready-to-send JSON, ping, pong and PCM messages, each
 * with data id 0 and a fresh zeroed reserved block.
 */
package com.syrerix.net;

import java.net.InetSocketAddress;

public class SyrerixPPProtocol {
    /**
     * Counts payload bytes only, never the header. The encoder writes it as given, so it must
     * equal data.length or the receiver's framing shifts.
     */
    private int dataLen;    // data len
    private int cmd;        // cmd id
    private int dataId;
    /**
     * The encoder writes the whole array, so it must hold exactly LEN_RESERVED (8) bytes to keep
     * the header at 20 bytes.
     */
    private byte[] reserved; // 8 reserved
    /**
     * Stays null for ping and pong messages; the encoder then writes nothing after the header.
     */
    private byte[] data;
    private InetSocketAddress sender;

    public int getDataLen() {
        return dataLen;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getDataId() {
        return dataId;
    }

    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public byte[] getReserved() {
        return reserved;
    }

    public void setReserved(byte[] reserved) {
        this.reserved = reserved;
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes the message.
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public InetSocketAddress getSender() {
        return sender;
    }

    public void setSender(InetSocketAddress sender) {
        this.sender = sender;
    }

    /**
     * Used as the frame decoder's maximum frame length, header included, so a payload may be at
     * most 65535 - 20 = 65515 bytes.
     */
    public static final int MAX_BUF_SIZE = 65535;

    /****************************
     * json data
     * ***************************/
    public static final int P2P_TCP_CMD_JSON = 8;

    /****************************
     * pcm audio data
     * ***************************/
    public static final int P2P_TCP_CMD_PCM = 1002;
    public static final int P2P_TCP_CMD_G711 = 1004;
    public static final int P2P_TCP_CMD_AAC = 1007;
    /****************************
     * Media Data
     * *************************/
    public static final int P2P_TCP_CMD_H264 = 1001; // H264
    public static final int P2P_TCP_CMD_JPEG = 1003; // JPEG
    public static final int P2P_TCP_CMD_AVI = 1005; // AVI
    public static final int P2P_TCP_CMD_XML = 1006; // XML
    /****************************
     * registration
     * **************************/
    public static final int CODE_SUCCESS = 0; // 0:success
    public static final int CODE_REGISTER = 5; // 5:register

    /****************************
     * heart
     * *************************/
    public static final int P2P_TCP_CMD_PING = 9;
    public static final int P2P_TCP_CMD_PONG = 10;

    /****************************
     * connect
     * *************************/
    public static final int CODE_CONNECT = 20;
    public static final int CODE_CONNECT_SUCCESS = 25;

    /****************************
     * playback
     * *************************/
    public static final int CODE_PLAYBACK_REQ_DATE_LIST = 420;
    public static final int CODE_PLAYBACK_RSP_DATE_LIST = 421;
    public static final int CODE_PLAYBACK_REQ_XML = 422;
    public static final int CODE_PLAYBACK_RSP_XML = 423;
    public static final int CODE_PLAYBACK_REQ_MEDIA_INFO = 424;
    public static final int CODE_PLAYBACK_RSP_MEDIA_INFO = 425;
    public static final int CODE_PLAYBACK_REQ_MEDIA_START = 426;
    public static final int CODE_PLAYBACK_RSP_MEDIA_START = 427;
    public static final int CODE_PLAYBACK_REQ_MEDIA_STOP = 428;
    public static final int CODE_PLAYBACK_RSP_MEDIA_STOP = 429;
    public static final int CODE_PLAYBACK_REQ_SLIDE = 430;
    public static final int CODE_PLAYBACK_RSP_SLIDE = 431;
    public static final int CODE_PLAYBACK_REQ_MEDIA_PAUSE = 432;
    public static final int CODE_PLAYBACK_RSP_MEDIA_PAUSE = 433;
    public static final int CODE_PLAYBACK_REQ_ADJUST_PLAY_MULT = 434;
    public static final int CODE_PLAYBACK_RSP_ADJUST_PLAY_MULT = 435;
    public static final int CODE_PLAYBACK_RSP_MEDIA_FINISH = 437;

    /**
     * These hex codes interleave with the decimal ones below: 0xCA..0xD8 are 202..216, and
     * together with 200, 201, 209, 213, 217 and 218 they fill 200..218 with no value repeated.
     */
    public final static int CODE_IR_LED = 0xCA;
    public final static int CODE_SD_MOVE_MODE = 0xCB;
    public final static int CODE_SET_WIFI = 0xCC;
    public final static int CODE_MOVE_ALERT = 0xCD; // 开启告警
    public final static int CODE_MOVE_GRADE = 0xCE;
    public final static int CODE_DIRECT_MOTION = 0x72;
    public final static int CODE_LIVE_MOTION = 0x73;
    // 格式化设备
    public final static int CODE_SDCARD_FORMAT = 0xCF;

    public final static int CODE_RESERVED0 = 200;

    public final static int CODE_SPEED_GRADE = 201;

    public final static int CODE_RESERVED1 = 209;

    public final static int CODE_AP_MODE = 0xD0;
    public final static int CODE_INST_LED = 0xD2;
    public final static int CODE_SCAN_WIFI = 0xD3;
    public final static int CODE_MOTOR_STATE = 0xD4;
    public static final int CODE_AV_SWITCH = 213;
    public final static int CODE_BASE_INFO = 0xD6;

    public final static int CODE_RESERVED2 = 0xD7;
    public final static int CODE_MIRROR_FLIP = 0xD8;
    public static final int CODE_MEDIA_INFO = 217;
    public static final int CODE_SDCARD_STATUS = 218;

    /**
     * 0x12B is 299, outside the 200..218 block.
     */
    public final static int CODE_REBOOT = 0x12B;

    public final static int AV_MODE_NONE = 0;
    public final static int AV_MODE_A = 1;
    public final static int AV_MODE_V = 2;
    /**
     * 3 equals AV_MODE_A | AV_MODE_V (1 | 2).
     */
    public final static int AV_MODE_AV = 3;

    /**
     * handle status code
     */
    public static final int STATUS_SUCCESS = 200;
    /**
     * These share a numeric space with other constants, for example 200 is also CODE_RESERVED0, so
     * the message context decides which meaning applies.
     */
    public static final int STATUS_NO_SDCARD = -1;
    public static final int STATUS_SDCARD_ERROR = -2;
    public static final int STATUS_SDCARD_FILE_NOT_EXIST = -3;
    public static final int STATUS_SDCARD_FILE_CRACK = -4;

    /**
     * error code
     */
    public static final int ERROR_S2C_SUCCESS = 0;
    public static final int ERROR_S2C_ILLEGAL_USER = 1;
    public static final int ERROR_S2C_REGISTER_TIMEOUT = 2;
    public static final int ERROR_S2C_CONNECT_TIMEOUT = 3;
    public static final int ERROR_S2C_DEVICE_OFFLINE = 4;
    public static final int ERROR_S2C_INVALID_PARAMS = 5;
    public static final int ERROR_S2C_CONNECTED = 500;

    public static final int MJPEG_TAIL_OFFSET = 5;

    // 12 + 8 = 20
    public static final int LEN_HEADER_SIZE = 20;

    public static final int LEN_FIELD_OFFSET = 0;
    public static final int LEN_FIELD_LEN = 4;

    /**
     * The frame decoder adds this to dataLen to get the frame length after the length field. The
     * whole frame is 4 + dataLen + 16 = 20 + dataLen bytes, e.g. dataLen 100 gives a 120-byte
     * frame.
     */
    public static final int LEN_ADJUSTMENT = 16;

    // 8长度的保留
    public static final int LEN_RESERVED = 8;

    /**
     * String.getBytes() uses the platform default charset, so the receiver must decode with the
     * same charset.
     */
    public static SyrerixPPProtocol NewProtoObj(String json) {
        SyrerixPPProtocol obj = new SyrerixPPProtocol();
        // the length field must count the encoded bytes, not the characters
        byte[] bytes = json.getBytes();
        obj.setDataLen(bytes.length);
        obj.setCmd(P2P_TCP_CMD_JSON);
        obj.setDataId(0);
        obj.setReserved(new byte[LEN_RESERVED]);
        obj.setData(bytes);
        return obj;
    }

    /**
     * Produces a header-only 20-byte frame: dataLen 0 and data left null.
     */
    public static SyrerixPPProtocol NewPingProtoObj() {
        SyrerixPPProtocol obj = new SyrerixPPProtocol();
        obj.setDataLen(0);
        obj.setCmd(P2P_TCP_CMD_PING);
        obj.setDataId(0);
        obj.setReserved(new byte[LEN_RESERVED]);
        return obj;
    }

    /**
     * Same header-only layout as the ping, differing only in cmd 10.
     */
    public static SyrerixPPProtocol NewPongProtoObj() {
        SyrerixPPProtocol obj = new SyrerixPPProtocol();
        obj.setDataLen(0);
        obj.setCmd(P2P_TCP_CMD_PONG);
        obj.setDataId(0);
        obj.setReserved(new byte[LEN_RESERVED]);
        return obj;
    }

    /**
     * Stores the given array without copying it. An empty array yields a header-only frame.
     */
    public static SyrerixPPProtocol NewPcmProtoObj(byte[] pcm) {
        SyrerixPPProtocol obj = new SyrerixPPProtocol();
        obj.setDataLen(pcm.length);
        obj.setCmd(SyrerixPPProtocol.P2P_TCP_CMD_PCM);
        obj.setDataId(0);
        obj.setReserved(new byte[LEN_RESERVED]);
        obj.setData(pcm);
        return obj;
    }
}
