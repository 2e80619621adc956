package com.welnolor.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.welnolor.sdk.dto.AdList;
import com.welnolor.sdk.tool.AdInfoListener;
import com.welnolor.sdk.util.IPSharedPreferencesUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the app's remote ad config: fetched from the ADP server on initialize and kept under
 * "ADINFO" + appId, so a later start still has it when the server can't be reached. Also counts each
 * unit's shows of the day against its daily limit.
 */
public class AdConfigHolder {
    /** The ADP server; runs and tests point it at their own. */
    public static String serverUrl = "https://adp.example.com";
    static volatile AdInfo adInfo;

    static void clear() {
        adInfo = null;
    }

    /**
     * Fetches the config. The stored copy stands in when the fetch fails, unless the last start
     * broke off while the networks were started with it (lastInitStatus not "1").
     */
    static void load(final String appId, final Context context, final AdInfoListener listener, final String lastInitStatus) {
        final Handler main = new Handler(Looper.getMainLooper());
        final IPSharedPreferencesUtil prefs = new IPSharedPreferencesUtil(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json = null;
                try {
                    json = get(serverUrl + "/api/v1/adp/config?appId=" + URLEncoder.encode(appId, "UTF-8"));
                } catch (Exception e) {
                    if ("1".equals(lastInitStatus)) {
                        json = prefs.getString("ADINFO" + appId, "");
                    }
                }
                AdInfo info = null;
                try {
                    info = TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, AdInfo.class);
                } catch (Exception ignored) {
                }
                final AdInfo loaded = info;
                if (loaded != null && "0".equals(loaded.getStatus())) {
                    prefs.putString("ADINFO" + appId, json);
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded == null) {
                            listener.error("99999", "no ad configuration");
                        } else if (!"0".equals(loaded.getStatus())) {
                            listener.error(loaded.getStatus(), loaded.getMessage());
                        } else {
                            adInfo = loaded;
                            listener.onAdLoadOk();
                        }
                    }
                });
            }
        }).start();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Takes the stored config when none is held (a load before initialize has answered). */
    static void refresh(Context context) {
        if (adInfo == null && !TextUtils.isEmpty(ADP.APPID)) {
            String json = new IPSharedPreferencesUtil(context).getString("ADINFO" + ADP.APPID, "");
            try {
                adInfo = TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, AdInfo.class);
            } catch (Exception ignored) {
            }
        }
    }

    private static String todayKey(AdList adList) {
        return "shows_" + adList.getAdUnitId() + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** Why the unit may not load now, or null when it may. */
    static String checkLimit(AdList adList, Context context) {
        if (adList.getDayLimit() > 0
                && Integer.parseInt(new IPSharedPreferencesUtil(context).getString(todayKey(adList), "0")) >= adList.getDayLimit()) {
            return "daily show limit reached";
        }
        return null;
    }

    static void recordImpression(AdList adList, Context context) {
        IPSharedPreferencesUtil prefs = new IPSharedPreferencesUtil(context);
        String key = todayKey(adList);
        prefs.putString(key, String.valueOf(Integer.parseInt(prefs.getString(key, "0")) + 1));
    }
}
