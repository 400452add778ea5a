// Stand-in for the Aliyun push SDK: CommonCallback, the outcome of register.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
