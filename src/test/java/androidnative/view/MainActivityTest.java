/*
 * Checks MainActivity as a Cordova host. start() grants READ_PHONE_STATE, builds and resumes the
 * activity and idles the main looper. The tests then inspect the CordovaWebView kept in the
 * private appView field. They cover the start page and plugins, the storage request with its
 * refusal tip and grant path, permission results routed to a plugin through the private
 * cordovaInterface, and the checkPage broadcast that is rewritten into a javascript: URL.
 */
package androidnative.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

import androidnative.AppConfig;
import androidnative.service.TaskService;
import androidnative.utils.push.PushMessageHandler;

import com.ionicframework.lifecirclemerchantfront573168.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup, so the activity already holds READ_PHONE_STATE when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that startup posted to the main looper before the tests inspect the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static CordovaWebView appView(MainActivity activity) {
        // Reads appView by reflection; the return type is inferred, so call sites need no cast.
        return ReflectionHelpers.getField(activity, "appView");
    }

    @Test
    public void startLoadsTheStartPageAsksForStorageAndPostsTheRunningNotification() {
        MainActivity activity = start();

        assertEquals("https://localhost/index.html", shadowOf((WebView) appView(activity).getView()).getLastLoadedUrl());
        assertNotNull(appView(activity).getPluginManager().getPlugin("MyPlugin"));
        assertNotNull(appView(activity).getPluginManager().getPlugin("Keyboard"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Storage is requested with code 2, the code that the refusal and grant test passes back
        // to onRequestPermissionsResult.
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("\"" + activity.getString(R.string.app_name) + "\"正在运行",
                notification.extras.getString(Notification.EXTRA_TITLE));
        // The running notification must be ongoing; flags is tested bitwise because it holds
        // several bits.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void refusedStorageShowsTheTipWhoseOkOpensSettingsAndGrantedStartsSpeechInit() {
        MainActivity activity = start();

        // A denied result for code 2 shows a tip whose text is allow_storage_permission_tip
        // formatted with the app name.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(String.format(activity.getString(R.string.allow_storage_permission_tip), activity.getString(R.string.app_name)),
                ((TextView) tip.findViewById(R.id.content)).getText().toString());
        tip.findViewById(R.id.submit).performClick();
        // The tip's submit button must open the system settings screen for a result.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Clearing the started services first means the service read next can only come from the
        // granted result.
        shadowOf(activity).clearStartedServices();
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(TaskService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aPluginsPermissionRequestGetsItsResult() {
        MainActivity activity = start();
        CordovaPlugin plugin = appView(activity).getPluginManager().getPlugin("MyPlugin");
        // The plugin requests through the activity's private CordovaInterface. The test answers
        // with the recorded request's own code and permissions, so the denial reaches the plugin,
        // which shows a toast.
        CordovaInterface cordova = ReflectionHelpers.getField(activity, "cordovaInterface");

        cordova.requestPermission(plugin, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请打开存储权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkPageBroadcastReachesTheWebViewWithTheDataReducedToOrderId() throws Exception {
        MainActivity activity = start();

        // data is a JSON string holding order_id and x. The loaded URL must show it parsed into an
        // object that keeps only order_id "9", while code and order_sn pass through unchanged.
        PushMessageHandler.broadcastCheckPage(activity, "{\"code\":\"199\",\"order_sn\":\"A1\",\"data\":\"{\\\"order_id\\\":\\\"9\\\",\\\"x\\\":1}\"}");
        shadowOf(Looper.getMainLooper()).idle();
        String url = "javascript:checkPage(\"{\\\"code\\\":\\\"199\\\",\\\"order_sn\\\":\\\"A1\\\",\\\"data\\\":{\\\"order_id\\\":\\\"9\\\"}}\")";
        assertEquals(url, shadowOf((WebView) appView(activity).getView()).getLastLoadedUrl());

        // only a sender holding the app's signature permission reaches the receiver
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                activity.getPackageManager().getPermissionInfo(AppConfig.BROADCAST_PERMISSION, 0).protectionLevel);
        // The receiver registered for checkPage must carry AppConfig.BROADCAST_PERMISSION;
        // findFirst().get() fails the test when no such receiver exists.
        assertEquals(AppConfig.BROADCAST_PERMISSION, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()
                .stream().filter(w -> w.intentFilter.hasAction("checkPage")).findFirst().get().broadcastPermission);
    }
}
