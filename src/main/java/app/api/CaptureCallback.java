package app.api;

/**
 * Callbacks of a capture the client streams (InstallClient.startCapture).
 */
public interface CaptureCallback {

    interface Listener {
        /**
         * Receives the next chunk of captured bytes; 0 asks for more.
         */
        int onData(ResultHolder<byte[]> data);

        /**
         * Called once when the capture ends; true when it completed.
         */
        void onFinished(boolean completed);
    }
}
