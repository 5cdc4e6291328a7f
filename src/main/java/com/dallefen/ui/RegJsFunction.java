/*
 * Callback handed a BridgeWebView on initialisation, to register JS handlers.
 */
package com.dallefen.ui;

import com.github.lzyzsd.jsbridge.BridgeWebView;

/**
 * 自己平台在 JS 中注册的方法
 */
public interface RegJsFunction {

    void onWebViewInit(BridgeWebView webView);
}
