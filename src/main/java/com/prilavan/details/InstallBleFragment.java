/*
 * Lists Bluetooth LE peripherals found by a scan that the activity runs, lets the user pick one,
 * and mirrors the scan state in a button label and a progress bar. Scans are started and stopped
 * through the controller that AppGlobals returns; this fragment only relays taps and receives
 * devices through addDevice, which the inner adapter keeps unique by name. Scan state is never
 * pushed in: each count() call polls isScanning and refreshes the button and bar. addDevice needs
 * the adapter that onViewCreated creates, and onStop stops the scan whenever the fragment leaves
 * view.
 */
package com.prilavan.details;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;
import com.prilavan.globals.Countable;
import com.prilavan.globals.MainScreenController;

import com.garmelix.terminalio.TIOPeripheral;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstallBleFragment extends Fragment implements Countable, View.OnClickListener {

    private ListView                deviceList;
    private DeviceListAdapter       adapter;
    private ProgressBar             scanProgress;
    private Button                  scanButton;
    private ImageView               backButton;
    private TIOPeripheral           selectedDevice;

    /**
     * Update scan button based on activity busy state
     *
     * @param mode      busy state
     */
    @SuppressWarnings("all")
    private void updateScanButton(boolean mode) {
        // While the activity is scanning the label offers to stop, otherwise to scan.
        int id  = mode ? R.string.stop_scann : R.string.scan;

        try {
            String text = getString(id);

            // The label is set only when it differs, so repeated polls from count() leave an
            // unchanged button untouched.
            if(!scanButton.getText().equals(text)) {
                scanButton.setText(text);
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Update progress bar based on activity busy state
     *
     * @param mode      busy state
     */
    private void updateProgress(boolean mode) {
        int progressBarVisibility    = mode ? View.VISIBLE : View.GONE;

        // Visibility and animation change only when the mode flips; a repeated call with the same
        // mode does nothing.
        if(scanProgress.getVisibility() != progressBarVisibility) {
            scanProgress.setVisibility(progressBarVisibility);

            if (mode) {
                ObjectAnimator.ofInt(scanProgress, "progress", 79).start();
            } else {
                scanProgress.clearAnimation();
            }
        }
    }

    /**
     * Update view parts based on the activity busy state
     *
     */
    private void refreshScanState() {
        // The mode is read from the controller on each refresh rather than kept in a field here,
        // so both views always follow the activity's state.
        boolean _mode   = AppGlobals.getInstance().getActivity().isScanning();

        updateScanButton(_mode);
        updateProgress(_mode);
    }

    /**
     * Create a new instance of InstallBleFragment
     *
     * @return              instance of InstallBleFragment
     */
    static public InstallBleFragment newInstance() {
        return new InstallBleFragment();
    }

    @Override
    public void onStop() {
        // After the superclass's onStop, the activity's scan is also stopped.
        super.onStop();
        AppGlobals.getInstance().getActivity().stopScan();
    }

    /**
     * Returns selected BLE device
     *
     * @return      one of scanned BLE devices
     */
    public TIOPeripheral getSelectedDevice() {
        return selectedDevice;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is replaced by the inflated layout; if inflation throws, the error
        // is logged and the superclass result is returned instead.
        View _view  = super.onCreateView(inflater, container, savedInstanceState);

        try {
            _view   = inflater.inflate(R.layout.fragment_install_ble_device, container, false);
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }

        return _view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        deviceList      = view.findViewById(R.id.listViewInstallBle);
        scanProgress    = view.findViewById(R.id.progressBarInstallBle);
        scanButton      = view.findViewById(R.id.buttonBleInstallScan);
        backButton      = view.findViewById(R.id.imageViewBleInstallBack);

        // A new adapter comes with each view, so a recreated view starts with an empty list while
        // selectedDevice keeps its earlier value.
        adapter = new DeviceListAdapter(getActivity());

        deviceList.setAdapter(adapter);

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap only records the device; getSelectedDevice returns null until a row has
                // been tapped.
                selectedDevice  = adapter.getDeviceAt(i);
            }
        });

        scanButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * Add device to the list of scanned devices
     *
     * @param device found device
     */
    public void addDevice(TIOPeripheral device) {
        adapter.addDevice(device);
    }

    @Override
    public int count() {
        int result;

        // The result tells the caller whether the refresh worked: 0 on success, 39 if any step
        // threw, for example when updateProgress runs before onViewCreated has set scanProgress.
        try {
            refreshScanState();
            result = 0;
        } catch(Throwable e) {
            AppGlobals.logError(e);
            result = 39;
        }

        return result;
    }

    @Override
    @SuppressWarnings("all")
    public void onClick(View view) {
        MainScreenController _controller = AppGlobals.getInstance().getActivity();

        try {
            // Clicks from views other than these two buttons fall through the switch and do
            // nothing.
            switch(view.getId()) {
                // The scan button toggles: while scanning it stops the scan, otherwise it starts
                // one.
                case R.id.buttonBleInstallScan:     {   if(_controller.isScanning()) {
                                                            _controller.stopScan();
                                                        }
                                                        else {
                                                            _controller.startBleScan();
                                                        }   break;
                }
                // Back first stops the scan, then calls closeBleScanner.
                case R.id.imageViewBleInstallBack:  {   _controller.stopScan();
                                                        _controller.closeBleScanner();
                                                        break;
                }
            }
        } catch (Throwable e) {
            AppGlobals.logError(e);
        }
    }

    /**
     * Holds the found devices in arrival order and builds one centred text row per device, showing
     * its name.
     */
    @SuppressWarnings("all")
    class DeviceListAdapter extends BaseAdapter {

        private Context                 context;
        private List<TIOPeripheral>     devices;

        DeviceListAdapter(Context context) {
            this.context    = context;
            devices         = new ArrayList<>();
        }

        /**
         * Get device by position
         *
         * @param i         position
         * @return          device
         */
        public TIOPeripheral getDeviceAt(int i) {
            return devices.get(i);
        }

        /**
         * Add device to list of available devices
         *
         * @param device        show this device in list of devices
         */
        public void addDevice(TIOPeripheral device) {
            // With A and B listed, adding another A sets _flag on the first element and stops the
            // loop, so nothing is added; adding C leaves _flag false after every comparison, so C
            // is appended and the list redraws.
            boolean _flag       = false;
            Iterator<TIOPeripheral> _iterator   = devices.iterator();

            while(_iterator.hasNext()) {
                // A device whose getName() value equals that of one already listed is ignored. The loop
                // stops at the first match, so the list keeps the first-seen copy.
                _flag   = _iterator.next().getName().equals(device.getName());
                if(_flag)   break;
            }

            if(!_flag) {
                devices.add(device);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public TIOPeripheral getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so rows are told apart only by position, as getDeviceAt
            // does.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The recycled view passed in is not reused; each call builds a fresh TextView.
            TextView _display    = new TextView(context);

            _display.setText(getItem(i).getName());
            _display.setGravity(Gravity.CENTER);

            // setTextAppearance(int) is available only from API 23, so on older releases the name
            // keeps the default text style.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                _display.setTextAppearance(android.R.style.TextAppearance_Large);
            }

            return _display;
        }
    }
}
