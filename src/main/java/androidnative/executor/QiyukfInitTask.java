/*
 * Runnable that initializes the Unicorn customer-service SDK. It uses the application context
 * captured at construction, freshly constructed status-bar notification and power-saving configs,
 * and a Fresco-based image loader.
 */
package androidnative.executor;

import android.content.Context;
import android.util.Log;

import androidnative.App;
import androidnative.utils.FrescoImageLoader;

import com.qiyukf.unicorn.api.SavePowerConfig;
import com.qiyukf.unicorn.api.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;

public class QiyukfInitTask implements Runnable {

    private static final String TAG = QiyukfInitTask.class.getSimpleName();

    private Context context;

    public QiyukfInitTask() {
        context = App.getInstance();
    }

    @Override
    public void run() {
        Log.i(TAG, "初始化七鱼客服.....");
        YSFOptions options = new YSFOptions();
        // Both config objects are assigned without setting any of their fields here.
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        options.savePowerConfig = new SavePowerConfig();
        Unicorn.init(context, "YOUR_QIYU_APP_KEY", options, new FrescoImageLoader());
    }

}
