package com.fennovo.huaxiSurgery.patient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The H5 page's side of the bridge, for tests: calls native handlers through the object that
 * BridgeWebView gives the page, and reads what native code sent back.
 */
final class Page {
    private static final String NATIVE_CALL = "_handleMessageFromNative(";

    final BridgeWebView webView;
    private final RecordingWebViewShadow shadow;
    private final Object channel;
    private int nextId;

    Page(BridgeWebView webView) {
        this.webView = webView;
        View view = webView.getView();
        shadow = Shadow.extract(view);
        channel = shadow.getJavascriptInterface("NativeBridge");
    }

    /** Launches MainActivity as the app starts it, and waits for its WebView (AppRule ends it). */
    static ActivityController<MainActivity> launch(boolean agreed) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("splash_prefs", 0).edit().putBoolean("first_launch_done", agreed).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppRule.LAUNCHED.add(controller);
        idleUntil(() -> controller.get().webView != null);
        return controller;
    }

    /** Runs the main looper, in real time, until the condition holds (10 s at most). */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The page calls a native handler; returns the answer once it came, or null when none did. */
    String call(String handler, String data) {
        String id = send(handler, data);
        shadowOf(Looper.getMainLooper()).idle();
        return answer(id);
    }

    /** The page calls a native handler and does not wait: answer(id) reads the reply later. */
    String send(String handler, String data) {
        String id = "page_" + (++nextId);
        try {
            JSONObject message = new JSONObject().put("handlerName", handler).put("callbackId", id);
            if (data != null) {
                message.put("data", data);
            }
            Method send = channel.getClass().getMethod("send", String.class);
            send.setAccessible(true);
            send.invoke(channel, message.toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return id;
    }

    String answer(String id) {
        for (JSONObject message : messages()) {
            if (id.equals(message.optString("responseId"))) {
                return message.optString("responseData", null);
            }
        }
        return null;
    }

    /** The data of each call native code made to the page's handler of that name, in order. */
    List<String> events(String handler) {
        List<String> data = new ArrayList<>();
        for (JSONObject message : messages()) {
            if (handler.equals(message.optString("handlerName"))) {
                data.add(message.optString("data", null));
            }
        }
        return data;
    }

    private List<JSONObject> messages() {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : shadow.scripts) {
            int start = script.indexOf(NATIVE_CALL);
            if (start < 0) {
                continue;
            }
            try {
                String json = (String) new JSONTokener(script.substring(start + NATIVE_CALL.length())).nextValue();
                messages.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(script, e);
            }
        }
        return messages;
    }
}
