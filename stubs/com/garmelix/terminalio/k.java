// Stand-in for the Terminal I/O BLE library's TIOPeripheral (obfuscated as k): a device found by
// the stand-in's scan (i), with the name and TIO advertisement read from its scan record.
package com.garmelix.terminalio;

import java.io.IOException;

public class k {
    private final String address;
    private String name = "";
    private BondedDevice advertisement;
    private boolean shallBeSaved = true;
    private d_2 connection;

    k(String address) {
        this.address = address;
    }

    /** Takes a new advertisement; true when it differs from the last one. */
    synchronized boolean update(String name, BondedDevice advertisement) {
        boolean changed = this.advertisement == null || !this.advertisement.sameAs(advertisement) || !this.name.equals(name);
        this.name = name;
        this.advertisement = advertisement;
        return changed;
    }

    /** getAddress */
    public String a() {
        return address;
    }

    /** getName */
    public synchronized String d() {
        return name;
    }

    /** getConnectionState */
    public synchronized int b() {
        return connection == null ? 0 : connection.b();
    }

    /** shallBeSaved */
    public synchronized boolean c() {
        return shallBeSaved;
    }

    /** setShallBeSaved */
    public synchronized void a(boolean shallBeSaved) {
        this.shallBeSaved = shallBeSaved;
    }

    /** getConnection; null when not connected */
    public synchronized d_2 e() {
        return connection;
    }

    /** getAdvertisement */
    public synchronized BondedDevice f() {
        return advertisement;
    }

    /** connect */
    public synchronized d_2 a(e callback) throws IOException {
        if (connection != null) {
            throw new IOException("This sensor already has a connection.");
        }
        connection = new d_2(this, callback);
        return connection;
    }

    synchronized void release(d_2 ended) {
        if (connection == ended) {
            connection = null;
        }
    }

    @Override
    public String toString() {
        return d() + " " + address;
    }
}
