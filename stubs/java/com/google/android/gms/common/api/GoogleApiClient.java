// Stand-in for Play services' GoogleApiClient: there is no Play services program to bind to, so
// connect() succeeds at once and calls onConnected on the main looper, as a real connection would
// arrive. The stand-in APIs (e.g. the fused location API) work through the client's context.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the builder's callbacks, listeners and APIs when built, so anything added to the Builder
 * afterwards does not reach an existing client, and it keeps the application context when there is
 * one. connect() posts its work to the main looper. A client built with no APIs reports
 * SERVICE_MISSING to its failure listeners instead of connecting, and a connect() made after the
 * client has connected changes nothing.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<Api> apis;
    private boolean connected;

    private GoogleApiClient(Builder b) {
        context = b.context.getApplicationContext() != null ? b.context.getApplicationContext() : b.context;
        connectionCallbacks = new ArrayList<ConnectionCallbacks>(b.connectionCallbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(b.failedListeners);
        apis = new ArrayList<Api>(b.apis);
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected) return;
                if (apis.isEmpty()) {
                    for (OnConnectionFailedListener l : failedListeners)
                        l.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                    return;
                }
                connected = true;
                for (ConnectionCallbacks c : connectionCallbacks) c.onConnected(null);
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    /** The context the stand-in APIs reach Android's own services through. */
    public Context getContext() {
        return context;
    }
}
