/*
 * Static helpers that route incoming push payloads and announce push state through broadcasts.
 * handlePushMessage parses a channel message. A payload with an "on_message" object sends a push
 * log, then either only records a payment event (code 200) or passes the message to
 * AudioSoundHelper for sound. Payloads without "on_message" go to handleApsMessage, which reads an
 * "aps" object. handleIntentMessage and handleMessageJson take a MiPush message's extend_content
 * and broadcast it on the "checkPage" action. All broadcasts are limited to holders of
 * AppConfig.BROADCAST_PERMISSION.
 */
package androidnative.utils.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidnative.AppConfig;
import androidnative.bean.IPushChannel;
import androidnative.utils.DeviceUtils;
import androidnative.utils.EventStats;
import androidnative.utils.audio.AudioSoundHelper;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.Map;

import org.json.JSONObject;

public class PushMessageHandler {

    /**
     * Puts the channel's push name under "channel_key" and the caller's code under "push_key", so
     * receivers can tell which channel a broadcast came from.
     */
    public static Bundle buildChannelBundle(IPushChannel channel, int pushKey) {
        Bundle bundle = new Bundle();
        bundle.putString("channel_key", channel.getPushName());
        bundle.putInt("push_key", pushKey);
        return bundle;
    }

    public static void sendClientIdBroadcast(IPushChannel channel, final Context context, String client_id) {
        // 广播
        Intent broadcastIntent = new Intent("com.shouzhan.push.client.id.action");
        // Client id reports always carry push_key 100001 together with the channel name, and the
        // id itself goes under "client_id_key".
        broadcastIntent.putExtras(buildChannelBundle(channel, 100001));
        broadcastIntent.putExtra("client_id_key", client_id);
        context.sendBroadcast(broadcastIntent, AppConfig.BROADCAST_PERMISSION);
    }

    public static void sendAliyunClientId(final Context context) {
        // A throwaway channel whose only job here is to report the ALIYUN name to
        // buildChannelBundle.
        IPushChannel aliyun = new IPushChannel() {
            @Override
            public String getPushName() {
                return PushChannel.ALIYUN.name();
            }
        };
        String client_id = PushServiceFactory.getCloudPushService().getDeviceId();
        sendClientIdBroadcast(aliyun, context, client_id);
    }

    public static void handlePushMessage(Context context, IPushChannel channel, String msg, String title){
        // 解析发送消息
        try {
            // An empty message does nothing at all and counts neither success nor fail.
            if(!DeviceUtils.isEmpty(msg)) {
                JSONObject jsonObject = new JSONObject(msg);
                // isNull is true both when the key is absent and when it holds JSON null; either
                // case falls back to the aps format.
                if(jsonObject.isNull("on_message")){
                    handleApsMessage(context, msg, title);
                } else {
                    JSONObject onMessage = jsonObject.getJSONObject("on_message");
                    // A title passed in by the caller wins, and the message's own title is used
                    // only when that one is empty.
                    if(DeviceUtils.isEmpty(title)){
                        title = onMessage.optString("title");
                    }
                    // The push log is sent for payment and speech messages alike, before the code
                    // is checked. Its own errors are caught inside sendPushNotification, so they
                    // never turn this message into a "fail".
                    sendPushNotification(context, onMessage, channel.getPushName().toLowerCase());
                    // Only code 200 skips sound. Any other code, including a missing one (optInt
                    // gives 0), takes the speech path, and is_sound defaults to 1 when absent.
                    if (onMessage.optInt("code") == 200) {
                        // 支付结果。
                        EventStats.sendPushMessageTypeEvent("pay_type");
                    } else {
                        EventStats.sendPushMessageTypeEvent("speak_type");
                        AudioSoundHelper.handleChannelPush(context, channel, onMessage.optInt("is_sound", 1), onMessage.toString(), title);
                    }
                    // Counted only when parsing and the handler call above finished without
                    // throwing.
                    EventStats.sendPushMessageCountEvent("success");
                }
            }
        } catch (Exception e){
            EventStats.sendPushMessageCountEvent("fail");
            e.printStackTrace();
        }
    }

    private static void sendPushNotification(Context context, JSONObject message, String channel){
        try {
            String requestId = message.optString("request_id");
            String orderSn = message.optString("order_sn");
            String title = message.optString("title");
            // A missing "ext" object throws here, so no push log is sent for that message at all.
            JSONObject ext = message.getJSONObject("ext");
            int messageType = ext.optInt("messageType");
            PushMessageInfo pushMessageInfo = new PushMessageInfo(context);
            pushMessageInfo.setTitle(title);
            pushMessageInfo.setRequestId(requestId);
            pushMessageInfo.setOrderSn(orderSn);
            // Every logged message starts with push status 1 and play status 0, whatever the
            // payload says.
            pushMessageInfo.setPushStatus(1);
            pushMessageInfo.setPlayStatus(0);
            pushMessageInfo.setMsgType(messageType);
            // The channel name is lowercased before the id lookup, so "ALIYUN" and "aliyun" map to
            // the same id.
            pushMessageInfo.setPushChannel(PushManagerService.getChannelId(channel.toLowerCase()));
            PushChannelManager.getInstance(context).sendPushLog(pushMessageInfo);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Parses msg again and requires an "aps" object; if it is missing, the exception records a
     * "fail" count.
     */
    private static void handleApsMessage(Context context, String msg, String title) {
        try {
            // 解析发送消息
            JSONObject jsonObject = new JSONObject(msg);
            JSONObject aps = jsonObject.getJSONObject("aps");
            if (aps.optInt("code") == 200) {
                // 支付结果。
                EventStats.sendPushMessageTypeEvent("pay_type");
            } else {
                EventStats.sendPushMessageTypeEvent("speak_type");
                // Copies the top-level call_num into aps before it is serialised, so the sound
                // handler sees it in one object; when call_num is absent, 0 is copied.
                aps.put("call_num", jsonObject.optInt("call_num"));
                AudioSoundHelper.handlePushExtra(context, aps.optInt("is_sound", 1), aps.toString(), title);
            }
            EventStats.sendPushMessageCountEvent("success");
        } catch (Exception e) {
            EventStats.sendPushMessageCountEvent("fail");
            e.printStackTrace();
        }
    }

    public static void handleMessageJson(Context context, String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if(jsonObject.isNull("on_message")){
                broadcastCheckPage(context, json);
            } else {
                // getString coerces a nested object to its JSON text, so on_message works whether
                // it holds an object or a string with JSON in it.
                String on_message = jsonObject.getString("on_message");
                JSONObject message = new JSONObject(on_message);
                String order_sn = message.optString("order_sn");
                String order_id = message.optString("order_id");
                String code = message.optString("code");
                // The order fields are passed on as strings; missing ones become "".
                broadcastOrderResult(context, order_sn, code, order_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void handleIntentMessage(Context context, Intent intent){
        try {
            // Does nothing when the intent carries no MiPushMessage under "key_message".
            MiPushMessage miPushMessage = (MiPushMessage) intent.getSerializableExtra("key_message");
            if(miPushMessage != null){
                Map<String, String> extras = miPushMessage.getExtra();
                // 扩展数据。
                String extendContent = extras.get("extend_content");
                // A missing or malformed extend_content makes this throw, and the exception is
                // only printed. Parsing then calling toString passes on a normalised JSON object
                // text.
                JSONObject jsonObject = new JSONObject(extendContent);
                handleMessageJson(context, jsonObject.toString());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void broadcastOrderResult(Context context, String orderSn, String code, String orderId){
        try {
            // Builds the shape the check page reads, e.g. code "200", order "A1" and id "9" become
            // {"code":"200","order_sn":"A1","data":{"order_id":"9"}}.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("order_sn", orderSn);
            JSONObject data = new JSONObject();
            data.put("order_id", orderId);
            jsonObject.put("data", data);
            broadcastCheckPage(context, jsonObject.toString());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 广播消息给收款页面检测。
     * @param context
     * @param msg
     */
    public static void broadcastCheckPage(final Context context, String msg) {
        // Receivers read the payload from the "json" extra; the text is sent unchanged, either raw
        // from handleMessageJson or rebuilt by broadcastOrderResult.
        Intent broadcastIntent = new Intent("checkPage");
        broadcastIntent.putExtra("json", msg);
        context.sendBroadcast(broadcastIntent, AppConfig.BROADCAST_PERMISSION);
    }
}
