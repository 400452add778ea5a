/*
 * Reads the ConnectivityManager type of the active network and maps type codes to short names.
 */
package androidnative.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetworkUtils {

    /**
     * 没有可用网络
     */
    public static final int NETWORK_NONE = -1;

    /**
     * 当前连接的网络类型（ConnectivityManager.TYPE_*），未连接时为 {@link #NETWORK_NONE}
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is handled the same way as having no active network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is still connecting, or has dropped, counts as none.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType();
    }

    /**
     * 网络类型的名称：WIFI、MOBILE、NONE，其它类型为 OTHER
     */
    public static String getNetworkTypeName(int networkType) {
        // NETWORK_NONE is -1, which differs from every TYPE_* code, so the cases cannot clash;
        // TYPE_ETHERNET, for example, falls through to OTHER.
        switch (networkType) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            case NETWORK_NONE:
                return "NONE";
            default:
                return "OTHER";
        }
    }
}
