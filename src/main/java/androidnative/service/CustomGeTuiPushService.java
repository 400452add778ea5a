package androidnative.service;

import com.igexin.sdk.PushService;

/**
 * 个推推送服务进程，交给 PushManager.initialize
 */
public class CustomGeTuiPushService extends PushService {

}
