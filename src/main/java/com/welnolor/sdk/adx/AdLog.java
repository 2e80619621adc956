/*
 * Plain mutable record for one request log entry, handed to callers by AdSdk.getCachedLogs. Each
 * field is copied from an internal LogEvent, and some are renamed on the way; for example clientId
 * comes from channelId.
 */
package com.welnolor.sdk.adx;

/**
 * SDK 内的请求日志记录。
 */
public final class AdLog {
    /** 本次请求的唯一 ID。 */
    public String requestId;
    public String appId;
    public String clientId;
    public String placementId;
    public String placementType;
    public String advertiserId;
    public String campaignId;
    public String creativeId;
    public String materialId;
    public String country;
    public String os;
    public String osVersion;
    public String sdkVersion;
    public String eventType;
    public int errorCode;
    public String errorMessage;
    public int requests;
    public int fills;
    public int impressions;
    public int clicks;
    public long timestamp;
}
