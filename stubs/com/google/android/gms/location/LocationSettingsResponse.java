/* Stand-in for play-services-location's LocationSettingsResponse (see SettingsClient): settings satisfied. */
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
