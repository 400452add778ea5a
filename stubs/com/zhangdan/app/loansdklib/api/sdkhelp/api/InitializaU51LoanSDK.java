// Stand-in for the U51 loan SDK (com.zhangdan.app.loansdklib): signs a user in with the app id and secret,
// issuing an access token and the loan page URL for it (page address: system property
// u51.page_url, default on this machine), and keeps the location client the app gives it.
package com.zhangdan.app.loansdklib.api.sdkhelp.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zhangdan.app.loansdklib.location.U51LocationClient;

import java.util.UUID;

public class InitializaU51LoanSDK {

    public interface SDKCallback {
        void success(String accessToken, String url);

        void error(int code, String message);
    }

    private static U51LocationClient locationClient;

    public static void initLoanSDK(Context context, U51LocationClient client) {
        locationClient = client;
    }

    public static U51LocationClient getLocationClient() {
        return locationClient;
    }

    /** Answers on the main thread. */
    public static void requestAccessToken(final String appId, final String appSecret, final String userId,
                                          final SDKCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    callback.error(-1, "appId为空");
                    return;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                String url = Uri.parse(System.getProperty("u51.page_url", "http://localhost:8900/u51/loan"))
                        .buildUpon().appendQueryParameter("app_id", appId).appendQueryParameter("user_id", userId)
                        .appendQueryParameter("access_token", token).build().toString();
                callback.success(token, url);
            }
        });
    }
}
