/* Stand-in for the WifiUtils library's connect callback (library not served). */
package com.thanosfisherman.wifiutils.wifiConnect;

public interface WifiConnectionCallback {
    void successfulConnect();

    void errorConnect(ConnectionErrorCode errorCode);
}
