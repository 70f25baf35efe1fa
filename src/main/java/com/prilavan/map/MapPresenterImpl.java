/*
 * Drives the map screen by passing display calls to a MapView, sending dialogs and navigation to
 * the activity from AppGlobals, and reading and writing location state through the project host
 * from AppGlobals.getLogger(). A small state machine in the mode field decides how map taps,
 * marker clicks and the back key are handled, and whether the automatic location provider runs.
 * count() is the repeating refresh: while the view is playing it pushes the position, pending
 * requests, network state, version and button states to the view. startLocationDrag and
 * dragLocation go as a pair, since the first blocks position updates in count() and only the
 * second lifts the block.
 */
package com.prilavan.map;

import android.graphics.Point;

import app.api.RequestType;
import app.api.ResultHolder;
import app.leak.model.Leak;
import app.leak.model.Pipe;
import app.leak.model.Sensor;
import app.leak.model.SopPoint;
import app.sample.GeoPoint;
import app.options.OptionItem;
import app.telemetry.Envelope;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.Countable;
import com.prilavan.globals.MainScreenController;
import com.prilavan.globals.ProjectHost;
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

/**
 * Every call logs exceptions instead of throwing, except updateNetworkState and getMapProvider.
 * Mode cycles AUTO -> MANUAL_WAIT_TO_POSITION (toggleManualMode) -> MANUAL (applyLocation) -> AUTO
 * (toggleManualMode).
 */
public class MapPresenterImpl implements MapPresenter, Countable {
    /**
     * Set only by the constructor; every view call in this class goes through it, and if it is
     * null those calls throw and are logged.
     */
    private MapView view;

    /**
     * Starts in AUTO, so count() keeps the location provider enabled until toggleManualMode is
     * called.
     */
    private MapMode mode = MapMode.AUTO;

    /**
     * Stays false until fetchNetworkState succeeds, so count() retries the load on each pass.
     */
    private boolean loaded = false;

    /**
     * Set by startLocationDrag and cleared by dragLocation. While set, count() stops pushing the
     * active position to the view.
     */
    private boolean suppressUpdates = false;
    /**
     * Retried on each count() until showVersion reports true.
     */
    private boolean titleApplied = false;

    public MapPresenterImpl(MapView view) {
        this.view = view;
    }

    /**
     * Shows on the distance button whether the activity is measuring.
     */
    private void syncTrackingState() {
        try {
            boolean measuring = AppGlobals.getInstance().getActivity().isMeasuring();
            view.setDistanceMeasuring(measuring);
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }

    }

    private void clearPendingState() {
    }

    public int toggleMeasurement() {
        int nRetVal = 0;
        try {
            MainScreenController main = AppGlobals.getInstance().getActivity();
            main.toggleMeasurement(view.getMapProvider());
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

    public int showMyLocation() {
        int nRetVal = 0;
        ProjectHost project = AppGlobals.getInstance().getLogger();
        try {
            GeoPoint active = project.estimateLocation();
            // A null estimate leaves the map where it is and still returns 0.
            if(active != null) {
                view.showItem(active);
            }
        } catch (Throwable e) {
            nRetVal = 39;
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

    public int toggleManualMode() {
        int nRetVal = 0;
        try {
            ProjectHost project = AppGlobals.getInstance().getLogger();
            // The switch covers all three modes. AUTO enters the waiting mode, and either manual
            // mode returns to AUTO, so two calls from AUTO with no tap between them end back in
            // AUTO.
            switch (mode) {
                case AUTO:
                    // Clearing the manual location first means no earlier pin carries into the
                    // wait; pipes and samples stay hidden until applyLocation or a second toggle
                    // shows them again.
                    project.setManualLocation(null);
                    view.startLocationButtonFlicker();
                    view.closeSideMenu();
                    view.clearSelection();
                    view.selectIndex(R.string.message_tap_the_map_on_your_location, false, false);
                    view.setPipesVisible(false);
                    view.setSamplesVisible(false);
                    // In both branches mode is assigned last, so if an earlier call throws, mode
                    // keeps its old value and 39 is returned, with only part of the UI changed.
                    mode = MapMode.MANUAL_WAIT_TO_POSITION;
                    break;
                case MANUAL_WAIT_TO_POSITION:
                case MANUAL:
                    project.setManualLocation(null);
                    project.startLocationUpdates();
                    view.showLocateMeIcon();
                    view.stop();
                    view.setPipesVisible(true);
                    view.setSamplesVisible(true);
                    mode = MapMode.AUTO;
                    break;
            }
        } catch (Throwable e) {
            nRetVal = 39;
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

    public void refreshMap() {
        try {
            view.getFilterStates();
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    public void clearLocationMarker() {
        try {
            view.clearLocationMarker();
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    public int showAssembly() {
        int nRetVal = 0;
        try {
            AppGlobals.getInstance().getActivity().showAssembly( null );
        } catch (Throwable e) {
            nRetVal = 39;
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

    public boolean hasProjects() {
        boolean bRetVal = false;
        try {
            List<Envelope> devices = AppGlobals.getInstance().getLogger().getSessions();
            // Null, an empty list or a caught exception all give false; one or more sessions give
            // true.
            bRetVal = (devices != null) && !devices.isEmpty();
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
        return bRetVal;
    }

    @Override
    public int showAddAlert(LeakInfoMarker window) {
        int nRetVal = 0;
        try {
            MainScreenController main = AppGlobals.getInstance().getActivity();
            // With no activity nothing is shown and 0 is returned.
            if(main != null) {
                main.showAddAlert( window, null );
            }
        } catch (Throwable e) {
            nRetVal = 39;
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

    @Override
    public int updateNetworkState(NetworkState reason) {
        // The view's own int result is dropped; this returns 0 whenever the view call does not
        // throw.
        view.updateNetworkState(reason);
        return 0;
    }

    @Override
    public MapItem calculatePosition(MapItem candidate, LeakType filter, Point center, OptionItem sopType, OptionItem sopState) {
        MapItem item = null;
        try {
            // The view takes the point before the leak type, the reverse of this method's
            // parameter order; a caught exception returns null.
            item = view.calculatePosition( candidate, center, filter, sopType, sopState );
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
        return item;
    }

    @Override
    public MapType getDisplayMode() {
        // The local named mode hides the MapMode field, which this method never changes; NORMAL is
        // the fallback when the view throws.
        MapType mode = MapType.NORMAL;
        try {
            mode = view.getDisplayMode();
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
        return mode;
    }

    @Override
    public void showProjectName(Envelope name) {
        try {
            // A null envelope still reaches the view, as a null title.
            String title = name != null ? name.value : null;
            view.showProjectName( title );
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    @Override
    public void showItem(GeoPoint item) {
        try {
            view.showItem( item );
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    @Override
    public void setSearchType(SearchType type) {
        try {
            AppGlobals.getInstance().getActivity().setSearchType( type );
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    @Override
    public void removeItem(MapItem item) {
        try {
            view.removeItem( item );
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    @Override
    public void setDisplayMode(MapType mode) {
        try {
            view.setDisplayMode( mode );
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    @Override
    public void updateMarker(SopMarker marker) {
        try {
            view.updateMarker( marker );
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    @Override
    public void showSops(List<SopPoint> sops) {
        try {
            view.showSops( sops );
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    /**
     * Acts only in MANUAL_WAIT_TO_POSITION; in any other mode it returns 0 and changes nothing. It
     * returns setManualLocation's result.
     */
    public int applyLocation(GeoPoint point) {
        int nRetVal = 0;
        try {
            ProjectHost project = AppGlobals.getInstance().getLogger();
            MainScreenController main = AppGlobals.getInstance().getActivity();
            if(main != null) {
                main.getZoomLevel();
            }
            switch (mode) {
                case MANUAL_WAIT_TO_POSITION:
                    // The result of setManualLocation becomes the return value unless a later view
                    // call throws and replaces it with 39. If setManualLocation itself throws,
                    // mode stays MANUAL_WAIT_TO_POSITION, so the next tap tries again.
                    nRetVal = project.setManualLocation(point);
                    mode = MapMode.MANUAL;
                    view.showPinnedLocationIcon();
                    view.stop();
                    view.setPipesVisible( true );
                    view.setSamplesVisible(true);
                    break;
            }
        } catch (Throwable e) {
            nRetVal = 39;
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

    @Override
    public int showSensorDetails(SensorItem infoWindow) {
        int nRetVal = 0;
        AppGlobals.getInstance().getLogger();
        try {
            MainScreenController main = AppGlobals.getInstance().getActivity();
            if (main != null) {
                // Returns whatever the activity returns, or 0 when there is no activity.
                nRetVal = main.showSensorDetails(infoWindow);
            }
        } catch (Throwable e) {
            nRetVal = 39;
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

    @Override
    public void showSensors(List<Sensor> sensors) {
        try {
            view.showSensors( sensors );
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    @Override
    public int dragLocation(GeoPoint point) {
        int nRetVal = 0;
        try {
            ProjectHost project = AppGlobals.getInstance().getLogger();
            // If this throws, suppressUpdates stays true and count() keeps holding back the
            // position until a later dragLocation succeeds. The mode is not changed here.
            project.setManualLocation(point);
            suppressUpdates = false;
        } catch (Throwable e) {
            nRetVal = 39;
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

    @Override
    public int showSopDetails(SopMarker marker) {
        int nRetVal = 0;
        AppGlobals.getInstance().getLogger();
        try {
            MainScreenController main = AppGlobals.getInstance().getActivity();
            if (main != null) {
                nRetVal = main.showSopDetails( marker );
            }
        } catch (Throwable e) {
            nRetVal = 39;
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

    @Override
    public void showAlerts(List<Leak> leaks) {
        try {
            view.showAlerts( leaks );
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    @Override
    public <T> boolean onMarkerClick(MapItem<T> result) {
        boolean bRetVal = false;
        try {
            // Only a SopMarker clicked while waiting for a position is taken as the user's
            // location, with the marker's own position used as if the map were tapped there; true
            // then tells the caller the click was handled, and every other click returns false.
            if(mode == MapMode.MANUAL_WAIT_TO_POSITION && result instanceof SopMarker) {
                applyLocation( result.getPosition() );
                bRetVal = true;
            }
            // Runs on every click, whether or not a location was applied.
            AppGlobals.getInstance().getActivity().closeEditSop(false);
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
        return bRetVal;
    }

    public void zoomToProjectCenter()
    {
        try {
            Envelope project = AppGlobals.getInstance().getLogger().getSession();
            // A zero longitude or a zero latitude counts as no center, so a project at longitude 0
            // and latitude 52 shows the message instead of being centered.
            if((project == null) || (project.refPoint == null) ||
                    ((project.refPoint.m_nLongitude == 0) || (project.refPoint.m_nLatitude == 0))) {
                view.selectIndex( R.string.msg_no_project_center, true,  false);
            } else {
                view.centerOn(project.refPoint, 15);
            }
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    @Override
    public MapProvider getMapProvider() {
        return view.getMapProvider();
    }

    @Override
    public void showPipes(List<Pipe> pipes) {
        try {
            view.showPipes( pipes );
        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    @Override
    public int showProjectPicker(List<Envelope> projects) {
        int retVal = 0;
        try {
            AppGlobals.getInstance().getActivity().showProjectPicker( projects );
        } catch (Throwable e) {
            retVal = 39;
            AppGlobals.logError(e);
        }
        return retVal;
    }

    @Override
    public void reloadProject() {
        try {
            ProjectHost project = AppGlobals.getInstance().getLogger();
            project.refreshAll();

        } catch (Throwable e) {
            AppGlobals.logError( e );
        }
    }

    public int startLocationDrag() {
        int nRetVal = 0;
        try {
            ProjectHost project = AppGlobals.getInstance().getLogger();
            // The flag is set before the location is cleared, so even if setManualLocation throws,
            // count() stops moving the marker for the rest of the drag.
            suppressUpdates = true;
            project.setManualLocation(null);
        } catch (Throwable e) {
            nRetVal = 39;
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

    /**
     * Needs a session first. With zero layers the layers are shown as updating.
     */
    public int refreshLayers() {
        int nRetVal = 0;
        try {
            ProjectHost project = AppGlobals.getInstance().getLogger();
            if(project.getSession() == null) {
                view.selectIndex(R.string.select_project_first, true, true);
            } else {
                // The return value is the layer count itself, so 3 layers returns 3 and changes
                // nothing on screen; without a session the message is shown and 0 is returned.
                int count = project.refreshLayers();
                nRetVal = count;
                if(count == 0) {
                    view.showLayersUpdating();
                }
            }
        } catch (Throwable e) {
            nRetVal = 39;
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

    @Override
    public int showLayersManager() {
        int nRetVal = 0;
        try {
            MainScreenController main = AppGlobals.getInstance().getActivity();
            main.showLayersManager();
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

    public int exitApp() {
        int nRetVal = 0;
        try {
            MainScreenController main = AppGlobals.getInstance().getActivity();
            main.exitApp();
        } catch (Throwable e) {
            nRetVal = 39;
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

    @Override
    public boolean onBackPressed() {
        boolean bRetVal = false;
        try {
            // Back while waiting for a tap cancels the wait through toggleManualMode and returns
            // to AUTO; in AUTO or MANUAL it asks to exit. Both paths return false, and only a
            // caught exception gives true.
            if(mode == MapMode.MANUAL_WAIT_TO_POSITION) {
                toggleManualMode();
            } else {
                view.showExitDialog();
            }
        } catch (Throwable e) {
            bRetVal = true;
            AppGlobals.logError( e );
        }
        return bRetVal;
    }

    public int editSop() {

        try {
            MainScreenController main = AppGlobals.getInstance().getActivity();
            // Returns 0 in every case; a failure is only logged.
            main.editSop(null);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return 0;
    }

    public int showLeakPosition() {
        int nRetVal = 0;
        try {
            MainScreenController main = AppGlobals.getInstance().getActivity();
            main.showLeakPosition();
        } catch (Throwable e) {
            nRetVal = 39;
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

    public boolean isManualMode() {
        boolean bRetVal = false;
        try {
            // True only in MANUAL; the waiting mode counts as not manual.
            bRetVal = mode == MapMode.MANUAL;
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return bRetVal;
    }

    // Refreshes the map view from the current project state while the view is active
    @Override
    public int count() {
        int nRetVal = 0;
        try {
            // While the view is not playing nothing is refreshed and 0 is returned.
            if (view.isPlaying()) {
                ProjectHost project = AppGlobals.getInstance().getLogger();
                boolean assemblyLineUser = project.isAssemblyLineUser();
                // Both the requests and the position are read from the project host before the
                // view is touched in this pass.
                List<RequestType> pendingRequests = project.getPendingRequests();
                clearPendingState();
                GeoPoint position = project.estimateLocation();
                // The location provider runs only in AUTO.
                project.setLocationEnabled(mode == MapMode.AUTO);
                if (!suppressUpdates) {
                    view.showPosition(position);
                }
                view.showPendingRequests(pendingRequests);
                // A null or empty request list shows the layers idle.
                if (pendingRequests == null || pendingRequests.size() <= 0) {
                    view.showLayersIdle();
                } else {
                    view.showLayersUpdating();
                }
                if (!loaded) {
                    ResultHolder<NetworkState> networkState = new ResultHolder<>();
                    // The holder is filled by fetchNetworkState; its value reaches the view only
                    // on the pass that succeeds, and after that this block is skipped for the life
                    // of the presenter.
                    loaded = project.fetchNetworkState(networkState);
                    if (loaded) {
                        view.updateNetworkState(networkState.value);
                    }
                }
                if (!titleApplied) {
                    String name = project.getVersion();
                    titleApplied = view.showVersion(name);
                }
                // The distance button is re-evaluated on every pass, so it follows the measuring state.
                syncTrackingState();
                // Uses the flag read at the start of the pass, not a fresh read.
                this.view.setAssemblyLineVisible(assemblyLineUser);
            }
        } catch (Throwable e) {
            // An exception ends the rest of the pass, and the view updates already made in it stay
            // on screen.
            nRetVal = 39;
            AppGlobals.logError(e);
        }
        return nRetVal;
    }

}
