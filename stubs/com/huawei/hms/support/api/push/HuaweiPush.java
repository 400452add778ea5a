// Stand-in for the Huawei HMS SDK: HuaweiPush, its PUSH_API and HuaweiPushApi.getToken. The token is made
// on this device (kept in the app's preferences) and sent to the app's PushReceiver with the REGISTRATION
// broadcast, as HMS does; a connected client gets status 0, otherwise 907135000 (not connected) and no token.
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

import java.util.UUID;

public class HuaweiPush {

    public static final String PUSH_API = "HuaweiPush.API";

    public static class HuaweiPushApi {

        public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            if (!client.isConnected()) {
                return new PendingResult<>(new TokenResult(907135000));
            }
            Context context = client.getContext();
            SharedPreferences prefs = context.getSharedPreferences("hms_push", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).apply();
            }
            context.sendBroadcast(new Intent(PushReceiver.ACTION_REGISTRATION)
                    .setPackage(context.getPackageName())
                    .putExtra(PushReceiver.EXTRA_TOKEN, token)
                    .putExtra("belongId", "1"));
            return new PendingResult<>(new TokenResult(0));
        }
    }
}
