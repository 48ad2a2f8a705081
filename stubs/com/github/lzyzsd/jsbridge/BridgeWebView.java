package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the JS bridge library's WebView (on the Tencent X5 WebView). The page talks to
 * native through the JS interface {@value #JS_INTERFACE} ({@link Channel#send}); native talks to
 * the page through window.WebViewJavascriptBridge._handleMessageFromNative, which
 * {@link BridgeWebViewClient} injects. Messages are JSON objects:
 * a call {handlerName, data, callbackId?} or an answer {responseId, responseData}.
 */
public class BridgeWebView extends WebView {
    private static final String TAG = "BridgeWebView";
    public static final String JS_INTERFACE = "NativeBridge";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong();

    @SuppressWarnings("deprecation")
    public BridgeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Channel(this), JS_INTERFACE);
    }

    public void registerHandler(String name, BridgeHandler handler) {
        if (name == null) return;
        if (handler == null) handlers.remove(name);
        else handlers.put(name, handler);
    }

    /** Calls the page handler name with data; responseCallback (may be null) gets its answer. */
    public void callHandler(String name, String data, CallBackFunction responseCallback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", name);
            message.put("data", data == null ? JSONObject.NULL : data);
            if (responseCallback != null) {
                String id = "native_" + nextId.incrementAndGet();
                responseCallbacks.put(id, responseCallback);
                message.put("callbackId", id);
            }
        } catch (JSONException e) {
            Log.w(TAG, "callHandler " + name + ": " + e);
            return;
        }
        sendToPage(message);
    }

    private void sendToPage(JSONObject message) {
        String js = "window.WebViewJavascriptBridge&&window.WebViewJavascriptBridge._handleMessageFromNative("
                + JSONObject.quote(message.toString()) + ");";
        if (Looper.myLooper() == Looper.getMainLooper()) evaluateJavascript(js, null);
        else mainHandler.post(() -> evaluateJavascript(js, null));
    }

    /** Handles one page → native message; runs on the main thread. */
    void handleMessage(String text) {
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            Log.w(TAG, "bad message from page: " + text);
            return;
        }
        String responseId = string(message, "responseId");
        if (responseId != null) {
            CallBackFunction callback = responseCallbacks.remove(responseId);
            if (callback != null) callback.onCallBack(string(message, "responseData"));
            return;
        }
        String name = string(message, "handlerName");
        BridgeHandler handler = name == null ? null : handlers.get(name);
        if (handler == null) {
            Log.w(TAG, "no handler registered for " + name);
            return;
        }
        String callbackId = string(message, "callbackId");
        handler.handler(string(message, "data"), data -> {
            if (callbackId == null) return;
            JSONObject answer = new JSONObject();
            try {
                answer.put("responseId", callbackId);
                answer.put("responseData", data == null ? JSONObject.NULL : data);
            } catch (JSONException e) {
                return;
            }
            sendToPage(answer);
        });
    }

    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /** The object exposed to the page as {@value #JS_INTERFACE}. */
    public static class Channel {
        private final BridgeWebView view;

        public Channel(BridgeWebView view) {
            this.view = view;
        }

        /** Called by the page (on a binder thread) with one JSON message. */
        @android.webkit.JavascriptInterface
        public void send(String message) {
            view.mainHandler.post(() -> view.handleMessage(message));
        }
    }
}
