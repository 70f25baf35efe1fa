// Part of the Terminal I/O BLE library stand-in: the one leak sensor "in range". There is no BLE
// radio here; the stand-in's scan (TIOManager) finds this sensor by its advertisement, and its connections
// (ConnectionManager) carry the bytes the app transmits to it. It rebuilds frames in the layout of
// com.prilavan.bluetooth.Frame (1C 2F, length LE counted after sync and length without the CRC,
// two 4-byte IDs, type 01, command LE, data length LE, payload, CRC-16/XMODEM big-endian over
// offset 4 to the end of the payload) and answers as a sensor: 0x000C (registration) -> 0x8002
// with its self-test result; 0x0109 (registration confirmed) and 0x8003 (BIT request) -> 0x010A
// ack. Frames with a bad CRC and unknown commands get no answer.
package com.garmelix.terminalio;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class SimulatedSensor {
    static final SimulatedSensor INSTANCE = new SimulatedSensor();
    static final long ADVERTISING_INTERVAL_MS = 100;

    final String address = "00:80:25:4C:00:01";
    /**
     * The advertised name is the device ID in dotted form ("1.23.45.678" is 000001023045678); the
     * system property terminalio.sensor.name, read at each advertisement, gives another.
     */
    final String name = "1.23.45.678";
    /** Self-test readings of the hydrophone and the intensity channel; 0 means nothing measured. */
    volatile int audioLevel = 880;
    volatile int intensity = 42;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** Advertising data plus scan response as Android reports them, zero-padded to 62 bytes. */
    byte[] advertisement() {
        byte[] nameBytes = System.getProperty("terminalio.sensor.name", name).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xFB, (byte) 0xFE}, 0, 7);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        // Manufacturer data: company 0x008F, TIO marker 09 B0, flags, mode 1 (functional), no
        // connection request.
        record.write(new byte[]{8, (byte) 0xFF, (byte) 0x8F, 0x00, 0x09, (byte) 0xB0, 0x00, 0x01, 0x00}, 0, 9);
        byte[] padded = new byte[Math.max(62, record.size())];
        System.arraycopy(record.toByteArray(), 0, padded, 0, record.size());
        return padded;
    }

    /** A new link starts with no partial frame. */
    synchronized void reset() {
        pending.reset();
    }

    /** Takes the bytes of one transmission and returns the sensor's answers (maybe none). */
    synchronized byte[] receive(byte[] data) {
        pending.write(data, 0, data.length);
        byte[] buf = pending.toByteArray();
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            while (pos + 1 < buf.length && !(buf[pos] == 0x1C && buf[pos + 1] == 0x2F)) {
                pos++;
            }
            if (pos + 4 > buf.length) {
                break;
            }
            int size = (buf[pos + 2] & 0xFF | (buf[pos + 3] & 0xFF) << 8) + 6;
            if (size < 19 || size > 512) {
                pos += 2;
                continue;
            }
            if (pos + size > buf.length) {
                break;
            }
            int sentCrc = (buf[pos + size - 2] & 0xFF) << 8 | buf[pos + size - 1] & 0xFF;
            if (crc(buf, pos + 4, size - 6) != sentCrc) {
                pos += 2;
                continue;
            }
            short command = (short) (buf[pos + 13] & 0xFF | (buf[pos + 14] & 0xFF) << 8);
            // The sensor's own trace, as its debug UART prints it.
            Log.d("SimulatedSensor", String.format("received command 0x%04X", command & 0xFFFF));
            byte[] answer = answer(command);
            answers.write(answer, 0, answer.length);
            pos += size;
        }
        pending.reset();
        pending.write(buf, pos, buf.length - pos);
        return answers.toByteArray();
    }

    private byte[] answer(short command) {
        switch (command) {
            case 0x000C: {
                int audio = audioLevel;
                int level = intensity;
                int status = (audio > 0 ? 0 : 1) | (level > 0 ? 0 : 2);
                // The system property terminalio.sensor.extra adds that many bytes after the
                // self-test result, for a longer answer.
                byte[] payload = new byte[9 + Integer.getInteger("terminalio.sensor.extra", 0)];
                payload[0] = (byte) status;
                putInt(payload, 1, audio);
                putInt(payload, 5, level);
                return frame((short) 0x8002, payload);
            }
            case 0x0109:
            case (short) 0x8003:
                return frame((short) 0x010A, new byte[]{0});
            default:
                return new byte[0];
        }
    }

    private static byte[] frame(short command, byte[] payload) {
        int length = 13 + payload.length;
        byte[] frame = new byte[length + 6];
        frame[0] = 0x1C;
        frame[1] = 0x2F;
        putShort(frame, 2, length);
        // The sensor answers with the two IDs of the app's frames swapped.
        putInt(frame, 4, 0xBBBBBBBB);
        putInt(frame, 8, 0xAAAAAAAA);
        frame[12] = 0x01;
        putShort(frame, 13, command);
        putShort(frame, 15, payload.length);
        System.arraycopy(payload, 0, frame, 17, payload.length);
        int crc = crc(frame, 4, length);
        frame[length + 4] = (byte) (crc >> 8);
        frame[length + 5] = (byte) crc;
        return frame;
    }

    /** CRC-16/XMODEM: polynomial 0x1021, initial value 0. */
    private static int crc(byte[] data, int from, int count) {
        int crc = 0;
        for (int n = 0; n < count; n++) {
            crc ^= (data[from + n] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static void putShort(byte[] to, int at, int value) {
        to[at] = (byte) value;
        to[at + 1] = (byte) (value >> 8);
    }

    private static void putInt(byte[] to, int at, int value) {
        putShort(to, at, value);
        putShort(to, at + 2, value >> 16);
    }
}
