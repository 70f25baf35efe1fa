// Stand-in for the Terminal I/O BLE library's TIOManager. There is no BLE radio here: the one device
// in range is SimulatedSensor, which a scan finds from its advertisement. Scan callbacks
// (TIOManagerCallback) come on the main looper.
package com.garmelix.terminalio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TIOManager {
    private static TIOManager instance;
    private static boolean trace;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TIOPeripheral> peripherals = new ArrayList<>();
    private TIOManagerCallback scanCallback;

    private TIOManager(Context context) {
        this.context = context;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new TIOManager(context.getApplicationContext());
        }
    }

    /** Null before initialize. */
    public static synchronized TIOManager getInstance() {
        return instance;
    }

    public static void enableTrace(boolean enable) {
        trace = enable;
    }

    /** Stops scanning and closes the connections. */
    public void done() {
        stopScan();
        for (TIOPeripheral peripheral : getPeripherals()) {
            TIOConnection connection = peripheral.getConnection();
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (IOException e) {
                    Log.e("TIO", "done", e);
                }
            }
        }
        synchronized (TIOManager.class) {
            instance = null;
        }
    }

    /** The simulated adapter is always on. */
    public boolean isBluetoothEnabled() {
        return true;
    }

    public void startScan(TIOManagerCallback callback) {
        synchronized (this) {
            scanCallback = callback;
        }
        if (trace) {
            Log.d("TIO", "startScan");
        }
        final SimulatedSensor sensor = SimulatedSensor.INSTANCE;
        // The sensor's next advertisement is heard one advertising interval after the scan starts.
        handler.postDelayed(() -> onAdvertisement(sensor.address, sensor.advertisement()), SimulatedSensor.ADVERTISING_INTERVAL_MS);
    }

    private void onAdvertisement(String address, byte[] scanRecord) {
        AdvertisementData data = AdvertisementData.parse(scanRecord);
        BondedDevice advertisement = BondedDevice.parse(address, 0, data.getData());
        TIOManagerCallback callback;
        TIOPeripheral peripheral;
        boolean found;
        synchronized (this) {
            callback = scanCallback;
            // Only TIO peripherals count, and only while scanning.
            if (callback == null || advertisement == null) {
                return;
            }
            peripheral = findPeripheral(address);
            found = peripheral == null;
            if (found) {
                peripheral = new TIOPeripheral(address);
                peripherals.add(peripheral);
            }
        }
        boolean changed = peripheral.update(data.getName(), advertisement);
        if (found) {
            callback.onPeripheralFound(peripheral);
        } else if (changed) {
            callback.onPeripheralUpdate(peripheral);
        }
    }

    public synchronized void stopScan() {
        scanCallback = null;
    }

    public synchronized void removeAllPeripherals() {
        peripherals.clear();
    }

    /** Keeps the addresses of the peripherals that shall be saved. */
    public void savePeripherals() {
        Set<String> saved = new HashSet<>();
        for (TIOPeripheral peripheral : getPeripherals()) {
            if (peripheral.shallBeSaved()) {
                saved.add(peripheral.getAddress());
            }
        }
        context.getSharedPreferences("TIOPeripherals", Context.MODE_PRIVATE).edit().putStringSet("addresses", saved).apply();
    }

    public synchronized TIOPeripheral[] getPeripherals() {
        return peripherals.toArray(new TIOPeripheral[0]);
    }

    /** Null when not known. */
    public synchronized TIOPeripheral findPeripheral(String address) {
        for (TIOPeripheral peripheral : peripherals) {
            if (peripheral.getAddress().equalsIgnoreCase(address)) {
                return peripheral;
            }
        }
        return null;
    }
}
