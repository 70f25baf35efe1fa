// Stand-in for Google Maps Android API v2 (play-services-maps, not served here): the callback
// MapView.getMapAsync hands the GoogleMap to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
