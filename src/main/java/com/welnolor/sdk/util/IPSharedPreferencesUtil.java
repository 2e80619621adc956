/*
 * Reads and writes strings in the private preferences file "adp_sdk". It opens the file through
 * the application context, so every instance shares one store whatever context it is given.
 */
package com.welnolor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ADP SDK's own stored values.
 */
public class IPSharedPreferencesUtil {
    private final SharedPreferences preferences;

    public IPSharedPreferencesUtil(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("adp_sdk", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * apply updates memory at once and writes to disk in the background, so a read right after
     * sees the new value.
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
