/*
 * A Handler that delivers each message to a weakly held MessageCallback, so queued messages do not
 * keep the callback's owner reachable. Once the callback is collected, incoming messages are
 * ignored.
 */
package androidnative.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 弱引用handler
 */
public class WeakHandler extends Handler {
    private WeakReference<MessageCallback> listenerRef = null;

    public WeakHandler(Looper looper, MessageCallback messageCallback) {
        super(looper);
        this.listenerRef = new WeakReference<MessageCallback>(messageCallback);
    }

    public WeakHandler(MessageCallback messageCallback) {
        // Binds to the calling thread's Looper, which must already exist.
        super();
        this.listenerRef = new WeakReference<MessageCallback>(messageCallback);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageCallback messageCallback = listenerRef.get();
        if (messageCallback != null) {
            messageCallback.onMessage(msg);
        }
    }

    public interface MessageCallback {
        void onMessage(Message msg);
    }
}
