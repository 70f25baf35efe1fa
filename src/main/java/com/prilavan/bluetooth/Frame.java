/*
 * Builds and reads framed messages: two sync bytes, a frame length, two fixed ints, a type byte,
 * the command, a data length, the payload and a big-endian CRC. The receive constructor parses
 * this layout, and dispatchPayload picks a Payload subclass by command to read the rest. All
 * sections share one ByteBuffer, which a payload may replace as it grows it.
 */
package com.prilavan.bluetooth;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Frame extends Payload{
    public short command = 0;
    public Payload payload = null;
    private int dataLength;
    public Frame(short command, Payload payload){
        super();
        this.command = command;
        this.payload = payload;
    };
    public Frame(short command){
        super();
        this.command = command;
        payload = null;
    };

    public Frame(byte[] src, int length)
    {
        super();
        this.buffer = ByteBuffer.wrap(src);
        parse();
    }

    // CRC-16 with polynomial 0x1021 over the bytes from offset 4 to the end
    private int computeCrc() {
        int counter;
        int i;
        int crc = 0;
        ((Buffer) buffer).position(4);
        // Covers the bytes from offset 4 to the end, so it must run before the two CRC bytes are
        // appended.
        for (counter = buffer.capacity() - 4; counter != 0; counter--) {
            crc ^= buffer.get() << 8;
            for (i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc = crc << 1;
                }
            }
        }
        return crc;
    }

    public void parse() {
        getByte();
        getByte();
        short len = getShort();
        // Skips offsets 4 to 12, leaving the command at 13.
        for(int i=0; i<9; i++) {
            getByte();
        }
        // A length of 9 is logged as an ack, and parsing stops before the command, leaving command
        // at 0 and payload null.
        if (len == 9) {
            Log.d("bluetooth", String.format("Received Empty message (ack)"));
            return;
        }

        command = getShort();
        Log.d("bluetooth", String.format("Received CMD 0X%02X", command));

        ((Buffer) buffer).position(17);
        dispatchPayload();
        getShort(); // CRC
    }
    public void serialize() {
        buffer = ByteBuffer.allocate(0);
        putByte((byte) 0x1C);
        putByte((byte) 0x2F);
        putShort((short) 0); // frame length, set below
        putInt(0xAAAAAAAA);
        putInt(0xBBBBBBBB);
        putByte((byte) 0x01); //FRAME
        putShort(command);
        putShort((short) 0);

        if (null != payload){
            payload.setBuffer(buffer);
            payload.serialize();
            buffer = payload.getBuffer();
        }
        // Example: with no payload the buffer holds 17 bytes, so dataLength is 0 and the frame
        // length written below is 13.
        dataLength = buffer.capacity() - 17;

        // set data length
        ((Buffer) buffer).position(15);
        putShort((short) dataLength);

        // set frame length
        ((Buffer) buffer).position(2);
        putShort((short) (buffer.capacity() - 4));

        //crc
        int crc = computeCrc();
        ((Buffer) buffer).position(buffer.capacity());
        putByte((byte) (crc >> 8));
        putByte((byte) (crc));
    }

    public void dispatchPayload() {
        switch(command){
            case -32766:
                payload = new RegistrationResponse();
                break;

            case 13:
                payload = new IpAddressPayload();
                break;

            case 266:
                payload = new AckPayload();
                break;
        }
        // Commands without a case above leave payload null.
        if(null != payload){
            payload.setBuffer(buffer);
            payload.parse();
        }
    }

    public byte [] toBytes(){
        return this.buffer.array();
    }
}
