package com.syrerix;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's Google Play services, for the start command: present and up to date, as on a phone with
 * the Play Store. (Under Robolectric there is no such package, so the library would answer "missing".)
 */
@Implements(GoogleApiAvailabilityLight.class)
public class ShadowPlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
