/*
 * A plain mutable record for one push channel entry: id, name, device mark, channel type, integer
 * priority and mark. PushMessageDatabase fills it from server JSON and uses pushMark, not pushId,
 * as the key for matching stored rows.
 */
package androidnative.utils.push;

public class PushMessage {

    // id
    private String pushId;

    // 推送名字
    private String pushName;

    /**
     * Filled from the JSON field "push_remark" and stored in the device_mark column.
     */
    private String deviceMark;

    // 推送渠道类型
    private String pushType;

    // 优先级
    private int sort;

    /**
     * Filled from the JSON field "remark"; saveMessage and writeMessage look up and update rows by
     * this value.
     */
    private String pushMark;

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getPushName() {
        return pushName;
    }

    public void setPushName(String pushName) {
        this.pushName = pushName;
    }

    public String getPushMark() {
        return pushMark;
    }

    public void setPushMark(String pushMark) {
        this.pushMark = pushMark;
    }

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getDeviceMark() {
        return deviceMark;
    }

    public void setDeviceMark(String deviceMark) {
        this.deviceMark = deviceMark;
    }

}
