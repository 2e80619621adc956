/*
 * Gson model for one ad placement: an id, a type, a status and the AdCampaign list under it. Each
 * is read from a short JSON key and can be replaced through setters.
 */
package com.welnolor.sdk.adx.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class Placement {

    @SerializedName( "i" )
    private String placementId;

    @SerializedName( "y" )
    private String type;

    @SerializedName( "s" )
    private String status;

    /**
     * Null when the key is absent. getCampaigns and setCampaigns pass the list reference through
     * unchanged.
     */
    @SerializedName( "cs" )
    private List<AdCampaign> campaigns;

    public List<AdCampaign> getCampaigns( ) {
        return campaigns;
    }

    public String getPlacementId( ) {
        return placementId;
    }

    public String getStatus( ) {
        return status;
    }

    public String getType( ) {
        return type;
    }

    public void setCampaigns( List<AdCampaign> campaigns ) {
        this.campaigns = campaigns;
    }

    public void setPlacementId( String placementId ) {
        this.placementId = placementId;
    }

    public void setStatus( String status ) {
        this.status = status;
    }

    public void setType( String type ) {
        this.type = type;
    }
}
