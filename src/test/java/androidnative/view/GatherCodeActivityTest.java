/*
 * Tests GatherCodeActivity, which takes an order price and a pay type from its intent, gets an
 * order through MerchantBackend, shows a QR code and polls the order status. Polling ends when the
 * order is paid, when the page times out, or when a scanMoney broadcast arrives. Before each test,
 * signIn gives the backend a fresh user and writes that user's credentials into UserSession.
 * waitUntil interleaves real sleeps, so backend threads can answer, with fake main-looper time, so
 * poll delays elapse. Results are read from the views, from the decoded QR bitmap, from the
 * checkPage broadcasts and from the pending message 101 on the private handler.
 */
package androidnative.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import androidnative.network.RetrofitClient;
import androidnative.utils.UserSession;

import backend.MerchantBackend;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ionicframework.lifecirclemerchantfront573168.R;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class GatherCodeActivityTest {

    private MerchantBackend backend;

    @Before
    public void signIn() {
        backend = MerchantBackend.ensureStarted();
        backend.reset();
        backend.addUser("pay-token", "pay-key", "收款店");
        UserSession.setAccessToken(RuntimeEnvironment.getApplication(), "pay-token");
        UserSession.setAccessKey(RuntimeEnvironment.getApplication(), "pay-key");
    }

    private static ActivityController<GatherCodeActivity> start(String price, String payType) {
        // paramStr is JSON whose body field is itself a JSON string holding order_price; for the
        // price 12.50 the extra reads {"body":"{\"order_price\":\"12.50\"}"}.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GatherCodeActivity.class)
                .putExtra("paramStr", "{\"body\":\"{\\\"order_price\\\":\\\"" + price + "\\\"}\"}")
                .putExtra("payType", payType);
        return Robolectric.buildActivity(GatherCodeActivity.class, intent).setup();
    }

    private static GatherCodeActivity open(String price, String payType) {
        return start(price, payType).get();
    }

    /** From now until the returned Runnable runs, every request fails as with no network; tries counts those to path. */
    static Runnable goOffline(String path, AtomicInteger tries) {
        // Replaces RetrofitClient's private retrofit field with a copy whose interceptor throws
        // IOException on every call, counting only the calls whose encoded path equals path. The
        // returned Runnable puts the saved instance back, so callers run it in a finally block.
        RetrofitClient client = RetrofitClient.getInstance();
        Retrofit online = client.getRetrofit();
        OkHttpClient offline = new OkHttpClient.Builder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().equals(path)) tries.incrementAndGet();
            throw new IOException("offline");
        }).build();
        ReflectionHelpers.setField(client, "retrofit", online.newBuilder().client(offline).build());
        return () -> ReflectionHelpers.setField(client, "retrofit", online);
    }

    /** Lets the server answer (at most 10 s) and the main thread run what is due, 50 ms of app time a step. */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // 400 rounds of a 25 ms real sleep give the server up to 10 s, and each round also
        // advances the main looper by 50 ms, which adds up to 20 s of app time. The loop ends
        // without failing, so callers assert afterwards.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static JSONObject lastCheckPage() throws Exception {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks the recorded broadcasts from newest to oldest and parses the json extra of the
        // first one with the checkPage action; returns null if none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("checkPage".equals(sent.get(i).getAction())) return new JSONObject(sent.get(i).getStringExtra("json"));
        }
        return null;
    }

    private static String qrText(ImageView image) throws Exception {
        // Expects a BitmapDrawable in the view. Its ARGB pixels pass through RGBLuminanceSource
        // and HybridBinarizer so that QRCodeReader can read back the encoded text.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void showsTheCodeAndWhenTheOrderIsPaidTellsThePageAndCloses() throws Exception {
        final GatherCodeActivity activity = open("12.50", "1");
        final ImageView qr = activity.findViewById(R.id.qrcode);
        // The first status query shows that the order exists, and its body supplies the order_sn
        // used below.
        waitUntil(() -> !backend.received("/app/app-payment/get-order-status").isEmpty());

        assertEquals("12.50", ((TextView) activity.findViewById(R.id.money)).getText().toString());
        assertEquals("微信支付", ((TextView) activity.findViewById(R.id.paytype_text)).getText().toString());
        String orderSn = new JSONObject(backend.received("/app/app-payment/get-order-status").get(0).body).getString("order_sn");
        // For pay type 1 and the price 12.50, the code holds
        // <baseUrl>pay/<order_sn>?pay_type=1&amount=12.50.
        assertEquals(backend.baseUrl() + "pay/" + orderSn + "?pay_type=1&amount=12.50", qrText(qr));
        assertFalse(activity.isFinishing());

        // Once the backend reports the order as paid, a later poll has to finish the activity.
        backend.markPaid(orderSn);
        waitUntil(activity::isFinishing);

        JSONObject checkPage = lastCheckPage();
        // The checkPage broadcast must carry code 199 and the same order_sn that the status query
        // used.
        assertEquals("199", checkPage.getString("code"));
        assertEquals(orderSn, checkPage.getString("order_sn"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aServerRefusalShowsItsMessage() throws Exception {
        // The price 0 with pay type 2 is expected to be refused, and the dialog title must show
        // the server's message.
        GatherCodeActivity activity = open("0", "2");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("支付方式或金额错误", ((TextView) dialog.findViewById(R.id.dialog_title_text)).getText().toString());
        // The dialog's left button must close the activity.
        dialog.findViewById(R.id.dialog_left_text).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnpaidPageTimesOutAfter35sAndStopsPolling() throws Exception {
        GatherCodeActivity activity = open("8.00", "2");
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.qrcode)).getDrawable() != null);

        // Advances 35 s of main-looper time in one step, which must bring up the timeout dialog.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(35));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("页面已超时，请返回！", ((TextView) dialog.findViewById(R.id.dialog_title_text)).getText().toString());
        // Each of the 20 rounds sleeps for real and then moves app time on by 1 s, giving a late
        // answer time to arrive while the main looper keeps running.
        for (int i = 0; i < 20; i++) { // a query still in flight answers, and its poll finds polling stopped
            Thread.sleep(25);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Handler poll = ReflectionHelpers.getField(activity, "handler");
        // handler is the private poll Handler; having no pending what 101 means no further status
        // query is scheduled.
        assertFalse(poll.hasMessages(101));
    }

    @Test
    public void aFailedStatusQueryIsTriedAgain() throws Exception {
        GatherCodeActivity activity = open("4.00", "2");
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.qrcode)).getDrawable() != null);

        AtomicInteger tries = new AtomicInteger();
        // Only status queries are counted, but every request fails while offline. Running online
        // in finally restores the network even if the wait throws.
        Runnable online = goOffline("/app/app-payment/get-order-status", tries);
        try {
            waitUntil(() -> tries.get() > 0);
        } finally {
            online.run();
        }
        // orderSn is read by reflection. Reaching the finished state afterwards shows that polling
        // went on after the failed query.
        backend.markPaid(ReflectionHelpers.getField(activity, "orderSn"));
        waitUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAnswerArrivingAfterPauseStartsNoPollAndResumePollsAgain() throws Exception {
        ActivityController<GatherCodeActivity> controller = start("6.00", "1");
        GatherCodeActivity activity = controller.get();
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.qrcode)).getDrawable() != null);
        Handler poll = ReflectionHelpers.getField(activity, "handler");
        // The pending 101 disappears once it fires and its query goes out, so time is advanced in
        // 100 ms steps until then.
        while (poll.hasMessages(101)) { // until a status query is in flight
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        // The activity pauses while the query is in flight; the answer that arrives after the
        // pause must not schedule another 101.
        controller.pause();
        Thread.sleep(500); // its answer arrives
        shadowOf(getMainLooper()).idle();
        assertFalse(poll.hasMessages(101));

        // Resume has to restart polling; without it the paid order below would never be noticed
        // and the activity would not finish.
        controller.resume();
        backend.markPaid(ReflectionHelpers.getField(activity, "orderSn"));
        waitUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScanMoneyBroadcastTellsThePageAndCloses() throws Exception {
        final GatherCodeActivity activity = open("3.00", "2");
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.qrcode)).getDrawable() != null);

        // Only idle() follows, with no time advanced, so the checkPage with code 199 and the
        // finish come straight from the broadcast and not from a poll.
        activity.sendBroadcast(new Intent("scanMoney"));
        shadowOf(getMainLooper()).idle();

        assertEquals("199", lastCheckPage().getString("code"));
        assertTrue(activity.isFinishing());
    }
}
