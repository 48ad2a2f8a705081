package com.torsavel.android.utilslibrary;

import android.util.Log;

/** Stand-in for the utils library's logger, over android.util.Log. */
public final class LogUtils {
    private LogUtils() {}

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
