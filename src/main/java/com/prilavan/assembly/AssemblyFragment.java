/*
 * Dialog where the user types or scans a device id, asks the host to fetch that device's assembly
 * records, and lists them, opening a detail dialog when a BIT or LOG row is tapped. The Enter
 * button checks the text with parseDeviceId, calls fetchAssembly on the host and switches to the
 * loading state; showResults later swaps in the list or the no-data text. Scanning takes two
 * steps: onClick starts a scan under key -111 and sets awaitingScan, and a later call of count
 * collects the scanned code. count also widens the dialog window once.
 */
package com.prilavan.assembly;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.api.telemetry.records.BitRecord;
import app.api.telemetry.records.LogRecord;
import app.api.telemetry.records.Record;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.PlaybackControl;
import com.prilavan.globals.ProjectHost;

import java.util.List;

public class AssemblyFragment extends DialogFragment
        implements PlaybackControl, View.OnClickListener, AdapterView.OnItemClickListener {

    private View openScannerButton;
    private View enterButton;
    private View backButton;
    private EditText deviceIdEditText;
    private ListView dataListView;
    private ProgressBar loadingProgressBar;
    private TextView noDataTextView;

    private AssemblyResultAdapter resultAdapter;

    /**
     * Set when the scanner is opened and cleared only when count receives a non-empty scanned
     * code.
     */
    private boolean awaitingScan = false;
    /**
     * Becomes true once the window has been set to full size, so count resizes it at most once.
     */
    private boolean windowSized = false;

    /**
     * Hides both the list and the no-data text so that only the progress bar is visible while a
     * fetch is pending.
     */
    private void showLoadingState()
    {
        try {
            dataListView.setVisibility(View.GONE);
            noDataTextView.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
        } catch (Throwable ex) {
            AppGlobals.logError(ex);
        }
    }

    public AssemblyFragment() {
        // Required empty public constructor
    }

    /**
     * With a null id no arguments are set at all, and onViewCreated then leaves the field empty.
     */
    public static AssemblyFragment newInstance(String deviceId) {
        AssemblyFragment fragment = new AssemblyFragment();

        Bundle args = new Bundle();
        if (deviceId != null) {
            args.putString("DeviceId", deviceId);
            fragment.setArguments(args);
        }

        return fragment;
    }

    /**
     * Parse the device id from the text field. 15 symbols are expected.
     * If symbol 15 is ';' then the part before ';' is the intended result.
     */
    private String parseDeviceId(String id)
    {
        String res = null;
        int errMsg = 0;

        try {

            // Example: "ABCDEFGHIJKLMNO;xyz" has ';' at index 15, and the text before it is 15
            // characters, so the recursive call accepts it. If a ';' also appears earlier, the
            // part before it is shorter and fails the length check.
            if (id == null || id.isEmpty())
                errMsg = R.string.msg_device_field_empty;
            else if (id.length() == 15)
                res = id;
            else if (id.length() > 15 && id.charAt(15) == ';')
                res = parseDeviceId(id.split(";")[0]);
            else
                errMsg = R.string.msg_invalid_device_length;

            // A toast appears only when an error message was chosen. Every failing path returns
            // null, and the caller treats null as "do nothing".
            if (res == null && errMsg != 0)
                Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();

        } catch(Throwable ex) {
            AppGlobals.logError(ex);
        }

        return res;
    }

    /**
     * Returns an empty string if the field is not yet bound, so callers never get null.
     */
    public String getDeviceIdText()
    {
        String res = "";
        try {
            res = deviceIdEditText.getText().toString();
        } catch(Throwable ex) {
            AppGlobals.logError(ex);
        }

        return(res);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_assembly_line, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            openScannerButton = view.findViewById(R.id.assemblyOpenScannerButton);
            enterButton = view.findViewById(R.id.assemblyEnterButton);
            backButton = view.findViewById(R.id.assemblyBackButton);
            deviceIdEditText = view.findViewById(R.id.assemblyDeviceIdEditText);
            dataListView = view.findViewById(R.id.assemblyDataListView);
            loadingProgressBar = view.findViewById(R.id.assemblyLoadingProgressBar);
            noDataTextView = view.findViewById(R.id.assemblyNoDataTextView);

            openScannerButton.setOnClickListener(this);
            enterButton.setOnClickListener(this);
            backButton.setOnClickListener(this);

            dataListView.setOnItemClickListener(this);

            // The id in the arguments is shown only as a preset. Nothing is fetched until Enter is
            // pressed.
            Bundle args = getArguments();
            if (args != null) {
                String id = args.getString("DeviceId");
                // Preset the device id passed in the arguments
                if (id != null && !id.isEmpty())
                    deviceIdEditText.setText(id);
            }

        } catch(Throwable ex) {
            AppGlobals.logError(ex);;
        }
    }

    /**
     * These PlaybackControl members do nothing in this dialog.
     */
    @Override
    public void selectName(String name, boolean b, boolean b1) {

    }

    @Override
    public void selectIndex(int index, boolean b, boolean b1) {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isPlaying() {
        // Reports the dialog as playing for as long as the fragment is visible.
        return(isVisible());
    }

    @Override
    public boolean handleBack() {
        // Returning false leaves back handling to the caller.
        return(false);
    }

    @Override
    public int count() {
        try {

            // When scanner is opened, we are awaiting the scanned id. If there is one,
            // show it in the device id field, clear the flag and reset the results
            if (awaitingScan) {
                // Reads with the same key -111 that onClick passes to startBarcodeScan when the
                // scanner opens. Null or empty means no scan yet, so the flag stays set and the
                // next call checks again.
                String scannedId = AppGlobals.getInstance().getLogger().takeScannedCode(-111);
                if (scannedId != null && !scannedId.isEmpty()) {

                    // Keep only the part before ';'
                    if (scannedId.contains(";"))
                        scannedId = scannedId.split(";")[0];

                    setDeviceIdText(scannedId);
                    awaitingScan = false;
                    // Called with no records to reset the list to the no-data state for the newly
                    // scanned id.
                    showResults(scannedId, null);
                    Toast.makeText(getActivity(), R.string.msg_if_ok_press_load_btn, Toast.LENGTH_SHORT).show();
                }
            }

            // One-time set the window full screen for this dialog
            if (!windowSized) {
                // If getDialog returns null this throws, the error is logged and windowSized stays
                // false, so a later call tries again.
                Window window = getDialog().getWindow();

                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    windowSized = true;
                }
            }

        } catch(Throwable ex) {
            AppGlobals.logError(ex);
        }

        return 0;
    }

    public void setDeviceIdText(String text)
    {
        try {

            deviceIdEditText.setText(text);

        } catch(Throwable ex) {
            AppGlobals.logError(ex);
        }
    }

    /**
     * Show the records, or the no-data text if there are none.
     */
    public void showResults(String deviceId, List<Record> items)
    {
        try {

            deviceId.equals(getDeviceIdText());

            // Hides the progress bar on every call, so records arriving after showLoadingState end
            // the loading state.
            loadingProgressBar.setVisibility(View.GONE);

            if (items == null || items.isEmpty()) {
                noDataTextView.setVisibility(View.VISIBLE);
                dataListView.setVisibility(View.GONE);
            } else {
                // The adapter is created on the first non-empty result and reused afterwards, so
                // it has items before the list ever sees it.
                if (resultAdapter == null)
                    resultAdapter = new AssemblyResultAdapter(getActivity());

                resultAdapter.setItems(items);

                if (dataListView.getAdapter() == null)
                    dataListView.setAdapter(resultAdapter);

                // Needed on every call after the first, because the adapter is already attached
                // and only its items were replaced.
                resultAdapter.notifyDataSetChanged();

                noDataTextView.setVisibility(View.GONE);
                dataListView.setVisibility(View.VISIBLE);
            }

        } catch(Throwable ex) {
            AppGlobals.logError(ex);
        }
    }

    @Override
    public void onClick(View view) {
        try {

            ProjectHost host = AppGlobals.getInstance().getLogger();

            switch (view.getId()) {
                case R.id.assemblyOpenScannerButton:
                    // Clears the field so the scanned code, once collected by count, replaces any
                    // old text.
                    setDeviceIdText("");
                    // The key -111 must match the one count passes to takeScannedCode, or the
                    // scanned code is never collected.
                    host.startBarcodeScan(-111);
                    awaitingScan = true;
                    break;

                case R.id.assemblyEnterButton:
                    String deviceId = parseDeviceId(getDeviceIdText());
                    if (deviceId != null) {
                        host.fetchAssembly(deviceId);
                        // showResults first clears old rows and shows the no-data text, and
                        // showLoadingState then hides that text again and shows the progress bar.
                        showResults(deviceId, null);
                        showLoadingState();
                    }
                    break;

                case R.id.assemblyBackButton:
                    dismiss();
                    break;
            }

        } catch (Throwable ex) {
            AppGlobals.logError(ex);
        }
    }

    public void showLogDialog(LogRecord record) {
        try {
            // The detail dialog is shown through the parent fragment manager with no tag.
            AssemblyLogFragment.newInstance(record).show(getParentFragmentManager(), null);
        } catch(Throwable ex) {
            AppGlobals.logError(ex);
        }
    }

    public void showBitDialog(BitRecord record) {
        try {
            AssemblyBitFragment.newInstance(record).show(getParentFragmentManager(), null);
        } catch (Throwable ex) {
            AppGlobals.logError(ex);
        }
    }

    /**
     * Opens the detail dialog of the clicked record.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        try {

            // The position comes from the list, so it indexes the records most recently given to
            // resultAdapter.
            Record record = resultAdapter.getItem(i);

            // Only BIT and LOG records open a dialog; other types are ignored.
            switch (record.getType()) {
                case BIT:
                    showBitDialog((BitRecord) record);
                    break;

                case LOG:
                    showLogDialog((LogRecord) record);
                    break;
            }

        } catch(Throwable ex) {
            AppGlobals.logError(ex);
        }

    }

    @Override
    public Object getCurrentItem() {
        return(null);
    }
}
