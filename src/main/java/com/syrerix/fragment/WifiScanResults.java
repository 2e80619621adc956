package com.syrerix.fragment;

import android.net.wifi.ScanResult;

/**
 * Creates empty Wi-Fi scan results.
 */
public abstract class WifiScanResults {
    /**
     * Each call returns a new ScanResult from the no-argument constructor, with no fields set.
     */
    public static ScanResult createScanResult() {
        return new ScanResult();
    }
}
