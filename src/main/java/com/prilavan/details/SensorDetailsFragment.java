/*
 * A dialog fragment that shows one sensor at a SOP point and lets the user create it, install a
 * device on it, update its details, uninstall or remove it, and, for device IDs starting with
 * "000", connect over BLE and send BIT requests. newInstance stores the SOP, sensor, project
 * options and an optional BLE peripheral in fields. onViewCreated binds the views, fills the
 * spinners from the sensor or from host defaults, and attaches a text watcher on the device ID.
 * Hosting code then pushes new state in through refreshAll, setSensor, onDeviceFound and
 * setAddress. onClick routes each button to the host or screen controller taken from AppGlobals,
 * and the uninstallMode and removeMode flags steer saving, row visibility and the BLE buttons.
 */
package com.prilavan.details;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import app.sample.GeoPoint;
import app.leak.model.Sensor;
import app.leak.model.SopPoint;
import app.telemetry.ProjectInfo;
import app.core.model.StockAction;

import com.prilavan.R;
import com.prilavan.spinner.InstallationSpinnerAdapter;
import com.prilavan.spinner.SensorOption;
import com.prilavan.spinner.StockOption;
import com.prilavan.spinner.StringSpinnerAdapter;
import com.prilavan.spinner.SyncOption;
import com.prilavan.spinner.TerrainOption;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.MainScreenController;
import com.prilavan.globals.ProjectHost;
import com.garmelix.terminalio.TIOPeripheral;

import java.util.List;

import static com.prilavan.globals.AppGlobals.logError;

/**
 * The fragment is its own View.OnClickListener, so the single switch in onClick handles every
 * button that setClickListeners registers.
 */
public class SensorDetailsFragment extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    /**
     * Project settings: bleEnabled controls the BLE scan and connect UI and whether saving closes
     * the dialog, and removeAllowed gates the remove button. It is read without null checks, so
     * newInstance must receive a non-null value.
     */
    private ProjectInfo options = null;
    /**
     * Set when a barcode scan is started for this SOP; applyScannedDevice reads the code on a
     * later refreshAll and clears the flag once a code arrives.
     */
    private boolean awaitingScan = false;
    /**
     * When true, the form shows the action-code row and back button instead of the edit rows, and
     * Save asks to confirm an uninstall.
     */
    private boolean uninstallMode = false;
    /**
     * Set by the Remove button and cleared by Back; it hides the pressure row, picks the
     * "uninstall and remove" title and hides the BLE buttons.
     */
    private boolean removeMode = false;
    /**
     * Mirrors whether the device ID text last passed to applyDeviceId starts with "000";
     * updateEnabledStates uses it to disable the config spinner.
     */
    private boolean isG5Device = false;

    /**
     * Null means a new sensor is being created at the SOP; otherwise this is the sensor being
     * edited.
     */
    private Sensor sensor = null;

    /**
     * Never null after newInstance, which falls back to the sensor's SOP; newInstance therefore
     * needs at least one of the two.
     */
    private SopPoint sop;

    private TextView titleView;

    private View deviceIdRow;
    private View addressRow;
    private View sensorTypeRow;
    private View syncMethodRow;
    private View aboveUnderRow;
    private View configRow;
    private View actionCodeRow;
    private TableRow pressureRow;

    private ImageView openGalleryButton;
    private ImageView navigateButton;
    private ImageView saveButton;
    private ImageView openScannerButton;
    private ImageView bleScannerButton;
    private ImageView openAssembleLineButton;
    private ImageView uninstallSensorButton;
    private ImageView editSopButton;
    private ImageView bitResultButton;
    private ImageView removeSensorButton;
    private ImageView backButton;
    private ImageView closeButton;

    private EditText deviceIdInput;
    private EditText addressInput;
    private EditText commentInput;

    private Spinner sensorTypeSpinner;
    private Spinner syncMethodSpinner;
    private Spinner aboveUnderSpinner;
    private Spinner actionCodeSpinner;
    private Spinner configSpinner;

    private CheckBox pressureCheckBox;
    private View bleOperationButtons;
    private ImageView autoAddressButton;
    private Button connectButton;
    private Button sendBitButton;

    /**
     * Selections elsewhere use Sensor enum ordinals as spinner positions, so each option array
     * must list its items in the same order as the matching Sensor enum.
     */
    private InstallationSpinnerAdapter<SensorOption> sensorTypeAdapter;
    private InstallationSpinnerAdapter<SyncOption> syncMethodAdapter;
    private InstallationSpinnerAdapter<TerrainOption> aboveUnderAdapter;
    private InstallationSpinnerAdapter<StockOption> actionCodeAdapter;
    /**
     * Created lazily by populateConfigSpinner once the host returns template names; Save and
     * updateSensor read config names from it, so they rely on a refreshAll having built it.
     */
    private StringSpinnerAdapter configAdapter;

    /**
     * Peripheral given to newInstance or found by a BLE scan; the connect button attaches or
     * detaches it.
     */
    private TIOPeripheral bleDevice;

    /**
     * Compares the form with the stored sensor and SOP and sends host.updateSensorDetails only
     * when at least one field differs or a comment was typed; with nothing changed the call is
     * skipped and the dialog stays open.
     */
    private void updateSensor() {
        ProjectHost host;

        try {
            host = AppGlobals.getInstance().getLogger();

            // Spinner positions map straight to adapter items, so each index below is looked up in
            // the matching adapter.
            int sensorTypeIndex = sensorTypeSpinner.getSelectedItemPosition();
            int syncMethodIndex = syncMethodSpinner.getSelectedItemPosition();
            int configSelectedIndex = configSpinner.getSelectedItemPosition();
            int aboveUnderIndex = aboveUnderSpinner.getSelectedItemPosition();

            boolean isPressureRequired = pressureCheckBox.isChecked();
            String comment = commentInput.getText().toString();
            String address = addressInput.getText().toString();
            // Needs configAdapter, which populateConfigSpinner builds during refreshAll.
            String configFileName = configAdapter.getItem(configSelectedIndex);

            Sensor.SensorType sensorType = sensorTypeAdapter.getItem(sensorTypeIndex).getType();
            Sensor.SyncType syncMethodType = syncMethodAdapter.getItem(syncMethodIndex).getType();
            Sensor.InstallationType aboveUnderType = aboveUnderAdapter.getItem(aboveUnderIndex).getType();

            // The address is compared trimmed but sent as typed: " Main St" against a stored "Main
            // St" counts as unchanged, yet if another field differs the untrimmed text is what
            // gets sent. Any non-empty comment alone also counts as a change.
            if (!address.trim().equals(sop.m_tStreetAddress) ||
                    !configFileName.equals(sensor.m_tTemplateFileName) ||
                    !comment.isEmpty() ||
                    sensorType != sensor.m_eType ||
                    syncMethodType != sensor.m_eSyncType ||
                    aboveUnderType != sensor.m_eInstallationType ||
                    isPressureRequired != sensor.m_bIsPressure) {
                // The position comes from the SOP held on the sensor, not from the sop field.
                GeoPoint position = new GeoPoint(sensor.m_cSOP.m_nLongitude, sensor.m_cSOP.m_nLatitude);

                host.updateSensorDetails(sensor.m_cSOP.m_nID, sensor.m_tDeviceID, position,
                        address,
                        sensorType,
                        syncMethodType,
                        aboveUnderType,
                        configFileName,
                        comment,
                        isPressureRequired);

                // With BLE enabled the dialog stays open after an update so the connect and BIT
                // buttons remain reachable; otherwise it closes.
                if (!options.bleEnabled)
                    dismiss();
            }
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Uses the create title when there is no sensor and the edit title, formatted with the
     * sensor's ID, otherwise. If getString throws, the error is logged and the empty string is
     * returned.
     */
    private String buildTitle() {
        String titleText = "";

        try {
            if (sensor == null)
                titleText = getString(R.string.title_create_a_sensor);
            else
                titleText = getString(R.string.title_edit_sensor, sensor.m_nID);
        }
        catch (Throwable e) {
            logError(e);
        }

        return titleText;
    }

    /**
     * Polled from refreshAll. Only while awaitingScan is set does it ask the host for the code
     * scanned for this SOP's ID. A null or empty code leaves the flag set, so the next refresh
     * asks again. It returns 0 on every path.
     */
    private int applyScannedDevice() {
        ProjectHost host = null;

        try {
             if (awaitingScan) {
                 host = AppGlobals.getInstance().getLogger();

                 String deviceId = host.takeScannedCode(sop.m_nID);

                 if (deviceId != null && !deviceId.isEmpty()) {
                     // Setting the text also fires the text watcher once it is attached, so
                     // applyDeviceId can run twice for the same value; it only sets a flag and a
                     // selection, so the repeat has no extra effect.
                     deviceIdInput.setText(deviceId);

                     // Clearing the flag stops later refreshAll calls from asking the host for
                     // another code.
                     awaitingScan = false;

                     applyDeviceId(deviceId);
                 }
             }

            return 0;
        }
        catch (Throwable e) {
            logError(e);
        }

        return 0;
    }

    /**
     * Fields are assigned directly on the new instance. When sop is null the sensor's own SOP is
     * used, so calling this with both sop and sensor null throws at that step.
     */
    public static SensorDetailsFragment newInstance(SopPoint sop, Sensor sensor, ProjectInfo options, TIOPeripheral bleDevice) {
        SensorDetailsFragment instance = new SensorDetailsFragment();

        if (sop == null)
            sop = sensor.m_cSOP;

        instance.sop = sop;
        instance.sensor = sensor;
        instance.options = options;
        instance.bleDevice = bleDevice;

        return instance;
    }

    /**
     * The No button has no listener and only closes the alert; Yes runs clickListener. The alert
     * is built on getActivity, so the fragment must be attached.
     */
    private void showConfirmDialog(int messageId, final DialogInterface.OnClickListener clickListener) {
        new AlertDialog.Builder(getActivity())
                .setTitle(messageId)
                .setNegativeButton(R.string.selection_no, null)
                .setPositiveButton(R.string.selection_yes, clickListener).show();
    }

    /**
     * Builds the config adapter once: after the first successful build, later calls do nothing,
     * and while the host returns null the adapter stays null and the next refreshAll tries again.
     * Selection is either the sensor's stored template, matched exactly, or the first name
     * containing "over" or "under" chosen by the SOP's underground flag. With no match the spinner
     * keeps position 0.
     */
    private void populateConfigSpinner() {
        ProjectHost host = null;

        try {
            if (configAdapter == null) {
                host = AppGlobals.getInstance().getLogger();
                List<String> configFileNames = host.getTemplates();

                // A stored template counts only when the sensor exists and its file name is
                // non-empty; otherwise the name search below picks the default.
                boolean storedConfig = sensor != null && sensor.m_tTemplateFileName != null && !sensor.m_tTemplateFileName.isEmpty();

                if (configFileNames == null)
                    return;

                configAdapter = new StringSpinnerAdapter(getActivity(), configFileNames);
                configSpinner.setAdapter(configAdapter);

                if (storedConfig) {
                    String pathName = sensor.m_tTemplateFileName;

                    if (pathName == null || pathName.isEmpty())
                        return;

                    // Exact, case-sensitive match on the stored file name; the first equal entry
                    // wins.
                    for(int i = 0; i < configFileNames.size(); i++) {
                        if (configFileNames.get(i).equals(pathName)) {
                            configSpinner.setSelection(i);

                            break;
                        }
                    }
                }
                else {
                    // Example: an underground SOP with names ["Default.cfg", "UnderGround_A.cfg"]
                    // searches "under"; the lowercased "underground_a.cfg" matches, so index 1 is
                    // selected.
                    String searchedText = "over";

                    if (sop.m_bIsUnderGround)
                        searchedText = "under";

                    for(int i = 0; i < configFileNames.size(); i++) {
                        if (configFileNames.get(i).toLowerCase().contains(searchedText)) {
                            configSpinner.setSelection(i);

                            break;
                        }
                    }
                }
            }
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Shows a yes/no prompt and calls host.uninstallSensor only when Yes is tapped. The host is
     * fetched before the prompt and captured by the listener.
     */
    private void confirmUninstall(final int sensorID, final GeoPoint location, final StockAction stockAction, final String comment, final boolean isRemove) {
        ProjectHost host;

        try {
            host = AppGlobals.getInstance().getLogger();

            showConfirmDialog(R.string.uninstall_question, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        host.uninstallSensor(sensorID, location, stockAction, comment, removeMode);
                    }
                    catch (Throwable e) {
                        logError(e);
                    }
                }
            });
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Builds one adapter per option enum and binds it to its spinner. The config spinner's adapter
     * is left for populateConfigSpinner, since its items come from the host.
     */
    private void setupAdapters(Context context) {
        try {
            sensorTypeAdapter = new InstallationSpinnerAdapter<>(context, SensorOption.values());
            syncMethodAdapter = new InstallationSpinnerAdapter<>(context, SyncOption.values());
            aboveUnderAdapter = new InstallationSpinnerAdapter<>(context, TerrainOption.values());
            actionCodeAdapter = new InstallationSpinnerAdapter<>(context, StockOption.values());

            sensorTypeSpinner.setAdapter(sensorTypeAdapter);
            syncMethodSpinner.setAdapter(syncMethodAdapter);
            aboveUnderSpinner.setAdapter(aboveUnderAdapter);
            actionCodeSpinner.setAdapter(actionCodeAdapter);
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Reads the current spinner choices and text fields and asks the host to install the device.
     * sensorIndex is 0 for a new sensor, so the host receives 0 whenever no sensor exists yet.
     */
    private void submitSensor(String deviceId, String filePath) {
        ProjectHost host;

        try {
            host = AppGlobals.getInstance().getLogger();

            int sensorSelectedIndex = sensorTypeSpinner.getSelectedItemPosition();
            int syncMethodSelectedIndex = syncMethodSpinner.getSelectedItemPosition();
            int aboveUnderSelectedIndex = aboveUnderSpinner.getSelectedItemPosition();

            // Needs sop, which newInstance always sets.
            int sopIndex = sop.m_nID;
            int sensorIndex = sensor == null ? 0 : sensor.m_nID;
            boolean isPressureSet = pressureCheckBox.isChecked();
            String comment = commentInput.getText().toString();
            String streetAddress = addressInput.getText().toString();

            SensorOption sensorOption = sensorTypeAdapter.getItem(sensorSelectedIndex);
            SyncOption syncOption = syncMethodAdapter.getItem(syncMethodSelectedIndex);
            TerrainOption terrainOption = aboveUnderAdapter.getItem(aboveUnderSelectedIndex);

            Sensor.SensorType type = sensorOption.getType();
            Sensor.SyncType syncType = syncOption.getType();
            Sensor.InstallationType terrainType = terrainOption.getType();

            GeoPoint sopPosition = new GeoPoint(sop.m_nLongitude, sop.m_nLatitude);

            // For "000" IDs the config row is hidden by updateRowVisibility, so no template is
            // sent and the host gets a null path.
            if (deviceId.startsWith("000"))
                filePath = null;

            host.installDevice(sensorIndex, sopIndex, sopPosition, deviceId, filePath, streetAddress, comment, type, syncType, terrainType, isPressureSet);

            // dismiss is skipped only for a "000" device while BLE is enabled. That is the case in
            // which updateConnectButton shows the BLE connect and BIT buttons.
            if (!deviceId.startsWith("000") || !options.bleEnabled)
                dismiss();
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Centres the map on the SOP's coordinates through the screen controller; with no SOP it only
     * logs a message and returns.
     */
    private void navigateToSop() {
        MainScreenController screenController;

        try {
            if (sop == null) {
                AppGlobals.log("SOP dialog without SOP");

                return;
            }

            screenController = AppGlobals.getInstance().getActivity();

            screenController.navigateTo(new GeoPoint(sop.m_nLongitude, sop.m_nLatitude));
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Save has four outcomes. The uninstall form asks for confirmation. A new sensor with an empty
     * ID adds a sensor without a device to the SOP. An installed sensor is updated. A new or uninstalled sensor with a
     * valid ID and a chosen config is installed.
     */
    private void onSaveClicked() {
        // Each branch below either returns early or reaches submitSensor with both the typed ID
        // and the chosen config file.
        ProjectHost host;
        int nSelectedItem;
        String configFileName;

        try {
            host = AppGlobals.getInstance().getLogger();

            // The uninstall form needs an existing sensor; without one Save does nothing.
            if (uninstallMode) {
                if (sensor == null)
                    return;

                // The action-code spinner is the only selection shown in uninstall mode, and its
                // StockOption supplies the stock action passed to the host.
                nSelectedItem = actionCodeSpinner.getSelectedItemPosition();

                String comment = commentInput.getText().toString();
                StockOption item = actionCodeAdapter.getItem(nSelectedItem);

                GeoPoint location = new GeoPoint(sensor.m_cSOP.m_nLongitude, sensor.m_cSOP.m_nLatitude);

                confirmUninstall(sensor.m_nID, location, item.getAction(), comment, removeMode);

                // dismiss runs right after the dialog is shown, without waiting for the answer; the
                // uninstall itself happens only in the Yes listener.
                dismiss();

                return;
            }

            String deviceIdText = deviceIdInput.getText().toString();

            // A new sensor: after the empty-ID case returns, the typed ID must be valid and a
            // config must be chosen before installing.
            if (sensor == null) {
                if (deviceIdText == null || deviceIdText.isEmpty()) {
                    // An empty device ID on a new sensor adds a sensor without a device to the SOP.
                    host.addSensor(sop);

                    return;
                }

                // Length is the only check, so a 14- or 16-character ID shows the error and stops
                // here.
                if (!isValidDeviceId(deviceIdText)) {
                    deviceIdInput.setError(getString(R.string.invalid_characters_count));

                    return;
                }
                else {
                    // An empty or null config name returns silently, with no error shown to the
                    // user.
                    nSelectedItem = configSpinner.getSelectedItemPosition();

                    configFileName = configAdapter.getItem(nSelectedItem);

                    if (configFileName == null || configFileName.isEmpty())
                        return;
                }
            }
            else if (sensor.m_eStatus != Sensor.SensorStatus.UNINSTALLED) {
                // An installed sensor is edited in place; updateSensor decides for itself whether
                // anything changed.
                updateSensor();

                return;
            }
            else {
                // An uninstalled sensor with an empty ID returns silently here, unlike a new
                // sensor, which adds a bare sensor.
                if (deviceIdText == null || deviceIdText.isEmpty())
                    return;

                if (!isValidDeviceId(deviceIdText)) {
                    deviceIdInput.setError(getString(R.string.invalid_characters_count));

                    return;
                }
                else {
                    nSelectedItem = configSpinner.getSelectedItemPosition();

                    configFileName = configAdapter.getItem(nSelectedItem);

                    if (configFileName == null || configFileName.isEmpty())
                        return;
                }
            }

            // Reached only for a new or uninstalled sensor with a 15-character ID and a non-empty
            // config name.
            submitSensor(deviceIdText, configFileName);
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Shows the BLE connect and BIT block only when the typed ID starts with "000", BLE is enabled
     * and neither uninstall nor remove mode is on. refreshAll calls it after updateVisibilities
     * has run at creation, so it replaces that stored-ID choice with one based on the typed text.
     */
    private void updateConnectButton() {
        MainScreenController screenController;

        try {
            screenController = AppGlobals.getInstance().getActivity();

            String deviceText = deviceIdInput.getText().toString();

            boolean isG5 = deviceText.startsWith("000");
            int operationVisible = View.VISIBLE;

            if (isG5 && options.bleEnabled && !uninstallMode && !removeMode) {
                boolean isConnected = screenController.isDeviceConnected();

                // The label follows the controller's current link state: Disconnect while
                // connected, Connect otherwise.
                int connectText = isConnected ? R.string.disconnect_from_device : R.string.connect_to_device;

                connectButton.setText(connectText);
            }
            else
                operationVisible = View.GONE;

            bleOperationButtons.setVisibility(operationVisible);
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Routes every clickable view to onClick; it must run after onViewCreated has bound the
     * fields, or the first null view throws and the remaining listeners are not set.
     */
    private void setClickListeners() {
        try {
            navigateButton.setOnClickListener(this);
            openGalleryButton.setOnClickListener(this);
            saveButton.setOnClickListener(this);
            openAssembleLineButton.setOnClickListener(this);
            openScannerButton.setOnClickListener(this);
            bleScannerButton.setOnClickListener(this);
            uninstallSensorButton.setOnClickListener(this);
            editSopButton.setOnClickListener(this);
            bitResultButton.setOnClickListener(this);
            removeSensorButton.setOnClickListener(this);
            backButton.setOnClickListener(this);
            closeButton.setOnClickListener(this);
            autoAddressButton.setOnClickListener(this);
            connectButton.setOnClickListener(this);
            sendBitButton.setOnClickListener(this);
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Used for a new sensor: the sensor type and installation type come from the host defaults,
     * but sync is fixed to RADIO. This replaces the host default sync that restoreSopValues
     * selected just before.
     */
    private void setDefaultSelections() {
        ProjectHost host;

        try {
            host = AppGlobals.getInstance().getLogger();

            Sensor.SensorType defaultType = host.getDefaultSensorType();
            Sensor.SyncType defaultSyncType = Sensor.SyncType.RADIO;
            Sensor.InstallationType defaultInstallationType = host.getDefaultInstallationType();

            // Ordinals serve as spinner positions, so they rely on the option arrays matching the
            // enum order.
            sensorTypeSpinner.setSelection(defaultType.ordinal());
            syncMethodSpinner.setSelection(defaultSyncType.ordinal());
            aboveUnderSpinner.setSelection(defaultInstallationType.ordinal());
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    private void readSensorValues() {
        try {
            String street = null;
            String configPath = null;
            Sensor.SensorType sensorType = Sensor.SensorType.ACCELEROMETER;
            Sensor.SyncType syncMethodType = Sensor.SyncType.GPS;
            Sensor.InstallationType aboveUnderType = Sensor.InstallationType.OVER_GROUND;

            if (sop != null)
                street = sop.m_tStreetAddress;

            if (sensor != null)
                configPath = sensor.m_tTemplateFileName;

            if (sensor == null)
                sensorType = Sensor.SensorType.ACCELEROMETER;
            else
                sensorType = sensor.m_eType;

            if (sensor == null)
                syncMethodType = Sensor.SyncType.GPS;
            else
                syncMethodType = sensor.m_eSyncType;

            if (sensor == null)
                aboveUnderType = Sensor.InstallationType.OVER_GROUND;
            else
                aboveUnderType = sensor.m_eInstallationType;
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Called by the text watcher on every edit and after each programmatic ID change. A "000"
     * prefix sets isG5Device and forces the RADIO sync selection; any other text clears the flag
     * but leaves the sync selection as it was.
     */
    private void applyDeviceId(String newText) {
        if (newText.startsWith("000")) {
            isG5Device = true;

            syncMethodSpinner.setSelection(Sensor.SyncType.RADIO.ordinal());

            Log.d("AQINST", "G5 Device: " + newText);
        }
        else {
            isG5Device = false;
        }
    }

    /**
     * Uses the sensor's stored type, sync, installation and pressure values only when the sensor
     * has a non-empty device ID; a sensor without a device shows the host defaults instead.
     * Example: a sensor added with an empty ID and stored type X still opens with the host's
     * default type.
     */
    private void restoreSensorValues() {
        ProjectHost host;

        try {
            host = AppGlobals.getInstance().getLogger();

            String deviceID = "";

            Sensor.SensorType defaultType = host.getDefaultSensorType();

            Sensor.SensorType sensorType = defaultType;
            Sensor.SyncType syncMethodType = host.getDefaultSyncType();
            Sensor.InstallationType aboveUnderType = host.getDefaultInstallationType();

            if (sensor != null)
                deviceID = sensor.m_tDeviceID;

            boolean isPressureSet = false;
            boolean isUnderGround = sop.m_bIsUnderGround;
            // useDefaultValues is true when there is no sensor or its device ID is null or empty;
            // every field below picks between the host default and the stored value from this one
            // flag.
            boolean useDefaultValues = sensor == null || sensor.m_tDeviceID == null || sensor.m_tDeviceID.equals("");

            sensorType = useDefaultValues ? sensorType : sensor.m_eType;
            syncMethodType = useDefaultValues ? syncMethodType : sensor.m_eSyncType;
            aboveUnderType = useDefaultValues ? aboveUnderType : sensor.m_eInstallationType;
            // Pressure is checked only for a sensor with a device whose stored flag is true; in
            // every other case it is false.
            isPressureSet = useDefaultValues || sensor == null ? false : sensor.m_bIsPressure;

            // During onViewCreated this runs before the text watcher is attached, so
            // applyDeviceId does not run. isG5Device then stays false for a stored "000" sensor,
            // and updateEnabledStates checks the stored ID instead.
            if (deviceID != null && !deviceID.isEmpty())
                deviceIdInput.setText(deviceID);

            // Ordinals serve as positions in the option-based adapters.
            sensorTypeSpinner.setSelection(sensorType.ordinal());
            syncMethodSpinner.setSelection(syncMethodType.ordinal());
            aboveUnderSpinner.setSelection(aboveUnderType.ordinal());
            pressureCheckBox.setChecked(isPressureSet);
            // The gallery button is shown whenever this runs, that is, whenever a sensor is set.
            openGalleryButton.setVisibility(View.VISIBLE);
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Fills the street address from the SOP and selects spinner values using the same
     * default-or-stored rule as restoreSensorValues. onViewCreated then calls setDefaultSelections
     * or restoreSensorValues, so these spinner choices are overridden right after.
     */
    private void restoreSopValues() {
        ProjectHost host;

        try {
            host = AppGlobals.getInstance().getLogger();

            Sensor.SensorType defaultType = host.getDefaultSensorType();

            String address = null;
            Sensor.SensorType sensorType = defaultType;
            Sensor.SyncType syncMethodType = host.getDefaultSyncType();
            Sensor.InstallationType aboveUnderType = host.getDefaultInstallationType();

            // Requires a non-null sop; onViewCreated checks this before calling.
            address = sop.m_tStreetAddress;

            boolean isUnderGround = sop.m_bIsUnderGround;
            boolean useDefaultValues = sensor == null || sensor.m_tDeviceID == null || sensor.m_tDeviceID.equals("");

            sensorType = useDefaultValues ? sensorType : sensor.m_eType;
            syncMethodType = useDefaultValues ? syncMethodType : sensor.m_eSyncType;
            aboveUnderType = useDefaultValues ? aboveUnderType : sensor.m_eInstallationType;

            sensorTypeSpinner.setSelection(sensorType.ordinal());
            syncMethodSpinner.setSelection(syncMethodType.ordinal());
            aboveUnderSpinner.setSelection(aboveUnderType.ordinal());

            // An empty or null SOP address leaves whatever the address field already holds.
            if (address != null && !address.isEmpty())
                addressInput.setText(address);
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Writes buildTitle's text to the title view; updateRowVisibility later swaps in an uninstall
     * title when that mode is on.
     */
    private void refreshTitle() {
        String title = "";

        try {
            title = buildTitle();

            titleView.setText(title);
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Combines two sources: deviceId is the stored sensor ID, while address holds the typed device
     * ID text, not the street address. A stored ID locks the ID field and scanners; the other
     * inputs unlock only once some ID text is present. Example: a new sensor with an empty field
     * leaves everything but the ID field and scanners disabled.
     */
    private void updateEnabledStates() {
        MainScreenController screenController = null;

        try {
            screenController = AppGlobals.getInstance().getActivity();

            // A new sensor is treated as having an empty stored ID, so nothing is locked by it.
            String deviceId = sensor == null ? "" : sensor.m_tDeviceID;
            String address = deviceIdInput.getText().toString();

            boolean hasDeviceId = deviceId != null && !deviceId.isEmpty();
            boolean hasAddress = !address.isEmpty();
            boolean hasSensor = sensor != null;

            // isG5 comes from the stored ID and isAddressG5 from the typed text; the sync and
            // config spinners follow the first, the connect and BIT buttons the second.
            boolean isG5 = deviceId != null && !deviceId.isEmpty() && deviceId.startsWith("000");
            boolean isAddressG5 = !address.isEmpty() && address.startsWith("000");

            // The controller is asked about the link only for "000" text, so other IDs always
            // count as not connected and not connecting.
            boolean hasConnectedDevice = isAddressG5 && screenController.isDeviceConnected();

            boolean isConnecting = isAddressG5 && screenController.isConnecting();

            // DeviceID

            deviceIdInput.setEnabled(!hasDeviceId);
            // Scanning makes sense only while no ID is stored, so both scan buttons follow the
            // same rule as the ID field.
            openScannerButton.setEnabled(!hasDeviceId);
            bleScannerButton.setEnabled(!hasDeviceId);

            addressInput.setEnabled(hasAddress);
            autoAddressButton.setEnabled(hasAddress);
            commentInput.setEnabled(hasAddress);
            sensorTypeSpinner.setEnabled(hasAddress);
            // A stored "000" ID keeps sync locked, matching the RADIO choice applyDeviceId forces
            // for such IDs.
            syncMethodSpinner.setEnabled(hasAddress && !isG5);
            aboveUnderSpinner.setEnabled(hasAddress);
            // Config is editable only when neither the typed text (through isG5Device) nor the
            // stored ID starts with "000".
            configSpinner.setEnabled(!isG5Device && hasAddress && !isG5);
            pressureCheckBox.setEnabled(hasAddress);
            // Uninstall and BIT results need an installed device, so both depend on a stored ID.
            uninstallSensorButton.setEnabled(hasDeviceId);
            bitResultButton.setEnabled(hasDeviceId);
            // Remove needs both the project permission and an existing sensor; the remove handler
            // in onClick relies on this.
            removeSensorButton.setEnabled(options.removeAllowed && hasSensor);

            // G5

            connectButton.setEnabled(isAddressG5 && !isConnecting);
            // A BIT request can be sent only over an established link to a "000" device.
            sendBitButton.setEnabled(hasConnectedDevice);
        }
        catch (Throwable e) {
            logError(e);
        }

    }

    /**
     * Decides the scanner, assembly-line and BLE block visibility from the stored sensor ID only;
     * typed text has no effect here.
     */
    private void updateVisibilities() {
        ProjectHost host;

        try {
            host = AppGlobals.getInstance().getLogger();

            String deviceId = sensor == null ? "" : sensor.m_tDeviceID;

            boolean hasDeviceId = deviceId != null && !deviceId.isEmpty();
            // The host reports whether the current user may open the assembly-line screen.
            boolean assembleLineEnabled = host.isAssemblyLineUser();

            // The barcode scanner is shown only while no ID is stored.
            int scannerVisible = hasDeviceId ? View.GONE : View.VISIBLE;
            int assembleLineVisible = assembleLineEnabled && hasDeviceId ? View.VISIBLE : View.GONE;
            // The BLE scanner additionally requires BLE to be enabled in the project options.
            int bleScannerVisible = options.bleEnabled && !hasDeviceId ? View.VISIBLE : View.GONE;
            // The BLE block is shown only for a stored "000" ID with BLE enabled;
            // updateConnectButton later decides it again from the typed text.
            int connectedVisible = hasDeviceId && deviceId.startsWith("000") && options.bleEnabled ? View.VISIBLE : View.GONE;

            openScannerButton.setVisibility(scannerVisible);
            bleScannerButton.setVisibility(bleScannerVisible);
            openAssembleLineButton.setVisibility(assembleLineVisible);
            bleOperationButtons.setVisibility(connectedVisible);
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    private String formatDeviceId(String deviceId) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            // A null name throws here, before anything is appended, so the result is the empty
            // string.
            String[] components = deviceId.split("[.]");

            stringBuilder.append("000");

            int zeroCount;

            for(String component : components) {
                // Parts longer than three characters give a negative count, so the loop is skipped
                // and the part is appended in full, untrimmed.
                zeroCount = 3 - component.length();

                for (int i = 0; i < zeroCount; i++)
                    stringBuilder.append("0");

                stringBuilder.append(component);
            }
        }
        catch (Throwable e) {
            logError(e);
        }

        return stringBuilder.toString();
    }

    /**
     * Switches the form between edit and uninstall layouts from the mode flags and the typed ID.
     * Uninstall hides the edit rows and action buttons and shows the action code and back button.
     * The config row is also hidden for "000" text, and the pressure row is hidden in remove mode
     * even outside uninstall.
     */
    private void updateRowVisibility() {
        try {
            String newTitle = "";

            // The uninstall title depends on removeMode; outside uninstall mode the normal create
            // or edit title is rebuilt.
            if (uninstallMode) {
                if (removeMode)
                    newTitle = getString(R.string.uninstall_and_remove);
                else
                    newTitle = getString(R.string.uninstall);
            }
            else
                newTitle = buildTitle();

            String deviceID = deviceIdInput.getText().toString();

            int visible = this.uninstallMode ? View.GONE : View.VISIBLE;
            int configVisible = this.uninstallMode || deviceID.startsWith("000") ? View.GONE : View.VISIBLE;
            int actionCodeVisible = this.uninstallMode ? View.VISIBLE : View.GONE;
            int pressureVisible = this.uninstallMode || removeMode ? View.GONE : View.VISIBLE;

            pressureRow.setVisibility(pressureVisible);
            addressRow.setVisibility(visible);
            sensorTypeRow.setVisibility(visible);
            syncMethodRow.setVisibility(visible);
            aboveUnderRow.setVisibility(visible);
            configRow.setVisibility(configVisible);
            actionCodeRow.setVisibility(actionCodeVisible);
            deviceIdRow.setVisibility(visible);
            navigateButton.setVisibility(visible);
            uninstallSensorButton.setVisibility(visible);
            editSopButton.setVisibility(visible);
            bitResultButton.setVisibility(visible);
            removeSensorButton.setVisibility(visible);
            // Back is only offered in uninstall mode, as the way out of it.
            backButton.setVisibility(actionCodeVisible);

            String currentTitle = titleView.getText().toString();

            // Runs on every refreshAll, so the title is rewritten only when its text actually
            // changes.
            if (!currentTitle.equals(newTitle))
                titleView.setText(newTitle);
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Only the length is checked, so any 15 characters pass, letters and spaces included.
     */
    private boolean isValidDeviceId(String deviceId) {
        return deviceId != null && deviceId.length() == 15;
    }

    /**
     * Clears the comment on both entering and leaving uninstall mode, since the one comment field
     * serves both the edit and uninstall forms. Only the flag and the text change here; rows
     * switch on the next refreshAll.
     */
    private void setUninstallMode(boolean isUninstall) {
        try {
            uninstallMode = isUninstall;

            commentInput.setText("");
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    // Overrides.

    @Override
    public void onStart() {
        // Widens the dialog window to the full screen width and lets its height wrap the content.
        super.onStart();

        try {
            // getDialog is non-null here because this runs after the dialog fragment has created
            // its dialog.
            getDialog().getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the SOP, which newInstance fills from the sensor when none was given.
     */
    public SopPoint getSop() {
        return sop;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        try {
            // Android requires requestFeature before the dialog's content is set, which is why it
            // is called here rather than later in the lifecycle.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The transparent window background lets the inflated layout supply the visible
            // background.
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            // attachToRoot is false because the fragment system adds the returned view itself.
            rootView = inflater.inflate(R.layout.dialog_item_details, container, false);
        }
        catch (Throwable e) {
            logError(e);
        }

        // Returns null if inflation threw; the error has already been logged.
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binds every view, then fills values in a fixed order: adapters, SOP values, sensor or
        // default values, listeners, title, enabled states and visibilities, the optional BLE
        // device, and finally the text watcher.
        super.onViewCreated(view, savedInstanceState);

        try {
            // Rows
            titleView = view.findViewById(R.id.textViewDetailsTitle);

            deviceIdRow = view.findViewById(R.id.rowDeviceId);
            addressRow = view.findViewById(R.id.rowSensorAddress);
            sensorTypeRow = view.findViewById(R.id.rowSensorType);
            syncMethodRow = view.findViewById(R.id.rowSensorSyncMethod);
            aboveUnderRow = view.findViewById(R.id.rowAboveUnder);
            configRow = view.findViewById(R.id.rowSensorConfig);
            actionCodeRow = view.findViewById(R.id.rowActionCode);

            // Image View

            openGalleryButton = view.findViewById(R.id.imageViewItemOpenGallery);
            navigateButton = view.findViewById(R.id.imageViewItemNavigate);
            saveButton = view.findViewById(R.id.detailsButtonSave);
            openScannerButton = view.findViewById(R.id.detailsButtonOpenScanner);
            bleScannerButton = view.findViewById(R.id.detailsButtonBleScanner);
            openAssembleLineButton = view.findViewById(R.id.detailsButtonOpenAssembleLine);
            uninstallSensorButton = view.findViewById(R.id.detailsButtonUninstallSensor);
            editSopButton = view.findViewById(R.id.detailsEditSOP);
            bitResultButton = view.findViewById(R.id.detailsButtonBitResult);
            removeSensorButton = view.findViewById(R.id.detailsButtonRemoveSensor);
            backButton = view.findViewById(R.id.detailsButtonBack);
            closeButton = view.findViewById(R.id.detailsButtonClose);

            // Edit Text

            deviceIdInput = view.findViewById(R.id.detailsDeviceID);
            addressInput = view.findViewById(R.id.detailsAddress);
            commentInput = view.findViewById(R.id.detailsComment);

            // Spinner

            sensorTypeSpinner = view.findViewById(R.id.detailsSensorType);
            syncMethodSpinner = view.findViewById(R.id.detailsSensorSyncMethod);
            aboveUnderSpinner = view.findViewById(R.id.detailsSensorAboveUnder);
            actionCodeSpinner = view.findViewById(R.id.detailsActionCode);
            configSpinner = view.findViewById(R.id.detailsSensorConfig);

            pressureCheckBox = view.findViewById(R.id.detailsIsPressure);

            bleOperationButtons = view.findViewById(R.id.detailsBleOperationButtons);
            pressureRow = view.findViewById(R.id.rowIsPressure);
            autoAddressButton = view.findViewById(R.id.detailsAutoAddressImageView);
            connectButton = view.findViewById(R.id.detailsButtonConnectToDevice);
            sendBitButton = view.findViewById(R.id.detailsButtonSendBitRequest);

            // Adapters must exist before the restore steps, since setSelection positions refer to
            // adapter items.
            setupAdapters(view.getContext());

            // The SOP step runs first so that the sensor or default step after it has the final
            // say on the spinners.
            if (sop != null)
                restoreSopValues();

            if (sensor == null)
                setDefaultSelections();
            else
                restoreSensorValues();

            readSensorValues();

            // Listeners are set only after all views are bound, since setClickListeners
            // dereferences each of them.
            setClickListeners();

            refreshTitle();

            // At this point the ID field holds only the stored ID, so enabled states ignore the
            // BLE name set below until the next refreshAll.
            updateEnabledStates();

            updateVisibilities();

            // A peripheral handed to newInstance fills the ID field with its formatted name and is
            // attached to the terminal at once.
            if (bleDevice != null) {
                MainScreenController screenController = AppGlobals.getInstance().getActivity();

                String formattedDevice = formatDeviceId(bleDevice.getName());

                deviceIdInput.setText(formattedDevice);

                // The text watcher is not attached yet, so applyDeviceId is called explicitly for
                // the formatted name.
                applyDeviceId(formattedDevice);

                screenController.attachTerminal(bleDevice);
            }

            // Attached last, so it reacts only to edits made after the initial values are in
            // place.
            deviceIdInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Every change to the ID text updates isG5Device and, for "000" IDs, forces
                    // the RADIO sync selection.
                    if (s != null)
                        applyDeviceId(s.toString());
                }
            });
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Replaces the edited sensor and refreshes its values, the title and the enabled states. The
     * text watcher is attached by now, so restoring a stored ID also runs applyDeviceId.
     */
    public void setSensor(Sensor sensor) {
        try {
            this.sensor = sensor;

            restoreSensorValues();
            readSensorValues();
            refreshTitle();
            updateEnabledStates();
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    /**
     * Receives BLE scan results. The ID field is re-enabled and the "Scanning..." hint set by the
     * scan button is cleared even when nothing was found. Only the first device is used; the rest
     * are ignored.
     */
    public void onDeviceFound(TIOPeripheral[] foundDevices) {
        MainScreenController screenController = null;

        try {
            deviceIdInput.setEnabled(true);
            deviceIdInput.setHint("");

            if (foundDevices != null && foundDevices.length > 0) {
                Log.d("AQINST_BLE", "Found Device: " + foundDevices[0].getName());

                screenController = AppGlobals.getInstance().getActivity();

                // The new peripheral replaces any previous one, and the connect button then acts
                // on it.
                bleDevice = foundDevices[0];

                String formattedDevice = formatDeviceId(bleDevice.getName());

                deviceIdInput.setText(formattedDevice);

                applyDeviceId(formattedDevice);

                // The terminal is attached right away, so a link can start before the user presses
                // Connect.
                screenController.attachTerminal(bleDevice);
            }
        }
        catch (Throwable e) {
            logError(e);
        }
    }

    // Functions.

    public int refreshAll() {
        // Polled by hosting code to bring the dialog up to date: it builds the config adapter if
        // still missing, recomputes enabled states, the BLE block and the row layout, and picks up
        // a pending barcode result. Mode changes made by setUninstallMode become visible through
        // this call. It always returns 0.
        try {
            populateConfigSpinner();
            updateEnabledStates();
            updateConnectButton();
            updateRowVisibility();
            // Runs last, so any ID it fills in affects the other steps only on the next refresh.
            applyScannedDevice();
        }
        catch (Throwable e) {
            logError(e);
        }

        return 0;
    }

    /**
     * Overwrites the street address field with the given text, empty or not.
     */
    public void setAddress(String readAddress) {
        try {
            addressInput.setText(readAddress);
        }
        catch (Throwable e) {
            logError(e);
        }
    }



    /**
     * Each case acts on one button id; a case whose guard fails does nothing, and failures in any
     * case are logged by the catch at the end.
     */
    @Override
    public void onClick(View view) {
        ProjectHost host;
        MainScreenController screenController;

        try {
            host = AppGlobals.getInstance().getLogger();
            screenController = AppGlobals.getInstance().getActivity();

            switch (view.getId()) {
                case R.id.detailsAutoAddressImageView:
                    // Asks the host to look up an address for the SOP's coordinates; without a SOP
                    // the tap does nothing.
                    if (sop != null)
                        host.fetchAddress(new GeoPoint(sop.m_nLongitude, sop.m_nLatitude));
                    break;

                case R.id.imageViewItemNavigate:
                    navigateToSop();
                    break;

                case R.id.imageViewItemOpenGallery:
                    // Opens image upload for this sensor's ID; with no sensor the tap does
                    // nothing.
                    if (sensor != null)
                        screenController.showImageUpload("sensor", sensor.m_nID);

                    break;

                case R.id.detailsButtonSave:

                    onSaveClicked();

                    break;

                case R.id.detailsButtonBleScanner:
                    // The ID field is cleared and locked while scanning; onDeviceFound unlocks it
                    // and clears the hint.
                    screenController.startBleScan();

                    deviceIdInput.setText("");
                    deviceIdInput.setHint("Scanning...");
                    deviceIdInput.setEnabled(false);
                    break;

                case R.id.detailsButtonOpenScanner:
                    if (sop != null) {
                        // Scanning is keyed by the SOP ID, and the flag lets applyScannedDevice
                        // collect the result on a later refreshAll.
                        host.startBarcodeScan(sop.m_nID);

                        awaitingScan = true;
                    }
                    break;

                case R.id.detailsButtonOpenAssembleLine:

                    // The assembly screen opens with the typed ID text, not the stored one, and
                    // only when that text is non-empty.
                    String assemblyDeviceID = deviceIdInput.getText().toString();

                    if (!assemblyDeviceID.isEmpty())
                        screenController.showAssembly(assemblyDeviceID);

                    break;

                case R.id.detailsEditSOP: {
                    // The SOP is handed to the screen controller for editing and this dialog
                    // closes.
                    screenController.editSop(sop);

                    dismiss();
                    break;
                }

                case R.id.detailsButtonBitResult: {
                    // BIT and status are shown for the stored device ID, not the typed text.
                    if (sensor != null)
                        screenController.showBitAndStatus(sensor.m_tDeviceID);

                    break;
                }

                case R.id.detailsButtonUninstallSensor: {
                    // Only the mode flag and comment change here; the uninstall layout appears on
                    // the next refreshAll.
                    setUninstallMode(true);
                    break;
                }

                case R.id.detailsButtonRemoveSensor: {
                    // A sensor with a device ID goes to the uninstall form with removeMode set, so
                    // Save later asks to uninstall and remove. A sensor without one is removed
                    // after a direct yes/no prompt.
                    boolean hasSensor = sensor != null && sensor.m_tDeviceID != null && !sensor.m_tDeviceID.isEmpty();

                    removeMode = true;

                    setUninstallMode(hasSensor);

                    if (!uninstallMode) {
                        showConfirmDialog(R.string.remove_sensor_question, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Removal happens, and the dialog closes, only when Yes is tapped.
                                host.removeSensor(sensor.m_nID);

                                dismiss();
                            }
                        });
                    }

                    break;
                }

                case R.id.detailsButtonBack: {
                    // Clears both flags and returns the form to editing; the layout switches on
                    // the next refreshAll.
                    removeMode = false;

                    setUninstallMode(false);
                    break;
                }

                case R.id.detailsButtonClose:

                    // Closes the dialog without saving anything from the form.
                    dismiss();

                    break;

                case R.id.detailsButtonConnectToDevice:

                    // Attaches when a device is known and its getConnection() returns null; otherwise it
                    // detaches only if currently connected. With no device and no connection, the
                    // click does nothing.
                    if (bleDevice != null && bleDevice.getConnection() == null)
                        screenController.attachTerminal(bleDevice);
                    else if (screenController.isDeviceConnected())
                        screenController.detachTerminal(bleDevice);

                    break;

                case R.id.detailsButtonSendBitRequest:

                    // The controller sends the BIT request over its current link; this button is
                    // enabled only while a "000" device is connected.
                    screenController.sendBitRequest();

                    break;

            }
        }
        catch (Throwable e) {
            logError(e);
        }
    }
}
