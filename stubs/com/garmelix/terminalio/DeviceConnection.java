// Part of the Terminal I/O BLE library stand-in: the library's base for one device's connection
// events, which the in-tree ServiceBridge subclasses.
package com.garmelix.terminalio;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

abstract class DeviceConnection {
    final BluetoothDevice device;
    final Context context;

    DeviceConnection(BluetoothDevice device, Context context) {
        this.device = device;
        this.context = context;
    }

    protected abstract void onStatus(int category, int value);

    protected abstract void onMessage(String message);

    protected abstract void onDeviceEvent(int event, int substate);

    protected abstract void onLog(String message);

    protected abstract void onDisconnected();

    protected abstract void onDataReceived(byte[] data);

    protected abstract void onValue(int value);

    protected abstract void onErrorCode(int code);
}
