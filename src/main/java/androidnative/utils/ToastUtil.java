/*
 * Shows short toasts through the Application context, either directly or by posting them to the
 * main looper from other threads.
 */
package androidnative.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidnative.App;

/**
 * 短提示，显示在应用的上下文中
 */
public class ToastUtil {

    public static void show(String message) {
        // Must be called on a thread with a looper; callers on other threads use showOnUiThread.
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * For callers off the main thread: the toast is posted to the main looper.
     */
    public static void showOnUiThread(int resId) {
        // The resource string is resolved on the calling thread, before the toast is posted.
        showOnUiThread(App.getInstance().getString(resId));
    }

    public static void showOnUiThread(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                show(message);
            }
        });
    }
}
