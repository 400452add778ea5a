// Stand-in for the GeTui push SDK: PushService, the service the app subclasses and hands to
// PushManager.initialize (on a device it holds the connection to GeTui's servers, which here command nothing).
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
