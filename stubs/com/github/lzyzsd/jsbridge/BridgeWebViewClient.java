/*
 * Injects BRIDGE_JS each time a page finishes loading, into the bound view or else the one passed
 * in; the script returns early if window.WebViewJavascriptBridge already exists.
 */
package com.github.lzyzsd.jsbridge;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Stand-in for the JS bridge library's WebViewClient (on the Tencent X5 SDK). When a page has
 * loaded it injects window.WebViewJavascriptBridge (callHandler, registerHandler,
 * _handleMessageFromNative, all over NativeBridge.send) and fires 'WebViewJavascriptBridgeReady'.
 */
public class BridgeWebViewClient extends WebViewClient {
    static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var cbs={},hs={},n=0;"
            + "function str(d){return d==null||typeof d==='string'?d:JSON.stringify(d);}"
            + "function post(m){NativeBridge.send(JSON.stringify(m));}"
            + "var b=window.WebViewJavascriptBridge={"
            + "callHandler:function(name,data,cb){var m={handlerName:name,data:str(data)};"
            + "if(typeof cb==='function'){var id='cb_'+(++n)+'_'+Date.now();cbs[id]=cb;m.callbackId=id;}post(m);},"
            + "registerHandler:function(name,fn){hs[name]=fn;},"
            + "_handleMessageFromNative:function(json){var m=typeof json==='string'?JSON.parse(json):json;"
            + "if(m.responseId){var cb=cbs[m.responseId];delete cbs[m.responseId];if(cb)cb(m.responseData);return;}"
            + "var fn=hs[m.handlerName];if(!fn)return;var id=m.callbackId;"
            + "fn(m.data,function(d){if(id)post({responseId:id,responseData:str(d)});});}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady',false,false);"
            + "e.bridge=b;document.dispatchEvent(e);})();";

    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        WebView target = webView != null ? webView : view;
        if (target != null) target.evaluateJavascript(BRIDGE_JS, null);
    }
}
