/*
 * Exposes one version string, computed at class initialization through dexc.dexa.
 */
package cj.mobile.wm.common.utils;

import cj.mobile.wm.dexc;

public class ConstantVersion {


    public static final String VERSION = dexc.dexa("8/3/8/3");

}
