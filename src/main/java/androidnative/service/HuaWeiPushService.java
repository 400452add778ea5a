/*
 * Connects to Huawei Mobile Services with the push API and requests a push token once connected.
 * Each getInstance call builds and connects a new client, stores it in the static apiClient field
 * so the connection callback can use it, and returns a new service object. Init events come from
 * the callbacks: "success" on connect and "fail" on connection failure. The token result is only
 * logged here, and HuaWeiPushReceiver.onToken is where a received token is broadcast.
 */
package androidnative.service;

import android.content.Context;
import android.util.Log;

import androidnative.bean.IPushChannel;
import androidnative.utils.EventStats;
import androidnative.utils.push.PushChannel;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;

/**
 * 华为推送服务
 */
public class HuaWeiPushService implements PushService {

    private static final String TAG = HuaWeiPushService.class.getSimpleName();

    private static HuaweiApiClient apiClient;
    private static IPushChannel channel = new IPushChannel() {
        @Override
        public String getPushName() {
            return PushChannel.HUAWEI.name().toLowerCase();
        }
    };

    public static PushService getInstance(Context context) {
        apiClient = new HuaweiApiClient.Builder(context)
                .addApi(HuaweiPush.PUSH_API)
                .addConnectionCallbacks(new HuaweiApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected() {
                        Log.i(TAG, "onConnected");
                        EventStats.sendPushInitEvent(channel.getPushName(), "success");
                        // The token is requested only inside onConnected, so the request always
                        // uses a client that has reported a connection.
                        PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(apiClient);
                        tokenResult.setResultCallback(new ResultCallback<TokenResult>() {
                            @Override
                            public void onResult(TokenResult tokenResult) {
                                Log.i(TAG, "result: " + tokenResult.toString());
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int errorCode) {
                        // A suspension is only logged and reports no init event.
                        Log.i(TAG, "onConnectionSuspended: " + errorCode);
                    }
                })
                .addOnConnectionFailedListener(new HuaweiApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        EventStats.sendPushInitEvent(channel.getPushName(), "fail");
                        Log.i(TAG, "onConnectionFailed: " + result.getErrorCode());
                    }
                })
                .build();

        // The service object is returned right after connect is called, without waiting for either
        // callback. Success or failure is reported only through those callbacks.
        apiClient.connect();
        Log.d(TAG, "initializing huawei push....");
        return new HuaWeiPushService();
    }


}
