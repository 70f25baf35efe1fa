package app.api;

/**
 * Callbacks of a capture that InstallClient.startCapture runs once on its own thread.
 */
public interface CaptureCallback {

    interface Listener {
        /**
         * Called once with an empty holder, which the listener fills with the captured bytes;
         * it returns 0 when the capture ran. It is not called again.
         */
        int onData(ResultHolder<byte[]> data);

        /**
         * Called once after onData, also when it threw; true when it returned 0 and filled the
         * holder.
         */
        void onFinished(boolean completed);
    }
}
