/*
 * Reads a status byte and skips two ints, nine bytes in all; toString names the status, with -1 as
 * TIMEOUT and unlisted values as INVALID.
 */
package com.prilavan.bluetooth;

public class RegistrationResponse extends Payload{
    public byte status;
    public void parse() {
        status = getByte();
        getInt();
        getInt();
    }

    public void serialize() {

    }

    @Override
    public String toString() {
        switch (status)
        {
            case 0: return "REGISTRATION SUCCESS";
            case 1: return "AUDIO ERROR";
            case 2: return "INTENSITY ERROR";
            case 3: return "AUDIO AND INTENSITY ERROR";
            case -1: return "TIMEOUT";
            default: return "INVALID";
        }
    }
}
