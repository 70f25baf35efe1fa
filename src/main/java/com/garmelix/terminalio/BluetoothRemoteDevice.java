/*
 * Wraps a platform Bluetooth device as a RemoteDevice that holds at most one Transport at a time.
 * connect asks the ConnectionManager singleton for a transport and stores it. getState reads the
 * state from that transport, or returns 0 when none is held. disconnect closes and drops the
 * transport, while clearTransport drops it without closing; either way connect is accepted again.
 * Bond info can be replaced through updateBondInfo, and auto-connect starts enabled.
 */
package com.garmelix.terminalio;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.IOException;

final class BluetoothRemoteDevice implements RemoteDevice {
  private BluetoothDevice device;
  private Transport transport;
  private boolean autoConnect;
  private BondedDevice bondInfo;

  BluetoothRemoteDevice(BluetoothDevice device, Context context, BondedDevice bondInfo) {
    this.device = device;
    this.bondInfo = bondInfo;
    this.autoConnect = true;
  }

  @Override
  public Transport connect(TransportListener listener) throws IOException {
    int state = getState();
    Logger.logWithCaller("connect in state " + state);
    // Refused while a transport is held and also whenever the state is nonzero, so a second call
    // without an intervening disconnect or clearTransport throws.
    if (transport != null || state != 0) {
      throw new IOException("Already connected or connecting... ");
    }
    transport = ConnectionManager.getInstance().connect(this, listener);
    return transport;
  }

  @Override
  public String getAddress() {
    return device.getAddress();
  }

  @Override
  public void setAutoConnect(boolean doit) {
    autoConnect = doit;
  }

  /**
   * Returns true only when the stored info was absent or differs according to sameAs. If the info
   * is equal, the old object is kept and false is returned.
   */
  boolean updateBondInfo(BondedDevice newInfo) {
    if (bondInfo == null || !bondInfo.sameAs(newInfo)) {
      bondInfo = newInfo;
      return true;
    }
    return false;
  }

  @Override
  public int getState() {
    if (transport != null) {
      return transport.getState();
    }
    return 0;
  }

  @Override
  public boolean isAutoConnect() {
    return autoConnect;
  }

  @Override
  public String getName() {
    // The platform name can be null, so an empty string is returned instead and toString and
    // callers need no null check.
    if (device.getName() == null) {
      return "";
    }
    return device.getName();
  }

  @Override
  public Transport getTransport() {
    return transport;
  }

  @Override
  public BondedDevice getBondInfo() {
    return bondInfo;
  }

  void disconnect() {
    if (transport != null) {
      try {
        transport.close();
      } catch (Exception e) {
        Logger.logException(e);
      }
      // Dropped even when close throws, so that a later connect is not refused.
      transport = null;
    }
  }

  /**
   * Unlike disconnect, this does not close the transport.
   */
  void clearTransport() {
    transport = null;
  }

  public String toString() {
    return getName() + " " + getAddress();
  }

}
