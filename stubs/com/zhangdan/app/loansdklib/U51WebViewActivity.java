// Stand-in for the U51 loan SDK (com.zhangdan.app.loansdklib): the loan page screen (needs a manifest entry).
// Loads the "url" extra; with "append_common_params" it also asks the SDK's location client for
// a fix and loads the page again with province, city, longitude and latitude appended.
package com.zhangdan.app.loansdklib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.zhangdan.app.loansdklib.api.sdkhelp.api.InitializaU51LoanSDK;
import com.zhangdan.app.loansdklib.location.U51LocationClient;
import com.zhangdan.app.loansdklib.location.U51LocationData;
import com.zhangdan.app.loansdklib.location.U51LocationResultListener;

public class U51WebViewActivity extends Activity {

    private WebView webView;
    private U51LocationClient locationClient;
    // held here: the app's location adapter keeps listeners only weakly
    private U51LocationResultListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        final String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
        locationClient = InitializaU51LoanSDK.getLocationClient();
        if (getIntent().getBooleanExtra("append_common_params", false) && locationClient != null) {
            locationListener = new U51LocationResultListener() {
                @Override
                public void onReceiveLocation(U51LocationData data) {
                    Uri.Builder builder = Uri.parse(url).buildUpon();
                    if (data.getProvince() != null) {
                        builder.appendQueryParameter("province", data.getProvince());
                    }
                    if (data.getCity() != null) {
                        builder.appendQueryParameter("city", data.getCity());
                    }
                    builder.appendQueryParameter("longitude", String.valueOf(data.getLongitude()))
                            .appendQueryParameter("latitude", String.valueOf(data.getLatitude()));
                    webView.loadUrl(builder.build().toString());
                    locationClient.stop();
                }
            };
            locationClient.registerLocationListener(locationListener);
            locationClient.start();
        }
    }

    @Override
    protected void onDestroy() {
        if (locationClient != null) {
            locationClient.stop();
        }
        super.onDestroy();
    }
}
