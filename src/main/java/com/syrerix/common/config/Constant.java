/*
 * Holds app-wide constants: a request path for the version check, string flags for logging and
 * version display, integer codes for UI actions and preview requests, and a run of NAX_NUM values.
 * Nothing here computes anything, so changing a value changes every comparison that uses it.
 */
package com.syrerix.common.config;

public class Constant {

    /**
     * Only a relative path, with no host or leading slash.
     */
    public static final String version = "app/StartUpImgAndVerInfo/getVersion";


    /** 是否打印日志*/
    public static final String isPrintLog = "1";

    /** 是否显示版本号相关开关*/
    public static final String isShowVersion101 = "0";
    /**
     * The flags are the strings "1" and "0", not booleans, so they are compared as text.
     */
    public static final String isShowVersion102 = "0";

    /*******************************UI*******************************/
    public static final int SHOW_PLAY = 1;
    /**
     * The SHOW_ codes run from 1 to 10 with no gaps and no repeats.
     */
    public static final int SHOW_SETTING = 2;
    public static final int SHOW_CLOUD_STORAGE = 3;
    public static final int SHOW_DELETE = 4;
    public static final int SHOW_MESSAGE = 5;
    public static final int SHOW_CLOSE_DEVICE = 6;
    public static final int SHOW_PLAY_AP = 7;
    public static final int SHOW_SETTING_AP = 8;
    public static final int SHOW_SHARE = 9;
    public static final int SHOW_CLOUD_RECORD = 10;

    /**
     * The picture and video codes 1 and 2 are the same numbers as SHOW_PLAY and SHOW_SETTING, so
     * the two groups cannot be told apart by value alone.
     */
    public static final int REQUEST_PREVIEW = 1000;
    public static final int REQUEST_PREVIEW_PICTURE = 1;
    public static final int REQUEST_PREVIEW_VIDEO = 2;


    /*******************************NAX_NUM_***************************************/
    public static final int NAX_NUM = 110;
    /**
     * Each NAX_NUM_n equals NAX_NUM + n; for example NAX_NUM_5 = 110 + 5 = 115.
     */
    public static final int NAX_NUM_1 = 111;
    public static final int NAX_NUM_2 = 112;
    public static final int NAX_NUM_3 = 113;
    public static final int NAX_NUM_4 = 114;
    public static final int NAX_NUM_5 = 115;
    public static final int NAX_NUM_6 = 116;
    public static final int NAX_NUM_7 = 117;
    public static final int NAX_NUM_8 = 118;
    public static final int NAX_NUM_9 = 119;
    public static final int NAX_NUM_10 = 120;

}
