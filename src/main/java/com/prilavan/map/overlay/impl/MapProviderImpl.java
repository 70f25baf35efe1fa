/*
 * Adapts the generic AbstractMapProvider to the Google Maps types: the base class fills
 * MarkerOptions, CircleOptions and PolylineOptions through the set* methods here, then addMarker,
 * addCircle and addNativePolyline turn them into live objects on the GoogleMap. fromNativeLatLng
 * and toNativeLatLng convert between the app's GeoPoint and the native LatLng. The native map is
 * assigned only inside initMap's async callback, where this same object is also registered as
 * every map listener and as the info window adapter, so native events flow into the base class
 * handlers. The public map calls wrap their work in try/catch and log any Throwable, returning a
 * default instead of throwing.
 */
package com.prilavan.map.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.prilavan.globals.AppGlobals;
import com.prilavan.map.overlay.AbstractMapProvider;
import com.prilavan.map.overlay.MapType;

import app.sample.GeoPoint;

import java.util.Collection;

/**
 * MapProvider on the Google Maps Android API v2. The listener methods it implements are inherited
 * from AbstractMapProvider, whose names match the Google listeners.
 */
public class MapProviderImpl extends AbstractMapProvider<GoogleMap, MapView, Marker, MarkerOptions, Circle, CircleOptions, Polyline, PolylineOptions, LatLng, BitmapDescriptor>
        implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnInfoWindowCloseListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnPolylineClickListener, GoogleMap.InfoWindowAdapter {

    /** Alpha given to the circle fill, so that what lies below the accuracy circle stays visible. */
    private static final int CIRCLE_FILL_ALPHA = 0x40;

    public MapProviderImpl() {
        super();
    }

    @Override
    public MapType getMapType() {
        // Any native type other than hybrid or satellite, such as terrain, reads as NORMAL; a
        // Throwable from the native call is logged and also leaves NORMAL as the result.
        MapType type = MapType.NORMAL;
        try {
            switch (map.getMapType()) {
            case GoogleMap.MAP_TYPE_HYBRID:
                type = MapType.HYBRID;
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                type = MapType.SATELLITES;
                break;
            default:
                type = MapType.NORMAL;
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
        return type;
    }

    @Override
    public void setMapType(MapType type) {
        try {
            // Every value except HYBRID and SATELLITES, NORMAL included, selects the normal native
            // map; a null type makes the enum switch throw NullPointerException, which is caught
            // and logged like any other failure.
            switch (type) {
            case HYBRID:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case SATELLITES:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            default:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @Override
    public void moveCamera(GeoPoint center, float fZoom) {
        try {
            // newLatLngZoom centres and zooms in a single camera update, and moveCamera applies it
            // at once with no animation.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(toNativeLatLng(center), fZoom));
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @Override
    public void zoomIn() {
        try {
            // Each call steps the camera in by one zoom level, immediately and without animation.
            map.moveCamera(CameraUpdateFactory.zoomIn());
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @Override
    public void zoomOut() {
        try {
            // Each call steps the camera out by one zoom level, immediately and without animation.
            map.moveCamera(CameraUpdateFactory.zoomOut());
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    /**
     * The callers pass window coordinates (getGlobalVisibleRect), so the map view's own offset in
     * the window is taken off before the projection.
     */
    @Override
    public GeoPoint toLatLng(Point point) {
        // Stays null when anything below throws, so callers receive null rather than an exception.
        GeoPoint position = null;
        try {
            int[] origin = new int[2];
            mapView.getLocationInWindow(origin);
            // For example, a tap at (500, 900) in the window, with the map view placed at (0, 200)
            // in the window, becomes (500, 700) in view coordinates, which is what
            // fromScreenLocation expects.
            LatLng latLng = map.getProjection().fromScreenLocation(new Point(point.x - origin[0], point.y - origin[1]));
            position = fromNativeLatLng(latLng);
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
        return position;
    }

    @Override
    public void onStop() {
        try {
            // The null check lets this be called when no view has been created yet without
            // throwing.
            if (mapView != null) {
                mapView.onStop();
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // As in onStop, a missing view is skipped instead of throwing.
            if (mapView != null) {
                mapView.onDestroy();
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @Override
    public void onInfoWindowClose(Marker marker) {
        // Bridges the native callback name to the base class handler onInfoWindowClosed.
        onInfoWindowClosed(marker);
    }

    /** A drag's end is reported as its last move. */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        onMarkerDrag(marker);
    }

    @Override
    protected Collection<LatLng> getPolylinePoints(Polyline polyline) {
        // Returns the native point list as given, with no conversion to GeoPoint.
        return polyline.getPoints();
    }

    @Override
    protected void startMapView(MapView mapView) {
        mapView.onStart();
    }

    @Override
    protected MapView createMapView(Context context) {
        return new MapView(context);
    }

    @Override
    protected void onCreateMapView(MapView mapView, Bundle savedInstanceState) {
        // MapView needs onCreate with the saved state before it can draw, and the other lifecycle
        // calls below only forward the host's start, pause, resume and low-memory events to it.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    protected void pauseMapView(MapView mapView) {
        mapView.onPause();
    }

    @Override
    protected void resumeMapView(MapView mapView) {
        mapView.onResume();
    }

    @Override
    protected void lowMemoryMapView(MapView mapView) {
        mapView.onLowMemory();
    }

    /**
     * The native map arrives asynchronously; until then hasMap() is false. The layout has its own
     * zoom buttons, so the built-in ones are turned off.
     */
    @Override
    protected void initMap(Context context) {
        // Listeners are attached only inside the callback, so no map event can reach this object
        // before map has been assigned.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                try {
                    // map is assigned before the listener calls, so the base sees a ready map even
                    // if one of the setters below throws.
                    map = googleMap;
                    // With the built-in zoom controls off, zoomIn and zoomOut are the only zoom
                    // steps this class applies.
                    map.getUiSettings().setZoomControlsEnabled(false);
                    // Using one object for every listener routes each native event into the base
                    // class handler of the same name.
                    map.setOnMarkerClickListener(MapProviderImpl.this);
                    map.setOnInfoWindowClickListener(MapProviderImpl.this);
                    map.setOnInfoWindowCloseListener(MapProviderImpl.this);
                    map.setOnMapClickListener(MapProviderImpl.this);
                    map.setOnMarkerDragListener(MapProviderImpl.this);
                    map.setOnPolylineClickListener(MapProviderImpl.this);
                    map.setInfoWindowAdapter(MapProviderImpl.this);
                } catch (Throwable t) {
                    AppGlobals.logError(t);
                }
            }
        });
    }

    @Override
    protected Marker addMarker(GoogleMap googleMap, MarkerOptions markerOptions) {
        // Creates the live marker from a builder that the set* methods below have filled.
        return googleMap.addMarker(markerOptions);
    }

    @Override
    protected CircleOptions createCircleOptions() {
        return new CircleOptions();
    }

    @Override
    protected MarkerOptions setMarkerZIndex(float fZIndex, MarkerOptions markerOptions) {
        // Each setMarker* method returns the builder the native call returns, so the base can
        // chain them before addMarker.
        return markerOptions.zIndex(fZIndex);
    }

    @Override
    protected MarkerOptions setMarkerAnchor(float x, float y, MarkerOptions markerOptions) {
        return markerOptions.anchor(x, y);
    }

    @Override
    protected MarkerOptions setMarkerDraggable(boolean bDraggable, MarkerOptions markerOptions) {
        return markerOptions.draggable(bDraggable);
    }

    @Override
    protected MarkerOptions setMarkerTitle(String sSnippet, MarkerOptions markerOptions) {
        // The string given here becomes the marker's title, which the tests read back through
        // getTitle.
        return markerOptions.title(sSnippet);
    }

    @Override
    protected MarkerOptions setMarkerVisible(boolean bVisible, MarkerOptions markerOptions) {
        return markerOptions.visible(bVisible);
    }

    @Override
    protected MarkerOptions setMarkerLatLng(LatLng tPosition, MarkerOptions markerOptions) {
        return markerOptions.position(tPosition);
    }

    @Override
    protected MarkerOptions setMarkerIcon(BitmapDescriptor nIcon, MarkerOptions markerOptions) {
        return markerOptions.icon(nIcon);
    }

    @Override
    protected BitmapDescriptor createIcon(int nIcon) {
        // The int is a drawable resource id, loaded by BitmapDescriptorFactory.
        return BitmapDescriptorFactory.fromResource(nIcon);
    }

    @Override
    protected BitmapDescriptor createIconFromBitmap(Bitmap bitmap) {
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    protected MarkerOptions createMarkerOptions() {
        return new MarkerOptions();
    }

    @Override
    protected void showInfoWindow(Marker marker) {
        // Opens the native info window, whose contents come from this object in its role as
        // InfoWindowAdapter.
        marker.showInfoWindow();
    }

    /** Deselects the marker: its info window closes, the marker stays on the map. */
    @Override
    protected void hideInfoWindow(Marker marker) {
        marker.hideInfoWindow();
    }

    @Override
    protected void setMarkerVisibility(Marker marker, boolean bVisible) {
        marker.setVisible(bVisible);
    }

    @Override
    protected LatLng getMarkerPosition(Marker marker) {
        return marker.getPosition();
    }

    @Override
    protected void addPolylinePoint(PolylineOptions polyline, LatLng tPoint) {
        polyline.add(tPoint);
    }

    @Override
    protected CircleOptions setCircleOptionsCenter(LatLng center, CircleOptions circleOptions) {
        return circleOptions.center(center);
    }

    /** Strokes in the colour; fills with it made translucent. */
    @Override
    protected CircleOptions setCircleColor(int colorWithoutAlpha, CircleOptions circleOptions) {
        // The fill keeps only the red, green and blue of the argument, with CIRCLE_FILL_ALPHA as
        // its alpha; for example 0x3366CC gives the fill 0x403366CC and, through the OR below, the
        // opaque stroke 0xFF3366CC, whatever alpha bits the argument carried.
        int nFill = Color.argb(CIRCLE_FILL_ALPHA, Color.red(colorWithoutAlpha), Color.green(colorWithoutAlpha), Color.blue(colorWithoutAlpha));
        return circleOptions.strokeColor(colorWithoutAlpha | 0xFF000000).fillColor(nFill);
    }

    @Override
    protected PolylineOptions setPolylineWidth(float width, PolylineOptions polylineOptions) {
        return polylineOptions.width(width);
    }

    /** The radius is in meters. */
    @Override
    protected CircleOptions setCircleOptionsRadius(float radius, CircleOptions circleOptions) {
        return circleOptions.radius(radius);
    }

    @Override
    protected void setCircleCenter(Circle circle, GeoPoint geoPoint) {
        // Goes through toNativeLatLng, so circles, markers and the camera all convert coordinates
        // in the same way.
        circle.setCenter(toNativeLatLng(geoPoint));
    }

    @Override
    protected void setCircleRadius(Circle circle, float fVal) {
        circle.setRadius(fVal);
    }

    @Override
    protected void removeCircle(Circle circle) {
        circle.remove();
    }

    @Override
    protected void setMarkerPosition(Marker marker, GeoPoint position) {
        marker.setPosition(toNativeLatLng(position));
    }

    @Override
    protected PolylineOptions setPolylineColor(int colorWithoutAlpha, PolylineOptions polylineOptions) {
        // OR-ing in 0xFF000000 always makes the line opaque, for example 0x00FF00 draws as
        // 0xFF00FF00.
        return polylineOptions.color(colorWithoutAlpha | 0xFF000000);
    }

    @Override
    protected Polyline addNativePolyline(GoogleMap googleMap, PolylineOptions polylineOptions) {
        return googleMap.addPolyline(polylineOptions);
    }

    @Override
    protected void setPolylineVisible(Polyline polyline, boolean bVisible) {
        polyline.setVisible(bVisible);
    }

    @Override
    protected void deleteMarker(Marker marker) {
        marker.remove();
    }

    @Override
    protected void removePolyline(Polyline polyline) {
        polyline.remove();
    }

    @Override
    protected GeoPoint fromNativeLatLng(LatLng tPosition) {
        // Arguments are passed longitude first, the reverse of LatLng's order.
        return new GeoPoint(tPosition.longitude, tPosition.latitude);
    }

    @Override
    protected LatLng toNativeLatLng(GeoPoint geoPoint) {
        // Reads the named latitude and longitude fields, so the order here does not depend on the
        // GeoPoint constructor's argument order.
        return new LatLng(geoPoint.m_nLatitude, geoPoint.m_nLongitude);
    }

    @Override
    protected Circle addCircle(GoogleMap googleMap, CircleOptions circleOptions) {
        return googleMap.addCircle(circleOptions);
    }

    /** Lines are clickable, so that a tap on a pipe shows its material and diameter. */
    @Override
    protected PolylineOptions createPolylineOptions() {
        // Native polylines are not clickable by default, and without this setting the
        // onPolylineClick listener registered in initMap would never be called.
        return new PolylineOptions().clickable(true);
    }
}
