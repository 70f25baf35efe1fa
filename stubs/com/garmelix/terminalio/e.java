// Stand-in for the Terminal I/O BLE library's TIOConnectionCallback (obfuscated as e), in the
// order of its declaration.
package com.garmelix.terminalio;

public interface e {
    /** onConnected */
    void a(d_2 connection);

    /** onConnectFailed */
    void a(d_2 connection, String errorMessage);

    /** onDisconnected; the message is empty after a disconnect the app asked for */
    void b(d_2 connection, String errorMessage);

    /** onDataReceived */
    void a(d_2 connection, byte[] data);

    /** onDataTransmitted */
    void a(d_2 connection, int status, int bytesWritten);

    /** onReadRemoteRssi */
    void b(d_2 connection, int status, int rssi);

    /** onLocalUARTMtuSizeUpdated */
    void a(d_2 connection, int mtuSize);

    /** onRemoteUARTMtuSizeUpdated */
    void b(d_2 connection, int mtuSize);
}
