/*
 * Receives Huawei push callbacks. A new token is broadcast as the client id, and a pass-through
 * message's "extend_content" string goes to PushMessageHandler.handlePushMessage with this
 * receiver as the channel. Notification-open and button-click events are only logged.
 */
package androidnative.receive;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidnative.bean.IPushChannel;
import androidnative.utils.push.PushChannel;
import androidnative.utils.push.PushMessageHandler;

import com.huawei.hms.support.api.push.PushReceiver;

import org.json.JSONObject;

public class HuaWeiPushReceiver extends PushReceiver implements IPushChannel {

    private static final String TAG = HuaWeiPushReceiver.class.getSimpleName();
    private PushChannel pushChannel = PushChannel.HUAWEI;

    @Override
    public void onToken(Context context, String s, Bundle extras) {
        super.onToken(context, s, extras);
        // belongId is read only for logging.
        String belongId = extras.getString("belongId");
        Log.i(TAG, "belongId为:" + belongId);
        Log.i(TAG, "Token为:" + s);
        Log.e(TAG, "register is success: " + s);
        PushMessageHandler.sendClientIdBroadcast(this, context, s);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        try{
            // The bytes are decoded as UTF-8 and must form a JSON object with an "extend_content"
            // string. Otherwise the exception is caught and the message is dropped.
            String content = new String(msg, "UTF-8");
            JSONObject jsonObject = new JSONObject(content);
            PushMessageHandler.handlePushMessage(context, this, jsonObject.getString("extend_content"), "");
        }catch (Exception e){
            e.printStackTrace();
        }
        // The method returns false whether or not handling succeeded.
        return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            Log.i("Catch", "message: " +extras.getString("pushMsg"));
        }
    }

    @Override
    public String getPushName() {
        return pushChannel.name();
    }

}
