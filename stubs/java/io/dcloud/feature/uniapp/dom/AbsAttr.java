/* Stand-in for the uni-app runtime (DCloud), which no registry serves: only the members the plug-in uses. */
package io.dcloud.feature.uniapp.dom;

import java.util.HashMap;

/** The attributes of a component's page tag, by name. */
public class AbsAttr extends HashMap<String, Object> {
}
