/*
 * Runs queued background work. startTask adds a runnable to the TaskManager queue for a numeric id
 * and starts this service with that id, and onStartCommand then starts that queue. When the
 * service is destroyed, it releases the TaskManager.
 */
package androidnative.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidnative.executor.TaskManager;
import androidnative.utils.IdGenerator;

/**
 * 后台任务服务
 */
public class TaskService extends Service {

    /**
     * Queues the runnable under flag, then starts the service with flag as the "taskId" extra, so
     * onStartCommand calls start on that same queue.
     */
    public static void startTask(Context context, Runnable runnable, int flag) {
        TaskManager.getQueue(flag).add(runnable);
        Intent serviceIntent = new Intent(context, TaskService.class);
        serviceIntent.putExtra("taskId", flag);
        context.startService(serviceIntent);
    }

    public static void startTask(Context context, Runnable runnable) {
        // IdGenerator.nextId() is used as the queue id when the caller gives none.
        startTask(context, runnable, IdGenerator.nextId());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskManager.getInstance().release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, falls back to the default behaviour and starts no
        // queue.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        int taskId = intent.getIntExtra("taskId", -1);

        // -1 is the default for a missing extra, so an intent without "taskId" starts nothing. A
        // queue whose id really is -1 is never started here.
        if (taskId != -1) {
            TaskManager.getQueue(taskId).start();
        }
        return Service.START_STICKY;
    }
}
