/*
 * Holds the editing state for one SopPoint, or for a new point when sop is null, and drives an
 * EditSopView. It also places, moves and removes a temporary SopMarker on the main screen, reached
 * through AppGlobals. The fragment calls bindSop on resume to push stored values and syncView
 * through count to cache the chosen type and set control visibility; saveSop, onBack or
 * dismissMarker finish the edit. Address lookup and saving use the marker's position when a marker
 * exists, otherwise the point's stored coordinates. Each public method apart from the constructor
 * catches and logs any Throwable.
 */
package com.prilavan.editsop;

import android.graphics.Point;

import app.sample.GeoPoint;
import app.leak.model.SopPoint;
import app.options.OptionItem;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.MainScreenController;
import com.prilavan.globals.ProjectHost;
import com.prilavan.leak.LeakType;
import com.prilavan.leak.infowindow.SopMarker;

import java.util.List;

public class EditSopPresenter {
    private EditSopView view;
    /**
     * The temporary marker placed from the sight button. It is null until placeSightMarker runs
     * and is reset to null when removed from the map.
     */
    private SopMarker marker=null;
    /**
     * When true, onBack opens the save dialog instead of closing.
     */
    private boolean hasChanges = false;
    /**
     * Toggled by the change-position button; for an existing point it decides whether syncView
     * shows the sight.
     */
    private boolean sightActive = false;
    private SopPoint sop;
    /**
     * The type chosen in the spinner, cached by syncView and used by saveSop. It stays null until
     * syncView has seen a selection.
     */
    private OptionItem selectedSop;

    public EditSopPresenter(EditSopView view, SopPoint sop) {
        this.view = view;
        this.sop=sop;
    }

    /**
     * A placed marker takes precedence over the stored coordinates, so a moved point saves its new
     * position. A new point with no marker yields null. The GeoPoint constructor here receives
     * longitude before latitude.
     */
    private GeoPoint currentLocation() {
        GeoPoint geo = null;
        if (marker != null) {
            geo = marker.getPosition();
        } else {
            if (sop != null) {
                geo = new GeoPoint(sop.m_nLongitude, sop.m_nLatitude);
            }
        }
        return geo;
    }

    public void requestAddress() {
        try {
            GeoPoint geo = currentLocation();
            if (geo == null) {
                AppGlobals.getInstance().getActivity().showToast(R.string.no_location_has_pinned);
            } else {
                // Passes the chosen location to the ProjectHost obtained from AppGlobals for the
                // address lookup.
                AppGlobals.getInstance().getLogger().fetchAddress(geo);
            }
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    public void placeSightMarker(Point location, OptionItem selectedSopType, OptionItem selectedState) {
        try {
            // The current marker is passed in, null on the first placement, and the returned
            // marker replaces it.
            marker = (SopMarker) AppGlobals.getInstance().getActivity().calculatePosition(marker, LeakType.TEMP_SOP, location, selectedSopType, selectedState);
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }


    public void saveSop(OptionItem selectedState, String address, String comment) {
        try {
            GeoPoint geo = currentLocation();
            if(geo==null){
                view.selectIndex(R.string.no_location_has_pinned,true,true);
                return;
            }
            ProjectHost host = AppGlobals.getInstance().getLogger();
            // A null sop means a new point. Its marker is removed here directly, so
            // closeEditSop(false) is not called on this path.
            if (sop == null) {
                MainScreenController activity = AppGlobals.getInstance().getActivity();
                host.addSop(geo, selectedSop, selectedState, address, comment);
                activity.removeMarker(marker);
                marker = null;
            } else {
                // Compares both coordinates exactly. A marker moved only east changes the
                // longitude, so hasAdjusted is true. Without a marker, the stored coordinates are
                // compared with themselves, giving false.
                boolean hasAdjusted = sop.m_nLatitude != geo.m_nLatitude ||
                        sop.m_nLongitude != geo.m_nLongitude;
                host.updateSop(sop.m_nID, geo,hasAdjusted, selectedSop, selectedState,
                        address, comment);

                dismissMarker(true);
            }
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    public void setAddress(String addres) {
        try {
            view.setAddress(addres);
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    public void dismissMarker(boolean clearMarker) {
        try {
            // Without a main screen controller, nothing is removed or closed. Otherwise the marker
            // is removed before the editor closes.
            MainScreenController controller = AppGlobals.getInstance().getActivity();
            if (controller != null) {
                if (marker != null) {
                    controller.removeMarker(marker);
                    marker = null;
                }
                controller.closeEditSop(false);
            }
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    public List<OptionItem> getSopTypes() {
        List<OptionItem> result = null;
        try {
            result = AppGlobals.getInstance().getLogger().getAppOptions().getSopTypes();
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
        return result;
    }

    public List<OptionItem> getSopStatuses() {
        List<OptionItem> result = null;
        try {
            result = AppGlobals.getInstance().getLogger().getAppOptions().getSopStatuses();
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
        return result;
    }

    /**
     * Returns false on both paths.
     */
    public boolean onBack() {
        try {
            if (hasChanges) {
                view.showSaveDialog(hasChanges);
            } else {
                dismissMarker(true);
            }
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
        return false;
    }

    public void bindSop() {
        try {
            if (sop != null) {
                // For an existing point, the sight starts hidden and the stored fields are pushed
                // into the view. A new point is left blank, and syncView later shows its sight.
                view.setSightVisible(false);
                view.setTitle(sop.m_nID);

                view.setAddress(sop.m_tStreetAddress);
                view.setComment(sop.m_tComment);
                view.setSelectedState(sop.m_nStateValue);
                view.setSopType(SopMarker.SopType.getTypeForCode(sop.m_nSOPtype));
            }
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    public void syncView() {
        try {
            OptionItem selected = view.getSelectedSopType();
            // Reference comparison: a different OptionItem instance counts as a change even if it
            // stands for the same option. On a change, the marker's label takes the new display
            // name.
            if (selected != selectedSop) {
                selectedSop = selected;
                if (marker != null) {
                    MainScreenController app = AppGlobals.getInstance().getActivity();
                    marker.getData().m_tAvizarName = selectedSop.getDisplayName();
                    app.updateMarker(marker);
                }
            }

            // Existing point: change-position is shown and the sight follows sightActive. New
            // point: change-position is hidden and the sight is shown. Setters run only where the
            // view differs.
            boolean shouldSightVisible = false;
            boolean shouldChangePositionVisible = true;
            if (sop != null) {
                shouldSightVisible = sightActive;
            }else{
                shouldChangePositionVisible=false;
                shouldSightVisible=true;
            }

            if (view.isSightVisible() != shouldSightVisible) {
                view.setSightVisible(shouldSightVisible);
            }
            if (view.isChangePositionVisible() != shouldChangePositionVisible) {
                view.setChangePositionVisible(shouldChangePositionVisible);
            }
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }

    }

    public void removeMarker() {
        try{
            if(marker!=null){
                MainScreenController app = AppGlobals.getInstance().getActivity();
                app.removeMarker(marker);
                marker=null;
            }
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }

    /**
     * Turning the sight on only sets the flag. Turning it off also removes the marker, so the
     * point falls back to its stored coordinates.
     */
    public void toggleSight() {
        try {
            sightActive = !sightActive;
            if (sightActive == false) {
                MainScreenController app = AppGlobals.getInstance().getActivity();
                app.removeMarker(marker);
                marker = null;
            }
        }catch (Throwable throwable){
            AppGlobals.logError(throwable);
        }
    }
}
