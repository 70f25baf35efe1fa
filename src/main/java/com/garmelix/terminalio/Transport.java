/*
 * Minimal channel to a connected device: write bytes, read state and close.
 */
package com.garmelix.terminalio;

import java.io.IOException;

public interface Transport {
  void close() throws IOException;
  void write(byte[] data);
  int getState();
}
