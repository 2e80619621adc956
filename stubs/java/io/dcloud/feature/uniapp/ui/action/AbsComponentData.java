/* Stand-in for the uni-app runtime (DCloud), which no registry serves: only the members the plug-in uses. */
package io.dcloud.feature.uniapp.ui.action;

import io.dcloud.feature.uniapp.dom.AbsAttr;

/** What the page tag gives a component: its ref and its attributes. */
public class AbsComponentData {
    private final String ref;
    private final AbsAttr attrs;

    public AbsComponentData(String ref, AbsAttr attrs) {
        this.ref = ref;
        this.attrs = attrs;
    }

    public String getRef() {
        return ref;
    }

    public AbsAttr getAttrs() {
        return attrs;
    }
}
