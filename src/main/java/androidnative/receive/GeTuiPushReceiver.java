/*
 * Receives Getui push callbacks and forwards them to PushMessageHandler, passing this receiver as
 * the channel. Each pass-through message is acknowledged to Getui, then parsed as JSON and routed
 * by "on_message.pass_type". A value of 1 sends the whole payload text to handlePushMessage, and
 * any other value sends only the on_message object to handleMessageJson. A new client id is
 * broadcast through sendClientIdBroadcast, and the other callbacks only log.
 */
package androidnative.receive;

import android.content.Context;
import android.util.Log;

import androidnative.bean.IPushChannel;
import androidnative.utils.push.PushChannel;
import androidnative.utils.push.PushMessageHandler;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import org.json.JSONObject;

/**
 * 个推接收通知类
 */
public class GeTuiPushReceiver extends GTIntentService implements IPushChannel {

    private static final String TAG = GeTuiPushReceiver.class.getSimpleName();
    /**
     * getPushName returns this enum's name unchanged, while the service classes lower-case theirs.
     */
    private PushChannel pushChannel = PushChannel.GETUI;

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.d(TAG, "onReceiveServicePid -> " + pid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        try{
            String taskId = msg.getTaskId();
            String messageId = msg.getMessageId();
            // Feedback is sent before the payload is parsed, so the message is acknowledged even
            // when the JSON below fails.
            PushManager.getInstance().sendFeedbackMessage(context, taskId, messageId, 90001);
            byte[] payload = msg.getPayload();
            // The bytes are decoded with the platform default charset.
            String payloadText = new String(payload);
            Log.e(TAG, "onReceiveMessageData: "+payloadText);
            JSONObject jsonObject = new JSONObject(payloadText);
            JSONObject on_message = jsonObject.getJSONObject("on_message");
            // A missing "on_message" or "pass_type" throws a JSONException, and the catch below
            // drops the message after printing the stack trace.
            if (on_message.getInt("pass_type") == 1) {
                PushMessageHandler.handlePushMessage(context, this, payloadText, "");
            } else {
                PushMessageHandler.handleMessageJson(context, on_message.toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e(TAG, "onReceiveClientId: clientId = " + clientid);
        PushMessageHandler.sendClientIdBroadcast(this, context, clientid);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.d(TAG, "onReceiveOnlineState: " + (online ? "online" : "offline"));
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.d(TAG, "onReceiveCommandResult: " + cmdMessage);
    }

    @Override
    public String getPushName() {
        return pushChannel.name();
    }

}
