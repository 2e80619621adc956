/* Stand-in for the WifiUtils library's remove error codes (library not served). */
package com.thanosfisherman.wifiutils.wifiRemove;

public enum RemoveErrorCode {
    COULD_NOT_REMOVE
}
