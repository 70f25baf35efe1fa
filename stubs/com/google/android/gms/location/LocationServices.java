// Stand-in for Google Play services' com.google.android.gms.location.LocationServices
// (play-services-location; the real one needs the Play services app): the API key and the fused API.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
