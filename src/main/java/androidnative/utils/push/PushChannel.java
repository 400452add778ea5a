/*
 * Plain constants, one for each supported push channel, with no extra data.
 */
package androidnative.utils.push;

/**
 * push channel list
 * 推送通道列表
 */

public enum PushChannel {

  XIAOMI,
  HUAWEI,
  GETUI,
  ALIYUN
}
