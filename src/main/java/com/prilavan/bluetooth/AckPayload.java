/*
 * Consumes one byte when parsed and writes nothing when serialized.
 */
package com.prilavan.bluetooth;

public class AckPayload  extends Payload {
    public void parse() {
        getByte();
    }

    public void serialize() {

    }


}
