/*
 * Base for message sections that read and write one shared ByteBuffer in little-endian order,
 * growing it by exactly the bytes written when writing at its end. Because a put may replace the
 * buffer, callers take it back with getBuffer after serializing.
 */
package com.prilavan.bluetooth;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class Payload {
    protected ByteBuffer buffer;

    public abstract void parse();
    public abstract void serialize();

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static ByteBuffer expandBuffer(ByteBuffer src, int size) {
        int position = src.position();
        // Grows only when writing at the end; elsewhere, puts overwrite existing bytes. Example: a
        // buffer at position 4 with capacity 4, grown by 2, has capacity 6 and stays at position
        // 4.
        if(position != src.capacity()) {
            return src;
        }

        ByteBuffer new_buffer = ByteBuffer.allocate(src.capacity()+ size);
        new_buffer.put(src.array());
        ((Buffer) new_buffer).position(position);

        return new_buffer;
    }

    protected byte getByte() {
        return buffer.get();
    }

    protected int getInt() {
        int data = 0;
        for(int i=0; i<4; i++) {
            // Example: bytes 01 02 03 04 read as 0x04030201.
            data |= (buffer.get() & 0xFF) << (i*8);
        }
        return data;
    }
    protected short  getShort() {
        short data = 0;
        for(int i=0; i<2; i++) {
            data |= (short)((buffer.get() & 0x00FF) << (i*8));
        }
        return data;
    }
    protected void putByte(byte data){
        buffer = expandBuffer(buffer, 1);
        buffer.put(data);
    }
    protected void putInt(int data){
        buffer = expandBuffer(buffer, 4);
        buffer.put((byte) data);
        buffer.put((byte) (data >> 8));
        buffer.put((byte) (data >> 16));
        buffer.put((byte) (data >> 24));
    }
    protected void putShort(short data){
        buffer = expandBuffer(buffer, 2);
        buffer.put((byte) (data & 0x00FF));
        buffer.put((byte) (data >> 8));
    }
}
