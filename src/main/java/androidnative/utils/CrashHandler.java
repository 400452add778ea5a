/*
 * Installs itself as the process-wide default uncaught-exception handler the first time
 * getInstance runs, keeping whatever handler was installed before it. When a thread dies with an
 * exception, that thread takes the shared lock and starts a LogWriter thread. It then waits on the
 * shared condition while the writer saves the stack trace to a timestamped file in the log
 * directory. The writer signals when done, and the crashing thread passes the same exception on to
 * the earlier handler. The lock and condition are used only to make the crashing thread wait for
 * the write.
 */
package androidnative.utils;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <异常处理器>
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = CrashHandler.class.getSimpleName();
   
    /**
     * The lock and its condition are shared by the crashing thread, which waits, and the LogWriter
     * thread, which signals once the write attempt has finished.
     */
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();

    /**
     * The handler that was installed before this one; it may be null, in which case nothing runs
     * after the log is written.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private static volatile CrashHandler instance = null;

    /**
     * 私有化 CrashHandler
     */
    private CrashHandler(Context context) {
        // Kept for the life of the process; LogWriter uses it to find the log directory.
        this.context = context;
        try {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();//获取系统默认的 UncaughtException 处理器
            Thread.setDefaultUncaughtExceptionHandler(this);//将当前实例设为系统默认的异常处理器
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取 CrashHandler 实例（单例）
     *
     * @param context 上下文
     * @return instance
     */
    public static synchronized CrashHandler getInstance(Context context) {
        // Only the first call's context is stored and the handler is installed once; later calls
        // return the same instance whatever context they pass.
        if (instance == null) {
            instance = new CrashHandler(context);
        }
        return instance;
    }

    /**
     * 当 uncaughtException 发生时会转入该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A null throwable skips the log write and goes straight to the earlier handler.
        if (ex != null) {
            // 先持锁再启动写日志线程，避免通知早于等待
            lock.lock();
            // 写日志线程
            new LogWriter(ex).start();

            try {
                // await releases the lock while it waits, which lets LogWriter take the lock and
                // signal; it takes the lock back before returning.
                condition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            lock.unlock();
        }

        if (defaultHandler != null) {//交给系统默认的异常处理器处理
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Runs on its own thread so the crashing thread can block until the file is written.
     */
    private class LogWriter extends Thread {
        private Throwable throwable = null;

        public LogWriter(Throwable throwable) {
            this.throwable = throwable;
        }

        @Override
        public void run() {
            writeCrashLog();

            // A ReentrantLock condition can only be signalled while its lock is held, hence lock
            // and unlock around signalAll.
            lock.lock();
            condition.signalAll();//通知其他线程
            lock.unlock();
        }

        /**
         * 写手机异常日志文件
         */
        private void writeCrashLog() {

            // If there is no log directory, nothing is written, but run still signals so the
            // crashing thread is released.
            String path = AppDirs.getLogDir(context);//日志存放路径
            if (null != path) {
                String fileName = buildFileName();
                File file = new File(path, fileName);

                // The parent is the log directory itself; if it is not writable, the write is
                // skipped.
                boolean parentCanWrite = file.getParentFile().canWrite();
                if (parentCanWrite) {
                    writeStackTrace(file, throwable);
                }
            }
        }

        /**
         * 提供日志文件名
         *
         * @return 文件名
         */
        private String buildFileName() {
            StringBuffer sb = new StringBuffer();

            // The name is "crashlog" plus the time to the second plus ".txt", so two crashes in
            // the same second get the same name.
            sb.append("crashlog")
                    .append(new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA).format(System.currentTimeMillis()))
                    .append(".txt");

            return sb.toString();
        }

        /**
         * 记录错误日志
         *
         * @param file 文件
         * @param ex   异常
         */
        public boolean writeStackTrace(File file, Throwable ex) {
            boolean insertSuccess = false;
            // If creating the missing file fails, the method returns false without writing.
            if (!file.exists()) {
                try {
                    file.createNewFile();//在指定的路径下创建新文件
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            if (file.exists() && file.canWrite()) {
                FileOutputStream fos = null;
                OutputStreamWriter osw = null;
                BufferedWriter bw = null;
                try {
                    // Opened without append, so an existing file with the same name is
                    // overwritten.
                    fos = new FileOutputStream(file);
                    osw = new OutputStreamWriter(fos, "utf-8");
                    bw = new BufferedWriter(osw);

                    // First the full printStackTrace text, which includes the cause chain, then
                    // the message, the frames again one per line, and finally the cause's
                    // toString.
                    bw.write("===========printStackTrace()============\n");
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw, true);
                    ex.printStackTrace(pw);
                    bw.write(sw.getBuffer().toString());
                    bw.flush();

                    bw.write("\n\n===========next============\n");
                    bw.flush();

                    // getMessage may be null, in which case the literal text "null" is written.
                    bw.write(ex.getMessage() + "\n");
                    bw.flush();

                    StackTraceElement[] stackArray = ex.getStackTrace();
                    if (stackArray != null) {
                        for (StackTraceElement element : stackArray) {
                            bw.write(element.toString() + "\n");
                        }
                        bw.flush();
                    }

                    bw.write("Cause by " + ex.getCause() + "\n");
                    bw.flush();

                    insertSuccess = true;

                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                    try {
                        if (bw != null) {
                            bw.close();
                        }
                        if (osw != null) {
                            osw.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                        // After closing, the file is made readable by everyone, not only by its
                        // owner.
                        file.setReadable(true, false);

                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failure while closing returns false even if all content was already
                        // written.
                        return false;
                    }
                }
            }

            return insertSuccess;
        }
    }
}
