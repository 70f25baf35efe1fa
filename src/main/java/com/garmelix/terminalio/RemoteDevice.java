/*
 * Contract for a remote device that is connected through a Transport and reports its address,
 * name, state and bond info.
 */
package com.garmelix.terminalio;

import java.io.IOException;

public interface RemoteDevice {
  Transport connect(TransportListener transportListener) throws IOException;
  String getAddress();
  void setAutoConnect(boolean doit);
  int getState();
  boolean isAutoConnect();
  String getName();
  Transport getTransport();
  BondedDevice getBondInfo();
}
