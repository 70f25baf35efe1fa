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

    public String getAddress() {
        return address;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized int getConnectionState() {
        return connection == null ? 0 : connection.getConnectionState();
    }

    public synchronized boolean shallBeSaved() {
        return shallBeSaved;
    }

    public synchronized void setShallBeSaved(boolean shallBeSaved) {
        this.shallBeSaved = shallBeSaved;
    }

    /** Null when not connected. */
    public synchronized TIOConnection getConnection() {
        return connection;
    }

    public synchronized BondedDevice getAdvertisement() {
        return advertisement;
    }

    public synchronized TIOConnection connect(TIOConnectionCallback callback) throws IOException {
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
        return getName() + " " + address;
    }
}
