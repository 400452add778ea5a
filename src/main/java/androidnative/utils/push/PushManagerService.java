/*
 * Long-running foreground service that collects push client ids and uploads them. onCreate fetches
 * the channel id table. onStartCommand binds the device profile, registers a receiver for
 * client-id broadcasts, goes foreground, starts a five-second poller, and then tells the starter
 * through the Messenger it was given that the channel SDK services may be created. The receiver
 * turns each broadcast into a PushRegistration on messageQueue, and the poller hands client ids
 * not seen before to PushChannelManager.bindChannel. onDestroy removes the receiver, the poller
 * and the foreground state.
 */
package androidnative.utils.push;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import androidnative.AppConfig;
import androidnative.utils.DeviceUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 接收推送通道返回信息
 */
public class PushManagerService extends Service {
    private static final String LOG_TAG = PushManagerService.class.getSimpleName();
    /**
     * Offered to by the receiver on the main thread and read by the poller on a background thread.
     * LinkedBlockingQueue iteration is weakly consistent, so reading while an offer happens does
     * not throw. Entries stay in the queue; the poller's distinct step keeps a client id from
     * being sent twice.
     */
    private LinkedBlockingQueue<PushRegistration> messageQueue = new LinkedBlockingQueue<>();
    private Context context = null;
    /**
     * Reply channel to PushServiceStarter's handler, taken from the start intent.
     */
    private Messenger messenger = null;
    /**
     * Subscription of the current poller, kept so that a new start command or onDestroy can cancel
     * it.
     */
    private Disposable pushDisposable = null;


    /**
     * 根据渠道标识查找推送通道 id，查不到时使用默认值
     */
    public static int getChannelId(String channelName) {
        // Prefers the id stored by fetchChannelInfo and falls back to fixed ids keyed by lowercase
        // name. Example: "xiaomi" with nothing stored returns 15; an unknown name returns -1.
        int pushChannelId = -1;
        String pushChannel = PushMessageDatabase.getInstance().findPushIdByMark(channelName);
        if(DeviceUtils.isEmpty(pushChannel)){
            if("xiaomi".equals(channelName)){
                pushChannelId = 15;
            }else if("huawei".equals(channelName)){
                pushChannelId = 14;
            }else if("getui".equals(channelName)){
                pushChannelId = 18;
            }else if("aliyun".equals(channelName)){
                pushChannelId = 17;
            }else{
                pushChannelId = -1;
            }
        }else{
            // A non-numeric stored value makes Integer.valueOf throw, and the exception propagates
            // to the caller.
            pushChannelId = Integer.valueOf(pushChannel);
        }
        return pushChannelId;
    }

    /**
     * 每 5 秒从队列中取出待上传的推送注册信息
     */
    private Observable<PushRegistration> createPushObservable() {
        // interval emits on RxJava's computation scheduler by default. The filter skips ticks
        // while the queue is empty.
        return Observable.interval(5L, TimeUnit.SECONDS).filter(new Predicate<Long>() {
            @Override
            public boolean test(@NonNull Long aLong) throws Exception {
                return messageQueue != null && messageQueue.size() > 0;
            }
        }).flatMap(new Function<Long, ObservableSource<PushRegistration>>() {
            @Override
            public ObservableSource<PushRegistration> apply(@NonNull Long aLong) throws Exception {
                // Each tick re-emits the whole queue, including entries that were already sent.
                return Observable.fromIterable(messageQueue);
            }
        }).distinct(new Function<PushRegistration, Object>() {
            @Override
            public Object apply(@NonNull PushRegistration pushRegistration) throws Exception {
                return pushRegistration.getClientId();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "onCreate");
        //请求推送渠道信息
        PushChannelManager.getInstance(this).fetchChannelInfo();
        // onStartCommand and the poller pass this field to PushChannelManager.getInstance.
        context = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy");
        // Matches the registerReceiver call in onStartCommand.
        unregisterReceiver(pushReceiver);
        if (pushDisposable != null) {
            pushDisposable.dispose();
        }
        stopForeground(true);
        // Also stops the helper service started for SDK 18 and above.
        stopService(new Intent(this, KeepAliveService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // A missing push_key reads as 0 and falls to the default branch. push_status defaults
            // to 1 when absent.
            int key = bundle.getInt("push_key");
            String channelName = bundle.getString("channel_key");
            String clientId = bundle.getString("client_id_key");
            int isPushed = bundle.getInt("push_status", 1);
            switch (key) {
                case 100001:
                    Log.e(LOG_TAG, String.format("init push form %s id %s", channelName, clientId));
                    // Lowercased because getChannelId compares against lowercase names.
                    // channelName must be present, or toLowerCase throws.
                    int channelId = getChannelId(channelName.toLowerCase());
                    PushRegistration pushRegistration = new PushRegistration();
                    pushRegistration.setChannelName(channelName.toLowerCase());
                    pushRegistration.setChannelId(String.valueOf(channelId));
                    pushRegistration.setClientId(clientId);
                    pushRegistration.setStatus(isPushed);
                    // The queue is unbounded, so offer never blocks or refuses an entry.
                    messageQueue.offer(pushRegistration);
                    break;
                default:
                    Log.d(LOG_TAG, "Unknown action");
                    break;
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.i("Catch", "onStartCommand");

        // A sticky restart delivers a null intent, so in that case the messenger from an earlier
        // start is kept.
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            messenger = (Messenger) bundle.get("messager_handler");
        }

        //请求绑定 android_user
        PushChannelManager.getInstance(context).bindUserMessage();

        try {
            //注册接收推送广播
            IntentFilter pushFilter = new IntentFilter();
            pushFilter.addAction("com.shouzhan.push.client.id.action");
            // Only broadcasters that hold AppConfig.BROADCAST_PERMISSION can reach the receiver.
            registerReceiver(pushReceiver, pushFilter, AppConfig.BROADCAST_PERMISSION, null);
        } catch (Exception e) {
            Log.i(LOG_TAG, "push receiver is error: " + e.getMessage());
        }

        // Both branches go foreground with the same id. On SDK 18 and above KeepAliveService is
        // also started, and it uses that same id.
        if (Build.VERSION.SDK_INT < 18) {
            startForeground(-1001, new Notification());
        } else {
            startService(new Intent(this, KeepAliveService.class));
            startForeground(-1001, new Notification());
        }

        // Disposing the previous poller first keeps at most one active, and its seen-id set is
        // dropped with it.
        if (pushDisposable != null) {
            pushDisposable.dispose();
        }
        // bindChannel schedules its own request, so this consumer only hands each registration
        // over.
        pushDisposable = createPushObservable().observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                .subscribe(new Consumer<PushRegistration>() {
                    @Override
                    public void accept(PushRegistration pushRegistration) throws Exception {
                        //上传推送通道
                        PushChannelManager.getInstance(context).bindChannel(pushRegistration);
                    }
                });

        // push_key 2 is the signal StarterHandler waits for before it creates the channel
        // services.
        if (messenger != null) {
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putInt("push_key", 2);
            message.setData(bundle);
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent case handled above.
        return START_STICKY;
    }

    /**
     * Goes foreground with the same notification id as PushManagerService, then stops itself at
     * once. Its onDestroy removes its own foreground state.
     */
    public static class KeepAliveService extends Service {
        @Override
        public void onCreate() {
            Log.i(LOG_TAG, "InnerService -> onCreate");
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.i(LOG_TAG, "InnerService -> onStartCommand");
            startForeground(-1001, new Notification());
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onDestroy() {
            Log.i(LOG_TAG, "InnerService -> onDestroy");
            stopForeground(true);
            super.onDestroy();
        }
    }
}
