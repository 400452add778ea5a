/*
 * Drives AudioPlayServer through startPlayback with AudioItems of various play and message types,
 * and records which raw clips were started on MediaPlayers, in order. ShadowMediaPlayer makes
 * every clip last 1 ms and reports each player it creates. The Agent shadow from SpeechPlayerTest
 * records speak_text events, so attempts to speak a title can be counted. Other checks cover the
 * push-two play log and the silent-mode toast.
 */
package androidnative.utils.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import androidnative.utils.push.PushTestSupport;

import backend.MerchantBackend;

import com.ionicframework.lifecirclemerchantfront573168.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechPlayerTest.Agent.class, instrumentedPackages = "com.umeng.analytics")
public class AudioPlayServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // PushTestSupport is built only for its effect on the app; the instance is not kept.
        new PushTestSupport(app);
        SpeechPlayerTest.Agent.events.clear();
        // every clip lasts 1 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1, 0));
        // Every MediaPlayer the service creates is collected here. play() clears the list just
        // before handling its intent, so only that call's players are counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        shadowOf(app).clearStartedServices();
    }

    /** startPlayback, then what Android does: the service gets the intent. Answers the clips started. */
    private List<Integer> play(int playType, int messageType, double amount, int callNum) {
        // promotionType and title are the same for every call; callNum only matters for the hint
        // message type.
        AudioItem item = new AudioItem();
        item.setPlayType(playType);
        item.setMessageType(messageType);
        item.setMoneyAmount(amount);
        item.setPromotionType(1);
        item.setTitle("收款到账");
        item.setCallNum(callNum);
        AudioPlayServer.startPlayback(app, item);
        // startPlayback only starts the service. getNextStartedService removes that intent, so the
        // next play() call sees its own intent.
        Intent intent = shadowOf(app).getNextStartedService();
        players.clear();
        // onHandleIntent is called directly on the test thread, so playback is finished when it
        // returns. Every player must have reached STARTED.
        Robolectric.buildService(AudioPlayServer.class, intent).create().get().onHandleIntent(intent);
        List<Integer> clips = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            clips.add(player.getSourceResId());
        }
        return clips;
    }

    @Test
    public void amountPlaysGetMoneyDigitsThenPromotionAndLogsPlayStatus1() throws Exception {
        MerchantBackend backend = MerchantBackend.ensureStarted();
        backend.reset();

        // 1005.5 is read as 壹仟零伍点伍元, giving the clips one, thousand, zero, five, point, five,
        // yuan. get_money comes before them and the WeChat promotion clip comes after, because
        // promotionType is 1.
        assertEquals(Arrays.asList(R.raw.voice_get_money, R.raw.voice_one, R.raw.voice_thousand, R.raw.voice_zero,
                R.raw.voice_five, R.raw.voice_point, R.raw.voice_five, R.raw.voice_yuan, R.raw.voice_wx_promotion),
                play(2, 1, 1005.5, 0));

        String log = null;
        // The play log is posted asynchronously, so this polls up to 100 × 50 ms for the body with
        // msg_type "1" and then requires is_play_status "1" in it.
        for (int i = 0; i < 100 && log == null; i++) {
            Thread.sleep(50);
            log = backend.received("/app/log/push-two").stream().map(request -> request.body)
                    .filter(body -> body.contains("\"msg_type\":\"1\"")).findFirst().orElse(null);
        }
        assertTrue(log, log.contains("\"is_play_status\":\"1\""));
    }

    @Test
    public void memberTypesTakeMemberClipsNoAmountPlaysNothingAndOtherPlayTypesSpeak() {
        // messageType 2 uses the member-charge clip, and 20 is read as two, ten, yuan. messageType
        // 3 starts with the member-consume clip. An amount of -1 plays nothing and speaks nothing.
        assertEquals(Arrays.asList(R.raw.voice_member_charge_success, R.raw.voice_two, R.raw.voice_ten, R.raw.voice_yuan),
                play(2, 2, 20, 0));
        assertEquals(R.raw.voice_member_consume_success, (int) play(2, 3, 20, 0).get(0));
        assertEquals(Collections.emptyList(), play(2, 1, -1, 0));
        assertTrue(SpeechPlayerTest.Agent.events.isEmpty());

        // playType 1 and -1 start no clips. Each speaks the title instead, and each attempt is
        // counted as a fail because no speech engine is ready.
        assertEquals(Collections.emptyList(), play(1, 1, 20, 0));
        assertEquals(Collections.emptyList(), play(-1, 1, 20, 0));
        assertEquals(Arrays.asList(SpeechPlayerTest.SPEAK_FAIL, SpeechPlayerTest.SPEAK_FAIL), SpeechPlayerTest.Agent.events);
    }

    @Test
    public void singleClipTypesPlayTheirClipAndType7InSilentModeOnlyToasts() {
        // messageTypes 4, 5, 41 and 7 each play one fixed clip regardless of the amount.
        assertEquals(Collections.singletonList(R.raw.voice_certification_success), play(2, 4, -1, 0));
        assertEquals(Collections.singletonList(R.raw.voice_new_refund), play(2, 5, -1, 0));
        assertEquals(Collections.singletonList(R.raw.voice_certification_fail), play(2, 41, -1, 0));
        assertEquals(Collections.singletonList(R.raw.voice_get_money_amount), play(2, 7, -1, 0));

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // In silent ringer mode, type 7 plays nothing and posts a toast to the main looper, which
        // must be idled before the toast can be read.
        assertEquals(Collections.emptyList(), play(2, 7, -1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.audio_setting_silent_mode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hintRepeatsCallNumTimesWithTheTitleSpoken() {
        // messageType 6 with callNum 2 plays the hint clip twice and tries to speak the title
        // twice, and both attempts fail.
        assertEquals(Arrays.asList(R.raw.voice_service_hint, R.raw.voice_service_hint), play(2, 6, -1, 2));
        assertEquals(Arrays.asList(SpeechPlayerTest.SPEAK_FAIL, SpeechPlayerTest.SPEAK_FAIL), SpeechPlayerTest.Agent.events);
    }
}
