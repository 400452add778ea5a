// Stand-in for the Xiaomi push SDK: PushMessageReceiver, the app's broadcast receiver. RECEIVE_MESSAGE carries
// a command result (KEY_COMMAND) or a message (KEY_MESSAGE): a pass-through message, or a notification the
// user clicked; MESSAGE_ARRIVED carries a notification that was shown.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String KEY_COMMAND = "key_command";
    public static final String KEY_MESSAGE = "key_message";

    @Override
    public final void onReceive(Context context, Intent intent) {
        MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra(KEY_COMMAND);
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(KEY_MESSAGE);
        if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            if (command != null) {
                // Register results reach only onCommandResult here, while the SDK also delivers
                // them to onReceiveRegisterResult.
                onCommandResult(context, command);
            } else if (message != null && message.getPassThrough() == 1) {
                onReceivePassThroughMessage(context, message);
            } else if (message != null) {
                onNotificationMessageClicked(context, message);
            }
        } else if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction()) && message != null) {
            onNotificationMessageArrived(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
