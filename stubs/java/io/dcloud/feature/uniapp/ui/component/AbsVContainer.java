/* Stand-in for the uni-app runtime (DCloud), which no registry serves: only the members the plug-in uses. */
package io.dcloud.feature.uniapp.ui.component;

/** The parent of a component on the page. */
public class AbsVContainer {
}
