// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): the WeChat API object, only the
// members the app calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** Whether the WeChat app is installed on the device. */
    boolean isWXAppInstalled();

    /** Whether the installed WeChat takes SDK calls (any installed WeChat here). */
    boolean isWXAppSupportAPI();
}
