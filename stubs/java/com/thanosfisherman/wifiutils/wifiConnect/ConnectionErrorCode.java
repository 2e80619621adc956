/* Stand-in for the WifiUtils library's connect error codes (library not served). */
package com.thanosfisherman.wifiutils.wifiConnect;

public enum ConnectionErrorCode {
    COULD_NOT_CONNECT
}
