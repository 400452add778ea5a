/*
 * Starts the app under Robolectric and prints a start-up report. It makes sure the backend is
 * running, builds MainActivity through its whole launch, and drains the main looper. It then reads
 * the activity's private Cordova view and plugin list by reflection and lists the loaded page, the
 * plugins, the receivers registered in code, the notifications posted and the last permission
 * request.
 */
package androidnative;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import androidnative.view.MainActivity;

import backend.MerchantBackend;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The start command (see README): starts the app under Robolectric, its host here, as Android would
 * (the Application from the manifest, then the launcher MainActivity), with the backend stand-in
 * running, lets the main looper run and prints what the start did. Its name keeps it out of the
 * test run; it runs with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // Started before the activity, so requests made during start-up find a server.
        MerchantBackend backend = MerchantBackend.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        // setup() runs create, start, post-create, resume and visible, as a real launch does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted to the main thread during start-up before anything is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("backend stand-in: " + backend.baseUrl());
        System.out.println("application: " + app.getClass().getName());
        // The field names appView and pluginEntries must match MainActivity's private fields, or
        // this reflection fails at run time.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        System.out.println("page loaded: " + shadowOf((WebView) appView.getView()).getLastLoadedUrl());
        List<PluginEntry> entries = ReflectionHelpers.getField(activity, "pluginEntries");
        for (PluginEntry entry : entries) {
            // Each entry's service name is looked up in the view's plugin manager to print the
            // class that handles it.
            System.out.println("plugin: " + entry.service + " -> "
                    + appView.getPluginManager().getPlugin(entry.service).getClass().getName());
        }
        // Lists only receivers registered in code, not those declared in the manifest.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            StringBuilder actions = new StringBuilder();
            for (Iterator<String> it = wrapper.intentFilter.actionsIterator(); it.hasNext(); ) {
                actions.append(' ').append(it.next());
            }
            System.out.println("receiver: " + wrapper.broadcastReceiver.getClass().getName() + " for" + actions);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // A notification built without a title prints null here.
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE));
        }
        // Only the most recent request is kept, so earlier requests made during start-up do not
        // show up.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("permission request (the latest): " + Arrays.toString(request.requestedPermissions)
                + " code " + request.requestCode);
    }
}
