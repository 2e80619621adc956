/* Stand-in for the WifiUtils library's DisconnectCallbackHolder (library not served): remembers the network joined last so it can be left again. */
package com.thanosfisherman.wifiutils.wifiConnect;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public final class DisconnectCallbackHolder {
    private static final DisconnectCallbackHolder INSTANCE = new DisconnectCallbackHolder();
    public WifiManager wifiManager;
    public ConnectivityManager connectivityManager;
    public int networkId = -1;

    public static DisconnectCallbackHolder getInstance() {
        return INSTANCE;
    }

    public void unbindProcessFromNetwork() {
        if (connectivityManager != null) connectivityManager.bindProcessToNetwork(null);
    }

    public void disconnect() {
        if (wifiManager != null && networkId != -1) {
            wifiManager.disableNetwork(networkId);
            wifiManager.disconnect();
        }
        networkId = -1;
    }
}
