/*
 * Builds and clones the event record that SlsLogger turns into one SLS log entry. create fills the
 * request, splash placement, OS and creative ids. The caller then sets counters, eventType and
 * error fields before passing the event to SlsLogger.log, which stamps app, channel and version
 * data onto the same object. copy clones an event for a follow-up report: it keeps the request id
 * and gets a fresh timestamp.
 */
package com.welnolor.sdk.adx.internal.log;

import android.os.Build;

import com.welnolor.sdk.adx.internal.model.SplashCreative;

import java.util.UUID;

public final class LogEvent {

    public String requestId;
    public String appId;
    public String channelId;
    public String placementId;
    public String placementType;
    public String advertiserId;
    public String campaignId;
    public String creativeId;
    public String materialId;
    public String countryCode;
    public String osName;
    public String osVersion;
    public String sdkVersion;
    /**
     * Defaults to "1". SlsLogger drops "1" events that lack valid creative ids, and adds error
     * fields only for "2".
     */
    public String eventType = "1";
    public int errorCode;
    public String errorMessage;
    public int requestCount;
    public int fillCount;
    public int impressionCount;
    public int clickCount;
    public boolean cacheHit;
    public long timestamp;

    public static LogEvent create( String placementId, SplashCreative creative ) {
        LogEvent logEvent = new LogEvent();
        // Each call gets a new random id, and copies keep it, so the id ties later reports to this
        // request.
        logEvent.requestId = UUID.randomUUID().toString();
        logEvent.placementId = placementId;
        logEvent.placementType = "Splash";
        logEvent.osName = "Android";
        logEvent.osVersion = Build.VERSION.RELEASE;
        logEvent.timestamp = System.currentTimeMillis();

        // With a null creative the four ids stay null, which SlsLogger.isInvalid rejects for
        // eventType "1".
        if ( creative != null ) {
            logEvent.advertiserId = creative.getAdvertiserId();
            logEvent.campaignId = creative.getCampaignId();
            logEvent.creativeId = creative.getCreativeId();
            logEvent.materialId = creative.getMaterialId();
        }
        return logEvent;
    }

    public final LogEvent copy() {
        LogEvent copy = new LogEvent();
        copy.requestId = requestId;
        copy.appId = appId;
        copy.channelId = channelId;
        copy.placementId = placementId;
        copy.placementType = placementType;
        copy.advertiserId = advertiserId;
        copy.campaignId = campaignId;
        copy.creativeId = creativeId;
        copy.materialId = materialId;
        copy.countryCode = countryCode;
        copy.osName = osName;
        copy.osVersion = osVersion;
        copy.sdkVersion = sdkVersion;
        copy.eventType = eventType;
        copy.errorCode = errorCode;
        copy.errorMessage = errorMessage;
        copy.requestCount = requestCount;
        copy.fillCount = fillCount;
        copy.impressionCount = impressionCount;
        copy.clickCount = clickCount;
        copy.cacheHit = cacheHit;
        // The timestamp is refreshed rather than copied. SlsLogger's dedupe key ignores it, so a
        // copy with unchanged counters is still skipped as a repeat.
        copy.timestamp = System.currentTimeMillis();
        return copy;
    }
}
