/*
 * Talks to one peripheral through a TIO connection: it opens the link, sends command frames at
 * once or as a queued batch, and cuts incoming bytes into Frame objects for a Listener. The
 * receive buffer and parser state persist across onDataReceived calls, so a frame may arrive split
 * over several notifications. Each complete frame goes to the listener and also signals ackSignal,
 * which paces the queued sender. setListener must come before connect, because onConnected,
 * onConnectFailed and onDisconnected call the listener without a null check.
 */
package com.prilavan.bluetooth;

import android.content.Context;
import android.util.Log;

import com.garmelix.terminalio.TIOConnection;
import com.garmelix.terminalio.TIOConnectionCallback;
import com.garmelix.terminalio.TIOManager;
import com.garmelix.terminalio.TIOPeripheral;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothManager implements TIOConnectionCallback {
    public interface Listener {
        public void onConnected();
        public void onFrame(Frame frame);
        public void onDisconnected(String errorMessage);
        public void onError(String desc);
        public void onConnectFailed(String errorMessage);
    }
    public TIOPeripheral device;
    public TIOConnection connection;
    /**
     * Released by every complete received frame, not only by acks, and awaited by the queued
     * sender after each transmit.
     */
    final ManualEvent ackSignal = new ManualEvent( false );
    byte [] buffer = new byte[512];
    int bufferPos = 0;
    /**
     * Parser state: 0 and 1 wait for the two sync bytes, 2 and 3 pass over the little-endian
     * length, and 4 collects the rest of the frame.
     */
    byte state = 0;
    private static BluetoothManager instance = null;
    /**
     * Synchronized: queueCommand fills it on the caller's thread, and sendQueued hands what it holds
     * to the executor thread as one batch.
     */
    List<byte []> pendingFrames = Collections.synchronizedList(new ArrayList<byte []>());
    /**
     * One worker thread, so batches from successive sendQueued calls run one after another in
     * order.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Listener listener;

    public static synchronized BluetoothManager getInstance(){
        if(null == instance){
            instance = new BluetoothManager();
        }
        return instance;
    }

    /**
     * Drops frames that are queued but not yet taken by sendQueued; a batch already handed to the
     * executor keeps sending.
     */
    public void clearPending(){
        pendingFrames.clear();
    }

    /**
     * Sends one payload-less frame right away, bypassing the queue and not waiting for a reply;
     * such a frame is 19 bytes long.
     */
    public void sendCommand(Context context, short command) throws Exception{
        // 2: connected
        if(2 != connection.getConnectionState()) {
            listener.onError("DEVICE NOT CONNECTED");
            throw new Exception("DEVICE NOT CONNECTED");
        }

        Frame req = new Frame(command, null);
        req.serialize();
        byte[] data = req.toBytes();
        connection.transmit(data);
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }
    @Override
    public void onConnected(TIOConnection connection) {
        // The peripheral is marked to be kept and the list is saved only when it is not flagged
        // yet, so later connects skip the save.
        if(!device.shallBeSaved()) {
            device.setShallBeSaved(true);
            TIOManager.getInstance().savePeripherals();
        }

        listener.onConnected();
    }

    @Override
    public void onLocalUARTMtuSizeUpdated(TIOConnection connection, int mtuSize) {

    }

    @Override
    public void onDataTransmitted(TIOConnection connection, int status, int bytesWritten) {

    }

    @Override
    public void onConnectFailed(TIOConnection connection, String errorMessage) {
        listener.onConnectFailed(errorMessage);
    }

    @Override
    public void onDataReceived(TIOConnection connection, byte[] bytes) {
        try {
            for (int i = 0; i < bytes.length; i++) {
                buffer[bufferPos] = bytes[i];
                bufferPos++;

                switch (state) {
                    case 0: //HEADER Lookup
                        if (bytes[i] == 0x1C) {
                            state = 1;
                        }
                        else
                            bufferPos = 0;
                        break;

                    case 1: //second sync byte
                        if (bytes[i] == 0x2F) {
                            state = 2;
                        } else {
                            state = 0;
                            bufferPos = 0;
                        }
                        break;

                    case 2: //length low byte
                        state++;
                        break;

                    case 3: //length high byte
                        state++;
                        // The whole frame is the length field plus 6 bytes; a frame larger than
                        // the buffer is dropped here, and the search for a sync byte starts over.
                        if ((buffer[2] & 0xFF) + ((buffer[3] & 0xFF) * 256) + 6 > buffer.length) {
                            Log.d("bluetooth", String.format("Error Buffer size"));
                            state = 0;
                            bufferPos = 0;
                        }
                        break;

                    case 4:
                        // Example: length bytes 0x0D 0x00 give 13 + 6 = 19 bytes, so the frame
                        // completes when the nineteenth byte is stored.
                        if (bufferPos >= (buffer[2] & 0xFF) + ((buffer[3] & 0xFF) * 256) + 6) {
                            bufferPos = 0;
                            state = 0;
                            Frame frame = new Frame(buffer, (buffer[2] & 0xFF) + ((buffer[3] & 0xFF) * 256) + 6);
                            listener.onFrame(frame);
                            ackSignal.signal();
                        }
                        break;

                    default:
                        state = 0;
                        bufferPos = 0;
                }
            }
        }
        catch (Exception e){
            // Any failure, including one thrown while parsing the frame or by the listener, resets
            // the parser; the remaining bytes of this notification are skipped.
            e.printStackTrace();
            state = 0;
            bufferPos = 0;
        }
    }

    public void connect(String mac) throws IOException {
        device = TIOManager.getInstance().findPeripheral(mac);

        if(device != null) {
            connection = device.getConnection();
            connection = device.connect(this);
        }
    }

    public void queueCommand(short command){
        Frame req = new Frame(command);
        req.serialize();
        byte[] data = req.toBytes();
        pendingFrames.add(data);
    }

    public void disconnect() throws IOException {
        connection.disconnect();
    }
    @Override
    public void onRemoteUARTMtuSizeUpdated(TIOConnection connection, int mtuSize) {

    }

    @Override
    public void onReadRemoteRssi(TIOConnection connection, int status, int rssi) {

    }

    @Override
    public void onDisconnected(TIOConnection connection, String errorMessage) {
        listener.onDisconnected(errorMessage);
    }

    public void sendQueued() throws Exception {
        // 2: connected
        if(2 != connection.getConnectionState()) {
            listener.onError("DEVICE NOT CONNECTED");
            throw new Exception("DEVICE NOT CONNECTED");
        }

        // The batch is what is queued now; frames queued later wait for the next sendQueued.
        final List<byte []> frames;
        // Copy and clear happen under the list's lock, so a frame queued between them is neither
        // lost nor sent twice.
        synchronized (pendingFrames) {
            frames = new ArrayList<>(pendingFrames);
            pendingFrames.clear();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A batch that fails is dropped, so its unsent frames are not retried. Frames
                // queued meanwhile stay for the next sendQueued.
                try {
                    for(int i=0; i<frames.size(); i++) {
                        byte [] data = frames.get(i);
                        Thread.sleep(50, 0);
                        Log.d("bluetooth", "Send from list " + (i+1) + "/" + frames.size());
                        // Reset before the transmit, so a frame received earlier cannot count as
                        // this frame's reply.
                        ackSignal.reset();
                        connection.transmit(data);
                        // A timeout does not stop the batch, and the next frame follows anyway.
                        // The worst case for 3 frames is about 3 × 2050 ms.
                        ackSignal.await(2000); //Wait for ack
                    }
                }catch (Exception e){
                    Log.d("bluetooth", "Send from list failed", e);
                }
            }
        });
    }
}
