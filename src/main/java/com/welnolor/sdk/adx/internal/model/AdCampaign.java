/*
 * Holds one campaign as deserialized by Gson, and serves as the element type of Placement's
 * campaign list. Short JSON keys are mapped by @SerializedName onto descriptive fields. There are
 * getters only, so values come solely from the parsed JSON. A key missing from the JSON leaves its
 * field at null or 0.
 */
package com.welnolor.sdk.adx.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class AdCampaign {

    @SerializedName( "i" )
    private String campaignId;

    @SerializedName( "u" )
    private String userId;

    /**
     * The three lists can each be null when their key is absent, so readers must handle null.
     */
    @SerializedName( "pf" )
    private List<String> platforms;

    @SerializedName( "co" )
    private List<String> countryInclude;

    @SerializedName( "nc" )
    private List<String> countryExclude;

    @SerializedName( "w" )
    private int priority;

    @SerializedName( "b" )
    private long startTime;

    @SerializedName( "e" )
    private long endTime;

    /**
     * Count fields default to 0 when absent, which a reader cannot tell apart from an explicit 0.
     */
    @SerializedName( "dm" )
    private int dailyMaxImpressions;

    @SerializedName( "dr" )
    private int dailyRemainingImpressions;

    @SerializedName( "ti" )
    private int todayImpressions;

    @SerializedName( "r" )
    private int remainingImpressions;

    /**
     * status and auditStatus are plain strings; this class checks no values.
     */
    @SerializedName( "s" )
    private String status;

    @SerializedName( "q" )
    private String auditStatus;

    @SerializedName( "pr" )
    private int placementRemainingImpressions;

    @SerializedName( "ct" )
    private int campaignTodayImpressions;

    public String getAuditStatus( ) {
        return auditStatus;
    }

    public String getCampaignId( ) {
        return campaignId;
    }

    public int getCampaignTodayImpressions( ) {
        return campaignTodayImpressions;
    }

    public List<String> getCountryExclude( ) {
        return countryExclude;
    }

    public List<String> getCountryInclude( ) {
        return countryInclude;
    }

    public int getDailyMaxImpressions( ) {
        return dailyMaxImpressions;
    }

    public int getDailyRemainingImpressions( ) {
        return dailyRemainingImpressions;
    }

    public long getEndTime( ) {
        return endTime;
    }

    public int getPlacementRemainingImpressions( ) {
        return placementRemainingImpressions;
    }

    public List<String> getPlatforms( ) {
        return platforms;
    }

    public int getPriority( ) {
        return priority;
    }

    public int getRemainingImpressions( ) {
        return remainingImpressions;
    }

    public long getStartTime( ) {
        return startTime;
    }

    public String getStatus( ) {
        return status;
    }

    public int getTodayImpressions( ) {
        return todayImpressions;
    }

    public String getUserId( ) {
        return userId;
    }
}
