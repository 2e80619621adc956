/*
 * Turns each reporting call into one JSON body and posts it to serverUrl plus /api/v1/adp/log on a
 * single background thread, so posts go out one at a time in the order the calls were made. The
 * reporting methods differ only in the event name and in which of their arguments fill the
 * adUnitId, type, code, source and message fields. init must run first for events to carry the
 * app's id.
 */
package com.welnolor.sdk;

import android.content.Context;

import com.welnolor.sdk.dto.SourceVO;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the ADP SDK's events (init, request, fill, show, impression, click, reward, errors) to the
 * ADP server, one JSON object each, in the background; an event that can't be sent is dropped.
 */
class AdLogger {
    /**
     * One shared instance. Its single-thread executor queues every event, so a slow post delays
     * the ones behind it but never reorders them.
     */
    private static final AdLogger INSTANCE = new AdLogger();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by init and read each time a body is built; events sent before init carry this initial
     * value.
     */
    private String appId = "";

    static AdLogger getInstance() {
        return INSTANCE;
    }

    void init(Context context, String appId) {
        this.appId = appId;
    }

    /**
     * Builds the body on the calling thread, so appId and ts take their values at call time, not
     * when the post runs. With org.json, putting a null value removes the key, so null arguments
     * are left out of the body; for example, reportInitSuccess sends no adUnitId, type, source or
     * message.
     */
    private void send(String event, String adUnitId, String type, String code, String source, String message) {
        final JSONObject body = new JSONObject();
        try {
            body.put("event", event).put("appId", appId).put("version", ADP.VERSION).put("adUnitId", adUnitId)
                    .put("type", type).put("code", code).put("source", source).put("message", message)
                    .put("ts", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        // The post runs on the executor thread, and any exception there, such as a bad URL or no
        // network, is swallowed.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // serverUrl is read here, when the post runs, so changing it also changes
                    // where already-queued events go.
                    HttpURLConnection connection = (HttpURLConnection) new URL(AdConfigHolder.serverUrl + "/api/v1/adp/log").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Reading the status makes the connection finish the exchange; neither the
                    // status nor the response body is checked.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Init outcome: code "0" on success, "1" on failure, with the message.
     */
    void reportInitSuccess(Context context) {
        send("init", null, null, "0", null, null);
    }

    void reportInitError(Context context, String message) {
        send("init", null, null, "1", null, message);
    }

    /**
     * Preload events put the ad type in type and join the network and Google unit id in source;
     * platform "google" with id "u1" gives "google#u1".
     */
    void reportPreloadRequest(Context context, String adUnitId, String platform, String adType, String googleId) {
        send("preloadRequest", adUnitId, adType, null, platform + "#" + googleId, null);
    }

    void reportPreloadLoad(Context context, String adUnitId, String platform, String adType, String googleId) {
        send("preloadLoad", adUnitId, adType, null, platform + "#" + googleId, null);
    }

    /**
     * This and the other first/plain pairs pass their arguments straight through: type to type,
     * code to code, sourceId to source. A First variant differs from its plain one only in the
     * event name.
     */
    void logFirstRequest(Context context, String adUnitId, String type, String code, String sourceId) {
        send("firstRequest", adUnitId, type, code, sourceId, null);
    }

    void logRequest(Context context, String adUnitId, String type, String code, String sourceId) {
        send("request", adUnitId, type, code, sourceId, null);
    }

    void logFirstLoad(Context context, String adUnitId, String type, String code, String sourceId) {
        send("firstLoad", adUnitId, type, code, sourceId, null);
    }

    void logLoad(Context context, String adUnitId, String type, String code, String sourceId) {
        send("load", adUnitId, type, code, sourceId, null);
    }

    void logFirstLoadSuccess(Context context, String adUnitId, String type, String code, String sourceId) {
        send("firstLoadSuccess", adUnitId, type, code, sourceId, null);
    }

    void logLoadSuccess(Context context, String adUnitId, String type, String code, String sourceId) {
        send("loadSuccess", adUnitId, type, code, sourceId, null);
    }

    void logFirstShow(Context context, String adUnitId, String type, String code, String sourceId) {
        send("firstShow", adUnitId, type, code, sourceId, null);
    }

    void logShow(Context context, String adUnitId, String type, String code, String sourceId) {
        send("show", adUnitId, type, code, sourceId, null);
    }

    void logFirstImpression(Context context, String adUnitId, String type, String code, String sourceId) {
        send("firstImpression", adUnitId, type, code, sourceId, null);
    }

    void logImpression(Context context, String adUnitId, String type, String code, String sourceId) {
        send("impression", adUnitId, type, code, sourceId, null);
    }

    void logFirstClick(Context context, String adUnitId, String type, String code, String sourceId) {
        send("firstClick", adUnitId, type, code, sourceId, null);
    }

    void logClick(Context context, String adUnitId, String type, String code, String sourceId) {
        send("click", adUnitId, type, code, sourceId, null);
    }

    void logFirstReward(Context context, String adUnitId, String type, String code, String sourceId) {
        send("firstReward", adUnitId, type, code, sourceId, null);
    }

    void logReward(Context context, String adUnitId, String type, String code, String sourceId) {
        send("reward", adUnitId, type, code, sourceId, null);
    }

    /**
     * Failures, and the error overload below, put the message in message and the platform in
     * source; type stays out of the body.
     */
    void logFailure(Context context, String adUnitId, String message, String code, String platform) {
        send("failure", adUnitId, null, code, platform, message);
    }

    void logError(Context context, String adUnitId, String message, String code, String platform) {
        send("error", adUnitId, null, code, platform, message);
    }

    /**
     * Puts the ad position in the type field and the source's unit id in source (left out when
     * source is null). It joins the two texts, so "load failed" and "timeout" give "load
     * failed#timeout".
     */
    void logError(Context context, String adUnitId, String message, String errorText, String adPosition, SourceVO source) {
        send("error", adUnitId, adPosition, null, source == null ? null : source.getId(), message + "#" + errorText);
    }

    /**
     * source becomes the platform plus "#" and the source's id, so "bigo" with id "s9" gives
     * "bigo#s9"; it is the platform alone when source is null.
     */
    void logSourceError(Context context, String adUnitId, String message, String code, String platform, SourceVO source) {
        send("error", adUnitId, null, code, platform + (source == null ? "" : "#" + source.getId()), message);
    }
}
