/*
 * Registers with Xiaomi push only when called from the app's main process, then sends the SDK's
 * log output to Logcat under this class's tag. Outside the main process getInstance does nothing
 * and returns null. Inside it, each call registers again and returns a new service object. A
 * registration call that throws is reported as a "fail" init event, and the registration id itself
 * is handled in XiaoMiPushReceiver.onCommandResult.
 */
package androidnative.service;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import androidnative.bean.IPushChannel;
import androidnative.utils.EventStats;
import androidnative.utils.push.PushChannel;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

/**
 * 小米的推送服务
 */
public class XiaoMiPushService implements PushService {

    private static final String TAG = XiaoMiPushService.class.getSimpleName();

    private static IPushChannel channel = new IPushChannel() {
        @Override
        public String getPushName() {
            return PushChannel.XIAOMI.name().toLowerCase();
        }
    };

    /**
     * This is true only when a running process has this pid and a name equal to the package name,
     * which is the main process's default name. A secondary process named like "package:push"
     * fails the name check.
     */
    private static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static PushService getInstance(Context context) {
        if (!isMainProcess(context)) {
            return null;
        } else {
            try {
                MiPushClient.registerPush(context, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
                EventStats.sendPushInitEvent(channel.getPushName(), "success");
            } catch (Exception e) {
                EventStats.sendPushInitEvent(channel.getPushName(), "fail");
                e.printStackTrace();
            }
            LoggerInterface newLogger = new LoggerInterface() {

                @Override
                public void log(String content, Throwable t) {
                    Log.d(TAG, content, t);
                }

                @Override
                public void log(String content) {
                    Log.d(TAG, content);
                }
            };
            // The logger is installed even when registration threw, so later SDK output still
            // reaches Logcat.
            Logger.setLogger(context, newLogger);
            Log.d(TAG, "initializing xiaomi push....");
            return new XiaoMiPushService();
        }
    }


}
