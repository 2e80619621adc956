/*
 * A selectable option with a name and an int type; only the selected flag can change after
 * construction.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class DeviceLightingBeam implements Serializable {
    private String name;
    private int type;
    private boolean selected;

    /**
     * Takes selected before type, the reverse of the field order.
     */
    public DeviceLightingBeam(String name, boolean selected, int type) {
        this.name = name;
        this.selected = selected;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
