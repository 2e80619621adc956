/* Stand-in for the WifiUtils library's ConnectorUtils (library not served): joins the scanned network through WifiManager. */
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.DisconnectCallbackHolder;
import com.thanosfisherman.wifiutils.wifiConnect.WifiConnectionCallback;

/**
 * Joins by adding and enabling a saved WifiManager configuration, ignoring context,
 * disableNetworkConstraints and savedSsidName.
 */
public final class ConnectorUtils {
    @SuppressWarnings("deprecation")
    public static boolean connectToWifi(Context context, WifiManager wifiManager, ConnectivityManager connectivityManager,
                                        WeakHandler handler, ScanResult scanResult, String password,
                                        WifiConnectionCallback callback, boolean disableNetworkConstraints, String savedSsidName) {
        if (wifiManager == null || scanResult == null) {
            handler.post(() -> callback.errorConnect(ConnectionErrorCode.COULD_NOT_CONNECT));
            return false;
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + scanResult.SSID + "\"";
        // Any password becomes a WPA key here; the library chooses WEP, WPA or EAP from the scan
        // result.
        if (password == null || password.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        boolean joined = networkId != -1 && wifiManager.enableNetwork(networkId, true);
        if (joined) {
            DisconnectCallbackHolder holder = DisconnectCallbackHolder.getInstance();
            holder.wifiManager = wifiManager;
            holder.connectivityManager = connectivityManager;
            holder.networkId = networkId;
            handler.post(callback::successfulConnect);
        } else {
            handler.post(() -> callback.errorConnect(ConnectionErrorCode.COULD_NOT_CONNECT));
        }
        return joined;
    }
}
