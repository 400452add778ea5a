/*
 * Helpers shared by the plugin tests: they reach the Cordova web view inside a MainActivity, look
 * up a registered plugin and record callback results. They also find the screens an activity
 * started and wait for work on other threads. Answers replaces the page's callback, so results
 * land in a list. await is how tests wait, pumping the main looper between checks of a condition.
 */
package androidnative.plugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidnative.view.MainActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

/** The page's side of a plugin call: the plugin Cordova registered, and what it answers. */
class PluginTestSupport {

    /** Records what a plugin sends back to the page. */
    static class Answers extends CallbackContext {
        /**
         * Copy-on-write because plugins may send results from background threads while the test
         * thread reads them.
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Answers() {
            // sendPluginResult is overridden without calling super, so the null web view is never
            // reached through it.
            super("callback-1", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }

    static CordovaWebView appView(MainActivity activity) throws Exception {
        // appView is a non-public field of CordovaActivity, so it is read by reflection.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    static CordovaPlugin plugin(MainActivity activity, String service) throws Exception {
        // service is the name the plugin is registered under, such as MyPlugin or Keyboard.
        return appView(activity).getPluginManager().getPlugin(service);
    }

    /** The next screen the activity started that is screen, skipping others (e.g. permission requests); or null. */
    static Intent started(Activity activity, Class<?> screen) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so the skipped ones are gone for
        // later calls too.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents without a component are skipped, as are those for other classes.
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs posted main-thread work until the condition holds (work on other threads included), at most 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so a condition that already holds returns at
        // once. After 200 rounds of 50 ms the method returns silently, so callers assert the
        // condition afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }
}
