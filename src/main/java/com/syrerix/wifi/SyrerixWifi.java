package com.syrerix.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for nearby Wi-Fi networks; when the scan ends, the named ones are posted on EventBus as a
 * List of WifiBean.
 */
public class SyrerixWifi {
    private final Context context;

    public SyrerixWifi(Context context) {
        this.context = context;
    }

    public void scanNearby() {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                c.unregisterReceiver(this);
                List<WifiBean> found = new ArrayList<>();
                for (ScanResult result : wifiManager.getScanResults()) {
                    if (result.SSID != null && !result.SSID.isEmpty()) {
                        WifiBean bean = new WifiBean();
                        bean.setWifiName(result.SSID);
                        found.add(bean);
                    }
                }
                EventBus.getDefault().post(found);
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }
}
