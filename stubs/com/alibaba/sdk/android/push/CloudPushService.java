// Stand-in for the Aliyun push SDK: CloudPushService. The device id is made on this device at init (kept in
// the app's preferences); register reports success on the main thread once a device id exists, else fails.
// The notification icon and sound are kept for the notifications it would show.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class CloudPushService {

    private String deviceId;
    private int logLevel;
    private int notificationSmallIcon;
    private String notificationSoundFilePath;

    public void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("aliyun_push", Context.MODE_PRIVATE);
        deviceId = prefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("deviceId", deviceId).apply();
        }
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Unlike the Aliyun SDK, which registers with its push service over the network, this stub
     * succeeds whenever init made a device id.
     */
    public void register(Context context, final CommonCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (deviceId != null) {
                    callback.onSuccess("success");
                } else {
                    callback.onFailed("-1", "PushServiceFactory.init was not called");
                }
            }
        });
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setNotificationSmallIcon(int iconId) {
        notificationSmallIcon = iconId;
    }

    public void setNotificationSoundFilePath(String filePath) {
        notificationSoundFilePath = filePath;
    }
}
