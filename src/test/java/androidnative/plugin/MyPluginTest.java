/*
 * Drives the MyPlugin Cordova plugin of a freshly set-up MainActivity as the page does, through
 * call and answer. It checks the side effects on the Robolectric application: stored session
 * values, started services and screens, dialogs, toasts, gallery inserts and web view loads. setUp
 * builds a new activity and looks up the plugin before every test. Actions that reach the network
 * use the shared MerchantBackend, and answers that arrive later are waited for with await.
 * FileGallery is registered for the whole class so that saving an image to the gallery works on
 * the host.
 */
package androidnative.plugin;

import static android.os.Looper.getMainLooper;
import static androidnative.plugin.PluginTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidnative.permission.PermissionDialog;
import androidnative.plugin.PluginTestSupport.Answers;
import androidnative.service.TaskService;
import androidnative.utils.AppDirs;
import androidnative.utils.UserSession;
import androidnative.utils.audio.AudioItem;
import androidnative.utils.audio.AudioPlayServer;
import androidnative.utils.push.PushManagerService;
import androidnative.view.FubeiLoanActivity;
import androidnative.view.MainActivity;

import backend.MerchantBackend;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.ionicframework.lifecirclemerchantfront573168.R;
import com.qiyukf.unicorn.api.ServiceActivity;
import com.qiyukf.unicorn.api.Unicorn;
import com.zhangdan.app.loansdklib.U51WebViewActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyPluginTest.FileGallery.class)
public class MyPluginTest {

    /**
     * The host's MediaStore cannot decode an image file (ImageDecoder has no file source under
     * legacy graphics; native graphics has no Linux Arm build): decode it with BitmapFactory and
     * insert it as the platform does.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class FileGallery extends ShadowMediaStore.ShadowImages.ShadowMedia {
        @Implementation
        protected static String insertImage(ContentResolver resolver, String imagePath, String name, String description)
                throws FileNotFoundException {
            // decodeFile gives null for a missing or unreadable file, which is turned into the
            // FileNotFoundException the signature declares.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap == null) {
                throw new FileNotFoundException(imagePath);
            }
            // Hands the decoded bitmap to the Bitmap form of insertImage, so the insert is
            // recorded like any other.
            return MediaStore.Images.Media.insertImage(resolver, bitmap, name, description);
        }
    }

    private Application app;
    private MainActivity activity;
    private CordovaPlugin plugin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = PluginTestSupport.plugin(activity, "MyPlugin");
    }

    /** The page calls an action with its JSON arguments; what the plugin answered, or null. */
    private PluginResult call(String action, String args) throws Exception {
        Answers answers = new Answers();
        // execute must return true, meaning the action is known. last is null when the plugin
        // answers later or not at all.
        assertTrue(plugin.execute(action, args, answers));
        return answers.last();
    }

    private String answer(String action) throws Exception {
        // Only for actions that answer at once with OK; a null result fails here with a
        // NullPointerException.
        PluginResult result = call(action, "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    private static List<String> shownMessages() {
        // Only AlertDialogs are kept, and String.valueOf turns a null message into the text null
        // instead of failing.
        return ShadowDialog.getShownDialogs().stream().filter(AlertDialog.class::isInstance)
                .map(dialog -> String.valueOf(shadowOf((AlertDialog) dialog).getMessage())).collect(Collectors.toList());
    }

    private void assertError(String message, PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void saveTokenStoresTheSessionAndStartsPushAndTheQueriesAnswerThePage() throws Exception {
        // Cleared so the next started service is the one saveToken starts.
        shadowOf(app).clearStartedServices();
        // Arguments in order: token, key, a third value the test never checks, shop id and user
        // name.
        call("saveToken", "[\"token-6\",\"key-6\",\"skipped\",\"shop-6\",\"门店六\"]");

        assertEquals("token-6", UserSession.getAccessToken(app));
        assertEquals("key-6", UserSession.getAccessKey(app));
        assertEquals("shop-6", UserSession.getAccessShopId(app));
        assertEquals("门店六", UserSession.getAccessUserName(app));
        assertEquals(PushManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("official", answer("getOemName"));
        assertEquals("生活圈商户", answer("getAppName"));
        assertEquals("1.0.0", answer("getVesion"));
        String logoUrl = answer("getLogoUrl");
        assertEquals(app.getString(R.string.logo_url), logoUrl);
        try (InputStream logo = app.getAssets().open(logoUrl.substring("file:///android_asset/".length()))) {
            assertNotNull(BitmapFactory.decodeStream(logo));
        }
        assertEquals("3,3", answer("getPhotoLimit"));
        assertEquals("-1", answer("getRomType"));
        // Only required to answer OK; the value itself is not compared.
        answer("getSerialNumber");
        String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
        assertFalse(deviceId.isEmpty());
        assertEquals(deviceId, answer("getPushId"));
        // An unknown action returns false, Cordova's sign that the plugin did not handle it.
        assertFalse(plugin.execute("noSuchAction", "[]", new Answers()));
    }

    @Test
    public void bootSettingOpensTheVendorScreenAndAudioSettingPlaysOrAsksForNotifications() throws Exception {
        // With checks on, starting an activity that nothing resolves fails, so the hide-mode
        // screen is registered with the package manager first.
        shadowOf(app).checkActivities(true);
        ComponentName hideMode = ComponentName.unflattenFromString(
                "com.miui.powerkeeper/com.miui.poweroptimize.hidemode.PowerHideModeActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(hideMode);

        // ["1","2"] starts the registered hide-mode screen, and ["9","1"] shows the ignore toast
        // instead.
        call("bootSetting", "[\"1\",\"2\"]");
        assertEquals(hideMode, shadowOf(activity).getNextStartedActivity().getComponent());
        call("bootSetting", "[\"9\",\"1\"]");
        assertEquals(app.getString(R.string.boot_setting_plugin_ignore), ShadowToast.getTextOfLatestToast());

        shadowOf(app).clearStartedServices();
        call("audioSetting", "[\"1\"]");
        Intent sound = shadowOf(app).getNextStartedService();
        assertEquals(AudioPlayServer.class.getName(), sound.getComponent().getClassName());
        // The sound started for audioSetting "1" carries an AudioItem of message type 7.
        assertEquals(7, ((AudioItem) sound.getParcelableExtra("audioItem")).getMessageType());
        // With notifications off, audioSetting "2" shows a PermissionDialog instead of a sound.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        call("audioSetting", "[\"2\"]");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gotoU51OpensTheLoanPageWithTheIssuedUrlAndTheDeviceLocation() throws Exception {
        // Empty arguments are refused at once with an error answer.
        assertError("用户ID为空", call("gotoU51", "[\"\"]"));
        assertError("网商贷地址返回为空", call("gotoAli", "[\"\"]"));

        call("gotoU51", "[\"user-51\"]");
        Intent[] started = new Intent[1];
        // The screen opens later; the one-element array lets the lambda hand the found intent out.
        await(() -> (started[0] = PluginTestSupport.started(activity, U51WebViewActivity.class)) != null);
        Intent page = started[0];
        Uri url = Uri.parse(page.getStringExtra("url"));
        assertEquals("user-51", url.getQueryParameter("user_id"));
        assertFalse(url.getQueryParameter("access_token").isEmpty());

        // the loan page asks the SDK for the location the app's LocationService supplies
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // The loan screen is built from the same intent, and idling lets its posted location work
        // run before the loaded URL is read.
        Activity loanPage = Robolectric.buildActivity(U51WebViewActivity.class, page).setup().get();
        shadowOf(getMainLooper()).idle();
        // The web view is the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) loanPage.findViewById(android.R.id.content)).getChildAt(0);
        Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("31.25", loaded.getQueryParameter("latitude"));
        assertEquals("121.5", loaded.getQueryParameter("longitude"));
    }

    @Test
    public void saveImageSavesTheShopCodeIntoTheGalleryOrSaysItFailed() throws Exception {
        MerchantBackend backend = MerchantBackend.ensureStarted();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An empty URL is refused before any download.
        assertError("门店码地址返回为空", call("saveImage", "[\"\"]"));

        // The download runs in the background, and its outcome is shown only as a toast.
        call("saveImage", "[\"" + backend.imageUrl() + "\"]");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
        File saved = new File(AppDirs.getSaveDir(app), "shop-code.png");
        assertTrue(saved.length() > 0);
        // The gallery insert takes its display name from the saved file's name; a media scanner
        // broadcast for that file is expected too.
        assertEquals("shop-code.png", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && Uri.fromFile(saved).equals(intent.getData())));

        // Reset so await waits for this call's toast rather than seeing the previous one.
        ShadowToast.reset();
        call("saveImage", "[\"" + backend.baseUrl() + "static/missing.png\"]");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("保存失败!", ShadowToast.getTextOfLatestToast());
        // A failed download leaves no file in the save folder.
        assertFalse(new File(AppDirs.getSaveDir(app), "missing.png").exists());
    }

    @Test
    public void getQYServerOpensTheCustomerServiceWithTheBackendUserOnceInitialised() throws Exception {
        MerchantBackend backend = MerchantBackend.ensureStarted();
        backend.addUser("qy-token", "qy-key", "七鱼门店");
        UserSession.setAccessToken(app, "qy-token");
        UserSession.setAccessKey(app, "qy-key");
        // nothing has run the customer-service init task of this launch yet
        Field appKey = Unicorn.class.getDeclaredField("appKey");
        appKey.setAccessible(true);
        appKey.set(null, null);

        call("getQYServer", "[]");
        await(() -> shownMessages().contains("未成功绑定 AppKey 无法联系客服"));
        assertTrue(shownMessages().contains("未成功绑定 AppKey 无法联系客服"));

        // the task App queued at launch runs in TaskService, as Android starts it
        Intent initTask = shadowOf(app).getAllStartedServices().stream()
                .filter(intent -> TaskService.class.getName().equals(intent.getComponent().getClassName()))
                .findFirst().get();
        // Flags 0 and start id 1, as one ordinary start.
        Robolectric.buildService(TaskService.class, initTask).create().startCommand(0, 1);
        // Waits until the init task has made the service available before the second call.
        await(Unicorn::isServiceAvailable);
        call("getQYServer", "[]");
        Intent[] started = new Intent[1];
        await(() -> (started[0] = PluginTestSupport.started(activity, ServiceActivity.class)) != null);
        Intent screen = started[0];
        assertEquals("示例在线", screen.getStringExtra("title"));
        assertEquals("示例APP", screen.getStringExtra("source_title"));
        // user_data carries the shop name added to the backend for qy-token, so the user was
        // fetched from the backend.
        assertTrue(screen.getStringExtra("user_data").contains("七鱼门店"));
    }

    @Test
    public void fubeiDaiOpensTheLoanScreenAndItsResultReachesThePage() throws Exception {
        // The uid and loan token are stored in UserSession before FubeiLoanActivity is started for
        // a result with request code 1.
        call("fubeiDai", "[\"uid-8\",\"loan-token-8\"]");

        assertEquals("uid-8", UserSession.getAccessUid(app));
        assertEquals("loan-token-8", UserSession.getAccessLoanToken(app));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FubeiLoanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        // A result with loan_action modifyPass is turned into a javascript call loaded into the
        // page's web view.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("loan_action", "modifyPass"));
        WebView page = (WebView) PluginTestSupport.appView(activity).getView();
        assertEquals("javascript:goChangePass()", shadowOf(page).getLastLoadedUrl());
    }
}
