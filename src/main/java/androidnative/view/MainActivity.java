/*
 * Hosts the web app in a CordovaActivity and passes results from native pages to its JavaScript.
 * onCreate loads the launch URL, registers a "checkPage" receiver that only accepts
 * BROADCAST_PERMISSION senders plus a screen on/off receiver, starts analytics and asks for
 * storage and phone-state permissions. Request codes 2 and 4 are shared between the runtime
 * prompt, the tip dialogs and the return from system settings. A storage grant, or a refusal of
 * the settings detour in the tip dialog, starts the speech init task. Every resume re-posts an
 * ongoing status-bar notification, and checkPage payloads are normalized and passed to the
 * JavaScript checkPage function.
 */
package androidnative.view;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import androidnative.AppConfig;
import androidnative.executor.BaiduSpeechInitTask;
import androidnative.permission.PermissionDialog;
import androidnative.receive.ScreenBroadcastReceiver;
import androidnative.service.TaskService;
import androidnative.utils.DeviceUtils;
import androidnative.utils.PermissionUtil;
import androidnative.utils.ToastUtil;
import androidnative.utils.audio.SpeechPlayer;
import androidnative.utils.push.PushMessageHandler;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.ionicframework.lifecirclemerchantfront573168.R;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private ScreenBroadcastReceiver screenReceiver;
    private CheckPageReceiver checkPageReceiver;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running instance are handed to PushMessageHandler, besides the
        // default handling.
        PushMessageHandler.handleIntentMessage(this, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);

        registerCheckPageReceiver();

        initAnalytics();
        requestStoragePermission();
        requestPhoneStatePermission();
    }

    private void registerCheckPageReceiver() {
        checkPageReceiver = new CheckPageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        intentFilter.addAction("checkPage");
        // Only senders holding BROADCAST_PERMISSION reach this receiver; GatherCodeActivity sends
        // its "checkPage" broadcasts with that same permission.
        registerReceiver(checkPageReceiver, intentFilter, AppConfig.BROADCAST_PERMISSION, null);
        // The screen receiver is registered from here, so both receivers exist together and
        // onDestroy unregisters both.
        registerScreenReceiver();
    }

    private void registerScreenReceiver() {
        screenReceiver = new ScreenBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, intentFilter);
    }

    private void unregisterReceivers() {
        if (checkPageReceiver != null) {
            unregisterReceiver(checkPageReceiver);
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
    }

    private void initAnalytics() {
        // Any exception is swallowed, so analytics setup cannot stop the page from starting.
        try {
            MobclickAgent.setDebugMode(false);
            Context context = getApplicationContext();
            MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
            UMConfigure.init(
                    context, AnalyticsConfig.getAppkey(context), AnalyticsConfig.getChannel(context), UMConfigure.DEVICE_TYPE_PHONE, null
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestStoragePermission() {
        // Request code 2 must match the branches in onRequestPermissionsResult and
        // onActivityResult, which handle a refusal and the return from settings.
        PermissionUtil.requestPermissions(this, 2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        TaskService.startTask(MainActivity.this, new BaiduSpeechInitTask());
                    }
                });
    }

    private void requestPhoneStatePermission() {
        // Code 4 is used only for the refusal paths; a grant needs no action here.
        PermissionUtil.requestPermissions(this, 4, new String[]{Manifest.permission.READ_PHONE_STATE},
                new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onGranted() {

                    }
                });
    }

    private void showStoragePermissionTip() {
        String showPermissionTip = String.format(getString(R.string.allow_storage_permission_tip),
                getString(zlc.season.rxdownload.R.string.app_name));
        new PermissionDialog(this, showPermissionTip, new PermissionDialog.PermissionCallback() {
            @Override
            public void onResult(Dialog dialog, boolean hasPermission) {
                // hasPermission here is the dialog's answer: true opens system settings under code
                // 2, rechecked in onActivityResult; false skips settings and starts the task
                // without the permission.
                if (hasPermission) {
                    DeviceUtils.openSettings(MainActivity.this, 2);
                } else {
                    TaskService.startTask(MainActivity.this, new BaiduSpeechInitTask());
                }
            }
        }).show();
    }

    private void showPhoneStatePermissionTip() {
        String showPermissionTip = String.format(getString(R.string.allow_phone_state_permission_tip),
                getString(zlc.season.rxdownload.R.string.app_name));
        new PermissionDialog(this, showPermissionTip, new PermissionDialog.PermissionCallback() {
            @Override
            public void onResult(Dialog dialog, boolean hasPermission) {
                // Declining in this dialog does nothing further; only accepting opens settings
                // under code 4.
                if (hasPermission) {
                    DeviceUtils.openSettings(MainActivity.this, 4);
                }
            }
        }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);

        // 显示状态栏通知
        showRunningNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SpeechPlayer.cancelReinit();
        unregisterReceivers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            // An empty grantResults array, as when the prompt is cancelled, counts as a refusal
            // and shows the tip dialog.
            boolean hasPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                TaskService.startTask(this, new BaiduSpeechInitTask());
            } else {
                showStoragePermissionTip();
            }
        } else if (requestCode == 4) {
            boolean hasPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                showPhoneStatePermissionTip();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            // Checks the real permission after the return from settings instead of trusting the
            // dialog answer; a refusal now only shows a toast and does not ask again.
            boolean hasPermission = PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasPermission) {
                TaskService.startTask(this, new BaiduSpeechInitTask());
            } else {
                ToastUtil.show("请打开存储权限，否则无法收到收款语音");
            }
        } else if (requestCode == 4) {
            boolean hasPermission = PermissionUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (!hasPermission) {
                ToastUtil.show("请打开打电话权限，否则影响您的体验");
            }
        }
    }

    // 显示状态栏通知
    private void showRunningNotification() {
        // Runs on every resume; because the notification id is always the app_name resource, each
        // call replaces the last one instead of adding another.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("\"" + getString(zlc.season.rxdownload.R.string.app_name) + "\"正在运行")
                .setContentText("点击了解详情或停止应用。")
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setSmallIcon(getResources().getIdentifier(DeviceUtils.getOemIcon(this), "mipmap", getPackageName()))
                .setContentIntent(PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;      // 常驻通知
        notification.flags |= Notification.FLAG_NO_CLEAR;           // 禁止用户清除
        notificationManager.notify(zlc.season.rxdownload.R.string.app_name, notification);
    }

    /**
     * 把checkPage广播中的json传给javascript层
     *
     * @param intent
     */
    private void handleCheckPage(Intent intent) {
        try {
            if (intent != null && intent.hasExtra("json")) {
                JSONObject object = new JSONObject(intent.getStringExtra("json"));
                if (!object.isNull("data")) {
                    JSONObject innerObj = new JSONObject(object.getString("data"));
                    if (!innerObj.isNull("order_id")) {
                        JSONObject innerObj2 = new JSONObject();
                        innerObj2.put("order_id", innerObj.optString("order_id"));
                        object.put("data", innerObj2);
                    }
                }
                Log.i(TAG, "checkPage: " + object.toString());
                // 以转义后的字符串字面量传入，避免注入脚本
                loadUrl("javascript:checkPage(" + JSONObject.quote(object.toString()) + ")");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收原生界面的信息，并通知javascript层
     */
    private class CheckPageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with an empty action are ignored before the action is compared.
            if (DeviceUtils.isEmpty(intent.getAction())) {
                return;
            }
            if (TextUtils.equals("checkPage", intent.getAction())) {
                handleCheckPage(intent);
            }
        }
    }
}
