/*
 * Base RxJava subscriber that turns a request failure into an ApiException with a code and
 * user-facing text, then hands it to the subclass. onError unwraps the cause chain and sorts the
 * exception into HTTP, parsing or other failures. HTTP failures also trigger a diagnostic log,
 * sent from a new background thread and tagged with the URL and sign given to the constructor.
 */
package androidnative.network;

import android.annotation.TargetApi;
import android.text.TextUtils;

import androidnative.App;
import androidnative.utils.DeviceUtils;
import androidnative.utils.LogReporter;
import androidnative.utils.NetworkUtils;
import androidnative.utils.PhoneUtil;
import androidnative.utils.UserSession;

import com.google.gson.JsonParseException;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

import retrofit2.adapter.rxjava.HttpException;
import rx.Subscriber;

/**
 * 错误异常处理器
 *
 */
public abstract class ErrorSubscriber<T> extends Subscriber<T> {


    private String requestUrl;
    private String requestSign;

    protected ErrorSubscriber(String url, String sign) {
    	this.requestSign = sign;
    	this.requestUrl = url;
    }

    /**
     * 请求完成
     */
    @Override
    public void onCompleted() {

    }
    /**
     * 处理各种异常
     * @param e 异常
     */
    @Override
    public void onError(Throwable e) {
        // Walks to the deepest cause with e one step behind: for A caused by B caused by C, e ends
        // as B, and B is the one classified. An exception with no cause is classified as itself.
        Throwable throwable = e;
        //获取最根源异常的外层异常
        while (throwable.getCause() != null) {
            e = throwable;
            throwable = throwable.getCause();
        }
        ApiException ex;
        if (e instanceof HttpException) {
            //HTTP错误
            HttpException httpException = (HttpException) e;
            ex = new ApiException(e, httpException.code());
            // 401 and 403 go only to onUnauthorized, whose default does nothing. They get no
            // display message and skip handleError, so getDisplayMessage stays null for them.
            switch (httpException.code()) {
                case HttpsURLConnection.HTTP_UNAUTHORIZED:
                case HttpsURLConnection.HTTP_FORBIDDEN:
                	onUnauthorized(ex);
                	break;
                default:
                	ex.setDisplayMessage(networkErrorMsg);
                	handleError(ex);
                    break;
            }
            // Runs for every HTTP status, 401 and 403 included, and pings a fixed host.
            // ex.getMessage() is the wrapped cause's toString, because ApiException passes the
            // cause to the Exception constructor.
            reportRequestFailure("www.baidu.com", ex.getMessage());
        } else if (e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof ParseException) {
            //解析错误
            ex = new ApiException(e, ApiException.PARSE_ERROR);
            // Parse failures, like unknown ones below, reach handleError only; no remote report is
            // sent for them.
            ex.setDisplayMessage(parseErrorMsg);
            handleError(ex);
        } else {
            //未知错误
            ex = new ApiException(e, ApiException.UNKNOWN);
            ex.setDisplayMessage(unknownErrorMsg);
            handleError(ex);
        }

    }

    protected void onUnauthorized(ApiException ex) {
    }

    protected abstract void handleError(ApiException ex);

    /**
     * These are instance fields, so they are set at construction and ready before onError can run,
     * even though they appear after the methods.
     */
    private final String networkErrorMsg = "网络连接错误";
    private final String parseErrorMsg = "数据解析异常";
    private final String unknownErrorMsg = "未知错误";

    /**
     * Each call starts its own thread, so the ping and the device lookups stay off the caller's
     * thread. The map collects the ping result, the device IMEI, the network type name, the shop
     * name and id, the error text (or a placeholder when empty), and the request sign and URL;
     * then LogReporter sends it.
     */
    public void reportRequestFailure(String address, final String errorMsg) {
    	new Thread(new Runnable() {

			@Override
			@TargetApi(24)
			public void run() {
				Map<String, String> customValues = new HashMap<String, String>();
				// 是否能ping通该地址
			    boolean isPing = DeviceUtils.ping(address);
			    customValues.put("ping_address", address);
			    customValues.put("ping_success", String.valueOf(isPing));
			    customValues.put("is_pos", String.valueOf(false));
			    // 设备 imei
			    String deviceImei = PhoneUtil.getImei(App.getInstance());
			    customValues.put("device_imei", deviceImei);
			    // 网络状态
			    int networkType = NetworkUtils.getNetworkType(App.getInstance().getApplicationContext());
			    String networkTypeString = NetworkUtils.getNetworkTypeName(networkType);
			    customValues.put("network_state", networkTypeString);
			    // 代理商名称和 id
			    // 代理商 名称
			    String accessUserName = UserSession.getAccessUserName(App.getInstance());
			    // 代理商 id
			    String accessShopId = UserSession.getAccessShopId(App.getInstance());
			    customValues.put("shop_name", accessUserName);
			    customValues.put("shop_id", accessShopId);
			    // 请求失败信息
			    customValues.put("request_error", TextUtils.isEmpty(errorMsg) ? "unKnow error" : errorMsg);
			    // 请求标签和 url
			    customValues.put("request_sign", requestSign);
			    customValues.put("request_url", requestUrl);
				LogReporter.getInstance().sendLog(customValues);
			}
    		
    	}).start();
    }

}
