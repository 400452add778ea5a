// Stand-in for the Xiaomi push SDK: MiPushMessage, a pushed message with its extras; passThrough 1 marks a
// pass-through message, 0 a notification.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Only passThrough and extras, while the SDK's message also carries content.
 */
public class MiPushMessage implements Serializable {

    private int passThrough;
    private HashMap<String, String> extra = new HashMap<>();

    public int getPassThrough() {
        return passThrough;
    }

    public void setPassThrough(int passThrough) {
        this.passThrough = passThrough;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = new HashMap<>(extra);
    }
}
