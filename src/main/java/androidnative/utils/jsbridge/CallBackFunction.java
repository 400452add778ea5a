/*
 * One-method callback that carries a bridge answer as text.
 */
package androidnative.utils.jsbridge;

/**
 * An answer across the bridge: the page's answer to a Java call, or Java's answer to a page call.
 */
public interface CallBackFunction {

    void onCallBack(String data);
}
