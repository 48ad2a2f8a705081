package com.github.lzyzsd.jsbridge;

/** Stand-in for the JS bridge library: a native handler that the page calls by name. */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
