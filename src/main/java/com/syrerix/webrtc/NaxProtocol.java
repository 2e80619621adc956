/*
 * Holds one protocol message: header fields (version, type, slicing flag, media id, frame length),
 * a payload length and a byte payload, plus constants for header types, slicing flags, media file
 * states and numeric error codes. Chained setters store values as given without checking them
 * against each other, so dataLen need not match data.length. toString renders the header fields
 * and a hex dump of the payload's first bytes through printHexBinary.
 */
package com.syrerix.webrtc;

import androidx.annotation.NonNull;

import java.util.Locale;

public class NaxProtocol {
    public static final byte VERSION_DEFAULT = 0;   // 默认0版本
    public static final byte VERSION_V1 = 1;

    public static final short HTYPE_JSON = 0;
    public static final short HTYPE_PING = 100;
    public static final short HTYPE_PONG = 101;
    public static final short HTYPE_PICTURE = 50;
    public static final short HTYPE_AUDIO = 51;
    public static final short HTYPE_MEDIA_FILE = 52;

    public static final byte FLAG_SINGLE_PACKAGE = 0x00;  //单包，不需要拼包，直接处理
    public static final byte FLAG_PACKAGE_BEGIN = -6;   //开启拼包
    public static final byte FLAG_PACKAGE_SLICE = -5;   //拼包中（中间包）
    public static final byte FLAG_PACKAGE_END = -4;     //关闭拼包
    public static final byte FLAG_PACKAGE_ERROR = -1;      //包错误（或者不存在）

    public static final int MEDIA_ID_DEFAULT = 0x00;

    public static final int HEADER_LENGTH = 16;

    public static final int MEDIA_FILE_STATE_ING = 1;   //播放中
    public static final int MEDIA_FILE_STATE_FINISH = 0;     //播放完成

    // 没有错误0
    public static final int ERROR_CODE_NO_ERR = 0;

    /**
     * System errors sit above 10000; FILE_LENGTH_CHECK is 10003 and WRITE_DATA is 10002, so
     * declaration order is not numeric order.
     */
    private static final int ERROR_CODE_SYS_BASE = 10000;
    // 文件不存在
    public static final int ERROR_CODE_FILE_NOT_EXIST = ERROR_CODE_SYS_BASE + 1;
    // 文件长度不一致
    public static final int ERROR_CODE_FILE_LENGTH_CHECK = ERROR_CODE_SYS_BASE + 3;
    // 写文件失败
    public static final int ERROR_CODE_WRITE_DATA = ERROR_CODE_SYS_BASE + 2;


    /**
     * Device-side errors run from 1001 to 1004.
     */
    private static final int ERROR_CODE_DEV_BASE = 1000;
    // 没收全就不让写数据了
    public static final int ERROR_CODE_TOTAL_LEN = ERROR_CODE_DEV_BASE + 1;
    // 无效的拼包行为
    public static final int ERROR_CODE_PACKAGE = ERROR_CODE_DEV_BASE + 2;
    // 没有定义的类型
    public static final int ERROR_CODE_UNKNOWN_HTYPE = ERROR_CODE_DEV_BASE + 3;
    // 未知的操作类型
    public static final int ERROR_CODE_UNKNOWN_FLAG = ERROR_CODE_DEV_BASE + 4;

    private byte version;
    private short hType;
    private byte flag;
    private int mediaId;

    private int frameLen;

    private int dataLen;
    private byte[] data;

    /**
     * hType, flag and mediaId start at -1 as unset markers, so a fresh flag equals
     * FLAG_PACKAGE_ERROR and mediaId differs from MEDIA_ID_DEFAULT; data starts empty rather than
     * null.
     */
    public NaxProtocol() {
        version = VERSION_DEFAULT;
        hType = -1;
        flag = -1;
        mediaId = -1;
        frameLen = 0;
        dataLen = 0;
        data = new byte[0];
    }

    public byte getVersion() {
        return version;
    }

    public NaxProtocol setVersion(byte version) {
        this.version = version;
        return this;
    }

    public short gethType() {
        return hType;
    }

    public NaxProtocol sethType(short hType) {
        this.hType = hType;
        return this;
    }

    public byte getFlag() {
        return flag;
    }

    public NaxProtocol setFlag(byte flag) {
        this.flag = flag;
        return this;
    }

    public int getMediaId() {
        return mediaId;
    }

    public NaxProtocol setMediaId(int mediaId) {
        this.mediaId = mediaId;
        return this;
    }

    public int getFrameLen() {
        return frameLen;
    }

    public NaxProtocol setFrameLen(int frameLen) {
        this.frameLen = frameLen;
        return this;
    }

    public int getDataLen() {
        return dataLen;
    }

    public NaxProtocol setDataLen(int dataLen) {
        this.dataLen = dataLen;
        return this;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Keeps the caller's array reference and leaves dataLen unchanged; null is accepted, and
     * toString copes with it.
     */
    public NaxProtocol setData(byte[] data) {
        this.data = data;
        return this;
    }

    private final static char[] hexCode = "0123456789abcdef".toCharArray();

    /**
     * Returns an empty string for null or empty data, or when copyLen exceeds data.length.
     * Otherwise it emits up to copyLen bytes starting at si, stopping early at the end of the
     * array, each as two lowercase hex digits plus a space, so {0x1f, -6} gives "1f fa ".
     */
    public static String printHexBinary(byte[] data, int si, int copyLen) {
        if (null == data || data.length == 0 || copyLen > data.length) return "";
        final StringBuilder r = new StringBuilder(data.length * 2);
        for (int i = 0; i < copyLen && si < data.length; i++, si++) {
            final byte b = data[si];
            // Masking after the shift drops sign extension: -6 is 0xfa, shifts to -1, and & 0xF
            // leaves 15, which maps to 'f'.
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b & 0xF)]);
            r.append(" ");
        }
        return r.toString();
    }

    @NonNull
    @Override
    public String toString() {
        // printHexBinary is asked for at most 50 bytes, capped at the length of data. A byte
        // under %02x prints unsigned, so flag -6 shows as 0xfa.
        return String.format(Locale.getDefault(), "Version:0x%02x HType:%d Flag:0x%02x MediaID:%d FrameLen:%d PayloadLen:%d data:\n%s"
                , version, hType, flag, mediaId, frameLen, dataLen,
                printHexBinary(data, 0, Math.min(50, data == null ? 0 : data.length)));
    }

}
