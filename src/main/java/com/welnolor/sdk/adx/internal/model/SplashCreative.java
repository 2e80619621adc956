/*
 * Describes one splash creative and the data needed to show and report it. Gson fills the id,
 * layout, material list and text fields from short JSON keys. Campaign, placement and advertiser
 * ids, the chosen material and a cached image path are set afterwards through prepareForDisplay,
 * setUiText and setCachedImageFile. The constructors instead build a creative directly from one
 * image URL. Image and material getters resolve through getSelectedMaterial, which also supplies
 * the material id that LogEvent.create reads.
 */
package com.welnolor.sdk.adx.internal.model;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class SplashCreative {

    @SerializedName( "i" )
    private String creativeId;

    @SerializedName( "fl" )
    private String feedLayout;

    @SerializedName( "ms" )
    private List<Material> materials;

    @SerializedName( "y" )
    private String creativeType;

    @SerializedName( "tt" )
    private String title;

    @SerializedName( "ds" )
    private String description;

    @SerializedName( "lk" )
    private String landingUrl;

    private String learnMoreText;
    private String actionText;

    private String campaignId;
    private String placementId;
    private String advertiserId;
    private Material selectedMaterial;
    private String cachedImagePath;

    public SplashCreative( String campaignId, String placementId, String creativeId, String imageUrl,
                           String title, String description, String landingUrl ) {
        // Both UI texts start as null.
        this( campaignId, placementId, creativeId, imageUrl, title, description, landingUrl, null,
                null );
    }

    public SplashCreative( String campaignId, String placementId, String creativeId, String imageUrl,
                           String title, String description, String landingUrl, String learnMoreText,
                           String actionText ) {
        this.campaignId = campaignId;
        this.placementId = placementId;
        this.creativeId = creativeId;
        // The URL is wrapped in one image material with a null materialId and zero width and
        // height. singletonList makes the material list fixed-size.
        Material material = new Material( );
        material.url = imageUrl;
        material.type = "image";
        this.materials = Collections.singletonList( material );
        this.title = title;
        this.description = description;
        this.landingUrl = landingUrl;
        this.learnMoreText = learnMoreText;
        this.actionText = actionText;
    }

    /**
     * Attaches ids and the material to show after parsing. A null material makes
     * getSelectedMaterial fall back to the first material in the list.
     */
    public void prepareForDisplay( String campaignId, String placementId, String advertiserId,
                                   Material material ) {
        this.campaignId = campaignId;
        this.placementId = placementId;
        this.advertiserId = advertiserId;
        this.selectedMaterial = material;
    }

    public void setUiText( String learnMoreText, String actionText ) {
        this.learnMoreText = learnMoreText;
        this.actionText = actionText;
    }

    public String getActionText( ) {
        return actionText;
    }

    public String getAdvertiserId( ) {
        return advertiserId;
    }

    public String getCampaignId( ) {
        return campaignId;
    }

    public String getCreativeId( ) {
        return creativeId;
    }

    public String getCreativeType( ) {
        return creativeType;
    }

    public String getDescription( ) {
        return description;
    }

    public String getImageUrl( ) {
        // A non-empty cached file path wins over the remote URL, and an empty path counts as
        // unset.
        if ( cachedImagePath != null && cachedImagePath.length( ) > 0 ) {
            return cachedImagePath;
        }
        Material material = getSelectedMaterial( );
        return material == null ? null : material.url;
    }

    public String getLandingUrl( ) {
        return landingUrl;
    }

    public String getLearnMoreText( ) {
        return learnMoreText;
    }

    public String getMaterialId( ) {
        Material material = getSelectedMaterial( );
        return material == null ? null : material.materialId;
    }

    public String getMaterialType( ) {
        Material material = getSelectedMaterial( );
        return material == null ? null : material.type;
    }

    public List<Material> getMaterials( ) {
        return materials;
    }

    public String getPlacementId( ) {
        return placementId;
    }

    public Material getSelectedMaterial( ) {
        // Falls back in order: the selected material, then the first parsed one, else null. For
        // example, two materials with none selected gives index 0.
        if ( selectedMaterial != null ) {
            return selectedMaterial;
        }
        if ( materials == null || materials.isEmpty( ) ) {
            return null;
        }
        return materials.get( 0 );
    }

    public String getTitle( ) {
        return title;
    }

    public void setCachedImageFile( File imageFile ) {
        // Null clears the cached path, so getImageUrl returns the material URL again.
        this.cachedImagePath = imageFile == null ? null : imageFile.getAbsolutePath( );
    }

    /**
     * One material entry from the JSON list; its fields are public and filled directly.
     */
    public static final class Material {

        @SerializedName( "i" )
        public String materialId;

        @SerializedName( "u" )
        public String url;

        @SerializedName( "y" )
        public String type;

        @SerializedName( "w" )
        public int width;

        @SerializedName( "h" )
        public int height;

    }
}
