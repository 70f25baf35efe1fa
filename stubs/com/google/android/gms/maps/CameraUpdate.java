// Stand-in for Google Maps Android API v2 (play-services-maps, not served here): CameraUpdate, a
// camera move made by CameraUpdateFactory and applied by GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final float zoomBy;

    /** target null keeps the target; zoom NaN keeps the zoom, then zoomBy is added. */
    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraPosition apply(CameraPosition from, float minZoom, float maxZoom) {
        float z = (Float.isNaN(zoom) ? from.zoom : zoom) + zoomBy;
        return CameraPosition.fromLatLngZoom(target != null ? target : from.target, Math.max(minZoom, Math.min(maxZoom, z)));
    }
}
