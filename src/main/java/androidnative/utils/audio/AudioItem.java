/*
 * Holds one voice-broadcast request and flattens it into a Parcel so it can travel as the
 * "audioItem" extra of the Intent that AudioSoundHelper builds and AudioPlayServer unpacks.
 * Callers fill it through the setters. writeToParcel then sends the ten values and CREATOR
 * rebuilds them in the same order. The receiving side routes on playType first and messageType
 * second.
 */
package androidnative.utils.audio;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {
    /**
     * 1 sends the title to SpeechPlayer and 2 plays bundled raw clips; AudioPlayServer treats any
     * other value, including the -1 the helpers set, like 1.
     */
    private int playType;      // 播音类型(1、Text to Voice;2、Raw Voice)
    /**
     * Picks the clip set in AudioPlayServer.dispatchItem: 1 to 3 give a spoken amount sequence, 4,
     * 5, 7 and 41 a single clip, and 6 a repeated hint; any other value plays nothing.
     */
    private int messageType;   // 播音内容类型
    /**
     * -1 marks that there is no amount; playVoiceSequence returns without playing when it sees it.
     */
    private double moneyAmount;    // 播音金额
    /**
     * Only 1 and 2 add a trailing promotion clip, and only after a message type 1 amount.
     */
    private int promotionType;   // 微信or支付宝优惠活动
    private String title;
    private int sourceType;
    private String requestId;
    private String orderSn;
    private int pushChannel;
    /**
     * Number of hint-and-speech rounds for message type 6; 0 or less gives no rounds.
     */
    private int callNum;

    public int getPlayType() {
        return playType;
    }

    public void setPlayType(int playType) {
        this.playType = playType;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public double getMoneyAmount() {
        return moneyAmount;
    }

    public void setMoneyAmount(double moneyAmount) {
        this.moneyAmount = moneyAmount;
    }

    public int getPromotionType() {
        return promotionType;
    }

    public void setPromotionType(int promotionType) {
        this.promotionType = promotionType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getOrderSn() {
        return orderSn;
    }

    public void setOrderSn(String orderSn) {
        this.orderSn = orderSn;
    }

    public int getPushChannel() {
        return pushChannel;
    }

    public void setPushChannel(int pushChannel) {
        this.pushChannel = pushChannel;
    }

    public int getCallNum() {
        return callNum;
    }

    public void setCallNum(int callNum) {
        this.callNum = callNum;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special-content flags are reported.
        return 0;
    }

    /**
     * createFromParcel must read the fields in exactly the order writeToParcel writes them. Adding,
     * removing or reordering a field in only one of them makes every later field read from the
     * wrong position.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Every value goes through the matching setter, so the rebuilt item carries the ten
            // fields in the order writeToParcel sent them.
            AudioItem item = new AudioItem();
            item.setPlayType(source.readInt());
            item.setMessageType(source.readInt());
            item.setMoneyAmount(source.readDouble());
            item.setPromotionType(source.readInt());
            item.setTitle(source.readString());
            item.setSourceType(source.readInt());
            item.setRequestId(source.readString());
            item.setOrderSn(source.readString());
            item.setPushChannel(source.readInt());
            item.setCallNum(source.readInt());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }

    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: int, int, double, int, String, int, String, String, int, int. This must stay in
        // step with createFromParcel.
        dest.writeInt(playType);
        dest.writeInt(messageType);
        dest.writeDouble(moneyAmount);
        dest.writeInt(promotionType);
        dest.writeString(title);
        dest.writeInt(sourceType);
        dest.writeString(requestId);
        dest.writeString(orderSn);
        dest.writeInt(pushChannel);
        dest.writeInt(callNum);
    }
}
