// Stand-in for Google Maps Android API v2 (play-services-maps, not served here): Marker, a marker
// on a GoogleMap. It keeps its state; info windows and removal go through the map that made it.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV, zIndex;
    private final boolean draggable;
    private boolean visible;
    private boolean removed;

    /** Made only by GoogleMap.addMarker (the real constructor is internal). */
    public Marker(GoogleMap map, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        zIndex = options.getZIndex();
        draggable = options.isDraggable();
        visible = options.isVisible();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = latlng;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public float getZIndex() {
        return zIndex;
    }

    /** Stand-in hook (not in the real API): the icon, or null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Stand-in hook (not in the real API). */
    public float getAnchorU() {
        return anchorU;
    }

    /** Stand-in hook (not in the real API). */
    public float getAnchorV() {
        return anchorV;
    }

    /** Stand-in hook (not in the real API): true once remove() was called. */
    public boolean isRemoved() {
        return removed;
    }

    public void showInfoWindow() {
        if (!removed) {
            map.openInfoWindow(this);
        }
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.closeInfoWindow();
        }
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public void remove() {
        if (!removed) {
            hideInfoWindow();
            removed = true;
            map.removeOverlay(this);
        }
    }
}
