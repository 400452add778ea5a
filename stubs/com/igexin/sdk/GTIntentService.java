// Stand-in for the GeTui push SDK: GTIntentService, the app's callback service. The SDK starts it with an
// intent; a client id or a transmitted message (EXTRA_ACTION ACTION_MESSAGE_DATA with EXTRA_MESSAGE, a
// GTTransmitMessage) is handed to the matching callback.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {

    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_CLIENT_ID = "clientid";
    public static final String EXTRA_MESSAGE = "transmit_message";
    public static final int ACTION_CLIENT_ID = 10002;
    public static final int ACTION_MESSAGE_DATA = 10001;

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This stub dispatches only these two actions, so onReceiveServicePid,
            // onReceiveOnlineState and onReceiveCommandResult are never called here, though the
            // GeTui SDK calls them.
            int action = intent.getIntExtra(EXTRA_ACTION, 0);
            if (action == ACTION_CLIENT_ID) {
                onReceiveClientId(this, intent.getStringExtra(EXTRA_CLIENT_ID));
            } else if (action == ACTION_MESSAGE_DATA) {
                onReceiveMessageData(this, (GTTransmitMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
