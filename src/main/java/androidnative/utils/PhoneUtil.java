/*
 * Reads the device identity from the telephony service and turns every failure into an empty
 * string.
 */
package androidnative.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 手机信息工具
 */
public class PhoneUtil {

    /**
     * 设备 IMEI；没有电话功能或没有读取权限（Android 10 起普通应用不再可读）时返回空字符串
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager == null ? null : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
