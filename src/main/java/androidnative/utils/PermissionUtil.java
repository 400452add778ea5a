/*
 * Wraps runtime permission checks and requests, plus checks of the notification switch and the
 * ringer mode. requestPermissions calls back only when everything is already held. When the user
 * has to be asked, it returns without any callback, so the activity's own result handling must
 * carry the action on.
 */
package androidnative.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * 运行时权限工具
 */
public class PermissionUtil {

    public static final String[] CALL_PHONE_PERMISSIONS = {Manifest.permission.CALL_PHONE};
    public static final String[] SEND_SMS_PERMISSIONS = {Manifest.permission.SEND_SMS};

    public interface PermissionCallback {
        void onGranted();
    }

    /**
     * Calls back at once when every permission is held; otherwise Android asks the user and the
     * answer arrives in the activity's onRequestPermissionsResult under requestCode.
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions,
                                          PermissionCallback callback) {
        // Stops at the first missing permission and requests the whole array again, including any
        // permissions already held.
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        // Reached only when every permission is held; an empty array reaches this line at once.
        callback.onGranted();
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * 静音或震动模式
     */
    public static boolean isSilentMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Both RINGER_MODE_SILENT and RINGER_MODE_VIBRATE count as silent here.
        return audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }
}
