/*
 * Event carrying a numeric code and an untyped payload, with code constants grouped by range: 1 to
 * 3 for online and stream state, 1000 to 1009 for device settings, 2000 to 2006 for SD-card
 * browsing and AVI streaming, 3000 to 3007 for playback, and 9999 for direct control. Receivers
 * switch on code and read obj according to it.
 */
package com.syrerix.event;

public class SyrerixDeviceEvent {

    public int code;

    public static final int CODE_ONLINE = 1;

    public static final int CODE_STREAM_START = 2;
    public static final int CODE_STREAM_STOP = 3;

    // speed grade
    public static final int CODE_SPEED_GRADE = 1001;
    // ir led, for video capturing mode
    public static final int CODE_IR_LED = 1002;
    // video motion mode
    public static final int CODE_MOVE_MODE = 1003;
    // 是否检测移动物体
    public static final int CODE_MOVE_ALERT = 1004;
    // 移动物体灵敏度等级
    public static final int CODE_MOVE_GRADE = 1005;
    // 指示灯控制
    public static final int CODE_INST_LED = 1006;
    // 修改wifi
    public static final int CODE_SET_WIFI = 1007;
    // 进入wifi热点 1008
    public static final int CODE_ENTER_AP = 1008;
    // 视频翻转1009
    public static final int CODE_VIDEO_FLIP = 1009;
    // 基础信息请求
    public static final int CODE_BASE_INFO = 1000;
    // 直接控制代码
    public static final int CODE_DIRECT_MOTION = 9999;

    /**
     * Each group's round value (2000, 3000) is itself a code, and the sub-operations follow it in
     * order.
     */
    public static final int CODE_SDCARD = 2000;
    public static final int CODE_SD_DATE_LIST = 2001;
    public static final int CODE_SD_FILE_NAME_LIST = 2002;
    public static final int CODE_SD_AVI_INFO = 2003;

    public static final int CODE_SD_AVI_STREAM_START = 2004;
    public static final int CODE_SD_AVI_STREAM_STOP = 2005;
    public static final int CODE_SD_AVI_STREAM_FINISH = 2006;

    public static final int CODE_PLAYBACK = 3000;
    public static final int CODE_PB_XML_INFO = 3001;
    public static final int CODE_PB_AVI_INFO = 3002;
    public static final int CODE_PB_AVI_PLAY = 3003;
    public static final int CODE_PB_AVI_STOP = 3004;
    public static final int CODE_PB_SLIDE = 3005;
    public static final int CODE_PB_AVI_PAUSE = 3006;
    public static final int CODE_PB_AVI_FINISH = 3007;

    /**
     * Untyped payload; nothing in this class ties its type to code, so readers must check it
     * before casting.
     */
    public Object obj;
}
