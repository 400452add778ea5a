/*
 * Hosts the loan web page in a BridgeWebView and implements the native side of its JavaScript
 * bridge. onCreate registers a connectivity receiver and sets the layout, which binds the views
 * through BaseActivity. initData then loads the page with the loan token and uid and registers the
 * bridge handlers. Answers go back through callHandler. photoFromApp carries a compressed photo,
 * payFinish and taobaoBack are sent on the next onResume when their pending flags are set, and
 * ipBack is sent when IPService posts an address to ipHandler. Login and password actions end the
 * screen with a result for the caller.
 */
package androidnative.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;

import androidnative.AppConfig;
import androidnative.bean.QiYuDataInfo;
import androidnative.listener.ResultListener;
import androidnative.network.ApiException;
import androidnative.network.ApiService;
import androidnative.network.ErrorSubscriber;
import androidnative.network.RetrofitClient;
import androidnative.utils.DeviceUtils;
import androidnative.utils.Md5Util;
import androidnative.utils.PermissionUtil;
import androidnative.utils.PhotoPicker;
import androidnative.utils.ToastUtil;
import androidnative.utils.UserSession;
import androidnative.utils.WeakHandler;
import androidnative.utils.cache.BitmapCompressor;
import androidnative.utils.cache.CompressOptions;
import androidnative.utils.cache.ImageCompressor;
import androidnative.utils.jsbridge.BridgeHandler;
import androidnative.utils.jsbridge.BridgeWebView;
import androidnative.utils.jsbridge.CallBackFunction;
import androidnative.utils.jsbridge.DefaultHandler;

import okhttp3.ResponseBody;

import com.aliyun.sls.android.sdk.utils.IPService;
import com.ionicframework.lifecirclemerchantfront573168.R;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FubeiLoanActivity extends BaseActivity implements ResultListener, WeakHandler.MessageCallback {

    private static final String TAG = FubeiLoanActivity.class.getSimpleName();

    /**
     * The first %s takes the loan token and the second the user id; the version query value is
     * fixed at 434.
     */
    private static final String LOAN_PAGE_URL = AppConfig.LOAN_BASE_URL + "/#/?token=%s&id=%s&version=434";

    private BridgeWebView webView;
    private PhotoPicker photoPicker;

    /**
     * Set by the takePhoto handler and echoed as "type" with the photo, so the page can tell which
     * request the image answers; defaults to 0.
     */
    private int photoType = 0;
    /**
     * Set when the page leaves for an outside flow; onResume reports it and clears it.
     */
    private boolean taobaoActionPending = false;
    /**
     * Set once a WeChat pay URL is handled; the next onResume sends payFinish and clears it.
     */
    private boolean payPending = false;

    private NetWorkStateReceiver networkReceiver;
    /**
     * The last address from IPService; it stays null until the first answer, and notifyIpBack
     * sends it as "".
     */
    private String ipAddress = null;

    /**
     * Passes this activity as the callback, so IPService results come back through onMessage on
     * the handler's thread.
     */
    private WeakHandler ipHandler = new WeakHandler(this);

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case IPService.HANDLER_MESSAGE_GETIP_CODE:
                // API 回调
                Log.i(TAG, "Callback: " + msg.obj);
                // The address is stored before the page is told, so notifyIpBack always sends the
                // newest value.
                ipAddress = (String) msg.obj;
                notifyIpBack();
            default:
                break;
        }
    }

    @Override
    protected String getPageTag() {
        return TAG;
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until onDestroy removes the receiver, every connectivity change with a connected network
        // starts an IP lookup.
        registerNetworkReceiver();
        // setContentView calls initViews through BaseActivity, so webView and photoPicker exist
        // before initData uses them.
        setContentView(R.layout.activity_fubei_loan);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate, but both flags are still false then, so nothing is
        // sent until the user returns from WeChat or Taobao.
        notifyPayFinish();
        notifyTaobaoBack();
    }

    @Override
    protected void initViews() {
        webView = (BridgeWebView) findViewById(R.id.html5_webview);
        webView.setDefaultHandler(new DefaultHandler());
        // This activity is both the host and the ResultListener, so a captured photo path comes
        // back through onResult.
        photoPicker = new PhotoPicker(this, this);
    }

    @Override
    protected void initData() {
        String accessUid = UserSession.getAccessUid(this);
        String accessLoanToken = UserSession.getAccessLoanToken(this);
        // For example, token "abc" and uid "12" give LOAN_BASE_URL +
        // "/#/?token=abc&id=12&version=434".
        String url = String.format(LOAN_PAGE_URL, accessLoanToken, accessUid);
        webView.loadUrl(url);
        webView.registerHandler("close", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction callback) {
                Log.i(TAG, "close: " + data);
                finish();
            }
        });
        webView.registerHandler("takePhoto", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction callback) {
                Log.i(TAG, "takePhoto: " + data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // A missing "type" becomes 0, and that value is echoed back with the photo.
                    photoType = jsonObject.optInt("type");
                    photoPicker.takePhoto();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        webView.registerHandler("getQYServer", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction callback) {
                Log.i(TAG, "getQYServer: " + data);
                loadQiyuInfoAndOpenService();
            }
        });
        webView.registerHandler("sendMsg", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction callback) {
                Log.i(TAG, "sendMsg: " + data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String phone = jsonObject.optString("phone");
                    String message = jsonObject.optString("message");
                    // requestSendSms asks for permission and then opens the SMS composer with the
                    // text filled in; the user still sends it.
                    requestSendSms(phone, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        webView.registerHandler("callPhone", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction callback) {
                Log.i(TAG, "callPhone: " + data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String phone = jsonObject.optString("phone");
                    requestCall(phone);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        webView.registerHandler("weixinUrl", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction callback) {
                Log.i(TAG, "weixinUrl: " + data);
                // Without a supported WeChat install, only a toast is shown and payPending stays
                // unchanged.
                if(!isWeixinInstalled()){
                    ToastUtil.show("请安装微信");
                } else {
                    try {
                        // Set before parsing, so even malformed data still makes the next onResume
                        // send payFinish.
                        payPending = true;
                        JSONObject jsonObject = new JSONObject(data);
                        String url = jsonObject.optString("url");
                        if (url.contains("url=")) {
                            url = url.substring(url.lastIndexOf("url=") + "url=".length());
                        }
                        Map<String, String> referer = new HashMap<>();
                        // The pay page is loaded inside this WebView with the loan site as
                        // Referer.
                        referer.put("Referer", AppConfig.LOAN_BASE_URL);
                        webView.loadUrl(url, referer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        webView.registerHandler("modifyPass", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction callback) {
                Log.i(TAG, "modifyPass: " + data);
                Intent intent = new Intent();
                // The caller reads "loan_action" from the result intent to decide what to do after
                // this screen closes.
                intent.putExtra("loan_action", "modifyPass");
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        webView.registerHandler("loginAction", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction callback) {
                Log.i(TAG, "loginAction: " + data);
                Intent intent = new Intent();
                intent.putExtra("loan_action", "loginAction");
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        webView.registerHandler("taobaoAction", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction callback) {
                Log.i(TAG, "taobaoAction: " + data);
                // Only sets the flag; the page hears taobaoBack on the next onResume.
                taobaoActionPending = true;
            }
        });
        webView.registerHandler("callIp", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction callback) {
                Log.i(TAG, "callIp: " + data);
                fetchIpInfo();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and closes the screen only when there is none left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to photoPicker, whatever its request code.
        photoPicker.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onResult(String path) {
        Log.i(TAG, "onTakePath: " + path);
        // Passes max size 200 * 1024 = 204800, does not keep the aspect ratio, and uses quality
        // 100.
        CompressOptions compressOptions = new CompressOptions(this)
                .setMaxSize(200 * 1024)
                .setKeepRatio(false)
                .setQuality(100);
        ImageCompressor compressor = new ImageCompressor(this);
        compressor.setOptions(compressOptions);
        File compressFile = compressor.compress(path);
        // If compression yields no file, nothing is sent and the page gets no photo answer.
        if (compressFile != null && compressFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(compressFile.getAbsolutePath());
            String photo = BitmapCompressor.encodeToBase64(bitmap);
            sendPhotoToWeb(photo);
        }
    }

    private void sendPhotoToWeb(String photo) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", photoType);
            // The base64 text is wrapped as a data URI with a png media type, together with the
            // type the page asked for.
            jsonObject.put("img", "data:image/png;base64," + photo);
            webView.callHandler("photoFromApp", jsonObject.toString(), new CallBackFunction() {
                @Override
                public void onCallBack(final String data) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadQiyuInfoAndOpenService() {
        String accessToken = UserSession.getAccessToken(this);
        ApiService service = RetrofitClient.createService(ApiService.class);
        // The request is signed and made on the io scheduler, and results are observed on the main
        // thread so dialogs and activities can be opened from them.
        service.postWithBody("/app/index/qiyu-info", accessToken, Md5Util.createSignedBody())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorSubscriber<ResponseBody>("/app/index/qiyu-info", Md5Util.buildSign("")) {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        Log.i("Catch", "onCompleted");
                    }

                    @Override
                    protected void handleError(ApiException e) {
                        e.printStackTrace();
                        // As for a refusal: the service opens without the user's details.
                        openQiyuService(FubeiLoanActivity.this, "http://www.merchant.example/", "商户APP", null);
                    }

                    @Override
                    public void onNext(ResponseBody body) {
                        try {
                            JSONObject jsonObject = new JSONObject(body.string());
                            int code = jsonObject.getInt("code");
                            // User info is set only for code 200; any other code still opens the
                            // service with whatever user info was set earlier.
                            if (code == 200) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                QiYuDataInfo info = new QiYuDataInfo();
                                info.setId(data.optString("id"));
                                info.setName(data.optString("username"));
                                info.setMobile(data.optString("contact"));
                                info.setCompany(data.optString("company"));
                                info.setCompanyName(data.optString("companyname"));
                                YSFUserInfo userInfo = new YSFUserInfo();
                                userInfo.userId = info.getId();
                                userInfo.data = info.getYSFUserData();
                                Unicorn.setUserInfo(userInfo);
                            }
                            // If reading or parsing the body throws, this line is skipped and the
                            // service never opens.
                            openQiyuService(FubeiLoanActivity.this, "http://www.merchant.example/", "商户APP", null);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public void openQiyuService(Context context, String sourceUrl, String title, ProductDetail productDetail) {
        // If the service is unavailable, only a dialog is shown. When a network is connected, it
        // reports the AppKey binding failure; otherwise it asks the user to retry.
        if (!Unicorn.isServiceAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (DeviceUtils.isNetworkConnected(context)) {
                builder.setMessage("未成功绑定 AppKey 无法联系客服");
                builder.setNegativeButton("取消", null);
            } else {
                builder.setMessage("网络状况不佳，请重试。");
                builder.setPositiveButton("确定", null);
            }
            builder.show();
            return;
        }

        ConsultSource source = new ConsultSource(sourceUrl, title, null);
        source.productDetail = productDetail;

        Unicorn.openServiceActivity(context, "商户在线", source);
    }

    private void requestCall(final String phone) {
        // dialPhone runs only from onGranted.
        PermissionUtil.requestPermissions(this, 3, PermissionUtil.CALL_PHONE_PERMISSIONS,
                new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        dialPhone(phone);
                    }
                });
    }

    @SuppressLint("MissingPermission")
    private void dialPhone(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phone);
        intent.setData(data);
        startActivity(intent);
    }

    private void requestSendSms(final String phone, final String message) {
        PermissionUtil.requestPermissions(this, 4, PermissionUtil.SEND_SMS_PERMISSIONS,
                new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        sendSms(phone, message);
                    }
                });
    }

    private void sendSms(String phone, String message) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        Uri data = Uri.parse("smsto:" + phone);
        sendIntent.setData(data);
        // "sms_body" fills in the message text in the composer.
        sendIntent.putExtra("sms_body", message);
        startActivity(sendIntent);
    }

    private void notifyPayFinish() {
        if (payPending) {
            // Cleared before the call, so a later resume does not report the same payment again.
            payPending = false;
            webView.callHandler("payFinish", "", new CallBackFunction() {
                @Override
                public void onCallBack(final String data) {

                }
            });
        }
    }

    private void notifyTaobaoBack() {
        if (taobaoActionPending) {
            taobaoActionPending = false;
            webView.callHandler("taobaoBack", "", new CallBackFunction() {
                @Override
                public void onCallBack(String data) {

                }
            });
        }
    }

    private void notifyIpBack() {
        // Sent on every IPService answer, not only after a callIp request.
        webView.callHandler("ipBack", ipAddress == null ? "" : ipAddress, new CallBackFunction() {
            @Override
            public void onCallBack(final String data) {

            }
        });
    }

    private boolean isWeixinInstalled() {
        // A fresh API object is created and registered on each check; both an installed WeChat and
        // a supported API level are required.
        IWXAPI wxapi = WXAPIFactory.createWXAPI(this, null);
        wxapi.registerApp("YOUR_WECHAT_APP_ID");
        boolean installed = wxapi.isWXAppInstalled() && wxapi.isWXAppSupportAPI();
        Log.i(TAG, "isWxAppInstalledAndSupported: " + installed);
        return installed;
    }

    private void registerNetworkReceiver() {
        networkReceiver = new NetWorkStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    private void unregisterNetworkReceiver() {
        // The null check allows this to be called even if registration never ran.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    private void fetchIpInfo() {
        Log.i(TAG, "getIpInfo@@@");
        String url = AppConfig.IP_LOOKUP_URL;
        // Asynchronous; the answer arrives later in onMessage as HANDLER_MESSAGE_GETIP_CODE.
        IPService.getInstance().asyncGetIp(url, ipHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is removed first so no further lookups start, then the WebView's cache and
        // form data are cleared before it is destroyed.
        unregisterNetworkReceiver();
        webView.clearCache(true);
        webView.clearFormData();
        webView.destroy();
    }

    public class NetWorkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with an empty action are ignored.
            if (!DeviceUtils.isEmpty(intent.getAction())) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Below Lollipop, only the Wi-Fi and mobile connection types are checked; newer
                // systems walk every network instead.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // 获取移动数据连接的信息
                    NetworkInfo dataNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if ((wifiNetworkInfo != null && wifiNetworkInfo.isConnected())
                            || (dataNetworkInfo != null && dataNetworkInfo.isConnected())) {
                        fetchIpInfo();
                    }
                } else {
                    Network[] allNetworks = manager.getAllNetworks();
                    for(int i = 0; i < allNetworks.length; i++){
                        NetworkInfo info = manager.getNetworkInfo(allNetworks[i]);
                        if(info != null && info.isConnected()){
                            // Runs once per connected network, so with Wi-Fi and mobile both up
                            // one broadcast starts two lookups and the page gets two ipBack calls.
                            fetchIpInfo();
                        }
                    }
                }
            }
        }
    }
}
