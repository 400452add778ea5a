/*
 * Initializes the Alibaba Cloud push SDK on the first getInstance call and keeps a singleton
 * afterwards. getInstance initializes the factory, sets the log level and registers with a shared
 * callback. On success that callback reports the init event, sets the notification small icon to
 * the mipmap named by DeviceUtils.getOemIcon, and sets the notification sound to the raw
 * voice_get_money resource. Failure only reports a "fail" init event. The SDK client, the context
 * and the callback are static so the callback can reach them.
 */
package androidnative.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidnative.bean.IPushChannel;
import androidnative.utils.EventStats;
import androidnative.utils.DeviceUtils;
import androidnative.utils.push.PushChannel;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.ionicframework.lifecirclemerchantfront573168.R;

/**
 * 阿里推送服务
 */
public class AliPushService implements PushService {

    private static final String TAG = AliPushService.class.getSimpleName();

    private static AliPushService instance = null;
    private static CloudPushService cloudPushService = null;
    private static Context appContext = null;
    /**
     * The enum name is reported as is, so this channel's init events say "ALIYUN" while the Getui,
     * Huawei and Xiaomi services lower-case their names.
     */
    private static IPushChannel channel = new IPushChannel() {
        @Override
        public String getPushName() {
            return PushChannel.ALIYUN.name();
        }
    };

    private static CommonCallback pushCallback = new CommonCallback() {
        @Override
        public void onSuccess(String s) {
            Log.d(TAG, "initializing AliYun SDK is success");
            Log.e(TAG, "register is success: " + cloudPushService.getDeviceId());
            EventStats.sendPushInitEvent(channel.getPushName(), "success");

            String name = DeviceUtils.getOemIcon(appContext);
            Resources resources = appContext.getResources();
            // getIdentifier returns 0 when no mipmap has that name, and that 0 is then passed as
            // the icon.
            int res = resources.getIdentifier(name, "mipmap", appContext.getPackageName());
            cloudPushService.setNotificationSmallIcon(res);

            String soundPath = ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://" + appContext.getPackageName() + "/" + R.raw.voice_get_money;
            cloudPushService.setNotificationSoundFilePath(soundPath);

        }

        @Override
        public void onFailed(String s, String s1) {
            Log.d(TAG, "initializing AliYun SDK is fail" + s1);
            EventStats.sendPushInitEvent(channel.getPushName(), "fail");
        }
    };

    public static PushService getInstance(Context context) {
        // Later calls return the existing instance and ignore their context argument.
        if (instance == null) {
            PushServiceFactory.init(context);
            cloudPushService = PushServiceFactory.getCloudPushService();
            cloudPushService.setLogLevel(2);
            cloudPushService.register(context, pushCallback);
            appContext = context;
            instance = new AliPushService();
        }
        return instance;
    }

}
