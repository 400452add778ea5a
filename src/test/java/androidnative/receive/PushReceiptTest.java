/*
 * Feeds push payloads in through the GeTui service, the Huawei and Xiaomi broadcast receivers and
 * the clicked-notification path, then checks what the app did with them. It looks at three
 * results: log requests posted to the shared MerchantBackend, AudioPlayServer intents recorded by
 * PushTestSupport, and "checkPage" broadcasts. setUp registers a user on the backend and stores
 * its token and key in UserSession, so every log request the app sends carries "receipt-token".
 * Each delivery helper calls system.runPosted() afterwards, so work the receivers posted has run
 * before anything is asserted.
 */
package androidnative.receive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidnative.utils.UserSession;
import androidnative.utils.audio.AudioItem;
import androidnative.utils.audio.AudioPlayServer;
import androidnative.utils.push.PushMessageHandler;
import androidnative.utils.push.PushTestSupport;

import backend.MerchantBackend;

import com.huawei.hms.support.api.push.PushReceiver;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushReceiptTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MerchantBackend backend;
    private PushTestSupport system;

    @Before
    public void setUp() throws Exception {
        system = new PushTestSupport(app);
        backend = MerchantBackend.ensureStarted();
        backend.reset();
        backend.addUser("receipt-token", "receipt-key", "merchant");
        UserSession.setAccessToken(app, "receipt-token");
        UserSession.setAccessKey(app, "receipt-key");
    }

    /**
     * Builds the GeTui receiver service with a message-data intent and a GTTransmitMessage holding
     * the payload as UTF-8 bytes. startCommand(0, 1) then hands it the intent the way the SDK
     * would.
     */
    private void geTuiPayload(String payload) throws Exception {
        Robolectric.buildService(GeTuiPushReceiver.class, new Intent()
                .putExtra(GTIntentService.EXTRA_ACTION, GTIntentService.ACTION_MESSAGE_DATA)
                .putExtra(GTIntentService.EXTRA_MESSAGE, new GTTransmitMessage("task", "msg", payload.getBytes(StandardCharsets.UTF_8))))
                .create().startCommand(0, 1);
        system.runPosted();
    }

    /**
     * In these tests, passThrough 1 marks a pass-through (voice) message and 0 a notification
     * message. The JSON travels as a string under the extra key "extend_content".
     */
    private static MiPushMessage miMessage(int passThrough, String extendContent) {
        MiPushMessage message = new MiPushMessage();
        message.setPassThrough(passThrough);
        message.setExtra(Collections.singletonMap("extend_content", extendContent));
        return message;
    }

    private void xiaoMiBroadcast(MiPushMessage message) throws Exception {
        // setPackage limits the broadcast to this app's receivers, so only the app's own Xiaomi
        // receiver gets it.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.KEY_MESSAGE, message));
        system.runPosted();
    }

    @Test
    public void vendorPayloadsReachHandlePushMessage() throws Exception {
        // A GeTui voice message with code 100, messageType 1 and amount 12.5 is expected to be
        // logged as S1 on channel 18 and queued for playback as 12.5/1.
        geTuiPayload("{\"on_message\":{\"pass_type\":1,\"code\":100,\"title\":\"收款12.5元\",\"order_sn\":\"S1\","
                + "\"ext\":{\"playType\":1,\"messageType\":1,\"moneyAmount\":12.5}}}");
        String payment = "{\"on_message\":{\"code\":200,\"title\":\"支付成功\",\"order_sn\":\"S2\",\"ext\":{\"messageType\":3}}}";
        // Huawei delivers bytes of a JSON object whose "extend_content" value is the on_message
        // JSON as a string. Code 200 with messageType 3 is expected to be logged as S2@14 but not
        // queued.
        app.sendBroadcast(new Intent(PushReceiver.ACTION_RECEIVE).setPackage(app.getPackageName()).putExtra(PushReceiver.EXTRA_MESSAGE,
                new JSONObject().put("extend_content", payment).toString().getBytes(StandardCharsets.UTF_8)));
        system.runPosted();
        // Here the aps ext is a JSON string escaped inside JSON. The message has no order_sn, so
        // it is not logged, but it is queued as 8.0/2.
        xiaoMiBroadcast(miMessage(1, "{\"call_num\":0,\"aps\":{\"code\":100,\"data\":{\"ext\":"
                + "\"{\\\"playType\\\":1,\\\"messageType\\\":2,\\\"moneyAmount\\\":8}\"}}}"));

        // voice and payment are logged with their channel ids (fallbacks: getui 18, huawei 14); the aps one is not
        List<String> logs = new ArrayList<>();
        // The condition is polled until it holds. logs is cleared on each pass so that repeated
        // polls do not double the entries, and only requests with this test's token count because
        // other tests share the backend.
        system.await(() -> {
            logs.clear();
            for (MerchantBackend.Received r : backend.received("/app/log/push-two")) {
                JSONObject log = new JSONObject(r.body);
                if ("receipt-token".equals(r.headers.get("access-token"))) {
                    logs.add(log.getString("order_sn") + "@" + log.getString("push_channel_id"));
                }
            }
            return logs.size() >= 2;
        });
        // Deliveries are asynchronous, so the log order is not fixed; sorting gives a stable
        // string, since "S1@18" sorts before "S2@14".
        Collections.sort(logs);
        assertEquals("[S1@18, S2@14]", logs.toString());
        // only the voice message and the aps message are queued for playback, each with amount and type
        List<String> queued = new ArrayList<>();
        // system.started holds every service intent the app started. Only AudioPlayServer intents
        // are kept, and the amount prints as a double, so 8 shows as 8.0.
        for (Intent intent : system.started) {
            if (!AudioPlayServer.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            AudioItem item = intent.getParcelableExtra("audioItem");
            queued.add(item.getMoneyAmount() + "/" + item.getMessageType());
        }
        assertEquals("[12.5/1, 8.0/2]", queued.toString());
    }

    @Test
    public void clickedAndOrderMessagesBroadcastCheckPage() throws Exception {
        // A Xiaomi notification message (passThrough 0) with code "200" and an order is expected
        // to produce one checkPage broadcast carrying S3/7.
        xiaoMiBroadcast(miMessage(0, "{\"on_message\":{\"code\":\"200\",\"order_sn\":\"S3\",\"order_id\":\"7\"}}"));
        // A GeTui message with pass_type 2 takes the same route as the Xiaomi notification
        // message, producing S4/8.
        geTuiPayload("{\"on_message\":{\"pass_type\":2,\"code\":\"200\",\"order_sn\":\"S4\",\"order_id\":\"8\"}}");
        // MainActivity.onNewIntent with the message of a clicked Xiaomi notification
        PushMessageHandler.handleIntentMessage(app, new Intent().putExtra("key_message",
                miMessage(0, "{\"on_message\":{\"code\":\"200\",\"order_sn\":\"S5\",\"order_id\":\"9\"}}")));

        List<String> pages = new ArrayList<>();
        // Robolectric records every broadcast in the order it was sent, which is why the three
        // pages can be checked by position.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("checkPage".equals(sent.getAction())) {
                pages.add(sent.getStringExtra("json"));
            }
        }
        assertEquals(3, pages.size());
        assertEquals("S3/7", new JSONObject(pages.get(0)).getString("order_sn") + "/" + new JSONObject(pages.get(0)).getString("order_id"));
        assertEquals("S4/8", new JSONObject(pages.get(1)).getString("order_sn") + "/" + new JSONObject(pages.get(1)).getString("order_id"));
        // The clicked-notification page keeps "code" at the top level and nests order_id under
        // "data", unlike the two pages above.
        JSONObject order = new JSONObject(pages.get(2));
        assertEquals("200/S5/9", order.getString("code") + "/" + order.getString("order_sn") + "/"
                + order.getJSONObject("data").getString("order_id"));
    }
}
