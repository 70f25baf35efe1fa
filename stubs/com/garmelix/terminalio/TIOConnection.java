// Stand-in for the Terminal I/O BLE library's TIOConnection: the UART link to a peripheral, carried
// by a ConnectionManager transport to the simulated sensor. States: 0 disconnected, 1 connecting,
// 2 connected, 3 disconnecting. Callbacks (TIOConnectionCallback) come on the main looper.
package com.garmelix.terminalio;

import java.io.IOException;

public class TIOConnection {
    private final Transport transport;

    TIOConnection(TIOPeripheral peripheral, TIOConnectionCallback callback) throws IOException {
        this.transport = ConnectionManager.getInstance().connect(peripheral.getAddress(), new TransportListener() {
            @Override
            public void onState(Transport transport, int state) {}

            @Override
            public void onStateDetail(Transport transport, int state, int substate) {}

            @Override
            public void onConnected(Transport transport) {
                callback.onConnected(TIOConnection.this);
            }

            @Override
            public void onName(Transport transport, String name) {}

            @Override
            public void onData(Transport transport, byte[] data) {
                callback.onDataReceived(TIOConnection.this, data);
            }

            @Override
            public void onDisconnected(Transport transport, int disconnectType) {
                peripheral.release(TIOConnection.this);
                callback.onDisconnected(TIOConnection.this, "");
            }

            @Override
            public void onError(Transport transport, int error, int detail) {}

            @Override
            public void onWarning(Transport transport, String reason) {}
        });
    }

    public int getConnectionState() {
        return transport.getState();
    }

    public void transmit(byte[] data) throws IOException {
        if (transport.getState() != 2) {
            throw new IOException("Not connected");
        }
        transport.write(data);
    }

    public void disconnect() throws IOException {
        transport.close();
    }
}
