/*
 * Tracks whether the screen is on by storing 1 on screen-on broadcasts and 0 on screen-off
 * broadcasts in a public static field.
 */
package androidnative.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidnative.utils.DeviceUtils;

/**
 * 获取系统开锁屏状态
 */
public class ScreenBroadcastReceiver extends BroadcastReceiver {

    /**
     * The value starts at 1 (on) until a screen-off broadcast arrives, and any other action leaves
     * it unchanged.
     */
    public static int screenState = 1;

    public ScreenBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DeviceUtils.isEmpty(action)) {
            return;
        }
        if (action.equals(Intent.ACTION_SCREEN_ON)) {  // 开屏
            screenState = 1;
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {  // 锁屏
            screenState = 0;
        }
    }
}
