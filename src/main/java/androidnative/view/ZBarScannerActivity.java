/*
 * Shows a camera scanning screen and returns a scanned code to the calling activity through
 * setResult. Options arrive as a JSON string extra, which onCreate parses. Once the views are
 * found, initData picks the title and hint layout from the separate "from" extra. CameraPreview
 * delivers decoded text to onPreviewData. When type is 2, that text is posted to the decode
 * endpoint and the server's code_name is returned; otherwise the text is returned as is. The
 * processing flag is shared by onPreviewData, the request callbacks and the error dialogs, so only
 * one server lookup is in flight at a time.
 */
package androidnative.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidnative.AppConfig;
import androidnative.bean.CameraConfig;
import androidnative.network.ApiException;
import androidnative.network.ApiService;
import androidnative.network.ErrorSubscriber;
import androidnative.network.RetrofitClient;
import androidnative.utils.DeviceUtils;
import androidnative.utils.DialogHelper;
import androidnative.utils.LoadingDialog;
import androidnative.utils.Md5Util;
import androidnative.utils.UserSession;
import androidnative.widget.CameraPreview;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.ionicframework.lifecirclemerchantfront573168.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class ZBarScannerActivity extends BaseActivity implements View.OnClickListener, CameraPreview.CameraDataListener {

    private static final String TAG = ZBarScannerActivity.class.getSimpleName();
    private View rootView;
    private TextView titleView;
    private ImageView backButton;
    private ImageView lightButton;
    private ImageView scannerImage;
    private TextView hintText1, hintText2;
    private View hintLayout;
    private View qrcodeButton;
    private TextView zfbButton;
    private TextView wxButton;

    private CameraPreview cameraPreview;
    /**
     * Created on the first server lookup and reused for later ones; both handleError and onNext
     * dismiss it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Raw JSON options from the launching intent, kept so the two buttons can forward it unchanged
     * to GatherCodeActivity; null when the extra is absent.
     */
    private String paramStr;
    /**
     * While true, onPreviewData ignores new scans. Confirming the error dialog sets it back to
     * false.
     */
    private boolean processing = false;
    /**
     * Read from the "type" key; optInt gives 0 when the key is missing, and showCollectionView
     * also hides the buttons for 0.
     */
    private int type;       // 2 绑定二维码视图
    private int payType;    // 为3时隐藏支付宝、微信按钮
    /**
     * optString yields an empty string for a missing key, and CameraPreview treats anything but
     * "front" as the back camera; for flashMode, it treats anything but "on" or "off" as auto.
     */
    private String cameraMode;  //前摄像头“front”，否则后摄像头
    private String flashMode;  //闪光模式：”on”、”off”，其他为”auto”
    /**
     * Taken from its own intent extra, not from paramStr, and 1 when absent; values without a case
     * in initData leave the layout as inflated.
     */
    private int from;       //0、1、2 收款 6 收款提示 7 引导绑卡 8 专用账户

    static {
        // Runs once, when the class is first initialized; UnsatisfiedLinkError is caught so class
        // loading goes on when the library is absent.
        try {
            System.loadLibrary("iconv");
        } catch (UnsatisfiedLinkError e) {
            // No native iconv on this host; the ZBar stand-in decodes in Java.
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // parseParams runs first, so the option fields already hold their values when the layout
        // is set.
        parseParams();
        setContentView(R.layout.activity_zbar_scanner);
    }

    private void parseParams() {
        Intent intent = getIntent();
        paramStr = intent.getStringExtra("paramStr");
        from = intent.getIntExtra("from", 1);
        if (paramStr != null) {
            try {
                // If the string is not valid JSON, the constructor throws and the error is only
                // printed; every option then stays at its default (0 or null). The opt calls
                // themselves never throw on missing keys.
                JSONObject json = new JSONObject(paramStr);
                type = json.optInt("type");
                payType = json.optInt("payType");
                cameraMode = json.optString("camera");
                flashMode = json.optString("flash");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initViews() {
        rootView = findViewById(R.id.mRootView);
        titleView = (TextView) findViewById(R.id.title);

        cameraPreview = (CameraPreview) findViewById(R.id.camera_preview);
        // The activity receives decoded text and camera failures through the CameraDataListener
        // callbacks below.
        cameraPreview.setCameraDataListener(this);

        // startCamera reads this config when the camera opens, so it has to be set before
        // resumeScanning first runs.
        CameraConfig cameraConfig = new CameraConfig();
        cameraConfig.setCameraMode(cameraMode);
        cameraConfig.setFlashMode(flashMode);
        cameraPreview.setCameraConfig(cameraConfig);

        backButton = (ImageView) findViewById(R.id.goback);
        backButton.setOnClickListener(this);
        lightButton = (ImageView) findViewById(R.id.light);
        lightButton.setOnClickListener(this);
        scannerImage = (ImageView) findViewById(R.id.scanner_image);
        // Slides the scan line from 300 dp above its place down to it in 2000 ms, then jumps back
        // and repeats without end.
        TranslateAnimation animation = new TranslateAnimation(0f, 0f, DeviceUtils.dpToPx(this, -300f), 0f);
        animation.setDuration(2000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        scannerImage.startAnimation(animation);
        hintText1 = (TextView) findViewById(R.id.text_hint_1);
        hintText2 = (TextView) findViewById(R.id.text_hint_2);
        hintLayout = findViewById(R.id.hint_layout);
        qrcodeButton = findViewById(R.id.qrcode_btn);
        zfbButton = (TextView) findViewById(R.id.qrcode_zfb);
        zfbButton.setOnClickListener(this);
        wxButton = (TextView) findViewById(R.id.qrcode_wx);
        wxButton.setOnClickListener(this);

        rootView.requestLayout();
        rootView.invalidate();

        // Called last, after every view field is assigned, because each show method writes to
        // those views.
        initData();
    }

    @Override
    protected void initData() {
        // Values 0, 1 and 2 share the collection view; 3, 4, 5 and any other value match no case
        // and change nothing.
        switch (from) {
            case 0:
            case 1:
            case 2:
                showCollectionView();
                break;
            case 6:
                showCollectionTip();
                break;
            case 7:
                showBindCardView();
                break;
            case 8:
                showSpecialAccountView();
                break;
        }
    }

    /**
     * 收款视图
     */
    private void showCollectionView() {
        hintLayout.setVisibility(View.INVISIBLE);
        if (type == 2)
            titleView.setText(R.string.binding_qr_code);
        else
            titleView.setText(R.string.collection_money);
        // The buttons are hidden when payType is 3, or type is 2 or 0; for example, type 1 with
        // payType 1 shows them. A paramStr without a "type" key reads as 0 and so hides them.
        if (payType == 3 || type == 2 || type == 0)
            qrcodeButton.setVisibility(View.INVISIBLE);
        else
            qrcodeButton.setVisibility(View.VISIBLE);
    }

    /**
     * 引导绑卡视图
     */
    private void showBindCardView() {
        hintLayout.setVisibility(View.INVISIBLE);
        titleView.setText(R.string.bing_card_title);
        hintText1.setVisibility(View.VISIBLE);
        hintText1.setText(R.string.bing_card_tip_1);
    }

    /**
     * 收款提示视图
     */
    private void showCollectionTip() {
        // Unlike the other views, this one keeps hintLayout visible, puts the tip in the first
        // text line and hides the second.
        titleView.setText(R.string.collection_money);
        qrcodeButton.setVisibility(View.INVISIBLE);
        hintText1.setVisibility(View.VISIBLE);
        hintText1.setText(R.string.bing_card_tip_3);
        hintText2.setVisibility(View.INVISIBLE);
    }

    /**
     * 专用账户视图
     */
    private void showSpecialAccountView() {
        hintLayout.setVisibility(View.INVISIBLE);
        titleView.setText(R.string.special_account_title);
        hintText1.setVisibility(View.VISIBLE);
        hintText1.setText(R.string.special_account_tip_1);
    }

    @Override
    protected String getPageTag() {
        return TAG;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回键
            case R.id.goback:
                finish();
                break;

            // 开灯键
            case R.id.light:
                cameraPreview.toggleFlash();
                break;

            // 支付宝
            case R.id.qrcode_zfb:
                // paramStr is forwarded with payType "2". The scanner then finishes without
                // calling setResult, so the caller receives RESULT_CANCELED.
                Intent zfbIntent = new Intent(this, GatherCodeActivity.class);
                zfbIntent.putExtra("paramStr", paramStr);
                zfbIntent.putExtra("payType", "2");
                startActivity(zfbIntent);
                finish();
                break;

            // 微信
            case R.id.qrcode_wx:
                // Same as the branch above, but with payType "1".
                Intent wxIntent = new Intent(this, GatherCodeActivity.class);
                wxIntent.putExtra("paramStr", paramStr);
                wxIntent.putExtra("payType", "1");
                startActivity(wxIntent);
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the camera now; frame decoding starts only after CameraPreview's default delay.
        cameraPreview.resumeScanning();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground, so each onResume opens
        // it again.
        cameraPreview.stopScanning();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the native scanner and any pending preview messages; the camera itself was already
        // released in onPause.
        cameraPreview.destroy();
    }

    @Override
    public void onBackPressed() {
        // Marks an explicit back press as cancelled before the activity finishes.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    // 提交二维码内容到后台解析
    private void submitEncryptedLink(String encryptedLink) {
        // Set before the request, so frames decoded while it runs are dropped in onPreviewData.
        processing = true;
        // The sign is computed over a one-key JSON text holding only the link. The posted body
        // then carries that sign together with the same link, so both strings must embed the link
        // identically.
        String sign = Md5Util.buildSign("{\"encrypted_link\":\"" + encryptedLink + "\"}");
        String bodyStr = "{\"sign\":\"" + sign + "\",\"encrypted_link\":\"" + encryptedLink + "\"}";
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyStr);

        // The first subscribeOn puts the HTTP call on the io scheduler. The later
        // subscribeOn(mainThread) follows doOnSubscribe, so in RxJava 1 the loading dialog is
        // shown on the main thread. observeOn delivers the results on the main thread as well.
        RetrofitClient.createService(ApiService.class)
                .postWithBody(AppConfig.QR_CODE_DECODE_URL, UserSession.getAccessToken(this), body)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        if (loadingDialog == null)
                            loadingDialog = new LoadingDialog(ZBarScannerActivity.this);
                        loadingDialog.show();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorSubscriber<ResponseBody>(AppConfig.QR_CODE_DECODE_URL, sign) {
                    @Override
                    protected void handleError(ApiException e) {
                        Log.e("chx", "onError: ");
                        // loadingDialog is assigned in doOnSubscribe, which runs before any error
                        // can arrive, so it is not null here.
                        loadingDialog.dismiss();
                        // As for a server error: the message is shown and scanning resumes once the
                        // user confirms.
                        DialogHelper.getInstance().showSimpleDialog(ZBarScannerActivity.this, e.getDisplayMessage(), "确定", new DialogHelper.DialogListener() {
                            @Override
                            public void onLeftClick(int which) {
                                processing = false;
                            }

                            @Override
                            public void onRightClick(int which) { }
                        });
                    }

                    @Override
                    public void onNext(ResponseBody value) {
                        try {
                            // A body {"code":200,"data":{"code_name":"A1"}} returns "A1" as
                            // qrValue with RESULT_OK. A missing data or code_name key throws
                            // JSONException and lands in the catch below.
                            String jsonStr = value.string();
                            JSONObject json = new JSONObject(jsonStr);
                            if (200 == json.getInt("code")) {
                                JSONObject jsonData = json.getJSONObject("data");
                                String qrValue = jsonData.getString("code_name");
                                Intent intent = new Intent();
                                intent.putExtra("qrValue", qrValue);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // Any other code shows the server's message; processing is cleared
                                // only when the user confirms.
                                String message = json.optString("message");
                                DialogHelper.getInstance().showSimpleDialog(ZBarScannerActivity.this, message, "确定", new DialogHelper.DialogListener() {
                                    @Override
                                    public void onLeftClick(int which) {
                                        processing = false;
                                    }

                                    @Override
                                    public void onRightClick(int which) { }
                                });
                            }
                        } catch (IOException e) {
                            // On a read or parse failure, no dialog is shown and processing stays
                            // true, so later scans are not acted on.
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after both branches and after a caught exception, so the dialog is
                        // dismissed once any response arrives.
                        loadingDialog.dismiss();
                    }
                });
    }

    @Override
    public void onPreviewData(String qrValue) {
        Log.i(TAG, "onPreviewData: " + qrValue);
        // Empty results, and results that arrive while a lookup is pending, are dropped.
        if (!DeviceUtils.isEmpty(qrValue) && processing == false) {
            // With type 2, the scanned text goes to the server and the returned value comes from
            // its response; any other type returns the raw text at once.
            if (type == 2)
                submitEncryptedLink(qrValue);
            else {
                Intent intent = new Intent();
                intent.putExtra("qrValue", qrValue);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onPreviewError(String msg) {
        Log.i(TAG, "onPreviewError: " + msg);
        // Result code 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
        // tell a camera failure from a user cancel.
        setResult(2);
        finish();
    }
}
