/*
 * Shows a payment QR code for an amount handed in by the caller, then polls the server until that
 * order is paid or the page times out. initData builds a signed pay-by-code request from the
 * "paramStr" and "payType" extras. updateUI draws the returned QR URL, stores order_sn and
 * schedules PollHandler messages. Message 101 drives queryOrderStatus, which re-posts 101 every
 * second until status 1; then notifyPaymentSuccess broadcasts "checkPage" and finishes. Message
 * 102, 35 s later, stops polling and shows a timeout dialog. A "scanMoney" broadcast also ends the
 * page with a "checkPage" broadcast, and onResume/onPause start and stop the poll loop.
 */
package androidnative.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidnative.AppConfig;
import androidnative.network.ApiException;
import androidnative.network.ApiService;
import androidnative.network.ErrorSubscriber;
import androidnative.network.RetrofitClient;
import androidnative.utils.DeviceUtils;
import androidnative.utils.DialogHelper;
import androidnative.utils.LoadingDialog;
import androidnative.utils.Md5Util;
import androidnative.utils.QrCodeUtil;
import androidnative.utils.UserSession;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.ionicframework.lifecirclemerchantfront573168.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class GatherCodeActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView moneyText;
    private ImageView qrCodeImage;
    private ImageView payTypeImage;
    private TextView payTypeText;
    private TextView payTypeHint;

    private static final String TAG = GatherCodeActivity.class.getSimpleName();

    private LoadingDialog loadingDialog = null;
    private ScanReceiver scanReceiver = null;
    /**
     * Created lazily in onResume and then reused, so a resume never replaces it while messages are
     * queued; message 101 runs one status query and 102 ends the page as timed out.
     */
    private PollHandler handler = null;
    /**
     * Cleared only by the 102 timeout message; once false, every later 101 message and
     * queryOrderStatus call returns at once for the rest of this activity's life.
     */
    private boolean isPolling = true;
    /**
     * Null until a successful pay-by-code response; while it is empty, queryOrderStatus just
     * re-posts 101 every second without calling the server.
     */
    private String orderSn = null;
    /**
     * Holds only the latest status query, so onPause can unsubscribe it and its callback cannot
     * re-post 101 after the handler has been cleared.
     */
    private Subscription statusSubscription = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gather_code);
        // Registered before initData so a "scanMoney" broadcast is caught from the start of the
        // page; onDestroy unregisters it.
        registerScanReceiver();
        initData();
    }

    private void registerScanReceiver() {
        scanReceiver = new ScanReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        intentFilter.addAction("scanMoney");
        registerReceiver(scanReceiver, intentFilter);
    }

    private void unregisterScanReceiver() {
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // A null token removes every pending 101 and 102, so no poll or timeout runs against a
            // destroyed activity.
            handler.removeCallbacksAndMessages(null);
        }
        unregisterScanReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler == null) {
            handler = new PollHandler(this);
        }
        // The first poll runs 2 s after each resume; if orderSn is not known yet, queryOrderStatus
        // only re-posts itself one second later.
        handler.sendEmptyMessageDelayed(101, 2 * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the 102 timeout as well as 101; onResume re-posts only 101, so after a pause the
        // timeout returns only if updateUI runs again.
        handler.removeCallbacksAndMessages(null);
        if (statusSubscription != null) {
            statusSubscription.unsubscribe();
        }
    }

    @Override
    protected void initViews() {
        backButton = (ImageView) findViewById(R.id.goback);
        backButton.setOnClickListener(this);
        moneyText = (TextView) findViewById(R.id.money);
        qrCodeImage = (ImageView) findViewById(R.id.qrcode);
        payTypeImage = (ImageView) findViewById(R.id.paytype_image);
        payTypeText = (TextView) findViewById(R.id.paytype_text);
        payTypeHint = (TextView) findViewById(R.id.paytype_hint);
    }

    /**
     * Request pay code.
     */
    @Override
    protected void initData() {
        String service = "/app/app-payment/pay-by-code";
        JSONObject object;
        JSONObject srcObject = null;
        // paramStr is JSON whose "body" field is itself a JSON string, e.g.
        // {"body":"{\"order_price\":\"12.50\",\"remark\":null}"}; only order_price is then copied,
        // because isNull treats a JSON null the same as an absent key.
        String paramStr = getIntent().getStringExtra("paramStr");
        String sign = "";
        String jsonStr = "";
        try {
            object = new JSONObject(paramStr);
            srcObject = new JSONObject(object.getString("body"));
            JSONObject bodyObj = new JSONObject();
            bodyObj.put("pay_type", getIntent().getStringExtra("payType"));
            if (!srcObject.isNull("order_price")) {
                bodyObj.put("order_price", srcObject.get("order_price"));
            }
            if (!srcObject.isNull("additional_price")) {
                bodyObj.put("additional_price", srcObject.get("additional_price"));
            }
            if (!srcObject.isNull("relation_order_sn")) {
                bodyObj.put("relation_order_sn", srcObject.get("relation_order_sn"));
            }
            if (!srcObject.isNull("source")) {
                bodyObj.put("source", srcObject.get("source"));
            }
            if (!srcObject.isNull("remark")) {
                bodyObj.put("remark", srcObject.get("remark"));
            }

            // The sign is computed over the body before "sign" is added and then appended, so it
            // covers exactly pay_type plus the copied fields; swapping these steps would sign a
            // body that already holds a sign.
            String dataSrc = bodyObj.toString();
            sign = Md5Util.buildSign(dataSrc);
            bodyObj.put("sign", sign);

            jsonStr = bodyObj.toString();
            Log.e("sxs", "requestParams=" + bodyObj.toString());
            //设置UI
            moneyText.setText(srcObject.getString("order_price"));
            // Type 1 and type 2 each set their own icon, label and hint; any other number leaves
            // those views as the layout defines them.
            int payType = Integer.parseInt(getIntent().getStringExtra("payType"));
            if (1 == payType) {
                payTypeImage.setImageResource(R.drawable.weixin_pay_icon);
                payTypeText.setText("微信支付");
                payTypeHint.setText("请消费者使用微信【扫一扫】付款");
            } else if (2 == payType) {
                payTypeImage.setImageResource(R.drawable.zhifubao_pay_icon);
                payTypeText.setText("支付宝支付");
                payTypeHint.setText("请消费者使用支付宝【扫一扫】付款");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String signDebug = sign;
        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSON, jsonStr);
        ApiService apiService = RetrofitClient.createService(ApiService.class);
        // doOnSubscribe is followed by subscribeOn(mainThread), so the loading dialog is created
        // and shown on the main thread while the request itself runs on the io scheduler; results
        // come back on the main thread.
        apiService.postWithBody(service, UserSession.getAccessToken(this), body)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog(GatherCodeActivity.this);
                        }
                        loadingDialog.show();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorSubscriber<ResponseBody>(service, signDebug) {

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // Stays null if reading the body throws, and updateUI then shows the
                        // network-error dialog that finishes the page.
                        String str = null;
                        try {
                            str = responseBody.string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        //显示UI
                        updateUI(str);
                        loadingDialog.dismiss();
                    }

                    @Override
                    protected void handleError(ApiException ex) {
                        ex.printStackTrace();
                        loadingDialog.dismiss();
                    }
                });
    }

    @Override
    protected String getPageTag() {
        return TAG;
    }

    /**
     * 更新UI
     *
     * @param response
     */
    private void updateUI(String response) {
        JSONObject jsonObject;
        Log.i("Catch", "updateUI: " + response);
        if (response == null) {
            DialogHelper.getInstance().showSimpleDialog(this, "网络错误", "确定", new DialogHelper.DialogListener() {
                @Override
                public void onLeftClick(int which) {
                    GatherCodeActivity.this.finish();
                }

                @Override
                public void onRightClick(int which) {

                }
            });
            return;
        }
        try {
            jsonObject = new JSONObject(response);
            if (jsonObject.getInt("code") == 200) {
                JSONObject data = jsonObject.getJSONObject("data");
                Bitmap qrBitmap = QrCodeUtil.createQrCode(
                        data.getString("qr_code_url"),
                        DeviceUtils.dpToPx(this, 300.0F),
                        DeviceUtils.dpToPx(this, 300.0F),
                        null);
                qrCodeImage.setImageBitmap(qrBitmap);
                orderSn = jsonObject.getJSONObject("data").getString("order_sn");
                if (!DeviceUtils.isEmpty(orderSn)) {
                    // Removing the pending 101 before re-posting keeps a single poll chain;
                    // otherwise the chain started in onResume and this one would each re-post
                    // themselves and double the queries.
                    handler.removeMessages(101);
                    handler.sendEmptyMessageDelayed(101, 2 * 1000);
                    // The timeout is counted from when the QR code appears: 35 s after this, 102
                    // stops polling.
                    handler.sendEmptyMessageDelayed(102, 35 * 1000);
                }
            } else {
                showErrorDialog(jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goback:
                finish();
                break;
        }
    }

    /**
     * Runs one round of the poll loop; every outcome except success, a non-200 reply or a parse
     * failure re-posts 101 one second later.
     */
    private void queryOrderStatus() {
        if (!isPolling) {
            return;
        }
        if (DeviceUtils.isEmpty(orderSn)) {
            handler.sendEmptyMessageDelayed(101, 1000);
            return;
        }
        String service = "/app/app-payment/get-order-status";
        JSONObject object = new JSONObject();
        try {
            object.putOpt("order_sn", orderSn);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        // Signs {"order_sn":...} and then writes the body by hand with the same field followed by
        // "sign", so the server sees the signed field plus the signature.
        final String signDebug = Md5Util.buildSign(object.toString());
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"order_sn\":\"" + orderSn + "\",");
        builder.append("\"sign\":\"" + signDebug + "\"");
        builder.append("}");
        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSON, builder.toString());
        ApiService apiService = RetrofitClient.createService(ApiService.class);
        statusSubscription = apiService.postWithBody(service, UserSession.getAccessToken(this), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorSubscriber<ResponseBody>(service, signDebug) {

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        try {
                            String s = responseBody.string();
                            if (s == null) {
                                handler.sendEmptyMessageDelayed(101, 1000);
                                return;
                            }
                            JSONObject object = new JSONObject(s);
                            if (200 == object.getInt("code")) {
                                JSONObject innerObj = object.getJSONObject("data");
                                int status = innerObj.getInt("status");
                                // Status 0 and 2 keep polling and 1 ends the page as paid; any
                                // other value re-posts nothing, so the loop stops without a
                                // dialog.
                                switch (status) {
                                    case 0:
                                        handler.sendEmptyMessageDelayed(101, 1000);
                                        break;
                                    case 1:
                                        notifyPaymentSuccess(s);
                                        break;
                                    case 2:
                                        handler.sendEmptyMessageDelayed(101, 1000);
                                        break;
                                }
                            } else {
                                // A non-200 reply stops the loop, because nothing is re-posted,
                                // and shows the message in a dialog that finishes the page.
                                showErrorDialog(object.getString("message"));
                            }
                        } catch (JSONException e) {
                            // A parse failure also stops the loop, since no 101 is re-posted on
                            // this path.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void handleError(ApiException ex) {
                        ex.printStackTrace();
                        // Network or API errors do not end polling; the query is retried one
                        // second later.
                        handler.sendEmptyMessageDelayed(101, 1000);
                    }
                });
    }

    /**
     * The dialog's only button finishes the activity, so every error shown here ends the page.
     */
    private void showErrorDialog(String message) {
        DialogHelper.getInstance().showSimpleDialog(this, message, "确定", new DialogHelper.DialogListener() {
            @Override
            public void onLeftClick(int which) {
                GatherCodeActivity.this.finish();
            }

            @Override
            public void onRightClick(int which) {

            }
        });
    }

    /**
     * 101: 查询订单状态；102: 页面超时
     */
    private static final class PollHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding a finished activity in memory; once
         * it has been collected, handleMessage drops the message.
         */
        private final WeakReference<GatherCodeActivity> activityRef;

        public PollHandler(GatherCodeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GatherCodeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (msg.what == 101) {
                if (activity.isPolling) {
                    activity.queryOrderStatus();
                }
            } else if (msg.what == 102) {
                activity.showErrorDialog("页面已超时，请返回！");
                // Clearing the flag makes any 101 still queued, or re-posted by a query already in
                // flight, do nothing.
                activity.isPolling = false;
            }
        }
    }

    /**
     * Sends the order to holders of BROADCAST_PERMISSION as code "199" with isScan 1 and then
     * closes the page; the response string is only logged, and the broadcast is built from
     * orderSn.
     */
    private synchronized void notifyPaymentSuccess(String string) {
        try {
            Log.i(TAG, "json: " + string);
            Intent checkPageIntent = new Intent("checkPage");
            JSONObject object = new JSONObject();
            object.put("code", "199");
            object.put("order_sn", orderSn);
            object.put("isScan", 1);
            checkPageIntent.putExtra("json", object.toString());
            sendBroadcast(checkPageIntent, AppConfig.BROADCAST_PERMISSION);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same "checkPage" result as a successful payment but without isScan; finish runs
     * even if building the JSON fails.
     */
    class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("scanMoney".equals(intent.getAction())) {
                // 扫描收款
                try {
                    Intent checkPageIntent = new Intent("checkPage");
                    JSONObject object = new JSONObject();
                    object.put("code", "199");
                    object.put("order_sn", orderSn);
                    checkPageIntent.putExtra("json", object.toString());
                    sendBroadcast(checkPageIntent, AppConfig.BROADCAST_PERMISSION);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish();
            }
        }
    }
}
