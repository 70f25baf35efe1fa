// Stand-in for the Terminal I/O BLE library's TIOConnectionCallback, in the order of its
// declaration.
package com.garmelix.terminalio;

public interface TIOConnectionCallback {
    /** onConnected */
    void a(TIOConnection connection);

    /** onConnectFailed */
    void a(TIOConnection connection, String errorMessage);

    /** onDisconnected; the message is empty after a disconnect the app asked for */
    void b(TIOConnection connection, String errorMessage);

    /** onDataReceived */
    void a(TIOConnection connection, byte[] data);

    /** onDataTransmitted */
    void a(TIOConnection connection, int status, int bytesWritten);

    /** onReadRemoteRssi */
    void b(TIOConnection connection, int status, int rssi);

    /** onLocalUARTMtuSizeUpdated */
    void a(TIOConnection connection, int mtuSize);

    /** onRemoteUARTMtuSizeUpdated */
    void b(TIOConnection connection, int mtuSize);
}
