/*
 * One channel's client id registration, built by PushManagerService's receiver and serialized for
 * PushChannelManager.bindChannel, which also reads the channel name for its result records.
 */
package androidnative.utils.push;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 注册推送信息对象
 */

public class PushRegistration {
    private String clientId;
    private String channelId;
    private String channelName;
    /**
     * 是否推送过
     */
    private int status;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Filled from the broadcast's push_status extra, which defaults to 1, and sent as a string.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getClientId() {
        return clientId;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getStatus() {
        return status;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * Used only for logging; the upload body comes from toJson.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("tokenId: " + getClientId());
        builder.append(",pushChannel: " + getChannelId());
        builder.append(",isStatus: " + getStatus());
        builder.append(",pushName: " + getChannelName());
        return builder.toString();
    }

    /**
     * 转换为上传用的 JSON 数组字符串，失败时返回 null
     */
    public String toJson() {
        // Example: channelId "15", status 1 and clientId "abc" give an array holding one object
        // with push_channel_id "15", is_status "1" and device_id "abc". Any JSON failure is
        // printed and null is returned.
        try {
            JSONObject dataJson = new JSONObject();
            dataJson.put("push_channel_id", channelId);
            dataJson.put("is_status", String.valueOf(status));
            dataJson.put("device_id", clientId);
            JSONArray json = new JSONArray();
            json.put(dataJson);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
