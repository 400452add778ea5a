/*
 * Checks three device and network paths: the push binding requests seen by a local
 * MerchantBackend, the MAC address read on Wi-Fi, and runCommand reading a command's output. The
 * first test stores a token and key in UserSession and starts both bindings through
 * PushChannelManager. It then pumps the main looper until a channel counts as uploaded and
 * inspects the request the backend recorded.
 */
package androidnative.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidnative.App;
import androidnative.utils.DeviceUtils;
import androidnative.utils.Md5Util;
import androidnative.utils.UserSession;
import androidnative.utils.push.PushChannelManager;
import androidnative.utils.push.PushRegistration;

import backend.MerchantBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SignedRequestTest {

    @Test
    public void pushBindingsReachTheBackendSignedAndAreAnswered() throws Exception {
        MerchantBackend backend = MerchantBackend.ensureStarted();
        // reset runs before addUser, so the user added here is not cleared with the earlier state
        // of the shared backend.
        backend.reset();
        backend.addUser("token-1", "key-1", "测试门店");
        UserSession.setAccessToken(App.getInstance(), "token-1");
        UserSession.setAccessKey(App.getInstance(), "key-1");
        PushRegistration registration = new PushRegistration();
        registration.setChannelName("getui");
        registration.setChannelId("3");
        registration.setClientId("client-1");
        PushChannelManager manager = PushChannelManager.getInstance(App.getInstance());
        // The manager comes from getInstance and outlives single tests; it is reset so
        // noChannelUploaded starts from this test's binding.
        manager.reset();

        manager.bindUserMessage();
        manager.bindChannel(registration);
        // both answers reach the main thread: the user is bound and a channel is uploaded
        for (int i = 0; i < 200 && manager.noChannelUploaded(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(manager.noChannelUploaded());
        // the backend accepted the sign of the user binding; its gzip answer is read as text
        assertTrue(ShadowLog.getLogsForTag("Catch").stream()
                .anyMatch(log -> log.msg.startsWith("bindUserMessage: {\"code\":200")));
        MerchantBackend.Received request = backend.received("/app/app-push/init-push").get(0);
        assertEquals("token-1", request.headers.get("access-token"));
        assertEquals("android", request.headers.get("devicetype"));
        String sign = new JSONObject(request.body).getString("sign");
        // The exact string fixes the key order of the body, the string form of every value, and
        // that sign comes last.
        assertEquals("{\"data\":[{\"push_channel_id\":\"3\",\"is_status\":\"0\",\"device_id\":\"client-1\"}],\"sign\":\"" + sign + "\"}",
                request.body);
        // Worked: the sign is the MD5 of the body without sign followed directly by the access
        // key, here ending in ]}key-1.
        assertEquals(Md5Util.md5("{\"data\":[{\"push_channel_id\":\"3\",\"is_status\":\"0\",\"device_id\":\"client-1\"}]}key-1"), sign);
    }

    @Test
    public void onWifiThePlatformsPlaceholderMacIsNotTakenForTheDeviceId() {
        ConnectivityManager manager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // mTypeName is set so that the network reads as WIFI by name as well as by type.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(manager).setActiveNetworkInfo(wifi);
        // The platform's fixed placeholder address must not come back as the device's address.
        assertNotEquals("02:00:00:00:00:00", DeviceUtils.getNetworkMacAddress(App.getInstance()));
    }

    @Test
    public void aCommandFillingTheOutputPipeIsReadToItsEnd() throws Exception {
        // Writes 100000 bytes of y lines to stdout, then err to stderr. It runs on a daemon thread
        // with a 10 s limit, so a command that never finishes fails the test instead of hanging
        // it.
        FutureTask<String> run = new FutureTask<>(() -> DeviceUtils.runCommand(new String[]{"sh", "-c", "yes | head -c 100000; echo err >&2"}));
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
        String result = run.get(10, TimeUnit.SECONDS);
        // Worked: stderr comes first as err plus newline, then an empty line, then stdout, so 4 +
        // 1 + 100000 = 100005 characters.
        assertTrue(result.startsWith("err\n\ny\n"));
        assertEquals(100005, result.length());
    }
}
