package com.syrerix.bean;

/**
 * EventBus event carrying a type code.
 */
public class CommmEvent {
    private int type;

    public CommmEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
