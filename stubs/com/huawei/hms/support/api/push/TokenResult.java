// Stand-in for the Huawei HMS SDK: TokenResult, the outcome of a token request (the token itself reaches the
// app's PushReceiver.onToken).
package com.huawei.hms.support.api.push;

public class TokenResult {

    private final int statusCode;

    public TokenResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "TokenResult{statusCode=" + statusCode + "}";
    }
}
