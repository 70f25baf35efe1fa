// Part of the Terminal I/O BLE library stand-in: the library's connection manager, as the in-tree
// BluetoothRemoteDevice calls it (and as the stand-in's TIOConnection uses it). A connection
// reaches the simulated sensor when the address is the sensor's. Transport states: 0 disconnected,
// 1 connecting, 2 connected, 3 disconnecting. Listener callbacks come on the main looper; received
// data arrives in chunks of at most 20 bytes, as over BLE.
package com.garmelix.terminalio;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Arrays;

final class ConnectionManager {
    private static final int MTU = 20;
    private static ConnectionManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    Transport connect(RemoteDevice device, TransportListener listener) throws IOException {
        return connect(device.getAddress(), listener);
    }

    Transport connect(String address, TransportListener listener) throws IOException {
        if (!SimulatedSensor.INSTANCE.address.equalsIgnoreCase(address)) {
            throw new IOException("No device in range with address " + address);
        }
        SimulatedSensor.INSTANCE.reset();
        final SensorLink link = new SensorLink(listener);
        handler.post(() -> {
            if (link.state == 1) {
                link.state = 2;
                listener.onConnected(link);
            }
        });
        return link;
    }

    private final class SensorLink implements Transport {
        private final TransportListener listener;
        private volatile int state = 1;

        SensorLink(TransportListener listener) {
            this.listener = listener;
        }

        @Override
        public void close() {
            if (state == 0 || state == 3) {
                return;
            }
            state = 3;
            handler.post(() -> {
                state = 0;
                listener.onDisconnected(this, 0);
            });
        }

        @Override
        public void write(byte[] data) {
            if (state != 2) {
                return;
            }
            byte[] answer = SimulatedSensor.INSTANCE.receive(data);
            for (int from = 0; from < answer.length; from += MTU) {
                byte[] chunk = Arrays.copyOfRange(answer, from, Math.min(answer.length, from + MTU));
                handler.post(() -> {
                    if (state == 2) {
                        listener.onData(this, chunk);
                    }
                });
            }
        }

        @Override
        public int getState() {
            return state;
        }
    }
}
