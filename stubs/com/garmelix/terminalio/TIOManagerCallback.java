// Stand-in for the Terminal I/O BLE library's TIOManagerCallback.
package com.garmelix.terminalio;

public interface TIOManagerCallback {
    /** onPeripheralFound */
    void a(TIOPeripheral peripheral);

    /** onPeripheralUpdate: a known peripheral's advertisement changed */
    void b(TIOPeripheral peripheral);
}
