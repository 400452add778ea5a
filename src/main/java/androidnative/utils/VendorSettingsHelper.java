/*
 * Opens a vendor-specific system settings screen, such as a startup, power or permission manager.
 * It maps a brand code and a type code to a flattened "package/class" component name and launches
 * that component as a new-task activity. Brands 1 and 2 accept types 1–2, brand 3 accepts types
 * 1–5 and brand 4 accepts types 1–4. If the launch throws, one alternative name is retried for a
 * single case, and otherwise a toast tells the user. Any other exception is caught and printed.
 */
package androidnative.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.ionicframework.lifecirclemerchantfront573168.R;

public class VendorSettingsHelper {
    private static final String TAG = VendorSettingsHelper.class.getSimpleName();
    /**
     * 打开厂商设置页
     *
     * @param activity
     * @param type     1:打开自启动
     * @param brand    1:小米 2:华为 3:oppo 4:vivo
     */
    public static void openVendorSettings(Activity activity, int brand, int type) {
        try {
            // An unmatched brand or type leaves the name empty, and
            // ComponentName.unflattenFromString returns null for a string with no '/', so the
            // intent gets no target component.
            String componentName = "";
            boolean success = true;
            if (brand == 1) {//小米手机
                if (type == 1) {//打开自启动管理
                    componentName = "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity";
                } else if (type == 2) {//打开隐私模式/隐身模式
                    componentName = "com.miui.powerkeeper/com.miui.poweroptimize.hidemode.PowerHideModeActivity";
                }
            } else if (brand == 2) {//华为手机
                if (type == 1) {//打开自启动管理/应用启动管理
                    componentName = "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity";
                } else if (type == 2) {//打开自启动管理/启动管理
                    componentName = "com.huawei.systemmanager/com.huawei.systemmanager.optimize.bootstart.BootStartActivity";
                }

            } else if (brand == 3) {//oppo手机
                if (type == 1) {//省电管理/耗电管理
                    componentName = "com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerConsumptionActivity";
                } else if (type == 2) {//打开启动管理
                    // API level 23 is Android 6.0; the two branches point to different class paths
                    // in the same package.
                    if (Build.VERSION.SDK_INT >= 23) {
                        componentName = "com.coloros.safecenter/.startupapp.StartupAppListActivity";
                    } else {
                        componentName = "com.coloros.safecenter/.permission.startup.StartupAppListActivity";
                    }
                } else if (type == 3) {//最近任务列表
                    componentName = "com.coloros.recents/.RecentsActivity";
                } else if (type == 4) {//后台管理
                    // Type 4 opens the same component as type 1.
                    componentName = "com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerConsumptionActivity";
                } else if (type == 5) {//通知管理
                   componentName = "com.coloros.notificationmanager/.NotificationCenterActivity";
                }

            } else if (brand == 4) {//vivo手机
                if (type == 1) {//后台管理/待机耗电管理
                    componentName = "com.vivo.abe/com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity";
                } else if (type == 2) {//打开后台管理
                    componentName = "com.iqoo.secure/.ui.phoneoptimize.BgStartUpManager";
                } else if (type == 3) {//打开后台管理/白名单列表
                    componentName = "com.iqoo.secure/.ui.phoneoptimize.AddWhiteListActivity";
                } else if (type == 4) {//打开权限管理
                    componentName = "com.iqoo.secure/.safeguard.PurviewTabActivity";
                }
            }
            try {
                startComponent(activity, componentName);
            } catch (Exception e) {
                // Set to false as soon as the first launch fails; only the fallback below can set
                // it back to true.
                success = false;
                // The only fallback is for brand 1, type 2, which retries with a shorter class
                // path in the same package.
                if (componentName.equals("com.miui.powerkeeper/com.miui.poweroptimize.hidemode.PowerHideModeActivity")) {
                    componentName = "com.miui.powerkeeper/.ui.PowerHideModeActivity";
                    try {
                        startComponent(activity, componentName);
                        success = true;
                    } catch (Exception ex) {
                    }
                }
                if (!success) {
                    // Shown when the first launch failed and no fallback succeeded.
                    Toast.makeText(activity, R.string.boot_setting_plugin_ignore, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Catches anything else thrown, including from the toast, so the caller never sees an
            // exception.
            e.printStackTrace();
        }
    }

    private static void startComponent(Activity activity, String componentName) {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A class part starting with "." is relative to the package, so
        // "com.coloros.recents/.RecentsActivity" resolves to the class
        // com.coloros.recents.RecentsActivity.
        ComponentName cn = ComponentName.unflattenFromString(componentName);//"com.xxx.xxx/.ui.SplashActivity"
        intent.setComponent(cn);
        activity.startActivity(intent);
    }
}
