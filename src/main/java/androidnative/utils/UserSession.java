/*
 * Stores the logged-in user's values as strings under fixed keys through SharedPrefsHelper. Each
 * getter and setter pair maps one value to one key, and reading an unsaved key gives the empty
 * string. Md5Util reads the access key from here to sign requests, so the key must be saved before
 * signed calls are made.
 */
package androidnative.utils;

import android.content.Context;

/**
 * 登录用户的会话信息（访问令牌、签名密钥、门店、用户名、贷款账户），保存在 SharedPreferences 中。
 * 未保存过的值读出为空字符串。
 */
public class UserSession {

    /**
     * These names are the stored preference keys; renaming one loses any value saved under the old
     * name.
     */
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_ACCESS_KEY = "access_key";
    private static final String KEY_SHOP_ID = "access_shop_id";
    private static final String KEY_USER_NAME = "access_user_name";
    private static final String KEY_UID = "access_uid";
    private static final String KEY_LOAN_TOKEN = "access_loan_token";

    private static String get(Context context, String key) {
        // The cast assumes a string was stored under the key; a value of any other type would
        // throw ClassCastException here.
        return (String) SharedPrefsHelper.getInstance(context).getValue(SharedPrefsHelper.TYPE_STRING, key, "");
    }

    private static void put(Context context, String key, String value) {
        // Writes go through apply, so they reach disk in the background while reads see them at
        // once.
        SharedPrefsHelper.getInstance(context).putValue(SharedPrefsHelper.TYPE_STRING, key, value);
    }

    public static String getAccessToken(Context context) {
        return get(context, KEY_ACCESS_TOKEN);
    }

    /**
     * Passing null removes the key, because putString with null acts as a removal, and later reads
     * then give "".
     */
    public static void setAccessToken(Context context, String accessToken) {
        put(context, KEY_ACCESS_TOKEN, accessToken);
    }

    /**
     * 请求签名用的密钥，见 {@link Md5Util#buildSign(String)}
     */
    public static String getAccessKey(Context context) {
        // Stays "" until setAccessKey has been called, and signatures made before then use no key.
        return get(context, KEY_ACCESS_KEY);
    }

    public static void setAccessKey(Context context, String accessKey) {
        put(context, KEY_ACCESS_KEY, accessKey);
    }

    public static String getAccessShopId(Context context) {
        return get(context, KEY_SHOP_ID);
    }

    public static void setAccessShopId(Context context, String shopId) {
        put(context, KEY_SHOP_ID, shopId);
    }

    public static String getAccessUserName(Context context) {
        return get(context, KEY_USER_NAME);
    }

    public static void setAccessUserName(Context context, String userName) {
        put(context, KEY_USER_NAME, userName);
    }

    public static String getAccessUid(Context context) {
        return get(context, KEY_UID);
    }

    public static void setAccessUid(Context context, String uid) {
        put(context, KEY_UID, uid);
    }

    public static String getAccessLoanToken(Context context) {
        return get(context, KEY_LOAN_TOKEN);
    }

    public static void setAccessLoanToken(Context context, String loanToken) {
        put(context, KEY_LOAN_TOKEN, loanToken);
    }
}
