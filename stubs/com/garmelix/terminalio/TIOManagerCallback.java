// Stand-in for the Terminal I/O BLE library's TIOManagerCallback.
package com.garmelix.terminalio;

public interface TIOManagerCallback {
    void onPeripheralFound(TIOPeripheral peripheral);

    /** A known peripheral's advertisement changed. */
    void onPeripheralUpdate(TIOPeripheral peripheral);
}
