/*
 * Receives Xiaomi push callbacks and routes them to PushMessageHandler, passing this receiver as
 * the channel. A pass-through message hands its raw "extend_content" extra to handlePushMessage. A
 * clicked notification parses that same extra as JSON and passes only its "on_message" object to
 * handleMessageJson. A successful "register" command result broadcasts its first argument as the
 * client id.
 */
package androidnative.receive;

import android.content.Context;
import android.util.Log;

import androidnative.bean.IPushChannel;
import androidnative.utils.push.PushChannel;
import androidnative.utils.push.PushMessageHandler;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONObject;

/**
 * 小米接收通知类
 */
public class XiaoMiPushReceiver extends PushMessageReceiver implements IPushChannel {

    private static final String TAG = XiaoMiPushReceiver.class.getSimpleName();
    private PushChannel pushChannel = PushChannel.XIAOMI;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        super.onReceivePassThroughMessage(context, miPushMessage);
        try {
            Log.i(TAG, "onReceivePassThroughMessage: " + miPushMessage.getExtra());
            // If the extras have no "extend_content" key, Map.get yields null and null is passed
            // on, because only thrown exceptions are caught here.
            PushMessageHandler.handlePushMessage(context, this, miPushMessage.getExtra().get("extend_content"), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(context, miPushMessage);
        try {
            Log.i(TAG, "onNotificationMessageClicked: " + miPushMessage.getExtra());
            String extend_content = miPushMessage.getExtra().get("extend_content");
            // This throws when extend_content is missing, is not JSON, or has no "on_message". The
            // catch prints the stack trace and the click is dropped.
            JSONObject jsonObject = new JSONObject(extend_content);
            PushMessageHandler.handleMessageJson(context, jsonObject.getJSONObject("on_message").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage commandResult) {
        super.onCommandResult(context, commandResult);
        Log.i(TAG, "onCommandResult");
        String command = commandResult.getCommand();
        List<String> arguments = commandResult.getCommandArguments();
        // cmdArg holds the first command argument, or null when the list is null or empty. For a
        // register command it is the value broadcast as the client id.
        String cmdArg;
        if (arguments != null && arguments.size() > 0) {
            cmdArg = arguments.get(0);
        } else {
            cmdArg = null;
        }
        if ("register".equals(command)) {
            // Only result code 0 counts as success. Any other code logs a failure and broadcasts
            // nothing.
            if (commandResult.getResultCode() == 0L) {
                Log.e(TAG, "register is success: " + cmdArg);
                PushMessageHandler.sendClientIdBroadcast(this, context, cmdArg);
            } else {
                Log.i(TAG, "register is fail");
            }

        }
    }

    @Override
    public String getPushName() {
        return pushChannel.name();
    }
}
