/*
 * Stand-in for play-services-location's LocationRequest (see LocationServices): a priority, and
 * the platform providers that serve it.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private final int priority;

    private LocationRequest(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    /** High accuracy uses GPS and the network, balanced and low power the network, no power only what others ask for. */
    static String[] providersFor(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
                return new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            case PRIORITY_NO_POWER:
                return new String[] {LocationManager.PASSIVE_PROVIDER};
            default:
                return new String[] {LocationManager.NETWORK_PROVIDER};
        }
    }

    public static final class Builder {
        private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

        public Builder(long intervalMillis) {
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(priority);
        }
    }
}
