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

    /** initialize */
    public static synchronized void a(Context context) {
        if (instance == null) {
            instance = new TIOManager(context.getApplicationContext());
        }
    }

    /** getInstance; null before initialize */
    public static synchronized TIOManager h() {
        return instance;
    }

    /** enableTrace */
    public static void a(boolean enable) {
        trace = enable;
    }

    /** done: stops scanning and closes the connections */
    public void a() {
        g();
        for (TIOPeripheral peripheral : b()) {
            TIOConnection connection = peripheral.e();
            if (connection != null) {
                try {
                    connection.a();
                } catch (IOException e) {
                    Log.e("TIO", "done", e);
                }
            }
        }
        synchronized (TIOManager.class) {
            instance = null;
        }
    }

    /** isBluetoothEnabled: the simulated adapter is always on */
    public boolean c() {
        return true;
    }

    /** startScan */
    public void a(TIOManagerCallback callback) {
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
            peripheral = a(address);
            found = peripheral == null;
            if (found) {
                peripheral = new TIOPeripheral(address);
                peripherals.add(peripheral);
            }
        }
        boolean changed = peripheral.update(data.getName(), advertisement);
        if (found) {
            callback.a(peripheral);
        } else if (changed) {
            callback.b(peripheral);
        }
    }

    /** stopScan */
    public synchronized void g() {
        scanCallback = null;
    }

    /** removeAllPeripherals */
    public synchronized void d() {
        peripherals.clear();
    }

    /** savePeripherals: keeps the addresses of the peripherals that shall be saved */
    public void e() {
        Set<String> saved = new HashSet<>();
        for (TIOPeripheral peripheral : b()) {
            if (peripheral.c()) {
                saved.add(peripheral.a());
            }
        }
        context.getSharedPreferences("TIOPeripherals", Context.MODE_PRIVATE).edit().putStringSet("addresses", saved).apply();
    }

    /** getPeripherals */
    public synchronized TIOPeripheral[] b() {
        return peripherals.toArray(new TIOPeripheral[0]);
    }

    /** findPeripheral; null when not known */
    public synchronized TIOPeripheral a(String address) {
        for (TIOPeripheral peripheral : peripherals) {
            if (peripheral.a().equalsIgnoreCase(address)) {
                return peripheral;
            }
        }
        return null;
    }
}
