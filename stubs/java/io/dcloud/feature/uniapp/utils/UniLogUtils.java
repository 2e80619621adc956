/* Stand-in for the uni-app runtime (DCloud), which no registry serves: only the members the plug-in uses. */
package io.dcloud.feature.uniapp.utils;

import com.taobao.weex.utils.WXLogUtils;

/** uni-app's log: the same as Weex's. */
public class UniLogUtils extends WXLogUtils {
}
