/*
 * Callbacks a Transport sends to its listener. Each receives the transport itself, so one listener
 * can serve several transports.
 */
package com.garmelix.terminalio;

public interface TransportListener {
  void onState(Transport transport, int state);
  void onStateDetail(Transport transport, int state, int substate);
  void onConnected(Transport transport);
  void onName(Transport transport, String name);
  void onData(Transport transport, byte[] data);
  void onDisconnected(Transport transport, int disconnectType);
  void onError(Transport transport, int error, int detail);
  void onWarning(Transport transport, String reason);
}
