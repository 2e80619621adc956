/*
 * Feeds one fake access point into Robolectric's WifiManager shadow and checks that
 * NaxWiFiModule's scan, called through UniHost, reports it by name within 30 s.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** NaxWiFiModule's scan, as the host calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NaxWiFiModuleTest {
    @Test
    public void scanListsTheNetworksAround() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Android only returns scan results to apps holding location permission, so both location
        // permissions are granted first.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("cam01-AP", "02:00:00:00:00:01")));
        UniHost host = new UniHost(activity, null);
        host.call("NaxWiFiModule.startScan");
        assertNotNull(host.waitFor("\"wifiName\":\"cam01-AP\"", 30000));
        host.destroy();
    }

    /**
     * Builds a scan entry with the given name and hardware address on 2437 MHz, a channel in the
     * 2.4 GHz band.
     */
    private static ScanResult scan(String ssid, String bssid) {
        ScanResult result = ScanResultFactory.newScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.frequency = 2437;
        return result;
    }
}
