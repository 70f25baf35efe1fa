/*
 * Shows a two-tab settings dialog and writes each change straight to the shared settings object
 * from AppGlobals.getInstance().getLogger(), with map-type changes going to the main screen
 * controller. onViewCreated only looks the views up. onResume then loads the stored values into
 * the controls and only afterwards attaches this fragment as the listener for spinners, radio
 * group, buttons and seek bars. Spinner positions are turned into enum constants by ordinal. Seek
 * bar values are shown converted into the current distance unit and stored, cut down to a multiple
 * of ten, once the user lets go of the bar.
 */
package com.prilavan.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.MainScreenController;
import com.prilavan.globals.ProjectHost;
import com.prilavan.globals.enums.DiameterUnit;
import com.prilavan.globals.enums.DistanceUnit;
import com.prilavan.spinner.InstallationOption;
import com.prilavan.map.overlay.MapType;
import com.rentatro.location.CoordinateSystem;
import com.rentatro.location.LocationProviderType;

import java.util.Locale;

/**
 * Settings dialog with a general and an advanced tab.
 */
public class AdvancedSettingsFragment extends DialogFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Its position selects both the distance unit and the diameter unit, so both enums must list
     * their units in the same order.
     */
    private Spinner unitsSystemSpinner;
    /**
     * Its checked button id is turned into a MapType and back, with the main screen controller
     * holding the current value.
     */
    private RadioGroup mapTypeGroup;
    private Spinner installationModeSpinner;
    /**
     * Its state is written as a coordinate system: checked gives GCJ02 and unchecked gives WGS84.
     */
    private CheckBox fixChinaLocationCheckBox;
    private Spinner locationServiceSpinner;
    private Button closeButton;
    private LinearLayout generalLayout;
    /**
     * Only the tab that is not showing is clickable, so pressing the active tab again does
     * nothing.
     */
    private Button advancedTabButton, generalTabButton;
    /**
     * Progress holds the radius as stored by the settings object, and the text views beside the
     * bars show it converted into the chosen distance unit.
     */
    private SeekBar layerRadiusSeekBar, pipesRadiusSeekBar;
    private TextView layerRadiusText, pipesRadiusText;
    private Spinner timeSpinner;

    /**
     * If anything here throws, the error is logged and null is returned, so the dialog has no
     * content view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retView = null;

        try {
            // The no-title feature is requested before the layout is inflated, because a window
            // feature must be requested before content is added.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            retView = inflater.inflate(R.layout.dialog_advanced_settings, container, false);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }

        return retView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only looks views up here; values and listeners are applied in onResume.
        super.onViewCreated(view, savedInstanceState);

        unitsSystemSpinner = (Spinner)view.findViewById(R.id.spinnerUnitsSystem);
        timeSpinner = (Spinner) view.findViewById(R.id.spinnerTime);
        locationServiceSpinner = (Spinner)view.findViewById(R.id.settingsLocationServiceSpinner);
        mapTypeGroup = (RadioGroup)view.findViewById(R.id.mapTypeRadioGroup);
        installationModeSpinner = (Spinner)view.findViewById(R.id.settingsInstallationMode);
        fixChinaLocationCheckBox = (CheckBox)view.findViewById(R.id.checkBoxSettingsFixChinaLocation);
        closeButton = (Button)view.findViewById(R.id.buttonSettingsClose);
        generalTabButton = (Button)view.findViewById(R.id.buttonTabGeneralSetting);
        advancedTabButton = (Button)view.findViewById(R.id.buttonTabAdvancedSetting);
        generalLayout = (LinearLayout) view.findViewById(R.id.linearLayoutSettingsGeneral);
        LinearLayout serverAddressLayout = (LinearLayout) view.findViewById(R.id.layoutSettingsServerAddressArea);
        layerRadiusSeekBar = (SeekBar) view.findViewById(R.id.layerRadiusSeekBar);
        layerRadiusText = (TextView) view.findViewById(R.id.layerRadiusVal);
        pipesRadiusSeekBar = (SeekBar)view.findViewById(R.id.pipesRadiusSeekBar);
        pipesRadiusText = (TextView) view.findViewById(R.id.pipesRadiusVal);
        final Spinner serverAddressSpinner = (Spinner)view.findViewById(R.id.spinnerSettingsServerAddress);
        Button serverSetButton = (Button) view.findViewById(R.id.buttonSettingsSetServer);
    }

    @Override // RadioGroup.OnCheckedChangeListener
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        try {
            int nRadioId = group.getId();

            // checkedId is a radio button id. MapType.getTypeById maps it to a map type, and onResume
            // maps back with buttonId(), so the two must stay in step.
            if (nRadioId == R.id.mapTypeRadioGroup) {
                MainScreenController activity = AppGlobals.getInstance().getActivity();

                // With no activity registered, the map type change is dropped and nothing is
                // stored.
                if (activity != null)
                    activity.setMapType(MapType.getTypeById(checkedId));
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Handles the close button and the two tab buttons; the tab cases swap background,
     * clickability and visibility of the general content.
     */
    @Override // View.OnClickListener
    public void onClick(View view) {
        ProjectHost host = AppGlobals.getInstance().getLogger();
        MainScreenController activity = AppGlobals.getInstance().getActivity();

        try {
            int viewId = view.getId();
            switch (viewId) {
                case R.id.buttonSettingsClose:
                    dismissAllowingStateLoss();
                    break;
                case R.id.buttonTabGeneralSetting:
                    // The selected tab gets the clicked background and stops taking clicks until
                    // the other tab is chosen.
                    generalTabButton.setBackgroundResource(R.drawable.dbl_button_clicked_template);
                    generalTabButton.setClickable(false);
                    if (generalTabButton.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) generalTabButton.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        generalTabButton.requestLayout();
                    }
                    generalLayout.setVisibility(View.VISIBLE);

                    advancedTabButton.setBackgroundResource(R.drawable.dbl_sel_blue_button);
                    advancedTabButton.setClickable(true);
                    if (advancedTabButton.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) advancedTabButton.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        advancedTabButton.requestLayout();
                    }

                    break;
                case R.id.buttonTabAdvancedSetting:
                    generalTabButton.setBackgroundResource(R.drawable.dbl_sel_blue_button);
                    generalTabButton.setClickable(true);
                    if (generalTabButton.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) generalTabButton.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        generalTabButton.requestLayout();
                    }
                    // INVISIBLE: the general tab's content is hidden but still takes up
                    // its space in the layout.
                    generalLayout.setVisibility(View.INVISIBLE);

                    advancedTabButton.setBackgroundResource(R.drawable.dbl_button_clicked_template);
                    advancedTabButton.setClickable(false);
                    if (advancedTabButton.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) advancedTabButton.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        advancedTabButton.requestLayout();
                    }

                    break;
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Spinner positions are read as enum ordinals, matching the setSelection(...ordinal()) calls
     * in onResume.
     */
    @SuppressWarnings("ConstantConditions")
    @Override // OnItemSelectedListener
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ProjectHost host = AppGlobals.getInstance().getLogger();

        try {
            int viewId = parent.getId();

            switch (viewId) {
                case R.id.settingsInstallationMode:
                    // Indexes values() directly, so the spinner entries must follow the
                    // declaration order of InstallationOption.
                    InstallationOption option = InstallationOption.values()[position];
                    host.setInstallationOption(option);
                    break;

                case R.id.spinnerUnitsSystem:
                    // The same position feeds both enums, because the single units spinner
                    // controls distance and diameter together.
                    DiameterUnit diameterUnit = DiameterUnit.getDiameterUnitOfOrdinal(position);
                    DistanceUnit measureUnit = DistanceUnit.getMeasurementUnitOfOrdinal(position);
                    host.setMeasurementUnit(measureUnit);
                    host.setDiameterUnit(diameterUnit);
                    String strUnits = getString(measureUnit.m_nDistanceTitleResId);
                    // Both radius labels are rebuilt so they show the new unit right away, without
                    // waiting for a seek bar to move.
                    int nLayersRad = roundToTen(layerRadiusSeekBar.getProgress());
                    int nPipesRad = roundToTen(pipesRadiusSeekBar.getProgress());
                    String strArRadius = String.format(Locale.getDefault(),
                            "%.0f [%s]", measureUnit.getValueInUnits(nLayersRad), strUnits);
                    String strPipesRad = String.format(Locale.getDefault(),
                            "%.0f [%s]", measureUnit.getValueInUnits(nPipesRad), strUnits);
                    layerRadiusText.setText(strArRadius);
                    pipesRadiusText.setText(strPipesRad);
                    break;

                case R.id.spinnerTime:
                    // The time spinner position is stored as a plain int, and onResume selects it
                    // back with that same int.
                    host.setTimeType(position);
                    break;

                case R.id.settingsLocationServiceSpinner:
                    LocationProviderType locationServiceType = LocationProviderType.getByOrdinal(position);
                    host.setLocationProviderType(locationServiceType);
                    break;
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Only refreshes the label while the bar moves; the value itself is stored later in
     * onStopTrackingTouch.
     */
    @Override // SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        try {
            int nProgress;
            DistanceUnit measureUnit = AppGlobals.getInstance().getLogger().getMeasurementUnit();

            // Example: progress 47 rounds down to 40, which is below the floor, so both the label
            // value and the bar are set to 50.
            nProgress = roundToTen(progress);

            // Values below 50 are not allowed.
            if (nProgress < 50) {
                nProgress = 50;
                // Calling setProgress here fires this listener again with 50, which passes the
                // check and only redraws the label.
                seekBar.setProgress(50);
            }

            String strU = getString(measureUnit.m_nDistanceTitleResId);
            String str = String.format(Locale.getDefault(), "%.0f [%s]", measureUnit.getValueInUnits(nProgress), strU);

            switch (seekBar.getId()) {
                case R.id.layerRadiusSeekBar:
                    layerRadiusText.setText(str);
                    break;

                case R.id.pipesRadiusSeekBar:
                    pipesRadiusText.setText(str);
                    break;

                default:
                    break;
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    @Override // SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Stores the rounded radius only when the drag ends, so intermediate positions are never
     * written.
     */
    @Override // SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
        try {
            ProjectHost host = AppGlobals.getInstance().getLogger();

            switch (seekBar.getId()) {
                case R.id.layerRadiusSeekBar:
                    host.setAlertRadius(roundToTen(seekBar.getProgress()));
                    break;

                case R.id.pipesRadiusSeekBar:
                    host.setPipeRadius(roundToTen(seekBar.getProgress()));
                    break;

                default:
                    break;
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Integer division truncates, so 59 gives 50 and 60 stays 60; values from 0 to 9 give 0.
     */
    private int roundToTen(int value) {
        value /= 10;
        value *= 10;

        return value;
    }

    // Fills the controls with the stored settings and attaches the listeners.
    @Override
    public void onResume() {
        super.onResume();

        final ProjectHost projectHost = AppGlobals.getInstance().getLogger();
        MainScreenController activity = AppGlobals.getInstance().getActivity();

        try {
            int nArRadius = projectHost.getAlertRadius();
            int nPipesRadius = projectHost.getPipeRadius();
            int nTimeInterval = projectHost.getTimeType();
            InstallationOption installationOption = projectHost.getInstallationMode();
            DistanceUnit measureUnit = projectHost.getMeasurementUnit();
            DiameterUnit diameterUnit = projectHost.getDiameterUnit();
            // When no activity is registered, the radio group shows MapType.NORMAL.
            MapType mapType = activity != null ? activity.getCurrentPage() : MapType.NORMAL;
            LocationProviderType locationProvider = projectHost.getLocationProviderType();

            LocationServiceAdapter locationServiceAdapter = new LocationServiceAdapter(getActivity());
            locationServiceSpinner.setAdapter(locationServiceAdapter);
            // Works because the adapter lists LocationProviderType.values() in declaration order,
            // so position equals ordinal.
            locationServiceSpinner.setSelection(locationProvider.ordinal());

            mapTypeGroup.check(mapType.buttonId());
            // The units spinner is positioned from the diameter unit's ordinal, relying on the two
            // unit enums sharing one order.
            unitsSystemSpinner.setSelection(diameterUnit.ordinal());
            timeSpinner.setSelection(nTimeInterval);
            installationModeSpinner.setSelection(installationOption.ordinal());

            // Listeners are attached only after the stored values are loaded into the controls, so
            // the code that loads them does not itself call the handlers that write settings.
            mapTypeGroup.setOnCheckedChangeListener(this);
            locationServiceSpinner.setOnItemSelectedListener(this);
            closeButton.setOnClickListener(this);
            generalTabButton.setOnClickListener(this);
            advancedTabButton.setOnClickListener(this);
            unitsSystemSpinner.setOnItemSelectedListener(this);
            timeSpinner.setOnItemSelectedListener(this);
            installationModeSpinner.setOnItemSelectedListener(this);

            String strUnitsSystemShort = getString(measureUnit.m_nDistanceTitleResId);
            double dArRadInUnits = measureUnit.getValueInUnits(nArRadius);
            double dPipesRadInUnits = measureUnit.getValueInUnits(nPipesRadius);
            String strArRadius = String.format(Locale.getDefault(), "%.0f [%s]", dArRadInUnits, strUnitsSystemShort);
            String strPipesRadius = String.format(Locale.getDefault(), "%.0f [%s]", dPipesRadInUnits, strUnitsSystemShort);

            // setProgress runs before the seek bar listener is set, so the stored value is not
            // rounded, clamped or re-saved here.
            pipesRadiusSeekBar.setProgress(nPipesRadius);
            pipesRadiusText.setText(strPipesRadius);
            pipesRadiusSeekBar.setOnSeekBarChangeListener(this);

            layerRadiusSeekBar.setProgress(nArRadius);
            layerRadiusText.setText(strArRadius);
            layerRadiusSeekBar.setOnSeekBarChangeListener(this);

            // Each change of the checkbox is saved at once as a coordinate system.
            fixChinaLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CoordinateSystem coordinateSystem = isChecked ? CoordinateSystem.GCJ02 : CoordinateSystem.WGS84;
                    projectHost.setCoordinateSystem(coordinateSystem);
                }
            });
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }
}
