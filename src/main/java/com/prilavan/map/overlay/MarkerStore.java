package com.prilavan.map.overlay;

import app.sample.GeoPoint;

/**
 * Holds map items of any payload type; showAt and hideAt address them by position.
 */
public interface MarkerStore {
	<T> void add(final MapItem<T> _item);
	<T> boolean contains(final MapItem<T> _item);
	void clear();
	
	void showAt(final GeoPoint _position);
	void hideAt(final GeoPoint _position);
}
