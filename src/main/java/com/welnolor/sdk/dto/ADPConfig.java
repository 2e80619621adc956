package com.welnolor.sdk.dto;

/**
 * Privacy settings and the app logo handed to ADP.initialize; the defaults are ADP's own.
 */
public class ADPConfig {
    private int GDPR = 1;
    private int CCPA = 1;
    private int coppa = 0;
    private int appLogo = 0;

    public int getGDPR() {
        return GDPR;
    }

    public int getCCPA() {
        return CCPA;
    }

    public int getCoppa() {
        return coppa;
    }

    public int getAppLogo() {
        return appLogo;
    }
}
