package com.welnolor.sdk.dto;

/**
 * One ad network of an ad unit: the network's name ("google", "bigo", …), its own unit id, and its
 * position in the unit's list.
 */
public class SourceVO {
    private String id;
    private String source;
    private int index;

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
