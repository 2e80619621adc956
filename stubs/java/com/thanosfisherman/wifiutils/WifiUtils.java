/* Stand-in for the WifiUtils library's entry point (library not served): forgets saved networks by SSID. */
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.thanosfisherman.wifiutils.wifiRemove.RemoveErrorCode;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveSuccessListener;

/**
 * Forgets each saved network whose SSID matches, quoted or bare, and reports success if any
 * removal succeeded.
 */
public final class WifiUtils {
    private final WifiManager wifiManager;

    private WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    @SuppressWarnings("deprecation")
    public void remove(String ssid, RemoveSuccessListener listener) {
        boolean removed = false;
        if (wifiManager != null && wifiManager.getConfiguredNetworks() != null) {
            for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
                if (("\"" + ssid + "\"").equals(config.SSID) || ssid.equals(config.SSID)) {
                    removed |= wifiManager.removeNetwork(config.networkId);
                }
            }
        }
        if (removed) listener.success();
        else listener.failed(RemoveErrorCode.COULD_NOT_REMOVE);
    }
}
