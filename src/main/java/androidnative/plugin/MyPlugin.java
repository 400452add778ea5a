/*
 * Connects JavaScript calls from a Cordova web view to native Android features. execute dispatches
 * on the action string. Some actions answer at once through the CallbackContext; others store
 * session values, restart push registration, or launch activities whose results come back through
 * onActivityResult by request code (1 for the loan screen, 3 for the scanner). Saving an image
 * takes two steps: saveImage stores the URL in saveUrl and requests storage permission under code
 * 2, then downloadImage reads that field, downloads on an IO thread and registers the file with
 * the gallery. The customer-service action fetches user data over Retrofit before it opens the
 * chat screen.
 */
package androidnative.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidnative.AppConfig;
import androidnative.bean.QiYuDataInfo;
import androidnative.network.ApiException;
import androidnative.network.ApiService;
import androidnative.network.ErrorSubscriber;
import androidnative.network.RetrofitClient;
import androidnative.permission.PermissionDialog;
import androidnative.service.GeTuiPushService;
import androidnative.service.HuaWeiPushService;
import androidnative.service.XiaoMiPushService;
import androidnative.utils.AppDirs;
import androidnative.utils.DeviceUtils;
import androidnative.utils.DialogHelper;
import androidnative.utils.EventStats;
import androidnative.utils.LocationService;
import androidnative.utils.Md5Util;
import androidnative.utils.PermissionUtil;
import androidnative.utils.ToastUtil;
import androidnative.utils.UserSession;
import androidnative.utils.VendorSettingsHelper;
import androidnative.utils.audio.AudioSoundHelper;
import androidnative.utils.push.PushCallback;
import androidnative.utils.push.PushChannelManager;
import androidnative.utils.push.PushServiceStarter;
import androidnative.view.FubeiLoanActivity;
import androidnative.view.ZBarScannerActivity;

import okhttp3.ResponseBody;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.ionicframework.lifecirclemerchantfront573168.R;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.zhangdan.app.loansdklib.U51WebViewActivity;
import com.zhangdan.app.loansdklib.api.sdkhelp.api.InitializaU51LoanSDK;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zlc.season.rxdownload.RxDownload;
import zlc.season.rxdownload.entity.DownloadStatus;

public class MyPlugin extends CordovaPlugin {

    /**
     * Holds the context of the latest execute call. Only requestU51AccessToken reads it, copying
     * it into a local when the request begins; other actions reply through the parameter.
     */
    private CallbackContext callbackContext = null;
    /**
     * URL for downloadImage to fetch. saveImage sets it, and both the completion and the error
     * handler of the download reset it to null.
     */
    private String saveUrl = null;
    /**
     * Context of the latest scan action, answered by onActivityResult for request code 3. A newer
     * scan replaces it before the earlier one returns.
     */
    private CallbackContext scanCallback = null;

    /**
     * Returns true for every recognised action and false for the rest, which Cordova treats as an
     * unknown action. A null action skips all branches and still returns true.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        boolean handle = true;
        Log.e("chx", "action=" + action);
        if (action != null) {
            // Each call overwrites the stored context, so an async reply keeps its caller's
            // context from when the request starts (see requestU51AccessToken).
            this.callbackContext = callbackContext;
            if ("saveToken".equals(action)) {
                // Arguments are read by position: 0 token, 1 key, 3 shop id, 4 user name; index 2
                // is not read. optString does not throw on a missing index, and initPush then
                // restarts push registration.
                UserSession.setAccessToken(cordova.getActivity(), args.optString(0));
                UserSession.setAccessKey(cordova.getActivity(), args.optString(1));
                UserSession.setAccessShopId(cordova.getActivity(), args.optString(3));
                UserSession.setAccessUserName(cordova.getActivity(), args.optString(4));
                initPush();
            } else if ("getOemName".equals(action)) {
                callbackContext.success(cordova.getActivity().getString(R.string.apk_oem_name));
                // Also clears any user info set on Unicorn, such as the info openQiYuService sets.
                Unicorn.setUserInfo(null);
            } else if ("getAppName".equals(action)) {
                callbackContext.success(cordova.getActivity().getString(zlc.season.rxdownload.R.string.app_name));
            } else if ("getVesion".equals(action)) {
                callbackContext.success(DeviceUtils.getVersionName(cordova.getActivity()));
            } else if ("getPushId".equals(action)) {
                // The emptiness check only chooses which stats event is sent; the id is returned
                // to JavaScript in both cases.
                String alias = PushServiceFactory.getCloudPushService().getDeviceId();
                if (DeviceUtils.isEmpty(alias)) {
                    EventStats.sendDeviceIdEmptyEvent("fail");
                } else {
                    EventStats.sendDeviceIdEmptyEvent("success");
                }
                callbackContext.success(alias);
            } else if ("getRomType".equals(action)) {
                callbackContext.success(String.valueOf(DeviceUtils.getVendorCode()));
            } else if ("bootSetting".equals(action)) {
                // Index 0 is the brand (the code getRomType answers) and index 1 the settings screen.
                // For args ["5","2"], brand is 5 and type is 2. A missing or non-numeric value makes
                // Integer.valueOf throw NumberFormatException out of execute.
                int type = Integer.valueOf(args.optString(1));
                int brand = Integer.valueOf(args.optString(0));
                VendorSettingsHelper.openVendorSettings(cordova.getActivity(), brand, type);
            } else if ("audioSetting".equals(action)) {
                // Code 1 plays a sound and code 2 shows the notification prompt; any other number
                // only reaches the push check below. As in bootSetting, non-numeric input throws
                // out of execute.
                int code = Integer.valueOf(args.optString(0));
                if (code == 1) {
                    AudioSoundHelper.playSound(cordova.getActivity());
                } else if (code == 2) {
                    showNotificationPermissionDialog();
                }
                // Push is restarted while no channel has been uploaded. initPush resets that state
                // first.
                if (PushChannelManager.getInstance(cordova.getActivity()).noChannelUploaded()) {
                    initPush();
                }
            } else if ("gotoU51".equals(action)) {
                // getString throws JSONException when index 0 is absent, unlike optString, and
                // that exception leaves execute. A non-empty id sends no success reply; only a
                // token failure answers the caller.
                String id = args.getString(0);
                if (TextUtils.isEmpty(id)) {
                    callbackContext.error("用户ID为空");
                } else {
                    startU51Loan(id);
                }
            } else if ("gotoAli".equals(action)) {
                String url = args.getString(0);
                if (DeviceUtils.isEmpty(url)) {
                    callbackContext.error("网商贷地址返回为空");
                } else {
                    // Only logs the URL; nothing is opened and no reply is sent.
                    logNetBusinessLoan(url);
                }
            } else if ("saveImage".equals(action)) {
                // The URL is not downloaded here: saveImage stores it and waits for the storage
                // permission.
                String url = args.getString(0);
                if (DeviceUtils.isEmpty(url)) {
                    callbackContext.error("门店码地址返回为空");
                } else {
                    saveImage(url);
                }
            } else if ("getLogoUrl".equals(action)) {
                callbackContext.success(cordova.getActivity().getString(R.string.logo_url));
            } else if ("getPhotoLimit".equals(action)) {
                callbackContext.success("3,3");
            } else if ("getQYServer".equals(action)) {
                openQiYuService();
            } else if ("getSerialNumber".equals(action)) {
                callbackContext.success(DeviceUtils.getSerialNumber());
            } else if ("fubeiDai".equals(action)) {
                // Stores uid and loan token, then opens the loan screen under request code 1. No
                // callback reply is sent; the screen's result may instead call a JavaScript
                // function in onActivityResult.
                UserSession.setAccessUid(cordova.getActivity(), args.optString(0));
                UserSession.setAccessLoanToken(cordova.getActivity(), args.optString(1));
                Intent intent = new Intent(cordova.getActivity(), FubeiLoanActivity.class);
                cordova.startActivityForResult(this, intent, 1);
            } else if ("scan".equals(action)) {
                // args: [params (JSON text or object), from]; the result goes to this call's callback.
                scanCallback = callbackContext;
                Intent intent = new Intent(cordova.getActivity(), ZBarScannerActivity.class);
                intent.putExtra("paramStr", args.optString(0));
                // from defaults to 1 when index 1 is missing or not a number.
                intent.putExtra("from", args.optInt(1, 1));
                cordova.startActivityForResult(this, intent, 3);
            } else {
                handle = false;
            }
        }
        return handle;
    }

    /**
     * 处理FubeiLoanActivity返回的结果,通知前端页面
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 1 needs a non-null intent. loan_action selects which JavaScript function runs in
        // the web view, and any other value is ignored.
        if(intent != null && requestCode == 1){
            String result = intent.getStringExtra("loan_action");
            if(!DeviceUtils.isEmpty(result)){
                if("modifyPass".equals(result)){ //跳转修改密码
                    webView.loadUrlIntoView("javascript:goChangePass()", true);
                }else if("loginAction".equals(result)){ //跳转登录界面
                    webView.loadUrlIntoView("javascript:loginAgain()", true);
                }
            }
        }
        // Scanner (request code 3): qrValue on RESULT_OK; RESULT_CANCELED (back) and 2 (camera failure) are errors.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                scanCallback.success(intent.getStringExtra("qrValue"));
            } else {
                scanCallback.error(resultCode == 2 ? "相机打开失败" : "已取消扫码");
            }
        }
    }

    private void initPush() {
        // Channel state is reset before starting the services. Otherwise noChannelUploaded could
        // report stale results from a previous run.
        PushChannelManager.getInstance(cordova.getActivity()).reset();
        // Starts the three push service classes through a starter built on the activity. The
        // listener only logs registration and sends nothing back to JavaScript.
        new PushServiceStarter.ServiceConfig()
                .addServiceClasses(HuaWeiPushService.class, XiaoMiPushService.class, GeTuiPushService.class)
                .build(cordova.getActivity())
                .initHandler()
                .setListener(new PushCallback() {
                    @Override
                    public void onRegistered() {
                        Log.i("chx", "onPushInitCallback");
                    }
                }).start();
    }

    private void showNotificationPermissionDialog() {
        final Activity activity = cordova.getActivity();
        // Shows the prompt only while notifications are disabled for the app; when they are
        // enabled nothing happens.
        if (!PermissionUtil.isNotificationEnabled(activity)) {
            String resString = activity.getString(R.string.allow_notification_permission_tip);
            // The tip resource is a format string, and the app name fills its placeholder.
            String content = String.format(resString, activity.getString(zlc.season.rxdownload.R.string.app_name));
            PermissionDialog dialog = new PermissionDialog(activity, content, new PermissionDialog.PermissionCallback() {
                @Override
                public void onResult(Dialog dialog, boolean allow) {
                    // Allowing opens the settings screen chosen by code 3 in
                    // DeviceUtils.openSettings; refusing only closes the dialog.
                    if (allow) {
                        DeviceUtils.openSettings(activity, 3);
                    }
                }
            });
            dialog.show();
        }
    }

    private void openQiYuService() {
        // Posts a signed body with the stored access token. subscribeOn(io) keeps the request off
        // the main thread, and observeOn(mainThread) lets onNext call UI code such as the chat
        // screen and dialogs.
        RetrofitClient.createService(ApiService.class).postWithBody("/app/index/qiyu-info",
                UserSession.getAccessToken(cordova.getActivity()), Md5Util.createSignedBody())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorSubscriber<ResponseBody>("/app/index/qiyu-info", Md5Util.buildSign("")) {
            @Override
            protected void handleError(ApiException e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(ResponseBody body) {
                try {
                    JSONObject object = new JSONObject(body.string());
                    // Only code 200 sets user info. The chat screen opens for any code as long as
                    // parsing succeeds, so on another code Unicorn keeps whatever user info it
                    // already had. A missing code field or a read failure jumps to the catch
                    // blocks and skips opening.
                    if (object.getInt("code") == 200) {
                        JSONObject dataObj = object.getJSONObject("data");
                        QiYuDataInfo qiYuDataInfo = new QiYuDataInfo();
                        qiYuDataInfo.setId(dataObj.optString("id"));
                        qiYuDataInfo.setName(dataObj.optString("username"));
                        qiYuDataInfo.setMobile(dataObj.optString("contact"));
                        qiYuDataInfo.setCompany(dataObj.optString("company"));
                        qiYuDataInfo.setCompanyName(dataObj.optString("companyname"));
                        // Maps server fields to the chat user: userId comes from id, and data is
                        // built by QiYuDataInfo from the username, contact and company fields.
                        YSFUserInfo userInfo = new YSFUserInfo();
                        userInfo.userId = qiYuDataInfo.getId();
                        userInfo.data = qiYuDataInfo.getYSFUserData();
                        Unicorn.setUserInfo(userInfo);
                    }
                    openCustomerService(cordova.getActivity(), "http://www.merchant.example/", "示例APP", null);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the chat screen when Unicorn reports the service as available. Otherwise it shows a
     * dialog: when connected it reports that the app key is not bound (Cancel button); when
     * offline it asks to retry (OK button).
     */
    public void openCustomerService(Context context, String url, String title, ProductDetail detail) {
        if (Unicorn.isServiceAvailable()) {// 优先查询是否初始化过七鱼
            ConsultSource source = new ConsultSource(url, title, null);
            source.productDetail = detail; // 传入商品信息
            Unicorn.openServiceActivity(context, // 上下文
                    "示例在线", // 聊天窗口的标题
                    source // 咨询的发起来源，包括发起咨询的url，title，描述信息等
            );
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (DeviceUtils.isNetworkConnected(context)) {
                builder.setMessage("未成功绑定 AppKey 无法联系客服");
                builder.setNegativeButton("取消", null);

            } else {
                builder.setMessage("网络状况不佳，请重试。");
                builder.setPositiveButton("确定", null);
            }
            builder.show();
        }
    }


    private void logNetBusinessLoan(String url) {
        Log.i("chx", "gotoNetBusinessLoan: " + url);
    }

    private void startU51Loan(String id) {
        // The location service is set up before the token request, so it is ready when the loan
        // web view opens.
        LocationService.getInstance().init(cordova.getActivity());
        requestU51AccessToken(id);
    }

    /**
     * Requests a token with the app id and secret from AppConfig. Success opens U51WebViewActivity
     * at the returned url with common params appended and sends no reply to JavaScript; failure
     * replies with the SDK's message.
     */
    private void requestU51AccessToken(String id) {
        final CallbackContext caller = callbackContext;
        InitializaU51LoanSDK.requestAccessToken(AppConfig.U51_APP_ID,
                AppConfig.U51_APP_SECRET, id, new InitializaU51LoanSDK.SDKCallback()  {
                    @Override
                    public void success(String accessToken, String url) {
                        Intent intent = new Intent(cordova.getActivity(), U51WebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("append_common_params", true);
                        cordova.getActivity().startActivity(intent);
                    }

                    @Override
                    public void error(int code, String message) {
                            // The gotoU51 caller's context, captured before later calls replace
                            // the field.
                            caller.error(message);
                    }
                });
    }

    /**
     * An empty URL does nothing, though execute already rejects it. Request code 2 links the
     * system permission result to onRequestPermissionResult.
     */
    private void saveImage(String url) {
        if (!DeviceUtils.isEmpty(url)) {
            this.saveUrl = url;
            PermissionUtil.requestPermissions(cordova.getActivity(), 2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtil.PermissionCallback() {
                @Override
                public void onGranted() {
                    downloadImage(cordova.getActivity());
                }
            });
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {

        if (requestCode == 2) {
            // Android may return empty grantResults when the request is interrupted, so the length
            // check prevents an index error and counts that case as a denial.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                downloadImage(cordova.getActivity());
            } else {
                ToastUtil.show("请打开存储权限");
            }
        }
    }

    /**
     * Needs saveUrl set by saveImage. The progress dialog stays up until the download completes or
     * fails, and both paths close it.
     */
    public void downloadImage(final Activity activity) {
        final AlertDialog dialog = DialogHelper.getInstance().createProgressDialog(activity, "正在保存，请稍等...");
        dialog.show();

        // The name is AppDirs.getFileName(saveUrl) plus ".png". If that returns "qr", the file is
        // "qr.png" in the save directory. Passing file.getParent() as the target keeps the
        // download path equal to file, which the gallery step then reads.
        String name = AppDirs.getFileName(saveUrl) + ".png";
        final File file = new File(AppDirs.getSaveDir(activity), name);
        RxDownload.getInstance().retrofit(RetrofitClient.getInstance().getRetrofit()).
                download(saveUrl, name, file.getParent())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DownloadStatus>() {
                    @Override
                    public void onCompleted() {
                        ToastUtil.show("保存成功!");
                        // Gallery registration runs after the download finishes, because
                        // insertImageToGallery skips files that do not exist yet.
                        insertImageToGallery(activity, file);
                        saveUrl = null;
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtil.show("保存失败!");
                        saveUrl = null;
                        dialog.dismiss();
                    }

                    @Override
                    public void onNext(DownloadStatus status) {
                        // Progress updates are only logged; the dialog shows no percentage.
                        Log.i("chx", "onNext");
                    }
                });

    }

    /**
     * Static and independent of plugin state. A null or missing file does nothing. insertImage
     * adds the picture to the MediaStore, and the scan broadcast asks the media scanner to index
     * the file path. A FileNotFoundException from insertImage is only logged, and the broadcast is
     * still sent.
     */
    public static void insertImageToGallery(Context context, File file) {
        if (file != null && file.exists()) {
            try {
                MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            context.sendBroadcast(intent);
        }
    }
}
