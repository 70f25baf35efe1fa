package com.prilavan.map.overlay;

import android.graphics.Point;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.prilavan.leak.LeakType;

import app.leak.model.Pipe;
import app.sample.GeoPoint;

import java.util.Collection;

/**
 * Common interface for all actions on a map.
 */
public interface MapProvider {
  /**
   * Initialize map object.
   */
  int initialize(FrameLayout frameLayout, MapEventListener listener);


  /**
   * Returns the current display type of the map.
   */
  MapType getMapType();

  /**
   * Adds new item on the map.
   *
   * @param marker
   *            {@link MapItem} object for adding
   * @param bDraggable
   *            flag for making marker draggable or not.
   * @return added marker object
   */
  <T> Object addItem(MapItem<T> marker, boolean bDraggable);

  /**
   * Returns items added on map.
   *
   * @param types markers of {@link LeakType} we want to obtain
   * @return collection of elements in map
   */
  <T> Collection<MapItem<T>> getItems(LeakType... types);

  /**
   * Creates a map.
   *
   * @param savedInstanceState
   *            If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
   */
  void onCreate(Bundle savedInstanceState);

  /**
   * setLocation calls this with zoom 19 on its first fix.
   */
  void moveCamera(GeoPoint center, float fZoom);

  /**
   * Zooms the camera one level in or out, around its target.
   */
  void zoomIn();

  void zoomOut();

  GeoPoint toLatLng(Point point);

  /**
   * Sets current user position on the map.
   *
   * @param position
   *            new location to be set.
   * @param bDraggable
   *            if position can be dragged
   */
  void setLocation(GeoPoint position, boolean bDraggable);

  /**
   * Removes the lines whose endpoints equal those of the given pipe.
   */
  void removePipe(Pipe pipe);

  /**
   * sColor must be accepted by Color.parseColor, for example "#FF0000". Otherwise no line is
   * added.
   */
  void addPolyline(Pipe pipe, String sColor, double nWidth, boolean bVisible);

  void setMapType(MapType type);

  /**
   * Affects only items of group SAMPLE.
   */
  void setSampleVisible(boolean bVisible);

  <T> boolean containsItem(MapItem<T> mapItem);

  void onStart();

  /**
   * Removes the given item from the map.
   */
  <T> void removeItem(MapItem<T> mapItem);

  void setPolylinesVisible(boolean visible);

  /**
   * Removes all objects from specified groups.
   *
   * @param types group types
   */
  void clearGroups(LeakType... types);

  /**
   * Called when the activity is paused.
   */
  void onPause();

  /**
   * Called when the activity is resumed.
   */
  void onResume();

  /**
   * Called when the activity is destroyed.
   */
  void onDestroy();

  void onStop();

  /**
   * Returns true only when nothing was selected.
   */
  boolean clearSelection();

  /**
   * Clear markers as location, accuracy, ...
   */
  void clearMarkers();

  /**
   * Removes every pipe line and forgets them.
   */
  void clearPolylines();

  /**
   * Shows all markers.
   *
   * @return result code. Note: 0 means success; 39 means failure.
   */
  int showAllMarkers();

  /**
   * Called when the system is low on memory.
   */
  void onLowMemory();
}
