/*
 * Snapshot of one received push message and the device state at that moment, passed to
 * PushChannelManager.sendPushLog, which reads every getter into its request. The constructor
 * captures the app version, the lowercase brand and model, the fixed system value, the screen
 * state and the foreground state. The caller fills in the title, request id, statuses, channel,
 * message type and order number through setters. Unset string fields stay null and int fields stay
 * 0, and sendPushLog sends them as the text null and "0".
 */
package androidnative.utils.push;

import android.content.Context;
import android.os.Build;

import androidnative.receive.ScreenBroadcastReceiver;
import androidnative.utils.DeviceUtils;

/**
 * 推送消息日志信息
 */

public class PushMessageInfo {
    private static final String LOG_TAG = PushMessageInfo.class.getSimpleName();
    private String appVersion;
    private String requestId;
    private String title;

    /**
     * 推送状态
     */
    private int pushStatus;

    /**
     * 语音播报状态
     */
    private int playStatus;

    /**
     * 程序运行状态
     */
    private int foregroundStatus;

    /**
     * 屏幕状态
     */
    private int screenStatus;

    /**
     * 推送渠道
     */
    private int pushChannel;

    /**
     * 消息类型
     */
    private int msgType;

    /*
        消息对应的订单号
     */
    private String orderSn;


    private String phoneModel;
    private String phoneBrand;
    /**
     * Sent as is_sys; fixed by the constructor and never changed.
     */
    private int systemVersion;

    /**
     * The screen state is read from the static ScreenBroadcastReceiver.screenState once, here, so
     * later screen changes appear only if setScreenStatus is called again. The same holds for the
     * foreground state.
     */
    public PushMessageInfo(Context context){
        appVersion = DeviceUtils.getVersionName(context);
        phoneBrand = Build.BRAND.toLowerCase();
        phoneModel = Build.MODEL.toLowerCase();
        //android系统值为 1
        systemVersion = 1;
        setScreenStatus(ScreenBroadcastReceiver.screenState);
        // isAppInForeground returns an int. sendPushLog sends it under the key
        // is_background_status.
        setForegroundStatus(DeviceUtils.isAppInForeground(context));
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPushStatus(int status) {
        this.pushStatus = status;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setPlayStatus(int status) {
        this.playStatus = status;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setOrderSn(String orderSn) {
        this.orderSn = orderSn;
    }

    public void setForegroundStatus(int foregroundStatus) {
        this.foregroundStatus = foregroundStatus;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setScreenStatus(int screenStatus) {
        this.screenStatus = screenStatus;
    }

    public String getPhoneBrand() {
        return phoneBrand;
    }

    public void setPushChannel(int pushChannel) {
        this.pushChannel = pushChannel;
    }

    public int getSystemVersion() {
        return systemVersion;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /**
     * The getters feed sendPushLog's keys: pushStatus to is_status, playStatus to is_play_status,
     * foregroundStatus to is_background_status, screenStatus to is_screen_status, pushChannel to
     * push_channel_id, msgType to msg_type, and orderSn to order_sn.
     */
    public int getPushStatus() {
        return pushStatus;
    }

    public int getPlayStatus() {
        return playStatus;
    }

    public int getForegroundStatus() {
        return foregroundStatus;
    }

    public int getScreenStatus() {
        return screenStatus;
    }

    public int getPushChannel() {
        return pushChannel;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getOrderSn() {
        return orderSn;
    }

    /**
     * Used in sendPushLog's log line. Unset strings print as null.
     */
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("版本号: ").append(appVersion).append(" , ");
        builder.append("消息标题: ").append(title).append(" , ");
        builder.append("消息类型: ").append(msgType).append(" , ");
        builder.append("手机型号: ").append(phoneModel).append(" , ");
        builder.append("请求编号: ").append(requestId).append(" , ");
        builder.append("手机品牌: ").append(phoneBrand).append(" , ");
        builder.append("系统版本: ").append(systemVersion).append(" , ");
        builder.append("推送状态: ").append(pushStatus).append(" , ");
        builder.append("播报状态: ").append(playStatus).append(" , ");
        builder.append("前后台: ").append(foregroundStatus).append(" , ");
        builder.append("息亮屏: ").append(screenStatus).append(" , ");
        builder.append("推送通道: ").append(pushChannel).append(" , ");
        builder.append("订单号: ").append(orderSn);
        return builder.toString();
    }
}
