/*
 * Robolectric tests that start ZBarScannerActivity with the "paramStr" JSON and "from" extras,
 * push hand-drawn camera frames through the preview's shadow camera, and check the result code and
 * "qrValue" extra it finishes with. showFrame first advances the main looper past the scanner's
 * start delay, then delivers one NV21 frame. waitUntil polls while idling the main looper, so
 * answers from MerchantBackend, a local HTTP server, can reach the activity. The type 2 tests
 * store the backend user's token and key through UserSession, and the activity signs its requests
 * with them.
 */
package androidnative.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import androidnative.utils.UserSession;
import androidnative.widget.CameraPreview;

import backend.MerchantBackend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ionicframework.lifecirclemerchantfront573168.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZBarScannerActivityTest {

    /**
     * setup() takes the activity through create, start and resume. Returning the controller lets a
     * test pause and resume the activity later.
     */
    private static ActivityController<ZBarScannerActivity> start(String paramStr, int from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZBarScannerActivity.class)
                .putExtra("paramStr", paramStr).putExtra("from", from);
        return Robolectric.buildActivity(ZBarScannerActivity.class, intent).setup();
    }

    /**
     * Used by tests that never change the lifecycle, so the controller is dropped.
     */
    private static ZBarScannerActivity open(String paramStr, int from) {
        return start(paramStr, from).get();
    }

    /** The camera shows a 640x480 NV21 frame, white, with a QR code of text in it (none if null). */
    private static void showFrame(ZBarScannerActivity activity, String text) throws Exception {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500)); // frames reach the scanner after 1.5 s
        // 640*480*3/2 = 460800 bytes: a 307200-byte luminance plane followed by a 153600-byte
        // chroma plane. Only the luminance plane is drawn into.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 255 makes every pixel white, chroma bytes included, so with null text the frame holds no
        // code at all.
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            // The matrix is 300x300 including its quiet zone, small enough to fit inside the
            // 480-pixel frame height.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 300; x++)
                    if (code.get(x, y)) frame[(90 + y) * 640 + 170 + x] = 0;
        }
        // The private "camera" field is read by reflection, so the frame goes to the same Camera
        // instance the preview registered its callback on.
        Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.camera_preview), "camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /**
     * Tries at most 400 times, 25 ms apart, about 10 s in all. Each round idles the main looper so
     * that results posted from background threads run. On timeout it returns quietly, and the
     * caller's next assertion fails instead.
     */
    private static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void aFrameWithAQrCodeComesBackAsQrValue() throws Exception {
        // Type 1 needs no server here: the decoded text itself is returned.
        ZBarScannerActivity activity = open("{\"type\":1}", 1);

        showFrame(activity, null); // nothing decoded: ignored
        assertFalse(activity.isFinishing());
        showFrame(activity, "28100012345678");

        // Only the second frame carried a code, so its text is what comes back, with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("28100012345678", shadowOf(activity).getResultIntent().getStringExtra("qrValue"));
    }

    @Test
    public void typeTwoDecodesTheLinkOnTheServerAndShowsItsErrorUntilOk() throws Exception {
        MerchantBackend backend = MerchantBackend.ensureStarted();
        // The server and its records are shared by every test. Clearing them makes the
        // decode-request counts below start from zero.
        backend.reset();
        backend.addUser("scan-token", "scan-key", "扫码店");
        // With this token and key, the server checks the activity's signature instead of refusing
        // the login. The refusal text then comes from the decode itself.
        UserSession.setAccessToken(RuntimeEnvironment.getApplication(), "scan-token");
        UserSession.setAccessKey(RuntimeEnvironment.getApplication(), "scan-key");
        final ZBarScannerActivity activity = open("{\"type\":2}", 1);

        showFrame(activity, "not-a-link-it-issued");
        showFrame(activity, "not-a-link-it-issued"); // while the first is in flight: not sent again
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(R.id.dialog_title_text)).getText().toString();
        // Only non-empty is checked, because the text is whatever refusal the server sent.
        assertFalse(message.isEmpty());
        // One request for two identical frames proves the second frame was dropped while the first
        // was in flight.
        assertEquals(1, backend.received("/app/qrcode/decode").size());

        dialog.findViewById(R.id.dialog_left_text).performClick(); // OK: scanning resumes
        // The server decrypts this link back to "门店A-001". That name, not the link, must come back
        // as qrValue.
        showFrame(activity, backend.issueEncryptedLink("门店A-001"));
        waitUntil(activity::isFinishing);

        // Two requests: the refused one and this one.
        assertEquals(2, backend.received("/app/qrcode/decode").size());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("门店A-001", shadowOf(activity).getResultIntent().getStringExtra("qrValue"));
    }

    @Test
    public void aFailedDecodeRequestClosesTheLoadingDialogAndShowsAnErrorUntilOk() throws Exception {
        final ZBarScannerActivity activity = open("{\"type\":2}", 1);
        AtomicInteger tries = new AtomicInteger();
        // Every request to the decode path now fails and is counted in tries.
        Runnable online = GatherCodeActivityTest.goOffline("/app/qrcode/decode", tries);
        try {
            showFrame(activity, "some-link");
            // The loading dialog is private, so it is read by reflection. The wait ends only after
            // the first attempt and after that dialog has been dismissed.
            waitUntil(() -> tries.get() == 1 && !((Dialog) ReflectionHelpers.getField(activity, "loadingDialog")).isShowing());
            assertFalse(((Dialog) ReflectionHelpers.getField(activity, "loadingDialog")).isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The fixed text shown for a failed request, as opposed to a message sent by the
            // server.
            assertEquals("未知错误(code:1000)", ((TextView) dialog.findViewById(R.id.dialog_title_text)).getText().toString());

            dialog.findViewById(R.id.dialog_left_text).performClick(); // OK: scanning resumes
            showFrame(activity, "some-link");
            // A second attempt with the same text proves that, once OK is pressed, a repeated code
            // is sent again.
            waitUntil(() -> tries.get() == 2);
            assertEquals(2, tries.get());
        } finally {
            // Runs even when an assertion throws, so later tests reach the decode path again.
            online.run();
        }
    }

    @Test
    public void resumingBeforeTheNewSurfaceExistsStartsThePreviewOnceItDoes() {
        ActivityController<ZBarScannerActivity> controller = start("{\"type\":1}", 1);
        CameraPreview preview = controller.get().findViewById(R.id.camera_preview);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric makes no real surface, so the SurfaceHolder callbacks are called by hand
        // with a 720x1280 size. The idle runs whatever they post.
        preview.surfaceCreated(holder);
        preview.surfaceChanged(holder, 0, 720, 1280);
        shadowOf(getMainLooper()).idle();

        controller.pause();
        preview.surfaceDestroyed(holder); // the device takes the surface away
        // Resuming while no surface exists must not start the preview.
        controller.resume();
        // This Camera, read after resume, is the one checked at the end, so the preview must start
        // on this instance rather than a new one.
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        assertFalse(shadowOf(camera).isPreviewing());

        preview.surfaceCreated(holder); // the new surface
        preview.surfaceChanged(holder, 0, 720, 1280);
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(camera).isPreviewing());
        // Losing and regaining the surface must not end the scan.
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void eachFromShowsItsView() {
        // Parallel arrays indexed by i, one entry per "from" value. For example, from 6 shows the
        // collection_money title, hides the pay button (INVISIBLE), shows the hint layout and uses
        // bing_card_tip_3. A tip of 0 means the tip view is GONE.
        int[] froms = {1, 6, 7, 8};
        int[] titles = {R.string.collection_money, R.string.collection_money, R.string.bing_card_title, R.string.special_account_title};
        int[] payButtons = {View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE};
        int[] hints = {View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE};
        int[] tips = {0, R.string.bing_card_tip_3, R.string.bing_card_tip_1, R.string.special_account_tip_1};
        for (int i = 0; i < froms.length; i++) {
            // A fresh activity for each "from", so no view state carries over between iterations.
            ZBarScannerActivity activity = open("{\"type\":1,\"payType\":1}", froms[i]);
            String title = ((TextView) activity.findViewById(R.id.title)).getText().toString();
            assertEquals(activity.getString(titles[i]), title);
            assertEquals(payButtons[i], activity.findViewById(R.id.qrcode_btn).getVisibility());
            assertEquals(hints[i], activity.findViewById(R.id.hint_layout).getVisibility());
            TextView tip = activity.findViewById(R.id.text_hint_1);
            assertEquals(tips[i] == 0 ? View.GONE : View.VISIBLE, tip.getVisibility());
            if (tips[i] != 0) assertEquals(activity.getString(tips[i]), tip.getText().toString());
        }
    }

    @Test
    public void theLightButtonSwitchesTheTorch() {
        // The flash feature is declared so the light button has a torch to switch. The
        // "flash":"off" parameter starts it off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ZBarScannerActivity activity = open("{\"type\":1,\"flash\":\"off\"}", 1);
        CameraPreview preview = activity.findViewById(R.id.camera_preview);
        SurfaceHolder holder = preview.getHolder();
        preview.surfaceCreated(holder); // the device's surface appears
        preview.surfaceChanged(holder, 0, 720, 1280);
        shadowOf(getMainLooper()).idle();
        Camera camera = ReflectionHelpers.getField(preview, "camera");

        // Each click toggles between torch and off, read back from the camera's parameters.
        activity.findViewById(R.id.light).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        activity.findViewById(R.id.light).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void backCancels() {
        ZBarScannerActivity activity = open("{\"type\":1}", 1);

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        // RESULT_CANCELED is 0, apart from OK (-1) and the 2 of the camera failure below.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aCameraThatCannotOpenGivesResultTwo() {
        // the device has no front camera
        ZBarScannerActivity activity = open("{\"type\":1,\"camera\":\"front\"}", 1);

        assertTrue(activity.isFinishing());
        // The code 2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so a caller can tell a
        // camera failure from a user cancel.
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    @Test
    public void theAlipayAndWechatButtonsOpenThePayCode() {
        // Pairs with ids: qrcode_zfb must send payType "2" and qrcode_wx "1".
        String[] buttons = {"2", "1"};
        int[] ids = {R.id.qrcode_zfb, R.id.qrcode_wx};
        for (int i = 0; i < ids.length; i++) {
            String params = "{\"type\":1,\"payType\":1,\"body\":\"{}\"}";
            ZBarScannerActivity activity = open(params, 1);

            activity.findViewById(ids[i]).performClick();

            // The scanner hands over to GatherCodeActivity, passing paramStr through unchanged,
            // and finishes itself.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(GatherCodeActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(buttons[i], next.getStringExtra("payType"));
            assertEquals(params, next.getStringExtra("paramStr"));
            assertTrue(activity.isFinishing());
        }
    }
}
