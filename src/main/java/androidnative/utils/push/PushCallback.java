/*
 * Callback the starter runs after the push channel services are created.
 */
package androidnative.utils.push;

/**
 * 注册回调
 */

public interface PushCallback {
    void onRegistered();
}
