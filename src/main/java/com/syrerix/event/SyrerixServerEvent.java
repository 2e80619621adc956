/*
 * Event with an integer code and an untyped payload. Each channel (server, SD card, PP) gets a
 * hundreds base: X00 itself, X01 open, X02 close and X03 request timeout. Only the server channel
 * adds 104 for a registration failure, and -1 and 1 mark general and P2P errors.
 */
package com.syrerix.event;

public class SyrerixServerEvent {
    public static final int CODE_SERVER_CHANNEL = 100;
    public static final int CODE_SERVER_CHANNEL_OPEN = 101;
    public static final int CODE_SERVER_CHANNEL_CLOSE = 102;
    public static final int CODE_SERVER_CHANNEL_REQ_TIMEOUT = 103;
    public static final int CODE_SERVER_CHANNEL_REGISTER_PPP_FAIL = 104;

    public static final int CODE_SDCARD_CHANNEL = 200;
    public static final int CODE_SDCARD_CHANNEL_OPEN = 201;
    public static final int CODE_SDCARD_CHANNEL_CLOSE = 202;
    public static final int CODE_SDCARD_CHANNEL_REQ_TIMEOUT = 203;

    public static final int CODE_PP_CHANNEL = 300;
    public static final int CODE_PP_CHANNEL_OPEN = 301;
    public static final int CODE_PP_CHANNEL_CLOSE = 302;
    public static final int CODE_PP_CHANNEL_REQ_TIMEOUT = 303;

    public static final int CODE_ERROR = -1;
    public static final int CODE_P2P_ERROR = 1;

    public int code;
    public Object obj;
}
