/*
 * Gson model of one campaign together with its splash creatives, read from short JSON keys. Unlike
 * AdCampaign it has no platform, country, priority or placement counters. It offers setters for
 * the campaign id and the creative list, so code can fill or replace them after parsing.
 */
package com.welnolor.sdk.adx.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class CampaignDetail {

    @SerializedName( "i" )
    private String campaignId;

    @SerializedName( "u" )
    private String userId;

    @SerializedName( "b" )
    private long startTime;

    @SerializedName( "e" )
    private long endTime;

    @SerializedName( "dm" )
    private int dailyMaxImpressions;

    @SerializedName( "dr" )
    private int dailyRemainingImpressions;

    @SerializedName( "ti" )
    private int todayImpressions;

    @SerializedName( "r" )
    private int remainingImpressions;

    @SerializedName( "s" )
    private String status;

    @SerializedName( "q" )
    private String auditStatus;

    /**
     * Null when the key is absent. getSplashCreatives returns this same list reference.
     */
    @SerializedName( "cr" )
    private List<SplashCreative> creatives;

    public String getAuditStatus( ) {
        return auditStatus;
    }

    public String getCampaignId( ) {
        return campaignId;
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

    public int getRemainingImpressions( ) {
        return remainingImpressions;
    }

    public List<SplashCreative> getSplashCreatives( ) {
        return creatives;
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

    public void setCampaignId( String campaignId ) {
        this.campaignId = campaignId;
    }

    /**
     * Stores the given list reference as is, replacing the parsed one.
     */
    public void setSplashCreatives( List<SplashCreative> creatives ) {
        this.creatives = creatives;
    }
}
