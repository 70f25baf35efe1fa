// Stand-in for Google Maps Android API v2 (play-services-maps, not served here): Projection,
// screen pixels (relative to the MapView) to LatLng and back. A plain linear projection around the
// camera target, which sits at the centre of the view: at zoom z the world is 256 * 2^z pixels wide
// (Web Mercator), so one pixel is 156543.03 * cos(lat) / 2^z meters both ways.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** Degrees of longitude per pixel. */
    private double lngPerPixel() {
        return 360.0 / (256.0 * Math.pow(2.0, camera.zoom));
    }

    /** Degrees of latitude per pixel: the same meters as a pixel of longitude at the target. */
    private double latPerPixel() {
        return lngPerPixel() * Math.cos(Math.toRadians(camera.target.latitude));
    }

    public LatLng fromScreenLocation(Point point) {
        double lat = camera.target.latitude - (point.y - height / 2.0) * latPerPixel();
        double lng = camera.target.longitude + (point.x - width / 2.0) * lngPerPixel();
        return new LatLng(lat, lng);
    }

    public Point toScreenLocation(LatLng location) {
        double dLng = location.longitude - camera.target.longitude;
        // the shorter way round the antimeridian
        dLng = ((dLng + 540.0) % 360.0) - 180.0;
        double x = width / 2.0 + dLng / lngPerPixel();
        double y = height / 2.0 - (location.latitude - camera.target.latitude) / latPerPixel();
        return new Point((int) Math.round(x), (int) Math.round(y));
    }
}
