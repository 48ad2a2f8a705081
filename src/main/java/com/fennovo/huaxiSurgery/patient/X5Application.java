/*
 * Sets up download request headers and the X5 web engine when the process starts, then hands the
 * engine's single init result to pages. The result arrives through onViewInitFinished and is
 * stored in x5Result under the class lock. Listeners that call getFinsh earlier wait in WAITING
 * and are posted the result on the main thread when it arrives; later callers get the stored value
 * posted at once.
 */
package com.fennovo.huaxiSurgery.patient;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

import java.util.ArrayList;
import java.util.List;

import download.HeaderManager;

/**
 * 应用入口：初始化下载请求头与 X5 内核。
 * X5 初始化结果只到达一次，这里记住它，并交给每个等待的页面（见 {@link #getFinsh}）。
 */
public class X5Application extends Application {
    private static final String TAG = "X5Application";

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Guarded by the class lock together with x5Result, and emptied once the result is handed out,
     * so each queued listener is called once.
     */
    private static final List<BaseActivity.X5InitListener> WAITING = new ArrayList<>();
    // X5 初始化结果，未完成时为 null
    private static Boolean x5Result;

    @Override
    public void onCreate() {
        super.onCreate();
        HeaderManager.init(this);
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                Log.i(TAG, "X5 core init finished");
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                Log.i(TAG, "X5 view init finished: " + isX5);
                onX5Result(isX5);
            }
        });
    }

    private static synchronized void onX5Result(boolean success) {
        x5Result = success;
        for (BaseActivity.X5InitListener listener : WAITING) {
            // Each post captures success itself, so clearing WAITING right after does not affect
            // the queued calls.
            MAIN_HANDLER.post(() -> listener.finsh(success));
        }
        WAITING.clear();
    }

    /**
     * 在主线程把 X5 初始化结果交给 listener：总是 post，从不在调用方的 onCreate 里直接回调；
     * 已经初始化完成时交出记住的结果。
     */
    public static synchronized void getFinsh(BaseActivity.X5InitListener listener) {
        if (x5Result != null) {
            boolean success = x5Result;
            MAIN_HANDLER.post(() -> listener.finsh(success));
        } else {
            WAITING.add(listener);
        }
    }
}
