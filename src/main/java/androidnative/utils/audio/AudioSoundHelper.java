/*
 * Turns incoming push data into AudioItem requests and starts AudioPlayServer with them. It also
 * provides the audio focus and volume steps the server calls around playback. playSoundIf queues a
 * single money clip, while handlePushExtra and handleChannelPush parse two different JSON layouts
 * and fall back to a simpler item when parsing fails. requestAudioFocus and releaseAudioFocus
 * share one lazily created listener.
 */
package androidnative.utils.audio;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import androidnative.bean.IPushChannel;
import androidnative.utils.DeviceUtils;
import androidnative.utils.EventStats;
import androidnative.utils.push.PushManagerService;

import org.json.JSONObject;

public class AudioSoundHelper {
    private static final String TAG = AudioSoundHelper.class.getSimpleName();

    /**
     * Shared by requestAudioFocus and releaseAudioFocus, because abandonAudioFocus needs the same
     * listener instance that requested focus.
     */
    private static AudioManager.OnAudioFocusChangeListener focusListener = null;

    /**
     * While false, adjustStreamMusic raises the music stream to its maximum on every playback.
     */
    private static boolean volumeLocked = false;

    public static void playSound(Context context) {
        playSoundIf(context, 1);
    }

    public static void playSoundIf(Context context, int isSound) {
        Log.i(TAG, "isSound: " + isSound);
        // Any nonzero value plays. The item goes through playSingleVoice's type 7 branch, which
        // does not read moneyAmount.
        if (isSound != 0) {
            AudioItem audioItem = new AudioItem();
            audioItem.setPlayType(2);   // raw voice
            audioItem.setMessageType(7);
            audioItem.setMoneyAmount(-1);
            audioItem.setSourceType(1);
            AudioPlayServer.startPlayback(context, audioItem);
        }
    }

    public static void handlePushExtra(Context context, int isSound, String extra, String title) {
        Log.i(TAG, "isSound: " + isSound + " msgExtra: " + extra + " msgTitle: " + title);
        if (isSound == 0) {
            return;
        }

        // A "." title is treated like a missing one, and nothing is played.
        if (title == null || title.equals(".")) {
            return;
        }

        int callNum = 0;   // 播音重复次数
        try {
            // Expected layout: an object holding call_num and a data object. The data object's ext
            // field is a string that itself holds JSON with playType, messageType, moneyAmount and
            // promotionType.
            JSONObject jsonObject = new JSONObject(extra);
            callNum = jsonObject.optInt("call_num");
            JSONObject dataObj = jsonObject.getJSONObject("data");
            String voiceJson = dataObj.optString("ext");
            JSONObject audioJson = new JSONObject(voiceJson);

            // Missing fields default to -1. For moneyAmount that stops playVoiceSequence, and for
            // playType it selects speech.
            int playType = audioJson.optInt("playType", -1);
            int messageType = audioJson.optInt("messageType", -1);
            double moneyAmount = audioJson.optDouble("moneyAmount", -1);
            int promotionType = audioJson.optInt("promotionType", -1);

            AudioItem audioItem = new AudioItem();
            // Outside common mode playType is forced to -1, so the service only speaks the title.
            if (AudioPlayServer.isCommonMode(context)) {
                audioItem.setPlayType(playType);
            } else {
                audioItem.setPlayType(-1);
            }
            audioItem.setMessageType(messageType);
            audioItem.setMoneyAmount(moneyAmount);
            audioItem.setPromotionType(promotionType);
            audioItem.setTitle(title);

            AudioPlayServer.startPlayback(context, audioItem);

        } catch (Exception e) {
            // callNum keeps whatever was read before the failure. Example: call_num 2 with no data
            // object throws at getJSONObject and yields a type 6 item played in two rounds.
            AudioItem item = buildCallItem(callNum, title);
            AudioPlayServer.startPlayback(context, item);
            e.printStackTrace();
        }
    }

    public static void handleChannelPush(Context context, IPushChannel pushChannel, int isSound, String extra, String title) {
        Log.i(TAG, "isSound: " + isSound + " msgExtra: " + extra + " msgTitle: " + title);
        if (isSound == 0) {
            return;
        }

        if (title == null || title.equals(".")) {
            return;
        }

        try {
            JSONObject dataObj = new JSONObject(extra);
            // Unlike handlePushExtra, ext here is a nested object rather than a JSON string, and
            // call_num is not read.
            JSONObject audioObj = dataObj.getJSONObject("ext");
            int playType = audioObj.optInt("playType", -1);
            int messageType = audioObj.optInt("messageType", -1);
            double moneyAmount = audioObj.optDouble("moneyAmount", -1);
            int promotionType = audioObj.optInt("promotionType", -1);

            AudioItem audioItem = new AudioItem();
            if (AudioPlayServer.isCommonMode(context)) {
                audioItem.setPlayType(playType);
            } else {
                audioItem.setPlayType(-1);
            }
            audioItem.setMessageType(messageType);
            audioItem.setMoneyAmount(moneyAmount);
            audioItem.setPromotionType(promotionType);
            // Uses the data's title field when DeviceUtils.isEmpty reports the given title empty.
            audioItem.setTitle(DeviceUtils.isEmpty(title) ? dataObj.optString("title") : title);

            String requestId = dataObj.optString("request_id");
            String orderSn = dataObj.optString("order_sn");
            audioItem.setRequestId(requestId);
            audioItem.setOrderSn(orderSn);
            // A null pushChannel throws here inside the try, which leads to the title-only
            // fallback.
            audioItem.setPushChannel(PushManagerService.getChannelId(pushChannel.getPushName().toLowerCase()));

            AudioPlayServer.startPlayback(context, audioItem);

        } catch (Exception e) {
            // The fallback is spoken by the service's default branch and carries no request id,
            // order number or channel.
            AudioItem item = buildTitleItem(title);
            AudioPlayServer.startPlayback(context, item);
            e.printStackTrace();
        }
    }

    private static AudioItem buildTitleItem(String title) {
        AudioItem audioItem = new AudioItem();
        // With every value at -1, onHandleIntent sends the item to speech.
        audioItem.setPlayType(-1);
        audioItem.setMessageType(-1);
        audioItem.setMoneyAmount(-1);
        audioItem.setPromotionType(-1);
        audioItem.setTitle(title);
        return audioItem;
    }

    private static AudioItem buildCallItem(int callNum, String title) {
        AudioItem item = new AudioItem();
        // A callNum of 0 gives a speech-only item; any other value gives a raw type 6 hint played
        // in callNum rounds.
        item.setPlayType(callNum == 0 ? -1 : 2);
        item.setMessageType(callNum == 0 ? -1 : 6);
        item.setMoneyAmount(-1);
        item.setPromotionType(-1);
        item.setTitle(title);
        item.setCallNum(callNum);
        return item;
    }

    public static void adjustStreamMusic(Context context) {
        if (context == null) {
            Log.i(TAG, "adjustStreamMusic context is null");
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Volumes below 3 or above 12 are recorded as low or high events before the volume is
        // changed. Example: a level of 2 sends "low", then the stream is set to its maximum.
        if (currentVolume < 3) {
            EventStats.sendUserVoiceSizeEvent("low");
        } else if (currentVolume > 12) {
            EventStats.sendUserVoiceSizeEvent("high");
        }

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (!volumeLocked) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    public static void requestAudioFocus(Context context) {
        if (context == null) {
            Log.i(TAG, "requestAudioFocus context is null");
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Created once and reused, so repeated requests and the final release all refer to one
        // listener; it takes no action on any focus change.
        if (focusListener == null) {
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                        case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                            break;
                    }
                }
            };
        }

        // The returned result is not checked, so playback goes ahead whether or not focus is
        // granted.
        audioManager.requestAudioFocus(focusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient focus.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

    }

    public static void releaseAudioFocus(Context context) {
        if (context == null) {
            Log.i(TAG, "releaseAudioFocus context is null");
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Before any request has created the listener there is nothing to abandon, so the call is
        // skipped.
        if (audioManager != null && focusListener != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }
}
