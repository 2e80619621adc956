/*
 * Builds a blank ScanResult for the WiFi module to fill in field by field.
 */
package com.syrerix.uniplugin;

import android.net.wifi.ScanResult;

public final class ScanResultFactory {


    /**
     * 创建一个空的ScanResult
     */
    public static ScanResult newScanResult() {
        return new ScanResult();
    }

}
