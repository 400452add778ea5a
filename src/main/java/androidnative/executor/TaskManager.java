/*
 * Keeps a process-wide registry of numbered serial task queues. getQueue(id) returns or creates a
 * queue, add() appends Runnables, and start() spawns one worker thread that runs them one at a
 * time in FIFO order. The worker exits after 200 ms with no new task or after stop(), removes its
 * id from the registry, and starts again if tasks are still pending. The registry is guarded by
 * synchronizing on the SparseArray itself, and each queue's running flag and worker by that
 * queue's own lock.
 */
package androidnative.executor;

import android.util.Log;
import android.util.SparseArray;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 简易的队列工具类
 * 创建指定队列 -> 添加并启动任务
 */
public class TaskManager {

    private SparseArray<TaskQueue> queues;
    private static volatile TaskManager instance = null;

    /**
     * Double-checked locking on the volatile field. After release() clears it, the next call
     * builds a new manager with an empty registry.
     */
    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }

        return instance;
    }

    private TaskManager() {
        if (queues == null) {
            queues = new SparseArray<>();
        }
    }

    /**
     * For example, getQueue(3).add(a).add(b).start() runs a and then b on one thread. Another
     * getQueue(3) before that worker exits returns the same queue, so its tasks run after b.
     */
    public static TaskQueue getQueue(int id) {
        TaskManager manager = getInstance();
        synchronized (manager.queues) {
            TaskQueue queue = manager.queues.get(id);
            if (queue == null) {
                queue = new TaskQueue(id);
                manager.queues.put(id, queue);
            }

            return queue;
        }
    }

    /**
     * Each queue's pending tasks are dropped, but a task that is already running completes before
     * its worker sees running == false and exits.
     */
    public void release() {
        synchronized (this.queues) {
            int size = queues.size();
            for (int i = 0; i < size; i++) {
                TaskQueue queue = queues.valueAt(i);
                queue.stop();
            }

            queues.clear();
        }

        instance = null;
    }

    /**
     * An unknown id is ignored.
     */
    public void remove(int id) {
        synchronized (queues) {
            TaskQueue queue = queues.get(id);
            if (queue != null) {
                queue.stop();
                queues.remove(id);
            }
        }
    }

    public static class TaskQueue {

        private int id;
        private boolean running = false;
        private BlockingQueue<Runnable> tasks;
        private Thread worker;
        private final Object lock = new Object();

        private TaskQueue(int id) {
            this.id = id;
            this.tasks = new LinkedBlockingQueue<>();
        }

        /**
         * Adding does not start anything; the task waits until start() is called or the current
         * worker polls it.
         */
        public TaskQueue add(Runnable runnable) {
            tasks.add(runnable);
            return this;
        }

        /**
         * The running task is not interrupted; the worker stops at its next loop check.
         */
        public void stop() {
            synchronized (lock) {
                running = false;
                tasks.clear();
            }
        }

        public void start() {
            synchronized (lock) {
                // While a worker is alive, start() does nothing, so new tasks rely on that
                // worker's next poll or on the restart in its exit path.
                if (!running) {
                    running = true;
                    worker = new Thread() {
                        @Override
                        public void run() {
                            try {
                                while (running) {
                                    // A null result after 200 ms counts as idle and ends the
                                    // worker. If a task takes 1 s and nothing else is queued, the
                                    // thread exits about 200 ms after it finishes.
                                    Runnable runnable = tasks.poll(200, TimeUnit.MILLISECONDS);
                                    if (runnable != null) {
                                        Log.i("TaskHelper", "run task name:" + runnable.getClass().getName() + id);
                                        runnable.run();
                                    } else {
                                        break;
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // On exit the queue unregisters itself, so a later getQueue(id)
                            // creates a new queue. Its pending tasks are kept: one added after the
                            // last poll, whose start() found the worker still running, gets a new
                            // worker here.
                            TaskManager manager = TaskManager.getInstance();
                            synchronized (manager.queues) {
                                manager.queues.remove(id);
                            }
                            synchronized (lock) {
                                running = false;
                                if (!tasks.isEmpty()) {
                                    TaskQueue.this.start();
                                }
                            }
                        }
                    };

                    worker.start();
                }
            }
        }
    }
}
