/*
 * Holds one playback entry as a file name, an integer play type and a check flag, with getters and
 * setters only.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class DevicePlaybackBean implements Serializable {
    private String fileName;
    private int playType;
    /**
     * Its accessors are isCheck and setCheck, so the bean property they expose is check, not
     * isCheck.
     */
    private boolean isCheck;

    public String getFileName() {
        return fileName;
    }

    public int getPlayType() {
        return playType;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPlayType(int playType) {
        this.playType = playType;
    }
}
