/*
 * Thin static wrappers over android.util.Log: errors go out under the fixed "Qlog" tag, and info
 * lines go out under the tag the caller passes.
 */
package app.metrics;

import android.util.Log;

/**
 * 体脂秤相关工具的日志输出。
 */
public class Qlog {
    private static final String TAG = "Qlog";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
