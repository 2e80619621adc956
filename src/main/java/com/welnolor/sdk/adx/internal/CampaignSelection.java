/*
 * Result of choosing a campaign: either a picked campaign with error code 0 and no message, or no
 * campaign with a nonzero code and a message.
 */
package com.welnolor.sdk.adx.internal;

import com.welnolor.sdk.adx.internal.model.AdCampaign;

public final class CampaignSelection {
    public final AdCampaign campaign;
    public final int errorCode;
    public final String errorMessage;

    public CampaignSelection(AdCampaign campaign, int errorCode, String errorMessage) {
        this.campaign = campaign;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
