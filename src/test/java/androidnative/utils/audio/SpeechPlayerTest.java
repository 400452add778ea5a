/*
 * Tests SpeechPlayer around the Baidu TTS SDK. BaiduSpeechInitTask started through TaskService
 * runs on a worker thread, creates the baiduTTS folder and, without a voice model, makes no
 * licence; speaking afterwards counts a fail. A TaskManager queue must still run a task added just
 * as its worker times out. Error -400 shows a toast and reinitialises after 10 s unless
 * cancelReinit is called. Agent replaces MobclickAgent.onEvent and keeps the speak_text_success
 * value of each speak_text event; AudioPlayServerTest reads the same list.
 */
package androidnative.utils.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import androidnative.executor.BaiduSpeechInitTask;
import androidnative.executor.TaskManager;
import androidnative.service.TaskService;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechPlayerTest.Agent.class, instrumentedPackages = "com.umeng.analytics")
public class SpeechPlayerTest {

    /** The analytics SDK as seen by the app: the speak events it counts. */
    @Implements(MobclickAgent.class)
    public static class Agent {
        /**
         * A copy-on-write list is used because events may be added from worker threads while the
         * test thread reads them.
         */
        public static final List<String> events = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void onEvent(Context context, String id, Map<String, String> values) {
            if ("speak_text".equals(id)) {
                events.add(values.get("speak_text_success"));
            }
        }
    }

    static final String SPEAK_FAIL = "fail";

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(Environment.getExternalStorageDirectory(), "baiduTTS");

    @Before
    public void setUp() throws Exception {
        Agent.events.clear();
        // the folder is kept from the first init; each test has its own storage
        Field storageDir = SpeechPlayer.class.getDeclaredField("storageDir");
        storageDir.setAccessible(true);
        // Setting the static field to null makes the next init create the folder again under this
        // test's storage.
        storageDir.set(null, null);
    }

    @Test
    public void initTaskRunsOnAWorkerStopsAtTheRefusedLicenceAndSpeakingCountsAFail() throws Exception {
        final Thread[] worker = new Thread[1];
        final CountDownLatch done = new CountDownLatch(1);
        shadowOf(app).clearStartedServices();
        // The subclass records its thread and releases the latch only after super.run(), so the
        // latch opens when init has finished.
        TaskService.startTask(app, new BaiduSpeechInitTask() {
            @Override
            public void run() {
                super.run();
                worker[0] = Thread.currentThread();
                done.countDown();
            }
        });
        // startTask only sends an intent; building TaskService and calling startCommand delivers
        // it.
        Robolectric.buildService(TaskService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), worker[0]);
        // no voice model is shipped, so the folder stays empty; no licence is made
        assertTrue(dir.isDirectory());
        assertFalse(new File(dir, "temp_license.txt").exists());

        SpeechPlayer.speak("收款10元");
        // Exactly one event is recorded, and its value is "fail".
        assertEquals(Collections.singletonList(SPEAK_FAIL), Agent.events);
    }

    @Test
    public void aTaskAddedAsTheWorkerTimesOutStillRuns() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        final TaskManager.TaskQueue queue = TaskManager.getQueue(-19);
        Field tasks = TaskManager.TaskQueue.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        // the task and its start() come just after the worker's poll found the queue empty
        tasks.set(queue, new LinkedBlockingQueue<Runnable>() {
            @Override
            public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
                Runnable task = super.poll(timeout, unit);
                // Tasks are only added while the latch is still closed, so once one has run no
                // more are added.
                if (task == null && ran.getCount() > 0) {
                    queue.add(ran::countDown).start();
                }
                return task;
            }
        });
        queue.start();
        assertTrue(ran.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void error400ReinitsTenSecondsLaterUnlessCancelled() throws Exception {
        SpeechPlayer.init(app);
        // The listener is read from the SDK singleton so that onError can be called directly, as
        // the engine would.
        Field field = SpeechSynthesizer.class.getDeclaredField("listener");
        field.setAccessible(true);
        SpeechSynthesizerListener listener = (SpeechSynthesizerListener) field.get(SpeechSynthesizer.getInstance());
        // The folder is deleted so that its reappearance shows the reinit ran.
        assertTrue(dir.delete());

        listener.onError("1", new SpeechError(-400, "engine lost"));
        // After 9999 ms the toast with the error code has been shown but the folder is not back.
        // One more millisecond reaches 10 s and the reinit recreates it, without counting any
        // speak event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals("语音播报失败，错误码：-400", ShadowToast.getTextOfLatestToast());
        assertFalse(dir.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(dir.exists());
        assertTrue(Agent.events.isEmpty());

        assertTrue(dir.delete());
        listener.onError("2", new SpeechError(-400, "engine lost"));
        // Cancelling right after the error means that even 11 s later no reinit has recreated the
        // folder.
        SpeechPlayer.cancelReinit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(dir.exists());
    }
}
