/*
 * Stands in for Android in the push tests. The constructor clears the static instance field of
 * four singleton classes, so each test starts without objects left from an earlier one. runPosted
 * empties the main looper and the queue of started services: it creates and runs GTIntentService
 * subclasses and records every other intent in started. await repeats runPosted until a condition
 * holds, so work that other threads finish gets its main-thread follow-up run.
 */
package androidnative.utils.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidnative.service.GeTuiPushService;
import androidnative.utils.SharedPrefsHelper;

import com.igexin.sdk.GTIntentService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * What Android does for the push tests: runs posted work and the GeTui callback services the SDK starts;
 * other started services are kept in {@link #started}. Singletons of an earlier test are dropped.
 */
public class PushTestSupport {

    /**
     * Holds the service intents that were not GTIntentService subclasses, in the order runPosted
     * took them; nothing ever clears this list.
     */
    public final List<Intent> started = new ArrayList<>();
    private final Application app;

    public PushTestSupport(Application app) throws Exception {
        this.app = app;
        // Each listed class must declare a field named instance, or getDeclaredField throws
        // NoSuchFieldException and the constructor fails. set(null, null) works only because the
        // field is static.
        for (Class<?> c : new Class<?>[]{PushMessageDatabase.class, PushChannelManager.class, GeTuiPushService.class,
                SharedPrefsHelper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    public void runPosted() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // This is a loop and not a single pass because a service run here can start more services;
        // those join the same queue and are drained in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> c = Class.forName(intent.getComponent().getClassName());
            if (GTIntentService.class.isAssignableFrom(c)) {
                // Passes flags 0 and start id 1, then idles again so that work posted by the
                // callback runs before the next intent is taken.
                Robolectric.buildService(c.asSubclass(GTIntentService.class), intent).create().startCommand(0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                started.add(intent);
            }
        }
    }

    /** Runs posted work until done is true, at most 12 s (the binding waits for the 5 s tick). */
    public void await(Callable<Boolean> done) throws Exception {
        // The deadline is real wall-clock time; each round sleeps 50 ms after running posted work.
        long end = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < end) {
            runPosted();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        // Checks the condition once more after the deadline, so a condition that became true
        // during the last sleep still passes.
        assertTrue("timed out", done.call());
    }
}
