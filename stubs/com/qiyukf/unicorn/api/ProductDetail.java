// Stand-in for the Qiyu customer-service SDK (com.qiyukf.unicorn.api): product shown in a chat.
package com.qiyukf.unicorn.api;

public class ProductDetail {
}
