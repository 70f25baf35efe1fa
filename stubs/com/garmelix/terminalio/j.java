// Stand-in for the Terminal I/O BLE library's TIOManagerCallback (obfuscated as j).
package com.garmelix.terminalio;

public interface j {
    /** onPeripheralFound */
    void a(k peripheral);

    /** onPeripheralUpdate: a known peripheral's advertisement changed */
    void b(k peripheral);
}
