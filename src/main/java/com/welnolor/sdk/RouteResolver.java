/*
 * Fetches a per-game route table from ADPGameSDK.routeUrl, decrypts it with AES-GCM using the
 * SHA-256 hash of the app key, and caches the resulting gameId-to-URL map for the life of the
 * process. getRoutes uses double-checked locking on a volatile field, so once a fetch succeeds no
 * further fetch is made. If a fetch throws, the cache stays null and the next call tries again.
 * Every URL has to pass isSafeUrl (https with an allowlisted host) both when the map is built and
 * when it is read back through getValidUrl.
 */
package com.welnolor.sdk;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告分流
 */
abstract class RouteResolver {

    // 缓存已解析的路由
    private static volatile Map routeCache;
    /**
     * A private lock that guards only the one-time fetch in getRoutes, separate from the class
     * monitor.
     */
    private static final Object LOCK = new Object();
    /**
     * These are matched as whole lowercase host names, so a subdomain such as "a.route1.example"
     * does not match.
     */
    private static final Set<String> TRUSTED_HOSTS = new HashSet<>(Arrays.asList(
            "route1.example",
            "route2.example",
            "route3.example",
            "route4.example",
            "route5.example"
    ));

    // 工具方法：安全获取路由 URL
    static String getValidUrl(Map routes, String key) {
        // A null map or an empty key gives null rather than an exception.
        if (routes == null || TextUtils.isEmpty(key)) return null;
        // Checking the URL again here means that any map passed in, not only one built by
        // fetchRoutes, yields only URLs that pass isSafeUrl.
        String url = (String) routes.get(key);
        return isSafeUrl(url) ? url : null;
    }

    private static Map fetchRoutes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The connect and read timeouts are both 10000 ms, so a stalled server ends in an
        // IOException instead of blocking the caller indefinitely.
        HttpURLConnection conn = (HttpURLConnection) new URL(ADPGameSDK.routeUrl).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestMethod("GET");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            JSONObject encryptedResponse = new JSONObject(sb.toString());
            // The decrypted text is itself JSON, expected in the shape
            // {"routes":[{"gameId":...,"url":...}]}.
            JSONObject routeData = new JSONObject(decryptRoutes(encryptedResponse));
            JSONArray routes = routeData.optJSONArray("routes");
            Map map = new HashMap<>();
            // A missing routes array gives an empty map, which getRoutes caches like any other
            // result, so no new fetch is made.
            if (routes == null) return map;
            for (int i = 0; i < routes.length(); i++) {
                JSONObject obj = routes.optJSONObject(i);
                if (obj != null) {
                    String gameId = obj.optString("gameId", "");
                    String url = obj.optString("url", "");
                    // 跳过无效条目
                    if (!TextUtils.isEmpty(gameId) && isSafeUrl(url)) {
                        map.put(gameId, url);
                    }
                }
            }
            return map;
        } finally {
            // Runs in finally, so the connection is released whether parsing succeeds or throws.
            conn.disconnect();
        }
    }

    static Map getRoutes() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The volatile field is read once into a local, so the fast path does a single volatile
        // read.
        Map routes = routeCache;
        if (routes != null) {
            return routes;
        }
        synchronized (LOCK) {
            // Checking again inside the lock stops threads that were waiting from fetching a
            // second time. If fetchRoutes throws, routeCache stays null and the exception reaches
            // the caller.
            if (routeCache == null) {
                routeCache = fetchRoutes();
            }
            return routeCache;
        }
    }

    static String getAppKey() {
        return ADPGameSDK.getAppKey();
    }

    // 安全性：校验 URL
    static boolean isSafeUrl(String url) {
        // Accepts only https URLs that parse with a host in TRUSTED_HOSTS. Everything else,
        // including null, is false.
        if (TextUtils.isEmpty(url)) return false;
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // The host is lowercased with Locale.ROOT, so "Route1.EXAMPLE" matches and
            // locale-specific case rules cannot change the comparison.
            return scheme != null && host != null && "https".equalsIgnoreCase(scheme) && TRUSTED_HOSTS.contains(host.toLowerCase(Locale.ROOT)) && !url.startsWith("javascript:") && !url.startsWith("file:");
        } catch (Exception e) {
            return false;
        }
    }

    // 解密路由数据：拼接 ciphertext 与 tag 后以 AES-GCM 解密
    private static String decryptRoutes(JSONObject encryptedResponse) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, JSONException {
        // A missing version defaults to 0 and is rejected. IllegalArgumentException is unchecked
        // and is not among the declared exceptions, so callers that catch only those will see it
        // pass through.
        int version = encryptedResponse.optInt("version", 0);
        if (version != 1) {
            throw new IllegalArgumentException("Unsupported route version");
        }
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // 使用 appKey 的 SHA-256 哈希作为密钥
        String appKey = getAppKey();
        // SHA-256 produces 32 bytes, so the key is used as an AES-256 key.
        byte[] keyBytes = sha256.digest(appKey.getBytes(StandardCharsets.UTF_8));
        // getString throws JSONException if iv, ciphertext or tag is missing.
        byte[] iv = Base64.decode(encryptedResponse.getString("iv"), Base64.DEFAULT);
        byte[] ciphertext = Base64.decode(encryptedResponse.getString("ciphertext"), Base64.DEFAULT);
        byte[] tag = Base64.decode(encryptedResponse.getString("tag"), Base64.DEFAULT);
        // The JCE GCM cipher expects the tag to follow the ciphertext. For example, a 40-byte
        // ciphertext and a 16-byte tag form a 56-byte input.
        byte[] ciphertextAndTag = new byte[ciphertext.length + tag.length];
        System.arraycopy(ciphertext, 0, ciphertextAndTag, 0, ciphertext.length);
        System.arraycopy(tag, 0, ciphertextAndTag, ciphertext.length, tag.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag length means the tag must be 16 bytes. A wrong key, IV or tag makes
        // doFinal throw AEADBadTagException, which is a BadPaddingException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        byte[] decrypted = cipher.doFinal(ciphertextAndTag);
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
