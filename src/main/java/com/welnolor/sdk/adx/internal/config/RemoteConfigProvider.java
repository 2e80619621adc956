/*
 * Downloads placement and campaign JSON over HTTP from a host prefixed with the bucket name, opens
 * an optional AES-GCM envelope, and parses the result with Gson. Placement configs are cached in
 * SharedPreferences for each app and placement and decrypted with the caller's app key. Campaign
 * details are fetched on every call and decrypted with a key joined from keyParts. Each failure is
 * wrapped in a ConfigException with its own AdError code, and the base URL and path prefix are
 * fixed in the constructor.
 */
package com.welnolor.sdk.adx.internal.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.welnolor.sdk.adx.AdError;
import com.welnolor.sdk.adx.internal.model.CampaignDetail;
import com.welnolor.sdk.adx.internal.model.Placement;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class RemoteConfigProvider implements ConfigProvider {
    /**
     * Joined in index order into one passphrase for campaign details; decryptConfig hashes it into
     * the AES key.
     */
    public static final String[] keyParts = new String[]{
            "<CONFIG_KEY_PART_1>",
            "<CONFIG_KEY_PART_2>",
            "<CONFIG_KEY_PART_3>",
            "<CONFIG_KEY_PART_4>"
    };
    public final Context context;
    /**
     * A separate client from AdManager's, with 3-second connect, read and write timeouts.
     */
    public final okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder()
            .connectTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
            .build();
    public final String baseUrl;
    public final String pathPrefix;
    public final Gson gson = new Gson();

    public RemoteConfigProvider(Context context, String endpoint, String bucket, String pathPrefix) {
        this.context = context.getApplicationContext();
        this.baseUrl = buildBaseUrl(endpoint, bucket);
        this.pathPrefix = normalizePath(pathPrefix);
    }

    /**
     * Example: prefix "p", app "a1" and placement "s1" request "p/app/a1/s1/config.json". The raw
     * body is cached before decryption, so a body that later fails to decrypt or parse is still
     * served from the cache until it expires. Download, decrypt and parse failures map to three
     * separate codes.
     */
    public Placement fetchPlacement(String appId, String appKey, String placementId) throws ConfigException {
        String cacheKey = appId + ":" + placementId;
        String rawJson = getCachedConfig(cacheKey);
        if (TextUtils.isEmpty(rawJson)) {
            try {
                rawJson = httpGet(pathPrefix + "/app/" + appId + "/" + placementId + "/config.json");
                cacheConfig(cacheKey, rawJson);
            } catch (Exception e) {
                throw new ConfigException(AdError.PLACEMENT_CONFIG_DOWNLOAD_FAILED, "placement config download failed", e);
            }
        }
        String decrypted;
        try {
            decrypted = decryptConfig(rawJson, appKey);
        } catch (Exception e) {
            throw new ConfigException(AdError.CONFIG_DECRYPT_FAILED, "placement config decrypt failed", e);
        }
        try {
            Placement placement = gson.fromJson(decrypted, Placement.class);
            // Thrown inside the try, so it is caught below and reported as CONFIG_INVALID.
            if (placement == null || TextUtils.isEmpty(placement.getPlacementId())) {
                throw new IllegalArgumentException("placement config invalid");
            }
            return placement;
        } catch (Exception e) {
            throw new ConfigException(AdError.CONFIG_INVALID, "placement config invalid", e);
        }
    }

    public CampaignDetail fetchCampaign(String campaignId) throws ConfigException {
        try {
            // There is no cache here, and every failure, including decryption or an invalid body,
            // is reported as CAMPAIGN_DETAIL_DOWNLOAD_FAILED.
            String rawJson = httpGet(pathPrefix + "/campaign/" + campaignId + ".json");
            String decrypted = decryptConfig(rawJson, keyParts[0] + keyParts[1] + keyParts[2] + keyParts[3]);
            CampaignDetail detail = gson.fromJson(decrypted, CampaignDetail.class);
            if (detail == null || TextUtils.isEmpty(detail.getCampaignId())) {
                throw new IllegalArgumentException("campaign detail invalid");
            }
            return detail;
        } catch (Exception e) {
            throw new ConfigException(AdError.CAMPAIGN_DETAIL_DOWNLOAD_FAILED, "campaign detail download failed", e);
        }
    }

    // Cached configs are valid for 30 seconds.
    private String getCachedConfig(String key) {
        // The time and the JSON are stored under the key with "_time" and "_json" suffixes; a
        // missing time reads as 0 and counts as a miss.
        SharedPreferences sp = context.getSharedPreferences("adp_adx_config_cache", Context.MODE_PRIVATE);
        long cachedAt = sp.getLong(key + "_time", 0);
        if (cachedAt <= 0 || System.currentTimeMillis() - cachedAt > 30000L) {
            return null;
        }
        return sp.getString(key + "_json", null);
    }

    public void cacheConfig(String key, String json) {
        // Both values are written in one edit; apply writes them to disk in the background.
        context.getSharedPreferences("adp_adx_config_cache", Context.MODE_PRIVATE)
                .edit()
                .putLong(key + "_time", System.currentTimeMillis())
                .putString(key + "_json", json)
                .apply();
    }

    public String httpGet(String path) throws IOException {
        // Each segment is encoded on its own, so slashes stay path separators. URLEncoder turns
        // spaces into "+", which is changed to %20, so "my file" becomes "my%20file".
        StringBuilder encodedPath = new StringBuilder();
        String[] segments = path.split("/");
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                encodedPath.append('/');
            }
            encodedPath.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
        }
        String url = baseUrl + "/" + encodedPath.toString();
        okhttp3.Response response = null;
        try {
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(url)
                    .get()
                    .build();
            response = httpClient.newCall(request).execute();
            // A non-2xx status or a missing body becomes an exception. The finally block closes
            // the response on every path, including this one.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IllegalStateException("http " + response.code());
            }
            return response.body().string();
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * An empty endpoint uses the default, and a missing scheme gets https. Only scheme and
     * authority are kept, so any path in the endpoint is dropped. The bucket is added as a
     * subdomain unless it is already there: endpoint "h.test" with bucket "b" gives scheme https
     * and host "b.h.test".
     */
    public static String buildBaseUrl(String endpoint, String bucket) {
        String input;
        if (TextUtils.isEmpty(endpoint)) {
            input = ConfigStrings.defaultEndpoint();
        } else if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
            input = "https://" + endpoint;
        } else {
            input = endpoint;
        }
        Uri uri = Uri.parse(input);
        String scheme = TextUtils.isEmpty(uri.getScheme()) ? "https" : uri.getScheme();
        String host = uri.getEncodedAuthority();
        if (TextUtils.isEmpty(host)) {
            host = input.replace("https://", "").replace("http://", "");
        }
        if (!TextUtils.isEmpty(bucket) && !host.startsWith(bucket + ".")) {
            host = bucket + "." + host;
        }
        return scheme + "://" + host;
    }

    public static String normalizePath(String path) {
        // Leading and trailing slashes are removed, so "/ads/" becomes "ads". Null, empty or
        // all-slash input such as "///" falls back to the default prefix.
        if (path == null || path.length() == 0) {
            return ConfigStrings.path();
        }
        String value = path;
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value.length() == 0 ? ConfigStrings.path() : value;
    }

    // Envelope {e, i, d}: AES-GCM with the SHA-256 of configKey as key; other bodies are returned as is.
    public static String decryptConfig(String body, String configKey) throws UnsupportedEncodingException,
            ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The body must parse as a JSON object or an exception is thrown. A plain object without
        // all three keys passes through unchanged.
        JsonObject envelope = new JsonParser().parse(body).getAsJsonObject();
        if (!envelope.has("e") || !envelope.has("i") || !envelope.has("d")) {
            return body;
        }
        if (!"A256GCM".equalsIgnoreCase(envelope.get("e").getAsString())) {
            throw new IllegalArgumentException("unsupported config encryption");
        }
        // "i" holds the base64 IV and "d" the ciphertext with its GCM tag appended.
        byte[] iv = Base64.decode(envelope.get("i").getAsString(), Base64.DEFAULT);
        byte[] encrypted = Base64.decode(envelope.get("d").getAsString(), Base64.DEFAULT);
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(configKey.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        javax.crypto.spec.SecretKeySpec key = new javax.crypto.spec.SecretKeySpec(keyBytes, "AES");
        java.lang.reflect.Constructor<?> ctor = Class.forName("javax.crypto.spec.GCMParameterSpec").getConstructor(int.class, byte[].class);
        // GCMParameterSpec is loaded by reflection with a 128-bit tag length. doFinal throws if
        // the tag does not match the key and data.
        cipher.init(Cipher.DECRYPT_MODE, key, (java.security.spec.AlgorithmParameterSpec) ctor.newInstance(128, iv));
        byte[] plain = cipher.doFinal(encrypted);
        return new String(plain, "UTF-8");
    }
}
