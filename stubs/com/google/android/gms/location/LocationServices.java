/*
 * Stand-in for fused location and location settings of Google Play services
 * (com.google.android.gms:play-services-location), which need Google Play services: both are
 * answered from the platform LocationManager (see FusedLocationProviderClient, SettingsClient).
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext());
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context.getApplicationContext());
    }
}
