// Stand-in for the Terminal I/O BLE library's TIOPeripheral: a device found by the stand-in's scan
// (TIOManager), with the name and TIO advertisement read from its scan record.
package com.garmelix.terminalio;

import java.io.IOException;

public class TIOPeripheral {
    private final String address;
    private String name = "";
    private BondedDevice advertisement;
    private boolean shallBeSaved = true;
    private TIOConnection connection;

    TIOPeripheral(String address) {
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
    public synchronized TIOConnection e() {
        return connection;
    }

    /** getAdvertisement */
    public synchronized BondedDevice f() {
        return advertisement;
    }

    /** connect */
    public synchronized TIOConnection a(TIOConnectionCallback callback) throws IOException {
        if (connection != null) {
            throw new IOException("This sensor already has a connection.");
        }
        connection = new TIOConnection(this, callback);
        return connection;
    }

    synchronized void release(TIOConnection ended) {
        if (connection == ended) {
            connection = null;
        }
    }

    @Override
    public String toString() {
        return d() + " " + address;
    }
}
