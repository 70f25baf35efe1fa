/*
 * Holds the bond state a device announces: its address, a BondMode and whether it requests a
 * connection. parse accepts a scan record only if it is at least seven bytes long and its first
 * four bytes match a fixed header, and returns null otherwise. sameAs compares all three fields
 * and decides whether stored bond info has changed.
 */
package com.garmelix.terminalio;

public class BondedDevice {
  enum BondMode {
    BondingOnly(0),
    Functional(1),
    BondableFunctional(0x0010);

    private int _value;

    BondMode(int value) {
      _value = value;
    }

    /**
     * Only 0 and 1 map to their own modes. Every other value, such as 0x10 or 5, falls through to
     * BondableFunctional.
     */
    public static BondMode fromValue(int value) {
      if (value == BondingOnly._value) {
        return BondingOnly;
      } else if (value == Functional._value) {
        return Functional;
      } else {
        return BondableFunctional;
      }
    }

    /**
     * An overload taking a BondMode that compares the numeric values.
     */
    public boolean equals(BondMode other) {
      return _value == other._value;
    }

    public int getValue() {
      return _value;
    }
  }

  private String address = "";
  private BondMode bondMode =BondMode.BondableFunctional;
  private boolean connectionRequested;

  private BondedDevice(String address, int status) {
    this.address = address;
  }

  static final BondedDevice parse(String address, int status, byte[] scanRecord) {
    BondedDevice bd = new BondedDevice(address, status);
    if (bd.parseFields(scanRecord)) {
      return bd;
    }
    return null;
  }

  private boolean parseFields(byte[] scanRecord) {
    if (scanRecord.length < 7) {
      return false;
    }
    // Byte 4 is not read. Byte 5 gives the mode, and byte 6 gives the connection flag, which is
    // set only when it equals 1.
    if ((scanRecord[0] & 0xff) != 0x8f) { return false; }
    if ((scanRecord[1] & 0xff) != 0x00) { return false; }
    if ((scanRecord[2] & 0xff) != 0x09) { return false; }
    if ((scanRecord[3] & 0xff) != 0xb0) { return false; }
    connectionRequested = (scanRecord[6] == 0x01);
    bondMode = BondMode.fromValue(scanRecord[5]);
    return true;
  }

  public boolean sameAs(BondedDevice other) {
    if (!address.equals(other.address)) {
      return false;
    } else if (!bondMode.equals(other.bondMode)) {
      return false;
    }
    if (connectionRequested != other.connectionRequested) {
      return false;
    }
    return true;
  }

  public String toString() {
    String value = address;
    value+= " [";
    value += bondMode.toString();
    if (connectionRequested) {
      value+= " connection requested";
    }
    value+= "]";
    return value;
  }

}
