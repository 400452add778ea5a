// Stand-in for the U51 loan SDK (com.zhangdan.app.loansdklib): the location source the app hands the SDK.
package com.zhangdan.app.loansdklib.location;

public interface U51LocationClient {
    void start();

    void stop();

    void requestLocation();

    void registerLocationListener(U51LocationResultListener listener);
}
