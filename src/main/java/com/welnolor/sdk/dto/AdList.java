package com.welnolor.sdk.dto;

import java.util.List;

/**
 * One ad unit of the remote config: its type ("Reward", "Interstitial", "Banner"), the networks that
 * serve it in turn, the countries it runs in ("" for all) and its daily show limit (0 for none).
 */
public class AdList {
    private String adUnitId;
    private String type;
    private String adPosition;
    private String countrys;
    private boolean enable;
    private boolean openLogs;
    private int dayLimit;
    private List<SourceVO> adSource;

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getType() {
        return type;
    }

    public String getAdPosition() {
        return adPosition;
    }

    public String getCountrys() {
        return countrys;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isOpenLogs() {
        return openLogs;
    }

    public int getDayLimit() {
        return dayLimit;
    }

    public List<SourceVO> getAdSource() {
        return adSource;
    }
}
