/*
 * Calls the base setup, then hands getFinsh a WebViewLoadFinsh.
 */
package com.fennovo.huaxiSurgery.patient;

import android.os.Bundle;

/**
 * 主入口页面。WebView 初始化完成后加载页面内容，
 * 其余逻辑位于 {@link BaseActivity}。
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isFinsh callback ignores its boolean and calls loadUrlHtml each time it fires.
        getFinsh(new WebViewLoadFinsh() {
            @Override
            public void isFinsh(boolean isFinsh) {
                // WebView 初始化完成，可以安全加载内容了
                loadUrlHtml();
            }
        });
    }

    public interface WebViewLoadFinsh {
        void isFinsh(boolean isFinsh) ;
    }
}
