// Page side of androidnative.utils.jsbridge.BridgeWebView, run in each page when it finishes
// loading. Gives the page window.WebViewJavascriptBridge and fires 'WebViewJavascriptBridgeReady'.
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var handlers = {};
    var defaultHandler = null;
    var callbacks = {};
    var lastCallbackId = 0;

    function toText(data) {
        if (data === undefined || data === null) {
            return '';
        }
        return typeof data === 'string' ? data : JSON.stringify(data);
    }

    // Calls the Java handler registered under handlerName; its answer goes to callback.
    function callHandler(handlerName, data, callback) {
        var callbackId = '';
        if (typeof callback === 'function') {
            callbackId = 'js_cb_' + (++lastCallbackId);
            callbacks[callbackId] = callback;
        }
        AndroidBridge.send(handlerName, toText(data), callbackId);
    }

    // handler(data, responseCallback) takes Java's callHandler(handlerName, ...).
    function registerHandler(handlerName, handler) {
        handlers[handlerName] = handler;
    }

    // handler takes Java calls that name no registered handler.
    function init(handler) {
        defaultHandler = handler;
    }

    // Java's side: a call of a page handler, or Java's answer to callHandler.
    function _handleMessageFromNative(message) {
        if (message.responseId) {
            var callback = callbacks[message.responseId];
            delete callbacks[message.responseId];
            if (callback) {
                callback(message.responseData);
            }
            return;
        }
        var handler = handlers[message.handlerName] || defaultHandler;
        if (handler) {
            handler(message.data, function (responseData) {
                AndroidBridge.respond(message.callbackId, toText(responseData));
            });
        }
    }

    window.WebViewJavascriptBridge = {
        callHandler: callHandler,
        registerHandler: registerHandler,
        init: init,
        _handleMessageFromNative: _handleMessageFromNative
    };
    var event = document.createEvent('Events');
    event.initEvent('WebViewJavascriptBridgeReady');
    event.bridge = window.WebViewJavascriptBridge;
    document.dispatchEvent(event);
})();
