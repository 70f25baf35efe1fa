package com.prilavan.map.overlay;

import app.sample.GeoPoint;

/**
 * Told of taps on the map and its items' markers and info windows, and of drags of the location marker.
 */
public interface MapEventListener {
	<T> void onInfoWindowClick(final MapItem<T> _item);
	<T> boolean onMarkerClick(final MapItem<T> _item);
	void onLocationDragStart();
	
	void onLocationDrag(final GeoPoint _position);
	void onMapClick(final GeoPoint _position);
}
