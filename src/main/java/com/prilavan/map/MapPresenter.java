/*
 * Declares what the map screen's presenter offers: project reload, network and location updates,
 * marker clicks, the manual location mode, layer and display control, and calls that pass sops,
 * pipes, alerts and sensors on to the map. MapPresenterImpl implements it against a MapView, the
 * activity and the project host it gets from AppGlobals. In that implementation most int-returning
 * methods give 0 on success and 39 when they catch an exception. Extending Countable adds count(),
 * which the implementation uses as a repeating refresh of the view.
 */
package com.prilavan.map;

import android.graphics.Point;

import app.leak.model.Leak;
import app.leak.model.Pipe;
import app.leak.model.Sensor;
import app.leak.model.SopPoint;
import app.sample.GeoPoint;
import app.options.OptionItem;
import app.telemetry.Envelope;

import com.prilavan.globals.Countable;
import com.prilavan.map.SearchFragment.SearchType;
import com.prilavan.leak.LeakType;
import com.prilavan.leak.infowindow.LeakInfoMarker;
import com.prilavan.leak.infowindow.SensorItem;
import com.prilavan.leak.infowindow.SopMarker;
import com.prilavan.map.overlay.MapItem;
import com.prilavan.map.overlay.MapProvider;
import com.prilavan.map.overlay.MapType;
import com.rentatro.NetworkMonitor.NetworkState;

import java.util.List;

public interface MapPresenter extends Countable {
    void reloadProject();
    int updateNetworkState(NetworkState networkState);
    int applyLocation(GeoPoint point);
    <T> boolean onMarkerClick(MapItem<T> item);
    /**
     * The parameter order here is item, type, point; MapPresenterImpl swaps them to item, point,
     * type when it passes them to MapView.
     */
    MapItem calculatePosition(MapItem item, LeakType type, Point point, OptionItem sopType, OptionItem sopState);
    void showItem(GeoPoint item);
    int showAssembly();
    void zoomToProjectCenter();
    int toggleManualMode();
    int startLocationDrag();
    int editSop();
    int showLeakPosition();
    boolean hasProjects();
    int showSensorDetails(SensorItem infoWindow);
    int showAddAlert(LeakInfoMarker marker);
    void setSearchType(SearchType type);
    MapType getDisplayMode();
    void setDisplayMode(MapType type);
    int showMyLocation();
    void showSops(List<SopPoint> sops);
    void showPipes(List<Pipe> pipes);
    void showAlerts(List<Leak> leaks);
    void showSensors(List<Sensor> sensors);
    int showProjectPicker(List<Envelope> projects);
    void removeItem(MapItem item);
    void refreshMap();
    void clearLocationMarker();
    int toggleMeasurement();
    MapProvider getMapProvider();
    int refreshLayers();
    int exitApp();
    int showLayersManager();
    void showProjectName(Envelope name);
    boolean onBackPressed();
    boolean isManualMode();
    void updateMarker(SopMarker marker);
    int dragLocation(GeoPoint point);
    int showSopDetails(SopMarker marker);
}
