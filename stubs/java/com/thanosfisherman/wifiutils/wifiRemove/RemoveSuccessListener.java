/* Stand-in for the WifiUtils library's remove listener (library not served). */
package com.thanosfisherman.wifiutils.wifiRemove;

public interface RemoveSuccessListener {
    void success();

    void failed(RemoveErrorCode errorCode);
}
