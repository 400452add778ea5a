/*
 * Starts PushManagerService and, once that service reports back, creates the configured push
 * channel services. Callers build a ServiceConfig, call build, and then call initHandler before
 * start, because start wraps messageHandler in a Messenger sent as an intent extra. The service
 * replies with push_key 2. StarterHandler then checks for a user token, calls each configured
 * class's static getInstance(Context) by reflection, sends the Aliyun client id, and invokes the
 * PushCallback.
 */
package androidnative.utils.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidnative.service.HuaWeiPushService;
import androidnative.service.PushService;
import androidnative.utils.DeviceUtils;
import androidnative.utils.UserSession;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * start manager service
 * 启动推送服务管理类
 */

public class PushServiceStarter {

    private static final String TAG = PushServiceStarter.class.getSimpleName();
    // push services
    private List<PushService> services = new ArrayList<>();
    private ServiceConfig config;
    /**
     * Copied from the config at construction; StarterHandler reads it for the token check and the
     * reflective calls.
     */
    private volatile Context context;
    private Handler messageHandler = null;
    private PushCallback listener;

    public PushServiceStarter(ServiceConfig config) {
        this.config = config;
        this.context = config.context;
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so this must run
     * on a thread that has one. handleMessage later runs on that thread.
     */
    public PushServiceStarter initHandler(){
        messageHandler = new StarterHandler(this);
        return this;
    }

    public PushServiceStarter setListener(PushCallback listener){
        this.listener = listener;
        return this;
    }

    /**
     * messageHandler must already exist; the Messenger wraps it so the service can reply across
     * the intent.
     */
    public void start(){
        //start PushManagerService
        Intent intent = new Intent(context, PushManagerService.class);
        Messenger messenger = new Messenger(messageHandler);
        intent.putExtra("messager_handler", messenger);
        context.startService(intent);
    }

    public static class ServiceConfig {
        private Context context = null;
        private List<Class<?>> serviceClasses = new ArrayList<>();

        /**
         * The HuaWeiPushService filter runs on every call. List.remove drops only the first
         * matching entry, so a class added twice keeps one copy.
         */
        public ServiceConfig addServiceClasses(Class<?>... classes) {
            for (Class<?> clazz : Arrays.asList(classes)) {
                serviceClasses.add(clazz);
            }
            if(DeviceUtils.getVendorCode() != 2) {
                Log.i(TAG, "非华为手机过滤掉华为推送......");
                serviceClasses.remove(HuaWeiPushService.class);
            }
            return this;
        }

        /**
         * Stores the context before constructing, because the PushServiceStarter constructor
         * copies config.context.
         */
        public PushServiceStarter build(Context context) {
            this.context = context;
            return new PushServiceStarter(this);
        }
    }

    private static class StarterHandler extends Handler {
        private PushServiceStarter starter;
        private Context context = null;
        private StarterHandler(PushServiceStarter starter){
            this.starter = starter;
            this.context = starter.context;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int action = bundle.getInt("push_key", -1);
            switch (action) {
                case 2:
                    try {
                        //没有登录用户不注册推送通道
                        if(DeviceUtils.isEmpty(UserSession.getAccessToken(context))) {
                            Log.i(TAG, "token is null, push channel skip register");
                            return;
                        }

                        // Each class must expose a public static getInstance(Context) returning a
                        // PushService. Any failure, such as a missing method or a failed cast,
                        // jumps to the catch, so the remaining classes, the Aliyun call and the
                        // callback are all skipped. Every push_key 2 message appends instances to
                        // services again.
                        for (Class<?> clazz : starter.config.serviceClasses) {
                            Log.i(TAG, "ClassName: " + clazz.getName());
                            Method m = clazz.getMethod("getInstance", Context.class);
                            Log.i(TAG, "ClassName: " + m.getName());
                            starter.services.add((PushService) m.invoke(null, starter.context));
                        }
                        // Runs only after every configured service has been created without error.
                        PushMessageHandler.sendAliyunClientId(context);

                        //回调主程序
                        if(starter.listener != null){
                            starter.listener.onRegistered();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, " " + e.getMessage());
                    }
                    break;
                default:
                    Log.d(TAG, "Invalid action");
                    break;
            }
        }
    }
}
