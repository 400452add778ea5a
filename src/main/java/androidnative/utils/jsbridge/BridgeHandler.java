package androidnative.utils.jsbridge;

/**
 * A Java handler the page calls by name through {@link BridgeWebView}.
 */
public interface BridgeHandler {

    /**
     * @param data     what the page passed (objects arrive as JSON text)
     * @param function sends an answer to the page's callback
     */
    void handler(String data, CallBackFunction function);
}
