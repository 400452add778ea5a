/*
 * Keeps one SharedPreferences file, "app_settings", behind a singleton and reads and writes its
 * values. The type argument is accepted but not used, and strings are the only values written.
 */
package androidnative.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写帮助类
 */
public class SharedPrefsHelper {

    /**
     * 值类型：字符串
     */
    public static final int TYPE_STRING = 2;

    private static SharedPrefsHelper instance;
    private final SharedPreferences preferences;

    private SharedPrefsHelper(Context context) {
        // Only the application context is kept, so the singleton never holds on to an activity.
        preferences = context.getApplicationContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static synchronized SharedPrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPrefsHelper(context);
        }
        return instance;
    }

    /**
     * 读取值；没有存过时返回 defValue。type 为值类型，目前只存字符串（{@link #TYPE_STRING}）
     */
    public Object getValue(int type, String key, Object defValue) {
        // Reading through getAll returns a stored value of any type as it was stored; the type
        // argument is not checked.
        Object value = preferences.getAll().get(key);
        return value != null ? value : defValue;
    }

    /**
     * 写入值，type 为 {@link #TYPE_STRING}
     */
    public void putValue(int type, String key, Object value) {
        // apply writes to disk in the background, and a read right after it already sees the new
        // value from memory.
        preferences.edit().putString(key, (String) value).apply();
    }
}
