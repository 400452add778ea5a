/*
 * Starts the app's process-wide services in onCreate and keeps the Application in a static field,
 * so code without a context of its own can reach it through getInstance; that field stays null
 * until onCreate has run.
 */
package androidnative;

import android.app.Application;

import androidnative.executor.QiyukfInitTask;
import androidnative.service.AliPushService;
import androidnative.service.TaskService;
import androidnative.utils.CrashHandler;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * The application: keeps its instance for the code that has no context of its own and does the
 * launch-time set-up.
 */
public class App extends Application {

    /**
     * Set at the start of onCreate and never cleared afterwards.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else is started, so code started below that calls getInstance (as
        // the toast and log helpers do) gets this instance rather than null.
        instance = this;
        CrashHandler.getInstance(this);
        // Fresco's platform decoders and Java memory chunks, so no native library is needed
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment().setNativeCodeDisabled(true)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build(), null, false);
        AliPushService.getInstance(this);
        TaskService.startTask(this, new QiyukfInitTask());
    }
}
