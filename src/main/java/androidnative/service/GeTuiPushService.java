/*
 * Initializes the Getui SDK on the first getInstance call. It names CustomGeTuiPushService as the
 * SDK's service and GeTuiPushReceiver as the intent service that receives messages, and it reports
 * a "getui" init event.
 */
package androidnative.service;

import android.content.Context;
import android.util.Log;

import androidnative.bean.IPushChannel;
import androidnative.receive.GeTuiPushReceiver;
import androidnative.utils.EventStats;
import androidnative.utils.push.PushChannel;

import com.igexin.sdk.PushManager;

/**
 * 个推的推送服务
 */
public class GeTuiPushService implements PushService {

    private static final String TAG = GeTuiPushService.class.getSimpleName();

    private static GeTuiPushService instance = null;
    private static IPushChannel channel = new IPushChannel() {
        @Override
        public String getPushName() {
            return PushChannel.GETUI.name().toLowerCase();
        }
    };

    public static PushService getInstance(Context context) {
        if (instance == null) {
            // The instance is created before initialization so that a failure can reset it to null
            // and the next call can retry.
            instance = new GeTuiPushService();
            try {
                PushManager.getInstance().initialize(context, CustomGeTuiPushService.class);
                PushManager.getInstance().registerPushIntentService(context, GeTuiPushReceiver.class);
                // "success" here only means neither call threw. The client id arrives later
                // through GeTuiPushReceiver.onReceiveClientId.
                EventStats.sendPushInitEvent(channel.getPushName(), "success");
                Log.d(TAG, "initializing GeTui SDK is success");
            } catch (Exception e) {
                Log.d(TAG, "initializing GeTui SDK is fail" + e.getMessage());
                EventStats.sendPushInitEvent(channel.getPushName(), "fail");
                instance = null;
            }
        }
        return instance;
    }
}
