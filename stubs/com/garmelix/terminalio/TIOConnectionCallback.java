// Stand-in for the Terminal I/O BLE library's TIOConnectionCallback, in the order of its
// declaration.
package com.garmelix.terminalio;

public interface TIOConnectionCallback {
    void onConnected(TIOConnection connection);

    void onConnectFailed(TIOConnection connection, String errorMessage);

    /** The message is empty after a disconnect the app asked for. */
    void onDisconnected(TIOConnection connection, String errorMessage);

    void onDataReceived(TIOConnection connection, byte[] data);

    void onDataTransmitted(TIOConnection connection, int status, int bytesWritten);

    void onReadRemoteRssi(TIOConnection connection, int status, int rssi);

    void onLocalUARTMtuSizeUpdated(TIOConnection connection, int mtuSize);

    void onRemoteUARTMtuSizeUpdated(TIOConnection connection, int mtuSize);
}
