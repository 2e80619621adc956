/*
 * Resolves a two-letter country code for the device and publishes it in the static countryCode
 * field. detectCountry makes blocking HTTP calls to up to three lookup endpoints in order and
 * stops at the first non-empty answer. If none answers, it uses the code saved in
 * SharedPreferences, and after that a guess from the default Locale. Each candidate passes through
 * normalizeCountry before use, and a code from the network or the locale is written back with
 * saveCountry.
 */
package com.welnolor.sdk.adx.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class CountryResolver {

    /**
     * Written only by detectCountry; volatile so a value set on a worker thread is seen by readers
     * on other threads. It stays null until some source yields a code, and it keeps its old value
     * when every source comes up empty.
     */
    public static volatile String countryCode;
    /**
     * Shared client with 3-second connect, read and write timeouts, used by detectCountry when the
     * caller passes no client.
     */
    public static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        httpClient = b.connectTimeout(3L, timeUnit).readTimeout(3L, timeUnit).writeTimeout(3L, timeUnit).build();
    }

    /**
     * Stores the code under "country" and the current time under "time"; apply() writes
     * asynchronously, and the stored time is not read by the code here.
     */
    public static void saveCountry(Context context, String country) {
        SharedPreferences sp = context.getSharedPreferences("adp_adx_country", Context.MODE_PRIVATE);
        sp.edit().putString("country", country).putLong("time", System.currentTimeMillis()).apply();
    }

    /**
     * Uses the default locale's region when it has one; otherwise maps the language to a single
     * fixed country, so "pt" with no region gives "BR" and "en" gives "US". An empty or unmapped
     * language gives "".
     */
    public static String getLocaleCountry() {
        Locale locale = Locale.getDefault();
        String country = normalizeCountry(locale.getCountry());
        if (!TextUtils.isEmpty(country)) {
            return country;
        }
        String language = locale.getLanguage();
        if (TextUtils.isEmpty(language)) {
            return "";
        }
        // Locale.US keeps the lowercasing independent of the device's own case rules.
        String normalizedLanguage = language.trim().toLowerCase(Locale.US);
        if ("zh".equals(normalizedLanguage)) {
            return "CN";
        }
        if ("ja".equals(normalizedLanguage)) {
            return "JP";
        }
        if ("ko".equals(normalizedLanguage)) {
            return "KR";
        }
        if ("vi".equals(normalizedLanguage)) {
            return "VN";
        }
        if ("th".equals(normalizedLanguage)) {
            return "TH";
        }
        if ("id".equals(normalizedLanguage)) {
            return "ID";
        }
        if ("ms".equals(normalizedLanguage)) {
            return "MY";
        }
        if ("hi".equals(normalizedLanguage)) {
            return "IN";
        }
        if ("ru".equals(normalizedLanguage)) {
            return "RU";
        }
        if ("de".equals(normalizedLanguage)) {
            return "DE";
        }
        if ("fr".equals(normalizedLanguage)) {
            return "FR";
        }
        if ("es".equals(normalizedLanguage)) {
            return "ES";
        }
        if ("pt".equals(normalizedLanguage)) {
            return "BR";
        }
        if ("ar".equals(normalizedLanguage)) {
            return "SA";
        }
        if ("tr".equals(normalizedLanguage)) {
            return "TR";
        }
        if ("en".equals(normalizedLanguage)) {
            return "US";
        }
        return "";
    }

    /**
     * Never returns null: null, empty or blank input gives "", and longer input is cut to its
     * first two characters, so " us-east " becomes "US-EAST" and then "US". A one-character input
     * stays one character.
     */
    public static String normalizeCountry(String country) {
        if (TextUtils.isEmpty(country)) {
            return "";
        }
        String normalized = country.trim().toUpperCase(Locale.US);
        if (normalized.length() > 2) {
            return normalized.substring(0, 2);
        }
        return normalized;
    }

    /**
     * GET request whose JSON reply is read by detectCountry for a "country" field, sent with
     * browser-style headers.
     */
    public static Request buildMetaRequest() {
        Request.Builder builder = new Request.Builder().url("https://speed.cloudflare.com/meta").get();
        builder.header("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36").header("Accept", "application/json, text/plain, */*").header("Accept-Language", "zh-CN,zh;q=0.9,en-US;q=0.8,en;q=0.7").header("Referer", "https://speed.cloudflare.com/").header("Origin", "https://speed.cloudflare.com").header("Connection", "close");
        return builder.build();
    }

    // Tries several IP lookup services in turn, then the cached value, then the device locale.
    public static void detectCountry(Context context, OkHttpClient client) {
        // A supplied client is copied through newBuilder with 3-second timeouts, so the caller's
        // client keeps its own settings.
        OkHttpClient activeClient = client == null ? httpClient : client.newBuilder().connectTimeout(3L, TimeUnit.SECONDS).readTimeout(3L, TimeUnit.SECONDS).writeTimeout(3L, TimeUnit.SECONDS).build();
        String code;
        Response response = null;
        try {
            // execute() is synchronous, so each of the three requests can block up to its timeouts
            // and this method must run off the main thread; any exception, including a failure to
            // connect, is caught and leaves code null.
            response = activeClient.newCall(buildMetaRequest()).execute();
            if (response.isSuccessful() && response.body() != null) {
                // A body that is not a JSON object, or a "country" value that is not a string,
                // throws here and is caught, so the next source is tried.
                JsonObject json = new JsonParser().parse(response.body().string()).getAsJsonObject();
                code = json.has("country") ? json.get("country").getAsString() : null;
            } else {
                code = null;
            }
        } catch (Exception e) {
            code = null;
        } finally {
            if (response != null) {
                // Closing in finally releases the connection even when reading or parsing the body
                // failed.
                response.close();
            }
        }
        // The second source is tried only when the first gave null or "".
        if (TextUtils.isEmpty(code)) {
            response = null;
            try {
                response = activeClient.newCall(new Request.Builder().url("https://ipapi.co/country/").get().header("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36").header("Accept", "application/json,text/plain,*/*").header("Connection", "close").build()).execute();
                // This reply is taken as plain text; normalizeCountry later trims it, so "de\n"
                // ends up as "DE".
                code = (response.isSuccessful() && response.body() != null) ? response.body().string() : null;
            } catch (Exception e) {
                code = null;
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }
        // The third source is tried only when both earlier ones gave nothing; its JSON is read for
        // "country_code".
        if (TextUtils.isEmpty(code)) {
            response = null;
            try {
                response = activeClient.newCall(new Request.Builder().url("https://ipwho.is/").get().header("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36").header("Accept", "application/json,text/plain,*/*").header("Connection", "close").build()).execute();
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject json = new JsonParser().parse(response.body().string()).getAsJsonObject();
                    code = json.has("country_code") ? json.get("country_code").getAsString() : null;
                } else {
                    code = null;
                }
            } catch (Exception e) {
                code = null;
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }
        // Network results from all three sources are normalized here; a non-empty one is saved and
        // published, ending the method.
        String normalized = normalizeCountry(code);
        if (!TextUtils.isEmpty(normalized)) {
            saveCountry(context, normalized);
            countryCode = normalized;
            return;
        }
        // Reached only when every lookup failed; a cached code is published without refreshing its
        // stored time.
        SharedPreferences sp = context.getSharedPreferences("adp_adx_country", Context.MODE_PRIVATE);
        String cached = normalizeCountry(sp.getString("country", null));
        if (TextUtils.isEmpty(cached)) {
            cached = "";
        }
        if (!TextUtils.isEmpty(cached)) {
            countryCode = cached;
        } else {
            // A locale guess is saved, so a later run with no network finds it as the cached
            // value; if the locale is empty too, countryCode is left unchanged.
            String localeCountry = normalizeCountry(getLocaleCountry());
            if (!TextUtils.isEmpty(localeCountry)) {
                saveCountry(context, localeCountry);
                countryCode = localeCountry;
            }
        }
    }
}
