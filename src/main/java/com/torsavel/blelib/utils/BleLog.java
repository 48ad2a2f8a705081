/*
 * Writes debug lines under a settable tag only while InitSDK's debug flag is on; setTag ignores
 * null or empty tags and keeps the previous one.
 */
package com.torsavel.blelib.utils;

import android.util.Log;

import com.torsavel.blelib.InitSDK;

/** Debug logging, silent unless InitSDK.setDebug(true) was called. */
public class BleLog {
    private static volatile String tag = "BleLog";

    public static void setTag(String tag) {
        if (tag != null && !tag.isEmpty()) BleLog.tag = tag;
    }

    public static void printLog_d(String msg) {
        if (InitSDK.getInstance().isDebug()) Log.d(tag, String.valueOf(msg));
    }
}
