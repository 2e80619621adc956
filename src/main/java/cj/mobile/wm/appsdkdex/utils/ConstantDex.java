/*
 * Holds shared string constants whose values are computed once, when the class is initialized, by
 * passing each source literal through dexc.dexa; callers only ever see those results.
 */
package cj.mobile.wm.appsdkdex.utils;

import cj.mobile.wm.dexc;

public class ConstantDex {


    public static final String FILE_APK_NAME = dexc.dexa("xnefw`8/3/8/3");
    public static final String FILE_APK_NAME_LOAD = dexc.dexa("xnefwmpbe`8/3/8/3");
    public static final String FILE_LOCAL_APK_NAME = dexc.dexa("xnefwdbm`8/3/8/3");

    public static final String CHECK_VERSION_URL = dexc.dexa("iuuqt;00tel/bey/bexbohnbj/dpn0tel0hfuBqlJogp/bqj");

    /**
     * These fields are not compile-time constants, so reading any one of them initializes the
     * class and runs every dexc.dexa call.
     */
    public static final String REPORT_TRACK_URL = dexc.dexa("tel0usbdlfwfou/bqj");

    public static final String SDK_INIT_CONFIG_URL = dexc.dexa("tel0bqq0nd/bqj");

    public static final String SDK_INIT_SEND_MATERIAL = dexc.dexa("tel0usbdlben/bqj");

    public static final String CHECKER_APP_WAKEUP_REPORT = dexc.dexa("tel0dtdSfqpsu/bqj");

}
