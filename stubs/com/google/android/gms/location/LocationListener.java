// Stand-in for Google Play services' com.google.android.gms.location.LocationListener
// (play-services-location; the real one needs the Play services app): receives fused location fixes.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
