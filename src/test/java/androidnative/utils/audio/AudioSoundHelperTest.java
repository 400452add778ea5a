/*
 * Tests how AudioSoundHelper turns push extras into the AudioItem it hands to AudioPlayServer.
 * handleChannelPush reads an "ext" object plus request_id, order_sn and the channel id.
 * handlePushExtra reads ext as a JSON string under "data", or builds a repeat-call item from
 * call_num when that is missing. The UMENG_CHANNEL meta-data decides whether ext's playType is
 * kept ("common") or replaced by -1. started() removes the next started service intent, so each
 * check sees only the most recent start.
 */
package androidnative.utils.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidnative.bean.IPushChannel;
import androidnative.utils.push.PushTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioSoundHelperTest {

    private static final String EXT = "{\"playType\":2,\"messageType\":1,\"moneyAmount\":1005.5,\"promotionType\":1}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        new PushTestSupport(app);
        shadowOf(app).clearStartedServices();
    }

    private void setChannel(String channel) {
        // The value is written straight into the package info Robolectric hands out, so the helper
        // sees the new channel the next time it reads the meta-data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", channel);
    }

    /** The item handed to AudioPlayServer, or null when nothing was started. */
    private AudioItem started() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : (AudioItem) intent.getParcelableExtra("audioItem");
    }

    private static void assertItem(AudioItem item, int playType, int messageType, double amount, String title) {
        assertEquals(playType, item.getPlayType());
        assertEquals(messageType, item.getMessageType());
        assertEquals(amount, item.getMoneyAmount(), 0);
        assertEquals(title, item.getTitle());
    }

    @Test
    public void channelPushBuildsTheItemFallsBackToTheTitleAndOutsideCommonSpeaks() {
        // The channel's name is "GeTui", and the item is expected to carry push channel 18, the
        // getui fallback id.
        IPushChannel getui = () -> "GeTui";
        String extra = "{\"ext\":" + EXT + ",\"request_id\":\"r1\",\"order_sn\":\"o1\"}";
        setChannel("common");

        AudioSoundHelper.handleChannelPush(app, getui, 1, extra, "收款1005.5元");
        AudioItem item = started();
        assertItem(item, 2, 1, 1005.5, "收款1005.5元");
        assertEquals(1, item.getPromotionType());
        assertEquals("r1", item.getRequestId());
        assertEquals("o1", item.getOrderSn());
        assertEquals(18, item.getPushChannel());

        // When ext is not an object, playType, messageType and amount all become -1, while the
        // title is still passed through.
        AudioSoundHelper.handleChannelPush(app, getui, 1, "{\"ext\":\"bad\"}", "收款");
        assertItem(started(), -1, -1, -1, "收款");

        AudioSoundHelper.handleChannelPush(app, getui, 0, extra, "收款");
        AudioSoundHelper.handleChannelPush(app, getui, 1, extra, ".");
        // Neither a first argument of 0 nor a title of "." starts anything. A null here shows that
        // both calls were skipped, since started() would return whichever one had started.
        assertNull(started());

        setChannel("official");
        AudioSoundHelper.handleChannelPush(app, getui, 1, extra, "收款");
        // Outside "common", playType becomes -1 while messageType 1 and the amount 1005.5 are
        // still taken from ext.
        assertItem(started(), -1, 1, 1005.5, "收款");
    }

    @Test
    public void pushExtraParsesTheInnerJsonOrFallsBackToTheRepeatCall() {
        setChannel("common");
        // The quotes are escaped so that EXT can sit inside the outer JSON as a string value.
        String ext = EXT.replace("\"", "\\\"");

        AudioSoundHelper.handlePushExtra(app, 1, "{\"call_num\":0,\"data\":{\"ext\":\"" + ext + "\"}}", "收款");
        assertItem(started(), 2, 1, 1005.5, "收款");

        // With "data" not an object and call_num 3, the fallback item is playType 2 and
        // messageType 6, with amount -1 and callNum 3.
        AudioSoundHelper.handlePushExtra(app, 1, "{\"call_num\":3,\"data\":\"none\"}", "呼叫服务员");
        AudioItem item = started();
        assertItem(item, 2, 6, -1, "呼叫服务员");
        assertEquals(3, item.getCallNum());

        // Input that is not JSON still starts an item, with -1 for play type, message type and
        // amount, but only when the first argument is 1. With 0, nothing starts.
        AudioSoundHelper.handlePushExtra(app, 1, "not json", "收款");
        assertItem(started(), -1, -1, -1, "收款");

        AudioSoundHelper.handlePushExtra(app, 0, "not json", "收款");
        assertNull(started());
    }
}
