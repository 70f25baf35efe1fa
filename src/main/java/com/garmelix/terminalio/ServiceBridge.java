/*
 * Turns the callbacks of a DeviceConnection into calls on a TIOService, tagging each with the
 * deviceId given at construction so the service can tell its connections apart. The value and
 * error-code callbacks pass 0 as the extra second argument.
 */
package com.garmelix.terminalio;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

class ServiceBridge extends DeviceConnection {
  TIOService service;
  /**
   * Not changed here after construction, and every forwarded call carries it.
   */
  int deviceId;

  ServiceBridge(TIOService s, BluetoothDevice device, Context context, int dId) {
    super(device, context);
    this.service = s;
    this.deviceId = dId;
  }

  @Override
  protected void onStatus(int category, int value) {
    service.onDeviceStatus(deviceId, category, value);
  }

  @Override
  protected void onMessage(String message) {
    service.onDeviceMessage(deviceId, message);
  }

  @Override
  protected void onDeviceEvent(int event, int substate) {
    service.onDeviceEvent(deviceId, event, substate);
  }

  @Override
  protected void onLog(String message) {
    service.onDeviceLog(deviceId, message);
  }

  @Override
  protected void onDisconnected() {
    service.onDeviceDisconnected(deviceId);
  }

  @Override
  protected void onDataReceived(byte[] data) {
    service.onDeviceData(deviceId, data);
  }

  @Override
  protected void onValue(int value) {
    service.onDeviceValue(deviceId, 0, value);
  }

  @Override
  protected void onErrorCode(int code) {
    service.onDeviceError(deviceId, 0, code);
  }

  public int getDeviceId() {
    return deviceId;
  }

}
