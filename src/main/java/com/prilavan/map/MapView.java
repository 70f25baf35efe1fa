/*
 * Defines what the map screen must show and report, as used by MapPresenterImpl: markers and
 * layers for sops, sensors, pipes and alerts, the user's position and location-button states,
 * layer loading status, network state, project name and version, and the map type and centering.
 * Extending PlaybackControl supplies isPlaying, which the presenter checks before each refresh
 * pass, and stop, which it calls when leaving a location mode.
 */
package com.prilavan.map;

import android.graphics.Point;

import app.api.RequestType;
import app.leak.model.Leak;
import app.leak.model.Pipe;
import app.leak.model.Sensor;
import app.leak.model.SopPoint;
import app.sample.GeoPoint;
import app.options.OptionItem;
import app.telemetry.Envelope;

import com.prilavan.globals.PlaybackControl;
import com.prilavan.leak.LeakType;
import com.prilavan.leak.infowindow.SopMarker;
import com.prilavan.map.overlay.MapItem;
import com.prilavan.map.overlay.MapProvider;
import com.prilavan.map.overlay.MapType;
import com.rentatro.NetworkMonitor.NetworkState;

import java.util.Collection;
import java.util.List;

public interface MapView extends PlaybackControl {
    void updateMarker(SopMarker marker);
    void showItem(GeoPoint item);
    /**
     * Returns whether the version was shown; MapPresenterImpl calls it on each refresh pass until
     * it returns true.
     */
    boolean showVersion(String title);
    void showPendingRequests(List<RequestType> requests);
    void showSops(List<SopPoint> sops);
    void showSensors(List<Sensor> sensors);
    void showPipes(List<Pipe> pipes);
    void showAlerts(List<Leak> leaks);
    void removeItem(MapItem item);
    /**
     * MapPresenterImpl passes zoom 15 when centering on a project's reference point.
     */
    void centerOn(GeoPoint center, float zoom);
    void setPipesVisible(boolean visible);
    void setSamplesVisible(boolean visible);
    void setDistanceMeasuring(boolean measuring);
    /**
     * Takes the point before the leak type, unlike MapPresenter.calculatePosition.
     */
    MapItem calculatePosition(MapItem item, Point point, LeakType type, OptionItem sopType, OptionItem sopState);
    Collection<MapItem> getItems(LeakType type);
    void setDisplayMode(MapType type);
    MapType getDisplayMode();
    void clearLayer(LeakType type);
    int showAllMarkers();
    int showExitDialog();
    void showLayersIdle();
    void showLayersUpdating();
    void showPinnedLocationIcon();
    void startLocationButtonFlicker();
    void showLocateMeIcon();
    void setAssemblyLineVisible(boolean visible);
    void setProjects(List<Envelope> projects);
    void closeSideMenu();
    /**
     * Called on each refresh pass unless a location drag is in progress, with a position from the
     * project host that may be null.
     */
    void showPosition(GeoPoint position);
    boolean clearSelection();
    void clearLocationMarker();
    void clearPipes();
    boolean [][] getFilterStates();
    MapProvider getMapProvider();
    int updateNetworkState(NetworkState networkState);
    int showProjectName(String name);
    List<Envelope> getProjects();
}
