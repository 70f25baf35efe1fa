/*
 * Callback through which BaseLocationManager reports blocked permission and each new fix.
 */
package com.rentatro.location;

import app.sample.GeoPoint;

public interface LocationUpdateListener
{
    void onPermissionBlocked();

    void onLocationUpdate(GeoPoint coordinate);
}
