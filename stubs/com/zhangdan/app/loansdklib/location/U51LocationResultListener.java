// Stand-in for the U51 loan SDK (com.zhangdan.app.loansdklib): receives location fixes from the app.
package com.zhangdan.app.loansdklib.location;

public interface U51LocationResultListener {
    void onReceiveLocation(U51LocationData data);
}
