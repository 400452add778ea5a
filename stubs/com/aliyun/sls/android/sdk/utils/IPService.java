// Stand-in for the Aliyun log SDK's IP service (com.aliyun.sls.android.sdk.utils.IPService): fetches
// a URL that answers with the caller's address as text and posts that address to a handler.
package com.aliyun.sls.android.sdk.utils;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IPService {

    public static final int HANDLER_MESSAGE_GETIP_CODE = 1530101;

    private static final IPService INSTANCE = new IPService();

    public static IPService getInstance() {
        return INSTANCE;
    }

    /**
     * Fetches url on a new thread, then sends handler message HANDLER_MESSAGE_GETIP_CODE with the
     * answer's trimmed text as obj, or obj null when the fetch fails.
     */
    public void asyncGetIp(final String url, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.obtainMessage(HANDLER_MESSAGE_GETIP_CODE, fetch(url)).sendToTarget();
            }
        }).start();
    }

    private static String fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8").trim();
            }
        } catch (IOException e) {
            Log.w("IPService", "ip lookup failed: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
