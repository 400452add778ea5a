/*
 * Plays voice notifications on the IntentService worker thread. startPlayback wraps an AudioItem
 * in an Intent; onHandleIntent sends speech items to SpeechPlayer and raw-clip items to
 * dispatchItem, which picks one of three players by message type. Each player requests audio
 * focus, raises the music stream and starts playback. It then sleeps until the clips are done,
 * reports the outcome through reportResult and releases focus in a finally block. The static
 * fields voicePlayer, playerQueue and serviceContext are shared by these static methods, and
 * serviceContext is only set while the service is alive.
 */
package androidnative.utils.audio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import androidnative.utils.DeviceUtils;
import androidnative.utils.LogReporter;
import androidnative.utils.PermissionUtil;
import androidnative.utils.ToastUtil;
import androidnative.utils.push.PushChannelManager;
import androidnative.utils.push.PushMessageInfo;

import com.ionicframework.lifecirclemerchantfront573168.R;

import java.util.ArrayList;
import java.util.List;

public class AudioPlayServer extends IntentService {
    public static final String TAG = AudioPlayServer.class.getSimpleName();

    /**
     * Single clip used by playSingleVoice and playRepeatedHint, each of which releases the earlier
     * player before creating a new one.
     */
    private static MediaPlayer voicePlayer = null;
    /**
     * Players built by playVoiceSequence for one amount announcement, held in playback order.
     */
    private static List<MediaPlayer> playerQueue = null;

    /**
     * Used for focus, volume, channel checks and reporting even where a separate context parameter
     * is passed. It is null after onDestroy, and then AudioSoundHelper's focus and volume calls
     * log and return.
     */
    private static Context serviceContext = null;

    public static void startPlayback(Context context, AudioItem item) {
        Intent intent = new Intent(context, AudioPlayServer.class);
        intent.putExtra("audioItem", item);
        context.startService(intent);
    }

    public AudioPlayServer() {
        super(TAG);
    }

    public AudioPlayServer(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceContext = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent");
        // Set again here because the static play methods read this field rather than the context
        // they are given.
        serviceContext = this;

        if (intent == null) {
            return;
        }

        AudioItem audioItem = intent.getParcelableExtra("audioItem");
        if (audioItem == null) {
            return;
        }

        // Type 1 and the default branch both speak the title, so only playType 2 reaches the
        // raw-clip path. Outside common mode the push helpers set -1, which always lands in
        // default.
        switch (audioItem.getPlayType()) {
            case 1:
                SpeechPlayer.speak(audioItem.getTitle());
                break;

            case 2:
                dispatchItem(audioItem, serviceContext);
                break;

            default:
                SpeechPlayer.speak(audioItem.getTitle());
                break;
        }
    }

    @Override
    public void onDestroy() {
        serviceContext = null;
        // Releases the native player resources held in the static fields, which would otherwise
        // outlive this service instance.
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }

        if (playerQueue != null) {
            for (int i = 0; i < playerQueue.size(); i++) {
                // Each release has its own try, so one failing player does not stop the rest from
                // being released.
                try {
                    MediaPlayer player = playerQueue.get(i);
                    if (player != null) {
                        player.release();
                    }
                } catch (Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            }
            playerQueue.clear();
            playerQueue = null;
        }
        super.onDestroy();
    }

    private static void sleepMillis(int millis) {
        try {
            // A negative argument, such as a duration of -1, makes Thread.sleep throw; that is
            // caught here and the caller continues without waiting.
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dispatchItem(AudioItem item, Context context) {
        if (item == null) {
            return;
        }

        // Unknown message types fall through to default, so nothing is played and nothing is
        // reported.
        switch (item.getMessageType()) {
            case 1:
            case 2:
            case 3:
                playVoiceSequence(item, context);
                break;

            case 4:
            case 5:
            case 7:
            case 41:
                playSingleVoice(item, context);
                break;

            case 6:
                playRepeatedHint(item, context);
                break;

            default:
                break;
        }
    }

    public static void playSingleVoice(AudioItem item, Context context) {
        if (item == null) {
            return;
        }
        // Drops any earlier clip before a new one is created, so at most one single-voice player
        // is held.
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }

        if (voicePlayer == null) {
            try {
                switch (item.getMessageType()) {
                    case 4:
                        voicePlayer = MediaPlayer.create(context, R.raw.voice_certification_success);
                        break;
                    case 41:
                        voicePlayer = MediaPlayer.create(context, R.raw.voice_certification_fail);
                        break;
                    case 5:
                        voicePlayer = MediaPlayer.create(context, R.raw.voice_new_refund);
                        break;
                    case 7:
                        // In silent mode a toast is shown and the method returns before playing or
                        // reporting; the finally block still runs and abandons focus.
                        if (PermissionUtil.isSilentMode(serviceContext)) {
                            ToastUtil.showOnUiThread(R.string.audio_setting_silent_mode);
                            return;
                        }
                        // The channel checks pick one of three clip variants and fall back to the
                        // default clip when neither mode applies.
                        if (isCommonModeActive()) {
                            voicePlayer = MediaPlayer.create(context, R.raw.voice_fubei_get_money_amount);
                        } else if (isShandeMode()) {
                            voicePlayer = MediaPlayer.create(context, R.raw.voice_hemafu_get_money_amount);
                        } else {
                            voicePlayer = MediaPlayer.create(context, R.raw.voice_get_money_amount);
                        }
                        break;
                }
                AudioSoundHelper.requestAudioFocus(serviceContext);
                AudioSoundHelper.adjustStreamMusic(serviceContext);

                if (voicePlayer != null) {
                    voicePlayer.start();
                }

                // Success is reported once start has been called without an exception, before the
                // clip has finished.
                reportResult(item, 1);
                // The fixed 4.5 s wait keeps the worker busy while the clip plays, so focus is not
                // released and the next Intent does not start mid-clip.
                sleepMillis(4500);
            } catch (Exception e) {
                reportResult(item, 0);
                LogReporter.getInstance().sendPlayError(2, e.getMessage());
                e.printStackTrace();
            } finally {
                AudioSoundHelper.releaseAudioFocus(serviceContext);
            }
        }
    }

    public static void playVoiceSequence(AudioItem item, Context context) {
        if (item == null) {
            return;
        }

        double moneyAmount = item.getMoneyAmount();
        // -1 is the no-amount marker set by playSoundIf, and by the push helpers when moneyAmount
        // is missing.
        if (moneyAmount == -1) {
            return;
        }

        // Example: 12.5 becomes "12.5" here, is passed to MoneyVoiceConverter.toChineseMoney, and
        // the result is then mapped to a list of raw clip ids.
        String key = String.valueOf(moneyAmount);
        Log.i(TAG, "key: " + key);
        key = MoneyVoiceConverter.toChineseMoney(key);
        Log.i(TAG, "key: " + key);
        // The list is changed below with add, so the converter must return a mutable list; a null
        // or empty list ends the method before any focus request.
        List<Integer> voiceList = MoneyVoiceConverter.toVoiceResources(key);
        if (voiceList == null || voiceList.isEmpty()) {
            return;
        }

        // A lead clip naming the event goes in at index 0. Example: type 1 with promotionType 1
        // and amount 12.5 plays the lead clip, then the amount clips, then voice_wx_promotion.
        switch (item.getMessageType()) {
            case 1:
                if (isCommonModeActive()) {
                    voiceList.add(0, R.raw.voice_fubei_get_money);
                } else if (isShandeMode()) {
                    voiceList.add(0, R.raw.voice_hemafu_get_money);
                } else {
                    voiceList.add(0, R.raw.voice_get_money);
                }

                int promoType = item.getPromotionType();
                if (promoType == 1) {
                    voiceList.add(R.raw.voice_wx_promotion);
                } else if (promoType == 2) {
                    voiceList.add(R.raw.voice_zfb_promotion);
                }
                break;
            case 3:
                if (isCommonModeActive()) {
                    voiceList.add(0, R.raw.voice_fubei_member_consume);
                } else if (isShandeMode()) {
                    voiceList.add(0, R.raw.voice_hemafu_member_consume);
                } else {
                    voiceList.add(0, R.raw.voice_member_consume_success);
                }
                break;
            case 2:
                if (isCommonModeActive()) {
                    voiceList.add(0, R.raw.voice_fubei_member_charge);
                } else if (isShandeMode()) {
                    voiceList.add(0, R.raw.voice_hemafu_member_charge);
                } else {
                    voiceList.add(0, R.raw.voice_member_charge_success);
                }
                break;
        }

        try {
            // Players from the previous sequence are released before a new queue is built.
            if (playerQueue != null) {
                for (int i = 0; i < playerQueue.size(); i++) {
                    MediaPlayer player = playerQueue.get(i);
                    if (player != null) {
                        player.release();
                    }
                }
                playerQueue.clear();
                playerQueue = null;
            }

            playerQueue = new ArrayList<MediaPlayer>();
            AudioSoundHelper.requestAudioFocus(serviceContext);
            AudioSoundHelper.adjustStreamMusic(serviceContext);

            if (playerQueue != null) {
                // All players are created before any of them starts. MediaPlayer.create returns
                // null on failure, and such clips are skipped instead of stopping the sequence.
                for (int i = 0; i < voiceList.size(); i++) {
                    MediaPlayer player = MediaPlayer.create(context, voiceList.get(i));
                    if (player != null) {
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // An error releases only that player, and the player stays in the queue.
                        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                if (mp != null) {
                                    mp.release();
                                }
                                return false;
                            }
                        });
                        playerQueue.add(player);

                    }
                }

                // Each start is followed by a sleep of that clip's duration, so clips play one
                // after another instead of overlapping; the total wait is the sum of the
                // durations.
                for (int i = 0; i < playerQueue.size(); i++) {
                    MediaPlayer player = playerQueue.get(i);
                    if (player != null) {
                        player.start();
                        sleepMillis(player.getDuration());
                    }
                }
            }

            // Success is reported after the last clip's wait. An exception during creation or
            // playback instead reports 0 and sends a play error.
            reportResult(item, 1);

        } catch (Exception e) {
            reportResult(item, 0);
            LogReporter.getInstance().sendPlayError(2, e.getMessage());
            e.printStackTrace();
        } finally {
            AudioSoundHelper.releaseAudioFocus(serviceContext);
        }
    }

    private void playRepeatedHint(AudioItem item, Context context) {
        if (item == null) {
            return;
        }
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }

        if (voicePlayer != null) {
            return;
        }

        try {
            // Example: callNum 3 runs three rounds of hint clip, spoken title, success report and
            // 4.5 s pause; a value of 0 or less runs no rounds and reports nothing.
            int loopNum = item.getCallNum();
            for (int i = 0; i < loopNum; i++) {
                switch (item.getMessageType()) {
                    case 6:
                        // Each round assigns a freshly created hint player to voicePlayer.
                        voicePlayer = MediaPlayer.create(context, R.raw.voice_service_hint);
                        break;
                }
                AudioSoundHelper.requestAudioFocus(serviceContext);
                AudioSoundHelper.adjustStreamMusic(serviceContext);

                if (voicePlayer != null) {
                    voicePlayer.start();
                    // Waiting for the hint's duration keeps it from overlapping the spoken title
                    // that follows.
                    sleepMillis(voicePlayer.getDuration());
                }
                SpeechPlayer.speak(item.getTitle());
                reportResult(item, 1);
                sleepMillis(4500);
            }
        } catch (Exception e) {
            reportResult(item, 0);
            LogReporter.getInstance().sendPlayError(2, e.getMessage());
            e.printStackTrace();
        } finally {
            AudioSoundHelper.releaseAudioFocus(serviceContext);
        }
    }

    private static void reportResult(AudioItem item, int result) {
        // Builds the push log entry with pushStatus 1 and playStatus set to result (1 once
        // playback has started, 0 after an exception), then hands it to the channel manager.
        PushMessageInfo pushMessageInfo = new PushMessageInfo(serviceContext);
        pushMessageInfo.setTitle(item.getTitle());
        pushMessageInfo.setRequestId(item.getRequestId());
        pushMessageInfo.setOrderSn(item.getOrderSn());
        pushMessageInfo.setPushStatus(1);
        pushMessageInfo.setPlayStatus(result);
        pushMessageInfo.setMsgType(item.getMessageType());
        pushMessageInfo.setPushChannel(item.getPushChannel());
        PushChannelManager.getInstance(serviceContext).sendPushLog(pushMessageInfo);
    }

    public static boolean isCommonModeActive() {
        return isCommonMode(serviceContext);
    }

    /**
     * True only when the channel name from DeviceUtils equals "common"; a null channel gives
     * false.
     */
    public static boolean isCommonMode(Context context) {
        boolean isCommonMode = false;
        String channel = DeviceUtils.getUmengChannel(context);
        if (channel == null) {
            return isCommonMode;
        }
        if ("common".equals(channel)) {
            isCommonMode = true;
        }

        return isCommonMode;
    }

    /**
     * Same check as isCommonMode, but against "shande" and always using serviceContext.
     */
    public static boolean isShandeMode() {
        boolean isShandeMode = false;
        String channel = DeviceUtils.getUmengChannel(serviceContext);
        if (channel == null) {
            return isShandeMode;
        }
        if ("shande".equals(channel)) {
            isShandeMode = true;
        }
        return isShandeMode;
    }
}
