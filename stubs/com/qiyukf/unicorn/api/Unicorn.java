// Stand-in for the Qiyu customer-service SDK (com.qiyukf.unicorn.api): initialised with an app key, it keeps
// the user info it is given and opens its chat screen (ServiceActivity) with a title and source.
package com.qiyukf.unicorn.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class Unicorn {

    private static String appKey;
    private static YSFOptions options;
    private static UnicornImageLoader imageLoader;
    private static YSFUserInfo userInfo;

    public static void init(Context context, String key, YSFOptions ysfOptions, UnicornImageLoader loader) {
        options = ysfOptions;
        imageLoader = loader;
        appKey = key;
    }

    public static boolean isServiceAvailable() {
        return !TextUtils.isEmpty(appKey);
    }

    /** null signs the current user out of the chat. */
    public static void setUserInfo(YSFUserInfo info) {
        userInfo = info;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        Intent intent = new Intent(context, ServiceActivity.class);
        intent.putExtra(ServiceActivity.EXTRA_TITLE, title);
        intent.putExtra(ServiceActivity.EXTRA_SOURCE_URI, source.uri);
        intent.putExtra(ServiceActivity.EXTRA_SOURCE_TITLE, source.title);
        if (userInfo != null) {
            intent.putExtra(ServiceActivity.EXTRA_USER_ID, userInfo.userId);
            intent.putExtra(ServiceActivity.EXTRA_USER_DATA, userInfo.data);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
