/*
 * Stand-in for play-services-location's SettingsClient (see LocationServices): the settings are
 * satisfied when every platform provider that the requests' priorities need is enabled; otherwise
 * the task fails with a ResolvableApiException that opens the location settings.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationRequest locationRequest : request.locationRequests) {
            for (String provider : LocationRequest.providersFor(locationRequest.getPriority())) {
                if (!locationManager.isProviderEnabled(provider)) {
                    PendingIntent settings = PendingIntent.getActivity(context, 0,
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                    return Tasks.forException(new ResolvableApiException(
                            new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location provider disabled: " + provider, settings)));
                }
            }
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
