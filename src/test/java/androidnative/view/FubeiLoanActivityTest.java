/*
 * Drives FubeiLoanActivity through the JavaScript bridge of its BridgeWebView. pageCalls invokes
 * the registered script interface the way the page would, then idles the main looper. lastToPage
 * and awaitToPage read back the script that Java last evaluated in the web view. setUp stores a
 * uid and a loan token in UserSession before the activity is built, because the first test checks
 * that the loaded URL carries both values. Work done on other threads is awaited with short real
 * sleeps, either against the evaluated script or against the requests that MerchantBackend
 * records.
 */
package androidnative.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;

import androidnative.AppConfig;
import androidnative.utils.AppDirs;
import androidnative.utils.UserSession;
import androidnative.utils.jsbridge.BridgeWebView;

import backend.MerchantBackend;

import com.aliyun.sls.android.sdk.utils.IPService;
import com.ionicframework.lifecirclemerchantfront573168.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FubeiLoanActivityTest {

    private Application app;
    private ActivityController<FubeiLoanActivity> controller;
    private FubeiLoanActivity activity;
    private BridgeWebView webView;
    /**
     * Holds the evaluated script that awaitToPage last returned, so a later wait cannot accept the
     * same message twice; it is null until the first wait succeeds.
     */
    private String lastAwaited;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UserSession.setAccessUid(app, "uid-7");
        UserSession.setAccessLoanToken(app, "loan-token");
        // setup() runs the activity through create, start, post-create, resume and visible, so the
        // page load has already happened when a test begins.
        controller = Robolectric.buildActivity(FubeiLoanActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.html5_webview);
    }

    /** The page calls a Java handler, as the bridge's page script does. */
    private void pageCalls(String handlerName, String data) {
        BridgeWebView.ScriptInterface bridge =
                (BridgeWebView.ScriptInterface) shadowOf(webView).getJavascriptInterface(BridgeWebView.INTERFACE_NAME);
        // The callback argument is empty because pageCalls never reads a reply. The idle that
        // follows runs any handler work the bridge posted to the main looper.
        bridge.send(handlerName, data, "");
        shadowOf(getMainLooper()).idle();
    }

    /** The last message Java sent to the page, or null. */
    private JSONObject lastToPage() throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Parses the text between the first '(' and the last ')' of the script as JSON; for
        // example, fn({"handlerName":"x"}) yields that object. A script with no parentheses makes
        // substring throw.
        return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Waits for a new message handlerName to the page (sent after work on other threads); its data. */
    private String awaitToPage(String handlerName) throws Exception {
        // 200 rounds of an idle plus a 25 ms sleep give other threads about 5 s of real time
        // before the AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // A message counts only if its script text differs from the one last returned and it
            // names handlerName. Because && short-circuits, lastToPage is never parsed when js is
            // null.
            if (js != null && !js.equals(lastAwaited) && handlerName.equals(lastToPage().optString("handlerName"))) {
                lastAwaited = js;
                return lastToPage().getString("data");
            }
            Thread.sleep(25);
        }
        throw new AssertionError("page got no " + handlerName);
    }

    @Test
    public void opensLoanPageWithSavedTokenAndCloseFinishes() {
        // The token and id in the query are the values setUp saved in UserSession.
        assertEquals(AppConfig.LOAN_BASE_URL + "/#/?token=loan-token&id=uid-7&version=434",
                shadowOf(webView).getLastLoadedUrl());
        pageCalls("close", "");
        // The close handler must finish the activity within the idle that pageCalls runs.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void takePhotoSendsCompressedPhotoToPage() throws Exception {
        // CAMERA is granted before the call, and the test expects the capture intent to be the
        // next activity started for result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        pageCalls("takePhoto", "{\"type\":2}");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes the photo into the file behind the output uri
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the photo under AppDirs.getBaseDir, named after the last path segment of the
        // output uri. This stands for the file the camera app would fill.
        try (OutputStream out = new FileOutputStream(new File(AppDirs.getBaseDir(app), output.getLastPathSegment()))) {
            // A blank 64x48 PNG at quality 100 is enough here; the assertions below only check the
            // type, the data-URI prefix and that the decoded bytes are not empty.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers RESULT_OK with no data intent. The photo then reaches the page from another
        // thread, which is why the test waits with awaitToPage.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        JSONObject photo = new JSONObject(awaitToPage("photoFromApp"));
        assertEquals(2, photo.getInt("type"));
        String img = photo.getString("img");
        assertTrue(img.startsWith("data:image/png;base64,"));
        assertTrue(Base64.decode(img.substring("data:image/png;base64,".length()), Base64.DEFAULT).length > 0);
    }

    @Test
    public void getQYServerAsksBackendForQiyuInfo() throws Exception {
        MerchantBackend backend = MerchantBackend.ensureStarted();
        // The token and key added here match the ones written to UserSession next, and the header
        // assertion below expects that token on the request.
        backend.reset();
        backend.addUser("loan-access", "loan-key", "shop");
        UserSession.setAccessToken(app, "loan-access");
        UserSession.setAccessKey(app, "loan-key");
        pageCalls("getQYServer", "");
        // The request is sent asynchronously, so the test polls the backend for up to 200 × 25 ms
        // before it reads get(0).
        for (int i = 0; i < 200 && backend.received("/app/index/qiyu-info").isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertEquals("loan-access", backend.received("/app/index/qiyu-info").get(0).headers.get("access-token"));
        // the reply opens the service (or its dialog) here, not in a later test
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void sendMsgAndCallPhoneStartAfterPermission() {
        pageCalls("callPhone", "{\"phone\":\"10086\"}");
        // Before any grant, callPhone ends in a permission request with code 3. Clearing the
        // started activities means the next getNextStartedActivity returns only what the granted
        // call starts.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();

        // SEND_SMS is granted at the same time, so the sendMsg call below needs no second grant.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        pageCalls("callPhone", "{\"phone\":\"10086\"}");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        pageCalls("sendMsg", "{\"phone\":\"10086\",\"message\":\"hello\"}");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        // The message text is carried in the sms_body extra of the SENDTO intent.
        assertEquals("hello", sms.getStringExtra("sms_body"));
    }

    @Test
    public void weixinUrlNeedsWeChatThenLoadsPayPageAndResumeSendsPayFinish() throws Exception {
        String data = "{\"url\":\"https://pay.example/h5?url=https://wx.example/pay?id=1\"}";
        pageCalls("weixinUrl", data);
        // With no com.tencent.mm package installed, the handler shows this toast.
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering a PackageInfo for com.tencent.mm in the shadow package manager is enough for
        // the second call to load the inner URL.
        shadowOf(app.getPackageManager()).installPackage(weChat);
        pageCalls("weixinUrl", data);
        assertEquals("https://wx.example/pay?id=1", shadowOf(webView).getLastLoadedUrl());
        // The inner page must be loaded with the loan base URL as its Referer header.
        assertEquals(AppConfig.LOAN_BASE_URL, shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
        // the pay page hands over to WeChat
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1");
        // The weixin: link passed to shouldOverrideUrlLoading must come back as the data of a
        // started activity.
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(activity).getNextStartedActivity().getDataString());

        // A pause and resume after the hand-off makes the activity send a payFinish message to the
        // page.
        controller.pause().resume();
        assertEquals("payFinish", lastToPage().getString("handlerName"));
    }

    @Test
    public void modifyPassAndLoginActionFinishWithLoanAction() {
        pageCalls("modifyPass", "");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("modifyPass", shadowOf(activity).getResultIntent().getStringExtra("loan_action"));

        activity = Robolectric.buildActivity(FubeiLoanActivity.class).setup().get();
        webView = activity.findViewById(R.id.html5_webview);
        pageCalls("loginAction", "");
        assertTrue(activity.isFinishing());
        assertEquals("loginAction", shadowOf(activity).getResultIntent().getStringExtra("loan_action"));
    }

    @Test
    public void taobaoActionThenResumeSendsTaobaoBack() throws Exception {
        pageCalls("taobaoAction", "");
        // taobaoAction by itself sends nothing to the page; the taobaoBack message appears on the
        // following resume.
        assertNull(lastToPage());
        controller.pause().resume();
        assertEquals("taobaoBack", lastToPage().getString("handlerName"));
    }

    @Test
    public void callIpAndConnectivityChangeSendLookedUpAddress() throws Exception {
        // The backend must be running; the address expected from the lookup is the loopback host
        // address.
        MerchantBackend.ensureStarted();
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        pageCalls("callIp", "");
        assertEquals(loopback, awaitToPage("ipBack"));

        // a failed lookup: the IP service posts no address
        Field handler = FubeiLoanActivity.class.getDeclaredField("ipHandler");
        // ipHandler is a private Handler of the activity. It is read by reflection so the test can
        // post the same message code the IP service uses, with no address attached.
        handler.setAccessible(true);
        ((Handler) handler.get(activity)).obtainMessage(IPService.HANDLER_MESSAGE_GETIP_CODE, null).sendToTarget();
        // A null address becomes an empty data string. awaitToPage accepts this message because
        // its script differs from the previous ipBack.
        assertEquals("", awaitToPage("ipBack"));

        // A connectivity broadcast makes the activity look the address up again and send another
        // ipBack.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(loopback, awaitToPage("ipBack"));
    }

    @Test
    public void backKeyGoesBackInWebHistory() {
        // Two history entries give the web view a page to go back to, so the back key is consumed
        // and the activity does not finish.
        shadowOf(webView).pushEntryToHistory("https://loan.example/a");
        shadowOf(webView).pushEntryToHistory("https://loan.example/b");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
