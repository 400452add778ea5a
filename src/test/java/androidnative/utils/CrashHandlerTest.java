/*
 * Checks that CrashHandler, once installed, writes an uncaught exception to a single crash log in
 * AppDirs' log directory and then passes the same exception on to the default handler that was set
 * before it. The real default handler is saved first and restored in finally, so no other test
 * runs with the test lambda installed.
 */
package androidnative.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionIsWrittenToACrashLogThenReachesThePreviousHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> reached = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> reached.add(ex));
            // installed anew, as by App at launch, over the handler set just above
            Field instance = CrashHandler.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Clearing the static instance through reflection makes getInstance build a new
            // handler now. That handler then takes the lambda above as its previous handler rather
            // than whatever an earlier singleton captured.
            instance.set(null, null);
            CrashHandler.getInstance(app);

            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            // Waits up to 5 s for the thread to end; the handlers run before it does.
            thread.join(5000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        File[] logs = new File(AppDirs.getLogDir(app)).listFiles();
        // Exactly one file is expected, which relies on the log directory starting empty in this
        // test's storage. The file name is "crashlog" followed by the date and time.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("crashlog\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"));
        String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom\n\tat androidnative.utils.CrashHandlerTest"));
        assertEquals("boom", reached.get(0).getMessage());
    }
}
