/*
 * Holds one message's content, event id, cloud flag, image array, video length and four media
 * URLs, with getters and setters only. Unlike the other beans in this package, it does not
 * implement Serializable.
 */
package com.syrerix.bean;

public class MessageContentBean {
    private String content;
    private String eventId;
    private String isCloud;//1-有云，0-没有云
    /**
     * Stored and returned by reference, so edits to the array, made through getImg or to the
     * caller's original, change this bean.
     */
    private String[] img;
    /**
     * An int, so an unset length reads 0.
     */
    private int videoLong;
    /**
     * The four URL fields start as empty strings rather than null, so calling a String method on
     * an unset one does not throw, though a setter can still store null.
     */
    private String mp4FileUrl="";
    private String thumbnailFileUrl="";
    private String mp4FileFallbackUrl="";
    private String thumbnailFileFallbackUrl="";

    public String getContent() {
        return content;
    }

    public String getEventId() {
        return eventId;
    }

    public String[] getImg() {
        return img;
    }

    public String getIsCloud() {
        return isCloud;
    }

    public String getMp4FileFallbackUrl() {
        return mp4FileFallbackUrl;
    }

    public String getMp4FileUrl() {
        return mp4FileUrl;
    }

    public String getThumbnailFileFallbackUrl() {
        return thumbnailFileFallbackUrl;
    }

    public String getThumbnailFileUrl() {
        return thumbnailFileUrl;
    }

    public int getVideoLong() {
        return videoLong;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setImg(String[] img) {
        this.img = img;
    }

    public void setIsCloud(String isCloud) {
        this.isCloud = isCloud;
    }

    public void setMp4FileFallbackUrl(String mp4FileFallbackUrl) {
        this.mp4FileFallbackUrl = mp4FileFallbackUrl;
    }

    public void setMp4FileUrl(String mp4FileUrl) {
        this.mp4FileUrl = mp4FileUrl;
    }

    public void setThumbnailFileFallbackUrl(String thumbnailFileFallbackUrl) {
        this.thumbnailFileFallbackUrl = thumbnailFileFallbackUrl;
    }

    public void setThumbnailFileUrl(String thumbnailFileUrl) {
        this.thumbnailFileUrl = thumbnailFileUrl;
    }

    public void setVideoLong(int videoLong) {
        this.videoLong = videoLong;
    }
}
