/*
 * Tests push registration after login. saveToken does what the plugin does: it stores the session,
 * resets PushChannelManager, starts the Huawei, Xiaomi and GeTui services through
 * PushServiceStarter, and creates the PushManagerService that Android would start. The tests then
 * check the per-channel init-push uploads and their device ids, the single app-user bind, that
 * repeated starts keep one upload timer, the keep-alive service, that nothing registers without a
 * token, the receiver permission, channel ids looked up in PushMessageDatabase with fixed
 * fallbacks, and what noChannelUploaded reports.
 */
package androidnative.utils.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidnative.AppConfig;
import androidnative.service.GeTuiPushService;
import androidnative.service.HuaWeiPushService;
import androidnative.service.XiaoMiPushService;
import androidnative.utils.UserSession;

import backend.MerchantBackend;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MerchantBackend backend;
    private PushTestSupport system;

    @Before
    public void setUp() throws Exception {
        system = new PushTestSupport(app);
        backend = MerchantBackend.ensureStarted();
        backend.reset();
        backend.addUser("push-token", "push-key", "merchant");
    }

    /** What MyPlugin's saveToken does after storing the session: PushServiceStarter, then Android starts the service. */
    private ServiceController<PushManagerService> saveToken(String token) throws Exception {
        // Work already posted is drained first, so it runs before the session is replaced.
        system.runPosted();
        UserSession.setAccessToken(app, token);
        UserSession.setAccessKey(app, "push-key");
        PushChannelManager.getInstance(app).reset();
        new PushServiceStarter.ServiceConfig()
                .addServiceClasses(HuaWeiPushService.class, XiaoMiPushService.class, GeTuiPushService.class)
                .build(app).initHandler().start();
        Intent intent = shadowOf(app).getNextStartedService();
        // The starter must start exactly PushManagerService as the next service. Its intent is
        // then used to create the service under test.
        assertEquals(PushManagerService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(PushManagerService.class, intent).create();
    }

    /** What reached path under this test's token (other tests share the backend). */
    private List<MerchantBackend.Received> received(String path) {
        // Only requests carrying "push-token" count, because other tests post to the same backend.
        List<MerchantBackend.Received> mine = new ArrayList<>();
        for (MerchantBackend.Received r : backend.received(path)) {
            if ("push-token".equals(r.headers.get("access-token"))) {
                mine.add(r);
            }
        }
        return mine;
    }

    @Test
    public void savedTokenRegistersEveryChannelAndBindsItsClientIdWithTheListedChannelId() throws Exception {
        ShadowBuild.setBrand("huawei");
        ServiceController<PushManagerService> service = saveToken("push-token");
        // This waits until GeTui's listed id "3" is in the database before the service starts, so
        // GeTui is bound with 3 rather than the fallback 18.
        system.await(() -> "3".equals(PushMessageDatabase.getInstance().findPushIdByMark("getui")));
        service.startCommand(0, 1);

        // Four init-push uploads are expected, one each for Aliyun "4", Xiaomi "1", Huawei "2" and
        // GeTui "3". Each bound device id must equal the id that channel's SDK stored.
        system.await(() -> received("/app/app-push/init-push").size() >= 4
                && !PushChannelManager.getInstance(app).noChannelUploaded());
        Map<String, String> deviceIds = new HashMap<>();
        for (MerchantBackend.Received r : received("/app/app-push/init-push")) {
            JSONObject bound = new JSONObject(r.body).getJSONArray("data").getJSONObject(0);
            deviceIds.put(bound.getString("push_channel_id"), bound.getString("device_id"));
        }
        assertEquals(4, received("/app/app-push/init-push").size());
        assertEquals(PushServiceFactory.getCloudPushService().getDeviceId(), deviceIds.get("4"));
        assertEquals(app.getSharedPreferences("mipush", Context.MODE_PRIVATE).getString("regId", null), deviceIds.get("1"));
        assertEquals(app.getSharedPreferences("hms_push", Context.MODE_PRIVATE).getString("token", null), deviceIds.get("2"));
        assertEquals(app.getSharedPreferences("getui_sdk", Context.MODE_PRIVATE).getString("clientid", null), deviceIds.get("3"));
        assertEquals(1, received("/app/app-push/app-user").size());

        PushChannelManager.getInstance(app).reset();
        // After reset(), noChannelUploaded reports true again.
        assertTrue(PushChannelManager.getInstance(app).noChannelUploaded());
    }

    @Test
    public void aSecondStartKeepsOneUploadTimer() throws Exception {
        ShadowBuild.setBrand("huawei");
        // Starting the service twice must not add a second upload timer: one second after the four
        // uploads, the count must still be exactly four.
        ServiceController<PushManagerService> service = saveToken("push-token").startCommand(0, 1).startCommand(0, 2);
        system.await(() -> received("/app/app-push/init-push").size() >= 4
                && !PushChannelManager.getInstance(app).noChannelUploaded());
        Thread.sleep(1000);
        assertEquals(4, received("/app/app-push/init-push").size());
        service.destroy();
    }

    @Test
    public void keepAliveServiceIsOneTheSystemCanCreate() throws Exception {
        saveToken("").startCommand(0, 1);
        system.runPosted();
        // The app must have started a KeepAliveService intent. resolveService being non-null shows
        // the package manager can resolve it, and the service must also create and start.
        Intent keepAlive = system.started.stream()
                .filter(i -> i.getComponent().getClassName().endsWith("$KeepAliveService")).findFirst().get();
        assertNotNull(app.getPackageManager().resolveService(keepAlive, 0));
        Robolectric.buildService(PushManagerService.KeepAliveService.class, keepAlive).create().startCommand(0, 1);
    }

    @Test
    public void withoutTokenNoChannelRegisters() throws Exception {
        saveToken("").startCommand(0, 1);
        system.runPosted();
        // With an empty token, no client-id broadcast is sent and Xiaomi stores no regId.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(sent.getAction(), "com.shouzhan.push.client.id.action".equals(sent.getAction()));
        }
        assertFalse(app.getSharedPreferences("mipush", Context.MODE_PRIVATE).contains("regId"));
    }

    @Test
    public void clientIdReceiverTakesOnlySendersHoldingTheAppPermission() throws Exception {
        saveToken("").startCommand(0, 1);
        // The client-id receiver is registered with AppConfig.BROADCAST_PERMISSION, so only
        // senders holding that permission reach it.
        assertEquals(AppConfig.BROADCAST_PERMISSION, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.shouzhan.push.client.id.action")).findFirst().get().broadcastPermission);
    }

    @Test
    public void channelIdComesFromTheStoredListElseTheFallback() {
        // With no stored list, the ids fall back to xiaomi 15, huawei 14, getui 18 and aliyun 17.
        // Any other name gives -1.
        assertEquals(15, PushManagerService.getChannelId("xiaomi"));
        assertEquals(14, PushManagerService.getChannelId("huawei"));
        assertEquals(18, PushManagerService.getChannelId("getui"));
        assertEquals(17, PushManagerService.getChannelId("aliyun"));
        assertEquals(-1, PushManagerService.getChannelId("oppo"));

        String list = "{\"code\":200,\"data\":{\"list\":[{\"id\":\"31\",\"push_name\":\"个推\",\"remark\":\"getui\",\"sort\":1}]}}";
        // Saving the same list twice leaves one row in t_push_message. Saving it again with id 32
        // replaces the stored id for "getui".
        PushMessageDatabase.getInstance().saveMessages(list);
        PushMessageDatabase.getInstance().saveMessages(list);
        assertEquals(31, PushManagerService.getChannelId("getui"));
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(
                PushMessageDatabase.getInstance().getReadableDatabase(), "t_push_message"));
        PushMessageDatabase.getInstance().saveMessages(list.replace("31", "32"));
        assertEquals("32", PushMessageDatabase.getInstance().findPushIdByMark("getui"));
    }

    @Test
    public void noChannelCountsAsUploadedWhileTheUserIsNotBound() {
        PushChannelManager manager = PushChannelManager.getInstance(app);
        manager.reset();
        // A channel entry recorded through addChannelError still leaves noChannelUploaded true
        // while the user has not been bound.
        manager.addChannelError("getui", "ok", true);
        assertTrue(manager.noChannelUploaded());
    }
}
