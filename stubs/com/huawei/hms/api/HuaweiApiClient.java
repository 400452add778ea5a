// Stand-in for the Huawei HMS SDK: HuaweiApiClient and its Builder. connect() reports the outcome on the
// main thread, as HMS does: connected when an API was added, otherwise failed (error code 8, internal error).
package com.huawei.hms.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class HuaweiApiClient {

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<Object> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected;

    private HuaweiApiClient(Builder builder) {
        context = builder.context;
        apis = builder.apis;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This stub never checks that HMS Core is on the device, unlike HMS, whose connect
                // fails when HMS Core is missing or too old.
                connected = !apis.isEmpty();
                if (connected) {
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected();
                    }
                } else {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(8));
                    }
                }
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final List<Object> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder addApi(Object api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public HuaweiApiClient build() {
            return new HuaweiApiClient(this);
        }
    }
}
