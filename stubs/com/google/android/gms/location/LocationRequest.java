// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest
// (play-services-location; the real one needs the Play services app): priority and update intervals.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102;             // PRIORITY_BALANCED_POWER_ACCURACY, the real default
    long interval = 3600000;        // the real defaults: 1 hour, and a sixth of it as the fastest
    long fastestInterval = 600000;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }
}
