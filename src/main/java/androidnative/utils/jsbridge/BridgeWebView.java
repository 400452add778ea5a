/*
 * Connects Java and page code in both directions through JSON messages. Page calls arrive through
 * ScriptInterface on a background thread, are posted to the main thread, and are dispatched by
 * name to a registered handler or the default one; the handler's answer goes back under the page's
 * callbackId. Java calls get a new callback id, kept in responseCallbacks until the page responds.
 * The bridge script is injected after every page load, so a page must finish loading before calls
 * can reach it.
 */
package androidnative.utils.jsbridge;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A WebView with a two-way bridge to its page. When a page finishes loading, the page-side script
 * (assets/WebViewJavascriptBridge.js) gives it window.WebViewJavascriptBridge:
 * callHandler(name, data, callback) reaches the Java handler registered here under that name (or
 * the default handler) through the script interface {@link #INTERFACE_NAME}, and
 * registerHandler(name, handler) receives what Java sends with {@link #callHandler}.
 */
public class BridgeWebView extends WebView {

    private static final String TAG = BridgeWebView.class.getSimpleName();

    public static final String INTERFACE_NAME = "AndroidBridge";
    private static final String PAGE_SCRIPT = "WebViewJavascriptBridge.js";

    /**
     * Handlers by name; registering a second handler under the same name replaces the first.
     */
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    /**
     * Callbacks waiting for a page's answer, keyed by id. Each one is removed when its answer
     * arrives; one the page never answers stays for the life of the view.
     */
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    /**
     * All page calls and answers are handled on the main thread through this handler, so the plain
     * HashMaps are not shared across threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler defaultHandler;
    /**
     * Counter behind the java_cb_ ids, changed only by callHandler.
     */
    private int lastCallbackId = 0;
    /**
     * The asset text, cached after the first successful read.
     */
    private String pageScript;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        // JavaScript must be enabled before the page-side bridge script can run at all.
        getSettings().setJavaScriptEnabled(true);
        // The object is exposed to every page loaded in this view as window.AndroidBridge.
        addJavascriptInterface(new ScriptInterface(), INTERFACE_NAME);
        setWebViewClient(new BridgeWebViewClient());
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /**
     * Calls the page's handler registered under handlerName; the page's answer goes to callback.
     * On the main thread only. A page that has not loaded the bridge yet drops the call.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callback) {
        // Ids such as java_cb_1 and java_cb_2 are unique within this view, so two pending calls
        // never share a callback.
        String callbackId = "java_cb_" + (++lastCallbackId);
        responseCallbacks.put(callbackId, callback);
        // Passed as key/value pairs that sendToPage turns into one JSON object.
        sendToPage("handlerName", handlerName, "data", data, "callbackId", callbackId);
    }

    private void sendToPage(String... keysAndValues) {
        JSONObject message = new JSONObject();
        try {
            // Steps through the arguments in pairs, so keysAndValues[i] is a key and
            // keysAndValues[i + 1] is its value; callers must pass an even number of strings.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // A null value leaves its key out of the JSON object.
                message.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // Rethrown unchecked because string pairs with literal keys are not expected to fail.
            throw new IllegalArgumentException(e);
        }
        // The guard makes the call do nothing on a page whose bridge script has not defined the
        // object yet; a callback stored for such a call is never answered.
        evaluateJavascript("window.WebViewJavascriptBridge && WebViewJavascriptBridge._handleMessageFromNative("
                + message + ");", null);
    }

    private void handlePageCall(String handlerName, String data, final String callbackId) {
        BridgeHandler handler = handlers.get(handlerName);
        // A name with no handler falls back to the default handler; DefaultHandler, for example,
        // answers it with "".
        if (handler == null) {
            handler = defaultHandler;
        }
        if (handler == null) {
            // When neither handler exists, the page's callback never runs.
            Log.w(TAG, "no handler for " + handlerName);
            return;
        }
        handler.handler(data, new CallBackFunction() {
            @Override
            public void onCallBack(String responseData) {
                // An empty callbackId means the page wants no answer, so nothing is sent back.
                if (!TextUtils.isEmpty(callbackId)) {
                    // responseId carries the page's callbackId, so the page-side script can find
                    // the callback that is waiting.
                    sendToPage("responseId", callbackId, "responseData", responseData);
                }
            }
        });
    }

    private String getPageScript() throws IOException {
        if (pageScript == null) {
            // Read from assets only once; if the read fails, pageScript stays null and the next
            // page load tries again.
            try (InputStream in = getContext().getAssets().open(PAGE_SCRIPT)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // Decoded only after all bytes are read, so multi-byte UTF-8 characters split
                // across buffer ends come out whole.
                pageScript = out.toString("UTF-8");
            }
        }
        return pageScript;
    }

    /**
     * What the page-side script calls. WebView calls it on a background thread: each call is
     * handed to the main thread.
     */
    public class ScriptInterface {

        /**
         * A page call of the Java handler handlerName; callbackId names the page's callback for the
         * answer ("" when the page wants none).
         */
        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            // Posting moves each call onto the main thread, where the maps and the WebView may be
            // used.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handlePageCall(handlerName, data, callbackId);
                }
            });
        }

        /**
         * The page's answer to a {@link #callHandler} call.
         */
        @JavascriptInterface
        public void respond(final String callbackId, final String data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // remove makes each answer usable once; a second answer under the same id
                    // finds nothing and is ignored.
                    CallBackFunction callback = responseCallbacks.remove(callbackId);
                    if (callback != null) {
                        callback.onCallBack(data);
                    }
                }
            });
        }
    }

    private class BridgeWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                // Runs on every finished load, so each new page gets the bridge again.
                view.evaluateJavascript(getPageScript(), null);
            } catch (IOException e) {
                // Without the script the page has no bridge object, and calls in both directions
                // are lost.
                Log.e(TAG, "bridge script not loaded", e);
            }
        }

        /**
         * Web pages stay in this view; other schemes (e.g. weixin:// from a pay page, tel:) go to
         * the app that handles them, as a WebView without a client would do.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this view load the web page itself.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // A scheme with no app to open it is only logged, and the view still does not try
                // to load it.
                Log.w(TAG, "no app for " + url);
            }
            return true;
        }
    }
}
