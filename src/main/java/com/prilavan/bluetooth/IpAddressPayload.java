/*
 * Carries one int read and written little-endian, and toString prints it most significant byte
 * first, so received bytes 1, 2, 3, 4 show as 004.003.002.001.
 */
package com.prilavan.bluetooth;

public class IpAddressPayload extends Payload{
    public int address;
    public void parse() {
        address = getInt();
    }
    public void serialize() {
        putInt(address);
    }

    @Override
    public String toString() {
        return String.format("%03d.%03d.%03d.%03d", (address >> 24) & 0x000000FF, (address >> 16) & 0x000000FF, (address >> 8) & 0x000000FF, address & 0x000000FF);
    }
}
