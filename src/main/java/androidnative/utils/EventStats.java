/*
 * Reports analytics events through MobclickAgent. Each method wraps its one string argument in a
 * single-entry attribute map under a fixed key and sends it with a fixed event id, using the
 * application instance from App.getInstance(). No state is kept between calls.
 */
package androidnative.utils;

import androidnative.App;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 事件统计
 */
public class EventStats {

    /**
     * 推送初始化事件
     */
    public static void sendPushInitEvent(String pushType, String registerSuccess) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("init_ali_push_success", registerSuccess);
        // The event id comes from the push type: pushType "Foo" gives "init_foo_push". A null
        // pushType throws before anything is sent.
        String key = String.format("init_%s_push", pushType.toLowerCase());
        MobclickAgent.onEvent(App.getInstance(), key, map);
    }

    /**
     * 推送消息事件
     */
    public static void sendPushMessageCountEvent(String message) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ali_push_message_count", message);
        // Event id and attribute key are different strings here, unlike the message-type event
        // below, where they are the same.
        MobclickAgent.onEvent(App.getInstance(), "ali_push_message", map);
    }

    /**
     * 推送消息类型事件
     */
    public static void sendPushMessageTypeEvent(String message) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ali_push_message_type", message);
        MobclickAgent.onEvent(App.getInstance(), "ali_push_message_type", map);
    }

    /**
     * 播放本地语音
     */
    public static void sendSpeakTextEvent(String message) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("speak_text_success", message);
        MobclickAgent.onEvent(App.getInstance(), "speak_text", map);
    }

    /**
     * 获取不到设备信息
     */
    public static void sendDeviceIdEmptyEvent(String device_id_empty) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("device_id_empty", device_id_empty);
        // Event id "get_device_id" carries the flag under the attribute "device_id_empty".
        MobclickAgent.onEvent(App.getInstance(), "get_device_id", map);
    }

    /**
     * 获取用户语音列表数量
     */
    public static void sendUserVoiceSizeEvent(String user_voice_size) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("user_voice_size", user_voice_size);
        MobclickAgent.onEvent(App.getInstance(), "get_user_voice", map);
    }
}
