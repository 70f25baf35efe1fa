// Stand-in for Google Maps Android API v2 (play-services-maps, not served here): GoogleMap, the
// map a MapView hands out. It draws nothing: it keeps the markers, circles and polylines added,
// the camera (target, zoom) and the map type, opens one info window at a time through the
// InfoWindowAdapter, and fires the registered listeners when a tap on the MapView or a test asks
// (stand-in hooks, not in the real API: tap, clickMarker, clickInfoWindow, clickMap,
// clickPolyline, dragMarker, getMarkers, getCircles, getPolylines, getInfoWindowView).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnPolylineClickListener polylineClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public final void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, MIN_ZOOM, MAX_ZOOM);
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    /** The projection of the camera as it is now, over the MapView's current size. */
    public final Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public final void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- called by the model classes (internal in the real library) ----

    /**
     * Opens the marker's info window, closing another one first. The adapter's getInfoWindow view
     * is used, else its getInfoContents view, else the default window, which needs a title: a
     * marker with no title and no adapter view opens no window.
     */
    public final void openInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && marker.getTitle() == null) {
            return;
        }
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            closeInfoWindow();
        }
        infoWindowMarker = marker;
        infoWindowView = window;
    }

    public final void closeInfoWindow() {
        Marker marker = infoWindowMarker;
        infoWindowMarker = null;
        infoWindowView = null;
        if (marker != null && infoWindowCloseListener != null) {
            infoWindowCloseListener.onInfoWindowClose(marker);
        }
    }

    /** The marker whose info window is open, or null. */
    public final Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public final void removeOverlay(Object overlay) {
        markers.remove(overlay);
        circles.remove(overlay);
        polylines.remove(overlay);
    }

    // ---- stand-in hooks for tests and for MapView touches ----

    public final List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public final List<Circle> getCircles() {
        return new ArrayList<Circle>(circles);
    }

    public final List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    /** The adapter's view of the open info window; null for the default (title) window or none. */
    public final View getInfoWindowView() {
        return infoWindowView;
    }

    /** A tap on the marker: the click listener, and unless it consumes the click, the camera moves to the marker and its info window opens. */
    public final boolean clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        moveCamera(new CameraUpdate(marker.getPosition(), Float.NaN, 0f));
        marker.showInfoWindow();
        return false;
    }

    /** A tap on the open info window. */
    public final void clickInfoWindow() {
        if (infoWindowMarker != null && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    /** A tap on the map where no marker, line or window is: the open info window closes. */
    public final void clickMap(LatLng point) {
        closeInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** A tap on a line; only clickable lines report it. */
    public final void clickPolyline(Polyline polyline) {
        if (polyline.isClickable() && polylineClickListener != null) {
            polylineClickListener.onPolylineClick(polyline);
        }
    }

    /** A long press and drag of a draggable marker to the given position. */
    public final void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable()) {
            return;
        }
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }

    /** A tap at a position: what is drawn there gets it, as tap(Point) says. */
    public final void tap(LatLng point) {
        tap(getProjection().toScreenLocation(point), point);
    }

    /**
     * A tap at a point of the MapView (pixels). It goes to the open info window (its view's
     * measured size, or 200 x 48 dp for the default one, above the marker's icon), else to the
     * topmost visible marker whose icon holds the point, else to a clickable visible line within
     * half its width (at least 12 dp), else to the map.
     */
    public final void tap(Point point) {
        tap(point, getProjection().fromScreenLocation(point));
    }

    private void tap(Point point, LatLng at) {
        float dp = view.getResources().getDisplayMetrics().density;
        if (infoWindowMarker != null) {
            Rect icon = iconBounds(infoWindowMarker, dp);
            int w = (int) (200 * dp), h = (int) (48 * dp);
            if (infoWindowView != null) {
                infoWindowView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                w = infoWindowView.getMeasuredWidth();
                h = infoWindowView.getMeasuredHeight();
            }
            if (new Rect(icon.centerX() - w / 2, icon.top - h, icon.centerX() + w / 2, icon.top).contains(point.x, point.y)) {
                clickInfoWindow();
                return;
            }
        }
        Marker hit = null;
        for (Marker marker : markers) {
            if (marker.isVisible() && iconBounds(marker, dp).contains(point.x, point.y)
                    && (hit == null || marker.getZIndex() >= hit.getZIndex())) {
                hit = marker;
            }
        }
        if (hit != null) {
            clickMarker(hit);
            return;
        }
        Projection projection = getProjection();
        for (int i = polylines.size() - 1; i >= 0; i--) {
            Polyline line = polylines.get(i);
            if (line.isVisible() && line.isClickable()) {
                List<LatLng> points = line.getPoints();
                double tolerance = Math.max(line.getWidth() / 2, 12 * dp);
                for (int j = 1; j < points.size(); j++) {
                    Point a = projection.toScreenLocation(points.get(j - 1));
                    Point b = projection.toScreenLocation(points.get(j));
                    if (distanceToSegment(point, a, b) <= tolerance) {
                        clickPolyline(line);
                        return;
                    }
                }
            }
        }
        clickMap(at);
    }

    /** The marker icon's box on the screen: its size placed by the anchor; 48 dp square when the size is unknown. */
    private Rect iconBounds(Marker marker, float dp) {
        int w = (int) (48 * dp), h = w;
        BitmapDescriptor icon = marker.getIcon();
        if (icon != null && icon.getBitmap() != null) {
            w = icon.getBitmap().getWidth();
            h = icon.getBitmap().getHeight();
        } else if (icon != null) {
            try {
                Drawable drawable = view.getContext().getDrawable(icon.getResourceId());
                if (drawable != null && drawable.getIntrinsicWidth() > 0) {
                    w = drawable.getIntrinsicWidth();
                    h = drawable.getIntrinsicHeight();
                }
            } catch (RuntimeException e) {
                // unknown resource: keep the default size
            }
        }
        Point p = getProjection().toScreenLocation(marker.getPosition());
        int left = Math.round(p.x - marker.getAnchorU() * w);
        int top = Math.round(p.y - marker.getAnchorV() * h);
        return new Rect(left, top, left + w, top + h);
    }

    private static double distanceToSegment(Point p, Point a, Point b) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2));
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }
}
