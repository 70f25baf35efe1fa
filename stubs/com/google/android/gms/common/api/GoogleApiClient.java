// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (play-services-base;
// the real client needs the Play services app on the device). It connects at once: connect() reports
// onConnected to the callbacks, or onConnectionFailed(API_UNAVAILABLE) when the device has no location
// service. Requests made through it go to the platform (see LocationServices.FusedLocationApi).
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final Set<Api> apis = new HashSet<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final Set<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected = false;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new HashSet<>(builder.apis);
        callbacks = new ArrayList<>(builder.callbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Listeners run on the calling thread before connect() returns, whereas the real client
     * connects asynchronously and reports later on the main thread; here failure depends only on
     * whether the platform location service exists, not on Play services being present.
     */
    public void connect() {
        if (connected) {
            return;
        }
        if (context.getSystemService(Context.LOCATION_SERVICE) == null) {
            for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
                listener.onConnectionFailed(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
            }
            return;
        }
        connected = true;
        for (ConnectionCallbacks listener : new ArrayList<>(callbacks)) {
            listener.onConnected(null);
        }
    }

    /**
     * Ends the connection; updates requested through this client stop being delivered.
     */
    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Always false: connect() completes at once.
     */
    public boolean isConnecting() {
        return false;
    }

    public boolean hasConnectedApi(Api api) {
        return connected && apis.contains(api);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.remove(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }
}
