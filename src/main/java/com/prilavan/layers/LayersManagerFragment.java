/*
 * Shows a dialog with three filter containers, for alert states, sensor types and SOP types and
 * statuses, filled from the app options of the ProjectHost that
 * AppGlobals.getInstance().getLogger() returns, and a save button that writes their filters back
 * to that host. Views are looked up in onViewCreated, and onResume, which runs later, builds the
 * filter groups and wires the button from those fields. Every step catches Throwable and only logs
 * it, so a failure partway leaves the dialog open with whatever was set before it.
 */
package com.prilavan.layers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.options.OptionItem;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.ProjectHost;

import com.views.LayersManagerFiltersContainer;

import java.util.List;

public class LayersManagerFragment extends DialogFragment {
    /**
     * Set in onViewCreated, but its listener is attached only in onResume, so it does nothing
     * before the first resume.
     */
    private Button saveButton;
    /**
     * The three containers share one type; each gets its own FilterGroup in onResume and is read
     * back by the save handler.
     */
    private LayersManagerFiltersContainer alertsContainer;
    private LayersManagerFiltersContainer sensorsContainer;
    private LayersManagerFiltersContainer sopsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layers_manager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing id leaves its field null; the calls on it in onResume then throw and are
        // logged there.
        try {
            alertsContainer = view.findViewById(R.id.layersManagerLayerAlerts);
            sensorsContainer = view.findViewById(R.id.layersManagerLayerSensors);
            sopsContainer = view.findViewById(R.id.layersManagerLayerSOPs);
            // The pipes layer is looked up but not used yet.
            LayersManagerFiltersContainer pipesContainer = view.findViewById(R.id.layersManagerLayerPipes);
            saveButton = view.findViewById(R.id.layersManagerSaveButton);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            ProjectHost host = AppGlobals.getInstance().getLogger();
            List<OptionItem> alerts = host.getAppOptions().getAlertStates();
            List<OptionItem> sensors = host.getAppOptions().getAllTypes();
            List<OptionItem> sops = host.getAppOptions().getSopTypesAndStatuses();
            // toArray with a zero-length array returns a new array sized to the list, so an empty
            // option list gives an empty group rather than failing.
            OptionItem[] alertFilters = alerts.toArray(new OptionItem[0]);
            OptionItem[] sensorsFilters = sensors.toArray(new OptionItem[0]);
            OptionItem[] sopsFilters = sops.toArray(new OptionItem[0]);
            // Each group pairs a fixed name with the options of its container.
            LayersManagerFiltersContainer.FilterGroup alertsFilters = new LayersManagerFiltersContainer.FilterGroup("AlertState", alertFilters);
            LayersManagerFiltersContainer.FilterGroup filterSensorsGroup = new LayersManagerFiltersContainer.FilterGroup("Sensors", sensorsFilters);
            LayersManagerFiltersContainer.FilterGroup filterSopsGroup = new LayersManagerFiltersContainer.FilterGroup("Sops", sopsFilters);
            alertsContainer.setFilterGroup(alertsFilters);
            sensorsContainer.setFilterGroup(filterSensorsGroup);
            sopsContainer.setFilterGroup(filterSopsGroup);
            // A View holds one OnClickListener, so each resume replaces the previous save handler
            // instead of stacking another.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ProjectHost host = AppGlobals.getInstance().getLogger();
                        // dismiss() runs only after the filters are stored. If storing throws, dismiss is
                        // skipped and the error is only logged.
                        host.setFilters( alertsContainer.getFilters());
                        // The three containers' filters go to the host in separate setFilters
                        // calls, one after another; a throw in an earlier call skips the later
                        // ones.
                        host.setFilters( sensorsContainer.getFilters());
                        host.setFilters( sopsContainer.getFilters());
                        dismiss();
                    } catch (Throwable error) {
                        AppGlobals.logError(error);
                    }
                }
            });
        } catch (Throwable error) {
            AppGlobals.logError(error);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
