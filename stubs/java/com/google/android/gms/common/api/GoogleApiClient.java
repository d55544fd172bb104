/*
 * Stand-in for Google's API client (GoogleApiClient); there is no Google Play services process to
 * bind to. connect() marks the client connecting and posts the connection to the main looper:
 * there it becomes connected and calls onConnected(null) on each registered callback (the
 * builder's and those registered since, each once). A connection never fails or is suspended, so
 * failure listeners are accepted and never called; auto management does nothing.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context.getApplicationContext();
        if (callbacks != null) this.callbacks.add(callbacks);
    }

    public Context getContext() { return context; }

    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            connecting = false;
            connected = true;
            for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) callback.onConnected(null);
        });
    }

    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        if (!callbacks.contains(listener)) callbacks.add(listener);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) { callbacks.remove(listener); }

    public void disconnect() { connected = false; }
    public boolean isConnected() { return connected; }
    public boolean isConnecting() { return connecting; }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener { void onConnectionFailed(ConnectionResult result); }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;

        public Builder(Context context) { this.context = context; }

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
            this.context = context;
            this.callbacks = callbacks;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api<?> api) { return this; }
        public <O> Builder addApi(Api<O> api, O options) { return this; }
        public GoogleApiClient build() { return new GoogleApiClient(context, callbacks); }
    }
}
