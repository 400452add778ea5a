/*
 * Answers every call with an empty string and ignores what the page passed.
 */
package androidnative.utils.jsbridge;

/**
 * Takes page calls that name no registered handler and answers them with an empty string, so the
 * page's callback still runs.
 */
public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        // Answering at once lets the page's waiting callback finish.
        function.onCallBack("");
    }
}
