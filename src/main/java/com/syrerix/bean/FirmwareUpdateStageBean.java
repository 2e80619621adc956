/*
 * Describes one stage of a firmware update with a title, a description, an int state and a string
 * status; there are no setters.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class FirmwareUpdateStageBean implements Serializable {
    private String title;
    private String desc;
    private int state;
    private String status;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public int getState() {
        return state;
    }

    public String getStatus() {
        return status;
    }
}
