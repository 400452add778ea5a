// Stand-in for the Qiyu customer-service SDK (com.qiyukf.unicorn.api): init options.
package com.qiyukf.unicorn.api;

public class YSFOptions {
    public StatusBarNotificationConfig statusBarNotificationConfig;
    public SavePowerConfig savePowerConfig;
}
