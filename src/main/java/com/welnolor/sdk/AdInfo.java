package com.welnolor.sdk;

import com.welnolor.sdk.dto.AdList;

import java.util.List;

/**
 * The remote ad config of an app: status "0" when valid, the ad units, the networks' app ids
 * (empty when a network is not used) and whether Google's preload cache is on ("1").
 */
public class AdInfo {
    private String status;
    private String message;
    private boolean openLogs;
    private String adCache;
    private String unity;
    private String bigo;
    private String amazon;
    private String pangle;
    private String mintegral;
    private String liftoff;
    private List<AdList> adUnits;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean isOpenLogs() {
        return openLogs;
    }

    public String getAdCache() {
        return adCache;
    }

    public String getUnity() {
        return unity;
    }

    public String getBigo() {
        return bigo;
    }

    public String getAmazon() {
        return amazon;
    }

    public String getPangle() {
        return pangle;
    }

    public String getMintegral() {
        return mintegral;
    }

    public String getLiftoff() {
        return liftoff;
    }

    public List<AdList> getAdUnits() {
        return adUnits;
    }
}
