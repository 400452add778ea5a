// Stand-in for the Qiyu customer-service SDK (com.qiyukf.unicorn.api): the signed-in user (id and a JSON array of fields).
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    public String data;
}
