/*
 * Puts map items, pipe segments and the user's location onto a native map view, and leaves every
 * native operation to abstract methods that a subclass supplies. The initialize method must run
 * first: it creates and attaches the view, creates the three registries, stores the listener and
 * then calls initMap. Item markers are recorded twice, once from marker to item and once from
 * group to item to marker, and every add and remove keeps the two in step. Native click, drag and
 * info-window callbacks go through selectMarker, which tracks the single selected marker and the
 * temporary pipe label, and then forward to the MapEventListener. Most methods catch any Throwable
 * and log it through AppGlobals.logError instead of throwing it on.
 */
package com.prilavan.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.ProjectHost;
import com.prilavan.globals.enums.DiameterUnit;
import com.prilavan.leak.LeakType;

import app.leak.model.Pipe;
import app.sample.GeoPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Abstract class which implements MapProvider interface on top of a native map library.
 *
 * @param <TMap> native map class
 * @param <TMapView> native map view class
 * @param <TMarker> native marker class
 * @param <TMarkerOptions> native marker options class
 * @param <TCircle> native circle class
 * @param <TCircleOption> native circle options class
 * @param <TPolyline> native polyline class
 * @param <TPolylineOptions> native polyline options class
 * @param <TLatLng> native position class
 * @param <TBitmapDescriptor> native marker icon class
 */
public abstract class AbstractMapProvider<TMap, TMapView extends View, TMarker, TMarkerOptions, TCircle, TCircleOption, TPolyline, TPolylineOptions, TLatLng, TBitmapDescriptor> implements MapProvider {

    public enum MarkerColor {
        HUE_YELLOW
    }

    /**
     * Set by initialize; the drag, info-window and map-click callbacks skip forwarding while it is
     * null.
     */
    protected MapEventListener listener;
    /**
     * Marker whose item last received onSelect; selectMarker and clearSelectedMarker read it to
     * send the matching onDeselect and to close its info window.
     */
    private TMarker selectedMarker = null;
    /**
     * Registry from native marker to its item; it must describe the same markers as itemsByGroup.
     * Null until initialize.
     */
    protected Map<TMarker, MapItem> itemsByMarker = null;
    /**
     * Per group, each item's marker; lookups by item use MapItem.equals, which compares group and
     * position, so two items at the same position in one group share one entry.
     */
    protected Map<LeakType, Map<MapItem, TMarker>> itemsByGroup = null;
    /**
     * Each drawn pipe segment by its native polyline; addPolyline fills it and polyline clicks
     * look pipes up in it.
     */
    protected Map<TPolyline, Pipe> pipeSegmentsByLine = null;
    protected TMap map = null;
    /**
     * Neither marker is entered in the item registries, so item lookups for them give null;
     * pipeInfoMarker holds at most one pipe label at a time.
     */
    protected TMarker locationMarker,  pipeInfoMarker;
    /**
     * Circle drawn around the location marker, with the GPS accuracy as its radius.
     */
    private TCircle accuracyCircle;
    protected TMapView mapView;

    /**
     * Maps a pipe material code to a localized name: codes 1 to 14 each pick a string resource (1
     * and 5 both give metal) and any other code gives unknown_pipe, so for example 7 resolves
     * R.string.CI. Returns an empty string when no activity is available or the lookup throws.
     */
    private String getMaterialName(int nMaterial) {
        String s = "";
        try {
            Context context = AppGlobals.getInstance().getActivity();
            if (context != null) {
                int nId = R.string.metal;
                switch (nMaterial) {
                case 1:
                    nId = R.string.metal;
                    break;
                case 2:
                    nId = R.string.pvc;
                    break;
                case 3:
                    nId = R.string.AC;
                    break;
                case 4:
                    nId = R.string.PE;
                    break;
                case 5:
                    nId = R.string.metal;
                    break;
                case 6:
                    nId = R.string.concrete;
                    break;
                case 7:
                    nId = R.string.CI;
                    break;
                case 8:
                    nId = R.string.brass;
                    break;
                case 9:
                    nId = R.string.wood;
                    break;
                case 10:
                    nId = R.string.wall;
                    break;
                case 11:
                    nId = R.string.DI;
                    break;
                case 12:
                    nId = R.string.copper;
                    break;
                case 13:
                    nId = R.string.lead;
                    break;
                case 14:
                    nId = R.string.mdpe;
                    break;
                default:
                    nId = R.string.unknown_pipe;
                }

                s = context.getString(nId);
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
        return s;
    }

    /**
     * Finds an item's marker through its group map, because itemsByMarker is keyed by marker;
     * gives null when the group holds no entry for the item or when the lookup throws, for example
     * before initialize.
     */
    @SuppressWarnings("unchecked")
    private TMarker getMarker(MapItem mapItem) {
        Object marker = null;
        try {
            Map<MapItem, TMarker> group = itemsByGroup.get(mapItem.getGroup());
            if (group != null) {
                marker = group.get(mapItem);
            }
        } catch (Throwable t) {
            // error
            AppGlobals.logError(t);
        }

        return (TMarker) marker;
    }


    public AbstractMapProvider() {
        super();
    }

    /**
     * Creates a new circle with the given parameters.
     *
     * @param position center of circle
     * @param nRadiusMeters radius of circle in meters
     * @param nColor color resource id
     */
    private TCircle createCircle(GeoPoint position, float nRadiusMeters, int nColor) {
        // Each options setter returns the options to use next, so the result is reassigned at
        // every step.
        TCircleOption circleOptions = createCircleOptions();
        TLatLng center = toNativeLatLng(position);
        circleOptions = setCircleOptionsCenter(center, circleOptions);
        circleOptions = setCircleOptionsRadius(nRadiusMeters, circleOptions);
        // nColor arrives as a color resource id and is resolved against the current activity to an
        // ARGB value before it reaches the native options.
        Context context = AppGlobals.getInstance().getActivity();
        nColor  = ContextCompat.getColor(context, nColor);
        circleOptions = setCircleColor(nColor, circleOptions);
        return addCircle(map, circleOptions);
    }

    /**
     * Returns true when nothing was selected, and false when it had to close a selected marker's
     * info window and deselect it; onMapClick uses this to tell a click that only dismisses a
     * window from a real map click. A throw is logged and leaves the result true.
     */
    @SuppressWarnings("unchecked")
    private boolean clearSelectedMarker() {
        boolean bCleared = true;
        try {
            if (selectedMarker != null) {
                hideInfoWindow(selectedMarker);
                selectMarker(null);
                bCleared = false;
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
        return bCleared;
    }

    /**
     * Returns the points of the given polyline.
     * 
     * @param tPolyline
     * @return polyline points
     */
    protected abstract Collection<TLatLng> getPolylinePoints(TPolyline tPolyline);

    /**
     * Returns the points of the given pipe polyline.
     * 
     * @param tPolyLine
     * @return pipes points
     */
    private Collection<GeoPoint> getPipePoints(TPolyline tPolyLine) {
        // Converts every native vertex of the polyline back to a GeoPoint, in the order the native
        // collection yields them.
        Collection<GeoPoint> points = new ArrayList<GeoPoint>();

        Collection<TLatLng> tPoints = getPolylinePoints(tPolyLine);
        Iterator<TLatLng> iterator = tPoints.iterator();
        while (iterator.hasNext()) {
            points.add(fromNativeLatLng(iterator.next()));
        }

        return points;
    }

    /**
     * Show selected pipe info.
     * 
     * @param tPipeLine
     */
    @SuppressWarnings("unchecked")
    private void showPipeInfo(TPolyline tPipeLine) {
        try {

            // Deselecting first sends onDeselect to the selected item and deletes any earlier pipe
            // label, so only one label exists at a time; this happens even when tPipeLine is null.
            selectMarker(null);

            if (tPipeLine == null) {
                return;
            }

            // find pipe
            Pipe pipe = pipeSegmentsByLine.get(tPipeLine);
            // A polyline that addPolyline did not register is only logged.
            if (pipe == null) {
                AppGlobals.log("Unknown Pipe click");
                return;
            }

            // Set pipe text info
            DiameterUnit eUnit = AppGlobals.getInstance().getLogger().getDiameterUnit();
            // The text is the material name and the diameter in the logger's current diameter
            // unit, separated by a space.
            String sInfo = String.format("%s %s", getMaterialName(pipe.m_nMaterial), eUnit.getValueInUnits(pipe.getDiameterInch()));

            Collection<GeoPoint> pipePoints = getPipePoints(tPipeLine);

            // set marker at the center of polyline (may be some centroid)
            // of the polyline

            // get average coordinates of polyline points
            double dAvgLat = 0;
            double dAvgLng = 0;
            for (GeoPoint geoPoint : pipePoints) {
                dAvgLat += geoPoint.m_nLatitude;
                dAvgLng += geoPoint.m_nLongitude;
            }

            // The label sits at the mean of the vertices: for points at lat 10, lng 20 and lat 12,
            // lng 24 it lands at lat 11, lng 22.
            dAvgLat /= pipePoints.size();
            dAvgLng /= pipePoints.size();


            TMarkerOptions markerOptions = createMarkerOptions();
            TLatLng tPosition = toNativeLatLng(new GeoPoint(dAvgLng, dAvgLat));
            markerOptions = setMarkerLatLng(tPosition, markerOptions);
            // The label marker is created hidden and, below, gets a 1×1 fully transparent icon;
            // its title carries sInfo before showInfoWindow is called on it.
            markerOptions = setMarkerVisible(false, markerOptions);
            markerOptions = setMarkerTitle(sInfo, markerOptions);
            markerOptions = setMarkerAnchor(0.5f, 0.5f, markerOptions);

            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bitmap.setPixel(0 , 0 , Color.argb(0, 255, 255, 255));
            TBitmapDescriptor nIcon = createIconFromBitmap(bitmap);
            markerOptions = setMarkerIcon(nIcon, markerOptions);

            // Kept in pipeInfoMarker so that the next selectMarker call deletes it.
            pipeInfoMarker = addMarker(map, markerOptions);
            showInfoWindow(pipeInfoMarker);

        } catch (Throwable t) {
            // error
            AppGlobals.logError(t);
        }
    }

    /**
     * Moves the selection: the previously selected item gets onDeselect, the new marker's item
     * gets onSelect if it is registered, and any pipe label is deleted. Passing null clears the
     * selection.
     */
    @SuppressWarnings("unchecked")
    private void selectMarker(TMarker marker) {
        try {
            if (selectedMarker != null) {
                MapItem selectedItem = itemsByMarker.get(selectedMarker);
                if (selectedItem != null) {
                    selectedItem.onDeselect(this);
                }
            }

            selectedMarker = marker;
            // HashMap.get(null) returns null, so deselecting triggers no onSelect.
            MapItem mapItem = itemsByMarker.get(marker);
            if (mapItem != null) {
                mapItem.onSelect(this);
            }

            // Every selection change, deselection included, removes the pipe label that
            // showPipeInfo created.
            if (pipeInfoMarker != null) {
                deleteMarker(pipeInfoMarker);
                pipeInfoMarker = null;
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @Override
    public int initialize(FrameLayout layout, MapEventListener markerListener) {
        // Returns 0 on success and 39 if any step throws.
        int nRes = 0;
        try {
            mapView = createMapView(layout.getContext());
            // The view is attached before initMap runs, and the registries and listener are
            // created before it too, so they are ready once the map is set up.
            layout.addView(mapView);

            itemsByMarker = new HashMap<TMarker, MapItem>();
            itemsByGroup = new HashMap<LeakType, Map<MapItem, TMarker>>();
            pipeSegmentsByLine = new HashMap<TPolyline, Pipe>();

            listener = markerListener;

            initMap(layout.getContext());
        } catch (Throwable t) {
            nRes = 39;
            AppGlobals.logError(t);
        }

        return nRes;
    }

    @Override
    public <T> Object addItem(MapItem<T> mapItem, boolean bDraggable) {

        Object marker = null;
        try {
            // The duplicate check scans the registry values with MapItem.equals, so an item equal
            // in group and position to one already shown is not added and null is returned.
            if (!itemsByMarker.containsValue(mapItem)) {

                int nIcon = mapItem.getIconResId();
                Bitmap icon = mapItem.getIcon();
                // getPoint projects the item's position through the logger's toMapCoordinates.
                TLatLng tPosition = toNativeLatLng(mapItem.getPoint());

                TMarkerOptions markerOptions = createMarkerOptions();
                setMarkerLatLng(tPosition, markerOptions);

                // A positive icon resource id takes precedence over the item's bitmap; if neither
                // is given, no icon setter is called.
                if (nIcon > 0) {
                    TBitmapDescriptor bitmapDescriptor = createIcon(nIcon);
                    setMarkerIcon(bitmapDescriptor, markerOptions);
                } else if (icon != null) {
                    TBitmapDescriptor bitmapDescriptor = createIconFromBitmap(icon);
                    setMarkerIcon(bitmapDescriptor, markerOptions);
                }

                setMarkerTitle(mapItem.getTitle(), markerOptions);
                setMarkerAnchor(mapItem.getAnchorU(), mapItem.getAnchorV(), markerOptions);
                setMarkerZIndex(mapItem.getZIndex(), markerOptions);
                setMarkerDraggable(bDraggable, markerOptions);

                marker = addMarker(map, markerOptions);
                // The marker goes into both registries; removeItem and clearGroups rely on them
                // agreeing.
                itemsByMarker.put((TMarker) marker, mapItem);

                // A group's inner map is created when its first item arrives.
                Map<MapItem, TMarker> groupItems = itemsByGroup.get(mapItem.getGroup());
                if (groupItems == null) {
                    groupItems = new HashMap<MapItem, TMarker>();
                    groupItems.put(mapItem, (TMarker) marker);
                    itemsByGroup.put(mapItem.getGroup(), groupItems);
                } else {
                    groupItems.put(mapItem, (TMarker) marker);
                }

            }
        } catch (Throwable t) {
            // error
            AppGlobals.logError(t);
        }

        // Returns the native marker, or null when the item was already present or a step threw.
        return marker;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Collection<MapItem<T>> getItems(LeakType... groups) {
        // Gathers the items of each given group into a new list: unknown groups add nothing, no
        // groups give an empty list, and a group named twice adds its items twice.
        Collection items = null;

        try {
            items = new ArrayList<MapItem<T>>();
            Map<MapItem, TMarker> mapItems;
            for (LeakType group : groups) {
                mapItems = itemsByGroup.get(group);
                if (mapItems != null) {
                    items.addAll(mapItems.keySet());
                }
            }

        } catch (Throwable t) {
            AppGlobals.logError(t);
        }

        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Lifecycle calls are forwarded only once initialize has created the view; onStart,
            // onPause, onResume and onLowMemory follow the same rule.
            if (mapView != null) {
                onCreateMapView(mapView, savedInstanceState);
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @Override
    public void setLocation(GeoPoint position, boolean bDraggable) {
        try {
            // Does nothing until a subclass has set map.
            if (hasMap()) {
                if (locationMarker == null) {
                    TMarkerOptions markerOptions = createMarkerOptions();
                    TLatLng tPosition = toNativeLatLng(position);
                    markerOptions = setMarkerLatLng(tPosition, markerOptions);
                    // Visibility and dragging follow bDraggable only when the marker is first
                    // created. Later calls ignore it.
                    markerOptions = setMarkerVisible(bDraggable, markerOptions);
                    markerOptions = setMarkerDraggable(bDraggable, markerOptions);
                    locationMarker = addMarker(map, markerOptions);

                    // The camera jumps to the position at zoom 19 only when the location marker is
                    // first created; later updates move just the marker.
                    moveCamera(position, 19);
                } else {
                    setMarkerPosition(locationMarker, position);
                }

                if (accuracyCircle == null) {

                    // The accuracy circle is likewise created once, with m_nGPSAccuracy as its
                    // radius in meters and the blue color resource, and is then re-centered and
                    // resized on each update.
                    accuracyCircle = createCircle(position, position.m_nGPSAccuracy, R.color.blue);
                } else {
                    setCircleCenter(accuracyCircle, position);
                    setCircleRadius(accuracyCircle, position.m_nGPSAccuracy);
                }
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @Override
    public void removePipe(Pipe pipe) {
        try {
            // Before initialize the registry is null and nothing happens.
            if (pipeSegmentsByLine != null) {
                // Matches by the four endpoint coordinates rather than by identity, so every
                // registered segment with the same endpoints is removed from the map and from the
                // registry; removal goes through the iterator so that the scan can continue.
                Iterator<Entry<TPolyline, Pipe>> setPipes = pipeSegmentsByLine.entrySet().iterator();
                while (setPipes.hasNext()) {
                    Entry<TPolyline, Pipe> pipeEntry = setPipes.next();
                    Pipe currPipe = pipeEntry.getValue();

                    if ((currPipe.m_nX1 == pipe.m_nX1) && (currPipe.m_nX2 == pipe.m_nX2) && (currPipe.m_nY1 == pipe.m_nY1) && (currPipe.m_nY2 == pipe.m_nY2)) {
                        removePolyline(pipeEntry.getKey());
                        setPipes.remove();
                    }
                }
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @Override
    public void addPolyline(Pipe pipe, String sColor, double nWidth, boolean bVisible) {
        try {
            // add polyline
            ProjectHost logger = AppGlobals.getInstance().getLogger();
            // Endpoints pass through the logger's toMapCoordinates, as item positions do in
            // MapItem.getPoint.
            GeoPoint geoPoint1 = logger.toMapCoordinates(new GeoPoint(pipe.m_nX1, pipe.m_nY1));
            GeoPoint geoPoint2 = logger.toMapCoordinates(new GeoPoint(pipe.m_nX2, pipe.m_nY2));

            TLatLng tPoint1 = toNativeLatLng(geoPoint1);
            TLatLng tPoint2 = toNativeLatLng(geoPoint2);

            TPolylineOptions polyLineOptions = createPolylineOptions();
            // sColor is parsed by Color.parseColor, for example "#FF0000"; a string it cannot
            // parse throws, and the pipe is then neither drawn nor registered.
            int nColor = Color.parseColor(sColor);

            polyLineOptions = setPolylineColor(nColor, polyLineOptions);

            polyLineOptions = setPolylineWidth((float) nWidth, polyLineOptions);
            // Each segment is a two-point polyline from the pipe's first endpoint to its second.
            addPolylinePoint(polyLineOptions, tPoint1);
            addPolylinePoint(polyLineOptions, tPoint2);

            TPolyline polyline = addNativePolyline(map, polyLineOptions);

            // Visibility is applied to the created polyline rather than to the options.
            setPolylineVisible(polyline, bVisible);

            // Registering the segment lets onPolylineClick find the pipe, and lets removePipe,
            // clearPolylines and setPolylinesVisible reach the line.
            pipeSegmentsByLine.put(polyline, pipe);

        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @Override
    public void setSampleVisible(boolean bVisible) {
        // Only markers of the SAMPLE group are shown or hidden, and each is found through
        // getMarker.
        if (itemsByMarker != null) {
            for (MapItem item : getItems(LeakType.SAMPLE)) {
                TMarker marker = getMarker(item);
                setMarkerVisibility(marker, bVisible);
            }
        }

    }

    @Override
    public <T> boolean containsItem(MapItem<T> mapItem) {
        boolean bContains = false;
        try {
            // Uses MapItem.equals, so any registered item with the same group and position counts.
            bContains = itemsByMarker.containsValue(mapItem);
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }

        return bContains;
    }

    @Override
    public <T> void removeItem(MapItem<T> mapItem) {
        if (mapItem != null) {
            try {
                // The item is found by equals in its group map, so the stored marker of an equal
                // item is the one that gets deleted.
                LeakType group = mapItem.getGroup();
                Map<MapItem, TMarker> groupItems = itemsByGroup.get(group);
                if (groupItems != null) {
                    TMarker marker = groupItems.get(mapItem);
                    // The native marker is deleted first and then dropped from both registries;
                    // the item gets onDeselect whether or not it was selected.
                    deleteMarker(marker);
                    groupItems.remove(mapItem);
                    // drop the group once it holds no items
                    if (groupItems.size() == 0) {
                        itemsByGroup.remove(group);
                    }
                    itemsByMarker.remove(marker);
                    mapItem.onDeselect(this);
                }
            } catch (Throwable t) {
                AppGlobals.logError(t);
            }
        }
    }

    @Override
    public void setPolylinesVisible(boolean bVisible) {
        // Applies the visibility to every registered pipe segment; nothing happens before
        // initialize.
        Map<TPolyline, Pipe> lines = pipeSegmentsByLine;
        if (lines != null) {
            for (TPolyline line : lines.keySet()) {
                setPolylineVisible(line, bVisible);
            }
        }
    }

    /**
     * Returns null for every marker; item views come from getInfoWindow.
     */
    public View getInfoContents(TMarker marker) {
        return null;
    }

    @SuppressWarnings("unchecked")
    public View getInfoWindow(TMarker marker) {
        // Builds the view from the marker's item; markers without an item, such as the location
        // marker and the pipe label, get null.
        View view = null;

        try {
            Context context = mapView.getContext();
            if (context != null) {
                MapItem mapItem = itemsByMarker.get(marker);

                if (mapItem != null) {
                    view = mapItem.createView(context);
                }
            }
        } catch (Throwable t) {
            // error
            AppGlobals.logError(t);
        }
        return view;
    }

    public void onMarkerDragStart(TMarker marker) {
        try {
            // A drag of the location marker clears the position until the drag reports the new one.
            if ((listener != null) && (marker.equals(locationMarker))) {
                listener.onLocationDragStart();
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @SuppressWarnings("unchecked")
    public boolean onMarkerClick(TMarker marker) {
        boolean bConsumed;
        try {
            // mapItem is null for markers missing from the registry, such as the location marker
            // or a pipe label, and the listener still receives the call. Any throw, including one
            // from the listener, is logged and reports the click as not consumed.
            MapItem mapItem = itemsByMarker.get(marker);

            // Selecting before notifying means the item's onSelect has run and any pipe label is
            // gone by the time the listener sees the click.
            selectMarker(marker);

            bConsumed = listener.onMarkerClick(mapItem);
        } catch (Throwable t) {
            AppGlobals.logError(t);
            bConsumed = false;
        }

        return bConsumed;
    }

    @SuppressWarnings("unchecked")
    public void onInfoWindowClosed(TMarker marker) {
        try {
            // Only closing the location marker's window is passed on, as a drag start.
            if ((listener != null) && (marker.equals(locationMarker))) {
                listener.onLocationDragStart();
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }

    }

    @SuppressWarnings("unchecked")
    public void onInfoWindowClick(TMarker marker) {
        try {
            // The listener gets null for the windows of markers that have no item.
            MapItem mapItem = itemsByMarker.get(marker);
            if (listener != null) {
                listener.onInfoWindowClick(mapItem);
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }

    }

    @SuppressWarnings("unchecked")
    public void onMapClick(TLatLng point) {
        try {

            // when some info window is opend and map is clicked at some random
            // position the info window needs to be closed
            if (clearSelectedMarker()) {
                if (listener != null) {
                    GeoPoint position = fromNativeLatLng(point);
                    listener.onMapClick(position);
                }
            }

            // Deselecting again also deletes a pipe label, which clearSelectedMarker leaves alone
            // because showPipeInfo never makes it the selected marker.
            selectMarker(null);

        } catch (Throwable t) {
            AppGlobals.logError(t);
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean clearSelection() {
        // Gives the same result as clearSelectedMarker: true when nothing was selected, false when
        // a selection was just cleared.
        boolean bCleared = true;
        try {
            bCleared = clearSelectedMarker();
        } catch (Throwable t) {
            AppGlobals.logError(t);

        }
        return bCleared;
    }

    @Override
    public void clearMarkers() {
        try {
            // Removes only the location marker and the accuracy circle; setting them to null makes
            // the next setLocation recreate both and move the camera again.
            if (locationMarker != null) {
                deleteMarker(locationMarker);
                locationMarker = null;
            }

            if (accuracyCircle != null) {
                removeCircle(accuracyCircle);

                accuracyCircle = null;
            }

        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @Override
    public void clearGroups(LeakType... groups) {
        try {
            // clear before removing object that may be selected
            selectMarker(null);

            Map<MapItem, TMarker> mapItems;
            TMarker marker;
            for (LeakType group : groups) {
                mapItems = itemsByGroup.get(group);
                if (mapItems != null) {
                    // Each marker is deleted and dropped from itemsByMarker, and the group's map
                    // is then emptied but its key stays in itemsByGroup, whereas removeItem drops
                    // empty groups. Items removed here get no onDeselect.
                    for (Map.Entry<MapItem, TMarker> entry : mapItems.entrySet()) {
                        marker = entry.getValue();
                        deleteMarker(marker);

                        itemsByMarker.remove(entry.getValue());
                    }

                    mapItems.clear();
                }
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @Override
    public void clearPolylines() {
        try {
            if (pipeSegmentsByLine != null) {
                // Removes every native line first and then empties the registry in one step, since
                // changing the HashMap while iterating its key set would throw
                // ConcurrentModificationException.
                for (TPolyline line : pipeSegmentsByLine.keySet()) {
                    removePolyline(line);
                }
                pipeSegmentsByLine.clear();
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @SuppressWarnings("unchecked")
    public void onMarkerDrag(TMarker marker) {
        try {
            // Only drags of the location marker are reported, with each move converted back from
            // the native position.
            if ((listener != null) && (marker.equals(locationMarker))) {
                // Getting the position from the marker
                GeoPoint position = fromNativeLatLng(getMarkerPosition(marker));
                listener.onLocationDrag(position);
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }

    }

    @Override
    public int showAllMarkers() {
        int nRes = 0;
        try {
            // Makes every registered item marker visible, including SAMPLE markers hidden by
            // setSampleVisible; the location marker and the pipe label are not in the registry and
            // stay as they are. Returns 0, or 39 if any step throws.
            Set<Entry<TMarker, MapItem>> items = itemsByMarker.entrySet();

            for (Entry<TMarker, MapItem> entry : items) {
                TMarker marker = entry.getKey();
                setMarkerVisibility(marker, true);
            }

        } catch (Throwable t) {
            nRes = 39;
            AppGlobals.logError(t);
        }
        return nRes;
    }

    /**
     * Native polyline clicks go straight to showPipeInfo, which replaces any earlier pipe label.
     */
    @SuppressWarnings("unchecked")
    public void onPolylineClick(TPolyline polyline) {
        showPipeInfo(polyline);
    }

    /**
     * This class never assigns map, so it becomes non-null only when a subclass sets it;
     * setLocation waits for that.
     */
    public boolean hasMap() {
        return (map != null);
    }

    @Override
    public void onPause() {
        try {
            if (mapView != null) {
                pauseMapView(mapView);
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }

    }

    @Override
    public void onResume() {
        try {
            if (mapView != null) {
                resumeMapView(mapView);
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @Override
    public void onLowMemory() {
        try {
            if (mapView != null) {
                lowMemoryMapView(mapView);
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    @Override
    public void onStart() {
        try {
            if (mapView != null) {
                startMapView(mapView);
            }
        } catch (Throwable t) {
            AppGlobals.logError(t);
        }
    }

    /**
     * Forwards onStart to the map view.
     * 
     * @param mapView
     */
    protected abstract void startMapView(TMapView mapView);

    /**
     * Creates the native map view.
     * 
     * @param context
     */
    protected abstract TMapView createMapView(Context context);

    /**
     * Forwards onCreate to the map view.
     * 
     * @param mapView view which displays map data.
     * @param savedInstanceState saved instance state, may be null.
     */
    protected abstract void onCreateMapView(TMapView mapView, Bundle savedInstanceState);

    /**
     * Forwards onPause to the map view.
     * 
     * @param mapView view which displays map data.
     */
    protected abstract void pauseMapView(TMapView mapView);

    /**
     * Forwards onResume to the map view.
     * 
     * @param mapView view which displays map data.
     */
    protected abstract void resumeMapView(TMapView mapView);

    /**
     * Forwards onLowMemory to the map view.
     * 
     * @param mapView view which displays map data.
     */
    protected abstract void lowMemoryMapView(TMapView mapView);

    /**
     * Initializes the map after its view was added to the layout.
     * 
     * @param context
     */
    protected abstract void initMap(Context context);

    protected abstract TMarker addMarker(TMap map, TMarkerOptions markerOptions);

    protected abstract TCircleOption createCircleOptions();

    protected abstract TMarkerOptions setMarkerZIndex(float fZIndex, TMarkerOptions markerOptions);

    protected abstract TMarkerOptions setMarkerAnchor(float x, float y, TMarkerOptions markerOptions);

    /**
     * Sets whether the marker is draggable or not.
     * 
     * @param bDraggable
     * @param markerOptions
     */
    protected abstract TMarkerOptions setMarkerDraggable(boolean bDraggable, TMarkerOptions markerOptions);

    /**
     * Sets the title text of the marker.
     * 
     * @param sSnippet
     * @param markerOptions old TMarkerOptions
     */
    protected abstract TMarkerOptions setMarkerTitle(String sSnippet, TMarkerOptions markerOptions);

    protected abstract TMarkerOptions setMarkerVisible(boolean bVisible, TMarkerOptions markerOptions);

    /**
     * Sets the position of the marker.
     * 
     * @param tPosition new Position of the marker
     * @param markerOptions old TMarkerOptions
     */
    protected abstract TMarkerOptions setMarkerLatLng(TLatLng tPosition, TMarkerOptions markerOptions);

    /**
     * Sets the icon of the marker.
     * 
     * @param nIcon replaced icon
     * @param markerOptions old TMarkerOptions
     */
    protected abstract TMarkerOptions setMarkerIcon(TBitmapDescriptor nIcon, TMarkerOptions markerOptions);

    protected abstract TBitmapDescriptor createIcon(int nIcon);

    protected abstract TBitmapDescriptor createIconFromBitmap(Bitmap bitmap);

    protected abstract TMarkerOptions createMarkerOptions();

    protected abstract void showInfoWindow(TMarker marker);

    /**
     * Closes the marker's info window; the marker stays.
     * 
     * @param marker
     */
    protected abstract void hideInfoWindow(TMarker marker);

    /**
     * Shows or hides the given marker.
     * 
     * @param bVisible
     */
    protected abstract void setMarkerVisibility(TMarker tMarker, boolean bVisible);

    protected abstract TLatLng getMarkerPosition(TMarker marker);

    /**
     * Adds a point to the polyline options.
     * 
     * @param polyline polyline options to change
     * @param tPoint point to add
     */
    protected abstract void addPolylinePoint(TPolylineOptions polyline, TLatLng tPoint);

    /**
     * Sets the center of the circle options.
     * @param bounds
     */
    protected abstract TCircleOption setCircleOptionsCenter(TLatLng bounds, TCircleOption circleOptions);

    /**
     * Sets the color of the circle options.
     */
    protected abstract TCircleOption setCircleColor(int colorWithoutAlpha, TCircleOption circleOptions);

    /**
     * Sets the width of the polyline.
     * 
     * @param width
     */
    protected abstract TPolylineOptions setPolylineWidth(float width, TPolylineOptions polylineOptions);

    /**
     * Sets the radius of the circle options, in meters.
     * @param radius
     */
    protected abstract TCircleOption setCircleOptionsRadius(float radius, TCircleOption circleOptions);

    protected abstract void setCircleCenter(TCircle circle, GeoPoint geoPoint);

    protected abstract void setCircleRadius(TCircle circle, float fVal);

    protected abstract void removeCircle(TCircle circle);

    protected abstract void setMarkerPosition(TMarker locationMarker, GeoPoint position);

    protected abstract TPolylineOptions setPolylineColor(int colorWithoutAlpha, TPolylineOptions polylineOptions);

    protected abstract TPolyline addNativePolyline(TMap map, TPolylineOptions polylineOptions);

    /**
     * Set Visible.
     * @param tPolyLine
     * @param bVisible
     */
    protected abstract void setPolylineVisible(TPolyline tPolyLine, boolean bVisible);

    protected abstract void deleteMarker(TMarker tMarker);

    /**
     * Remove polyline
     * @param tPolyLine
     */
    protected abstract void removePolyline(TPolyline tPolyLine);

    protected abstract GeoPoint fromNativeLatLng(TLatLng tPosition);

    /**
     * Every position that passes between this class and the native map goes through this method or
     * fromNativeLatLng.
     */
    protected abstract TLatLng toNativeLatLng(GeoPoint geoPoint);

    protected abstract TCircle addCircle(TMap map, TCircleOption circleOptions);

    protected abstract TPolylineOptions createPolylineOptions();
}
