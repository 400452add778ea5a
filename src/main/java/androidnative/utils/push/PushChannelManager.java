/*
 * Singleton that talks to the push backend through Retrofit. It fetches the channel id table,
 * registers the device profile, uploads each channel's client id and sends a log entry for each
 * message. Every request posts a JSON body with the user's access token, runs on the io scheduler
 * and delivers its callbacks on the main thread. Two pieces of state are shared across calls: the
 * list of per-channel upload results and the userBindPending flag. bindChannel fills the list,
 * bindUserMessage clears the flag, noChannelUploaded reads both, and reset restores both to their
 * starting values.
 */
package androidnative.utils.push;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidnative.App;
import androidnative.bean.ChannelErrorInfo;
import androidnative.network.ApiException;
import androidnative.network.ApiService;
import androidnative.network.ErrorSubscriber;
import androidnative.network.RetrofitClient;
import androidnative.utils.DeviceUtils;
import androidnative.utils.Md5Util;
import androidnative.utils.UserSession;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 推送通道集合
 */

public class PushChannelManager {
    private static PushChannelManager instance = null;
    private Context context = null;
    /**
     * Upload outcomes appended by the bindChannel callbacks, one entry per attempt, whether it
     * succeeded or failed. Entries for the same channel are never merged, so an earlier failure
     * and a later success can both be present.
     */
    private List<ChannelErrorInfo> errorInfos = new ArrayList<>();
    //默认值为 true
    //这个状态在 bindUserMessage 完成后会置为 false
    private boolean userBindPending = true;

    /**
     * Private so that getInstance is the only way to create it; the context passed in is always
     * the application context.
     */
    private PushChannelManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the manager to its starting state: no recorded uploads and the user bind counted as
     * pending again.
     */
    public void reset(){
        errorInfos.clear();
        userBindPending = true;
    }

    /**
     * Returns true unless the user bind has finished and at least one entry records a success.
     * Example: flag false with entries [xiaomi failed, getui succeeded] reaches getui and returns
     * false. Flag false with only failures, or with an empty list, returns true.
     */
    public boolean noChannelUploaded(){
        //没有绑定直接排除
        if(userBindPending){
            return     true;
        }
        //不存在渠道信息
        if(errorInfos == null || errorInfos.isEmpty()){
            return     true;
        }
        //任一通道上传成功时返回 false
        for(int i = 0; i < errorInfos.size(); i++){
            if(errorInfos.get(i).isUploadStatus()){
                return false;
            }
        }
        return true;
    }

    /**
     * Records every outcome, not just errors: bindChannel passes true on success and false from
     * its error handler.
     */
    public void addChannelError(String channelName, String uploadInfo, boolean uploadStatus){
        ChannelErrorInfo channelErrorInfo = new ChannelErrorInfo();
        channelErrorInfo.setChannelName(channelName);
        channelErrorInfo.setUploadInfo(uploadInfo);
        channelErrorInfo.setUploadStatus(uploadStatus);
        errorInfos.add(channelErrorInfo);
    }

    /**
     * Keeps the application context from the first call, so the singleton never holds an Activity
     * or Service. Contexts passed on later calls are ignored.
     */
    public static PushChannelManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushChannelManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 获取可用推送渠道
     */
    public void fetchChannelInfo() {
        Log.i("Catch", "getChannelInfo############");
        // The body is produced by Md5Util.createSignedBody rather than built here, unlike the
        // other requests in this class.
        RetrofitClient.createService(ApiService.class)
                .postWithBody("/app/app-push/push-channel", UserSession.getAccessToken(App.getInstance()), Md5Util.createSignedBody())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorSubscriber<ResponseBody>("/app/app-push/push-channel", Md5Util.md5("")) {
                    @Override
                    public void onCompleted() {
                        Log.i("Catch", "onCompleted: getChannelInfo");
                    }

                    @Override
                    protected void handleError(ApiException e) {
                        Log.i("Catch", "onError: getChannelInfo==" + e.getMessage());
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        try {
                            String result = responseBody.string();
                            Log.i("Catch", "getChannelInfo: " + result);
                            JSONObject json = new JSONObject(result);
                            int code = json.getInt("code");
                            // Only a JSON code of 200 stores anything, and it stores the whole raw
                            // response. PushManagerService.getChannelId later looks channel ids up
                            // in that store and falls back to fixed ids when nothing is found. A
                            // missing code, bad JSON or a body read failure is only logged.
                            if (code == 200) {
                                PushMessageDatabase.getInstance().saveMessages(result);
                            }
                        } catch (Exception e) {
                            Log.i("Catch", " " + e.getMessage());
                        }
                    }
                });
    }


    /**
     * 绑定用户和通道
     */
    public void bindChannel(final PushRegistration registration) {
        Log.i("Catch", "bindUserChannel#########");
        // toJson returns a one-element JSON array. If it returns null, the string concatenation
        // embeds the literal text null.
        String data = registration.toJson();
        // The signature covers exactly the {"data":...} wrapper without the sign field. The body
        // below must repeat the same data text verbatim before it appends sign.
        String key = Md5Util.buildSign("{\"data\":" + data + "}");
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{\"data\":" + data + ",\"sign\":\"" + key + "\"}");

        RetrofitClient.createService(ApiService.class)
                .postWithBody("/app/app-push/init-push", UserSession.getAccessToken(App.getInstance()), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorSubscriber<ResponseBody>("/app/app-push/init-push", key) {
                    @Override
                    public void onCompleted() {
                        Log.i("Catch", "onCompleted: bindChannel");
                    }

                    @Override
                    protected void handleError(ApiException e) {
                        Log.i("Catch", "onError: bindChannel==" + e.getMessage());
                        // A failed upload is recorded under the lowercase channel name, with the
                        // error message kept in the info text.
                        addChannelError(registration.getChannelName(), "推送通道绑定错误：" + e.getMessage(), false);
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        try {
                            Log.i("Catch", "推送通道绑定成功: " + registration.getChannelName() + " is " + registration.getClientId());
                            // If reading the body throws, the catch below runs and no entry is
                            // recorded for this attempt.
                            addChannelError(registration.getChannelName(), "推送通道绑定成功: " + responseBody.string(), true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * 绑定用户设备信息
     */
    public void bindUserMessage() {
        Log.i("Catch", "bindUserMessage############");
        // Lowercased the same way PushMessageInfo does, so the profile and the message logs report
        // identical model and brand strings.
        String model = Build.MODEL.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        String version = DeviceUtils.getVersionName(context);
        int sysVersion = DeviceUtils.getSdkVersion();

        // The unsigned JSON is signed first. The signed copy below must keep the same field order
        // and values, with sign as the only field added at the end.
        String data = "{\"phone_model\":\"" + model + "\",\"phone_brand\":\"" + brand + "\",\"sys_version\":\"" + sysVersion
                + "\",\"is_sys\":\"1\",\"app_version\":\"" + version + "\"}";
        String key = Md5Util.buildSign(data);
        data = "{\"phone_model\":\"" + model + "\",\"phone_brand\":\"" + brand + "\",\"sys_version\":\"" + sysVersion
                + "\",\"is_sys\":\"" + "1" + "\",\"app_version\":\"" + version + "\",\"sign\":\"" + key + "\"}";
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), data);
        RetrofitClient.createService(ApiService.class)
                .postWithBody("/app/app-push/app-user", UserSession.getAccessToken(App.getInstance()), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorSubscriber<ResponseBody>("/app/app-push/app-user", key) {
                    @Override
                    public void onCompleted() {
                        Log.i("Catch", "onCompleted: bindUserMessage");
                        // In RxJava onCompleted follows a successful onNext, so the flag clears
                        // only after the server has answered. This is the only place that lets
                        // noChannelUploaded look at the upload list.
                        userBindPending = false;
                    }

                    @Override
                    protected void handleError(ApiException e) {
                        Log.i("Catch", "onError: bindUserMessage==" + e.getMessage());
                        // A failed bind re-arms the flag, so noChannelUploaded reports true again
                        // until a later bind succeeds.
                        userBindPending = true;
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        try {
                            String result = responseBody.string();
                            Log.i("Catch", "bindUserMessage: " + result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * send push message log
     * 发送推送消息日志
     */
    public void sendPushLog(final PushMessageInfo messageInfo) {
        Log.i("Catch", "sendPushMessageLog: " + messageInfo.toString());
        // The constructor fixes this value to 1, so is_sys is always "1" here, the same as in
        // bindUserMessage.
        String isSys = String.valueOf(messageInfo.getSystemVersion());
        String appVersion = messageInfo.getAppVersion();
        // quote escapes the title and adds the surrounding quotes itself, which is why message is
        // not wrapped in extra quotes below. Every other value is inserted raw, so a null getter
        // becomes the text null inside quotes.
        String message = JSONObject.quote(messageInfo.getTitle());
        String phoneModel = messageInfo.getPhoneModel();
        String phoneBrand = messageInfo.getPhoneBrand();
        String requestId = messageInfo.getRequestId();
        String isStatus = String.valueOf(messageInfo.getPushStatus());
        String isPlayStatus = String.valueOf(messageInfo.getPlayStatus());
        String isScreenStatus = String.valueOf(messageInfo.getScreenStatus());
        String isBackground = String.valueOf(messageInfo.getForegroundStatus());
        String channelId = String.valueOf(messageInfo.getPushChannel());
        String msgType = String.valueOf(messageInfo.getMsgType());
        String orderSn = messageInfo.getOrderSn();

        String data = "{\"app_version\":\"" + appVersion + "\",\"message\":" + message + ",\"phone_model\":\"" + phoneModel
                + "\",\"request_id\":\"" + requestId + "\",\"phone_brand\":\"" + phoneBrand + "\",\"is_sys\":\"" + isSys
                + "\",\"is_status\":\"" + isStatus + "\",\"is_play_status\":\"" + isPlayStatus + "\",\"is_background_status\":\""
                + isBackground + "\",\"is_screen_status\":\"" + isScreenStatus + "\",\"push_channel_id\":\"" + channelId
                + "\",\"msg_type\":\"" + msgType + "\",\"order_sn\":\"" + orderSn + "\"}";
        // Signed over the unsigned body; the signed copy below has to reproduce it character for
        // character before it appends sign.
        String key = Md5Util.buildSign(data);
        data = "{\"app_version\":\"" + appVersion + "\",\"message\":" + message + ",\"phone_model\":\"" + phoneModel + "\",\"request_id\":\"" + requestId
                + "\",\"phone_brand\":\"" + phoneBrand + "\",\"is_sys\":\"" + isSys + "\",\"is_status\":\"" + isStatus + "\",\"is_play_status\":\""
                + isPlayStatus + "\",\"is_background_status\":\"" + isBackground + "\",\"is_screen_status\":\"" + isScreenStatus + "\",\"push_channel_id\":\""
                + channelId + "\",\"msg_type\":\"" + msgType + "\",\"order_sn\":\"" + orderSn + "\",\"sign\":\"" + key + "\"}";
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), data);

        // The server's answer is only logged; this request changes no manager state.
        RetrofitClient.createService(ApiService.class)
                .postWithBody("/app/log/push-two", UserSession.getAccessToken(App.getInstance()), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorSubscriber<ResponseBody>("/app/log/push-two", key) {
                    @Override
                    public void onCompleted() {
                        Log.i("Catch", "sendPushMessageLog onCompleted");
                    }

                    @Override
                    protected void handleError(ApiException e) {
                        Log.i("Catch", "onError: sendPushMessageLog==" + e.getMessage());
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        try {
                            String result = responseBody.string();
                            Log.i("Catch", "sendPushMessageLog: " + result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


}
