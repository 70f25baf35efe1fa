/*
 * Decodes a Bluetooth advertising scan record, a run of length-prefixed fields, into service
 * UUIDs, a device name and a raw payload. parse builds an empty instance and lets parseRecords
 * walk the fields, passing each field's type and bytes to handleTag, which routes them to the
 * UUID, name or data setters. Any exception while parsing is logged and the partly filled record
 * is still returned, so parse never returns null.
 */
package com.garmelix.terminalio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

class AdvertisementData {
  protected ArrayList<UUID> uuids = new ArrayList<UUID>();
  protected String name = "";
  protected byte[] data = new byte[0];

  private AdvertisementData() {
  }

  public static final AdvertisementData parse(byte[] scanRecord) {
    AdvertisementData record = new AdvertisementData();
    try {
      record.parseRecords(scanRecord);
    } catch (Exception e) {
      // Fields handled before the failure stay in the result; the fields after it are skipped.
      Logger.logException(e);
    }
    return record;
  }

  public final String getName() {
    return name;
  }

  /**
   * Types not listed here are ignored. Both name types overwrite name, so the last name field in
   * the record wins.
   */
  protected void handleTag(int tag, byte tagData[]) {
    switch (tag) {
    case 0x02:
    case 0x03:
      addUuid16(tagData);
      break;
    case 0x06:
    case 0x07:
      addUuid128(tagData);
      break;
    case 0x08:
      setNameFromBytes(tagData, true);
      break;
    case 0x09:
      setNameFromBytes(tagData, false);
      break;
    case 0xFF:
      setData(tagData);
      break;
    }
  }

  protected void addUuid128(byte[] tagData) {
    StringBuilder builder = new StringBuilder();
    // Bytes are read in reverse, so the field's last byte becomes the first hex pair. Dashes after
    // pairs 4, 6, 8 and 10 give the 8-4-4-4-12 UUID layout. Only the first 16 bytes are read, and
    // a shorter field throws.
    for (int i = 0; i  < 16; i++) {
      String element = String.format("%02x", 255 & tagData[15-i]);
      builder.append(element);
      if (i == 3 || i == 5 || i == 7 || i == 9) {
        builder.append('-');
      }
    }
    UUID uuid = UUID.fromString(builder.toString());
    uuids.add(uuid);
  }

  protected void setNameFromBytes(byte[] tagData, boolean isShort) {
    try {
      name = new String(tagData, "UTF-8");
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  public boolean hasUuid(UUID uuid) {
    for (UUID test : uuids) {
      if (test.equals(uuid)) {
        return true;
      }
    }
    return false;
  }

  protected void addUuid16(byte[] tagData) {
    StringBuilder builder = new StringBuilder();
    builder.append("0000");
    // Only the first two bytes are used, reversed: field bytes AA BB yield
    // 0000bbaa-0000-1000-8000-00805F9B34FB. Any further UUIDs in the same field are not read.
    for (int i = 0; i < 2; i++) {
      String element = String.format("%02x", 255 & tagData[1-i]);
      builder.append(element);
    }
    builder.append("-0000-1000-8000-00805F9B34FB");
    UUID uuid = UUID.fromString(builder.toString());
    uuids.add(uuid);
  }

  public final byte[] getData() {
    return data;
  }

  protected void setData(byte[] data) {
    this.data= data;
  }

  /**
   * Each field is a length byte, which counts the type byte plus the data, then the type byte,
   * then the data. Example: 03 03 AA BB 00 gives length 3, type 0x03 and data AA BB. The loop then
   * moves to index 4, reads the zero length and stops.
   */
  protected void parseRecords(byte[] scanRecord) {
    int index = 0;
    while (index < scanRecord.length) {
      // The length byte is not masked, so a value of 0x80 or more reads as negative and makes
      // copyOfRange throw, which parse catches.
      int length = scanRecord[index++];
      // Zero value indicates that we are done with the record now
      if (length == 0)
        break;
      if (index >= scanRecord.length)
        break;

      // next points at the following length byte, or just past a field that ends the record. The
      // data excludes the type byte.
      int next = index + length;
      if (next > scanRecord.length) {
        break;
      }
      // Masked to 0..255 so that a type byte of 0xFF matches handleTag's case.
      int type = 255 & scanRecord[index];
      byte[] data = Arrays.copyOfRange(scanRecord, index+1, next);
      handleTag(type, data);
      index = next;
    }
  }

}
