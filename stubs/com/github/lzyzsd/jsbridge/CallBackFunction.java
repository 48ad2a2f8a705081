package com.github.lzyzsd.jsbridge;

/** Stand-in for the JS bridge library: receives one answer, as text. */
public interface CallBackFunction {
    void onCallBack(String data);
}
