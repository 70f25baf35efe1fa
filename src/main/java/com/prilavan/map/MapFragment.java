/*
 * Fragment that draws pipes, sensors, leak alerts and SOP points on a map, shows buttons and a
 * timed notification banner over it, and forwards user actions to a presenter that calls back into
 * the display methods here. The presenter is created in onCreate, views are looked up in
 * onViewCreated and click listeners are attached on each onResume. The map provider is built later
 * by initMap() from count(), once a project host exists and the fragment is visible, so many
 * methods must cope with a null map. Points sent to the map are converted from WGS84 to map
 * coordinates by the project host, and map clicks and drags are converted back to WGS84 before
 * they reach the presenter. Most methods catch every Throwable and log it through AppGlobals;
 * several return 0 on success and 39 on failure.
 */
package com.prilavan.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButton;

import androidx.fragment.app.Fragment;

import app.api.RequestType;
import app.options.OptionItem;
import app.sample.GeoPoint;
import app.leak.model.Leak;
import app.leak.model.Pipe;
import app.leak.model.Sensor;
import app.leak.model.SopPoint;
import app.telemetry.Envelope;
import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.MainScreenController;
import com.prilavan.globals.ProjectHost;
import com.prilavan.globals.enums.RequestMessage;
import com.prilavan.leak.LeakType;
import com.prilavan.leak.infowindow.LeakInfoMarker;
import com.prilavan.leak.infowindow.SensorItem;
import com.prilavan.leak.infowindow.SopMarker;
import com.prilavan.map.overlay.MapItem;
import com.prilavan.map.overlay.MapProvider;
import com.prilavan.map.overlay.MapType;
import com.prilavan.map.overlay.MapEventListener;
import com.prilavan.map.overlay.impl.MapProviderImpl;
import com.prilavan.settings.SettingsFragment;
import com.prilavan.settings.SettingsView;
import com.rentatro.NetworkMonitor;

import java.util.Collection;
import java.util.List;

public class MapFragment extends Fragment implements MapView, View.OnClickListener, RadioGroup.OnCheckedChangeListener, MapEventListener {

    // Set when the map should be started as soon as it is created
    private boolean resumeOnMapReady = false;

    // Map provider
    private MapProvider map;

    // Settings menu, when shown
    private SettingsView sideMenu;

    // Stores the last projects list or null if empty
    private List<Envelope> projects = null;

    // Presenter of the map
    private MapPresenter presenter;

    /**
     * Wall-clock time in milliseconds after which hideNotificationTask may hide the banner; each
     * timed selectName call moves it 4000 ms past the current time.
     */
    private long notificationExpiry;

    /**
     * True while the banner is showing; selectName plays the slide-in animation only when this is
     * false, and stop() acts only when it is true.
     */
    private boolean notificationShown;


    //region VIEWS

    /**
     * Map center button.
     */
    private ImageView centerButton;

    /**
     * Pin button. Toggles pinned location mode.
     */
    private ImageView manualPositionButton;

    /**
     * Button that shows the Layers management dialog
     */
    private View layersButton;

    /**
     * Assembly line button.
     */
    private ImageView assemblyLineButton;

    /**
     * New alert button.
     */
    private ImageView newAlertButton;

    /**
     * BLE scanner button.
     */
    private ImageView bleScannerButton;

    /**
     * Edit SOP button.
     */
    private ImageView editSopButton;

    /**
     * Distance measurement toggle button.
     */
    private ImageView distanceButton;

    /**
     * Fix layer refresh button.
     */
    private ImageView fixLayerButton;

    /**
     * Locate me button.
     */
    private ImageView locateMeButton;

    /**
     * A button to open the settings form.
     */
    private View menuButton;

    /**
     * Sample button.
     */
    private View sampleButton;

    /**
     * Root layout of the inflated view; initMap finds the map container through it, so bindViews
     * must have run before the map can be built.
     */
    private RelativeLayout drawerLayout;

    /**
     * Zooms the map out
     */
    private ZoomButton zoomOutButton;

    /**
     * Zooms the map in
     */
    private ZoomButton zoomInButton;

    /**
     * Invoke address search.
     */
    private ImageView searchButton;

    /**
     * Invoke sensor id search.
     */
    private ImageView searchSensorButton;

    /**
     * Text view that displays application version title.
     */
    private TextView versionText;

    /**
     * Notification text message shown on top of the map.
     */
    private TextView notificationText;

    /**
     * A text view that displays the current project name
     */
    private TextView projectNameText;

    /**
     * The images that changes according to network connection status and type.
     */
    private ImageView connectionIndicator;

    /**
     * Message layout shown while layers are being updated
     */
    private LinearLayout updatingLayersMessage;

    /**
     * Text listing the pending layer requests
     */
    private TextView topMessageText;

    //endregion

    private boolean distanceMeasuring = false;


    /**
     * Periodic entry point: advances the presenter, retries building the map until initMap
     * succeeds, and forwards to the settings menu only while that menu reports it is playing. The
     * result starts at 39 and becomes 0 only after every step finishes, so any exception gives 39.
     */
    @Override
    public int count() {
        int nErrno = 39;
        try {
            presenter.count();
            if (map == null) {
                initMap();
            }
            if (sideMenu != null && sideMenu.isPlaying()) {
                sideMenu.count();
            }
            nErrno = 0;
        }
        catch (Throwable e) {
        }
        return nErrno;
    }

    /**
     * Fragment.isVisible() is true only when the fragment is added, not hidden, and its view is
     * attached and visible; initMap waits on this before creating the map.
     */
    @Override
    public boolean isPlaying() {
        return isVisible();
    }

    /**
     * Resolves the string resource id and shows the text through selectName; an unknown id makes
     * getString throw, and that is only logged.
     */
    @Override
    public void selectIndex(int index, boolean enableTimeout, boolean blinking) {
        try {
            String name = getString(index);
            selectName(name, enableTimeout, blinking);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Shows text in the top banner. Because notificationShown guards the slide-in animation, a
     * second message while the banner is up only replaces the text and does not animate again.
     */
    @Override
    public void selectName(String name, boolean enableTimeout, boolean blinking) {
        try {
            if (AppGlobals.getInstance().getActivity() != null) {
                Animation animationIn = AnimationUtils.makeInAnimation(getActivity(), true);
                Animation animationOut = AnimationUtils.makeOutAnimation(getActivity(), false);

                // Padding is set again on every call: left and top use notification_padding, right
                // and bottom use notification_bottom_padding.
                notificationText.setPadding(getResources().getDimensionPixelSize(R.dimen.notification_padding),
                        getResources().getDimensionPixelSize(R.dimen.notification_padding),
                        getResources().getDimensionPixelSize(R.dimen.notification_bottom_padding),
                        getResources().getDimensionPixelSize(R.dimen.notification_bottom_padding));

                animationIn.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        // The banner becomes visible only when the slide-in animation actually
                        // starts, not when it is requested.
                        notificationText.setVisibility(View.VISIBLE);
                    }
                });

                // Define the listener.
                animationOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        notificationText.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });

                if (!notificationShown) {
                    notificationText.startAnimation(animationIn);
                    notificationShown = true;
                }
                notificationText.setText(name);
                // Tap or timeout hides the notification
                if (enableTimeout) {
                    notificationText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stop();
                        }
                    });
                    // Each timed call pushes the expiry 4000 ms ahead and posts another hide task.
                    // Older tasks then find the expiry not yet reached and repost themselves, so
                    // the banner stays about 4 s after the latest message.
                    notificationExpiry = System.currentTimeMillis() + 4000L;
                    notificationText.postDelayed(hideNotificationTask, 4000L);
                }
                else {
                    // Without a timeout the banner stays until stop() is called: queued hide tasks
                    // are cancelled and tapping no longer closes it.
                    notificationText.removeCallbacks(hideNotificationTask);
                    notificationText.setOnClickListener(null);
                }
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Checks the expiry instead of hiding at once because several copies can be queued. Example: a
     * message at t=0 sets expiry 4000, another at t=3000 sets 7000; the first task runs near 4000,
     * sees 7000 still ahead and reposts itself for about 3000 ms.
     */
    private Runnable hideNotificationTask = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() > notificationExpiry) {
                stop();
            } else {
                notificationText.postDelayed(this, notificationExpiry - System.currentTimeMillis());
            }
        }
    };

    /**
     * Hides the banner with a slide-out animation, and only if it is shown; the view turns GONE
     * when the animation ends. Clearing notificationShown first makes the next selectName play the
     * slide-in animation again.
     */
    @Override
    public void stop() {
        try {
            if (notificationShown) {
                notificationShown = false;

                if (getActivity() != null) {
                    Animation animation = AnimationUtils.makeOutAnimation(getActivity(), false);

                    // Define the listener.
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            notificationText.setVisibility(View.GONE);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });

                    notificationText.startAnimation(animation);
                    notificationText.setOnClickListener(null);
                    // Cancelling queued hide tasks here stops a timer left from this message from
                    // hiding a message shown later.
                    notificationText.removeCallbacks(hideNotificationTask);
                }
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }


    /**
     * Only looks views up; click listeners are attached in onResume. bindViews catches its own
     * errors, so a failed lookup leaves the later fields null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Get each view by its id
            bindViews(view);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Stores every view reference the other methods use. Returns 0, or 39 if a lookup or cast
     * throws; the return inside finally makes that code the result even after an exception.
     */
    private int bindViews(View view) {
        int nErrno = 0;
        try {
            drawerLayout = (RelativeLayout) view.findViewById(R.id.drawerLayout);

            // Layer manager button
            layersButton = view.findViewById(R.id.buttonLayersManager);

            menuButton = view.findViewById(R.id.button_menu);

            sampleButton = view.findViewById(R.id.sampleButton);

            // Project center button
            centerButton = (ImageView) view.findViewById(R.id.buttonCenterOfProject);

            // Text view that displays application version title.
            versionText = (TextView) view.findViewById(R.id.textViewVersionName);

            topMessageText = (TextView) view.findViewById(R.id.textViewTopMessage);

            // Locate me button
            locateMeButton = (ImageView) view.findViewById(R.id.buttonLocateMe);

            // Connection state indicator
            connectionIndicator = (ImageView) view.findViewById(R.id.imageViewIndicatorConnection);

            // Manual position button
            manualPositionButton = (ImageView) view.findViewById(R.id.buttonManualPosition);

            fixLayerButton = (ImageView) view.findViewById(R.id.imageViewFixLayer);

            newAlertButton = (ImageView) view.findViewById(R.id.imageViewNewAlert);

            editSopButton = (ImageView) view.findViewById(R.id.imageViewEditSOP);

            distanceButton = (ImageView) view.findViewById(R.id.imageViewDistanceMeasurement);

            bleScannerButton = (ImageView) view.findViewById(R.id.imageViewBleScanner);

            assemblyLineButton = (ImageView) view.findViewById(R.id.imageViewAssemblyLine);

            // Show search for address dialog
            searchButton = (ImageView) view.findViewById(R.id.imageViewSearch);

            searchSensorButton = (ImageView) view.findViewById(R.id.imageViewSearchSensor);

            zoomInButton = (ZoomButton) view.findViewById(R.id.zoomIn);

            zoomOutButton = (ZoomButton) view.findViewById(R.id.zoomOut);

            LinearLayout bottomLine = (LinearLayout) view.findViewById(R.id.bottomLine);

            LinearLayout drawerRoot = (LinearLayout) view.findViewById(R.id.settingsMainContainer);

            notificationText= (TextView) view.findViewById(R.id.textViewNotification);

            projectNameText = (TextView) view.findViewById(R.id.textViewCurrentProjectName);

            updatingLayersMessage = (LinearLayout) view.findViewById(R.id.messageLayoutUpdatingLayers);

            // Selecting the text view lets the project name scroll when the layout uses marquee
            // ellipsizing.
            projectNameText.setSelected(true);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
            nErrno = 39;
        }
        finally {
            return nErrno;
        }
    }

    /**
     * Binds click listeners to the action buttons.
     */
    private int bindClickListeners() {
        // Runs on every onResume; setOnClickListener replaces any earlier listener, so repeated
        // calls do not stack handlers. Every click goes to onClick(View), which dispatches by view
        // id. If a view is still null, the listeners after it are skipped and 39 is returned.
        int nErrno = 0;
        try {
            // These listeners are bound from onResume() after the views have been bound.
            layersButton.setOnClickListener(this);
            locateMeButton.setOnClickListener(this);
            centerButton.setOnClickListener(this);
            fixLayerButton.setOnClickListener(this);
            newAlertButton.setOnClickListener(this);
            editSopButton.setOnClickListener(this);
            distanceButton.setOnClickListener(this);
            bleScannerButton.setOnClickListener(this);
            assemblyLineButton.setOnClickListener(this);
            searchButton.setOnClickListener(this);
            searchSensorButton.setOnClickListener(this);
            projectNameText.setOnClickListener(this);
            manualPositionButton.setOnClickListener(this);
            menuButton.setOnClickListener(this);
            sampleButton.setOnClickListener(this);
            // setZoomSpeed sets the repeat interval in milliseconds while a zoom button is held
            // down.
            zoomInButton.setZoomSpeed(300);
            zoomOutButton.setZoomSpeed(300);
            zoomInButton.setOnClickListener(this);
            zoomOutButton.setOnClickListener(this);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
            nErrno = 39;
        }
        finally {
            return nErrno;
        }
    }

    /**
     * Has no body; radio group changes cause no action here.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    /**
     * isShown() is false when the button or any ancestor is hidden, and the visibility is written
     * only when that differs from the requested state.
     */
    @Override
    public void setAssemblyLineVisible(boolean enabled) {
        try {
            if (assemblyLineButton.isShown() != enabled) {
                assemblyLineButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Shows or hides all pipe polylines at once; before the map is built the call throws and is
     * only logged.
     */
    @Override
    public void setPipesVisible(boolean enable) {
        try {
            map.setPolylinesVisible(enable);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Counterpart of showLocateMeIcon: both stop any running flicker and then set the manual
     * position button's drawable.
     */
    @Override
    public void showPinnedLocationIcon() {
        // Clearing the animation stops the flicker started by startLocationButtonFlicker() before
        // the icon changes.
        manualPositionButton.clearAnimation();
        manualPositionButton.setImageResource(R.drawable.dbl_sel_pined_locate_me_button);
    }

    @Override
    public void showLocateMeIcon() {
        manualPositionButton.clearAnimation();
        manualPositionButton.setImageResource(R.drawable.dbl_sel_locate_me_button);
    }

    /**
     * Returns the map's items of the one group, or null if the map is missing or the call throws.
     */
    @Override
    public Collection<MapItem> getItems(LeakType group) {
        Collection<MapItem> data = null;
        try {
            data = (Collection) map.getItems(new LeakType[]{group});
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return data;
    }

    /**
     * Converts a screen point to map coordinates, then to WGS84. With no candidate it creates a
     * new item of the given group there. Otherwise it builds a copy of the candidate at the new
     * position and removes the old item, so only one copy stays on the map. Returns null if any
     * step throws.
     */
    @Override
    public MapItem calculatePosition(MapItem candidate, Point point, LeakType group, OptionItem deviceGroup, OptionItem deviceType) {
        MapItem newMarker = null;
        try {
            ProjectHost projectHost = AppGlobals.getInstance().getLogger();
            GeoPoint mapPoint = map.toLatLng(point);
            GeoPoint position = projectHost.toWgs84(mapPoint);

            // Logs the map-coordinate point and the converted WGS84 point side by side.
            AppGlobals.log(String.format("loc1: [%s], loc2: [%s]", mapPoint.toString(), position.toString()));

            if (candidate == null) {
                // Bind selected location to the created item
                newMarker = MapItem.create(group, position, null);
            }
            else {
                // Move the existing item to the new location
                newMarker = candidate.createAt(position);
                // Remove the item from its old location
                map.removeItem(candidate);
            }

            // Add the item to map objects
            map.addItem(newMarker, true);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return newMarker;
    }

    /**
     * Clears only the group passed in; items in other groups stay on the map.
     */
    @Override
    public void clearLayer(LeakType filterType) {
        try {
            map.clearGroups(new LeakType[]{filterType});
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Called by the map when dragging of the location marker begins; onLocationDrag then reports
     * each new position.
     */
    @Override
    public void onLocationDragStart() {
        try {
            // The location marker is being dragged: the position is cleared until onLocationDrag sets it.
            presenter.startLocationDrag();
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Expects a WGS84 point and converts it to map coordinates before moving the camera; does
     * nothing while the map is not built.
     */
    @Override
    public void centerOn(GeoPoint point, float zoom) {
        try {
            ProjectHost projectHost = AppGlobals.getInstance().getLogger();
            if (map != null) {
                GeoPoint layer = projectHost.toMapCoordinates(point);
                map.moveCamera(layer, zoom);
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Centers on the point at zoom 19 through centerOn, so the same conversion and null-map check
     * apply.
     */
    @Override
    public void showItem(GeoPoint point) {
        try {
            centerOn(point, 19.0F);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public void setDisplayMode(MapType displayMode) {
        try {
            map.setMapType(displayMode);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Falls back to NORMAL when the map is missing or getMapType throws.
     */
    @Override
    public MapType getDisplayMode() {
        MapType mapType = MapType.NORMAL;
        try {
            mapType = map.getMapType();
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return mapType;
    }

    @Override
    public void removeItem(MapItem item) {
        try {
            map.removeItem(item);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Removes the marker and adds it again so the map receives its current state. A marker that is
     * not on the map, for example after its group was cleared, is not added.
     */
    @Override
    public void updateMarker(SopMarker marker) {
        try {
            // Re-add the marker only when it is already on the map
            if (map.containsItem(marker)) {
                map.removeItem(marker);
                map.addItem(marker, true);
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Returns null until initMap has built the map.
     */
    @Override
    public MapProvider getMapProvider() {
        return map;
    }

    @Override
    public void clearPipes() {
        try {
            map.clearPolylines();
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Null while no settings menu is open; otherwise returns the menu's filter states.
     */
    @Override
    public boolean[][] getFilterStates() {
        boolean[][] states = null;
        try {
            if (sideMenu != null) {
                states = sideMenu.getFilterStates();
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return states;
    }

    /**
     * The location is in WGS84. A null location clears the location markers; otherwise it is
     * converted to map coordinates and passed to the map with the presenter's manual-mode flag.
     * While the map is not built, only a debug line is logged.
     */
    @Override
    public void showPosition(GeoPoint location) {
        try {
            ProjectHost projectHost = AppGlobals.getInstance().getLogger();
            if (map == null) {
                Log.d("TEST", "null MAP onLocationChange");
            }
            else if (location != null) {
                boolean visible = presenter.isManualMode();
                GeoPoint loc = projectHost.toMapCoordinates(location);
                map.setLocation(loc, visible);
            }
            else {
                map.clearMarkers();
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public void clearLocationMarker() {
        try {
            map.clearMarkers();
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Starts the flicker animation on the manual position button; showPinnedLocationIcon and
     * showLocateMeIcon clear it.
     */
    @Override
    public void startLocationButtonFlicker() {
        manualPositionButton.startAnimation(AnimationUtils.loadAnimation(AppGlobals.getInstance().getActivity(), R.anim.anim_flicker));
    }

    /**
     * Returns the map's result, or false if the map is missing or the call throws.
     */
    @Override
    public boolean clearSelection() {
        boolean clearedSelection = false;
        try {
            clearedSelection = map.clearSelection();
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return clearedSelection;
    }

    /**
     * A non-null name is shown as given. With null, the label shows select_project when the
     * presenter reports projects and message_no_projects otherwise, and it is set only when the
     * current text object differs. Returns 0, or 39 on an exception.
     */
    @Override
    public int showProjectName(String name) {
        int nErrno = 0;
        try {
            if (name != null) {
                projectNameText.setText(name);
            }
            else {
                if (presenter.hasProjects()) {
                    if (projectNameText.getText() != getString(R.string.select_project)) {
                        projectNameText.setText(getString(R.string.select_project));
                    }
                }
                else {
                    if (projectNameText.getText() != getString(R.string.message_no_projects)) {
                        projectNameText.setText(getString(R.string.message_no_projects));
                    }
                }
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
            nErrno = 39;
        }
        finally {
            return nErrno;
        }
    }

    /**
     * Keeps the list for the project picker opened from the project name label and for
     * getProjects, then resets the label to the select_project prompt.
     */
    @Override
    public void setProjects(List<Envelope> projects) {
        try {
            this.projects = projects;
            projectNameText.setText(R.string.select_project);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Replaces every polyline with the given pipes; a null list throws after the old lines are
     * already cleared.
     */
    @Override
    public void showPipes(List<Pipe> items) {
        try {
            map.clearPolylines();
            for (Pipe item : items) {
                // Line width grows with the pipe diameter
                float width = (float) (Math.pow(item.getDiameterInch(), 0.47712125471966244) * 2.126657261783968);
                map.addPolyline(item, item.getColor(), width, true);
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Replaces only the SOP group. Each point is wrapped in a SopMarker, which onInfoWindowClick
     * later casts back by group.
     */
    @Override
    public void showSops(List<SopPoint> items) {
        try {
            map.clearGroups(new LeakType[]{LeakType.SOP});
            for (SopPoint item : items) {
                SopMarker marker = new SopMarker(item);
                map.addItem(marker, true);
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Leak items go into the FIXED_LEAK group as LeakInfoMarker objects; only that group is
     * cleared first.
     */
    @Override
    public void showAlerts(List<Leak> items) {
        try {
            map.clearGroups(new LeakType[]{LeakType.FIXED_LEAK});
            for (Leak item : items) {
                LeakInfoMarker leakInfoMarker = new LeakInfoMarker(item);
                map.addItem(leakInfoMarker, true);
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Sensors go into the SENSOR group as SensorItem objects; only that group is cleared first.
     */
    @Override
    public void showSensors(List<Sensor> items) {
        try {
            map.clearGroups(new LeakType[]{LeakType.SENSOR});
            for (Sensor item : items) {
                SensorItem deviceItem = new SensorItem(item);
                map.addItem(deviceItem, true);
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * A null list hides the message layout, and any non-null list shows it, even an empty one with
     * blank text. Each request type is mapped through RequestMessage to a string resource. A comma
     * is written before every entry except the first, and a newline after every entry except the
     * last, so messages A, B, C become A, newline, comma B, newline, comma C.
     */
    @Override
    public void showPendingRequests(List<RequestType> requests) {
        int visibility;

        try {
            if (requests == null) {
                visibility = View.GONE;
            }
            else {
                // Reset the message
                StringBuilder msg = new StringBuilder();

                int size = requests.size();
                for (int i = 0; i < size; i++) {
                    RequestType requestType = requests.get(i);
                    RequestMessage requestMessage = RequestMessage.getRequestMessage(requestType);

                    // Convert the request message to display string and concatenate it to the current buffer
                    String msgText = getString(requestMessage.getMessageResId());

                    if (i > 0) {
                        msg.append(',');
                    }
                    msg.append(msgText);

                    if (i < size - 1) {
                        msg.append("\n");
                    }
                }

                topMessageText.setText(msg.toString());
                visibility = View.VISIBLE;
            }

            // Turn visibility if needed
            if (updatingLayersMessage.getVisibility() != visibility) {
                updatingLayersMessage.setVisibility(visibility);
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Paired with showLayersIdle: the fix layer button stays disabled and shows an hourglass until
     * the idle call restores the refresh icon and enables it again.
     */
    @Override
    public void showLayersUpdating() {
        // Disable the fix layer button while it works
        fixLayerButton.setEnabled(false);
        fixLayerButton.setImageResource(R.drawable.ic_fix_layer_hour_glass);
    }

    @Override
    public void showLayersIdle() {
        fixLayerButton.setEnabled(true);
        fixLayerButton.setImageResource(R.drawable.ic_fix_layer_refresh);
    }

    /**
     * sideMenu is only ever assigned a new SettingsFragment in onClick, so the cast holds.
     * Clearing the reference makes getFilterStates return null and stops count() from forwarding
     * to the menu.
     */
    @Override
    public void closeSideMenu() {
        try {
            if (sideMenu != null) {
                ((SettingsFragment) sideMenu).dismiss();
                sideMenu = null;
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * The presenter is created before any view exists and receives this fragment as its view; most
     * other methods call it without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            presenter = new MapPresenterImpl(this);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View mapLayout = inflater.inflate(R.layout.layout_main, container, false);

        try {
            FrameLayout mapView = (FrameLayout) mapLayout.findViewById(R.id.mapView);
            // On first creation no map exists yet, so this is skipped and count() builds the map
            // later through initMap().
            if (map != null) {
                map.initialize(mapView, this);
                map.onCreate(savedInstanceState);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return mapLayout;
    }

    /**
     * Creates the map once a project host is available.
     */
    private void initMap() {
        try {
            if (AppGlobals.getInstance().getLogger() != null) {
                if (map == null) {
                    // The map is built at most once: only when a project host exists, no map
                    // exists yet and isPlaying() holds. Otherwise a later count() tries again.
                    if (isPlaying()) {
                        // The container is found through drawerLayout, which bindViews set. The
                        // provider's onCreate gets no saved state here.
                        FrameLayout mapView = (FrameLayout) drawerLayout.findViewById(R.id.mapView);
                        // Create the map provider inside the map container
                        map = new MapProviderImpl();
                        map.initialize(mapView, this);
                        map.onCreate(null);

                        // Start the map if the fragment was already started
                        if (resumeOnMapReady) {
                            map.onStart();
                        }
                    }
                }
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * If the map is not built yet, resumeOnMapReady records that initMap must start it once it is
     * created.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (map == null) {
                resumeOnMapReady = true;
            }
            else {
                map.onStart();
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Pauses the map only if it exists; before initMap runs there is nothing to pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (map != null) {
                map.onPause();
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Listeners are bound on every resume, not once in onViewCreated. The map is resumed only if
     * it is already built.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Add click listeners
            bindClickListeners();
            if (map != null) {
                map.onResume();
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Forwards the low-memory signal to the map provider when one exists.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        try {
            if (map != null) {
                map.onLowMemory();
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Shows or hides sample items on the map; before the map is built the call throws and is only
     * logged.
     */
    @Override
    public void setSamplesVisible(boolean visible) {
        try {
            map.setSampleVisible(visible);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Shows the connection state icon and background.
     */
    @Override
    public int updateNetworkState(NetworkMonitor.NetworkState networkState) {
        // connectionIndicator is null before onViewCreated, and the state is then ignored. The
        // icon and background come from the resource ids in NetworkState. Returns 0, or 39 on an
        // exception.
        int nErrno = 0;
        try {
            if (connectionIndicator != null) {
                connectionIndicator.setImageResource(networkState.m_nIconResId);
                connectionIndicator.setBackgroundResource(networkState.m_nBackgroundResId);
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
            nErrno = 39;
        }
        finally {
            return nErrno;
        }
    }

    /**
     * The map reports clicks in map coordinates; they are converted to WGS84 before the presenter
     * applies them as the location.
     */
    @Override
    public void onMapClick(GeoPoint point) {
        ProjectHost projectHost  = AppGlobals.getInstance().getLogger();
        GeoPoint position  = projectHost.toWgs84(point);
        presenter.applyLocation(position);
    }

    /**
     * Called repeatedly while the marker moves; each point is converted to WGS84 and passed to the
     * presenter.
     */
    @Override
    public void onLocationDrag(GeoPoint point) {
        try {
            ProjectHost projectHost = AppGlobals.getInstance().getLogger();
            GeoPoint position = projectHost.toWgs84(point);
            presenter.dragLocation(position);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * distanceMeasuring holds the state last applied to the icon, so repeated calls with the same
     * value change nothing.
     */
    @Override
    public void setDistanceMeasuring(boolean visible) {
        try {
            if (visible != distanceMeasuring) {
                int resId = visible ? R.drawable.ic_distance_measurement_on
                                    : R.drawable.ic_distance_measurement_off;
                distanceButton.setImageResource(resId);
                distanceMeasuring = visible;
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Dispatches by group and casts to the class the show methods put into that group: SENSOR to
     * SensorItem, FIXED_LEAK to LeakInfoMarker, SOP to SopMarker. Null items and other groups are
     * ignored.
     */
    @Override
    public <T> void onInfoWindowClick(MapItem<T> item) {
        if (item != null) {
            try {
                switch (item.getGroup()) {
                    case SENSOR:
                        SensorItem sensorItem = (SensorItem) item;
                        presenter.showSensorDetails(sensorItem);
                        break;
                    case FIXED_LEAK:
                        LeakInfoMarker alertMarker = (LeakInfoMarker) item;
                        presenter.showAddAlert(alertMarker);
                        break;
                    case SOP:
                        SopMarker sopMarker = (SopMarker) item;
                        presenter.showSopDetails(sopMarker);
                        break;
                    default:
                        break;
                }
            }
            catch (Throwable e) {
                AppGlobals.logError(e);
            }
        }
    }


    /**
     * Returns the presenter's answer, or false if the presenter throws.
     */
    @Override
    public <T> boolean onMarkerClick(MapItem<T> item) {
        boolean handled = false;
        try {
            handled = presenter.onMarkerClick(item);
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return handled;
    }

    /**
     * Single handler for every control bound in bindClickListeners; the case is chosen by view id
     * and unknown ids do nothing.
     */
    @Override
    public void onClick(View v) {
        try {
            // Extract the view id and invoke the relevant handler
            switch (v.getId()) {
                case R.id.sampleButton:
                    presenter.reloadProject();
                    break;
                case R.id.button_menu:
                    // Any open settings menu is dismissed before a new one is shown, so at most
                    // one is tracked. The presenter then refreshes the map.
                    if (sideMenu != null) {
                        ((SettingsFragment)sideMenu).dismiss();
                        sideMenu = null;
                    }
                    sideMenu = new SettingsFragment();
                    ((SettingsFragment) sideMenu).show(getParentFragmentManager(), null);
                    presenter.refreshMap();
                    break;
                case R.id.textViewCurrentProjectName:
                    // Passes the list last given to setProjects, which is null until that call.
                    presenter.showProjectPicker(projects);
                    break;
                case R.id.zoomIn:
                    map.zoomIn();
                    break;
                case R.id.zoomOut:
                    map.zoomOut();
                    break;
                // Center the map over the current project.
                case R.id.buttonCenterOfProject:
                    presenter.zoomToProjectCenter();
                    break;
                case R.id.buttonLocateMe:
                    presenter.showMyLocation();
                    break;
                // Toggle manual position mode.
                case R.id.buttonManualPosition:
                    presenter.toggleManualMode();
                    break;
                case R.id.imageViewAssemblyLine:
                    presenter.showAssembly();
                    break;
                case R.id.imageViewEditSOP:
                    presenter.editSop();
                    break;
                case R.id.imageViewNewAlert:
                    presenter.showLeakPosition();
                    break;
                case R.id.imageViewFixLayer:
                    presenter.refreshLayers();
                    break;
                case R.id.imageViewDistanceMeasurement:
                    presenter.toggleMeasurement();
                    break;
                case R.id.imageViewBleScanner:
                    // The BLE scan is started before the scanner screen is shown.
                    final MainScreenController mainScreenController = AppGlobals.getInstance().getActivity();
                    mainScreenController.startBleScan();
                    mainScreenController.showBleScanner();
                    break;
                case R.id.imageViewSearch:
                    presenter.setSearchType(SearchFragment.SearchType.ADDRESS);
                    break;
                case R.id.imageViewSearchSensor:
                    presenter.setSearchType(SearchFragment.SearchType.SENSOR_ID);
                    break;
                case R.id.buttonLayersManager:
                    presenter.showLayersManager();
                    break;
                default:
                    break;
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Returns the presenter object.
     */
    @Override
    public Object getCurrentItem() {
        return presenter;
    }

    /**
     * Returns 0 once the dialog is built and shown, not the user's answer; the answer is handled
     * in the positive button listener.
     */
    @Override
    public int showExitDialog() {
        int nErrno = 0;
        try {
            String appName = getString(R.string.app_name);
            new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.close_app_alert_title, appName))
                .setMessage(R.string.close_app_alert_msg)
                .setNegativeButton(R.string.selection_no, null)
                .setPositiveButton(R.string.selection_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try {
                            // The activity finishes only when exitApp() returns non-zero;
                            // "No" just closes the dialog.
                            if (presenter.exitApp() != 0) {
                                getActivity().finish();
                            }
                        }
                        catch (Throwable e) {
                            AppGlobals.logError(e);
                        }
                    }
                }).show();
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
            nErrno = 39;
        }
        finally
        {
            return nErrno;
        }
    }

    /**
     * Returns 39 when the map is not built or showAllMarkers throws.
     */
    @Override
    public int showAllMarkers() {
        int nErrno = 0;
        try {
            map.showAllMarkers();
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
            nErrno = 39;
        }
        return nErrno;
    }

    /**
     * Returns the same list reference stored by setProjects, or null before it is called.
     */
    @Override
    public List<Envelope> getProjects() {
        List<Envelope> result = null;
        try {
            result = projects;
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return result;
    }

    /**
     * Returns true once the text is set; returns false if versionText is missing or setting the
     * text throws.
     */
    @Override
    public boolean showVersion(String title) {
        boolean applied = false;
        try {
            versionText.setText(title);
            applied = true;
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return applied;
    }

    /**
     * When the map exists, its clearSelection result is taken first, and only if that is true does
     * the presenter's onBackPressed decide. Without a map the presenter always decides. If
     * anything throws, the initial true is returned.
     */
    @Override
    public boolean handleBack() {
        boolean shouldBeHandledBySuper = true;
        try {
            if (map != null) {
                shouldBeHandledBySuper = map.clearSelection();
            }
            if (shouldBeHandledBySuper) {
                shouldBeHandledBySuper = presenter.onBackPressed();
            }
        }
        catch (Throwable e) {
            AppGlobals.logError(e);
        }
        return shouldBeHandledBySuper;
    }

}
