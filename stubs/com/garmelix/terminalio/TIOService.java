// Part of the Terminal I/O BLE library stand-in: the library's per-device event sink that the
// in-tree ServiceBridge forwards DeviceConnection events to, tagged with a device ID.
package com.garmelix.terminalio;

interface TIOService {
    void onDeviceStatus(int deviceId, int category, int value);

    void onDeviceMessage(int deviceId, String message);

    void onDeviceEvent(int deviceId, int event, int substate);

    void onDeviceLog(int deviceId, String message);

    void onDeviceDisconnected(int deviceId);

    void onDeviceData(int deviceId, byte[] data);

    void onDeviceValue(int deviceId, int kind, int value);

    void onDeviceError(int deviceId, int kind, int code);
}
