/*
 * Static device helpers cover unit conversion, connectivity checks, manifest and package reads,
 * process inspection, shell commands and a persistent device identifier. The identifier path runs
 * getDeviceId → loadDeviceId. That tries getWifiMacAddress (API 23 and up), then
 * getNetworkMacAddress → getMacFromInterfaces, then the Android ID, then a timestamp, and stores
 * the first usable value in SharedPrefsHelper so later runs reuse it. deviceId and lock are the
 * only shared mutable state; the other methods keep none. Many methods catch their exceptions and
 * return a default value instead of throwing.
 */
package androidnative.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

public class DeviceUtils {
    /**
     * Log tag used by closeQuietly; it holds the simple class name.
     */
    private final static String TAG = DeviceUtils.class.getSimpleName();

    public static boolean isEmpty(String value) {
        // True for null, an empty string, or one made only of whitespace; e.g. "  " trims to
        // length 0 and counts as empty.
        return !(value != null && value.trim().length() > 0);
    }

    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest instead of truncating: 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5.0 → 5 rather than 4.
        return (int) (dpValue * scale + 0.5f);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo[] allNetworkInfo = manager.getAllNetworkInfo();
            if (allNetworkInfo != null) {
                // Returns true as soon as any reported network is CONNECTED; a missing service or
                // a null network list falls through to false.
                for (NetworkInfo networkInfo : allNetworkInfo) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取友盟渠道
     */
    public static String getUmengChannel(Context context) {
        String channelKey = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // The "" default is kept only when the package lookup throws NameNotFoundException; a
            // missing key makes the Bundle return null.
            channelKey = bundle.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channelKey;
    }

    /**
     * 获取合作方的图标
     */
    public static String getOemIcon(Context context) {
        String oemIcon = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            oemIcon = bundle.getString("OEM_ICON");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return oemIcon;
    }

    /**
     * 获取vName
     */
    public static String getVersionName(Context context) {
        String vName = "0.0.0";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // The "0.0.0" default survives only if the lookup throws; a package with no
            // versionName gives null.
            vName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vName;
    }

    public static String getSerialNumber() {
        String serial = null;
        try {
            // SystemProperties is not public API, so its static get(String) is found by
            // reflection; the receiver passed to invoke is ignored for a static method, and any
            // failure leaves serial null.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            serial = (String) get.invoke(clazz, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serial;
    }

    public static int isAppInForeground(final Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.processName.equals(context.getPackageName())) {
                    // Returns 0 only when this package's process is found at background
                    // importance; every other importance gives 1.
                    return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND ? 0 : 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An unmatched process name, a null process list (the loop throws) or any other exception
        // all end here, so an unknown state is reported the same as foreground.
        return 1;
    }

    /**
     * 获取设备ID
     */
    private static String deviceId = null;
    /**
     * Guards loadDeviceId so only one thread at a time reads or writes the stored identifier.
     */
    private final static Object lock = new Object();

    /**
     * Returns the cached static value when non-empty; otherwise it loads it, so the preference
     * store is read only until the first load in this process.
     */
    public static String getDeviceId(Context context) {
        if (isEmpty(deviceId)) {
            loadDeviceId(context);
        }
        return deviceId;
    }

    private static void loadDeviceId(Context context) {
        synchronized (lock) {
            // A value already stored under "item_device_id" wins over any fresh lookup, which
            // keeps the identifier stable across restarts even if the MAC sources later change.
            String id = (String) SharedPrefsHelper.getInstance(context).getValue(SharedPrefsHelper.TYPE_STRING, "item_device_id", null);
            if (id == null) {
                String macAddress = null;
                // getSdkVersion returns 0 when the SDK string cannot be parsed, and that also
                // skips this first source.
                if (getSdkVersion() >= 23) {
                    macAddress = getWifiMacAddress();
                }
                if (isEmpty(macAddress)) {
                    macAddress = getNetworkMacAddress(context);
                }
                if (isEmpty(macAddress)) {
                    macAddress = Settings.Secure.getString(
                            context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (isEmpty(macAddress)) {
                        // Last resort when neither a MAC nor an Android ID is available; the value
                        // is not derived from the device and stays fixed only because it is
                        // persisted below.
                        macAddress = "ID_" + System.nanoTime();
                    }
                }
                // The value is persisted before it is published to the static field, so the next
                // cold start reads it instead of repeating the lookup chain.
                SharedPrefsHelper.getInstance(context).putValue(SharedPrefsHelper.TYPE_STRING, "item_device_id", macAddress);
                deviceId = macAddress;
            } else {
                deviceId = id;
            }
        }
    }

    /**
     * Reads the wlan0 hardware address through a cat process and falls back to the eth0 sysfs
     * file; returns "" when both fail.
     */
    public static String getWifiMacAddress() {
        String strMac = "";
        String line = "";
        String strMacCommand = "cat /sys/class/net/wlan0/address";
        try {
            Process p = Runtime.getRuntime().exec(strMacCommand);
            InputStreamReader ir = new InputStreamReader(p.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            // Only the first output line is kept, trimmed; readLine returns null at end of stream,
            // which ends the loop with strMac still "".
            while (null != line) {
                line = input.readLine();
                if (null != line) {
                    strMac = line.trim();// 去空格
                    break;
                }
            }
            closeQuietly(input);
            p.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 如果返回的MAC地址获取失败
        if (strMac == null || "".equals(strMac)) {
            try {
                String path = "/sys/class/net/eth0/address";
                // The file contents are upper-cased and cut to 17 characters, the length of six
                // two-digit hex pairs plus five colons (12 + 5), which drops the trailing newline;
                // a shorter file throws and the exception is swallowed.
                strMac = DeviceUtils.readFileToString(path).toUpperCase().substring(0, 17);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return strMac;
    }

    public static String readFileToString(String path) throws Exception {
        FileReader in = new FileReader(path);
        String contents = DeviceUtils.readAll(in);
        in.close();
        return contents;
    }

    /**
     * Appends 4096-char chunks until read returns -1; closing the reader is left to the caller.
     */
    public static String readAll(Reader rdr) throws Exception {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int len = rdr.read(buf);
        while (len >= 0) {
            sb.append(buf, 0, len);
            len = rdr.read(buf);
        }
        return sb.toString();
    }

    public static String getNetworkMacAddress(Context context) {
        String macAddress;
        String strMacAddr = null;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the interface list is the only source; an active network whose
        // type name is not "WIFI" goes there too.
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            macAddress = getMacFromInterfaces();
        } else {
            if (networkInfo.getTypeName().equals("WIFI")) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                strMacAddr = info.getMacAddress();
                // From Android 6 every device answers the same placeholder, so the interface list
                // is read instead.
                macAddress = "02:00:00:00:00:00".equals(strMacAddr) ? getMacFromInterfaces() : strMacAddr;
            } else {
                macAddress = getMacFromInterfaces();
            }
        }
        return macAddress;
    }

    /**
     * Walks interfaces until one holds a non-loopback IPv4 address, then formats that interface's
     * hardware address as hex pairs joined by colons. Returns null when no interface matches or
     * the enumeration throws.
     */
    private static String getMacFromInterfaces() {
        String str = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            // str turns non-null as soon as an interface matches, which stops the outer loop after
            // the inner break.
            while (str == null && en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        byte[] bts = nif.getHardwareAddress();
                        StringBuilder builder = new StringBuilder();
                        if (bts != null && bts.length > 1) {
                            builder.append(byteToHex(bts[0]));
                            builder.append(":");
                            builder.append(byteToHex(bts[1]));
                            builder.append(":");
                            builder.append(byteToHex(bts[2]));
                            builder.append(":");
                            builder.append(byteToHex(bts[3]));
                            builder.append(":");
                            builder.append(byteToHex(bts[4]));
                            builder.append(":");
                            builder.append(byteToHex(bts[5]));
                        }
                        // An interface with no hardware address leaves the builder empty, so "" is
                        // returned; loadDeviceId's isEmpty treats that the same as null.
                        str = builder.toString();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    private static String byteToHex(byte b) {
        // Java bytes are signed, so negatives are shifted into 0–255 before hex conversion: -86 +
        // 256 = 170 → "aa".
        int i = b;
        if (i < 0)
            i += 256;
        return Integer.toHexString(i);
    }

    public static int getSdkVersion() {
        int version = 0;
        try {
            // Parses the string form of the API level; 0 means it could not be parsed.
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
        }
        return version;
    }

    /**
     * Maps the lower-cased Build.BRAND to a vendor code from 1 to 4, with two brand names sharing
     * code 2; any other brand, or an exception, yields -1.
     */
    public static int getVendorCode() {
        try {
            String brand = Build.BRAND.toLowerCase();
            if (TextUtils.equals("xiaomi", brand)) {
                return 1;
            } else if (TextUtils.equals("huawei", brand) || TextUtils.equals("honor", brand)) {
                return 2;
            } else if (TextUtils.equals("oppo", brand)) {
                return 3;
            } else if (TextUtils.equals("vivo", brand)) {
                return 4;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 其他
        return -1;
    }

    /**
     * 打开手机设置
     */
    public static void openSettings(Activity activity, int requestCode) {
        // The result arrives in the activity's onActivityResult tagged with requestCode.
        activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), requestCode);
    }

    /**
     * Runs the command without a shell and returns stderr, a newline, then stdout as one string
     * decoded with the platform default charset; returns "" if starting or reading fails.
     */
    public static String runCommand(String[] command) {
        ProcessBuilder cmd = new ProcessBuilder(command);
        String result = "";
        InputStream in = null;
        InputStream errIn = null;
        Process process = null;
        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            process = cmd.start();
            errIn = process.getErrorStream();
            final InputStream err = errIn;
            // stderr is read on its own thread while stdout is read here, so a child filling
            // either pipe cannot block the other read.
            Thread errReader = new Thread() {
                @Override
                public void run() {
                    int read;
                    try {
                        while ((read = err.read()) != -1) {
                            os.write(read);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            errReader.start();
            int read;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in = process.getInputStream();
            while ((read = in.read()) != -1) {
                out.write(read);
            }
            // Waiting for the stderr thread ensures os holds all of stderr before stdout is
            // appended, so the two never interleave.
            errReader.join();
            os.write('\n');
            os.write(out.toByteArray());
            byte[] data = os.toByteArray();
            result = new String(data);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(errIn);
            closeQuietly(in);
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // Close failures are logged under TAG and otherwise ignored; the "" prefix turns a
            // null message into the text "null".
            Log.e(TAG, "" + ioe.getMessage());
        }
    }

    public static boolean ping(String url) {
        boolean reachable = false;
        try {
            // Sends one echo request (-c 1) with a 100-second deadline (-w 100); waitFor blocks
            // the calling thread until ping exits, and exit code 0 means a reply arrived.
            Process process = Runtime.getRuntime().exec("/system/bin/ping -c 1 -w 100 " + url);
            int exitValue = process.waitFor();
            reachable = (exitValue == 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return reachable;
    }
}
