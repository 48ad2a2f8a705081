package com.torsavel.blelib;

import android.content.Context;

/**
 * Process-wide SDK settings: the application context the scanners use and the debug-log switch.
 */
public class InitSDK {
    private static final InitSDK INSTANCE = new InitSDK();

    private volatile Context context;
    private volatile boolean debug;

    public static InitSDK getInstance() {
        return INSTANCE;
    }

    /** Turns BleLog output on or off; returns this for chaining. */
    public InitSDK setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    /** Keeps only the application context, never an Activity. */
    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }
}
