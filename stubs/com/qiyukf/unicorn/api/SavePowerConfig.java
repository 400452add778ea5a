// Stand-in for the Qiyu customer-service SDK (com.qiyukf.unicorn.api): power-saving settings.
package com.qiyukf.unicorn.api;

public class SavePowerConfig {
}
