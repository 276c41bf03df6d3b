/*
 * Binds a page call's callback id to the delegate, so a plugin can answer that call later.
 */
package com.prinetro.fire233.sdk.plugin.core;

import com.prinetro.fire233.sdk.browser.base.GameWebViewDelegate;

/**
 * 一次页面调用的回调: answers the page under the call's callback id
 */
public class GamePluginCallbackContext {

    private String mCallbackId;
    private GameWebViewDelegate mWebView;

    public GamePluginCallbackContext(String callbackId, GameWebViewDelegate webView) {
        mCallbackId = callbackId;
        mWebView = webView;
    }

    public void sendPluginResult(GamePluginResult pluginResult) {
        // Type "0" routes the result through hdJsConn.callback under this id.
        mWebView.sendPluginResult(pluginResult, mCallbackId, "0");
    }
}
